package com.teltario.powersaver;

/** What PowerSaverManager asks of PowerSaverService across the binder. */
interface IPowerSaverManager {
    void updateServiceState(boolean enableState);
    void updateIsWarningActionBarInitialized(boolean initializeState);
    void updateAlignWakeUpAppsEnableState(boolean enabled);
    void updateSchedulerEnableState(boolean enabled);
    void switchMode(int mode);
    void setPowerSaverDisconnectNetworkState(int state);
    void setPowerSaverBrightness(int brightness);
    void setPowerSaverCpu(int level);
    void setPowerSaverCpuGovernor(int governor);
    void setPowerSaverNetwork(int network);
    void updateTriggerLevel(int level);
    void updateSchedulerUsageMode(int mode);
    void updateNPlusHighlight(in String[] apps);
    void updateUltraAppsInform(in String[] packages, in String[] activities);
    boolean getServiceState();
    boolean getAlignWakeUpAppsEnableState();
    boolean getSchedulerEnableState();
    String getSchedulerStartTime();
    String getSchedulerDueTime();
    int getSchedulerUsageMode();
    double getCurrentLevelState();
    String getModelBatteryTimes();
    boolean getIsWarningActionBarInitialized();
    void updateAlignWakeUpAppsInform(in String[] appLabels, in String[] apps);
    int getMode();
    void updateSchedulerStartTime(String startTime);
    void updateSchedulerDueTime(String dueTime);
}
