/*
 * Provides a checkbox preference row for one power-saver rule. Tapping the row flips the checked
 * state and reports the rule id and new state to an optional listener. A separate brightness area
 * opens a dialog for the rule and shows its configured brightness percentage. The settings flag
 * picks whether that area is shown.
 */
package com.teltario.powersaver.widget;

import android.app.FragmentManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.powersaver.BrightnessDialogFragment;
import com.teltario.powersaver.PowerSaverManager;
import com.teltario.powersaver.R;
import com.teltario.powersaver.SettingsPreferenceFragment;
import com.teltario.powersaver.data.ConfigData;
import com.teltario.powersaver.util.Logging;

public class CheckBoxAndSettingsPreference extends CheckBoxPreference {
    private boolean settingsVisible;
    private View toggleView;
    private int ruleId;
    private SettingsPreferenceFragment settingsFragment;
    private OnChangeListener changeListener;
    private LinearLayout brightnessLayout;
    private TextView brightnessText;
    PowerSaverManager powerSaverManager;

    /**
     * The fragment supplies both the context and the FragmentManager used later for the dialog, so
     * it must already be attached to an activity when this is constructed.
     */
    protected CheckBoxAndSettingsPreference(SettingsPreferenceFragment fragment, int ruleId,
            boolean settingsVisible, OnChangeListener changeListener) {
        super(fragment.getActivity());
        this.settingsFragment = fragment;
        this.ruleId = ruleId;
        this.settingsVisible = settingsVisible;
        this.changeListener = changeListener;
        this.powerSaverManager = PowerSaverManager.getInstance(fragment.getActivity());
    }

    protected void showBrightnessDialog(View view) {
        if(this.settingsFragment != null) {
            FragmentManager fragmentManage = settingsFragment.getFragmentManager();
            // The dialog is keyed by the rule id, so it edits the same rule whose brightness this
            // row shows.
            BrightnessDialogFragment.newInstance(this.ruleId).show(fragmentManage, "1");
        } else {
            Logging.loge("CheckBoxAndSettingsPreference", "Cannot invoke preference");
        }
    }

    /**
     * The state is inverted and persisted through setChecked before the listener is told, so a
     * listener reading the preference sees the new value.
     */
    protected void toggleChecked() {
        boolean flag = isChecked();
        boolean flag1 = false;
        if(!flag)
            flag1 = true;
        setChecked(flag1);
        Logging.logi("CheckBoxAndSettingsPreference", (new StringBuilder()).append("Rule state changed to ").append(flag1).toString());
        if(changeListener != null)
            changeListener.onRuleChanged(ruleId, flag1);
    }

    @Override
    protected void onBindView(View view){
        super.onBindView(view);
        toggleView = view.findViewById(R.id.lay_item);
        toggleView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleChecked();
                    }
                }
        );
        brightnessLayout = (LinearLayout) view.findViewById(R.id.lay_brightness);
        brightnessLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBrightnessDialog(v);
                    }
                }
        );
        // The brightness text is read from the rule's config on each bind, e.g. a level of 60
        // shows as " 60%".
        ConfigData configData = powerSaverManager.getConfig(ruleId);
        brightnessText = (TextView) view.findViewById(R.id.tv_brightness_val);
        brightnessText.setText(" " + configData.getBrightnessLevel() + "%");
        // INVISIBLE keeps the brightness views' space in the layout, so rows with and without
        // settings keep the same shape.
        if(!settingsVisible){
            brightnessLayout.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.lay_brightness_handle).setVisibility(View.INVISIBLE);
        }
        else{
            brightnessLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.lay_brightness_handle).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the rule id and its new checked state after each toggle done through the row.
     */
    public static interface OnChangeListener
    {
        public abstract void onRuleChanged(int ruleId, boolean value);
    }
}
