/*
 * Moves the scheduler's start and due alarms when the device time zone changes. It cancels both
 * pending alarms and reads the stored start and due times as epoch milliseconds. It takes their
 * hour and minute in the old zone, passes them to the alarm-time helper, and stores the times the
 * helper returns. It re-arms the alarms if the scheduler is enabled and then saves the new zone
 * id. If the stored times do not parse, a 23:00 to 08:00 schedule is used instead.
 */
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

class PowerSaverService$6
        extends BroadcastReceiver {
    final PowerSaverService powerSaverService;

    PowerSaverService$6(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens until a zone id has been saved, and broadcasts with any other action are
        // ignored.
        if ((context != null) && (intent != null) && (powerSaverService.timeZoneId != null) && ("android.intent.action.TIMEZONE_CHANGED".equals(intent.getAction()))) {
            String newTimeZoneId = intent.getStringExtra("time-zone");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A broadcast naming the saved zone skips all of this. A missing time-zone extra
            // counts as a change and stores null, after which later broadcasts are ignored until
            // an id is set again.
            if ((alarmManager != null) && (!powerSaverService.timeZoneId.equals(newTimeZoneId))) {
                int usageMode = powerSaverService.getSchedulerUsageMode();
                // PendingIntent matching compares the request code and the intent's action, data,
                // type, component and categories, so these intents must match the ones the alarms
                // were set with.
                alarmManager.cancel(PendingIntent.getBroadcast(context, 10050, powerSaverService.createSchedulerIntent(usageMode), PendingIntent.FLAG_UPDATE_CURRENT));
                alarmManager.cancel(PendingIntent.getBroadcast(context, 10060, powerSaverService.createScheduleStartIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
                // This stays true only if both stored times parse; the fallback path skips the
                // revision below.
                boolean needReviseTimeZone = true;
                long startMillis;
                long dueMillis;
                try {
                    startMillis = Long.parseLong(powerSaverService.getSchedulerStartTime());
                    dueMillis = Long.parseLong(powerSaverService.getSchedulerDueTime());
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : old start time = " + PowerSaverService.formatDateInZone(startMillis, "dd:MMMM:yyyy HH:mm:ss a", TimeZone.getTimeZone(powerSaverService.timeZoneId)) + " ; old due time = " + PowerSaverService.formatDateInZone(dueMillis, "dd:MMMM:yyyy HH:mm:ss a", TimeZone.getTimeZone(powerSaverService.timeZoneId)));
                } catch (NumberFormatException e) {
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : initial scheduler alarms : exception = " + e);
                    // The helper is created lazily and kept on the service for reuse.
                    if (powerSaverService.schedulerAlarmHelper == null)
                        powerSaverService.schedulerAlarmHelper = new PowerSaverSchedulerAlarmTimeHelper();
                    // Fall back to the default schedule 23:00 - 08:00
                    powerSaverService.schedulerAlarmHelper.isNeedResetAlarm(23, 0, 8, 0);
                    startMillis = powerSaverService.schedulerAlarmHelper.getStartMillis();
                    dueMillis = powerSaverService.schedulerAlarmHelper.getDueMillis();
                    powerSaverService.setSchedulerStartTime(String.valueOf(startMillis));
                    powerSaverService.setSchedulerDueTime(String.valueOf(dueMillis));
                    needReviseTimeZone = false;
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : initial scheduler alarms : initialize to default start time = " + startMillis);
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : initial scheduler alarms : initialize to default due time = " + dueMillis);
                }
                Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : isNeedReviseTimeZone = " + needReviseTimeZone);
                if (needReviseTimeZone) {
                    // Read the wall-clock hour and minute in the old time zone
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(powerSaverService.timeZoneId));
                    calendar.setTimeInMillis(startMillis);
                    // A start stored as 23:00 in the old zone gives startHour = 23 and
                    // startMinute = 0 for the helper.
                    int startHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int startMinute = calendar.get(Calendar.MINUTE);
                    Log.d("PowerSaverService", "mTimeZoneChangeReceiver : start time old hour : " + startHour + " ; old minute : " + startMinute);
                    // The same calendar, still in the old zone, gives the due time; a due time
                    // stored as 08:30 there gives dueHour 8 and dueMinute 30.
                    calendar.setTimeInMillis(dueMillis);
                    int dueHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int dueMinute = calendar.get(Calendar.MINUTE);
                    Log.d("PowerSaverService", "mTimeZoneChangeReceiver : due time old hour : " + dueHour + " ; old minute : " + dueMinute);
                    if (powerSaverService.schedulerAlarmHelper == null)
                        powerSaverService.schedulerAlarmHelper = new PowerSaverSchedulerAlarmTimeHelper();
                    boolean needResetAlarm = powerSaverService.schedulerAlarmHelper.isNeedResetAlarm(startHour, startMinute, dueHour, dueMinute);
                    // On both paths the start and due millis are read only after isNeedResetAlarm
                    // has been called with the four hour and minute values.
                    startMillis = powerSaverService.schedulerAlarmHelper.getStartMillis();
                    dueMillis = powerSaverService.schedulerAlarmHelper.getDueMillis();
                    powerSaverService.setSchedulerStartTime(String.valueOf(startMillis));
                    powerSaverService.setSchedulerDueTime(String.valueOf(dueMillis));
                    Logging.log("PowerSaverService", "mTimeZoneChangeReceiver : new start time = " + PowerSaverService.formatDate(startMillis, "dd:MMMM:yyyy HH:mm:ss a") + " ; new due time = " + PowerSaverService.formatDate(dueMillis, "dd:MMMM:yyyy HH:mm:ss a"));
                    // A true result sets an exact alarm with request code 10070 for the current
                    // moment, so it fires right away.
                    if (needResetAlarm) {
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10070, powerSaverService.createScheduleDueIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        Calendar nowCalendar = Calendar.getInstance();
                        nowCalendar.setTimeInMillis(System.currentTimeMillis());
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nowCalendar.getTimeInMillis(), pendingIntent);
                    }
                }
                // Both alarms were cancelled above whatever the setting, so a disabled scheduler
                // ends with nothing pending under codes 10050 and 10060.
                if (powerSaverService.isSchedulerEnabled()) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, startMillis, PendingIntent.getBroadcast(context, 10050, powerSaverService.createSchedulerIntent(usageMode), PendingIntent.FLAG_UPDATE_CURRENT));
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, dueMillis, PendingIntent.getBroadcast(context, 10060, powerSaverService.createScheduleStartIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
                }
                // The zone id is replaced last, because the old zone was needed above to read the
                // stored times.
                powerSaverService.timeZoneId = newTimeZoneId;
                powerSaverService.setTimeZoneId(powerSaverService.timeZoneId);
                Log.d("PowerSaverService", "mTimeZoneChangeReceiver : time zone Id change to " + powerSaverService.timeZoneId);
            } else {
                Log.d("PowerSaverService", "mTimeZoneChangeReceiver : no change, time zone Id = " + powerSaverService.timeZoneId);
            }
        }
    }
}
