/*
 * Robolectric tests for the detail settings screens: the Wi-Fi sleep policy list that reads and
 * writes a global setting, the standby-time estimate on the balance and performance pages, and the
 * per-rule DetailInfo page with its brightness dialog. Each screen's PreferenceFragment is taken
 * from the content container. The standby tests first start the power saver through Host at a
 * chosen battery level, because the estimates follow that level. Dialogs and preference changes
 * take effect only when the main looper is idled, so every interaction is followed by an idle.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * The screens put their PreferenceFragment in the content container; the cast throws
     * ClassCastException if another kind of fragment is there.
     */
    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The text the standby-time row shows. */
    private static String standbyText(PreferenceFragment fragment) {
        // A ListView has no row views until it is laid out, so the list is measured and laid out
        // in a 1000 by 2000 box before its children are searched. Without this, getChildCount is 0
        // and the method returns null.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.summary_of_title);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    private void bindAtLevel(int level) {
        host.bindPowerSaver(level);
    }

    @Test
    public void wifiSleepPolicyShowsTheGlobalSettingAndWritesThePick() {
        // This is written before the activity is built, so the preference already shows 1 when it
        // is created.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, 1);
        PreferenceFragment settings = fragment(Robolectric.buildActivity(DetailSettingsActivity.class).setup().get());
        ListPreference policy = (ListPreference) settings.findPreference("cirl_item_wifi_sleep_policy");
        assertEquals("1", policy.getValue());
        assertEquals(policy.getEntries()[1], policy.getSummary());

        // The click opens the list dialog on the next looper pass. Choosing item 2 and idling
        // again lets the preference store its pick in the global setting and update its summary.
        policy.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Settings.Global.getInt(app.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, -1));
        assertEquals(policy.getEntries()[2], policy.getSummary());
    }

    @Test
    public void detailPagesShowTheStandbyTimeForTheBatteryLevel() {
        bindAtLevel(58);
        // 58% of the model's 6480 and 6000 minutes: 3758 and 3480 minutes, 62 and 58 hours.
        PreferenceFragment balance = fragment(Robolectric.buildActivity(BalanceDetailsActivity.class).setup().get());
        // Hours are whole numbers: 3758 minutes over 60 is 62.6 and is shown as 62, while 3480
        // gives exactly 58. The two pages word the unit differently.
        assertEquals(" Estimated standby time 62 hours", standbyText(balance));
        PreferenceFragment performance = fragment(Robolectric.buildActivity(PerformanceDetailsActivity.class).setup().get());
        assertEquals(" Estimated standby time 58 h", standbyText(performance));
        assertEquals("The CPU speed is lowered in this mode.",
                performance.findPreference("key_cpu_status").getSummary().toString());
    }

    @Test
    public void detailInfoShowsTheRulesConfigAndTheBrightnessDialogOpensOnItsLevel() {
        bindAtLevel(80);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DetailInfo info = new DetailInfo();
        Bundle args = new Bundle();
        args.putInt("extra_rule_id", 5);
        args.putBoolean("brightness_configable", true);
        info.setArguments(args);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // Rule 5's defaults are read from config_default_4, where index 4 is the brightness level
        // and index 5 the system performance value.
        int[] defaults = app.getResources().getIntArray(R.array.config_default_4);
        ListPreference brightness = (ListPreference) info.findPreference("ctrl_item_brightness_adjustment");
        ListPreference performance = (ListPreference) info.findPreference("ctrl_item_system_performance");
        assertEquals(String.valueOf(defaults[4]), brightness.getValue());
        assertEquals(String.valueOf(defaults[5]), performance.getValue());
        assertEquals("Normal", performance.getSummary().toString());

        BrightnessDialogFragment.newInstance(5).show(host.getFragmentManager(), "1");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView levels = dialog.getListView();
        // The dialog opens with the row for the rule's brightness default checked, the level
        // followed by a percent sign.
        assertEquals(defaults[4] + "%", levels.getItemAtPosition(levels.getCheckedItemPosition()));
    }
}
