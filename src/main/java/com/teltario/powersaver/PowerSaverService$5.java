/*
 * Handles scheduler alarm broadcasts for user 0 and switches the service mode when a schedule
 * starts or ends. Each alarm first drops any pending mode switch. It then compares the battery
 * level in effect, phone or pad, with the low-power trigger level. A mode is applied only above
 * that level, so on low battery the mode stays while the schedule state still updates. Start and
 * end alarms re-arm themselves a day ahead, and notification 4 is cancelled whenever no schedule
 * is in effect.
 */
package com.teltario.powersaver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.powersaver.util.Logging;

class PowerSaverService$5
        extends BroadcastReceiver {
    final PowerSaverService powerSaverService;

    PowerSaverService$5(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts for users other than 0, or with no context or intent, are ignored.
        if ((context != null) && (intent != null) && (ActivityManager.getCurrentUser() == 0)) {
            String action = intent.getAction();
            int level;
            if (!powerSaverService.usePadBattery) {
                // The battery level in effect, which is the pad level when a pad battery is used.
                level = powerSaverService.mCurrentBatteryLevel;
            } else {
                level = powerSaverService.mPadBatteryLevel;
            }
            if ("action_scheduler_in_power_saver".equals(action)) {
                int alarmId = intent.getIntExtra("key_scheduler_alarm_id", -1);
                // Dropping the pending switch restores the trigger level from tempState and resets
                // pendingScheduleMode to -1, as the battery receiver does on unplug.
                if (powerSaverService.modeSwitchPending) {
                    powerSaverService.modeSwitchPending = false;
                    powerSaverService.setLowPowerTriggerLevel(powerSaverService.tempState);
                    powerSaverService.updateTriggerLevelSummary();
                    powerSaverService.pendingScheduleMode = -1;
                }
                // Read after a pending switch restores tempState, so the comparisons below use
                // the restored trigger level.
                int triggerLevel = powerSaverService.getLowPowerTriggerLevel();
                // 10050: schedule start, 10060: schedule end, 10070: scheduler switched off
                if (10050 == alarmId) {
                    powerSaverService.scheduleInTime = true;
                    int scheduleMode = intent.getIntExtra("key_scheduler_mode", -1);
                    // A level equal to the trigger counts as low. With a trigger of 15, a level of
                    // 15 keeps the mode and only records the schedule mode, while a level of 16
                    // goes on to switch.
                    if (level > triggerLevel) {
                        Logging.log("PowerSaverService", "scheduler in start time : switch to mode " + scheduleMode);
                        // Modes other than 3 and 1 are applied at once. For mode 3 or 1 that
                        // differs from the current mode, a screen that is on gets a notification
                        // and waits with lowPowerAllowed false, while a screen that is off
                        // switches at once; both cases set autoStartEnabled. If the device is
                        // already in the schedule mode, lowPowerAllowed keeps its previous value.
                        if ((scheduleMode != 3) && (scheduleMode != 1)) {
                            powerSaverService.notificationManager.cancel("PowerSaverService", 4);
                            powerSaverService.lowPowerAllowed = true;
                        } else if ((powerSaverService.mode != scheduleMode) && (powerSaverService.mIsScreenOn)) {
                            powerSaverService.lowPowerAllowed = false;
                            powerSaverService.showNowIsInScheduleNotification(scheduleMode);
                            powerSaverService.autoStartEnabled = true;
                            Log.d("PowerSaverService", "mIsSwitchToScheduleNow = " + String.valueOf(powerSaverService.lowPowerAllowed) + "Now Mode is " + powerSaverService.mode + " ; will switch to mode " + scheduleMode);
                        } else if ((powerSaverService.mode != scheduleMode) && (!powerSaverService.mIsScreenOn)) {
                            powerSaverService.lowPowerAllowed = true;
                            powerSaverService.autoStartEnabled = true;
                        }
                        // savedScheduleMode changes here only when the switch is allowed; the
                        // low-battery path below records it without applying it.
                        if (powerSaverService.lowPowerAllowed) {
                            powerSaverService.savedScheduleMode = scheduleMode;
                            powerSaverService.applyServiceMode(scheduleMode);
                            powerSaverService.updateUi();
                        }
                    } else {
                        Logging.log("PowerSaverService", "scheduler in start time : no switch mode in low battery and keep the mode " + scheduleMode);
                        powerSaverService.savedScheduleMode = scheduleMode;
                    }
                    // Re-arm the same alarm for the next day
                    long now = System.currentTimeMillis();
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, now + 86400000L, PendingIntent.getBroadcast(context, alarmId, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));
                } else if (10060 == alarmId) {
                    // Ending the schedule also clears lowPowerAllowed and sets the saved schedule
                    // mode to -1 before the manual mode is considered.
                    powerSaverService.scheduleInTime = false;
                    powerSaverService.lowPowerAllowed = false;
                    powerSaverService.savedScheduleMode = -1;
                    if (level > triggerLevel) {
                        Logging.log("PowerSaverService", "scheduler in end time : recover to prior tapping mode " + powerSaverService.manualMode);
                        powerSaverService.applyServiceMode(powerSaverService.manualMode);
                        powerSaverService.updateUi();
                    } else {
                        Logging.log("PowerSaverService", "scheduler in end time : no switch mode in low battery and keep the tapping mode " + powerSaverService.manualMode);
                    }
                    // As with the start alarm, a copy of the received intent under the same
                    // request code replaces the pending broadcast. The next firing is therefore
                    // 86400000 ms after this one was handled, not after its scheduled time.
                    long now = System.currentTimeMillis();
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, now + 86400000L, PendingIntent.getBroadcast(context, alarmId, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));
                } else if ((10070 == alarmId) && (powerSaverService.scheduleInTime)) {
                    // The switch-off alarm acts only while a schedule is in effect and does not
                    // re-arm; unlike the end alarm, it leaves lowPowerAllowed as it was.
                    powerSaverService.scheduleInTime = false;
                    powerSaverService.savedScheduleMode = -1;
                    if (level > triggerLevel) {
                        Logging.log("PowerSaverService", "scheduler in closing switch : recover to prior tapping mode " + powerSaverService.manualMode);
                        powerSaverService.applyServiceMode(powerSaverService.manualMode);
                        powerSaverService.updateUi();
                    } else {
                        Logging.log("PowerSaverService", "scheduler in closing switch : no switch mode in low battery and keep the tapping mode " + powerSaverService.manualMode);
                    }
                }
                // This runs after every scheduler alarm, an unknown id included.
                if (!powerSaverService.scheduleInTime) {
                    powerSaverService.notificationManager.cancel("PowerSaverService", 4);
                }
            }
        }
    }
}
