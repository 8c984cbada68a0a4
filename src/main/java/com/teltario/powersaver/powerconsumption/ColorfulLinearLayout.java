/*
 * Vertical LinearLayout that turns the window's bottom system inset into its own bottom margin
 * when the window uses stable layout, and gives up the margin otherwise.
 */
package com.teltario.powersaver.powerconsumption;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ColorfulLinearLayout extends LinearLayout {
    private int lastBottomInset;

    public ColorfulLinearLayout(Context context) {
        super(context);
    }

    public ColorfulLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorfulLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Insets are consumed only under SYSTEM_UI_FLAG_LAYOUT_STABLE; otherwise the stored margin
        // resets to 0 and false is returned.
        final boolean consume = (getWindowSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0;
        final int lastValue = lastBottomInset;
        if (consume == false) {
            lastBottomInset = 0;
        } else {
            lastBottomInset = insets.bottom;
        }
        // Relayout is requested only when the margin changes; the cast needs MarginLayoutParams.
        if (lastBottomInset != lastValue) {
            MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
            lp.bottomMargin = lastBottomInset;
            requestLayout();
        }
        return consume;
    }
}
