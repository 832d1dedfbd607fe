/*
 * Runs one outgoing TCP connection: a dedicated thread connects and then copies raw bytes into a
 * circular buffer shared with the owner. Writes go through methods that must be called from the
 * owner's executor thread. The connect, data, error and close callbacks are all posted to that
 * executor instead of running on the socket thread, so the listener sees them in order on one
 * thread. Every outgoing packet starts with a length int counting the bytes after it, followed by
 * a message type int.
 */
package com.galdarix.scamera.network;

import android.util.Log;

import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.util.AesWrapper;
import com.galdarix.scamera.util.CompressUtil;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.webrtc.ThreadUtils;

public class TCPChannelClient {
	private static final String TAG = "TCPChannelClient";
	private final ExecutorService executor;
	private final ThreadUtils.ThreadChecker executorThreadCheck;
	private final TCPChannelEvents eventListener;
	private byte[] key;
	private TCPSocket socket;
	private final CircularByteBuffer recvBuffer;

	public interface TCPChannelEvents {
		void onTCPConnected();
		void onTCPData();
		void onTCPError(String description);
		void onTCPClose();
	}

	/**
	 * Host resolution runs synchronously here; on failure socket stays null, an error is posted
	 * and every later send does nothing.
	 */
	public TCPChannelClient(ExecutorService executor, CircularByteBuffer recvBuffer, TCPChannelEvents eventListener,
							String ip, int port) {
		this.executor = executor;
		this.recvBuffer = recvBuffer;
		executorThreadCheck = new ThreadUtils.ThreadChecker();
		// Detaching lets the first thread that calls a send method become the only thread allowed
		// to send afterwards; calls from any other thread throw.
		executorThreadCheck.detachThread();
		this.eventListener = eventListener;
		this.key = HelperUtil.getBytes(Const.KEY);
		InetAddress address;
		try {
			address = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			reportError("Invalid IP address.");
			return;
		}
		socket = new TCPSocketClient(address, port);
		socket.start();
	}

	public void disconnect() {
		// socket stays null when the host could not be resolved
		if (socket != null)
			socket.disconnect();
		// Clearing the shared buffer drops any bytes not yet parsed.
		recvBuffer.clear();
	}

	public void send(SignalProtocol protocol, long clientId, String message) {
		executorThreadCheck.checkIsOnValidThread();
		if (socket != null)
			socket.sendEnc(protocol, clientId, message);
	}

	public void sendHeartbeat() {
		executorThreadCheck.checkIsOnValidThread();
		if (socket != null)
			socket.sendHeartbeat();
	}

	public void sendFrameData(byte[] frameData) {
		executorThreadCheck.checkIsOnValidThread();
		if (socket != null)
			socket.sendFrameData(frameData);
	}

	private void reportError(String errorMessage) {
		Log.e(TAG, "TCP Error: " + errorMessage);
		safeExecute(() -> {
			eventListener.onTCPError(errorMessage);
		});
	}

	void safeExecute(Runnable runnable) {
		if(!executor.isShutdown() && !executor.isTerminated() ) {
			executor.execute(runnable);
		}
	}

	/**
	 * Socket and output stream are guarded by rawSocketLock because sends come from the executor
	 * while the reader thread connects and disconnects.
	 */
	private abstract class TCPSocket extends Thread {
		protected final Object rawSocketLock;
		private Socket rawSocket;
		private LittleEndianOutputStream out;
		private boolean closed;

		private TCPSocket() {
			rawSocketLock = new Object();
		}

		@Override
		public void run() {
			Log.d(TAG, "Listening thread started...");

			Socket s = connect();
			Log.d(TAG, "TCP connection established.");
			LittleEndianInputStream in;
			// If disconnect ran while connect() was blocking, closed is already set and the new
			// socket is closed at once.
			synchronized (rawSocketLock) {
				if (rawSocket != null) {
					Log.e(TAG, "Socket already existed and will be replaced.");
				}
				rawSocket = s;
				if (s == null) {
					return;
				}
				if (closed) {
					disconnect();
					return;
				}
				try {
					out = new LittleEndianOutputStream(rawSocket.getOutputStream());
					in = new LittleEndianInputStream(rawSocket.getInputStream());
				} catch (IOException e) {
					reportError("Failed to open IO on rawSocket: " + e.getMessage());
					return;
				}
			}
			Log.v(TAG, "Execute onTCPConnected");
			// Posted before the read loop begins, so on the single-thread executor onTCPConnected
			// runs before any onTCPData.
			safeExecute(() -> {
				Log.v(TAG, "Run onTCPConnected");
				eventListener.onTCPConnected();
			});
			byte[] buffer = new byte[16*1024];
			try {
				while (true) {
					int sz = in.read(buffer);
					if (sz == -1)
						break;
					OutputStream os = recvBuffer.getOutputStream();
					os.write(buffer, 0, sz);
					// One notification per chunk; the listener may find only part of a packet and
					// wait for more.
					safeExecute(() -> { eventListener.onTCPData(); });
				}
			}catch (Exception e) {}
			Log.d(TAG, "Receiving thread exiting...");

			disconnect();
		}

