package com.galdarix.scamera.util;

import com.galdarix.scamera.App;

public class Const {
    public static final boolean DEBUG = App.DEBUG;

    /** Whether packets go over the signal connection (set by the login reply and by viewers). */
    public static boolean USE_SIGNAL = false;
    public static final boolean USE_LOCAL = false;

    // Signal frame types; the heartbeat is the literal 1.
    public static final int JSON_MESSAGE = 2;
    public static final int ENC_MESSAGE = 3;
    public static final int FRAME_DATA = 4;

    /** Length of one recording segment. */
    public static final long REC_TIME_MS = 32000L;

    // Preference keys.
    public static final String KEY = "key";
    public static final String TOKEN = "token";
    public static final String USERID = "user_id";
    public static final String TURN_CONFIG = "turn_config";
    public static final String SIGNAL_CONFIG = "signal_config";
    public static final String ROLE = "role";
    public static final String NAME = "name";
    /** The server's base URL; empty means the R.string.server_url resource. */
    public static final String SERVER_URL = "server_url";
}
