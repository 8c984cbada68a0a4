/*
 * Clears the service-side list behind a dismissed notification, choosing the clear action from the
 * notification's name.
 */
package com.teltario.powersaver.powerconsumption;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationDismissedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NotificationDismissedReceiver", "onReceive");
		// Requires a "DismissedName" extra; the abnormal-apps and power-consumption names map to
		// their own clear actions, and any other name does nothing.
		String notificationDismissedOf = intent.getExtras().getString("DismissedName");
		if(notificationDismissedOf.equals("showAbnormalAppsNotification")){
			Intent clearIntent = new Intent("clearsuspeciouslist");
			clearIntent.setComponent(new ComponentName(context, SuspiciousAppDetectionService.class));
			context.startService(clearIntent);
		}else if(notificationDismissedOf.equals("showAppPowerConsumptionNotification")){
			Intent clearIntent = new Intent("clearapppowerconsumptionlist");
			clearIntent.setComponent(new ComponentName(context, SuspiciousAppDetectionService.class));
			context.startService(clearIntent);
		}
	}

}
