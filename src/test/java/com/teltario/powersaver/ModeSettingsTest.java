/*
 * Drives the power-saver settings screens under Robolectric and checks that each choice reaches
 * the shared preferences file PowerSaverPref and, in the modes that apply it, the device state.
 * Each test binds a manager through Host, sets a mode with setMode, builds the activity and then
 * taps its preferences. click and choose idle the main looper after every tap, so the work the tap
 * posts is done before the asserts run. The align picker is started for a result from the mode
 * screen. The test builds that picker itself and passes its result back with receiveResult.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListView;

import com.teltario.powersaver.util.NFeatureHelper;
import com.teltario.powersaver.util.PowerSaverDAO;
import com.teltario.powersaver.widget.AlignWakeUpAppsPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModeSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Opened in setUp after the manager is bound; the tests read it to check what the screens
     * stored.
     */
    private SharedPreferences prefs;
    private PowerSaverManager manager;

    @Before
    public void setUp() {
        manager = host.bindPowerSaver(80);
        prefs = app.getSharedPreferences("PowerSaverPref", Context.MODE_PRIVATE);
    }

    /**
     * Every test changes mode through this helper, so host.run() always follows the change before
     * any assertion.
     */
    private void setMode(int mode) {
        manager.setMode(mode);
        host.run();
    }

    /**
     * The settings activities show a PreferenceFragment in android.R.id.content, and this cast
     * relies on that.
     */
    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * performClick needs the screen that holds the preference. Idling the main looper then runs
     * what the click posted, such as the list dialog it opens.
     */
    private static void click(Preference preference, android.preference.PreferenceScreen screen) {
        preference.performClick(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts to PreferenceActivity, so it only works on screens that are one, such as the align
     * picker. It opens the preference's dialog and clicks the given row, then idles again so the
     * choice is stored before prefs are read.
     */
    private static void choose(Activity activity, String key, int item) {
        Preference preference = ((android.preference.PreferenceActivity) activity).findPreference(key);
        click(preference, ((android.preference.PreferenceActivity) activity).getPreferenceScreen());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectWhileAsleepAndBrightnessReachTheServiceAndApply() {
        setMode(3);
        // Mode 3 is set before the activity is built, so the screen starts in that mode.
        PreferenceFragment settings = fragment(Robolectric.buildActivity(ModeSettingsActivity.class).setup().get());
        Preference disconnect = settings.findPreference("key_disconnect_network_when_sleep");
        // Each click toggles the switch: the first stores 1 and the second stores 0 under
        // disconnect_network_enable.
        click(disconnect, settings.getPreferenceScreen());
        assertEquals(1, prefs.getInt("disconnect_network_enable", -1));
        click(disconnect, settings.getPreferenceScreen());
        assertEquals(0, prefs.getInt("disconnect_network_enable", -1));
        // Mode 3 applies it at once: the network stays connected while asleep.
        assertEquals(2, Settings.Global.getInt(app.getContentResolver(), "wifi_sleep_policy", -1));

        Preference ratio = settings.findPreference("key_reduce_brightness_ratio");
        click(ratio, settings.getPreferenceScreen());
        // Row 4 of the ratio list gives 60, which is both stored and shown in the summary text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, prefs.getInt("reduce_brightness_ratio", -1));
        assertEquals("60% of the normal brightness", ratio.getSummary().toString());
    }

    @Test
    public void theAlignPickerSetsTheCustomizedModeAndHandsBackItsSummary() {
        // Three apps are installed with fixed uids and labels, yet only Clock and Calendar end up
        // in the summary the picker returns.
        host.install("com.teltario.deskclock", 10100, "Clock");
        host.install("com.teltario.calendar", 10101, "Calendar");
        host.install("com.example.mail", 10102, "Mail");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned on first, so the later assertFalse shows that mode 4 turned it off.
        wifi.setWifiEnabled(true);
        setMode(4);
        ActivityController<ModeSettingsActivity> modeScreen = Robolectric.buildActivity(ModeSettingsActivity.class).setup();
        PreferenceFragment settings = fragment(modeScreen.get());
        // A highlighted entry stops being highlighted once opened.
        NFeatureHelper.updateFeature(app, "extend_standby_nfeature", true);
        assertTrue(NFeatureHelper.hasFeature("extend_standby_nfeature"));
        click(settings.findPreference("key_align_wakeup_app"), settings.getPreferenceScreen());
        assertFalse(NFeatureHelper.hasFeature("extend_standby_nfeature"));
        // The mode screen started the picker for a result. Its intent is used both to build the
        // picker and to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(modeScreen.get()).getNextStartedActivityForResult();
        assertEquals(AlignWakeUpAppsSettingActivity.class.getName(), request.intent.getComponent().getClassName());

        AlignWakeUpAppsSettingActivity picker = Robolectric.buildActivity(AlignWakeUpAppsSettingActivity.class,
                request.intent).setup().get();
        host.run();
        // Picks row 0 for CPU, row 1 for brightness and row 1 for network; the asserts below show
        // that each row index is stored unchanged.
        choose(picker, "key_cpu_status", 0);
        choose(picker, "key_brightness", 1);
        choose(picker, "key_network", 1);
        assertEquals(0, prefs.getInt("cpu_status", -1));
        assertEquals(1, prefs.getInt("brightness", -1));
        // None of the picks touches the ratio, so it still reads 80.
        assertEquals(80, prefs.getInt("reduce_brightness_ratio", -1));
        assertEquals(1, prefs.getInt("network_connection", -1));
        // Mode 4 applies them: the low CPU mode and the network off.
        assertEquals(0, new PowerSaverDAO(app).getCpuTurboMode());
        assertFalse(wifi.isWifiEnabled());

        // Pressing back finishes the picker with RESULT_OK and a summary extra, both checked
        // below.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String summary = shadowOf(picker).getResultIntent().getStringExtra("summary");
        assertEquals("Clock, Calendar", summary);
        // Robolectric does not pass results between activities, so the picker's result intent is
        // handed to the mode screen by hand.
        shadowOf(modeScreen.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AlignWakeUpAppsPreference align = (AlignWakeUpAppsPreference) settings.findPreference("key_align_wakeup_app");
        ListView list = settings.getView().findViewById(android.R.id.list);
        // A ListView has no child views until it is measured and laid out; the 1000 by 2000 layout
        // gives the rows views to search.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Becomes true if any row's summary_of_title text equals the returned summary, which shows
        // the preference displays it.
        boolean shown = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = list.getChildAt(i).findViewById(R.id.summary_of_title);
            shown |= text != null && summary.equals(text.getText().toString());
        }
        assertTrue(shown);
    }

    @Test
    public void theUltraPickerStoresThePickedAppsWhichModeOneSends() {
        host.install("com.example.mail", 10102, "Mail");
        host.install("com.example.chat", 10103, "Chat");
        host.install("com.example.game", 10104, "Game");
        // The picker is built after the installs, so its list can include the three apps.
        UltraAppsPreferenceActivity picker = Robolectric.buildActivity(UltraAppsPreferenceActivity.class).setup().get();
        host.run();
        ListView list = picker.findViewById(R.id.pick_apps_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        int picked = 0;
        // Rows are read as PickAppInfo from position 1 on. Only Mail and Chat are clicked, so
        // picked must end at 2. getChildAt(position) matches the row only because the list has not
        // scrolled.
        for (int position = 1; position < list.getCount(); position++) {
            PickAppInfo app = (PickAppInfo) list.getItemAtPosition(position);
            if (app.getPackageName().equals("com.example.mail") || app.getPackageName().equals("com.example.chat")) {
                list.performItemClick(list.getChildAt(position), position, 0);
                picked++;
            }
        }
        assertEquals(2, picked);
        // Leaving the picker stores the choice as two string sets: package/activity names, and the
        // uids written as text.
        picker.onBackPressed();

        assertEquals(Set.of("com.example.mail/com.example.mail.Main", "com.example.chat/com.example.chat.Main"),
                prefs.getStringSet("ultra_apps_package_activity_set", null));
        assertEquals(Set.of("10102", "10103"), prefs.getStringSet("ultra_apps_uid_set", null));

        // Mode 1 broadcasts the stored uids as integers, so the strings 10102 and 10103 must come
        // back as the numbers 10102 and 10103.
        setMode(1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        // More than one such broadcast may be recorded, and the loop keeps the last matching one.
        for (Intent intent : sent) {
            if ("action_set_up_custom_apps_in_powersaver".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals(Set.of(10102, 10103), Set.copyOf(last.getIntegerArrayListExtra("key_ultra_app_list")));
    }
}
