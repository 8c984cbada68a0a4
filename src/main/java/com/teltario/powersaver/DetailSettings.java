/*
 * Lets the user pick the global Wi-Fi sleep policy, and locks the whole screen while the
 * power-saver service runs. onCreate loads the preferences and hides the performance item.
 * onResume reads the current policy into the list, sets the screen's enabled state and registers a
 * content observer on the service-state URI; onPause unregisters it. A list change is written
 * straight to Settings.Global through setWifiSleepPolicy. powerSaverActive is shared by onResume
 * and the observer, so the screen is toggled only when the service state flips.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.teltario.powersaver.data.ServiceStateColumn;
import com.teltario.powersaver.util.Logging;

public class DetailSettings extends SettingsPreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	private static final String TAG = DetailSettings.class.getSimpleName();

	private Context mContext;

	PowerSaverManager powerSaverManager;

	private boolean visible = true;

	// Setting list
	private ListPreference wifiSleepPreference; // cirl_item_wifi_sleep_policy
	private ListPreference performancePreference; // ctrl_item_system_performance

	/**
	 * Looks the entry up by value so that value and summary stay paired; an unmatched value falls
	 * back to index 0, the first entry.
	 */
	private void setValueAndSummary(ListPreference pref, String value) {
		Logging.logd(TAG, "set value/summary for " + pref.getKey() + " with " + value);
		 int index = pref.findIndexOfValue(value);
		 if (index < 0) {
			 Logging.logw(TAG, "Use index 0 since cannot find index of "
						+ value + " for " + pref.getKey());
			 index = 0;
		 }

		 CharSequence[] values = pref.getEntryValues();
		 CharSequence[] summary = pref.getEntries();
		 Logging.logv(TAG, "Set value to " + values[index].toString() 
				 + ", Summary to " + summary[index]);
		 pref.setValue(values[index].toString());
		 pref.setSummary(summary[index].toString());
	 }

	private void setWifiSleepPolicy(int mode) {
		Logging.logd(TAG, "set disconnect network to " + mode);
		// Only the three platform policy constants are written; any other number is logged and
		// ignored instead of being stored.
		switch (mode) {
			case Settings.Global.WIFI_SLEEP_POLICY_DEFAULT:
			case Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
			case Settings.Global.WIFI_SLEEP_POLICY_NEVER:
	
				Settings.Global.putInt(getContentResolver(),
							Settings.Global.WIFI_SLEEP_POLICY, mode);
	
				break;
			default:
				Logging.logi(TAG, "don't support wifi sleep policy mode: " + mode);
				break;
		}
	}

	private void refreshWifiSleepPolicy() {
		int policyValue = getWifiSleepPolicy();
		setValueAndSummary(wifiSleepPreference, Integer.toString(policyValue));
		wifiSleepPreference.setOnPreferenceChangeListener(this);
	}

	private int getWifiSleepPolicy() {
		// An unset policy reads as 0, the value of WIFI_SLEEP_POLICY_DEFAULT.
		return Settings.Global.getInt(getContentResolver(),
				Settings.Global.WIFI_SLEEP_POLICY, 0);
	}

	private void initViews() {
		wifiSleepPreference = (ListPreference) findPreference("cirl_item_wifi_sleep_policy");
		performancePreference = (ListPreference) findPreference("ctrl_item_system_performance");

		if (null != performancePreference)
			getPreferenceScreen().removePreference(performancePreference);

		// On devices without mobile network support only the displayed entries are swapped; the
		// entry values stay the same, so stored policy numbers still match.
		if (isWifiOnly(getActivity())) {
			wifiSleepPreference.setEntries(R.array.wifi_sleep_policy_summaries_wifi_only);
		}
	}

	private boolean isWifiOnly(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (!cm.isNetworkSupported(ConnectivityManager.TYPE_MOBILE));
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setPadding(0, 0, 0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logging.logd(TAG, "DetailSettings onCreate");
		super.onCreate(savedInstanceState);
		mContext = getActivity();

		addPreferencesFromResource(R.xml.power_save_settings_pref);

		powerSaverManager = PowerSaverManager.getInstance(mContext);

		initViews();
	}

	@Override
	public void onDestroy() {
		Logging.logd(TAG, "PowerSavingSettings onDestroy");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Logging.logd(TAG, "DetailSettings onPause");
		super.onPause();
		// Pairs with the registration in onResume, so the observer is not left registered while
		// the fragment is paused.
		getContentResolver().unregisterContentObserver(contentObserver);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Logging.logd(TAG, "DetailSettings onPreferenceChange, value: " + newValue.toString());
		final String key = preference.getKey();
		final String value = (String) newValue;

		if ("cirl_item_wifi_sleep_policy".equals(key)) {
			setValueAndSummary(wifiSleepPreference, value);
			setWifiSleepPolicy(Integer.valueOf(value));
		}

		getListView().invalidateViews();

		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Logging.logd(TAG, "DetailSettings onPreferenceTreeClick");

		return true;
	}

	@Override
	public void onResume() {
		Logging.logd(TAG, "DetailSettings onResume");

		super.onResume();
		refreshWifiSleepPolicy();

		// While the service is enabled no policy can be chosen; the observer below keeps this
		// state in step afterwards.
		powerSaverActive = powerSaverManager.isServiceEnabled();
		getPreferenceScreen().setEnabled(!powerSaverActive);
		getContentResolver().registerContentObserver(ServiceStateColumn.CONTENT_URI, true,
						contentObserver);
	}

	boolean powerSaverActive = false;

	/**
	 * The Handler binds to the looper of the thread that constructs the fragment, so onChange runs
	 * on that thread. It touches the screen only when the service state differs from the cached
	 * one.
	 */
	private ContentObserver contentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			boolean enable = powerSaverManager.isServiceEnabled();
			if (powerSaverActive != enable) {
				powerSaverActive = enable;
				getPreferenceScreen().setEnabled(!powerSaverActive);
			}
		}
	};
}
