/*
 * Shows the brightness and system-performance settings of one power-saving rule chosen by the
 * fragment arguments. onCreate reads the rule id and a brightness-configurable flag, and then
 * initViews uses both to enable, wire or remove the two list preferences. onResume reloads the
 * values from PowerSaverManager each time the screen returns. A brightness edit updates only the
 * displayed preference value, and the performance item is always disabled.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.teltario.powersaver.data.ConfigData;
import com.teltario.powersaver.util.Logging;

public class DetailInfo extends SettingsPreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	private static final String TAG = DetailInfo.class.getSimpleName();

	private Context mContext;

	private PowerSaverManager powerSaverManager;

	private boolean visible = true;

	private int ruleId;
	private boolean brightnessConfigurable;

	// Setting list
	private ListPreference brightnessPreference; // ctrl_item_brightness_adjustment
	private ListPreference performancePreference; // ctrl_item_system_performance

	/**
	 * Looks the entry up by value so that value and summary stay paired; an unknown value falls
	 * back to index 0, so a value missing from the entry values shows the first entry.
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
		 Logging.logd(TAG, "Set value to " + values[index].toString() 
					 + ", Summary to " + summary[index]);
		 pref.setValue(values[index].toString());
		 pref.setSummary(summary[index]);
	 }

	private boolean isValidBrightness(Integer value) {
		return true;
	}
	
	/**
	 * Reads the config again on every resume, and a null config leaves both preferences as they
	 * were. Brightness gets only a value, while performance also gets its summary through
	 * setValueAndSummary.
	 */
	private void refreshValues() {
		ConfigData data = powerSaverManager.getConfig(ruleId);

		if (data == null) {
			Logging.loge(TAG, "Cannot retreive Configuration for id: "
					+ ruleId);
			return;
		}
		Logging.logd(TAG, data.toString());

		// Set screen item
		data.refresh();
		int brightness = data.getBrightnessLevel();		
		brightnessPreference.setValue(Integer.toString(brightness));

		int mode = data.getSystemPerformanceMode();
		setValueAndSummary(performancePreference, Integer.toString(mode));
	}

	private void initViews() {
		brightnessPreference = (ListPreference) findPreference("ctrl_item_brightness_adjustment");
		performancePreference = (ListPreference) findPreference("ctrl_item_system_performance");
		performancePreference.setEnabled(false);
		
		// disable brightness if it is not configurable
		boolean customAdjustConfigable;

		// Brightness is editable only when the arguments flag it as configurable and the rule id
		// is above 2, so rule 2 stays disabled even with the flag set. The change listener is
		// attached under the same condition.
		customAdjustConfigable = ruleId > 2 ? true
				: false;
		brightnessPreference.setEnabled(brightnessConfigurable ? customAdjustConfigable
				: false);
		brightnessPreference
				.setOnPreferenceChangeListener(brightnessConfigurable ? 
						(customAdjustConfigable ? this : null) : null);

		// Rules 3 and 7 drop the brightness item, and rule 8 drops both items, after the enable
		// logic above has already run on them.
		switch (ruleId) {
		case 3:
		case 7:
			getPreferenceScreen().removePreference(brightnessPreference);
			break;
		case 8:
			getPreferenceScreen().removePreference(brightnessPreference);
			getPreferenceScreen().removePreference(performancePreference);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logging.logd(TAG, "PowerSavingSettings onCreate");
		super.onCreate(savedInstanceState);
		mContext = getActivity();

		addPreferencesFromResource(R.xml.power_save_info_pref);

		powerSaverManager = PowerSaverManager.getInstance(mContext);

		Bundle intentBundle = getArguments();
		if (intentBundle != null) {
			Logging.logd(TAG, "Load input arguments");
			// A missing key gives ruleId 0 or a false flag. Both must be read before initViews,
			// which depends on them.
			ruleId = intentBundle
					.getInt("extra_rule_id");
			brightnessConfigurable = intentBundle
					.getBoolean(
							"brightness_configable",
							false);
		} else {
			Logging.logw(TAG, "No arguments!!! Using default");
			ruleId = 1;
			brightnessConfigurable = false;
		}

		initViews();
	}

	@Override
	public void onDestroy() {
		Logging.logd(TAG, "PowerSavingSettings onDestroy");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		Logging.logd(TAG, "PowerSavingSettings onPause");
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Logging.logd(TAG, "PowerSavingSettings onPreferenceChange, value: "
					+ newValue.toString());
		final String key = preference.getKey();

		if ("ctrl_item_brightness_adjustment".equals(key)) {
			Integer value = Integer.parseInt((String) newValue);
			// Parsing and then formatting normalizes the text, so "080" is stored as "80"; a
			// non-numeric value throws NumberFormatException. Returning true lets the preference
			// accept the change.
			brightnessPreference.setValue(Integer.toString(value));
			isValidBrightness(value);
		}

		getListView().invalidateViews();

		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Logging.logd(TAG, "PowerSavingSettings onPreferenceTreeClick");

		// Returning true marks every tree click as handled without passing it to the superclass.
		return true;
	}

	@Override
	public void onResume() {
		Logging.logd(TAG, "PowerSavingSettings onResume");

		super.onResume();
		refreshValues();
		
	}

}
