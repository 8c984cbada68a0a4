/*
 * Reports each change notification to the service as a change of wifi_sleep_policy, whatever
 * selfChange is.
 */
package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;

class PowerSaverService$20
        extends ContentObserver {
    final PowerSaverService powerSaverService;

    PowerSaverService$20(PowerSaverService service, Handler handler) {
        super(handler);
        powerSaverService = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        powerSaverService.onSettingChanged("wifi_sleep_policy");
    }
}
