/*
 * A frame layout holding one hint text view, which can animate itself out of sight.
 */
package com.teltario.commonui.syncprogress;

import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

class SyncProgressTracker$HintText extends FrameLayout
{
	private static final int[] BACKGROUND_ATTRS = { 16842964 };
	private TextView textView;
	private int shownState;
	private Interpolator interpolator;
	private Runnable hideRunnable;

	final void hide()
	{
		// This does nothing unless the hint is shown. Otherwise the text slides up by its own
		// height, the frame fades out over 200ms, and hideRunnable runs after the same delay. The
		// state is reset so that repeated calls are no-ops.
		if (this.shownState != 0)
		{
			this.textView.animate()
					.y(-this.textView.getHeight())
					.setInterpolator(this.interpolator)
					.setDuration(200)
					.start();
			animate().alpha(0).setDuration(200);
			postDelayed(this.hideRunnable, 200);
			this.shownState = 0;
		}
	}

	protected SyncProgressTracker$HintText()
	{
		super(null);
	}
}
