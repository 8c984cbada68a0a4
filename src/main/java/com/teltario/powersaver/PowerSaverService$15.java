/*
 * While unplugged in mode 1, replaces a warning_action_bar value of 1, which is also the default
 * when the setting is unset, with 2. The 2 this writes fails the check, so the change notification
 * it triggers leaves the value as it is.
 */
package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

class PowerSaverService$15 extends ContentObserver
{
  final PowerSaverService service;

  PowerSaverService$15(PowerSaverService powerSaverService, Handler handler)
  {
    super(handler);
    service = powerSaverService;
  }

  @Override
  public void onChange(boolean selfChange)
  {
    if (!service.isPlugged() && service.mode == 1
        && Settings.Global.getInt(service.getContentResolver(), "warning_action_bar", 1) == 1)
    {
      Settings.Global.putInt(service.getContentResolver(), "warning_action_bar", 2);
    }
  }
}
