/*
 * Stops power saving, passing true, for every broadcast it receives, without looking at the
 * intent's action or extras.
 */
package com.teltario.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PowerSaverService$3
        extends BroadcastReceiver {
    final PowerSaverService powerSaverService;

    PowerSaverService$3(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        powerSaverService.stopPowerSaving(true);
    }
}
