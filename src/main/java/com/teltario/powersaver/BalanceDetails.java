/*
 * Preference screen for balance-mode details. On creation it loads its preference layout and fills
 * the standby item with an estimated standby time. The estimate takes the second '|'-separated
 * field of the manager's battery-times string as minutes and scales it by the current battery
 * level. It is then shown in hours, or in minutes when it is under one hour.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.Log;

import com.teltario.powersaver.util.Logging;
import com.teltario.powersaver.widget.AlignWakeUpAppsPreferenceNew;

public class BalanceDetails extends SettingsPreferenceFragment
{
  private static final String TAG = BalanceDetails.class.getSimpleName();

  private Context mContext;
  private PowerSaverManager powerSaverManager;
  private SharedPreferences prefs;
  private ListPreference brightnessPref;
  private ListPreference cpuStatusPref;
  private AlignWakeUpAppsPreferenceNew standbyPref;

  /**
   * The result is -1 when the level is not positive, which includes the -1 returned when there is
   * no manager; otherwise it is value times the level, truncated toward zero.
   */
  private int scaleByRatio(int value)
  {
    int newValue = -1;
    double ratio = getBatteryRatio();
    if (!(ratio <= 0.0D))
      newValue = (int) (value * ratio);
    return newValue;
  }

  /**
   * For example, 1530 minutes splits into 1 day, 1 hour and 30 minutes.
   */
  private int getDays(int minutes)
  {
    return minutes / 1440;
  }

  private int getHours(int minutes)
  {
    return minutes / 60 % 24;
  }

  private int getMinutes(int minutes)
  {
    return minutes % 60;
  }

  private double getBatteryRatio()
  {
    double ratio = -1.0D;
    if (this.powerSaverManager == null)
      Log.d(TAG, "No PowerSaverManager");
    else
      ratio = this.powerSaverManager.getCurrentLevel();
    return ratio;
  }

  private String getStatusString()
  {
    String status = "";
    if (this.powerSaverManager == null)
      Log.d(TAG, "No PowerSaverManager");
    else
      status = this.powerSaverManager.getModelBatteryTimes();
    return status;
  }

  private void initViews()
  {
    this.brightnessPref = ((ListPreference)findPreference("key_reduce_brightness_ratio"));
    this.cpuStatusPref = ((ListPreference)findPreference("key_cpu_status"));
    this.standbyPref = ((AlignWakeUpAppsPreferenceNew)findPreference("key_standbytime"));
    try
    {
      // The bar is escaped because split takes a regular expression. An empty status string or a
      // status with no second field throws an index exception, and a non-numeric field throws a
      // number format exception. Both are caught below and leave the description unchanged.
      String[] splitStatus = getStatusString().split("\\|");
      int standbyTime = Integer.valueOf(splitStatus[1]);

      standbyTime = scaleByRatio(standbyTime);
      // A negative result, such as the -1 produced when there is no battery level, skips the
      // description update.
      if (0 <= standbyTime)
      {
        int days = getDays(standbyTime);
        int hours = getHours(standbyTime);
        int minutes = getMinutes(standbyTime);

        String summary = "";

        // Days are folded into hours and leftover minutes are dropped, so 1530 minutes is shown as
        // 25 hours; 45 minutes reaches the second branch and is shown as 45 minutes.
        if ((1 <= days) || (1 <= hours))
          summary = " " + this.mContext.getResources().getString(R.string.standby_time) + " " + String.valueOf(days * 24 + hours) + this.mContext.getResources().getString(R.string.battery_saver_estimate_hour);
        else if ((1 > days) && (1 > hours))
          summary = " " + this.mContext.getResources().getString(R.string.standby_time) + " " + String.valueOf(minutes) + this.mContext.getResources().getString(R.string.battery_saver_estimate_minute);

        this.standbyPref.setDescriptionText(summary);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Logging.debug(TAG, "BalanceDetails onCreate");
    super.onCreate(savedInstanceState);
    mContext = getActivity().getApplicationContext();
    powerSaverManager = PowerSaverManager.getInstance(mContext);
    prefs = mContext.getSharedPreferences("PowerSaverPref", 4);

    // The preferences must be loaded before initViews runs, or findPreference would find nothing.
    addPreferencesFromResource(R.xml.balance_details);
    initViews();
  }

  @Override
  public void onDestroy()
  {
    Logging.debug(TAG, "BalanceDetails onDestroy");
    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    Logging.debug(TAG, "BalanceDetails onPause");
    super.onPause();
  }

  @Override
  public void onResume()
  {
    Logging.debug(TAG, "BalanceDetails onResume");
    super.onResume();
  }
}
