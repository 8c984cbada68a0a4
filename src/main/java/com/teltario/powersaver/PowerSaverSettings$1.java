package com.teltario.powersaver;

import android.provider.Settings;
import android.util.Log;

class PowerSaverSettings$1 implements Runnable {
    final PowerSaverSettings settings;

    PowerSaverSettings$1(PowerSaverSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        Log.d("PowerSaverSettings", "mPSManager.getServiceState()=" + this.settings.mPSManager.isServiceBound());
        if (this.settings.mPSManager.isServiceBound()) {
            if (!this.settings.mPSManager.isWarningActionBarInitialized()) {
                this.settings.mShowWarningActionBar = false;
                Settings.Global.putInt(this.settings.getContentResolver(), "warning_action_bar", 0);
                this.settings.mPSManager.setWarningActionBarInitialized(true);
                Log.d("PowerSaverSettings", "Line 71: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
            } else if (Settings.Global.getInt(this.settings.getContentResolver(), "warning_action_bar", 1) == 0) {
                this.settings.mShowWarningActionBar = false;
                Log.d("PowerSaverSettings", "Line 75: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
            } else {
                this.settings.mShowWarningActionBar = true;
                Log.d("PowerSaverSettings", "Line 75: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
            }
            if (this.settings.warningMenuItem != null) {
                this.settings.warningMenuItem.setChecked(this.settings.mShowWarningActionBar);
                Log.d("PowerSaverSettings", "Line 95: mShowWarningActionBar=" + this.settings.mShowWarningActionBar);
                return;
            }
            return;
        }
        // Service not ready yet; check again shortly
        this.settings.mHandler.postDelayed(this.settings.runnable, 100);
    }
}
