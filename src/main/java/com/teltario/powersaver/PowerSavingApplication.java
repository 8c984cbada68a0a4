/*
 * Sets up Resolution at process start and keeps the last battery statistics.
 */
package com.teltario.powersaver;

import android.app.Application;

import com.android.internal.os.BatteryStatsImpl;
import com.teltario.powersaver.resolution.Resolution;

/** The app's Application: it sets up the screen-size level and keeps the last battery statistics. */
public class PowerSavingApplication extends Application {
    /** The battery statistics the main screen read last, for when they cannot be read again. */
    BatteryStatsImpl batteryStats;

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity, so Resolution.getScreenSizeLevel is ready for the click
        // listeners.
        Resolution.init(this);
    }
}
