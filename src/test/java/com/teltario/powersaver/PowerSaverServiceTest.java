/*
 * Exercises the power saver service through the manager that binds to it, under Robolectric with a
 * Host that supplies the battery state and runs the services that are started or bound. Each test
 * sets the battery, binds, calls manager methods, and then calls host.run() so the queued work
 * finishes before the results are read. The results are checked where the service leaves them: the
 * "PowerSaverPref" preferences, Settings.Global, the service-state row of the provider, the CPU
 * turbo mode, the broadcasts sent and the ongoing notification.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.teltario.powersaver.data.ServiceStateColumn;
import com.teltario.powersaver.util.PowerSaverDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Host per test; the battery and the services provided through it are what the service
     * sees.
     */
    private final Host host = new Host();
    private SharedPreferences prefs;
    private PowerSaverManager manager;

    @Before
    public void setUp() {
        // Every test starts unplugged at 80%, so each mode's own settings apply; getCurrentLevel
        // later reports this as 0.8.
        host.battery(80, 0);
        // The same preferences file the manager writes, read back to check what each setter
        // stored.
        prefs = app.getSharedPreferences("PowerSaverPref", Context.MODE_PRIVATE);
    }

    /**
     * The service must be provided to the host before getInstance binds, and the bound flag is
     * checked only after host.run(), by which time the connection has been delivered.
     */
    private PowerSaverManager bind() {
        host.provide(PowerSaverService.class);
        manager = PowerSaverManager.getInstance(app);
        host.run();
        assertTrue(manager.isServiceBound());
        return manager;
    }

    private int serviceStateRow() {
        // Reads row 1, the single service-state row, and returns its column 1, which these tests
        // treat as the stored state; a missing row fails the assertion instead of yielding a
        // default.
        try (Cursor c = app.getContentResolver().query(ServiceStateColumn.CONTENT_URI, ServiceStateColumn.COLUMN_NAMES, "_id=1", null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(1);
        }
    }

    private int global(String name) {
        // Returns -1 when the setting was never written, so a missing value cannot pass as 0.
        return Settings.Global.getInt(app.getContentResolver(), name, -1);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Robolectric keeps every broadcast of the test in order, so scanning from the end finds
        // the latest one with the action; null when none was sent, which makes the caller's
        // getIntExtra throw.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private boolean ongoingNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification is looked up by the service's tag and id 3.
        return shadowOf(nm).getNotification("PowerSaverService", 3) != null;
    }

    @Test
    public void bootStartsTheServiceWhichRecordsItselfEnabled() {
        // Both records of the enabled state start off, so only the boot path can set them back to
        // 1.
        ContentValues off = new ContentValues();
        off.put("service_state", 0);
        app.getContentResolver().update(ServiceStateColumn.CONTENT_URI, off, "_id=1", null);
        Settings.Global.putInt(app.getContentResolver(), "power_saver_enabled", 0);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run();

        assertEquals(1, serviceStateRow());
        assertEquals(1, global("power_saver_enabled"));
        // provide returns the host's instance of the service, whose flag shows that it was
        // started.
        assertTrue(host.provide(PowerSaverService.class).serviceRunning);
    }

    @Test
    public void setModeAppliesEachModesSettings() {
        bind();
        // mode: wifi_sleep_policy, mobile_sleep_policy, CPU mode (-1: left as it was)
        int[][] expected = {{2, 2, 0}, {2, 2, 2}, {2, 2, 1}, {0, 0, 1}, {2, 2, 1}};
        // Each row of expected holds one mode's wifi and mobile sleep policies and its CPU turbo
        // mode; for example, mode 3 gives policies 0 and 0 with turbo 1, and mode 0 gives 2, 2 and
        // 0. The turbo mode must also reach the system property as text, only mode 1 keeps the
        // ongoing notification, and every change is broadcast with the new mode as an extra.
        for (int m = 0; m <= 4; m++) {
            assertTrue(manager.setMode(m));
            host.run();
            assertEquals(m, manager.getMode());
            assertEquals(m, prefs.getInt("power_saver_mode", -1));
            assertEquals("wifi policy in mode " + m, expected[m][0], global("wifi_sleep_policy"));
            assertEquals("mobile policy in mode " + m, expected[m][1], global("mobile_sleep_policy"));
            assertEquals(expected[m][2], new PowerSaverDAO(app).getCpuTurboMode());
            assertEquals(String.valueOf(expected[m][2]), SystemProperties.get(CpuTurboMode.PROPERTY));
            assertEquals(m == 1, ongoingNotification());
            assertEquals(m, lastBroadcast("com.teltario.powersaver.action.power_saver_mode")
                    .getIntExtra("com.teltario.powersaver.key.power_saver_mode", -1));
        }
    }

    @Test
    public void settersStoreAndApplyAndGettersAnswer() {
        bind();
        manager.setMode(3);
        host.run();
        // In mode 3 the wifi sleep policy is 0; turning disconnect off stores 0 and moves the
        // policy to 2 at once, with no host.run() needed.
        manager.setDisconnectNetworkState(0);
        assertEquals(0, prefs.getInt("disconnect_network_enable", -1));
        assertEquals(2, global("wifi_sleep_policy"));
        manager.setBrightness(60);
        assertEquals(60, prefs.getInt("reduce_brightness_ratio", -1));

        manager.setMode(4);
        host.run();
        // Mode 4 applies turbo 1; the CPU level stores 2 and applies it once the host has run.
        manager.setCpuLevel(2);
        host.run();
        assertEquals(2, prefs.getInt("cpu_status", -1));
        assertEquals(2, new PowerSaverDAO(app).getCpuTurboMode());
        manager.setCpuGovernor(1);
        assertEquals(1, prefs.getInt("brightness", -1));
        // Network mode 2 sets the wifi sleep policy back to 0 right away.
        manager.setNetworkMode(2);
        assertEquals(2, prefs.getInt("network_connection", -1));
        assertEquals(0, global("wifi_sleep_policy"));

        manager.setTriggerLevel(15);
        assertEquals(15, prefs.getInt("low_power_trigger_level", -1));
        manager.setSchedulerUsageMode(1);
        assertEquals(1, manager.getSchedulerUsageMode());
        manager.setSchedulerStartTime("1000");
        manager.setSchedulerDueTime("2000");
        assertEquals("1000", manager.getSchedulerStartTime());
        assertEquals("2000", manager.getSchedulerDueTime());
        manager.setSchedulerEnabled(true);
        assertTrue(manager.isSchedulerEnabled());
        manager.setAlignWakeUpAppsEnabled(true);
        assertTrue(manager.isAlignWakeUpAppsEnabled());
        manager.setWarningActionBarInitialized(true);
        assertTrue(manager.isWarningActionBarInitialized());

        // Each array becomes a string set in the preferences; the highlight apps go to a separate
        // preferences file.
        manager.setAlignWakeUpApps(new String[]{"a/A"}, new String[]{"10001"});
        assertEquals(Set.of("a/A"), prefs.getStringSet("align_wakeup_apps_package_activity_set", null));
        assertEquals(Set.of("10001"), prefs.getStringSet("align_wakeup_apps_uid_set", null));
        manager.setUltraApps(new String[]{"b/B"}, new String[]{"10002"});
        assertEquals(Set.of("b/B"), prefs.getStringSet("ultra_apps_package_activity_set", null));
        assertEquals(Set.of("10002"), prefs.getStringSet("ultra_apps_uid_set", null));
        manager.setNPlusHighlightApps(new String[]{"c"});
        assertEquals(Set.of("c"), app.getSharedPreferences("PowerSaverNFeaturePref", 0).getStringSet("nfeature_resource_set", null));

        // A level of 80 over a full scale of 100 gives 0.8.
        assertEquals(0.8, manager.getCurrentLevel(), 1e-9);
        assertEquals("6000|6480|11280|15000", manager.getModelBatteryTimes());
    }

    @Test
    public void serviceStateTurnsPowerSavingOffAndOn() {
        bind();
        // Starting from mode 3 makes the change visible: turning the service off replaces mode 3's
        // settings with mode 0's.
        manager.setMode(3);
        host.run();
        assertTrue(manager.setServiceState(false));
        host.run();
        assertEquals(0, serviceStateRow());
        assertEquals(0, global("power_saver_enabled"));
        assertFalse(manager.isServiceEnabled());
        // Stopping applies mode 0's settings.
        assertEquals(2, global("wifi_sleep_policy"));
        assertEquals(0, new PowerSaverDAO(app).getCpuTurboMode());

        assertTrue(manager.setServiceState(true));
        host.run();
        assertEquals(1, serviceStateRow());
        assertEquals(1, global("power_saver_enabled"));
        assertTrue(manager.isServiceEnabled());
        // Turning the service back on restores mode 3's wifi policy of 0.
        assertEquals(0, global("wifi_sleep_policy"));
    }

    @Test
    public void unboundManagerAnswersItsDefaults() {
        // Built directly, with no service provided to the host, so binding never completes.
        PowerSaverManager unbound = new PowerSaverManager(app);
        host.run();
        assertFalse(unbound.isServiceBound());
        // While unbound, setMode refuses and each getter returns a fixed default: mode 1,
        // scheduler usage 2, empty times and level -1.
        assertFalse(unbound.setMode(3));
        assertFalse(unbound.isServiceEnabled());
        assertEquals(1, unbound.getMode());
        assertEquals(2, unbound.getSchedulerUsageMode());
        assertEquals("", unbound.getSchedulerStartTime());
        assertEquals(-1, unbound.getCurrentLevel(), 0);
        assertEquals("", unbound.getModelBatteryTimes());
    }

    @Test
    public void superSavingTurnsNetworksOffAndTheNextModeBringsThemBack() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi is switched on first so that mode 1 turning it off can be observed.
        wifi.setWifiEnabled(true);
        bind();
        manager.setMode(1);
        host.run();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, global("wifi_scan_always_enabled"));
        // Leaving mode 1 turns wifi on again.
        manager.setMode(2);
        host.run();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void pluggedInKeepsModeZeroWhileTheChosenModeIsStored() {
        // Plugged value 1 at 80%.
        host.battery(80, 1);
        bind();
        // The chosen mode is stored and reported, but the applied settings stay those of mode 0:
        // turbo 0 and wifi policy 2.
        manager.setMode(3);
        host.run();
        assertEquals(3, manager.getMode());
        assertEquals(0, new PowerSaverDAO(app).getCpuTurboMode());
        assertEquals(2, global("wifi_sleep_policy"));
    }

    @Test
    public void customizedModeWithAlignWakeUpSendsTheAlignedApps() {
        bind();
        manager.setAlignWakeUpAppsEnabled(true);
        // The uid strings are sent as integers, so "10001" arrives in the list as 10001.
        manager.setAlignWakeUpApps(new String[]{"a/A"}, new String[]{"10001"});
        manager.setMode(4);
        host.run();
        assertEquals(1, lastBroadcast("action_alignwakeup_policy_changing").getIntExtra("key_alignwakeup_state", -1));
        assertEquals(List.of(10001), lastBroadcast("action_set_up_custom_apps_in_powersaver")
                .getIntegerArrayListExtra("key_ultra_app_list"));
        // Leaving the customized mode broadcasts align state 0.
        manager.setMode(2);
        host.run();
        assertEquals(0, lastBroadcast("action_alignwakeup_policy_changing").getIntExtra("key_alignwakeup_state", -1));
    }
}