		public abstract Socket connect();

		/**
		 * closed is set even without a socket so a connect still in progress is cancelled;
		 * onTCPClose is posted only when a live socket is closed, and closing it unblocks the
		 * reader's read.
		 */
		public void disconnect() {
			try {
				synchronized (rawSocketLock) {
					closed = true;
					if (rawSocket != null) {
						rawSocket.close();
						rawSocket = null;
						if(out != null)
							out.close();
						out = null;
						safeExecute(() -> { eventListener.onTCPClose(); });
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void sendEnc(SignalProtocol protocol, long clientId, String message) {
			synchronized (rawSocketLock) {
				if (out == null) {
					return;
				}

				try {
					byte[] buffer = message.getBytes(StandardCharsets.UTF_8);
					byte[] compressed = CompressUtil.compressBytes(buffer);
					byte[] enc = AesWrapper.encrypt(compressed, key);
					// 20 covers type, protocol, 8-byte client id and length; 48 encrypted bytes
					// give packetLen 68.
					int packetLen = enc.length + 20;

					out.writeInt(packetLen);
					out.writeInt(Const.ENC_MESSAGE);
					out.writeInt(protocol.ordinal());
					out.writeLong(clientId);
					out.writeInt(enc.length);
					out.write(enc);
					out.flush();
				}catch (IOException e) {
					e.printStackTrace();
					reportError("sendEnc " + e.getMessage());
				}
			}
		}

		public void send(SignalProtocol protocol, long clientId, String message) {
			synchronized (rawSocketLock) {
				if (out == null) {
					return;
				}

				try {
					byte[] buffer = message.getBytes(StandardCharsets.UTF_8);
					// 18 is type 4 + protocol 4 + client id 8 + length 2; the text length goes
					// into a 2-byte field.
					int packetLen = buffer.length + 18;
					out.writeInt(packetLen);
					out.writeInt(Const.JSON_MESSAGE);
					out.writeInt(protocol.ordinal());
					out.writeLong(clientId);
					out.writeShort(buffer.length);
					if(buffer.length > 0) {
						out.write(buffer);
					}
					out.flush();
				}catch (IOException e) {
					e.printStackTrace();
					reportError("send " + e.getMessage());
				}
			}
		}

		public void sendHeartbeat() {
			synchronized (rawSocketLock) {
				if (out == null) {
					// Unlike send and sendEnc, a missing stream here is reported, and SignalClient
					// turns the error into a reconnect.
					reportError("Sending data on closed socket.");
					return;
				}

				try {
					out.writeInt(4); // packetLen
					out.writeInt(1); // heartbeat
					out.flush();
				}catch (IOException e) {
					e.printStackTrace();
					reportError("sendHeartbeat " + e.getMessage());
				}
			}
		}

		public void sendFrameData(byte[] frameData) {
			synchronized (rawSocketLock) {
				if (out == null) {
					reportError("Sending data on closed socket.");
					return;
				}

				try {
					byte[] deviceId = DeviceUtil.getDeviceId().getBytes(StandardCharsets.UTF_8);
					// Id length 2 + id + frame length 4 + frame + type 4; a 16-byte id and a
					// 1000-byte frame give 1026.
					int packetLen = 2 + deviceId.length + 4 + frameData.length + 4;
					out.writeInt(packetLen);
					out.writeInt(Const.FRAME_DATA);
					out.writeShort(deviceId.length);
					if(deviceId.length > 0) {
						out.write(deviceId);
					}
					out.writeInt(frameData.length);
					out.write(frameData);
					out.flush();
				}catch (IOException e) {
					e.printStackTrace();
					reportError("sendHeartbeat " + e.getMessage());
				}
			}
		}

	}

	private class TCPSocketClient extends TCPSocket {
		private final InetAddress address;
		private final int port;

		public TCPSocketClient(InetAddress address, int port) {
			this.address = address;
			this.port = port;
		}

		@Override
		public Socket connect() {
			Log.d(TAG, "Connecting to [" + address.getHostAddress() + "]:" + Integer.toString(port));
			try {
				return new Socket(address, port);
			} catch (IOException e) {
				reportError("Failed to connect: " + e.getMessage());
				return null;
			}
		}
	}

}
