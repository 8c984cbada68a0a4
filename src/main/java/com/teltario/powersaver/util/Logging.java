/*
 * Gives the app static log calls at each Android level, each handing its tag and message straight
 * to the matching android.util.Log method, plus short-named aliases that forward to them.
 */
package com.teltario.powersaver.util;

import android.util.Log;

/**
 * The app's log calls, each handed to android.util.Log under the tag it is given.
 */
public class Logging {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * log has no level of its own and always goes out at debug level, the same as logd.
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logv(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void logd(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logi(String tag, String msg) {
        info(tag, msg);
    }

    public static void logw(String tag, String msg) {
        warn(tag, msg);
    }

    public static void loge(String tag, String msg) {
        error(tag, msg);
    }
}
