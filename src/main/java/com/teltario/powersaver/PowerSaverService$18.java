/*
 * Re-enables the service's low-power features when user 0 becomes current and parks them when any
 * other user does. For user 0 it restores the trigger level saved under owner_trigger_level,
 * re-arms the scheduler alarms and re-registers the connectivity receiver. For another user it
 * saves the current trigger level under that key, sets the level to 0 and unregisters that
 * receiver. Both paths first cancel notification 3 and reset the mode when the mode is 1, and both
 * end by refreshing the UI and the trigger level summary.
 */
package com.teltario.powersaver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PowerSaverService$18
        extends BroadcastReceiver {
    final PowerSaverService powerSaverService;

    PowerSaverService$18(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the service has a context are dropped.
        if (powerSaverService.mContext != null) {
            if (ActivityManager.getCurrentUser() == 0) {
                Log.d("PowerSaverService", "mUserSwitchReceiver,USER_OWNER ");
                if (powerSaverService.mode == 1) {
                    try {
                        powerSaverService.notificationManager.cancel("PowerSaverService", 3);
                    } catch (NullPointerException e) {
                        Log.d("PowerSaverService", "no notification initial");
                    }
                    powerSaverService.resetSuperSavingMode();
                }
                // Restore the trigger level that was parked while another user was active
                int ownerLevel = powerSaverService.prefs.getInt("owner_trigger_level", 0);
                // A stored 0 means nothing is parked, so the level is left alone; after a restore
                // the key goes back to 0 so the level is not restored twice.
                if (ownerLevel > 0) {
                    powerSaverService.setLowPowerTriggerLevel(ownerLevel);
                    powerSaverService.updateTriggerLevel(ownerLevel);
                    powerSaverService.prefs.edit().putInt("owner_trigger_level", 0).commit();
                }
                powerSaverService.initSchedulerAlarms();
                powerSaverService.registerConnectivityReceiver();
                powerSaverService.updateUi();
                powerSaverService.updateTriggerLevelSummary();
            } else {
                Log.d("PowerSaverService", "mUserSwitchReceiver,USER_OTHER ");
                ((ActivityManager) powerSaverService.mContext.getSystemService(Context.ACTIVITY_SERVICE)).restartPackage("com.teltario.powersaver");
                if (powerSaverService.mode == 1) {
                    try {
                        powerSaverService.notificationManager.cancel("PowerSaverService", 3);
                    } catch (NullPointerException e) {
                        Log.d("PowerSaverService", "no notification initial");
                    }
                    powerSaverService.resetSuperSavingMode();
                }
                // Park the owner's trigger level while another user is active
                if (powerSaverService.getLowPowerTriggerLevel() > 0) {
                    powerSaverService.prefs.edit().putInt("owner_trigger_level", powerSaverService.getLowPowerTriggerLevel()).commit();
                    powerSaverService.setLowPowerTriggerLevel(0);
                }
                powerSaverService.unregisterConnectivityReceiver();
                powerSaverService.updateUi();
                powerSaverService.updateTriggerLevelSummary();
            }
        }
    }
}
