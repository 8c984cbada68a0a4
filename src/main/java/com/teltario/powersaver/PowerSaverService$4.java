/*
 * Follows the system broadcast that announces a power-save mode change. When saving turns on and
 * the service is not already in the trigger usage mode, it marks low power as notifying and
 * switches to that mode. When saving turns off, it clears the flag and, only in mode 1, returns to
 * the saved schedule mode inside a schedule or to the manual mode otherwise.
 */
package com.teltario.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.powersaver.util.Logging;

class PowerSaverService$4
        extends BroadcastReceiver {
    final PowerSaverService powerSaverService;

    PowerSaverService$4(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals("android.os.action.POWER_SAVE_MODE_CHANGING")) {
            return;
        }
        // A missing mode extra counts as off.
        boolean enabled = intent.getBooleanExtra("mode", false);
        Logging.log("PowerSaverService", "BATTERY_SAVE_CHANGING! (" + enabled + "," + powerSaverService.mode + ")");
        if (enabled) {
            // Already being in the trigger mode leaves lowPowerNotifying and the UI untouched.
            if (powerSaverService.mode != powerSaverService.getTriggerUsageMode()) {
                powerSaverService.lowPowerNotifying = true;
                Logging.log("PowerSaverService", " mIsEnterUltraModeByLowPower " + powerSaverService.lowPowerNotifying + ",mFirstShowLowBatteryWarning" + powerSaverService.warningLevelStateValue);
                powerSaverService.applyServiceMode(powerSaverService.getTriggerUsageMode());
                powerSaverService.updateUi();
                powerSaverService.updateTriggerLevelSummary();
            }
        } else {
            powerSaverService.lowPowerNotifying = false;
            // Outside mode 1, turning off only clears the flag and keeps the current mode.
            if (powerSaverService.mode == 1) {
                if (powerSaverService.scheduleInTime) {
                    powerSaverService.applyServiceMode(powerSaverService.savedScheduleMode);
                } else {
                    powerSaverService.applyServiceMode(powerSaverService.manualMode);
                }
                powerSaverService.updateUi();
                return;
            }
        }
    }
}
