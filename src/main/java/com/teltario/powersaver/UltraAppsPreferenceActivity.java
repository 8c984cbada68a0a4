/*
 * Reuses PickAppsSettingActivity's app list for ultra apps and hides the rest of its screen.
 * saveSelection stores names and uids through PowerSaverManager, and saveSelectedIds pushes the
 * uids at once when mode 1 is running. The shared initialized flag switches the picker into
 * preselection mode.
 */
package com.teltario.powersaver;

import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.View;

import java.util.ArrayList;

/**
 * The picker of the apps allowed in super saving mode: the launcher apps, each with a switch. The
 * choice is stored through PowerSaverManager.setUltraApps; the service sends it when it enters
 * mode 1.
 */
public class UltraAppsPreferenceActivity extends PickAppsSettingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the app list shows here, not the customized mode's settings.
        getPreferenceScreen().removeAll();
        // Items, list and title are enabled and shown outright, whatever the base class set.
        pickAppsAdapter.setItemsEnabled(true);
        View list = findViewById(R.id.pick_apps_list);
        list.setEnabled(true);
        list.setVisibility(View.VISIBLE);
        findViewById(R.id.page_title).setVisibility(View.VISIBLE);
    }

    @Override
    protected void saveSelectedIds(ArrayList<Integer> selection) {
        // Outside a bound mode 1 nothing is sent, and the stored list waits until the service
        // enters mode 1.
        if (powerSaverManager != null && powerSaverManager.isServiceBound()
                && powerSaverManager.getMode() == 1) {
            Intent intent = new Intent("action_set_up_custom_apps_in_powersaver");
            intent.putIntegerArrayListExtra("key_ultra_app_list", selection);
            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
            sendBroadcastAsUser(intent, UserHandle.ALL);
        }
    }

    @Override
    protected void saveSelection(ArrayList<String> packageActivityNames, ArrayList<Integer> uids) {
        if (powerSaverManager != null) {
            // The uids go over as decimal strings, index for index with packageActivityNames, e.g.
            // 10057 becomes "10057".
            String[] uidArray = new String[uids.size()];
            for (int i = 0; i < uidArray.length; i++) {
                uidArray[i] = Integer.toString(uids.get(i));
            }
            powerSaverManager.setUltraApps(
                    packageActivityNames.toArray(new String[packageActivityNames.size()]), uidArray);
        }
    }

    @Override
    protected String getSettingKey() {
        return "ultra_apps_package_activity_set";
    }

    @Override
    protected String getHeaderTitle() {
        return getString(R.string.ultra_apps_header);
    }

    @Override
    protected boolean isPreselectionMode() {
        // True once the ultra list was first set up; PowerSavingFragment$ModeCardListener checks
        // the same flag.
        return getSharedPreferences("PowerSaverUltraInitialPref", MODE_MULTI_PROCESS)
                .getBoolean("ultra_apps_is_initialized", false);
    }

    @Override
    protected void setCustomMode(boolean mode) {
        // commit writes synchronously, so a read right after, here or in the mode card listener,
        // sees the new value.
        getSharedPreferences("PowerSaverUltraInitialPref", MODE_MULTI_PROCESS).edit()
                .putBoolean("ultra_apps_is_initialized", mode).commit();
    }
}
