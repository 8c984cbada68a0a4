/*
 * Reacts to screen broadcasts for user 0 only, and treats any action other than SCREEN_ON as
 * screen off. On screen on, it may show the power-saving notice and may broadcast
 * powersaver_wifi_reconnect. It can also restore networks once for a change into mode 3. On screen
 * off, it enters the trigger usage mode when the battery is at or below the low-power trigger
 * level. Otherwise, when scheduleInTime is set and no scheduled switch has happened yet, it enters
 * the scheduler usage mode.
 */
package com.teltario.powersaver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PowerSaverService$13 extends BroadcastReceiver
{
  final PowerSaverService service;

  PowerSaverService$13(PowerSaverService powerSaverService)
  {
    service = powerSaverService;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if ((context == null) || (intent == null) || (ActivityManager.getCurrentUser() != 0))
      return;
    int batteryLevel;
    // usePadBattery chooses which of the two stored levels is compared with the trigger level
    // below.
    if (!service.usePadBattery)
      batteryLevel = service.mCurrentBatteryLevel;
    else
      batteryLevel = service.mPadBatteryLevel;
    if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
    {
      service.mIsScreenOn = true;
      Log.d("PowerSaverService", "mIsScreenOn = " + service.mIsScreenOn);
      if (!service.isPlugged() && !service.lowPowerNotifying && service.scheduleInTime
          && service.mode == 3 && service.autoStartEnabled)
      {
        service.showNowIsPowerSavingScheduleNotification();
        service.autoStartEnabled = false;
      }
      if (!service.isPlugged() && service.lowPowerNotifying
          && batteryLevel <= service.getLowPowerTriggerLevel() && service.mode == 3)
      {
        service.showNowIsPowerSavingScheduleNotification();
        service.aboveTriggerLevel = false;
      }
      // && binds tighter than ||, so this reads mode == 3 || (mode == 4 && preCustomMode == 2).
      if (service.mode == 3 || service.mode == 4 && service.preCustomMode == 2)
      {
        Intent reconnectIntent = new Intent("powersaver_wifi_reconnect");
        service.sendBroadcast(reconnectIntent);
        Log.d("PowerSaverService", "Send PowerSaver_Reconnect to framework");
      }
      // preMode is refreshed before the check. setPreMode(mode) after restoreNetworks makes
      // preMode 3, so later screen-on events skip the restore until preMode changes again.
      service.preMode = service.getPreMode();
      if (service.mode == 3 && (service.preMode == 1 || service.preMode == 4 && service.preCustomMode == 1))
      {
        service.restoreNetworks();
        service.setPreMode(service.mode);
      }
    }
    else
    {
      service.mIsScreenOn = false;
      Log.d("PowerSaverService", "mIsScreenOn = " + service.mIsScreenOn);
      // Example: unplugged at level 10 with trigger 15, mode 0 and trigger usage mode 3, with no
      // low-power switch yet, leads to cancelling notification 6 and applying mode 3. A trigger
      // usage mode of 4 never switches here.
      if (!service.isPlugged() && batteryLevel <= service.getLowPowerTriggerLevel()
          && service.mode != service.getTriggerUsageMode() && service.getTriggerUsageMode() != 4
          && !service.lowPowerNotifying)
      {
        service.notificationManager.cancel("PowerSaverService", 6);
        service.lowPowerNotifying = true;
        int triggerMode = service.getTriggerUsageMode();
        service.applyServiceMode(triggerMode);
        service.updateUi();
        service.aboveTriggerLevel = false;
        Log.d("PowerSaverService", "mIsEnterUltraModeByLowPower = " + String.valueOf(service.lowPowerNotifying) + ", mode = " + triggerMode);
      }
      // This runs after the low-power branch. When that branch has just set lowPowerNotifying, the
      // scheduled switch is skipped in the same event.
      if (!service.lowPowerNotifying && service.scheduleInTime && !service.lowPowerAllowed)
      {
        service.notificationManager.cancel("PowerSaverService", 4);
        service.lowPowerAllowed = true;
        int scheduleMode = service.getSchedulerUsageMode();
        service.savedScheduleMode = scheduleMode;
        service.applyServiceMode(scheduleMode);
        service.updateUi();
        Log.d("PowerSaverService", "mIsSwitchToScheduleNow = " + String.valueOf(service.lowPowerAllowed)
            + " ; mAutoSwitchMode =" + service.savedScheduleMode);
      }
    }
  }
}
