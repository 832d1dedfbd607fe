/*
 * Keeps a TCP link to a signaling server alive and turns its byte stream into app events. A
 * Handler tick on the constructing thread's Looper drives reconnects and timeouts. A single-thread
 * executor owns the socket client, runs every TCP callback and serializes all sends. Incoming
 * bytes collect in a circular buffer, where readHeader and processPacket take a length prefix and
 * then a whole body. Each body is dispatched as a JSON, encrypted, heartbeat or frame message to
 * the SignalEvent listener, the image database or local broadcasts. Once close() sets SHUTDOWN,
 * both connect() and the tick stop.
 */
package com.galdarix.scamera.network;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.galdarix.scamera.database.EXDatabaseManager;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.SignalConfig;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.RequestJoin;
import com.galdarix.scamera.protocol.Response;
import com.galdarix.scamera.protocol.ResponseCameraOpen;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.protocol.ResponseLoginDevice;
import com.galdarix.scamera.protocol.ResponseLogoutDevice;
import com.galdarix.scamera.protocol.ResponseRequestCheckCamera;
import com.galdarix.scamera.service.SignalEvent;
import com.galdarix.scamera.util.AesWrapper;
import com.galdarix.scamera.util.CompressUtil;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SignalClient implements TCPChannelClient.TCPChannelEvents, Runnable {
	private final static String TAG = "SignalClient";
	/**
	 * Capacity of the receive buffer and also the largest body length readHeader accepts; a larger
	 * announced length drops the connection.
	 */
	private final static int RECV_BUFFER_SIZE = 1000*1000;
	/**
	 * The tick calls connect() for NEW, CLOSED and ERROR, applies timeouts to TRYCONNECTED and
	 * CONNECTED, and SHUTDOWN is terminal.
	 */
	private enum ConnectionState { NEW, TRYCONNECTED, CONNECTED, CLOSED, SHUTDOWN, ERROR };

	private ConnectionState state;
	private final SignalEvent event;
	/**
	 * Replaced on every connect(); the TCPChannelClient gets the same executor, so its callbacks
	 * and this class's sends share one thread.
	 */
	private ExecutorService executor;
	private final Handler updateHandler;
	private final int updateTimeMS = 3500;
	/**
	 * Set on connect and on each received heartbeat; the tick tears the link down once it is more
	 * than 20 seconds old.
	 */
	private long lastRecvHeartbeatTime;
	private long tryConnectStartTime;
	private TCPChannelClient tcpClient;
	private byte[] key;
	private CircularByteBuffer recvBuffer;
	static Gson gson = new Gson();

	public SignalClient(SignalEvent event) {
		executor = Executors.newSingleThreadExecutor();
		state = ConnectionState.NEW;
		this.event = event;
		// A Handler built without a Looper argument binds to the constructing thread's Looper, so
		// the client must be created on a thread that has one; posting this starts the tick loop.
		this.updateHandler = new Handler();
		updateHandler.post(this);
		this.key = HelperUtil.getBytes(Const.KEY);
	}

	@Override
	public void run() {
		// Returning without reposting ends the tick loop for good.
		if(!Const.USE_SIGNAL || state == ConnectionState.SHUTDOWN)
			return;

		if(state != ConnectionState.CONNECTED && state != ConnectionState.TRYCONNECTED) {
			connect();
		}else if(state == ConnectionState.CONNECTED) {
			// Example: last heartbeat at t=0 with ticks every 3.5 s, so the tick at 21 s sees
			// 21000 > 20000 and closes; the following tick sees CLOSED and reconnects.
			if(System.currentTimeMillis() - lastRecvHeartbeatTime > 20*1000)  {
				executor.execute(() -> {
					lastRecvHeartbeatTime = System.currentTimeMillis();
					state = ConnectionState.CLOSED;
					if(tcpClient != null) {
						tcpClient.disconnect();
						tcpClient = null;
					}
				});
			}
		}else if(state == ConnectionState.TRYCONNECTED) {
			// An attempt that has not reached onTCPConnected within 6 seconds is marked CLOSED, so
			// a later tick starts a fresh one.
			if(System.currentTimeMillis() - tryConnectStartTime > 6*1000) {
				executor.execute(() -> {
					state = ConnectionState.CLOSED;
				});
			}
		}

		updateHandler.postDelayed(this, updateTimeMS);
	}

	/**
	 * shutdownNow discards tasks still queued for the old connection; the fresh executor then
	 * becomes the new TCPChannelClient's callback thread.
	 */
	public void connect() {
		if(state == ConnectionState.SHUTDOWN)
			return;
		else if(executor != null)
			executor.shutdownNow();

		executor = Executors.newSingleThreadScheduledExecutor();
		executor.execute(() -> {
			if(state != ConnectionState.TRYCONNECTED) {
				state = ConnectionState.TRYCONNECTED;
				tryConnectStartTime = System.currentTimeMillis();
				if(tcpClient != null)
					tcpClient.disconnect();

				// The config is reread on each attempt, so a changed server address takes effect
				// at the next reconnect.
				SignalConfig config = SignalConfig.fromJson(HelperUtil.getString(Const.SIGNAL_CONFIG));
				// A new buffer and a cleared readHeader flag discard any partial packet left from
				// the previous connection.
				recvBuffer = new CircularByteBuffer(RECV_BUFFER_SIZE);
				readHeader = false;
				tcpClient = new TCPChannelClient(executor, recvBuffer, this, Const.USE_LOCAL ? "192.168.0.10" : config.ip, config.port);
			}
		});
	}

	public void close() {
		safeExecute(() -> {
			disconnect();
		});
	}

	/**
	 * SHUTDOWN stops both connect() and the tick; shutdownNow then drops any queued work.
	 */
	private void disconnect() {
		state = ConnectionState.SHUTDOWN;
		if(tcpClient != null) {
			tcpClient.disconnect();
			tcpClient = null;
		}
		executor.shutdownNow();
	}

	/**
	 * Sent as the first message after each connect, carrying the token, device id and current
	 * camera settings read from stored preferences.
	 */
	public RequestJoin makeJoinPacket() {
		RequestJoin packet = new RequestJoin();
		packet.token = HelperUtil.getString(Const.TOKEN);
		packet.deviceId = DeviceUtil.getDeviceId();
		packet.camOpened = HelperUtil.isCamOpened();
		packet.role = HelperUtil.getInt(Const.ROLE, 0);
		packet.zoom = HelperUtil.zoomFactor();
		packet.lowLight = HelperUtil.convertLowLightInfo(HelperUtil.getDeviceLowLight());
		packet.battery = HelperUtil.getBattery();
		packet.frontFace = HelperUtil.getPrefernceToBoolean(R.string.face_key, R.string.default_face_key);
		packet.audio = HelperUtil.getSwitchPrefernceValue(R.string.audio_key, true);
		packet.sensitivity = HelperUtil.getPrefernceToInt(R.string.sensitivity_key, R.string.default_sensitivity_key);
		packet.notify = HelperUtil.getSwitchPrefernceValue(R.string.detect_noti_key, true);
		packet.moveDetect = HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key,true);
		return packet;
	}

	/**
	 * Sent to a peer through FCMSender in reply to RequestCheckCamera; name is always empty.
	 */
	public Device makeMyDevice() {
		Device info = new Device();
		info.deviceId = DeviceUtil.getDeviceId();
		info.firebaseId = HelperUtil.getFirebaseId();
		info.osVersion = Build.VERSION.SDK_INT;
		info.versionCode = 40;
		info.model = DeviceUtil.getDeviceName();
		info.version = "1.1.7";
		info.name = "";
		info.camOpened = HelperUtil.isCamOpened();
		info.role = HelperUtil.getInt(Const.ROLE, 0);
		info.zoom = HelperUtil.zoomFactor();
		info.lowLight = HelperUtil.convertLowLightInfo(HelperUtil.getDeviceLowLight());
		info.battery = HelperUtil.getBattery();
		info.frontFace = HelperUtil.getPrefernceToBoolean(R.string.face_key, R.string.default_face_key);
		info.audio = HelperUtil.getSwitchPrefernceValue(R.string.audio_key, true);
		info.sensitivity = HelperUtil.getPrefernceToInt(R.string.sensitivity_key, R.string.default_sensitivity_key);
		info.notify = HelperUtil.getSwitchPrefernceValue(R.string.detect_noti_key, true);
		info.moveDetect = HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key,true);
		return info;
	}

	@Override
	public void onTCPConnected() {
		// Starting the heartbeat window at connect time keeps the tick from dropping a fresh link
		// before the first heartbeat arrives.
		lastRecvHeartbeatTime = System.currentTimeMillis();
		state = ConnectionState.CONNECTED;
		RequestJoin packet = makeJoinPacket();
		sendMessage(SignalProtocol.Join, 0, gson.toJson(packet));
	}

	@Override
	public void onTCPData() {
		readHeader();
	}

	/**
	 * Parser state: readHeader is true while a length prefix has been consumed but its body is
	 * incomplete, and packetLength is that body size, which excludes the 4-byte prefix.
	 */
	byte[] header = new byte[4];
	int packetLength;
	boolean readHeader = false;
	void readHeader() {
		if(!readHeader) {
			try {
				// With fewer than 4 bytes nothing is consumed; the next onTCPData retries.
				if (recvBuffer.getAvailable() >= 4) {
					InputStream is = recvBuffer.getInputStream();
					is.read(header);
					packetLength = Converter.readInt(header, 0);
					// The smallest body is a bare 4-byte message type, as a heartbeat sends.
					if (packetLength < 4 || packetLength > RECV_BUFFER_SIZE) {
						Log.e(TAG, "Invalid packet length: " + packetLength);
						dropConnection();
						return;
					}
					readHeader = true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called even when no new header was read, so a body whose header came in an earlier chunk
		// still gets finished.
		processPacket();
	}

	private void dropConnection() {
		state = ConnectionState.CLOSED;
		if(tcpClient != null) {
			tcpClient.disconnect();
			tcpClient = null;
		}
	}

	/**
	 * Reads one body once all of it is buffered, dispatches on its first int, and then calls
	 * readHeader again, so every complete packet in the buffer is drained.
	 */
	void processPacket() {
		if(!readHeader || recvBuffer.getAvailable() < packetLength)
			return;

		try {
			// Cleared before parsing so a failing handler still leaves the parser expecting the
			// next header.
			readHeader = false;
			byte[] buffer = new byte[packetLength];
			InputStream is = recvBuffer.getInputStream();
			is.read(buffer);
			int msgType = Converter.readInt(buffer, 0);
			// JSON layout as written by TCPSocket.send: protocol at 4, an 8-byte client id at 8
			// left unread, a 2-byte length at 16 and UTF-8 text from 18.
			if (msgType == Const.JSON_MESSAGE) {
				int type = Converter.readInt(buffer, 4);
				short len = Converter.readShort(buffer, 16);
				String data = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(buffer, 18, len)).toString();
				handleMessage(type, data);
			} else if (msgType == Const.ENC_MESSAGE) {
				// Layout as written by sendEnc: ciphertext length at 16 and ciphertext from 20,
				// decrypted with the stored key and then decompressed; 32 ciphertext bytes mean
				// packetLength 52.
				int type = Converter.readInt(buffer, 4);
				int len = Converter.readInt(buffer, 16);
				byte[] result = AesWrapper.decrypt(buffer, 20, len, this.key);
				byte[] decodeData = CompressUtil.uncompressBytes(result);
				String data = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(decodeData)).toString();
				handleMessage(type, data);
			} else if (msgType == 1) {
				onHeartbeat();
			} else if (msgType == Const.FRAME_DATA) {
				short len = Converter.readShort(buffer, 4);
				String deviceId = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(buffer, 6, len)).toString();
				int jpgLength = Converter.readInt(buffer, 6 + len);
				byte[] jpgData = new byte[jpgLength];
				System.arraycopy(buffer, 6 + len + 4, jpgData, 0, jpgLength);
				EXDatabaseManager.getInstance().insertImage(deviceId, jpgData);
				notifyDeviceInfoChange(deviceId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			readHeader();
		}
	}

	/**
	 * Answers each received heartbeat with one of its own, then restarts the 20-second window.
	 */
	void onHeartbeat() {
		sendHeartbeat();
		lastRecvHeartbeatTime = System.currentTimeMillis();
	}

	@Override
	public void onTCPError(String description) {
		reportError("TCP connection error: " + description);
	}

	@Override
	public void onTCPClose() {
		// Only marks the state; the next tick reconnects.
		state = ConnectionState.CLOSED;
	}

	/**
	 * The tick treats ERROR like CLOSED, so a failed connect or send leads to a reconnect attempt.
	 */
	private void reportError(String error) {
		Log.e(TAG, error);
		safeExecute(() -> {
			if (state != ConnectionState.ERROR) {
				state = ConnectionState.ERROR;
			}
		});
	}

	/**
	 * Drops the task once the current executor is shut down, as after close().
	 */
	void safeExecute(Runnable runnable) {
		if(!executor.isShutdown() && !executor.isTerminated() ) {
			executor.execute(runnable);
		}
	}

	/**
	 * RequestCheckCamera is answered over FCMSender and returns early; any other protocol number,
	 * even one no branch matches, is rebroadcast locally with its raw JSON after the listener
	 * call.
	 */
	public void handleMessage(int protocol, String data) {
		if(SignalProtocol.RequestCheckCamera.ordinal() == protocol) {
			ResponseRequestCheckCamera packet = gson.fromJson(data, ResponseRequestCheckCamera.class);
			ResponseLoginDevice response = new ResponseLoginDevice();
			response.device = makeMyDevice();
			FCMSender.call(SignalProtocol.LoginDevice, packet.firebaseId, response);
			return;
		}else if(SignalProtocol.Join.ordinal() == protocol ) {
			ResponseJoin resp = gson.fromJson(data, ResponseJoin.class);
			event.onConnected(resp.sessionId);
			event.onDeviceList(resp.devices);
		}else if(SignalProtocol.LoginDevice.ordinal() == protocol) {
			//other device login on Signal server
			ResponseLoginDevice resp = gson.fromJson(data, ResponseLoginDevice.class);
			event.addDevice(resp.device);
		}else if(SignalProtocol.LogoutDevice.ordinal() == protocol) {
			ResponseLogoutDevice resp = gson.fromJson(data, ResponseLogoutDevice.class);
			event.removeDevice(resp.deviceId);
		}else if(SignalProtocol.CameraOpen.ordinal() == protocol) {
			ResponseCameraOpen resp = gson.fromJson(data, ResponseCameraOpen.class);
			event.camOpened(resp.deviceId, resp.camOpened);
		}else if(SignalProtocol.Func.ordinal() == protocol) {
			ResponseFunc resp = gson.fromJson(data, ResponseFunc.class);
			event.changeFuncTypeValue(resp.deviceId, resp.type, resp.value);
		}

		Bundle extras = new Bundle();
		extras.putString(FCMProtocol.ACTION, Integer.toString(protocol));
		extras.putString(FCMProtocol.RESULT, data);
		Intent intent = new Intent(FCMProtocol.ACTION_FCM_DATA);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(App.getApp()).sendBroadcast(intent);
	}

	/**
	 * Tells local receivers that a new image for deviceId has been stored.
	 */
	void notifyDeviceInfoChange(String deviceId) {
		Bundle data = new Bundle();
		data.putString(FCMProtocol.ACTION, FCMProtocol.ACTION_NOTIFY_DEVICE);
		data.putString(FCMProtocol.RESULT, deviceId);
		Intent intent = new Intent(FCMProtocol.ACTION_FCM_DATA);
		intent.putExtras(data);
		LocalBroadcastManager.getInstance(App.getApp()).sendBroadcast(intent);
	}

	void sendHeartbeat() {
		safeExecute(() -> {
			if(tcpClient != null) {
				tcpClient.sendHeartbeat();
			}
		});
	}

	/**
	 * A null response is sent with an empty string as payload.
	 */
	public void sendMessage(SignalProtocol protocol, long clientId, Response response) {
		String jsonPacket = response == null ? "" : gson.toJson(response);
		sendMessage(protocol, clientId, jsonPacket);
	}

	private void sendMessage(SignalProtocol protocol, long clientId, String data) {
		safeExecute(() -> {
			if(tcpClient != null) {
				tcpClient.send(protocol, clientId, data);
			}
		});
	}

	/**
	 * The array is written later on the executor, so its contents are read then, not at call time.
	 */
	public void sendFrameData(byte[] frameData) {
		safeExecute(() -> {
			if(tcpClient != null) {
				tcpClient.sendFrameData(frameData);
			}
		});
	}
}
