/*
 * A custom View that draws a list of battery levels as one polyline stretched across its full
 * width. setBatteryStats swaps in the level list and asks for a redraw, and onDraw maps each level
 * to a point.
 */
package com.teltario.powersaver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.os.BatteryStatsImpl;

import java.util.List;

/** Draws the battery level history of the statistics it is given, 0 to 100% bottom to top. */
public class BatteryHistoryChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Integer> levels;

    public BatteryHistoryChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.accent_material_light));
    }

    public void setBatteryStats(BatteryStatsImpl stats) {
        levels = stats != null ? stats.levelHistory : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One point makes no line, so nothing is drawn for fewer than two levels.
        if (levels == null || levels.size() < 2) {
            return;
        }
        // The first point sits at x 0 and the last at the right edge: 4 levels on a 300 px wide
        // view give a step of 100.
        float step = (float) getWidth() / (levels.size() - 1);
        Path path = new Path();
        for (int i = 0; i < levels.size(); i++) {
            // Level 75 on a 200 px high view gives y = 200 * 25 / 100 = 50.
            float y = getHeight() * (100 - levels.get(i)) / 100f;
            if (i == 0) {
                path.moveTo(0, y);
            } else {
                path.lineTo(i * step, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
