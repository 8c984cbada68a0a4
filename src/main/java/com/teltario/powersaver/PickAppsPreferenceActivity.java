/*
 * A preference activity that only sets orientation and handles the home button: large screens may
 * rotate freely, others are held in portrait.
 */
package com.teltario.powersaver;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.teltario.powersaver.resolution.Resolution;

public class PickAppsPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The action-bar home button acts like the back button; other items go to the
            // superclass.
            case android.R.id.home:
                super.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
