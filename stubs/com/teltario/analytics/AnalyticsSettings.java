package com.teltario.analytics;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

/**
 * Stand-in for the analytics settings library that a device may provide: the user's consent is
 * the system setting asus_analytics (1 on, anything else off).
 */
public class AnalyticsSettings {
    static final String SETTING = "asus_analytics";

    public static boolean getEnableAsusAnalytics(Context context) {
        return Settings.System.getInt(context.getContentResolver(), SETTING, 0) == 1;
    }

    public static void registerContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor(SETTING), false, observer);
    }

    public static void unregisterContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
