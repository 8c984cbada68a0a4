package com.teltario.powersaver;

/**
 * No-op callbacks used before attach and after detach.
 */
final class PowerSavingFragment$1 implements PowerSavingFragment$Callbacks {
  @Override
  public void onModeSelected(int modeId) {}
}
