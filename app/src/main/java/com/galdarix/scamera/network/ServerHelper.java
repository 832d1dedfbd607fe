/*
 * Sends requests to the server over HTTP with Volley and reports every outcome as a local
 * broadcast, not as a return value. getInstance() supplies the shared helper. call() and the
 * upload methods feed post(), whose request passes the reply to onReply() or the failure to
 * onError().
 */
package com.galdarix.scamera.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * The app's HTTP API (Volley). Every call is a POST to <server>/<path> with the stored token.
 * A reply {"response": name, "data": {...}} is broadcast as ACTION_FCM_DATA with ACTION = name and
 * RESULT = data; a refused call as ACTION_ERROR with the reason, a failed one as ACTION_NET_ERROR
 * with the Volley error. Volley delivers on the main thread.
 */
public class ServerHelper {
	private static final String JSON = "application/json; charset=utf-8";
	private static ServerHelper instance;
	private final Gson gson = new Gson();
	private final App app = App.getApp();
	private final RequestQueue queue = Volley.newRequestQueue(app);

	// Rebuilt when the application object changes.
	public static synchronized ServerHelper getInstance() {
		// A new App object gets a fresh helper and request queue; the old queue is stopped first.
		if (instance == null || instance.app != App.getApp()) {
			if (instance != null)
				instance.queue.stop();
			instance = new ServerHelper();
		}
		return instance;
	}

	public void call(String path, Object req) {
		post(path, gson.toJson(req).getBytes(StandardCharsets.UTF_8), JSON);
	}

	// Sent the same way as call(); the name is kept for the callers.
	public void callWithoutSignal(String path, Object req) {
		call(path, req);
	}

	public void updateCameraRole(int mode) {
		// The body is the JSON object {"mode": mode}.
		call("device/role", Collections.singletonMap("mode", mode));
	}

	public void uploadImageDataOnly(byte[] webp) {
		// Sends the raw WebP bytes as the body, not JSON.
		post("push/upload-image", webp, "image/webp");
	}

	private static String baseUrl() {
		String url = HelperUtil.getString(Const.SERVER_URL);
		if (url.isEmpty())
			url = App.getApp().getString(R.string.server_url);
		// Ensures exactly one slash before the path: bases "x" and "x/" both give "x/push/send".
		return url.endsWith("/") ? url : url + "/";
	}

	private void post(String path, byte[] body, String contentType) {
		// The token is read once when the request is built, so a token stored later does not
		// affect this request.
		Map<String, String> headers = Collections.singletonMap("Authorization", "Bearer " + HelperUtil.getString(Const.TOKEN));
		Request<String> request = new Request<String>(Request.Method.POST, baseUrl() + path, this::onError) {
			@Override
			public byte[] getBody() {
				return body;
			}

			@Override
			public String getBodyContentType() {
				return contentType;
			}

			@Override
			public Map<String, String> getHeaders() {
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// Any successful body is decoded as UTF-8 text; the null cache entry fits
				// setShouldCache(false) below.
				return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
			}

			@Override
			protected void deliverResponse(String reply) {
				onReply(reply);
			}
		};
		request.setShouldCache(false);
		// Ten-second timeout and no retries, so onError reports each failure once.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		queue.add(request);
	}

	private void onReply(String reply) {
		String name;
		String data;
		try {
			JsonObject root = JsonParser.parseString(reply).getAsJsonObject();
			// A reply that is not a JSON object, or that lacks "response", throws here and is
			// broadcast whole as ACTION_ERROR.
			name = root.get("response").getAsString();
			JsonElement element = root.get("data");
			// A missing or null data field is sent as "{}", so the receiver parses it into an
			// empty object.
			data = element == null || element.isJsonNull() ? "{}" : element.toString();
		} catch (RuntimeException e) {
			FCMProtocol.borodcastMessage(FCMProtocol.ACTION_ERROR, reply);
			return;
		}
		FCMProtocol.borodcastMessage(name, data);
	}

	private void onError(VolleyError error) {
		// A response body from the server is passed on as ACTION_ERROR. No response at all, such
		// as a timeout or no connection, becomes ACTION_NET_ERROR.
		if (error.networkResponse != null && error.networkResponse.data != null)
			FCMProtocol.borodcastMessage(FCMProtocol.ACTION_ERROR, new String(error.networkResponse.data, StandardCharsets.UTF_8));
		else
			FCMProtocol.borodcastMessage(FCMProtocol.ACTION_NET_ERROR, error.toString());
	}
}
