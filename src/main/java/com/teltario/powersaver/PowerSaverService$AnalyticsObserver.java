/*
 * Recomputes the analytics opt-out whenever the observed content changes: the app opts out unless
 * analytics are enabled, no monkey test runs and the security property is not 1.
 */
package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import com.teltario.analytics.AnalyticsSettings;

class PowerSaverService$AnalyticsObserver extends ContentObserver {
    final PowerSaverService service;

    public PowerSaverService$AnalyticsObserver(PowerSaverService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        boolean isEnable = false;
        try {
            // When the analytics class is missing at run time, the error is swallowed and isEnable
            // stays false, which opts out.
            isEnable = AnalyticsSettings.getEnableAsusAnalytics(this.service.mContext);
        } catch (NoClassDefFoundError e) {
        }
        boolean isMonkeyRunning = SystemProperties.getBoolean("debug.monkey", false);
        boolean isOptOut = SystemProperties.getInt("persist.sys.cta.security", 0) == 1;
        Log.d("PowerSaverService", "isEnable:" + isEnable + " isMonkeyRunning:" + isMonkeyRunning + " isOptOutSKU:" + isOptOut);
        if (!isEnable || isMonkeyRunning || isOptOut) {
            PowerSaverService.analytics.setAppOptOut(true);
        } else {
            PowerSaverService.analytics.setAppOptOut(false);
        }
    }
}
