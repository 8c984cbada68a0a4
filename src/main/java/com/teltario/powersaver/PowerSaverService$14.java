/*
 * Watches connectivity changes while the service is in mode 1 and acts when Wi-Fi or mobile data
 * is the active network and the device is unplugged. If neither a low-power switch nor a schedule
 * is active, it sets networkRestorePending. Otherwise it zeroes the low-power trigger, keeping the
 * old level in tempState, and/or parks the scheduled mode in pendingScheduleMode. In every case it
 * then sets and applies mode 3 and shows the switch-mode notification.
 */
package com.teltario.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

class PowerSaverService$14 extends BroadcastReceiver
{
  final PowerSaverService service;

  PowerSaverService$14(PowerSaverService powerSaverService)
  {
    service = powerSaverService;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if ((context == null) || (intent == null) || (service.mode != 1))
      return;
    NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    boolean connected;
    // Only Wi-Fi and mobile count as connected. Other network types and having no active network
    // both leave connected false.
    if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
    {
      Log.d("PowerSaverService", "Wifi on");
      connected = true;
    }
    else if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE))
    {
      Log.d("PowerSaverService", "data on");
      connected = true;
    }
    else
    {
      Log.d("PowerSaverService", "no networks");
      connected = false;
    }
    if (!service.isPlugged() && connected)
    {
      service.skipNetworkRestore = true;
      if (!service.lowPowerNotifying && !service.scheduleInTime)
      {
        service.networkRestorePending = true;
      }
      else
      {
        if (service.lowPowerNotifying)
        {
          // The current trigger level is saved in tempState before both stored trigger levels are
          // set to 0.
          service.tempState = service.triggerLevel;
          service.setLowPowerTriggerLevel(0);
          service.setTriggerLevel(0);
          service.lowPowerNotifying = false;
          service.updateTriggerLevelSummary();
        }
        if (service.scheduleInTime)
        {
          // The scheduled mode moves to pendingScheduleMode, and -1 marks savedScheduleMode as
          // empty.
          service.pendingScheduleMode = service.savedScheduleMode;
          service.savedScheduleMode = -1;
        }
      }
      service.setManualMode(3);
      service.applyServiceMode(3);
      service.updateUi();
      service.showSwitchModeNotification();
      service.autoStartEnabled = false;
    }
  }
}
