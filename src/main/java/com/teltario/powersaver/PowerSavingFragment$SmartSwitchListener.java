/*
 * Click handler for the smart-switch page's three entries, acting through the PowerSavingFragment
 * in its field. It uses the same card ids as the mode page, but here they open the mode list, the
 * trigger level dialog and the scheduler.
 */
package com.teltario.powersaver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.teltario.powersaver.util.NFeatureHelper;

class PowerSavingFragment$SmartSwitchListener
  implements View.OnClickListener
{
  /**
   * No initializer here, so this must be assigned before the first click.
   */
  PowerSavingFragment fragment;
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    // Opens ListAllModesActivity and clears the battery modes feature flag on the way.
    case R.id.card_super_ultra: 
      try
      {
        // The feature flag is cleared only when present, then the activity opens.
        if (NFeatureHelper.hasFeature("battery_modes_nfeature")) {
          // The flag is cleared before the start, so it stays cleared even when the activity then
          // turns out missing.
          NFeatureHelper.updateFeature(this.fragment.mContext, "battery_modes_nfeature", false);
        }
        this.fragment.startActivity(new Intent(this.fragment.mContext, ListAllModesActivity.class));
      }
      catch (ActivityNotFoundException e)
      {
        // A missing activity is logged only, so the click does nothing.
        Log.d("PowerSavingFragment", e.toString());
      }
      break;
    case R.id.card_ultra: 
      // The tag lookup keeps repeated taps from stacking several dialogs.
      if (this.fragment.getFragmentManager().findFragmentByTag("TriggerLevelDialogFragment") == null) {
        new TriggerLevelDialogFragment().show(this.fragment.getFragmentManager(), "TriggerLevelDialogFragment");
      }
      break;
    // Opens the scheduler settings and clears the auto switch feature flag first, as the first
    // card does.
    case R.id.card_smart: 
      try
      {
        if (NFeatureHelper.hasFeature("auto_switch_modes_nfeature")) {
          NFeatureHelper.updateFeature(this.fragment.mContext, "auto_switch_modes_nfeature", false);
        }
        this.fragment.startActivity(new Intent(this.fragment.mContext, PowerSaverSchedulerPreferenceActivity.class));
      }
      catch (ActivityNotFoundException e)
      {
        Log.d("PowerSavingFragment", e.toString());
      }
      break;
    default: 
      break;
    }
  }
}
