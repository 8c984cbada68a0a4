/*
 * Battery-change receiver for the fragment. It copies the level and plugged state from each
 * broadcast into the fragment's shared static fields. It then refreshes the level and status text
 * views, taking the status text from the fragment's remaining-time method with the same intent.
 */
package com.teltario.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

class PowerSavingFragment$2 extends BroadcastReceiver
{
  final PowerSavingFragment fragment;

  PowerSavingFragment$2(PowerSavingFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    PowerSavingFragment.batteryLevel = intent.getIntExtra("level", 0);
    // Any non-zero plug type counts as charging, and a missing extra defaults to 0, which reads as
    // not charging.
    PowerSavingFragment.charging = intent.getIntExtra("plugged", 0) != 0;
    TextView levelView = (TextView)this.fragment.getView().findViewById(R.id.level);
    if (levelView != null) {
      levelView.setText(String.valueOf(PowerSavingFragment.batteryLevel));
    }
    // An empty string comes back if the stats calls fail, and that empty string is what gets
    // shown.
    String status = this.fragment.getBatteryRemainTime(intent);
    TextView statusView = (TextView)this.fragment.getView().findViewById(R.id.status);
    if (statusView != null) {
      statusView.setText(status);
    }
  }
}
