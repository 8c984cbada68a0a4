/*
 * The constructor ignores its arguments and refreshStats does nothing, whereas the platform helper
 * works out per-app power usage when refreshed.
 */
package com.android.internal.os;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Stand-in for the platform's BatteryStatsHelper, absent from the Android 15 jar: it holds the
 * statistics it is given (see BatteryStatsImpl) and hands them out.
 */
public class BatteryStatsHelper {
    private BatteryStatsImpl stats;

    public BatteryStatsHelper(Context context, boolean collectBatteryBroadcast, boolean wifiOnly) {
    }

    /** A device without mobile data is wifi-only. */
    public static boolean checkWifiOnly(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !cm.isNetworkSupported(ConnectivityManager.TYPE_MOBILE);
    }

    public void create(BatteryStatsImpl stats) {
        this.stats = stats;
    }

    /** The figures are already per uid, as BatteryStatsImpl holds them: nothing to recompute. */
    public void refreshStats(int statsType, int asUser) {
    }

    public BatteryStatsImpl getStats() {
        return stats;
    }
}
