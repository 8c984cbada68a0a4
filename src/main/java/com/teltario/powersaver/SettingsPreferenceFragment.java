/*
 * Base of the settings screens; getContentResolver goes through the host activity, so it works
 * only while the fragment is attached.
 */
package com.teltario.powersaver;

import android.content.ContentResolver;
import android.preference.PreferenceFragment;

/** Base of the app's settings screens. */
public class SettingsPreferenceFragment extends PreferenceFragment {

    protected ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }
}
