/*
 * Holds the tracking switch and one lazily built tracker shared by this package's event classes.
 * getTracker builds the tracker on first use with the current tracking id and tags it with the app
 * id and name from the session config; useDefaultTrackingId drops it so the next call rebuilds it.
 */
package com.uservoice.uservoicesdk.ga;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.Session;

/**
 * set up of Google Analytic tracking.
 */
public class GAManager {

    /**
     * The id depends on whether the build type is "user".
     */
    private final static String defaultTrackingId = (Build.TYPE.equals("user")) ? "UA-00000000-1" : "UA-00000000-2";

    private static String currentTrackingId = defaultTrackingId;

    /**
     * Starts false, so no events are sent until setEnabled(true) is called.
     */
    static boolean enabled = false;

    private static sGATracker tracker;

    public static sGATracker getTracker(Context context) {

        if (tracker == null) {
            tracker = sGATracker.getInstance(context, currentTrackingId);
            tracker.set("aid", Session.getInstance().getConfig().getAppId());
            tracker.set("an",  Session.getInstance().getConfig().getAppName());
        }

        return tracker;
    }


    public static void setEnabled(boolean enabled) {
        GAManager.enabled = enabled;
    }

    public static void useDefaultTrackingId() {
        if (!TextUtils.equals(currentTrackingId, defaultTrackingId)) {
            clearTracker();
            currentTrackingId = defaultTrackingId;
        }
    }

    private static void clearTracker() {
        tracker = null;
        sGATracker.reset();
    }

    public static boolean isEnabled() {
        return enabled;
    }


}
