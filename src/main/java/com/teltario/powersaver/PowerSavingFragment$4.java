/*
 * Receiver for the service's update-UI broadcast. It reads the on/off state from the global
 * setting through isPowerSaverOn, stores it in the shared flag and refreshes the toggle, without
 * first comparing against the old value.
 */
package com.teltario.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PowerSavingFragment$4 extends BroadcastReceiver
{
  final PowerSavingFragment fragment;

  PowerSavingFragment$4(PowerSavingFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    PowerSavingFragment.powerSaverEnabled = this.fragment.isPowerSaverOn();
    this.fragment.updateToggle(PowerSavingFragment.powerSaverEnabled);
  }
}
