/*
 * Runs a sticky background service that, once created, builds a PowerSaverUpdateIcon bound to
 * itself and starts its updates, then stops them when the service is destroyed. The work is posted
 * as message 1 to a handler instead of being done directly in onCreate, and onDestroy removes any
 * still-pending message 1 before stopping the updater.
 */
package com.teltario.powersaver.animatedicon;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class PowerSaverUpdateIconService extends Service{
    private PowerSaverUpdateIcon powerSaverUpdateIcon;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        Log.d("PowerSaverUpdateIconService", "start Power Saver Update Icon Service");
        // Removing any queued message 1 first keeps a single pending start request, so only one
        // updater is built from it.
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessage(1);
    }
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // The updater is kept in a field so onDestroy can stop it; it stays null until
                // this message is handled.
                powerSaverUpdateIcon = new PowerSaverUpdateIcon(PowerSaverUpdateIconService.this);
                powerSaverUpdateIcon.startUpdate();
                break;
            default:
                break;
            }
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // onStartCommand may be called with a null intent.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        Log.d("PowerSaverUpdateIconService", "onDestroy");
        // Dropping a pending message 1 stops an updater from being built after destruction; the
        // null check covers the case where it never ran.
        mHandler.removeMessages(1);
        if (powerSaverUpdateIcon != null) {
            powerSaverUpdateIcon.stopUpdate();
        }
    }
}
