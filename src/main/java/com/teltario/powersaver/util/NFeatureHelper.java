package com.teltario.powersaver.util;

import android.content.Context;

import com.teltario.powersaver.PowerSaverManager;

import java.util.HashSet;
import java.util.Set;

public class NFeatureHelper {

	private static Set<String> features = new HashSet<String>();
	
	public static boolean hasFeature(String pkg) {
		return features.contains(pkg);
	}
	
	/**
	 * Null context or package is ignored. A true isForeground adds pkg, a false one removes it.
	 */
	public static void updateFeature(Context context, String pkg, boolean isForeground){
		if(context == null || pkg == null) return;
		
		PowerSaverManager mPowerSaverManager = PowerSaverManager.getInstance(context);

		if (!isForeground) {
			features.remove(pkg);
		} else {
			features.add(pkg);
		}
		// The whole set is sent each time, even when it did not change.
		mPowerSaverManager.setNPlusHighlightApps(features.toArray(new String[features.size()]));
	}
	
}
