/*
 * Wraps the platform's time picker dialog in a DialogFragment and turns its callback into this
 * package's OnTimeSetListener. newInstance stores the listener and the starting time,
 * onCreateDialog opens the platform dialog with this fragment as its listener, and onTimeSet
 * forwards the chosen hour and minute.
 */
package com.teltario.commonui.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

/** A dialog that shows the platform's time picker and hands the chosen time to its listener. */
public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(), this, hourOfDay, minute, is24HourMode);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The view passed on is always null, and listener must have been set through newInstance.
        listener.onTimeSet(null, hourOfDay, minute);
    }
}
