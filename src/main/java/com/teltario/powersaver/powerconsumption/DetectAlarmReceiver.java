/*
 * Starts a wakelock check in SuspiciousAppDetectionService whenever its alarm broadcast arrives
 * and detection is enabled.
 */
package com.teltario.powersaver.powerconsumption;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

public class DetectAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DetectAlarmReceiver", "receive alarm");
        // The system setting "detect_drain_apps" defaults to 1 when absent, so detection runs
        // unless it is explicitly set to another value.
        if (Settings.System.getInt(context.getContentResolver(), "detect_drain_apps", 1) == 1) {
            Intent detectIntent = new Intent("checkwakelock");
            detectIntent.setComponent(new ComponentName(context,
                    SuspiciousAppDetectionService.class));
            context.startService(detectIntent);
        }
    }

}
