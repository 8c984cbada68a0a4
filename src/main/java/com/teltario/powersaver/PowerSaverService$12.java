/*
 * Handles the notification actions and reminder alarms of PowerSaverService, choosing a branch by
 * the intent action. The two start actions hide their reminder by setting both the service's flag
 * and the static flag. They then close the shade, cancel the notification and open a settings
 * activity. The two alarm actions show a reminder when their conditions hold, then re-arm
 * themselves a week later with the same intent, which forms a self-renewing chain. The remaining
 * actions switch modes, ask for confirmation through showDisconnectDialog, or record that the
 * battery warning was dismissed.
 */
package com.teltario.powersaver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PowerSaverService$12 extends BroadcastReceiver {
	final PowerSaverService service;

	PowerSaverService$12(PowerSaverService powerSaverService) {
		service = powerSaverService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both null checks run before getAction, so a null intent never reaches the string
		// comparisons.
		if ((context == null) || (intent == null)) {
			return;
		}
		String action = intent.getAction();
		// If either hidden flag is already true, this branch is skipped and the action falls
		// through to the inner chain below, where it matches nothing and is ignored.
		if ("action_start_saver_schedule_mode".equals(action)
				&& !PowerSaverService.scheduleModeNotifyHidden
				&& !service.isScheduleModeNotifyHidden()) {
			service.setScheduleModeNotifyHidden(true);
			PowerSaverService.scheduleModeNotifyHidden = true;
			// CLOSE_SYSTEM_DIALOGS collapses the notification shade before the activity comes up.
			context.sendBroadcast(new Intent(
					"android.intent.action.CLOSE_SYSTEM_DIALOGS"));
			service.notificationManager.cancel("PowerSaverService", 9527);
			Intent activityIntent = new Intent();
			activityIntent.setComponent(new ComponentName(
					"com.teltario.powersaver",
					"com.teltario.powersaver.PowerSaverSchedulerPreferenceActivity"));
			// FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a service
			// context rather than an activity.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.d("PowerSaverService", "action_start_saver_schedule_mode");
			service.startActivity(activityIntent);
		} else if ("action_start_saver_extend_standby".equals(action)
				&& !PowerSaverService.changeModeNotifyHidden
				&& !service.isChangeModeNotifyHidden()) {
			service.setChangeModeNotifyHidden(true);
			PowerSaverService.changeModeNotifyHidden = true;
			context.sendBroadcast(new Intent(
					"android.intent.action.CLOSE_SYSTEM_DIALOGS"));
			// Mode 3 is applied and setNotificationShown(true) is recorded before the settings
			// activity is started.
			service.applyServiceMode(3);
			service.notificationManager.cancel("PowerSaverService", 9528);
			Intent activityIntent = new Intent();
			activityIntent.setComponent(new ComponentName(
					"com.teltario.powersaver",
					"com.teltario.powersaver.PowerSaverSettings"));
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			service.setNotificationShown(true);
			Log.d("PowerSaverService", "action_start_saver_extend_standby");
			service.startActivity(activityIntent);
		} else if ("alarm_schedule_mode_notification".equals(action)
				&& service.scheduleNotificationCount < 0
				&& !PowerSaverService.scheduleModeNotifyHidden
				&& !service.isScheduleModeNotifyHidden()) {
			// With the scheduler already enabled, no reminder is shown and the count is not
			// raised, but the alarm below is still re-armed.
			if (!service.isSchedulerEnabled()) {
				service.showScheduleModeNotification(1);
				service.scheduleNotificationCount++;
				service.setScheduleNotificationCount(service.scheduleNotificationCount);
			}
			// Show the reminder again in one week
			long nextTime = 604800000L + System.currentTimeMillis();
			service.setScheduleNotificationNextTime(nextTime);
			// A copy of the incoming intent brings the next firing back to this same branch.
			// FLAG_UPDATE_CURRENT with a fixed request code replaces any earlier pending alarm
			// instead of adding another. RTC rather than RTC_WAKEUP means a sleeping device gets
			// the alarm at its next wake.
			Intent alarmIntent = new Intent(intent);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC,
					nextTime, PendingIntent.getBroadcast(context, 9529,
							alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			Log.d("PowerSaverService", "nextShowSchedule:"
					+ PowerSaverService.formatDate(nextTime,
							"dd:MMMM:yyyy HH:mm:ss a"));
		} else if ("alarm_extendstandby_mode_notification".equals(action)
				&& service.extendStandbyNotificationCount < 2
				&& !PowerSaverService.changeModeNotifyHidden) {
			// The mode is read from prefs, with the power_saver_default_mode resource as the
			// fallback. Modes 3 and 1 suppress the reminder, but the alarm is still re-armed.
			int mode = service.prefs.getInt("power_saver_mode", service
					.getResources().getInteger(R.integer.power_saver_default_mode));
			if (mode != 3 && mode != 1) {
				service.showScheduleModeNotification(2);
				service.extendStandbyNotificationCount++;
				service.setChangeModeNotificationCount(service.extendStandbyNotificationCount);
			}
			// Show the reminder again in one week
			long nextTime = 604800000L + System.currentTimeMillis();
			service.setExtendStandbyNextTime(nextTime);
			Intent alarmIntent = new Intent(intent);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC,
					nextTime, PendingIntent.getBroadcast(context, 9530,
							alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			Log.d("PowerSaverService", "nextShowExtendStandby:"
					+ PowerSaverService.formatDate(nextTime,
							"dd:MMMM:yyyy HH:mm:ss a"));
		} else if (!"action_set_mode".equals(action)) {
			if ("action_change_power_mode_from_benchmark_notification"
					.equals(action)) {
				Log.d("PowerSaverService",
						"NotificationReceiver : running benchmark app...switch mode to 0");
				// This cancel uses the untagged form, unlike the other cancels, which pass the
				// PowerSaverService tag.
				service.applyServiceMode(0);
				((NotificationManager) service
						.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(11);
			} else if ("action_start_switched_mode".equals(action)) {
				context.sendBroadcast(new Intent(
						"android.intent.action.CLOSE_SYSTEM_DIALOGS"));
				service.notificationManager.cancel("PowerSaverService", 4);
				service.notificationManager.cancel("PowerSaverService", 100);
				Intent activityIntent = new Intent();
				activityIntent.setComponent(new ComponentName(
						"com.teltario.powersaver",
						"com.teltario.powersaver.PowerSaverSettings"));
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				service.startActivity(activityIntent);
			} else if ("action_start_switched_to_schedule".equals(action)) {
				// A usage mode of 1 goes through showDisconnectDialog instead of switching at
				// once. This action passes 2, the low-power action passes 1 and PNW.startSaver
				// passes 0.
				int usageMode = service.getSchedulerUsageMode();
				if (usageMode == 1) {
					service.showDisconnectDialog(2);
					Log.d("PowerSaverService",
							"showStartSaverConfirmation, mIsSwitchToScheduleNow = "
									+ String.valueOf(service.lowPowerAllowed)
									+ " ; mAutoSwitchMode ="
									+ service.savedScheduleMode);
				} else {
					context.sendBroadcast(new Intent(
							"android.intent.action.CLOSE_SYSTEM_DIALOGS"));
					service.notificationManager.cancel("PowerSaverService", 4);
					// lowPowerAllowed is set and autoStartEnabled cleared before the mode is
					// applied. savedScheduleMode keeps the mode the schedule chose.
					service.lowPowerAllowed = true;
					service.autoStartEnabled = false;
					service.savedScheduleMode = usageMode;
					service.applyServiceMode(usageMode);
					service.updateUi();
					Log.d("PowerSaverService", "mIsSwitchToScheduleNow = "
							+ String.valueOf(service.lowPowerAllowed)
							+ " ; mAutoSwitchMode ="
							+ service.savedScheduleMode);
				}
			} else if ("action_start_switched_to_lowpowermode".equals(action)) {
				int usageMode = service.getTriggerUsageMode();
				if (usageMode == 1) {
					service.showDisconnectDialog(1);
					Log.d("PowerSaverService",
							"showStartSaverConfirmation, mIsEnterUltraModeByLowPower = "
									+ String.valueOf(service.lowPowerNotifying));
				} else {
					context.sendBroadcast(new Intent(
							"android.intent.action.CLOSE_SYSTEM_DIALOGS"));
					service.notificationManager.cancel("PowerSaverService", 6);
					// Setting lowPowerNotifying before applying the mode matches what the
					// screen-off path does when it enters the trigger usage mode by itself.
					service.lowPowerNotifying = true;
					service.applyServiceMode(usageMode);
					service.updateUi();
					service.aboveTriggerLevel = false;
					Log.d("PowerSaverService",
							"mIsEnterUltraModeByLowPower = "
									+ String.valueOf(service.lowPowerNotifying));
				}
			} else if (action.equals("PNW.startSaver")) {
				service.notificationManager.cancel("PowerSaverService", 100);
				service.showDisconnectDialog(0);
			} else if (action
					.equals("action_dismiss_battery_warning_notification")) {
				service.warningDismissed = true;
			}
		}
	}
}
