/*
 * Animator listener that, when an animation ends, sets both of the tracker's progress bars to GONE
 * so that they leave the layout.
 */
package com.teltario.commonui.syncprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class SyncProgressTracker$1 extends AnimatorListenerAdapter
{
	SyncProgressTracker tracker;

	@Override
	public void onAnimationEnd(Animator animation)
	{
		tracker.butteryBar.setVisibility(View.GONE);
		tracker.progressBar.setVisibility(View.GONE);
	}
}
