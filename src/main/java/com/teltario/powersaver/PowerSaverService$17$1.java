/*
 * Applies mode 1 off the main thread after a confirmation click. A button value of 0 or 1 sets
 * lowPowerNotifying; a value of 2 sets lowPowerAllowed and stores 1 as savedScheduleMode; any
 * other value changes no flag. It then refreshes the UI and cancels notifications 4 and 6.
 */
package com.teltario.powersaver;

class PowerSaverService$17$1
  implements Runnable
{
  final PowerSaverService$17 listener;

  PowerSaverService$17$1(PowerSaverService$17 clickListener)
  {
    listener = clickListener;
  }

  @Override
  public void run()
  {
    switch (listener.whichButton)
    {
    case 0:
      listener.service.lowPowerNotifying = true;
      break;
    case 1:
      listener.service.lowPowerNotifying = true;
      break;
    case 2:
      listener.service.lowPowerAllowed = true;
      listener.service.savedScheduleMode = 1;
      break;
    default:
      break;
    }
    listener.service.applyServiceMode(1);
    listener.service.updateUi();
    listener.service.notificationManager.cancel("PowerSaverService", 4);
    listener.service.notificationManager.cancel("PowerSaverService", 6);
  }
}
