/*
 * Hosts ListAllModesFragment full screen and passes itself as the fragment's callback.
 */
package com.teltario.powersaver;

import android.app.Activity;
import android.os.Bundle;

/** Lists all the battery modes: ListAllModesFragment on its own screen. */
public class ListAllModesActivity extends Activity implements ListAllModesFragment.IAllModesCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment, so a new one is added
        // only on the first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ListAllModesFragment(this)).commit();
        }
    }

    /** The checked card already shows the mode; this screen has no mode title of its own. */
    @Override
    public void updateModeTitle(int id) {
    }
}
