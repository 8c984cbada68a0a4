/*
 * Reports the stored power saver mode to analytics when the "action_ga_in_power_saver" broadcast
 * arrives, then re-arms its own alarm so the report repeats every week. On each delivery the
 * receiver reads the mode from the service's preferences and sends one tracker event built from
 * the device model and that mode. It then queues two delayed messages on the service handler and
 * schedules a copy of the incoming intent one week after the moment of receipt. All state it reads
 * or changes belongs to the enclosing service passed to the constructor.
 */
package com.teltario.powersaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;

class PowerSaverService$7 extends BroadcastReceiver {
    final PowerSaverService service;

    PowerSaverService$7(PowerSaverService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context, a null intent or any other action is ignored entirely, so no event is
        // sent and the alarm is not re-armed.
        if (context != null && intent != null && "action_ga_in_power_saver".equals(intent.getAction())) {
            Log.d("PowerSaverService", "action_ga_in_power_saver OK");
            // Captured before the work, so the next alarm is measured from receipt: with now =
            // 1,000,000 ms the next report is due at 605,800,000, since one week is 7 × 24 × 3600
            // × 1000 = 604,800,000 ms. RTC alarms do not wake the device, so a report due while it
            // sleeps is delivered at the next wake.
            long now = System.currentTimeMillis();
            String responseVer = this.service.getDeviceModel();
            // Each branch re-reads the preference with the same resource default, and the first
            // value that matches wins. For mode 1 and a device model M the label is
            // "M_MODE_SUPER_SAVING". A value outside 0–4 sends no event but still queues the
            // messages and re-arms the alarm.
            if (3 == this.service.prefs.getInt("power_saver_mode", this.service.getResources().getInteger(R.integer.power_saver_default_mode))) {
                GoogleAnalytics.getInstance(this.service.mContext).setDefaultTracker(PowerSaverService.tracker);
                this.service.sendTrackerEvent(context, PowerSaverService.tracker, responseVer + "_MODE_POWER_SAVING", "MODE_POWER_SAVING", "", 0L);
                Log.d("PowerSaverService", "send MODE_POWER_SAVING");
            } else if (1 == this.service.prefs.getInt("power_saver_mode", this.service.getResources().getInteger(R.integer.power_saver_default_mode))) {
                GoogleAnalytics.getInstance(this.service.mContext).setDefaultTracker(PowerSaverService.tracker);
                this.service.sendTrackerEvent(context, PowerSaverService.tracker, responseVer + "_MODE_SUPER_SAVING", "MODE_SUPER_SAVING", "", 0L);
                Log.d("PowerSaverService", "send MODE_SUPER_SAVING");
            } else if (this.service.prefs.getInt("power_saver_mode", this.service.getResources().getInteger(R.integer.power_saver_default_mode)) == 0) {
                GoogleAnalytics.getInstance(this.service.mContext).setDefaultTracker(PowerSaverService.tracker);
                this.service.sendTrackerEvent(context, PowerSaverService.tracker, responseVer + "_MODE_PERFORMANCE", "MODE_PERFORMANCE", "", 0L);
                Log.d("PowerSaverService", "send MODE_PERFORMANCE");
            } else if (2 == this.service.prefs.getInt("power_saver_mode", this.service.getResources().getInteger(R.integer.power_saver_default_mode))) {
                GoogleAnalytics.getInstance(this.service.mContext).setDefaultTracker(PowerSaverService.tracker);
                this.service.sendTrackerEvent(context, PowerSaverService.tracker, responseVer + "_MODE_NORMAL", "MODE_NORMAL", "", 0L);
                Log.d("PowerSaverService", "send MODE_NORMAL");
            } else if (4 == this.service.prefs.getInt("power_saver_mode", this.service.getResources().getInteger(R.integer.power_saver_default_mode))) {
                GoogleAnalytics.getInstance(this.service.mContext).setDefaultTracker(PowerSaverService.tracker);
                this.service.sendTrackerEvent(context, PowerSaverService.tracker, responseVer + "_MODE_CUSTOM", "MODE_CUSTOM", "", 0L);
                Log.d("PowerSaverService", "send MODE_CUSTOM");
            }
            // Queued whichever mode branch ran: message 5 arrives after 5 s and message 6 after 10
            // s.
            this.service.mHandler.sendEmptyMessageDelayed(5, 5000);
            this.service.mHandler.sendEmptyMessageDelayed(6, 10000);
            // Schedule the next report one week from now
            Intent i = new Intent(intent);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC, (604800000 + now), PendingIntent.getBroadcast(context, 12000, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
}
