package com.teltario.powersaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.powersaver.util.Logging;
import com.teltario.powersaver.util.PowerSaverSchedulerAlarmTimeHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Moves the scheduler alarms when the time zone changes. The new times are recomputed from the
 * hour and minute the alarms had in the old zone.
 */
class PowerSaverService$6
        extends BroadcastReceiver {
    final PowerSaverService powerSaverService;

    PowerSaverService$6(PowerSaverService paramPowerSaverService) {
        powerSaverService = paramPowerSaverService;
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        // A null timeZoneId means no zone has been recorded, and the broadcast is ignored.
        if ((paramContext != null) && (paramIntent != null) && (powerSaverService.timeZoneId != null) && ("android.intent.action.TIMEZONE_CHANGED".equals(paramIntent.getAction()))) {
            String str1 = paramIntent.getStringExtra("time-zone");
            AlarmManager localAlarmManager = (AlarmManager) paramContext.getSystemService(Context.ALARM_SERVICE);
            if ((localAlarmManager != null) && (!powerSaverService.timeZoneId.equals(str1))) {
                int i = powerSaverService.getSchedulerUsageMode();
                // Cancelling needs the same request code and an equal intent to match the alarms
                // set earlier.
                localAlarmManager.cancel(PendingIntent.getBroadcast(paramContext, 10050, powerSaverService.createSchedulerIntent(i), PendingIntent.FLAG_UPDATE_CURRENT));
                localAlarmManager.cancel(PendingIntent.getBroadcast(paramContext, 10060, powerSaverService.createScheduleStartIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
                boolean bool = true;
                long l1;
                long l2;
                try {
                    // Start and due times are stored as epoch-millisecond strings.
                    l1 = Long.parseLong(powerSaverService.getSchedulerStartTime());
                    l2 = Long.parseLong(powerSaverService.getSchedulerDueTime());
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : old start time = " + PowerSaverService.formatDateInZone(l1, "dd:MMMM:yyyy HH:mm:ss a", TimeZone.getTimeZone(powerSaverService.timeZoneId)) + " ; old due time = " + PowerSaverService.formatDateInZone(l2, "dd:MMMM:yyyy HH:mm:ss a", TimeZone.getTimeZone(powerSaverService.timeZoneId)));
                } catch (NumberFormatException localNumberFormatException) {
                    // Unparsable times fall back to the default window, which is computed fresh.
                    // The zone revision below is therefore skipped.
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : initial scheduler alarms : exception = " + localNumberFormatException);
                    if (powerSaverService.schedulerAlarmHelper == null)
                        powerSaverService.schedulerAlarmHelper = new PowerSaverSchedulerAlarmTimeHelper();
                    // Fall back to the default schedule 23:00 - 08:00
                    powerSaverService.schedulerAlarmHelper.isNeedResetAlarm(23, 0, 8, 0);
                    l1 = powerSaverService.schedulerAlarmHelper.getStartMillis();
                    l2 = powerSaverService.schedulerAlarmHelper.getDueMillis();
                    powerSaverService.setSchedulerStartTime(String.valueOf(l1));
                    powerSaverService.setSchedulerDueTime(String.valueOf(l2));
                    bool = false;
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : initial scheduler alarms : initialize to default start time = " + l1);
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : initial scheduler alarms : initialize to default due time = " + l2);
                }
                Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : isNeedReviseTimeZone = " + bool);
                if (bool) {
                    // Read the wall-clock hour and minute in the old time zone
                    Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone(powerSaverService.timeZoneId));
                    localCalendar.setTimeInMillis(l1);
                    // 11 and 12 are Calendar.HOUR_OF_DAY and MINUTE. A start stored as 23:00 in
                    // the old zone gives j = 23 and k = 0 for the helper.
                    int j = localCalendar.get(Calendar.HOUR_OF_DAY);
                    int k = localCalendar.get(Calendar.MINUTE);
                    Log.d("PowerSaverService", "mTimeZoneChangeReceiver : start time old hour : " + j + " ; old minute : " + k);
                    localCalendar.setTimeInMillis(l2);
                    int m = localCalendar.get(Calendar.HOUR_OF_DAY);
                    int n = localCalendar.get(Calendar.MINUTE);
                    Log.d("PowerSaverService", "mTimeZoneChangeReceiver : due time old hour : " + m + " ; old minute : " + n);
                    if (powerSaverService.schedulerAlarmHelper == null)
                        powerSaverService.schedulerAlarmHelper = new PowerSaverSchedulerAlarmTimeHelper();
                    boolean bool2 = powerSaverService.schedulerAlarmHelper.isNeedResetAlarm(j, k, m, n);
                    l1 = powerSaverService.schedulerAlarmHelper.getStartMillis();
                    l2 = powerSaverService.schedulerAlarmHelper.getDueMillis();
                    powerSaverService.setSchedulerStartTime(String.valueOf(l1));
                    powerSaverService.setSchedulerDueTime(String.valueOf(l2));
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : new start time = " + PowerSaverService.formatDate(l1, "dd:MMMM:yyyy HH:mm:ss a") + " ; new due time = " + PowerSaverService.formatDate(l2, "dd:MMMM:yyyy HH:mm:ss a"));
                    // When the helper reports a reset, a 10070 alarm fires at once and closes an
                    // active schedule window before the new alarms take over.
                    if (bool2) {
                        PendingIntent localPendingIntent = PendingIntent.getBroadcast(paramContext, 10070, powerSaverService.createScheduleDueIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        Calendar localCalendar2 = Calendar.getInstance();
                        localCalendar2.setTimeInMillis(System.currentTimeMillis());
                        localAlarmManager.setExact(AlarmManager.RTC_WAKEUP, localCalendar2.getTimeInMillis(), localPendingIntent);
                    }
                }
                if (powerSaverService.isSchedulerEnabled()) {
                    // Alarms are re-armed only when the scheduler is enabled, but the new times
                    // are stored either way.
                    localAlarmManager.setExact(AlarmManager.RTC_WAKEUP, l1, PendingIntent.getBroadcast(paramContext, 10050, powerSaverService.createSchedulerIntent(i), PendingIntent.FLAG_UPDATE_CURRENT));
                    localAlarmManager.setExact(AlarmManager.RTC_WAKEUP, l2, PendingIntent.getBroadcast(paramContext, 10060, powerSaverService.createScheduleStartIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
                }
                // The new zone is recorded last, so the next change is compared against it.
                powerSaverService.timeZoneId = str1;
                powerSaverService.setTimeZoneId(powerSaverService.timeZoneId);
                Log.d("PowerSaverService", "mTimeZoneChangeReceiver : time zone Id change to " + powerSaverService.timeZoneId);
            } else {
                Log.d("PowerSaverService", "mTimeZoneChangeReceiver : no change, time zone Id = " + powerSaverService.timeZoneId);
            }
        }
    }
}
