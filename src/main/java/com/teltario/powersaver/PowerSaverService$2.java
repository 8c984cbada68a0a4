/*
 * Tracks battery broadcasts and turns plug changes into mode changes. For BATTERY_CHANGED it
 * records plug state, status and level, and follows whether a pad battery is present. It passes
 * the level in effect, the phone's or the pad's, to the service's level-changed and level-restored
 * handlers, and logs each new battery state of health to a content provider and to preferences.
 * Any broadcast for which updatePlugState reports a change also triggers mode handling: plugging
 * in applies mode 0, and unplugging either settles a pending mode switch or reapplies the current
 * mode and trigger level.
 */
package com.teltario.powersaver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PowerSaverService$2
        extends BroadcastReceiver {
    final PowerSaverService powerSaverService;

    PowerSaverService$2(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is read before the action check, so a plug change drives the mode handling at the
        // end for any action this receiver gets.
        boolean plugChanged = powerSaverService.updatePlugState(intent);
        if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
            int level = intent.getIntExtra("level", 0);
            powerSaverService.batteryPlugged = intent.getIntExtra("plugged", 0);
            powerSaverService.batteryStatus = intent.getIntExtra("status", 1);
            // mCurrentBatteryLevel is only updated further down, so here it still holds the
            // previous level; remaining time is recomputed only when that level or the plug state
            // changed.
            if ((plugChanged) || (powerSaverService.mCurrentBatteryLevel != level)) {
                powerSaverService.updateBatteryRemainTime(powerSaverService.batteryPlugged, powerSaverService.batteryStatus, level);
            }
            boolean padWasPresent = powerSaverService.usePadBattery;
            powerSaverService.usePadBattery = intent.getBooleanExtra("pad_present", false);
            // When the pad appears or disappears, its level is reset to 100 and notification 100
            // is cancelled; the catch covers a notification manager that is not set yet.
            if (padWasPresent != powerSaverService.usePadBattery) {
                powerSaverService.mPadBatteryLevel = 100;
                try {
                    powerSaverService.notificationManager.cancel("PowerSaverService", 100);
                } catch (NullPointerException e) {
                    Log.d("PowerSaverService", "no notification initial");
                }
            }
            int previousPadLevel = powerSaverService.mPadBatteryLevel;
            // A missing pad_level extra keeps the previous pad level, held in previousPadLevel so
            // that a change can be detected below.
            powerSaverService.mPadBatteryLevel = intent.getIntExtra("pad_level", previousPadLevel);
            if (!powerSaverService.usePadBattery) {
                // Without a pad, level handling runs only while unplugged and only when the level
                // moved. A drop from 50 to 49 with a notification count of 0 and notifications not
                // hidden also sends the extend-standby broadcast.
                if ((powerSaverService.mCurrentBatteryLevel != level) && (!powerSaverService.isPlugged())) {
                    if ((powerSaverService.extendStandbyNotificationCount == 0) && (level < 50) && (!PowerSaverService.changeModeNotifyHidden)) {
                        Intent notificationIntent = new Intent("alarm_extendstandby_mode_notification");
                        powerSaverService.mContext.sendBroadcast(notificationIntent);
                    }
                    powerSaverService.onBatteryLevelChanged(level);
                }
            } else if ((previousPadLevel != powerSaverService.mPadBatteryLevel) && (!powerSaverService.isPlugged())) {
                powerSaverService.onBatteryLevelChanged(powerSaverService.mPadBatteryLevel);
            }
            // Unlike the change handler, the restored handler runs on every BATTERY_CHANGED,
            // plugged or not.
            if (!powerSaverService.usePadBattery) {
                powerSaverService.onBatteryLevelRestored(level);
            } else {
                powerSaverService.onBatteryLevelRestored(powerSaverService.mPadBatteryLevel);
            }
            // The level is stored only after the comparisons above, which need the previous value.
            powerSaverService.mCurrentBatteryLevel = level;
            try {
                int soh = intent.getIntExtra("battery_soh", -1);
                Log.d("PowerSaverService", "battery_soh = " + soh);
                // A missing extra gives -1 and is skipped, as is an unchanged value. For example,
                // stored 95 and broadcast 94 inserts BatteryHealthLogMsg:94;true (or false) and
                // then saves 94. Because the save comes after the insert, a rejected insert is
                // tried again on the next broadcast.
                if ((soh != powerSaverService.prefs.getInt("battery_soh", -1)) && (soh >= 0)) {
                    Log.d("PowerSaverService", "battery_soh change");
                    try {
                        String message = "BatteryHealthLogMsg:" + soh + ";" + powerSaverService.firstModeApplied;
                        ContentValues values = new ContentValues();
                        values.put("pkg_activity", message);
                        powerSaverService.mContentResolver.insert(PowerSaverService.DISPLAY_TIME_INFO_URI, values);
                        powerSaverService.prefs.edit().putInt("battery_soh", soh).commit();
                    } catch (IllegalArgumentException e) {
                        Log.d("PowerSaverService", "cannot insert battery_soh to DISPLAYTIMEINFOURI");
                    }
                }
            } catch (Exception e) {
                Log.d("PowerSaverService", "no battery_soh");
            }
            // After the first handled BATTERY_CHANGED, later health messages carry false until the
            // flag is set true again.
            powerSaverService.firstModeApplied = false;
        }
        if (plugChanged) {
            // applyingMode is set on every plug change and is not cleared in this method.
            powerSaverService.applyingMode = true;
            if (powerSaverService.isPlugged()) {
                // Observers are off while applyMode(0) runs, and message 2 turns them back on one
                // second later. Removing any pending message 2 first keeps only one
                // re-registration queued.
                if (powerSaverService.mode != 0) {
                    powerSaverService.mHandler.removeMessages(2);
                    powerSaverService.registerSettingsObservers(false);
                    powerSaverService.applyMode(0);
                    powerSaverService.mHandler.sendEmptyMessageDelayed(2, 1000L);
                }
                try {
                    powerSaverService.notificationManager.cancel("PowerSaverService", 100);
                    powerSaverService.notificationManager.cancel("PowerSaverService", 6);
                    // The flag sits between the cancels, so it is set only if cancelling
                    // notifications 100 and 6 did not throw.
                    powerSaverService.aboveTriggerLevel = true;
                    powerSaverService.notificationManager.cancel("PowerSaverService", 5);
                } catch (NullPointerException e) {
                    Log.d("PowerSaverService", "no low battery notification");
                }
                // If low power was active, the mode returns to the saved schedule mode inside an
                // allowed schedule and to the manual mode otherwise.
                if (powerSaverService.lowPowerNotifying) {
                    if ((powerSaverService.scheduleInTime) && (powerSaverService.lowPowerAllowed)) {
                        powerSaverService.applyServiceMode(powerSaverService.savedScheduleMode);
                    } else {
                        powerSaverService.applyServiceMode(powerSaverService.manualMode);
                    }
                    powerSaverService.lowPowerNotifying = false;
                    powerSaverService.updateUi();
                }
            } else if (powerSaverService.modeSwitchPending) {
                powerSaverService.modeSwitchPending = false;
                if (powerSaverService.lowPowerNotifying) {
                    powerSaverService.setLowPowerTriggerLevel(powerSaverService.tempState);
                    powerSaverService.updateTriggerLevelSummary();
                }
                if (powerSaverService.scheduleInTime) {
                    if (powerSaverService.lowPowerAllowed) {
                        Log.d("PowerSaverService", "mAutoSwitchModetoRecoverFromForceSwitch = " + powerSaverService.pendingScheduleMode + ";  now mode in ac is " + powerSaverService.mode);
                        powerSaverService.savedScheduleMode = powerSaverService.pendingScheduleMode;
                        powerSaverService.applyServiceMode(powerSaverService.savedScheduleMode);
                        powerSaverService.updateUi();
                    } else {
                        // If the switch was not allowed yet but the current mode already equals
                        // the scheduler usage mode, the schedule counts as applied: notification 4
                        // is cancelled and the mode is saved.
                        if (powerSaverService.mode == powerSaverService.getSchedulerUsageMode()) {
                            powerSaverService.notificationManager.cancel("PowerSaverService", 4);
                            powerSaverService.lowPowerAllowed = true;
                            powerSaverService.savedScheduleMode = powerSaverService.mode;
                        }
                        powerSaverService.applyMode(powerSaverService.mode);
                    }
                } else {
                    // Before the mode is applied, mode 0 with wifi sleep policy 0 or 1 sets
                    // keepSleepPolicy, and mode 3 or 4 with policy 1 requests a wifi disconnect;
                    // the plain unplug path below makes the same check.
                    if ((powerSaverService.mode == 0) && ((powerSaverService.getWifiSleepPolicy() == 1) || (powerSaverService.getWifiSleepPolicy() == 0))) {
                        powerSaverService.keepSleepPolicy = true;
                    } else if (((powerSaverService.mode == 3) || (powerSaverService.mode == 4)) && (powerSaverService.getWifiSleepPolicy() == 1)) {
                        powerSaverService.disconnectWifiRequested = true;
                    }
                    powerSaverService.applyServiceMode(powerSaverService.mode);
                }
                powerSaverService.pendingScheduleMode = -1;
            } else {
                if ((powerSaverService.mode == 0) && ((powerSaverService.getWifiSleepPolicy() == 1) || (powerSaverService.getWifiSleepPolicy() == 0))) {
                    powerSaverService.keepSleepPolicy = true;
                } else if (((powerSaverService.mode == 3) || (powerSaverService.mode == 4)) && (powerSaverService.getWifiSleepPolicy() == 1)) {
                    powerSaverService.disconnectWifiRequested = true;
                }
                // A plain unplug passes the current phone or pad level to onBatteryLevelUpdate
                // before the mode and trigger level are reapplied.
                if (!powerSaverService.usePadBattery) {
                    powerSaverService.onBatteryLevelUpdate(powerSaverService.mCurrentBatteryLevel);
                } else {
                    powerSaverService.onBatteryLevelUpdate(powerSaverService.mPadBatteryLevel);
                }
                powerSaverService.applyMode(powerSaverService.mode);
                powerSaverService.updateUi();
                int triggerLevel = powerSaverService.getLowPowerTriggerLevel();
                powerSaverService.setTriggerLevel(triggerLevel);
                // The notification is shown only for user 0, inside a schedule, outside low power
                // and in mode 3. Clearing autoStartEnabled stops it from showing on later unplugs
                // until the flag is set again.
                if ((powerSaverService.scheduleInTime) && (powerSaverService.autoStartEnabled) && (!powerSaverService.lowPowerNotifying) && (powerSaverService.mode == 3) && (ActivityManager.getCurrentUser() == 0)) {
                    powerSaverService.showNowIsPowerSavingScheduleNotification();
                    powerSaverService.autoStartEnabled = false;
                }
            }
        }
    }
}
