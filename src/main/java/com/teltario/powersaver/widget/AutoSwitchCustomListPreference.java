/*
 * List preference that shows a caller-set description in its own summary view in place of the
 * standard summary. setDescription only stores the text, and onBindView writes it into the view
 * when the row is bound. Layouts without that view are skipped.
 */
package com.teltario.powersaver.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltario.powersaver.R;

public class AutoSwitchCustomListPreference extends ListPreference {

    private TextView summaryView;
    private String description;

    public AutoSwitchCustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        summaryView = (TextView) view.findViewById(R.id.power_saver_auto_switch_list_preference_summary);
        if(summaryView != null) {
            summaryView.setText(description);
        }
    }

    /**
     * Takes effect at the next bind; a row already on screen keeps its old text until then.
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
