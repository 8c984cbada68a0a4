/*
 * Implemented by classes that build a dialog for a given dialog id.
 */
package com.teltario.powersaver;

import android.app.Dialog;

public abstract interface DialogCreatable
{
  public abstract Dialog onCreateDialog(int dialogId);
}
