/*
 * Unlike the library, which schedules dispatches at this period, nothing here is ever dispatched.
 */
package com.google.analytics.tracking.android;

/** Stand-in for Google Analytics' dispatcher (see GoogleAnalytics): it only keeps the period. */
public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private int dispatchPeriodSeconds;

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
    }
}
