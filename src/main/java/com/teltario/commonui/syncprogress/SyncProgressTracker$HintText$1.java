/*
 * Runnable that hides the hint text it refers to when it runs.
 */
package com.teltario.commonui.syncprogress;

class SyncProgressTracker$HintText$1 implements Runnable
{
	SyncProgressTracker$HintText hintText;

	@Override
	public void run()
	{
		hintText.hide();
	}
}
