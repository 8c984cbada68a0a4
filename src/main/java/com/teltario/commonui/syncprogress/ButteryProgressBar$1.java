/*
 * Update listener that asks the progress bar to redraw on every animation frame, so that onDraw
 * reads the animator's latest value.
 */
package com.teltario.commonui.syncprogress;

import android.animation.ValueAnimator;

/**
 * Keeps a reference to the bar so that each update can invalidate it.
 */
class ButteryProgressBar$1 implements ValueAnimator.AnimatorUpdateListener
{
  final ButteryProgressBar bar;
  
  ButteryProgressBar$1(ButteryProgressBar progressBar)
  {
    this.bar = progressBar;
  }
  
  @Override
  public void onAnimationUpdate(ValueAnimator valueAnimator)
  {
    this.bar.invalidate();
  }
}
