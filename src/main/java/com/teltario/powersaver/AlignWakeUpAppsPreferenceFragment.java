/*
 * Preference fragment for choosing the apps whose wake-ups are aligned. Its summary lists the
 * saved app labels, and clicking the pick item opens the setting activity. The text that the
 * activity returns then becomes the new summary. Whether the list has been initialized is read
 * from a shared preferences file.
 */
package com.teltario.powersaver;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.HashSet;

public class AlignWakeUpAppsPreferenceFragment extends PickAppsPreferenceFragment
{
  @Override
  protected String getInitializedSummary()
  {
    String summary = "";
    // Without preferences the summary is empty.
    if (this.powerSaverPrefs != null)
    {
      // A missing set yields an empty label list and an empty summary; otherwise the labels are
      // joined with ", " and no trailing separator, so A, B and C become "A, B, C".
      ArrayList labels = loadAppLabels(this.powerSaverPrefs.getStringSet("align_wakeup_apps_package_activity_set", new HashSet()));
      StringBuffer buffer = new StringBuffer();
      int count = labels.size();
      for (int j = 0; j < count; j++)
      {
        buffer.append(labels.get(j));
        if (j < count - 1)
          buffer.append(", ");
      }
      summary = buffer.toString();
    }
    return summary;
  }

  @Override
  protected String getPreferenceTitle()
  {
    return this.mContext != null ? this.mContext.getString(R.string.align_wakeup_apps_title) : "";
  }

  @Override
  protected boolean isInitialized()
  {
    boolean bool = false;
    // The result is false when there is no context or when the flag was never written.
    if (this.mContext != null)
      bool = this.mContext.getSharedPreferences("PowerSaverUltraInitialPref", 4).getBoolean("align_wakeup_apps_is_initialized", false);
    return bool;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    default:
      return;
    // This request code matches the one used when the setting activity is started. Only an OK
    // result (-1) that carries data updates the summary, and all other request codes are ignored.
    case 10016:
      if ((resultCode == -1) && (data != null))
      {
        String summary = data.getStringExtra("summary");
        setSummaryText(summary);
      }
    }
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
  {
    boolean bool;
    // The literal is compared first, so a preference with a null key falls through to the
    // superclass instead of throwing.
    if ("key_pick_app_setting".equals(preference.getKey()))
    {
      startActivityForResult(new Intent(this.mContext, AlignWakeUpAppsSettingActivity.class), 10016);
      bool = true;
    }
    else
    {
      bool = super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    return bool;
  }
}
