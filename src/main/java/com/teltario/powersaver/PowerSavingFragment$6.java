/*
 * Background task started from onCreateView when the service is not bound. It checks the binding
 * every 200 ms, then posts a mode-title refresh for the given root view to the UI thread.
 */
package com.teltario.powersaver;

import android.app.Activity;
import android.view.View;

class PowerSavingFragment$6
  implements Runnable
{
  final PowerSavingFragment fragment;
  /**
   * Captured at construction because onCreateView has not yet handed this view to the fragment
   * when the task starts.
   */
  final View rootView;

  PowerSavingFragment$6(PowerSavingFragment fragment, View rootView)
  {
    this.fragment = fragment;
    this.rootView = rootView;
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
      bound = this.fragment.powerSaverManager.isServiceBound();
    }
    // If the fragment has detached while polling, no refresh is posted.
    Activity activity = this.fragment.getActivity();
    if (activity != null) {
      activity.runOnUiThread(new PowerSavingFragment$6$1(this));
    }
  }
}
