/*
 * Sends the broadcasts and setting changes a running PowerSaverService reacts to, then checks the
 * mode, settings and notifications that follow. setUp binds a manager, gets the service from Host
 * and sets mode 3, which the tests expect to come back after each temporary switch. Every event is
 * followed by host.run() before any assert, and send bundles those two steps. Notifications are
 * looked up by id under the PowerSaverService tag. Prompts are answered by pressing the positive
 * button of the latest dialog.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.teltario.powersaver.util.PowerSaverDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverServiceEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private SharedPreferences prefs;
    private PowerSaverManager manager;
    private PowerSaverService service;

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences("PowerSaverPref", Context.MODE_PRIVATE);
        manager = host.bindPowerSaver(80);
        // Kept so the tests can read service members such as serviceRunning and getDeviceModel.
        service = host.provide(PowerSaverService.class);
        manager.setMode(3);
        host.run();
    }

    private Notification notification(int id) {
        return shadowOf(nm).getNotification("PowerSaverService", id);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        host.run();
    }

    /**
     * Reads a framework integer resource by name, so the test uses the platform's own low battery
     * warning level instead of a fixed number.
     */
    private int systemInteger(String name) {
        Resources system = Resources.getSystem();
        return system.getInteger(system.getIdentifier(name, "integer", "android"));
    }

    /**
     * Confirms the latest dialog, the prompt that follows a notification action, then runs the
     * host so the chosen mode is applied.
     */
    private void tapGoOn() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void pluggingInAppliesModeZeroAndUnpluggingTheChosenMode() {
        // At the warning level with the second argument 0, notification 100 is posted and the
        // sleep policy is 0.
        host.battery(systemInteger("config_lowBatteryWarningLevel"), 0);
        host.run();
        assertNotNull(notification(100));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "wifi_sleep_policy", -1));

        // With 1, the warning goes away and sleep policy 2 and turbo mode 0 are applied, while
        // getMode still reports 3.
        host.battery(50, 1);
        host.run();
        assertNull(notification(100));
        assertEquals(2, Settings.Global.getInt(app.getContentResolver(), "wifi_sleep_policy", -1));
        assertEquals(0, new PowerSaverDAO(app).getCpuTurboMode());
        assertEquals(3, manager.getMode());

        // Back to 0, mode 3's sleep policy 0 and turbo mode 1 return.
        host.battery(50, 0);
        host.run();
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "wifi_sleep_policy", -1));
        assertEquals(1, new PowerSaverDAO(app).getCpuTurboMode());

        // A sleep policy of 1 chosen while plugged in asks for Wi-Fi off while asleep at unplugging.
        host.battery(50, 1);
        Settings.Global.putInt(app.getContentResolver(), "wifi_sleep_policy", 1);
        // host.run() is not called between these two battery calls.
        host.battery(50, 0);
        host.run();
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "wifi_sleep_policy", -1));
    }

    @Test
    public void aLevelAtTheTriggerAsksToSwitchAndALevelAboveRestoresTheManualMode() throws Exception {
        manager.setTriggerLevel(20);
        host.run();
        // 18 is below trigger 20, so with the screen on the service only posts notification 6 and
        // keeps mode 3.
        host.battery(18, 0);
        host.run();
        Notification lowPower = notification(6);
        assertNotNull(lowPower);
        assertEquals(3, manager.getMode());

        // The notification's first action leads to a prompt, and confirming it switches to mode 1.
        lowPower.actions[0].actionIntent.send();
        host.run();
        tapGoOn();
        assertEquals(1, manager.getMode());

        // 30 is above the trigger, so mode 3, the mode before the switch, comes back.
        host.battery(30, 0);
        host.run();
        assertEquals(3, manager.getMode());
    }

    @Test
    public void withTheScreenOffTheTriggerLevelSwitchesAtOnce() {
        manager.setTriggerLevel(20);
        // Screen off is sent before the low level, so the switch happens without notification 6.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        host.battery(18, 0);
        host.run();
        assertNull(notification(6));
        assertEquals(1, manager.getMode());
    }

    @Test
    public void theLowBatteryWarningsStartPowerSavingLeadsToSuperSaving() throws Exception {
        host.battery(systemInteger("config_lowBatteryWarningLevel"), 0);
        host.run();
        Notification warning = notification(100);
        assertNotNull(warning);
        // Sending the warning's first action removes the warning, and confirming the prompt that
        // follows gives mode 1.
        assertEquals("Start power saving", warning.actions[0].title.toString());

        warning.actions[0].actionIntent.send();
        host.run();
        assertNull(notification(100));
        tapGoOn();
        assertEquals(1, manager.getMode());
    }

    @Test
    public void thePlatformBatterySaverSwitchesToTheTriggerModeAndBack() {
        // The platform power-save broadcast with mode true switches to mode 1, and with false it
        // returns to mode 3.
        send(new Intent("android.os.action.POWER_SAVE_MODE_CHANGING").putExtra("mode", true));
        assertEquals(1, manager.getMode());
        send(new Intent("android.os.action.POWER_SAVE_MODE_CHANGING").putExtra("mode", false));
        assertEquals(3, manager.getMode());
    }

    @Test
    public void networkComingUpInSuperSavingSwitchesToPowerSaving() {
        manager.setMode(1);
        host.run();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network followed by CONNECTIVITY_ACTION moves mode 1 to 3,
        // stores 3 as the manual mode and posts notification 5.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(3, manager.getMode());
        assertEquals(3, prefs.getInt("power_saver_manual_mode", -1));
        assertNotNull(notification(5));
    }

    @Test
    public void aUserSwitchParksTheTriggerLevelAndTheOwnerGetsItBack() {
        manager.setTriggerLevel(20);
        // Android uids are user id times 100000 plus app id. So 1010001 is user 10 with app id
        // 10001, and 10001 on its own is user 0.
        ShadowProcess.setUid(10 * 100000 + 10001);
        send(new Intent(Intent.ACTION_USER_SWITCHED));
        // Leaving user 0 moves trigger level 20 into owner_trigger_level and sets the active level
        // to 0. Returning moves the value back and clears owner_trigger_level.
        assertEquals(20, prefs.getInt("owner_trigger_level", -1));
        assertEquals(0, prefs.getInt("low_power_trigger_level", -1));

        ShadowProcess.setUid(10001);
        send(new Intent(Intent.ACTION_USER_SWITCHED));
        assertEquals(20, prefs.getInt("low_power_trigger_level", -1));
        assertEquals(0, prefs.getInt("owner_trigger_level", -1));
    }

    @Test
    public void settingObserversFollowWarningBarProvisioningAndWifiSleepPolicy() {
        // Observers of the sleep policy come back 1 s after the service starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Sleep policy 2 gives mode 2 and policy 0 gives mode 3, so the mode follows the setting.
        Settings.Global.putInt(app.getContentResolver(), "wifi_sleep_policy", 2);
        host.run();
        assertEquals(2, manager.getMode());
        Settings.Global.putInt(app.getContentResolver(), "wifi_sleep_policy", 0);
        host.run();
        assertEquals(3, manager.getMode());

        manager.setMode(1);
        host.run();
        // Writing 1 to warning_action_bar reads back as 2, so the service rewrites it.
        Settings.Global.putInt(app.getContentResolver(), "warning_action_bar", 1);
        host.run();
        assertEquals(2, Settings.Global.getInt(app.getContentResolver(), "warning_action_bar", -1));

        // Provisioning inserts a row into DISPLAY_TIME_INFO_URI whose pkg_activity starts with the
        // mode 1 tag, matching the mode set just before.
        Settings.Global.putInt(app.getContentResolver(), "device_provisioned", 1);
        host.run();
        boolean logged = false;
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement insert
                : shadowOf(app.getContentResolver()).getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            logged |= PowerSaverService.DISPLAY_TIME_INFO_URI.equals(insert.getUri())
                    && values.getAsString("pkg_activity").startsWith("PowerSaverModeLogMsg:Extra_Mode1;");
        }
        assertTrue(logged);
    }

    @Test
    public void provisioningTwiceBeforeALocationFixLeavesNoLocationRequest() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The device goes provisioned, unprovisioned, then provisioned again before any fix
        // arrives, and only one network-provider listener may remain after that.
        for (int provisioned : new int[]{1, 0, 1}) {
            Settings.Global.putInt(app.getContentResolver(), "device_provisioned", provisioned);
            host.run();
        }
        assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // A fix from the network provider removes that last listener.
        shadowOf(location).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        host.run();
        assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void ctsStartStopsPowerSaving() {
        // The CTS start broadcast stops the service and writes 0 to power_saver_enabled.
        send(new Intent("asus.intent.action.CTS_START"));
        assertFalse(service.serviceRunning);
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "power_saver_enabled", -1));
    }

    @Test
    public void theWeeklyReportSendsTheModeOnlyWithAnalyticsOn() {
        // tracker is static, so earlier hits are cleared before checking that nothing is sent
        // while analytics is off.
        PowerSaverService.tracker.hits.clear();
        send(new Intent("action_ga_in_power_saver"));
        assertTrue(PowerSaverService.tracker.hits.isEmpty());

        // The analytics setting is turned on and the host is run before the report broadcast is
        // sent.
        Settings.System.putInt(app.getContentResolver(), "asus_analytics", 1);
        host.run();
        send(new Intent("action_ga_in_power_saver"));
        Map<String, String> hit = PowerSaverService.tracker.hits.get(0);
        // Category and action name the current mode, 3 from setUp, and the category is prefixed
        // with the device model.
        assertEquals(service.getDeviceModel() + "_MODE_POWER_SAVING", hit.get("&ec"));
        assertEquals("MODE_POWER_SAVING", hit.get("&ea"));
    }
}
