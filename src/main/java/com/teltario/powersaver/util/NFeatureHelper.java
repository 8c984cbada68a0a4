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
	 * Null context or package is ignored. A true isForeground changes nothing here.
	 */
	public static void updateFeature(Context context, String pkg, boolean isForeground){
		if(context == null || pkg == null) return;
		
		PowerSaverManager mPowerSaverManager = PowerSaverManager.getInstance(context);

		if (!isForeground) {
			features.remove(pkg);
			// The whole remaining set is sent each time, even when pkg was not in it.
			mPowerSaverManager.setNPlusHighlightApps(features.toArray(new String[features.size()]));
		}
	}
	
}
