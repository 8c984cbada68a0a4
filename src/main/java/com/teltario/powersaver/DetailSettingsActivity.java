/*
 * Hosts DetailSettings as the whole content of a preference activity, sets the screen orientation
 * by screen size, and treats the action-bar home button as back.
 */
package com.teltario.powersaver;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.teltario.powersaver.resolution.Resolution;

public class DetailSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs only on first creation. After recreation the fragment manager restores the existing
		// fragment, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new DetailSettings())
					.commit();
		}

		// Large screens follow the sensor, and all others are locked to portrait.
		if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

}
