/*
 * Checkbox listener for the tip dialog. It stores the inverse of the checked state under
 * show_dialog, so a ticked box writes false and an unticked one writes true.
 */
package com.teltario.powersaver;

import android.widget.CompoundButton;

class PowerSavingFragment$8
  implements CompoundButton.OnCheckedChangeListener
{
  final PowerSavingFragment fragment;

  PowerSavingFragment$8(PowerSavingFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    this.fragment.preferences.edit().putBoolean("show_dialog", !isChecked).commit();
  }
}
