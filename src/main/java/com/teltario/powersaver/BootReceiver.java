/*
 * Boot receiver that acts on the current user. For the primary user, on boot completion, it
 * initializes CPU turbo mode, marks the power saver as enabled and starts its services. For any
 * other user it disables the settings component.
 */
package com.teltario.powersaver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import com.teltario.powersaver.powerconsumption.SuspiciousAppDetectionService;
import com.teltario.powersaver.util.Logging;

public class BootReceiver extends BroadcastReceiver
{
  private boolean isATT()
  {
    // Case-insensitive check for the "att_" prefix on the product name, which defaults to an empty
    // string when the property is unset.
    String carrier = SystemProperties.get("ro.product.name", "");
    boolean isATT = false;
    if (carrier != null)
      isATT = carrier.toLowerCase().startsWith("att_");
    return isATT;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    Logging.debug("PowerSaverService", "BootReceiver onReceive action: " + action);
    // For users other than user 0, the settings component is disabled without killing the app, and
    // this happens whatever the action is.
    if (ActivityManager.getCurrentUser() != 0)
    {
      Logging.debug("PowerSaverService", "ActivityManager.getCurrentUser() =" + ActivityManager.getCurrentUser());
      context.getPackageManager().setComponentEnabledSetting(
          new ComponentName("com.teltario.powersaver", "com.teltario.powersaver.PowerSaverSettings"), 2, 1);
    }
    else if ("android.intent.action.BOOT_COMPLETED".equals(action))
    {
      new CpuTurboMode(context).init();

      // The setting defaults to 1, so drain detection starts unless isATT() is true or the setting
      // has been changed.
      int isDrainAppsSelected = Settings.System.getInt(context.getContentResolver(), "detect_drain_apps", 1);
      if (!isATT() && (1 == isDrainAppsSelected))
        context.startService(new Intent(context, SuspiciousAppDetectionService.class));

      // The enabled flag is written before the power saver service starts.
      Settings.Global.putInt(context.getContentResolver(), "power_saver_enabled", 1);
      context.startService(new Intent(context, PowerSaverService.class));
    }
  }
}
