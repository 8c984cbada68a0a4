/*
 * Refreshes the app power consumption list after its apps were stopped;
 * SuspiciousAppDetectionService.clearAppPowerConsumption sends the matching app_release_done
 * extra.
 */
package com.teltario.powersaver.powerconsumption;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class AppReleaseDoneReceiver extends BroadcastReceiver {
	final AppPowerConsumptionList activity;

	AppReleaseDoneReceiver(AppPowerConsumptionList ac) {
		activity = ac;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Acts only when the broadcast carries extras with app_release_done set to true; a
		// broadcast without extras throws here. The refresh runs on the UI thread.
		if (bundle.getBoolean("app_release_done")) {
			// Reattaches the activity's adapter and item listener to the shared static list view
			// before asking the adapter to redraw.
			AppPowerConsumptionList.mListView.setAdapter(activity.adapter);
			AppPowerConsumptionList.mListView.setOnItemClickListener(activity);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
