package com.teltario.commonui.datetimepicker.time;

/**
 * The view a time is picked on, handed to OnTimeSetListener. TimePickerDialog shows the platform's
 * time picker instead, so it hands null.
 */
public class RadialPickerLayout {
}
