/*
 * Shows the power-saver mode options (disconnect network while asleep, screen brightness ratio,
 * and the list of apps whose wake-ups are aligned) and passes the user's changes to
 * PowerSaverManager. onCreate gets the application context, the manager and the "PowerSaverPref"
 * store, inflates the preference XML, finds the preferences, then fills them from stored values.
 * onResume enables or disables the whole screen to match whether the service is enabled and starts
 * a content observer that keeps doing so; onPause stops it. Opening the align-apps row starts a
 * settings activity whose returned summary updates that row.
 */
package com.teltario.powersaver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.powersaver.data.ServiceStateColumn;
import com.teltario.powersaver.util.Logging;
import com.teltario.powersaver.util.NFeatureHelper;
import com.teltario.powersaver.widget.AlignWakeUpAppsPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModeSettings extends SettingsPreferenceFragment
      implements Preference.OnPreferenceChangeListener  {

    private static final String TAG = ModeSettings.class.getSimpleName();

    private CheckBoxPreference disconnectNetworkPref;
    private ListPreference brightnessRatioPref;
    AlignWakeUpAppsPreference alignWakeUpAppsPref;
    private SharedPreferences prefs;

    /**
     * Last service-enabled state applied to the screen; the observer compares against it so the
     * screen is only toggled when the state really changes.
     */
    boolean modeEnabled = false;

    PowerSaverManager powerSaverManager;
    Context mContext;

    /**
     * The Handler takes the looper of the thread that constructs the fragment, so onChange is
     * delivered on that thread.
     */
    private ContentObserver contentObserver = new ContentObserver(
            new Handler()) {
        public void onChange(boolean selfChange) {

            // Runs for any change at or below ServiceStateColumn.CONTENT_URI, because onResume
            // registers with descendants included, so it re-reads the state rather than trusting
            // the change.
            boolean cA = powerSaverManager.isServiceEnabled();
            if (modeEnabled != cA) {
                modeEnabled = cA;
                if (modeEnabled) {
                    getPreferenceScreen().setEnabled(true);
                } else {
                    getPreferenceScreen().setEnabled(false);
                }
            }
        }
    };

    /**
     * Each entry is "package/activity", split at the first slash: "com.example/com.example.Main"
     * gives package "com.example" and activity "com.example.Main". Entries whose activity no
     * longer resolves are skipped, so the result can be shorter than the set. A null set gives an
     * empty list.
     */
    private ArrayList<String> resolveAppLabels(Set<String> pkgActSet) {
        String pkgActName, pkgName, actName;
        Intent intent;
        int delimiterIndex;
        ArrayList<String> appLabels = new ArrayList<String>();

        if (pkgActSet != null) {
            PackageManager pm = getActivity().getPackageManager();
            for (Iterator<String> iter = pkgActSet.iterator(); iter.hasNext(); ) {
                pkgActName = iter.next();
                delimiterIndex = pkgActName.indexOf("/");
                pkgName = pkgActName.substring(0, delimiterIndex);
                actName = pkgActName.substring(delimiterIndex + 1);

                intent = new Intent();
                intent.setComponent(new ComponentName(pkgName, actName));

                ResolveInfo info = pm.resolveActivity(intent, 0);
                if (info != null) {
                    appLabels.add((String) info.activityInfo.loadLabel(pm));
                }
            }
        }

        return appLabels;
    }

    /**
     * Formats the resource string with the ratio as its argument, e.g. 80 for the default.
     */
    private void updateBrightnessSummary(int newValue) {

        String summary = getResources().getString(R.string.setting_reduce_brightness_summary_format, newValue);
        brightnessRatioPref.setSummary(summary);
    }

    /**
     * Must run after initViews, since it uses the preference fields it sets. The network flag is
     * stored as int 1 or 0, so a missing key reads as 0 and the box starts unchecked; the ratio
     * defaults to 80.
     */
    private void loadPreferenceValues() {
        int _status = prefs.getInt("disconnect_network_enable", 0);
        if (_status == 1) disconnectNetworkPref.setChecked(true);
        else disconnectNetworkPref.setChecked(false);

        int ratio = prefs.getInt("reduce_brightness_ratio", 80);
        brightnessRatioPref.setValue(String.valueOf(ratio));
        // Registered here so later list choices reach onPreferenceChange.
        brightnessRatioPref.setOnPreferenceChangeListener(this);
        updateBrightnessSummary(ratio);

        // The align preference may be absent from the inflated layout, so every use of it is
        // null-checked.
        if (alignWakeUpAppsPref != null) {
            boolean isAlignWakeUpAppsEnable = powerSaverManager.isAlignWakeUpAppsEnabled();
            alignWakeUpAppsPref.setChecked(isAlignWakeUpAppsEnable);
            isAlignWakeUpInitialized();
            String description = getAlignWakeUpSummary();
            alignWakeUpAppsPref.setDescriptionText(description);
            alignWakeUpAppsPref.refresh();
            // This listener handles taps on the checkbox inside the row; taps on the row itself go
            // through onPreferenceTreeClick.
            alignWakeUpAppsPref.setOnClickListener(alignClickListener);
        }
    }

    /**
     * Reads a flag from a separate preference file; it is false when the context is not yet set or
     * the key was never written.
     */
    private boolean isAlignWakeUpInitialized() {
        boolean isInitialized = false;
        if (mContext != null) {
            SharedPreferences alignWakeUpInitializedPrefs =
                    mContext.getSharedPreferences("PowerSaverUltraInitialPref",
                    Context.MODE_MULTI_PROCESS);
            isInitialized = alignWakeUpInitializedPrefs
                    .getBoolean("align_wakeup_apps_is_initialized", false);
        }
        return isInitialized;
    }

    /**
     * Returns "" when the package has no launch intent or the intent does not resolve to an
     * activity.
     */
    private String getDeskClockLabel() {
        String deskClockLabel = "";
        if (mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.teltario.deskclock");

            ResolveInfo infoAll = intent == null ? null : pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infoAll != null) {
                deskClockLabel = (String)infoAll.activityInfo.loadLabel(pm);
            }
        }
        return deskClockLabel;
    }

    /**
     * Joins the resolved app labels with ", ": labels A, B and C give "A, B, C". A missing key, an
     * empty set or no resolvable entry gives "".
     */
    private String getAlignWakeUpSummary() {
        String description = "";
        String value = "";
        Set<String> pkgActSet = new HashSet<String>();
        ArrayList<String> appLabels = null;

        if (prefs != null) {
            // The empty set is passed as the default so a missing key still yields a non-null set.
            pkgActSet = prefs.getStringSet("align_wakeup_apps_package_activity_set",
                                pkgActSet);

            appLabels = resolveAppLabels(pkgActSet);
            StringBuffer appNames = new StringBuffer();
            int count = appLabels.size();
            for (int i = 0; i < count; i++) {
                appNames = appNames.append(appLabels.get(i));
                if (i < count - 1) appNames.append(", ");
            }
            value = appNames.toString();
        }
        if (value == "") description = "";
        else description = value;
        return description;
    }

    /**
     * The keys must match the preference XML; a preference of another type makes the cast throw.
     */
    private void initViews() {

        disconnectNetworkPref = (CheckBoxPreference)findPreference("key_disconnect_network_when_sleep");
        brightnessRatioPref = (ListPreference)findPreference("key_reduce_brightness_ratio");
        alignWakeUpAppsPref = (AlignWakeUpAppsPreference) findPreference("key_align_wakeup_app");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles the result of AlignWakeUpAppsSettingActivity, started with request code 10016. Only
     * RESULT_OK with data updates the row's description; a cancelled result leaves it unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String description = "";
        switch (requestCode) {
            case 10016:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        description = data.getStringExtra("summary");
                        if (alignWakeUpAppsPref != null) {
                            alignWakeUpAppsPref.setDescriptionText(description);
                            alignWakeUpAppsPref.refresh();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The order matters: the context is needed by the manager and prefs, the XML must be inflated
     * before initViews can find preferences, and initViews must run before loadPreferenceValues.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logging.log(TAG, "ModeSettings onCreate");
        super.onCreate(savedInstanceState);
        // The application context is kept because it outlives this fragment and its activity.
        mContext = getActivity().getApplicationContext();
        powerSaverManager = PowerSaverManager.getInstance(mContext);
        prefs = mContext.getSharedPreferences(
            "PowerSaverPref", Context.MODE_MULTI_PROCESS);
        addPreferencesFromResource(R.xml.ic_power_saver_mode_settings_pref);
        initViews();
        loadPreferenceValues();
    }

    @Override
    public void onDestroy() {
        Logging.log(TAG, "ModeSettings onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logging.log(TAG, "ModeSettings onPause");
        super.onPause();
        // Pairs with the registration in onResume, so the observer is only active while the screen
        // is in the foreground.
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    /**
     * Only the brightness key acts. The new value arrives as the String of the chosen list entry;
     * it is stored with setValue, parsed, shown in the summary and sent to the manager. A
     * non-numeric value is logged and the manager is not told. Returning false tells the framework
     * not to store the value itself, since setValue already did.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logging.log(TAG, "ModeSettings onPreferenceChange");
        String key = preference.getKey();
        if ("key_low_power_trigger_level".equals(key)) {
        } else if ("key_reduce_brightness_ratio".equals(key)) {
            try {
                brightnessRatioPref.setValue((String) newValue);
                int ratio = Integer.parseInt((String) newValue);
                updateBrightnessSummary(ratio);
                powerSaverManager.setBrightness(ratio);
            } catch (NumberFormatException e) {
                Logging.log(TAG, "could not persist brightness ratio setting" + e);
            }
        }
       return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Logging.log(TAG, "ModeSettings onPreferenceTreeClick");
        boolean handled = false;
        String key = preference.getKey();
        // The checkbox has already toggled when this runs, so isChecked gives the new state, saved
        // as 1 or 0 to match what loadPreferenceValues reads.
        if ("key_disconnect_network_when_sleep".equals(key)) {
            handled = true;
            int state = disconnectNetworkPref.isChecked() ? 1: 0;
            Logging.log(TAG, "mDisconnectNetworkWhenSleep = " + (state == 1));
            powerSaverManager.setDisconnectNetworkState(state);
        }
        else if ("key_align_wakeup_app".equals(key)) {
            handled = true;
            // The feature flag is turned off both here and in the checkbox listener.
            if (NFeatureHelper.hasFeature("extend_standby_nfeature")) {
                 NFeatureHelper.updateFeature(mContext, "extend_standby_nfeature", false);
            }
            if (alignWakeUpAppsPref != null) {
                alignWakeUpAppsPref.refresh();
            }
            Intent intent = new Intent(mContext, AlignWakeUpAppsSettingActivity.class);
            // The request code must match the case handled in onActivityResult.
            this.startActivityForResult(intent, 10016);
        }
        // Keys not handled above go to the superclass.
        if (!handled)
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        return handled;
    }

    @Override
    public void onResume() {
        Logging.log(TAG, "ModeSettings onResume");

        // The state is read before the observer is registered, so the observer only reacts to
        // changes after this point, compared against this value.
        modeEnabled = powerSaverManager.isServiceEnabled();
        if (modeEnabled) {
            getPreferenceScreen().setEnabled(true);
        } else {
            getPreferenceScreen().setEnabled(false);
        }
        super.onResume();
        getContentResolver().registerContentObserver(
                ServiceStateColumn.CONTENT_URI, true, contentObserver);
    }

    /**
     * Ignores any view that is not a CheckBox. The box has already toggled, so isChecked is the
     * new state. The manager is only updated, and broadcasts are only sent, while its service is
     * bound; broadcasts are also limited to mode 3.
     */
    private View.OnClickListener alignClickListener =
            new View.OnClickListener() {
        public void onClick(View view) {
            if (view == null) return;
            if (!(view instanceof CheckBox)) return;
            if (NFeatureHelper.hasFeature("extend_standby_nfeature")) {
                 NFeatureHelper.updateFeature(mContext, "extend_standby_nfeature", false);
            }
            CheckBox cb = (CheckBox) view;
            boolean isChecked = cb.isChecked();
            if (alignWakeUpAppsPref != null) {
                alignWakeUpAppsPref.setChecked(isChecked);
                alignWakeUpAppsPref.refresh();
            }

            if (powerSaverManager != null && powerSaverManager.isServiceBound()) {
                powerSaverManager.setAlignWakeUpAppsEnabled(isChecked);
            }

            if (mContext != null && powerSaverManager != null
                    && powerSaverManager.isServiceBound()) {
                int currentMode = powerSaverManager.getMode();
                Logging.log("PowerSaverService",
                        "align state listener : serviceMode = " + currentMode);
                if (currentMode == 3) {
                    // If align wake ups enabled, send the custom apps list
                    Intent alignIntent = new Intent(
                                        "action_alignwakeup_policy_changing");
                    if (isChecked) {
                        alignIntent.putExtra("key_alignwakeup_state", 1);
                        // The uid set is stored as strings and parsed with Integer.valueOf, so
                        // each entry must be a decimal uid.
                        Set<String> alignSet = new HashSet<String>();
                        SharedPreferences alignPrefs = mContext.getSharedPreferences(
                                "PowerSaverPref", Context.MODE_MULTI_PROCESS);
                        alignSet = alignPrefs.getStringSet(
                                "align_wakeup_apps_uid_set",
                                alignSet);
                        ArrayList uidList = new ArrayList();
                        if (alignSet != null) {
                            for (String uid : alignSet) {
                                uidList.add(Integer.valueOf(uid));
                            }
                        }
                        Logging.log("PowerSaverService",
                            "align state listener : isChecked = " + isChecked
                            + " ; send align list size = " + uidList.size());

                        // send custom ultra apps list
                        Intent alignConfigIntent = new Intent(
                                "action_set_up_custom_apps_in_powersaver");
                        // When enabling, this list broadcast is sent ahead of the state broadcast
                        // below.
                        alignConfigIntent.putIntegerArrayListExtra(
                                "key_ultra_app_list", uidList);
                        // Only receivers registered at runtime get it, and it is delivered at
                        // foreground priority; the state broadcast uses the same flags.
                        alignConfigIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY
                                | Intent.FLAG_RECEIVER_FOREGROUND);
                        mContext.sendBroadcastAsUser(alignConfigIntent, UserHandle.ALL);
                    } else {
                        Logging.log("PowerSaverService",
                            "align state listener : isChecked = " + isChecked);
                        // Disabling sends only state 0, with no app list.
                        alignIntent.putExtra("key_alignwakeup_state", 0);
                    }
                    alignIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY
                            | Intent.FLAG_RECEIVER_FOREGROUND);
                    mContext.sendBroadcastAsUser(alignIntent, UserHandle.ALL);
                } else {
                    Logging.log("PowerSaverService",
                        "align state listener : current mode isn't smart-saving mode");
                }
            }
        }
    };
}
