package com.teltario.powersaver.powerconsumption;

import android.os.Binder;

/** The binder that SuspiciousAppDetectionService hands to clients in its own process. */
public class SuspiciousAppDetectionService$LocalBinder extends Binder {
    private final SuspiciousAppDetectionService service;

    SuspiciousAppDetectionService$LocalBinder(SuspiciousAppDetectionService service) {
        this.service = service;
    }

    public SuspiciousAppDetectionService getService() {
        return service;
    }
}
