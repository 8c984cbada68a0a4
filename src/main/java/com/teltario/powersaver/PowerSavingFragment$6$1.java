/*
 * UI-thread step that refreshes the mode title inside the root view captured by the polling task.
 */
package com.teltario.powersaver;

class PowerSavingFragment$6$1
  implements Runnable
{
  final PowerSavingFragment$6 task;

  PowerSavingFragment$6$1(PowerSavingFragment$6 task)
  {
    this.task = task;
  }
  
  @Override
  public void run()
  {
    this.task.fragment.updateModeText(this.task.rootView);
  }
}
