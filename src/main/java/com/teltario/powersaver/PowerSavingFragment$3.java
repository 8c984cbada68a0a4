/*
 * Content observer that re-reads the manager's enabled state whenever the observed service-state
 * data changes. Only when that state differs from the shared static flag does it store the new
 * value and refresh the toggle.
 */
package com.teltario.powersaver;

import android.database.ContentObserver;
import android.os.Handler;

class PowerSavingFragment$3 extends ContentObserver
{
  final PowerSavingFragment fragment;

  PowerSavingFragment$3(PowerSavingFragment fragment, Handler handler)
  {
    super(handler);
    this.fragment = fragment;
  }
  
  @Override
  public void onChange(boolean selfChange)
  {
    boolean isEnabled = this.fragment.powerSaverManager.isServiceEnabled();
    // Skipping unchanged states keeps repeated notifications from re-running updateToggle.
    if (PowerSavingFragment.powerSaverEnabled == isEnabled) {
      return;
    }
    PowerSavingFragment.powerSaverEnabled = isEnabled;
    this.fragment.updateToggle(PowerSavingFragment.powerSaverEnabled);
  }
}
