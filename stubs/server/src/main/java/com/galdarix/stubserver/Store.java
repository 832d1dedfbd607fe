/*
 * State of the stand-in server (see StubServer), in memory: accounts, devices, shares, tokens, event metadata,
 * pushes for offline devices. Lock: the Store itself.
 */
package com.galdarix.stubserver;

import static com.galdarix.stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final class User {
        String uid, email, name, provider;
        byte[] key;
    }

    static final class Trust {
        String email, providerId;
    }

    /** Serialised by Gson as model.Device. */
    static final class Device {
        long id;
        String userId, deviceId, firebaseId;
        long sessionId;
        int osVersion, versionCode;
        String model, version, name;
        boolean camOpened;
        int role;
        float zoom;
        int lowLight, battery;
        boolean frontFace, audio = true;
        int sensitivity;
        boolean notify = true, moveDetect = true, light;
        ArrayList<Trust> trustEmails = new ArrayList<>();
    }

    /** A session token: one per (user, device); req is the last RequestLogin. */
    static final class Login {
        String uid, deviceId, token;
        JsonObject req;
    }

    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Device> devices = new ArrayList<>();
    final Map<String, Login> tokens = new HashMap<>();
    /** Event metadata by fileId (Drive id or local path). */
    final Map<String, JsonObject> metadata = new HashMap<>();
    /** Pushes for devices that were offline, by firebaseId: {protocol, data}. */
    final Map<String, List<JsonObject>> pending = new HashMap<>();
    private long nextId = 1;

    synchronized Login login(String uid, String email, String name, String provider, JsonObject req) {
        User u = users.computeIfAbsent(uid, k -> {
            User n = new User();
            n.uid = k;
            n.key = new byte[16];
            RANDOM.nextBytes(n.key);
            return n;
        });
        u.email = email;
        u.name = name;
        u.provider = provider;
        String deviceId = str(req, "deviceId");
        Login l = tokens.values().stream().filter(t -> t.uid.equals(uid) && t.deviceId.equals(deviceId)).findFirst().orElse(null);
        if (l == null) {
            l = new Login();
            l.uid = uid;
            l.deviceId = deviceId;
            l.token = UUID.randomUUID().toString();
            tokens.put(l.token, l);
        }
        l.req = req;
        device(l);
        return l;
    }

    synchronized Login token(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The device of a login; made again from the login request when it was deleted. */
    synchronized Device device(Login l) {
        Device d = find(l.uid, l.deviceId);
        if (d == null) {
            d = new Device();
            d.id = nextId++;
            d.userId = l.uid;
            d.deviceId = l.deviceId;
            devices.add(d);
        }
        JsonObject r = l.req;
        d.firebaseId = str(r, "firebaseId");
        d.osVersion = (int) lng(r, "osVersion", 0);
        d.versionCode = (int) lng(r, "versionCode", 0);
        d.model = str(r, "model");
        d.version = str(r, "version");
        if (d.name == null || d.name.isEmpty())
            d.name = d.model;
        return d;
    }

    synchronized Device find(String uid, String deviceId) {
        return devices.stream().filter(d -> d.userId.equals(uid) && d.deviceId.equals(deviceId)).findFirst().orElse(null);
    }

    synchronized Device byId(long id) {
        return devices.stream().filter(d -> d.id == id).findFirst().orElse(null);
    }

    synchronized List<User> byEmail(String email) {
        return users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email)).toList();
    }

    /** Users who see the device: its owner and the accounts it is shared with. */
    synchronized Set<String> audience(Device d) {
        Set<String> out = new LinkedHashSet<>();
        out.add(d.userId);
        for (Trust t : d.trustEmails)
            for (User u : byEmail(t.email))
                if (u.provider.equals(t.providerId))
                    out.add(u.uid);
        return out;
    }

    /** The user's devices and the cameras shared with the user. */
    synchronized List<Device> visible(String uid) {
        return devices.stream().filter(d -> audience(d).contains(uid)).toList();
    }
}
