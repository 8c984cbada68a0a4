package com.teltario.powersaver;

/** The host of ListAllModesFragment, told the mode the cards switched to. */
public interface ListAllModesFragment$IAllModesCallback {
    void updateModeTitle(int id);
}
