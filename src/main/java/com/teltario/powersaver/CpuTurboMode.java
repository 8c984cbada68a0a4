/*
 * Copies the CPU mode stored through PowerSaverDAO into a system property. init does one read and
 * write; start does it once, then repeats it on every matching broadcast, which carries no value
 * of its own.
 */
package com.teltario.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

import com.teltario.powersaver.util.Logging;
import com.teltario.powersaver.util.PowerSaverDAO;

/**
 * Hands the CPU mode that PowerSaverService.setSystemPerformance saves (0 performance,
 * 1 balanced, 2 saving) to the platform, as the system property persist.sys.cpu_turbo_mode.
 */
public class CpuTurboMode {
    static final String PROPERTY = "persist.sys.cpu_turbo_mode";
    private final Context context;

    public CpuTurboMode(Context context) {
        this.context = context;
    }

    /** Applies the saved mode once, as at boot. */
    public void init() {
        int mode = new PowerSaverDAO(context).getCpuTurboMode();
        Logging.debug("CpuTurboMode", "apply cpu turbo mode " + mode);
        // The mode is written as its decimal text, e.g. 2 becomes "2".
        SystemProperties.set(PROPERTY, String.valueOf(mode));
    }

    /** Applies the saved mode now and again on every cpu_turbe_mode_change broadcast. */
    public void start() {
        init();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver rereads the stored mode, so a sender must save the new mode before
                // broadcasting.
                init();
            }
        }, new IntentFilter("cpu_turbe_mode_change"));
    }
}
