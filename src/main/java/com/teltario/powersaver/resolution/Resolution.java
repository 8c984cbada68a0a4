/*
 * Maps the configuration's smallest screen width in dp to one of three size levels. init must
 * receive a Context before getScreenSizeLevel runs, because that method reads the Context from a
 * static field.
 */
package com.teltario.powersaver.resolution;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

public class Resolution {

	private static Display mDisplay = null;
	private static Context context = null;
	
	public static int SCREEN_SIZE_SMALL = 0; 
	public static int SCREEN_SIZE_NORMAL = 1; 
	public static int SCREEN_SIZE_LARGE = 2;
	
	/**
	 * The checks run in order: exactly 540 is small, 720 or more is large, 400 or less is small,
	 * and anything else is normal. So 600 gives normal and 540 gives small.
	 */
	public static int getScreenSizeLevel() {
		Configuration config = context.getResources().getConfiguration();
		int smallestWidthDp = config.smallestScreenWidthDp;
		if(smallestWidthDp == 540) {
			return SCREEN_SIZE_SMALL;
		}
		if(smallestWidthDp >= 720) {
			return SCREEN_SIZE_LARGE;
		}
		if(smallestWidthDp <= 400) {
			return SCREEN_SIZE_SMALL;
		}
		
		return SCREEN_SIZE_NORMAL;
	}
	
	public static void init(Context c) {
		mDisplay = ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		context = c;
	}
}
