/*
 * Once the device is provisioned, reacts to a settings change by writing a mode record with
 * location data. When the network provider is enabled and Wi-Fi or mobile data is on, it registers
 * a new PowerSaverService$16$1 for network updates, and that listener writes the record on its
 * first fix. Otherwise it writes the same record at once, with every location field set to NULL.
 */
package com.teltario.powersaver;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

class PowerSaverService$16 extends ContentObserver
{
  final PowerSaverService service;

  PowerSaverService$16(PowerSaverService powerSaverService, Handler handler)
  {
    super(handler);
    service = powerSaverService;
  }

  @Override
  public void onChange(boolean selfChange)
  {
    super.onChange(selfChange);
    // The flag is set before anything else, so the record written here or by the listener carries
    // true, and both paths clear it afterwards.
    service.firstModeApplied = true;
    if (Settings.Global.getInt(service.mContext.getContentResolver(), "device_provisioned", 0) == 1)
    {
      Log.d("PowerSaverService", "isWifiEnabled =" + service.mWifiManager.isWifiEnabled() + ", getDataEnabled ="
          + service.mTelephonyManager.getDataEnabled());
      if (service.locationManager.isProviderEnabled("network")
          && (service.mWifiManager.isWifiEnabled() || service.mTelephonyManager.getDataEnabled()))
      {
        // The old listener is removed first because the field is overwritten next, which keeps
        // only one registration alive.
        if (service.locationListener != null)
          service.locationManager.removeUpdates(service.locationListener);
        service.locationListener = new PowerSaverService$16$1(this);
        // Updates are requested every 1000 ms with a minimum distance of 0 m.
        service.locationManager.requestLocationUpdates("network", 1000L, 0.0F, service.locationListener);
      }
      else
      {
        ArrayList providerIds = new ArrayList<>();
        Log.d("PowerSaverService", "longitude =NULL  ,latitude =NULL ,altitude =NULL ,accuracy =NULL ,speed =NULL ,provider =NULL ,providerID =" + providerIds);
        try
        {
          ContentValues values = new ContentValues();
          values.put("pkg_activity",
              "PowerSaverModeLogMsg:Extra_Mode1;" + service.firstModeApplied + ";NULL;NULL;NULL;NULL;NULL;NULL;" + providerIds);
          service.mContentResolver.insert(PowerSaverService.DISPLAY_TIME_INFO_URI, values);
        }
        catch (IllegalArgumentException e)
        {
          Log.d("PowerSaverService", "cannot insert mode to DISPLAYTIMEINFOURI");
        }
        service.firstModeApplied = false;
      }
    }
  }
}
