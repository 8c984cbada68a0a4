/*
 * Preference row that writes a stored description into its summary_of_title view each time the row
 * is bound.
 */
package com.teltario.powersaver.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltario.powersaver.R;

public class AlignWakeUpAppsPreferenceNew extends Preference {

    private TextView descriptionView;
    /**
     * Static, so setDescriptionText on any instance changes the text that every instance shows on
     * its next bind.
     */
    private static String description = "";

    public AlignWakeUpAppsPreferenceNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescriptionText(String desc) {
        this.description = desc;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The layout must contain summary_of_title; with no null check, binding without that view
        // throws.
        descriptionView = (TextView) view.findViewById(R.id.summary_of_title);
        descriptionView.setText(description);
    }

}
