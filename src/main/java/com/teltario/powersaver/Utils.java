/*
 * Static helpers that read device-level switches from system properties.
 */
package com.teltario.powersaver;

import android.os.SystemProperties;

public class Utils {

    /**
     * True when the device lets the power saver limit the CPU frequency: the platform's
     * ro.powersaver.cpu_freq_limit, on unless it is set to false.
     */
    public static boolean isCpuFrequencyLimited() {
        return SystemProperties.getBoolean("ro.powersaver.cpu_freq_limit", true);
    }
}
