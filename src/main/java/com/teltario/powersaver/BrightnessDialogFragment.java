/*
 * Shows a single-choice dialog of brightness levels for one rule, whose id travels in the fragment
 * arguments set by newInstance. onCreateDialog reads the rule's stored level from
 * PowerSaverManager, picks a title by rule id and pre-checks the matching percentage entry.
 * onClick maps the tapped index back to a number, logs it and closes the dialog. brightnessOptions
 * is filled in onCreateDialog and read in onClick, so it must exist before any click arrives.
 */
package com.teltario.powersaver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.powersaver.util.Logging;

import java.util.Arrays;
import java.util.List;

public class BrightnessDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {
	
	PowerSaverManager powerSaverManager;
	public static String ARG_RULE_ID = "ruleid";
	
	List brightnessOptions;

	/**
	 * Static factory that keeps the rule id in the arguments Bundle, so the id survives fragment
	 * recreation.
	 */
	public static BrightnessDialogFragment newInstance(int id) {
		BrightnessDialogFragment frag = new BrightnessDialogFragment();
		Bundle args = new Bundle();
		
		args.putInt(ARG_RULE_ID, id);
		
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Falls back to 9 when the argument is absent. which indexes brightnessOptions because the
		// list and the dialog items come from the same brightness_levels array; an entry "40%"
		// becomes 40 once the percent sign is stripped.
		int ruleId = getArguments().getInt(ARG_RULE_ID, 9);	
		// brightness option ---> which
		String brightness = (String) brightnessOptions.get(which);
		brightness = brightness.replace("%", "");

		Logging.logv("PowerSaverManager", "ruleId:" + ruleId + " (brightness=" +
				Integer.parseInt(brightness) + ")");
		this.dismissAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		powerSaverManager = PowerSaverManager.getInstance(getActivity());
		int ruleId = getArguments().getInt(ARG_RULE_ID, 9);
        
		// Brightness level options
        brightnessOptions = Arrays.asList(getResources().getStringArray(R.array.brightness_levels));
        
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View view = inflater.inflate(R.layout.item_brightness_dialog, null); 
        
        TextView dialogTitle = (TextView) view.findViewById(R.id.modeName); 
        if (ruleId == 4)
        	dialogTitle.setText(R.string.type_smart_working_title);
        else if (ruleId == 5)
        	dialogTitle.setText(R.string.type_smart_home_title);
        else if (ruleId == 11)
        	dialogTitle.setText(R.string.type_smart_pause_title);
        else if (ruleId == 3)
        	dialogTitle.setText(R.string.battery_saver_idle_title);
        else
        	dialogTitle.setText(R.string.brightness_dialog_title);
        
        TextView dialogDesc = (TextView) view.findViewById(R.id.modeSummary); 

    	// Default shown when the rule's config cannot be read; on failure dismiss is requested,
    	// but the description below is still built with 60%.
    	int brightnessLevel = 60;
    	try {
    		brightnessLevel = powerSaverManager.getConfig(ruleId).getBrightnessLevel();
    	} catch (Exception me) {
    		dismiss();
    	}
        dialogDesc.setText(getResources().getString(R.string.brightness_dialog_desc, brightnessLevel + "%"));
        dialogDesc.setEnabled(false);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(view);
        // The checked index comes from matching the level plus "%" against the option strings, so
        // 60 selects "60%". A level with no matching entry gives -1, which leaves no item checked.
        builder.setSingleChoiceItems(R.array.brightness_levels, 
        		brightnessOptions.indexOf(brightnessLevel + "%"), this);

        // Create the AlertDialog object and return it
        return builder.create();
	}
}
