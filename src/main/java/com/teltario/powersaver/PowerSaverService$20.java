package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Forwards any change of the wifi_sleep_policy setting to the service. The change flag is ignored.
 */
class PowerSaverService$20
        extends ContentObserver {
    final PowerSaverService powerSaverService;

    PowerSaverService$20(PowerSaverService paramPowerSaverService, Handler paramHandler) {
        super(paramHandler);
        powerSaverService = paramPowerSaverService;
    }

    @Override
    public void onChange(boolean paramBoolean) {
        powerSaverService.onSettingChanged("wifi_sleep_policy");
    }
}
