package com.teltario.powersaver;

/**
 * Implemented by the host activity. It receives the mode id on selection and when the toggle turns
 * off.
 */
public interface PowerSavingFragment$Callbacks
{
  void onModeSelected(int modeId);
}
