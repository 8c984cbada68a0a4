/*
 * Re-reads the service's running state on each change and acts only when it differs from
 * serviceRunning. It updates the flag, then starts the service if it is now running and stops
 * power saving otherwise. Repeated notifications with the same state do nothing.
 */
package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;

class PowerSaverService$22
        extends ContentObserver {
    final PowerSaverService powerSaverService;

    PowerSaverService$22(PowerSaverService service, Handler handler) {
        super(handler);
        powerSaverService = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        boolean running = powerSaverService.restoreServiceState();
        if (powerSaverService.serviceRunning != running) {
            powerSaverService.serviceRunning = running;
            if (powerSaverService.serviceRunning) {
                powerSaverService.startService();
                return;
            }
            powerSaverService.stopPowerSaving(true);
        }
    }
}
