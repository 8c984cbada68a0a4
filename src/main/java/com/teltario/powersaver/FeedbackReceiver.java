/*
 * Receiver that shows the power saver feedback screen for every broadcast it receives, without
 * reading the intent.
 */
package com.teltario.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FeedbackReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    new PowerSaverFeedback(context).showFeedback();
  }
}
