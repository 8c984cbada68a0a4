/*
 * An empty fragment that adds no view and no behavior.
 */
package com.teltario.powersaver;

import android.app.Fragment;

public class DoNothing extends Fragment {
}
