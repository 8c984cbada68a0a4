/*
 * Holds the progress bars and a hint view that is added to a separate window above the app's
 * window. It keeps that window's placement and the hint size in step with the current display and
 * configuration.
 */
package com.teltario.commonui.syncprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

public final class SyncProgressTracker
{
	private Context mContext;
	private Window mWindow;
	private WindowManager mWindowManager;
	private float hintHeight;
	private float mDensity;

	ProgressBar progressBar;
	ButteryProgressBar butteryBar;
	private boolean isShowing;
	private SyncProgressTracker$HintText hintText;

	/**
	 * The hint window fills the width and takes its height from a theme dimension, which is 0 if
	 * that dimension is missing. Its y position is set to the top of the window's visible display
	 * frame.
	 */
	private WindowManager.LayoutParams createLayoutParams()
	{
		Rect displayFrame = new Rect();
		this.mWindow.getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		int top = displayFrame.top;
		TypedArray ta = this.mContext.obtainStyledAttributes(new int[]{16843499});
		int actionBarHeight = ta.getDimensionPixelSize(0, 0);
		ta.recycle();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, actionBarHeight, 1000, 8, -3);
		params.gravity = 48;
		params.x = 0;
		params.y = top;
		return params;
	}

	public void updateMetrics()
	{
		DisplayMetrics metrics = this.mContext.getResources().getDisplayMetrics();
		this.mDensity = metrics.density;
		// The hint height, in dp, is a third of the screen height divided by 1.1 and clamped to
		// the range 50 to 300; for example, 1920px at density 3 gives 640dp and a height of about
		// 193.9.
		this.hintHeight = Math.max(Math.min(metrics.heightPixels / this.mDensity / 3.3F, 300), 50);
	}

	void updateLayoutParams()
	{
		// The window is updated only while the hint is showing, so calls made before it is shown
		// or after it is removed do nothing.
		if (isShowing)
			mWindowManager.updateViewLayout(hintText, createLayoutParams());
	}

	protected void removeHintView()
	{
		if (isShowing)
		{
			// The flag is cleared first, so a second call does not try to remove the view again.
			isShowing = false;
			mWindowManager.removeViewImmediate(hintText);
		}
	}
}
