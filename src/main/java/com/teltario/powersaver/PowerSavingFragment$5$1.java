/*
 * UI-thread step posted once the service is bound. It highlights the manager's current mode, then
 * reads the global on/off setting into the shared flag and refreshes the toggle, in the same order
 * as onResume's bound branch.
 */
package com.teltario.powersaver;

class PowerSavingFragment$5$1
  implements Runnable
{
  final PowerSavingFragment$5 task;

  PowerSavingFragment$5$1(PowerSavingFragment$5 task)
  {
    this.task = task;
  }
  
  @Override
  public void run()
  {
    int modeId = this.task.fragment.powerSaverManager.getMode();
    this.task.fragment.updateModeSelection(modeId);
    PowerSavingFragment.powerSaverEnabled = this.task.fragment.isPowerSaverOn();
    this.task.fragment.updateToggle(PowerSavingFragment.powerSaverEnabled);
  }
}
