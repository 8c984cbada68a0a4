/*
 * Hosts the PerformanceDetails fragment full-screen and handles the home button by going back.
 * Large screens may rotate freely; other screens are held in portrait.
 */
package com.teltario.powersaver;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.teltario.powersaver.resolution.Resolution;

public class PerformanceDetailsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the fragment only on first creation; on recreation the fragment manager restores
        // the existing one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(
                    android.R.id.content, new PerformanceDetails()).commit();
        }
        if (Resolution.getScreenSizeLevel() == Resolution.SCREEN_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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
