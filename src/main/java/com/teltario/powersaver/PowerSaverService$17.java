/*
 * Dialog click listener that ignores the pressed button and uses the value given at construction
 * instead. It passes the work to PowerSaverService$17$1 on AsyncTask's serial executor, so onClick
 * returns before the mode is applied.
 */
package com.teltario.powersaver;

import android.content.DialogInterface;
import android.os.AsyncTask;

class PowerSaverService$17
  implements DialogInterface.OnClickListener
{
  final PowerSaverService service;
  final int whichButton;

  PowerSaverService$17(PowerSaverService powerSaverService, int button)
  {
    service = powerSaverService;
    whichButton = button;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    AsyncTask.execute(new PowerSaverService$17$1(this));
  }
}
