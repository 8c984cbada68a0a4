/*
 * Runs service work on the handler's thread and picks the work by msg.what. It can show a toast,
 * re-register the settings observers, show or cancel the simple notification, or send one of two
 * analytics events: the scheduler state or the low-battery trigger level. Codes it does not know
 * are ignored.
 */
package com.teltario.powersaver;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;

class PowerSaverService$19
        extends Handler {
    final PowerSaverService powerSaverService;

    PowerSaverService$19(PowerSaverService service) {
        powerSaverService = service;
    }

    @Override
    public void handleMessage(Message msg) {
        String scheduleState;
        switch (msg.what) {
            default:
                return;
            case 1:
                // obj must be a String.
                Toast.makeText(powerSaverService.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                return;
            // Message 2 is posted one second after the battery receiver unregisters the observers
            // and applies mode 0. The serviceRunning check keeps the observers from coming back if
            // the service stopped during that second.
            case 2:
                if (!powerSaverService.serviceRunning) {
                    return;
                }
                powerSaverService.registerSettingsObservers(true);
                return;
            case 3:
                powerSaverService.showSimpleNotification();
                return;
            case 4:
                powerSaverService.cancelSimpleNotification();
                return;
            case 5:
                // The label is filled only when the scheduler is on, so an off event carries an
                // empty label; a usage mode outside 0 to 4 also leaves it empty.
                if (powerSaverService.isSchedulerEnabled()) {
                    scheduleState = "ScheduleModeOn";
                } else {
                    scheduleState = "ScheduleModeOff";
                }
                String label = "";
                String model = powerSaverService.getDeviceModel();
                if ("ScheduleModeOn".equals(scheduleState)) {
                    switch (powerSaverService.getSchedulerUsageMode()) {
                        default:
                            break;
                        case 0:
                            label = "SCHEDULE_MODE_PERFORMANCE";
                            break;
                        case 1:
                            label = "SCHEDULE_MODE_SUPER_SAVING";
                            break;
                        case 2:
                            label = "SCHEDULE_MODE_NORMAL";
                            break;
                        case 3:
                            label = "SCHEDULE_MODE_POWER_SAVING";
                            break;
                        case 4:
                            label = "SCHEDULE_MODE_CUSTOM";
                            break;
                    }
                }
                // The shared static tracker is made the default before each send, both here and
                // for message 6.
                GoogleAnalytics.getInstance(powerSaverService.mContext).setDefaultTracker(PowerSaverService.tracker);
                // For example, with model M and the scheduler on in usage mode 3, this sends
                // M_MODE_SCHEDULE, ScheduleModeOn and SCHEDULE_MODE_POWER_SAVING with value 0.
                powerSaverService.sendTrackerEvent(powerSaverService.mContext, PowerSaverService.tracker, model + "_MODE_SCHEDULE", scheduleState, label, 0L);
                return;
            case 6:
                int triggerLevel = powerSaverService.getLowPowerTriggerLevel();
                GoogleAnalytics.getInstance(powerSaverService.mContext).setDefaultTracker(PowerSaverService.tracker);
                // The trigger level is sent as text, so a level of 15 goes out as "15", with an
                // empty label.
                powerSaverService.sendTrackerEvent(powerSaverService.mContext, PowerSaverService.tracker, powerSaverService.getDeviceModel() + "_MODE_LOW_BATTERY", String.valueOf(triggerLevel), "", 0L);
                return;
        }
    }
}
