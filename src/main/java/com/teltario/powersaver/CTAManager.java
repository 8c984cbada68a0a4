/*
 * Handles the buttons of a prompt that contains a check box. Both listeners pass the check box
 * state on to saveCtaPreference. Decline stores false and feedback stores true, and the feedback
 * listener then also shows the feedback screen.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

public class CTAManager
{
  PowerSaverFeedback feedback;

  /**
   * A value is stored only when the box is checked, and it records which button was chosen; if the
   * box is unchecked, nothing is written.
   */
  final void saveCtaPreference(boolean checked, boolean feedback, Context context)
  {
    if (checked)
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("powersaver_cta", feedback).commit();
  }

  /** The prompt's decline button. */
  static class DeclineListener implements DialogInterface.OnClickListener
  {
    Context context;
    View view;
    CTAManager manager;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      this.manager.saveCtaPreference(((CheckBox) this.view.findViewById(R.id.checkBox)).isChecked(),
              false, this.context);
      dialog.dismiss();
    }
  }

  /** The prompt's feedback button. */
  static class FeedbackListener implements DialogInterface.OnClickListener
  {
    View view;
    CTAManager manager;
    Context context;
                    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      this.manager.saveCtaPreference(((CheckBox) this.view.findViewById(R.id.checkBox)).isChecked(),
              true, this.context);
      dialog.dismiss();
      // The feedback screen is shown after the dialog is dismissed and relies on the manager's
      // feedback field being set.
      this.manager.feedback.showFeedback();
    }
  }
}
