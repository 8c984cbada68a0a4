/*
 * Shows an app row as a preference whose layout holds a checkbox, a summary text and a standby
 * icon. setChecked, setDescriptionText and setOnClickListener only store values in fields.
 * onBindView copies those values into whichever of the three views the layout contains, each time
 * the row is bound. refresh calls notifyChanged so that a stored change reaches a row that is
 * already on screen.
 */
package com.teltario.powersaver.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.powersaver.R;
import com.teltario.powersaver.util.NFeatureHelper;

public class AlignWakeUpAppsPreference extends Preference {

    private TextView summaryView;
    private CheckBox checkBox;
    private String description;
    /**
     * Only setChecked changes this field; a click on the box does not, so the listener must call
     * setChecked or the next bind puts back the old state.
     */
    private boolean checked = false;
    private View.OnClickListener mListener;
    private ImageView standbyIcon;

    public AlignWakeUpAppsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescriptionText(String desc) {
        this.description = desc;
    }

    public void refresh() {
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Views are looked up again on every bind, and any id the layout lacks is skipped rather
        // than causing a failure.
        checkBox = (CheckBox) view.findViewById(R.id.checkbox_of_app);
        if(checkBox != null) {
            checkBox.setOnClickListener(mListener);
            checkBox.setChecked(checked);
        }

        summaryView = (TextView) view.findViewById(R.id.summary_of_title);
        if(summaryView != null) {
            summaryView.setText(description);
        }

        standbyIcon = (ImageView) view.findViewById(R.id.power_saver_standby_icon);
        if (standbyIcon != null) {
            // The icon keeps its space but is only shown when the extended standby feature exists
            if (NFeatureHelper.hasFeature("extend_standby_nfeature")) {
                standbyIcon.setVisibility(View.VISIBLE);
            } else {
                standbyIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
