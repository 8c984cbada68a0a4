/*
 * Runnable that takes the hint text out of the layout by setting it to GONE.
 */
package com.teltario.commonui.syncprogress;

import android.view.View;

class SyncProgressTracker$HintText$2 implements Runnable
{
	SyncProgressTracker$HintText hintText;

	@Override
	public void run()
	{
		this.hintText.setVisibility(View.GONE);
	}
}
