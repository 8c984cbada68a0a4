package com.uservoice.uservoicesdk;

import android.content.Context;

/**
 * Stand-in for the UserVoice feedback SDK, an outside feedback service: it keeps the configuration
 * it is given and records each time feedback is opened, and shows nothing. ah is the name the app
 * calls for a setting flag.
 */
public class UserVoice {
    private static boolean flag;
    private static ConfigInterface config;
    private static int openCount;

    public static void ah(boolean value) {
        flag = value;
    }

    public static void init(ConfigInterface configuration, Context context) {
        config = configuration;
    }

    public static void launchUserVoice(Context context) {
        openCount++;
    }

    /** The configuration given last. */
    public static ConfigInterface getConfig() {
        return config;
    }

    /** How many times feedback was opened. */
    public static int getOpenCount() {
        return openCount;
    }
}
