/*
 * Inflates the smart-switch layout and routes its three entries to one SmartSwitchListener bound
 * to the parent fragment.
 */
package com.teltario.powersaver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The smart-switch page of the main screen: the battery modes, trigger level and auto switch
 * entries, handled by PowerSavingFragment$SmartSwitchListener.
 */
public class SmartSwitchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_switch, container, false);
        PowerSavingFragment$SmartSwitchListener listener = new PowerSavingFragment$SmartSwitchListener();
        // The page must be a child of PowerSavingFragment; the listener uses that fragment to
        // start activities and show the trigger level dialog.
        listener.fragment = (PowerSavingFragment) getParentFragment();
        view.findViewById(R.id.card_super_ultra).setOnClickListener(listener);
        view.findViewById(R.id.card_ultra).setOnClickListener(listener);
        view.findViewById(R.id.card_smart).setOnClickListener(listener);
        return view;
    }
}
