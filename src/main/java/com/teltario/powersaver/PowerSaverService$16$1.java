/*
 * Takes one network location fix, logs its longitude, latitude, altitude, accuracy and speed, and
 * inserts them as a semicolon-separated PowerSaverModeLogMsg record into DISPLAY_TIME_INFO_URI.
 * After the insert it clears firstModeApplied and unregisters the service's listener, so only the
 * first fix after each request is recorded.
 */
package com.teltario.powersaver;

import android.content.ContentValues;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

class PowerSaverService$16$1
  implements LocationListener
{
  final PowerSaverService$16 observer;

  PowerSaverService$16$1(PowerSaverService$16 settingsObserver)
  {
    observer = settingsObserver;
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // Every field starts as the text NULL, so a null location still produces a record with the
    // same layout.
    String longitude = "NULL";
    String latitude = "NULL";
    String altitude = "NULL";
    String accuracy = "NULL";
    String speed = "NULL";
    // The list is never filled, so its field is always written as [].
    ArrayList providerIds = new ArrayList<>();
    String provider = "network";
    if (location != null)
    {
      longitude = String.valueOf(location.getLongitude());
      latitude = String.valueOf(location.getLatitude());
      altitude = String.valueOf(location.getAltitude());
      accuracy = String.valueOf(location.getAccuracy());
      speed = String.valueOf(location.getSpeed());
    }
    else
    {
      provider = "NULL";
    }
    Log.d("PowerSaverService", "longitude =" + longitude + "  ,latitude =" + latitude + " ,altitude =" + altitude
        + " ,accuracy =" + accuracy + " ,speed =" + speed + " ,provider =" + provider + " ,providerID =" + providerIds);
    try
    {
      ContentValues values = new ContentValues();
      // The layout is the same as the record PowerSaverService$16 writes when no provider is
      // usable: the flag, five numeric fields, the provider and the provider list.
      values.put("pkg_activity", "PowerSaverModeLogMsg:Extra_Mode1;" + observer.service.firstModeApplied + ";" + longitude
          + ";" + latitude + ";" + altitude + ";" + accuracy + ";" + speed + ";" + provider + ";" + providerIds);
      observer.service.mContentResolver.insert(PowerSaverService.DISPLAY_TIME_INFO_URI, values);
    }
    catch (IllegalArgumentException e)
    {
      Log.d("PowerSaverService", "cannot insert mode to DISPLAYTIMEINFOURI");
    }
    observer.service.firstModeApplied = false;
    // locationListener is the field PowerSaverService$16 set to this object before requesting
    // updates, so this ends that registration.
    observer.service.locationManager.removeUpdates(observer.service.locationListener);
  }

  /**
   * The provider and status callbacks do nothing.
   */
  @Override
  public void onProviderDisabled(String provider)
  {
  }

  @Override
  public void onProviderEnabled(String provider)
  {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }
}
