/*
 * Lists the trigger level entries and hands the value at the tapped position to
 * PowerSaverManager.setTriggerLevel.
 */
package com.teltario.powersaver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** Chooses the battery level at which the service switches to low-power mode (0: never). */
public class TriggerLevelDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private int[] levels;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Entries and values are parallel arrays: tapping the third entry stores levels[2], so
        // both arrays need the same length and order.
        levels = getResources().getIntArray(R.array.trigger_level_values);
        // Cancel has no listener and only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.trigger_level_title)
                .setItems(R.array.trigger_level_entries, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PowerSaverManager.getInstance(getActivity()).setTriggerLevel(levels[which]);
    }
}
