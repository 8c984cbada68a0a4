package com.teltario.powersaver;

import android.app.Fragment;

/** The battery history page; PowerSaverSettings only keeps a reference to one. */
public class HistoryChartFragment extends Fragment {
}
