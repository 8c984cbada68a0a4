/*
 * Hands the binding to SuspiciousAppDetectionService over to PowerSaverService. On connect it
 * stores the local service object, sets the bound flag and wakes every thread waiting on the
 * service's mLock. On disconnect it only clears the stored reference.
 */
package com.teltario.powersaver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltario.powersaver.powerconsumption.SuspiciousAppDetectionService;
import com.teltario.powersaver.util.Logging;

class PowerSaverService$1
  implements ServiceConnection
{
  final PowerSaverService service;

  PowerSaverService$1(PowerSaverService powerSaverService)
  {
    service = powerSaverService;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    Logging.log("PowerSaverService", "SuspiciousAppDetectionService connected: " + binder);
    service.suspiciousAppService = ((SuspiciousAppDetectionService.LocalBinder)binder).getService();
    service.bound = true;
    // notifyAll must be called while holding mLock's monitor, otherwise it throws
    // IllegalMonitorStateException, and it runs only after both fields are set, so a woken waiter
    // finds them filled.
    synchronized (service.mLock)
    {
      service.mLock.notifyAll();
      return;
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    Logging.log("PowerSaverService", "SuspiciousAppDetectionService disconnected");
    service.suspiciousAppService = null;
  }
}
