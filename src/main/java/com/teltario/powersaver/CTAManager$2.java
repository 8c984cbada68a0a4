package com.teltario.powersaver;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class CTAManager$2 implements DialogInterface.OnClickListener
{
  View view;
  CTAManager manager;
  Context context;
                    
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Records true if the box is ticked, then closes and shows feedback whether or not the box was
    // ticked.
    this.manager.saveCtaPreference(((CheckBox) this.view.findViewById(R.id.checkBox)).isChecked(),
            true, this.context);
    dialog.dismiss();
    this.manager.feedback.showFeedback();
  }
}
