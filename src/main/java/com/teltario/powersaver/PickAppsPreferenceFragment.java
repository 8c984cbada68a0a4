/*
 * Shows one "pick apps" preference whose title and summary come from subclasses. onCreate stores
 * the application context and the shared preferences, then calls initPreferences and updateSummary
 * in that order, because the summary is written onto the preference that initPreferences looks up.
 * When the subclass reports it is not initialized, the summary falls back to the label of the
 * clock package's launcher activity. loadAppLabels turns stored "package/activity" ids into
 * display labels for subclasses to use.
 */
package com.teltario.powersaver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Set;

public abstract class PickAppsPreferenceFragment extends PreferenceFragment
{
	protected Preference pickAppPreference;
	protected SharedPreferences powerSaverPrefs;
	protected Context mContext;
	
	protected final String listSeparator = ", ";
	protected final String pickAppKey = "key_pick_app_setting";
	
	protected abstract String getInitializedSummary();
	protected abstract boolean isInitialized();
	protected abstract String getPreferenceTitle();
	
	/**
	 * Each id is split at its first "/", so "pkg.a/pkg.a.Main" becomes package "pkg.a" and
	 * activity "pkg.a.Main", and is resolved as an explicit component. Ids that don't resolve are
	 * dropped, so the list can be shorter than the set. A null set gives an empty list, and an id
	 * with no "/" makes substring throw.
	 */
	protected ArrayList<String> loadAppLabels(Set<String> ids) {
		final ArrayList<String> appLabels = new ArrayList<String>();
		
		if (ids != null) {
			final PackageManager packageManager = getActivity().getPackageManager();
			
			for (String id : ids) {
				final int idx = id.indexOf("/");
				final String packageName = id.substring(0, idx);
				final String actvName = id.substring(idx+1);
								
				final Intent intent = new Intent();
				final ComponentName cn = new ComponentName(packageName, actvName);
				intent.setComponent(cn);
				
				final ResolveInfo appInfo = packageManager.resolveActivity(intent, 0);
				if (appInfo != null) {
					final String label = appInfo.activityInfo.loadLabel(packageManager).toString();
					appLabels.add(label);
				}
			}
		}
		
		return appLabels;
	}
	
	/**
	 * Must run before updateSummary, since setSummaryText writes onto the preference found here.
	 */
	protected void initPreferences() {
		addPreferencesFromResource(R.xml.pick_apps_preference);
		
		pickAppPreference = findPreference(pickAppKey);
		pickAppPreference.setTitle(getPreferenceTitle());
	}
	
	protected void updateSummary() {
		final String summaryText;
		
		if (!isInitialized()) {
			summaryText = getDefaultSummary();
		}
		else {
			setSummaryText(getInitializedSummary());
			return ;
		}
		
		setSummaryText(summaryText);
	}
	
	/**
	 * Returns "" while mContext is still null (before onCreate) or when the clock package has no
	 * launch intent or doesn't resolve.
	 */
	protected String getDefaultSummary() {		
		String summary = "";

		if (mContext != null) {
			final PackageManager packageManager = mContext.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage("com.teltario.deskclock");
			final ResolveInfo appInfo = intent == null ? null : packageManager.resolveActivity(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (appInfo != null) {
				summary = appInfo.activityInfo.loadLabel(packageManager).toString();
			}
		}
		
		return summary;
	}
	
	/**
	 * Null and empty text both become "", so the preference never gets a null summary.
	 */
	protected void setSummaryText(String summaryText) {
		if (summaryText == null || summaryText.length() <= 0) {
			summaryText = "";
		}
		
		pickAppPreference.setSummary(summaryText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// mContext has to be set before updateSummary, because getDefaultSummary reads it.
		mContext = getActivity().getApplicationContext();
		powerSaverPrefs = mContext.getSharedPreferences(
				"PowerSaverPref", Context.MODE_MULTI_PROCESS);
		
		initPreferences();
		updateSummary();
	}
}
