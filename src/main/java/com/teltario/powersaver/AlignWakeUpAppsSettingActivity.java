/*
 * Picker activity for the align-wake-up app list. It saves the chosen labels and indices through
 * the power saver manager. It broadcasts the selection to all users only when the manager's
 * service is bound and in mode 4. It also stores an initialization flag in shared preferences, the
 * same one the preference fragment reads.
 */
package com.teltario.powersaver;

import android.content.Intent;
import android.os.UserHandle;

import com.teltario.powersaver.util.Logging;

import java.util.ArrayList;

public class AlignWakeUpAppsSettingActivity extends PickAppsSettingActivity
{
  @Override
  protected void saveSelectedIds(ArrayList<Integer> selection)
  {
    // The broadcast needs both a manager and a bound service; otherwise the call only logs a
    // message.
    if ((this.powerSaverManager != null) && (this.powerSaverManager.isServiceBound()))
    {
      int mode = this.powerSaverManager.getMode();
      Logging.debug("PowerSaverService", "align list picker : service mode = " + mode);

      if (4 == mode)
      {
        // A null selection is still sent, just without its size being logged.
        if (selection != null)
          Logging.debug("PowerSaverService", "align list picker : send align list size = " + selection.size());

        Intent intent = new Intent("action_set_up_custom_apps_in_powersaver");
        intent.putIntegerArrayListExtra("key_ultra_app_list", selection);
        // The flags limit delivery to dynamically registered receivers and give the broadcast
        // foreground priority.
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
        sendBroadcastAsUser(intent, UserHandle.ALL);
      }
      else
      {
        Logging.debug("PowerSaverService", "align list picker : no send align list");
      }
    }
    else
    {
      Logging.debug("PowerSaverService", "align list picker : no action");
    }
  }

  @Override
  protected void saveSelection(ArrayList<String> labels, ArrayList<Integer> selection)
  {
    if (this.powerSaverManager != null)
    {
      String[] labelArray = labels.toArray(new String[labels.size()]);
      // Each selected index becomes a decimal string in the same order, so [0, 3] becomes {"0",
      // "3"}; the full label list is passed alongside it.
      String[] selectedArray = new String[selection.size()];
      int i = 0;
      int size = selectedArray.length;
      while (i < size)
      {
          selectedArray[i] = Integer.toString(selection.get(i));
          i++;
      }

      this.powerSaverManager.setAlignWakeUpApps(labelArray, selectedArray);
    }
  }

  @Override
  protected String getSettingKey()
  {
    return "align_wakeup_apps_package_activity_set";
  }

  @Override
  protected String getHeaderTitle()
  {
    return getString(R.string.align_wakeup_apps_header);
  }

  @Override
  protected boolean isPreselectionMode()
  {
    return getSharedPreferences("PowerSaverUltraInitialPref", 4).getBoolean("align_wakeup_apps_is_initialized", false);
  }

  @Override
  protected void setCustomMode(boolean mode)
  {
    // The write uses commit, so the flag is stored synchronously before the call returns.
    getSharedPreferences("PowerSaverUltraInitialPref", 4).edit().putBoolean("align_wakeup_apps_is_initialized", mode).commit();
  }
}
