/*
 * A content observer bound to the service; its change callback does nothing, so notifications it
 * receives cause no work.
 */
package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;

class PowerSaverService$21
        extends ContentObserver {
    final PowerSaverService powerSaverService;

    PowerSaverService$21(PowerSaverService service, Handler handler) {
        super(handler);
        powerSaverService = service;
    }

    @Override
    public void onChange(boolean selfChange) {
    }
}
