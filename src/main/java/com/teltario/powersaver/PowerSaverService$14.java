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
    NetworkInfo localNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    int j;
    if ((localNetworkInfo != null) && (localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI))
    {
      Log.d("PowerSaverService", "Wifi on");
      j = 1;
    }
    else if ((localNetworkInfo != null) && (localNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE))
    {
      Log.d("PowerSaverService", "data on");
      j = 1;
    }
    else
    {
      Log.d("PowerSaverService", "no networks");
      j = 0;
    }
    if (!service.isPlugged() && j != 0)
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
          service.tempState = service.triggerLevel;
          service.setLowPowerTriggerLevel(0);
          service.setTriggerLevel(0);
          service.lowPowerNotifying = false;
          service.updateTriggerLevelSummary();
        }
        if (service.scheduleInTime)
        {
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
