package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;

class PowerSaverService$22
        extends ContentObserver {
    final PowerSaverService powerSaverService;

    PowerSaverService$22(PowerSaverService paramPowerSaverService, Handler paramHandler) {
        super(paramHandler);
        powerSaverService = paramPowerSaverService;
    }

    @Override
    public void onChange(boolean paramBoolean) {
        // Starts or stops the service only when the restored state differs from the current one.
        // Repeated notifications with an unchanged state do nothing.
        boolean bool = powerSaverService.restoreServiceState();
        if (powerSaverService.serviceRunning != bool) {
            powerSaverService.serviceRunning = bool;
            if (powerSaverService.serviceRunning) {
                powerSaverService.startService();
                return;
            }
            powerSaverService.stopPowerSaving(true);
        }
    }
}
