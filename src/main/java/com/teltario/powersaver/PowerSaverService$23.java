/*
 * Hands the low_power write to AsyncTask's shared serial executor, so the thread running this
 * Runnable does not wait for it.
 */
package com.teltario.powersaver;

import android.os.AsyncTask;

class PowerSaverService$23
        implements Runnable {
    final PowerSaverService powerSaverService;

    PowerSaverService$23(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void run() {
        AsyncTask.execute(new PowerSaverService$23$1(this));
    }
}
