/*
 * Dispatches service work by message code. Codes 0 and 1 each start a new thread that runs the
 * runnable the service builds; code 2 announces finished CDN data by broadcasting
 * "com.teltario.powersaver.cdnupdate". Any other code is ignored.
 */
package com.teltario.powersaver;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class PowerSaverService$9 extends Handler {
    final PowerSaverService service;

    PowerSaverService$9(PowerSaverService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // A new thread is started per message, so two quick messages run side by side
                // instead of queueing on the handler.
                new Thread(this.service.newAlarmRunnable()).start();
                return;
            case 1:
                new Thread(this.service.newRetryRunnable()).start();
                return;
            case 2:
                Intent intent = new Intent();
                intent.setAction("com.teltario.powersaver.cdnupdate");
                this.service.mContext.sendBroadcast(intent);
                Log.i("PowerSaverService", "get CDN data done");
                return;
            default:
                return;
        }
    }
}
