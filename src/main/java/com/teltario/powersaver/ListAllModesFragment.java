/*
 * Builds the all-modes page and decides who handles its taps: when the host is
 * PowerSavingFragment, a ModeCardListener takes the cards and customize buttons; otherwise this
 * fragment's onClick switches the mode through PowerSaverManager. Every resume reads the current
 * mode from the manager, polling until its service is bound. The mode is then marked either
 * through the toggles or through the host's card highlight.
 */
package com.teltario.powersaver;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/**
 * The all-modes page: the cards of super saving (mode 1), normal (mode 2) and power saving
 * (mode 3), each with its toggle, and the two customize buttons. On the main screen the cards go
 * to PowerSavingFragment$ModeCardListener; elsewhere a card switches the mode itself and tells the
 * host through IAllModesCallback.
 */
public class ListAllModesFragment extends Fragment implements View.OnClickListener {
    /**
     * Position i holds the card of mode i + 1; onClick and showMode both rely on this order.
     */
    private static final int[] CARDS = {R.id.card_super_ultra, R.id.card_ultra, R.id.card_smart};
    /**
     * Position i holds the toggle checked for mode i + 1, e.g. mode 2 checks smart_toggle.
     */
    private static final int[] TOGGLES = {R.id.ultra_toggle, R.id.smart_toggle, R.id.performance_toggle};
    private IAllModesCallback callback;

    /** The host of ListAllModesFragment, told the mode the cards switched to. */
    public interface IAllModesCallback {
        void updateModeTitle(int id);
    }

    /** The host restores the page through this one: the page then finds its callback itself. */
    public ListAllModesFragment() {
    }

    public ListAllModesFragment(IAllModesCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (callback == null) {
            // Its parent fragment on the main screen, its activity in ListAllModesActivity.
            callback = getParentFragment() instanceof IAllModesCallback
                    ? (IAllModesCallback) getParentFragment()
                    : (IAllModesCallback) getActivity();
        }
        View view = inflater.inflate(R.layout.list_all_modes, container, false);
        View.OnClickListener listener = this;
        // Outside the main screen the customize buttons get no listener.
        if (callback instanceof PowerSavingFragment) {
            PowerSavingFragment$ModeCardListener buttons = new PowerSavingFragment$ModeCardListener();
            buttons.fragment = (PowerSavingFragment) callback;
            listener = buttons;
            view.findViewById(R.id.iv_ultra_apps_customize).setOnClickListener(buttons);
            view.findViewById(R.id.tv_customize_mode).setOnClickListener(buttons);
        }
        for (int card : CARDS) {
            view.findViewById(card).setOnClickListener(listener);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showMode();
    }

    /** The service's mode on the cards; until the manager is bound it tries again every 100 ms. */
    private void showMode() {
        PowerSaverManager manager = PowerSaverManager.getInstance(getActivity());
        if (!manager.isServiceBound()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A paused page stops polling, and the next onResume starts it again.
                    if (isResumed()) {
                        showMode();
                    }
                }
            }, 100);
            return;
        }
        int mode = manager.getMode();
        // Off the main screen only the toggles show the mode. On it, mode 3 highlights CARDS[2],
        // card_smart, and a mode outside 1 to 3, such as 0, falls back to card_ultra.
        if (!(callback instanceof PowerSavingFragment)) {
            checkToggle(mode);
        } else {
            // The main screen shows the mode the way a tap does: mode 1, 2 or 3 by its card.
            ((PowerSavingFragment) callback).setModeButtonChecked(mode >= 1 && mode <= 3 ? CARDS[mode - 1] : R.id.card_ultra);
        }
    }

    /** A card outside the main screen: mode 1, 2 or 3 by its place. */
    @Override
    public void onClick(View card) {
        for (int i = 0; i < CARDS.length; i++) {
            // The toggles and the host are updated only when setMode reports success; a failed
            // switch leaves the page unchanged.
            if (CARDS[i] == card.getId() && PowerSaverManager.getInstance(getActivity()).setMode(i + 1)) {
                checkToggle(i + 1);
                callback.updateModeTitle(i + 1);
            }
        }
    }

    private void checkToggle(int mode) {
        // Exactly one toggle ends checked for modes 1 to 3, and any other mode unchecks all three.
        for (int i = 0; i < TOGGLES.length; i++) {
            ((CompoundButton) getView().findViewById(TOGGLES[i])).setChecked(i + 1 == mode);
        }
    }
}
