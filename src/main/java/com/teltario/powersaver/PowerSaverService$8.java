/*
 * Starts the weekly CDN data refresh when the "action_cdn_in_power_saver" broadcast arrives. It
 * zeroes the service's requestCount, posts message 0 to updateHandler, and re-arms an exact alarm
 * for a copy of the intent one week after receipt; that alarm may fire even while the device is
 * idle.
 */
package com.teltario.powersaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PowerSaverService$8 extends BroadcastReceiver {
    final PowerSaverService service;

    PowerSaverService$8(PowerSaverService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null && "action_cdn_in_power_saver".equals(intent.getAction())) {
            long now = System.currentTimeMillis();
            Log.d("PowerSaverService", "action_cdn_in_power_saver OK now: " + now);
            // Reset before posting, so each weekly cycle starts counting requests from zero.
            this.service.requestCount = 0;
            this.service.updateHandler.sendEmptyMessage(0);
            // Schedule the next update one week from now
            Intent i = new Intent(intent);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(AlarmManager.RTC, (604800000 + now), PendingIntent.getBroadcast(context, 12000, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
}
