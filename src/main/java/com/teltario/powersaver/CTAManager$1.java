package com.teltario.powersaver;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class CTAManager$1 implements DialogInterface.OnClickListener
{
  Context context;
  View view;
  CTAManager manager;

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Records false if the box is ticked, then closes without showing feedback.
    this.manager.saveCtaPreference(((CheckBox) this.view.findViewById(R.id.checkBox)).isChecked(),
            false, this.context);
    dialog.dismiss();
  }
}
