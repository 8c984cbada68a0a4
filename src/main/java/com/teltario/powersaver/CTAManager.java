package com.teltario.powersaver;

import android.content.Context;
import android.preference.PreferenceManager;

public class CTAManager
{
  PowerSaverFeedback feedback;

  /**
   * Saves the choice only when the box is ticked; otherwise nothing is stored.
   */
  final void saveCtaPreference(boolean checked, boolean feedback, Context context)
  {
    if (checked)
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("powersaver_cta", feedback).commit();
  }
}
