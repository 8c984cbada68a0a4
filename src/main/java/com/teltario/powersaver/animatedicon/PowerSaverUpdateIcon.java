/*
 * Watches battery broadcasts between startUpdate and stopUpdate and turns each one into an icon
 * update: the battery level as text and, when on battery, the estimated time left.
 */
package com.teltario.powersaver.animatedicon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.format.Formatter;

import com.android.internal.app.IBatteryStats;

/**
 * Keeps the launcher's animated power saver icon up to date: each update is the broadcast
 * com.teltario.powersaver.action.UPDATE_ANIMATED_ICON with the extras "level" and "remain", for the
 * launcher to draw.
 */
public class PowerSaverUpdateIcon {
    public static final String ACTION_UPDATE_ANIMATED_ICON = "com.teltario.powersaver.action.UPDATE_ANIMATED_ICON";
    private final Context context;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // remain stays empty while plugged in, when the estimate is not positive, or when the
            // stats service call fails.
            String remain = "";
            try {
                IBatteryStats stats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batterystats"));
                long drainTime = stats.computeBatteryTimeRemaining();
                if (intent.getIntExtra("plugged", 0) == 0 && drainTime > 0) {
                    remain = Formatter.formatShortElapsedTime(context, drainTime);
                }
            } catch (RemoteException e) {
            }
            // Level 57 becomes "57% " with a trailing space, and a missing level extra gives "0%
            // ".
            updateAnimatedIcon(intent.getIntExtra("level", 0) + "% ", remain);
        }
    };

    public PowerSaverUpdateIcon(Context context) {
        this.context = context;
    }

    public void updateAnimatedIcon(String level, String remain) {
        context.sendBroadcast(new Intent(ACTION_UPDATE_ANIMATED_ICON).putExtra("level", level).putExtra("remain", remain));
    }

    /** Updates the icon on every battery change until stopUpdate. */
    public void startUpdate() {
        // The battery broadcast is sticky, so registering delivers the current state at once and
        // the icon updates without waiting for a change.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stopUpdate() {
        // Must follow startUpdate, because unregistering a receiver that is not registered throws.
        context.unregisterReceiver(batteryReceiver);
    }
}
