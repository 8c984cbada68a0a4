/*
 * Runs on an AsyncTask pool thread: it logs, then writes 1 to the global setting low_power through
 * the service's content resolver.
 */
package com.teltario.powersaver;

import android.provider.Settings;

import com.teltario.powersaver.util.Logging;

class PowerSaverService$23$1
        implements Runnable {
    final PowerSaverService$23 parentTask;

    PowerSaverService$23$1(PowerSaverService$23 task) {
        parentTask = task;
    }

    @Override
    public void run() {
        Logging.log("PowerSaverService", "Start LOW_POWER_MODE from settings");
        Settings.Global.putInt(parentTask.powerSaverService.getContentResolver(), "low_power", 1);
    }
}
