/*
 * Background task started from onResume when the service is not yet bound. It checks the binding
 * every 200 ms, then posts the mode and toggle refresh to the UI thread.
 */
package com.teltario.powersaver;

import android.app.Activity;

class PowerSavingFragment$5
  implements Runnable
{
  final PowerSavingFragment fragment;

  PowerSavingFragment$5(PowerSavingFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void run()
  {
    // Poll until the power saver service is bound
    boolean bound = false;
    while (!bound)
    {
      try
      {
        Thread.sleep(200L);
      }
      catch (Exception e) {}
      // An interrupted sleep is ignored, and the bound check still runs on each pass.
      bound = this.fragment.powerSaverManager.isServiceBound();
    }
    Activity activity = this.fragment.getActivity();
    // A null activity means the fragment is no longer attached, so the refresh is dropped.
    if (activity != null) {
      activity.runOnUiThread(new PowerSavingFragment$5$1(this));
    }
  }
}
