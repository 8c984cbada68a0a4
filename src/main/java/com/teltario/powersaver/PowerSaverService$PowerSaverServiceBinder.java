/*
 * Implements the IPowerSaverManager binder interface over the enclosing service, letting clients
 * read and change power saver settings. Almost every call takes the service's mLock, so binder
 * threads run one at a time with each other and with any other code holding that lock. Getters
 * copy a value out under the lock and return it after the lock is released. Setters store the new
 * value first and apply it to the device at once only when the device is unplugged and the service
 * is in the mode the code checks (3 or 4). The suspicious app helper service is bound on the first
 * drain count request and released by unbindSuspiciousService.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.teltario.powersaver.data.ConfigData;
import com.teltario.powersaver.util.Logging;

import java.util.Set;

class PowerSaverService$PowerSaverServiceBinder extends IPowerSaverManager.Stub {
    final PowerSaverService service;

    PowerSaverService$PowerSaverServiceBinder(PowerSaverService service) {
        this.service = service;
    }

    /**
     * Blocks until service.bound becomes true. wait releases mLock fully, even when the caller
     * already holds it, so other code can set bound and call notify on mLock; without such a
     * notify the loop never returns. An interrupt ends the wait with InterruptedException.
     */
    private void waitForServiceBind() throws InterruptedException {
        synchronized (this.service.mLock) {
            while (!this.service.bound) {
                this.service.mLock.wait();
            }
        }
    }

    /**
     * Returns what bindService reports, or false when it throws. It never sets bound itself, so
     * the logged value is whatever bound was before the call.
     */
    private boolean bindSuspiciousAppService() {
        boolean ret = true;
        try {
            Intent intent = new Intent();
            intent.setClassName("com.teltario.powersaver", "com.teltario.powersaver.powerconsumption.SuspiciousAppDetectionService");
            ret = this.service.mContext.bindService(intent, this.service.serviceConnection, Context.BIND_AUTO_CREATE);
            Logging.debug("PowerSaverService", "Binding SuspiciousAppDetectionService,mBound=" + this.service.bound);
        } catch (Exception e) {
            Logging.debug("PowerSaverService", "Binding failed: " + e);
            ret = false;
        }
        return ret;
    }

    @Override
    public void updateUltraAppsInform(String[] ultraAppPackages, String[] ultraAppActivities) {
        synchronized (this.service.mLock) {
            this.service.setUltraAppsSets(ultraAppPackages, ultraAppActivities);
        }
    }

    /**
     * Always returns null, whatever mode is passed.
     */
    public ConfigData getConfigData(int mode) {
        return null;
    }

    @Override
    public void switchMode(int newMode) {
        synchronized (this.service.mLock) {
            // Set on every switch, before any of the checks below.
            this.service.networkRestorePending = true;
            // The save step below runs only while modeSwitchPending is clear, so it happens once
            // until updateSchedulerEnableState clears the flag again.
            if (!this.service.modeSwitchPending && (this.service.lowPowerNotifying || this.service.scheduleInTime)) {
                this.service.modeSwitchPending = true;
                if (this.service.lowPowerNotifying) {
                    // The current trigger level is kept in tempState before the level is set to 0
                    // and lowPowerNotifying is cleared.
                    this.service.tempState = this.service.triggerLevel;
                    this.service.setLowPowerTriggerLevel(0);
                    this.service.lowPowerNotifying = false;
                    this.service.updateTriggerLevelSummary();
                }
                if (this.service.scheduleInTime) {
                    // The schedule's saved mode moves to pendingScheduleMode, and
                    // savedScheduleMode is reset to -1.
                    this.service.pendingScheduleMode = this.service.savedScheduleMode;
                    this.service.savedScheduleMode = -1;
                }
            }
            this.service.setManualMode(newMode);
            this.service.applyServiceMode(newMode);
            // This is the negated form of: unplugged, schedule window active, low power not yet
            // allowed, and newMode equal to the scheduler's usage mode. Only when all four hold is
            // notification 4 cancelled and the switch taken as the scheduled mode. For example, on
            // battery inside the window with scheduler mode 3, switching to 3 takes this path;
            // switching to 1 does not.
            if (!(this.service.isPlugged() || !this.service.scheduleInTime || this.service.lowPowerAllowed || newMode != this.service.getSchedulerUsageMode())) {
                this.service.notificationManager.cancel("PowerSaverService", 4);
                this.service.lowPowerAllowed = true;
                this.service.pendingScheduleMode = newMode;
            }
        }
    }

    @Override
    public void setPowerSaverDisconnectNetworkState(int state) {
        synchronized (this.service.mLock) {
            this.service.setDisconnectNetworkEnable(state);
            // The stored value always updates, but it is pushed to the device only on battery in
            // mode 3 or 4. Changes made while charging or in other modes only update the stored
            // value.
            if (!this.service.isPlugged() && this.service.mode == 3) {
                this.service.setDisconnectNetwork(state);
            }
            if (!this.service.isPlugged() && this.service.mode == 4) {
                this.service.setDisconnectNetwork(state);
            }
        }
    }

    @Override
    public void updateTriggerLevel(int newLevel) {
        synchronized (this.service.mLock) {
            this.service.setLowPowerTriggerLevel(newLevel);
            this.service.updateTriggerLevelSummary();
            // A level of 0 also cancels notification 6 under the PowerSaverService tag.
            if (newLevel == 0) {
                this.service.notificationManager.cancel("PowerSaverService", 6);
            }
            this.service.updateTriggerLevel(newLevel);
        }
    }

    @Override
    public void setPowerSaverBrightness(int brightness) {
        synchronized (this.service.mLock) {
            this.service.setReduceBrightnessRatio(brightness);
            if (!this.service.isPlugged() && this.service.mode == 3) {
                this.service.setBrightnessRatio(brightness);
            }
            if (!this.service.isPlugged() && this.service.mode == 4) {
                this.service.setBrightnessRatio(brightness);
            }
        }
    }

    @Override
    public void setPowerSaverCpu(int level) {
        synchronized (this.service.mLock) {
            this.service.setCpuStatus(level);
            // Unlike brightness and network disconnection, a CPU change is applied at once only in
            // mode 4.
            if (!this.service.isPlugged() && this.service.mode == 4) {
                this.service.setSystemPerformance(level);
            }
        }
    }

    @Override
    public void setPowerSaverCpuGovernor(int governor) {
        synchronized (this.service.mLock) {
            this.service.setBrightness(governor);
            if (!this.service.isPlugged() && this.service.mode == 4) {
                this.service.applyBrightnessRatio(4);
            }
        }
    }

    @Override
    public void setPowerSaverNetwork(int network) {
        synchronized (this.service.mLock) {
            this.service.setNetworkConnection(network);
            if (!this.service.isPlugged() && this.service.mode == 4) {
                // preCustomMode is read back from what setPreCustomMode stored on the previous
                // call. Because of that, disconnect and restore run only on a change into or out
                // of choice 1. For example, previous 1 and new 2 calls restoreNetworks and sets
                // the disconnect flag to 1; previous 0 and new 1 calls disconnectNetworks. Values
                // other than 0–2 change nothing but are still recorded.
                this.service.preCustomMode = this.service.getPreCustomMode();
                switch (network) {
                    case 0:
                        if (this.service.preCustomMode == 1) {
                            this.service.restoreNetworks();
                        }
                        this.service.setDisconnectNetwork(0);
                        break;
                    case 1:
                        if (this.service.preCustomMode != 1) {
                            this.service.disconnectNetworks();
                        }
                        this.service.setDisconnectNetwork(1);
                        break;
                    case 2:
                        if (this.service.preCustomMode == 1) {
                            this.service.restoreNetworks();
                        }
                        this.service.setDisconnectNetwork(1);
                        break;
                }
                // Recorded only on this mode 4, on-battery path, so choices made while charging or
                // in other modes do not move the comparison base.
                this.service.setPreCustomMode(network);
            }
        }
    }

    public void setTriggerUsageMode(int mode) {
        synchronized (this.service.mLock) {
            this.service.setTriggerUsageMode(mode);
        }
    }

    public void setWarningActionBar(int newAction) {
        synchronized (this.service.mLock) {
            // Written straight to the global setting, which getWarningActionBar reads back with a
            // default of 1.
            Settings.Global.putInt(this.service.getContentResolver(), "warning_action_bar", newAction);
        }
    }

    public void setLocationMode(int newMode) {
        synchronized (this.service.mLock) {
            Settings.Secure.putInt(this.service.getContentResolver(), "location_mode", newMode);
        }
    }

    @Override
    public void updateSchedulerUsageMode(int mode) {
        synchronized (this.service.mLock) {
            this.service.setSchedulerUsageMode(mode);
        }
    }

    @Override
    public void updateNPlusHighlight(String[] uiTempAppList) {
        synchronized (this.service.mLock) {
            this.service.saveNFeatureResources(uiTempAppList);
        }
    }

    @Override
    public void updateAlignWakeUpAppsInform(String[] allowPackageNames, String[] allowActivityNames) {
        synchronized (this.service.mLock) {
            this.service.setAlignWakeupSets(allowPackageNames, allowActivityNames);
        }
    }

    @Override
    public boolean getServiceState() {
        // Reads without taking mLock, as getMode below also does, unlike the other setting
        // getters.
        return this.service.restoreServiceState();
    }

    @Override
    public int getMode() {
        return this.service.getMode();
    }

    public int getCpuStatus() {
        int serviceCpuStatus;
        synchronized (this.service.mLock) {
            serviceCpuStatus = this.service.getCpuStatus();
        }
        return serviceCpuStatus;
    }

    public int getBrightness() {
        int serviceBrightness;
        synchronized (this.service.mLock) {
            serviceBrightness = this.service.getBrightness();
        }
        return serviceBrightness;
    }

    public int getNetworkConnection() {
        int serviceNetworkConnection;
        synchronized (this.service.mLock) {
            serviceNetworkConnection = this.service.getNetworkConnection();
        }
        return serviceNetworkConnection;
    }

    public String[] getAlignWakeupUids() {
        synchronized (this.service.mLock) {
            // The set is copied into a new array while mLock is held, so callers receive an array
            // rather than the live set.
            Set<String> uids = this.service.getAlignWakeupUids();
            return uids.toArray(new String[uids.size()]);
        }
    }

    public String[] getAlignWakeupPackageActivities() {
        synchronized (this.service.mLock) {
            Set<String> list = this.service.getAlignWakeupPackageActivities();
            return list.toArray(new String[list.size()]);
        }
    }

    public boolean isAlignWakeupInitialized() {
        boolean isAlignWakeupInitialized;
        synchronized (this.service.mLock) {
            isAlignWakeupInitialized = this.service.isAlignWakeupInitialized();
        }
        return isAlignWakeupInitialized;
    }

    public String[] getUltraAppPackageActivities() {
        synchronized (this.service.mLock) {
            Set<String> list = this.service.getUltraAppPackageActivities();
            return list.toArray(new String[list.size()]);
        }
    }

    public boolean isUltraAppsInitialized() {
        boolean isUltraAppsInitialized;
        synchronized (this.service.mLock) {
            isUltraAppsInitialized = this.service.isUltraAppsInitialized();
        }
        return isUltraAppsInitialized;
    }

    public int getDisconnectNetworkEnable() {
        int disconnectNetworkEnable;
        synchronized (this.service.mLock) {
            disconnectNetworkEnable = this.service.getDisconnectNetworkEnable();
        }
        return disconnectNetworkEnable;
    }

    public int getReduceBrightnessRatio() {
        int reduceBrightnessRatio;
        synchronized (this.service.mLock) {
            reduceBrightnessRatio = this.service.getReduceBrightnessRatio();
        }
        return reduceBrightnessRatio;
    }

    public int getLowPowerTriggerLevel() {
        int lowPowerTriggerLevel;
        synchronized (this.service.mLock) {
            lowPowerTriggerLevel = this.service.getLowPowerTriggerLevel();
        }
        return lowPowerTriggerLevel;
    }

    @Override
    public boolean getAlignWakeUpAppsEnableState() {
        boolean isAlignWakeupEnabled;
        synchronized (this.service.mLock) {
            isAlignWakeupEnabled = this.service.isAlignWakeupEnabled();
        }
        return isAlignWakeupEnabled;
    }

    @Override
    public boolean getSchedulerEnableState() {
        boolean isSchedulerEnabled;
        synchronized (this.service.mLock) {
            isSchedulerEnabled = this.service.isSchedulerEnabled();
        }
        return isSchedulerEnabled;
    }

    @Override
    public String getSchedulerStartTime() {
        String schedulerStartTime;
        synchronized (this.service.mLock) {
            schedulerStartTime = this.service.getSchedulerStartTime();
        }
        return schedulerStartTime;
    }

    @Override
    public String getSchedulerDueTime() {
        String schedulerDueTime;
        synchronized (this.service.mLock) {
            schedulerDueTime = this.service.getSchedulerDueTime();
        }
        return schedulerDueTime;
    }

    @Override
    public int getSchedulerUsageMode() {
        int schedulerUsageMode;
        synchronized (this.service.mLock) {
            schedulerUsageMode = this.service.getSchedulerUsageMode();
        }
        return schedulerUsageMode;
    }

    @Override
    public double getCurrentLevelState() {
        double batteryPercent;
        synchronized (this.service.mLock) {
            batteryPercent = this.service.getBatteryFraction();
        }
        return batteryPercent;
    }

    @Override
    public String getModelBatteryTimes() {
        String batteryTimes;
        synchronized (this.service.mLock) {
            batteryTimes = this.service.getModelBatteryTimes();
        }
        return batteryTimes;
    }

    public long getRemainTime() {
        long remainTime;
        synchronized (this.service.mLock) {
            remainTime = this.service.getRemainTime();
        }
        return remainTime;
    }

    public int getRemainTimeType() {
        int remainTimeType;
        synchronized (this.service.mLock) {
            remainTimeType = this.service.getRemainTimeType();
        }
        return remainTimeType;
    }

    @Override
    public boolean getIsWarningActionBarInitialized() {
        boolean isWarningActionBarInitialized;
        synchronized (this.service.mLock) {
            isWarningActionBarInitialized = this.service.isWarningActionBarInitialized();
        }
        return isWarningActionBarInitialized;
    }

    public int getWarningActionBar() {
        int i;
        synchronized (this.service.mLock) {
            // Defaults to 1 when the setting is unset, so the bar counts as shown until something
            // writes 0.
            i = Settings.Global.getInt(this.service.getContentResolver(), "warning_action_bar", 1);
        }
        return i;
    }

    public int getLocationMode() {
        int i;
        synchronized (this.service.mLock) {
            // Defaults to 0 when the setting is unset.
            i = Settings.Secure.getInt(this.service.getContentResolver(), "location_mode", 0);
        }
        return i;
    }

    public int getDrainAppsNumber2() {
        int appPowerCount;
        synchronized (this.service.mLock) {
            // Binds only when not already bound and the bind request is accepted. If bindService
            // returns false, the wait is skipped and the count uses whatever suspiciousAppService
            // currently holds.
            if (!this.service.bound && bindSuspiciousAppService()) {
                Logging.debug("PowerSaverService", "getDrainAppsNumber(),BindService mBound=" + this.service.bound);
                try {
                    waitForServiceBind();
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the count below then comes from the current
                    // suspiciousAppService, which may still be null.
                    e.printStackTrace();
                }
            }
            // Gives 0 when there is no service. Otherwise it gives the app power count when that
            // is positive, else the suspicious count plus the app power count. For example, app
            // power 3 gives 3; app power 0 with 2 suspicious apps gives 2.
            appPowerCount = this.service.suspiciousAppService == null ? 0 : this.service.suspiciousAppService.getAppPowerCount() > 0 ? this.service.suspiciousAppService.getAppPowerCount() : this.service.suspiciousAppService.getSuspiciousCount() + this.service.suspiciousAppService.getAppPowerCount();
        }
        return appPowerCount;
    }

    public void openSuspiciousAppList() {
        synchronized (this.service.mLock) {
            if (this.service.suspiciousAppService != null)
                this.service.suspiciousAppService.openListActivity();
        }
    }

    public void clearSuspiciousApps() {
        synchronized (this.service.mLock) {
            if (this.service.suspiciousAppService != null)
                this.service.suspiciousAppService.releaseAll();
        }
    }

    public void unbindSuspiciousService() {
        synchronized (this.service.mLock) {
            // Clearing both bound and the reference means the next getDrainAppsNumber2 binds
            // again.
            if (this.service.bound) {
                this.service.mContext.unbindService(this.service.serviceConnection);
                this.service.bound = false;
                this.service.suspiciousAppService = null;
                Logging.debug("PowerSaverService", "UnBinding SuspiciousAppDetectionService,mBound=" + this.service.bound);
            }
        }
    }

    public boolean isWarningNotificationShown() {
        boolean isWarningNotificationShown;
        synchronized (this.service.mLock) {
            isWarningNotificationShown = this.service.isWarningNotificationShown();
        }
        return isWarningNotificationShown;
    }

    @Override
    public void updateSchedulerStartTime(String startTime) {
        synchronized (this.service.mLock) {
            this.service.setSchedulerStartTime(startTime);
        }
    }

    @Override
    public void updateSchedulerDueTime(String dueTime) {
        synchronized (this.service.mLock) {
            this.service.setSchedulerDueTime(dueTime);
        }
    }

    @Override
    public void updateServiceState(boolean enabled) {
        if (enabled) {
            this.service.startService();
        } else {
            this.service.stopPowerSaving(true);
        }
    }

    public void setAlignWakeupInitialized(boolean enabled) {
        synchronized (this.service.mLock) {
            this.service.setAlignWakeupInitialized(enabled);
        }
    }

    public void setUltraAppsInitialized(boolean enable) {
        synchronized (this.service.mLock) {
            this.service.setUltraAppsInitialized(enable);
        }
    }

    @Override
    public void updateAlignWakeUpAppsEnableState(boolean enable) {
        synchronized (this.service.mLock) {
            Logging.debug("PowerSaverService", "Align WakeUp Apps Enable State : " + enable);
            this.service.setAlignWakeupEnabled(enable);
        }
    }

    @Override
    public void updateSchedulerEnableState(boolean enable) {
        synchronized (this.service.mLock) {
            Logging.debug("PowerSaverService", "Scheduler Enable State : " + enable);
            // Clearing modeSwitchPending lets the next switchMode save the trigger level and
            // schedule mode again.
            if (this.service.modeSwitchPending) {
                this.service.modeSwitchPending = false;
            }
            this.service.setSchedulerEnabled(enable);
        }
    }

    @Override
    public void updateIsWarningActionBarInitialized(boolean enable) {
        synchronized (this.service.mLock) {
            this.service.setWarningActionBarInitialized(enable);
        }
    }

    public void setWifiScanAlwaysEnabled(boolean enable) {
        synchronized (this.service.mLock) {
            if (enable) {
                Settings.Global.putInt(this.service.getContentResolver(), "wifi_scan_always_enabled", 1);
            } else {
                Settings.Global.putInt(this.service.getContentResolver(), "wifi_scan_always_enabled", 0);
            }
        }
    }

    public void setWarningNotificationShown(boolean enable) {
        synchronized (this.service.mLock) {
            this.service.setWarningNotificationShown(enable);
        }
    }
}
