/*
 * Draws an indeterminate progress bar as a row of rectangles, with a faint gradient shadow beneath
 * them. The rectangles are positioned by a repeating animator that runs from 1 to 2. On a layout
 * change, the view width sets the animation duration and the number of rectangles. A visibility
 * change starts or cancels the animator, and each animation frame triggers a redraw through the
 * update listener. An optional tracker is told about configuration changes and about the view
 * leaving its window.
 */
package com.teltario.commonui.syncprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.commonui.R;

public class ButteryProgressBar extends View
{
  private final int barHeight;
  private int barColor;
  private final ValueAnimator animator;
  private GradientDrawable gradient;
  private final Paint mPaint = new Paint();
  private final int detentWidth;
  private int detentCount;
  private final float mDensity;
  private SyncProgressTracker tracker;

  public ButteryProgressBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mDensity = context.getResources().getDisplayMetrics().density;

    // Default values are a color of holo_blue_light, a height of 4dp and a detent width of 3dp,
    // each rounded to whole pixels; the typed array is recycled in the finally block even if a
    // read throws.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButteryProgressBar);
    try
    {
      this.barColor = a.getColor(R.styleable.ButteryProgressBar_barColor,
              context.getResources().getColor(android.R.color.holo_blue_light));
      this.barHeight = a.getDimensionPixelSize(R.styleable.ButteryProgressBar_barHeight, 
              (int)Math.round(mDensity * 4));
      this.detentWidth = a.getDimensionPixelSize(R.styleable.ButteryProgressBar_detentWidth,
              (int)Math.round(mDensity * 3));
    }
    finally
    {
      a.recycle();
    }
    this.animator = new ValueAnimator();
    this.animator.setFloatValues(1, 2);
    // A repeat count of -1 means the animation repeats without end, so the animator runs until
    // stop() cancels it.
    this.animator.setRepeatCount(-1);
    this.animator.setInterpolator(new ButteryProgressBar$ExponentialInterpolator());
    this.animator.addUpdateListener(new ButteryProgressBar$1(this));
    this.mPaint.setColor(this.barColor);
    // Shadow below the bar: bar color with a fixed low alpha, fading to transparent
    this.gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
            new int[] { barColor & 0xffffff | 0x22000000, 0 });
  }

  public ButteryProgressBar(Context context)
  {
    this(context, null);
  }

  private void start()
  {
    if (this.animator != null)
      this.animator.start();
  }

  private void stop()
  {
    if (this.animator != null)
      this.animator.cancel();
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig)
  {
    // The tracker is optional, and when it is set it refreshes its window layout and display
    // metrics before the superclass handles the change.
    if (tracker != null)
    {
      tracker.updateLayoutParams();
      tracker.updateMetrics();
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // The animator is cancelled so that it stops invalidating a detached view, and any hint window
    // the tracker is showing is removed.
    stop();
    if (tracker != null)
      tracker.removeHintView();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Nothing is drawn unless the animator is running; detentCount stays 0 until the first changed
    // layout, so the loop below does no work before then.
    if (this.animator.isStarted())
    {
      this.gradient.draw(canvas);
      float interpolatedValue = (float) this.animator.getAnimatedValue();
      int width = getWidth();
      // Because subtraction binds tighter than the shift, this is width >> (detentCount - 1); for
      // example, a width of 1080 with 5 detents gives an offset of 67.
      int offset = width >> this.detentCount - 1;
      int i = 0;
      for(;i < this.detentCount; i++)
      {
        // Each rectangle starts at value * width / 2^(i+1). For i > 0 it ends at twice its start,
        // so the rectangles halve in size toward the left. For example, with a width of 1080 and a
        // value of 1.5, rectangle 0 runs from 810 to 1147 and rectangle 1 runs from 405 to 810,
        // before each is shifted by the offset and a detentWidth gap.
        float left = interpolatedValue * (width >> i + 1);
        float right = (i == 0) ? (width + offset) : (2 * left);
        canvas.drawRect(left + detentWidth - offset, 0, right - offset, barHeight, mPaint);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    if (changed)
    {
      int width = getWidth();
      // The shadow starts just below the bar and stops barHeight pixels above the bottom of the
      // view.
      this.gradient.setBounds(0, this.barHeight, width, getHeight() - this.barHeight);
      // Scale animation duration and segment count with the view width (in 300dp units)
      float multiplier = width / this.mDensity / 300;
      
      // For example, a width of 1080px at density 3 is 360dp, which gives a multiplier of 1.2, a
      // duration of 530ms and a detent count of (int) 5.1, which is 5.
      this.animator.setDuration((int) (500 * (1 + 0.3F * (multiplier - 1))));
      this.detentCount = (int) (5 * (1 + 0.1F * (multiplier - 1)));
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility)
  {
    super.onVisibilityChanged(changedView, visibility);
    // The animation runs only while the view reports that it is visible.
    if (visibility == View.VISIBLE)
      start();
    else
      stop();
  }
}
