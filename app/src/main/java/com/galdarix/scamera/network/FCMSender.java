package com.galdarix.scamera.network;

import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.Response;
import com.google.gson.Gson;

/**
 * Sends a packet to another device by its firebase id through the server's push relay
 * (delivered over that device's signal session, or kept until it joins).
 */
public class FCMSender {
	private static final Gson gson = new Gson();

	static class Push {
		int protocol;
		String target;
		String data;
	}

	public static void call(SignalProtocol protocol, String targetFirebaseId, Response payload) {
		Push push = new Push();
		push.protocol = protocol.ordinal();
		push.target = targetFirebaseId;
		push.data = payload == null ? "" : gson.toJson(payload);
		ServerHelper.getInstance().callWithoutSignal("push/send", push);
	}
}
