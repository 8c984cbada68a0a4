/*
 * Drives the suspicious-app detection service with battery statistics and criteria files set up
 * per test, then checks the notifications it posts, the list activities those notifications open
 * and the packages the lists force-stop. setUp writes the criteria and the wakelock allow list
 * into a temporary data directory named by a system property, installs four apps with uids 10001
 * to 10004, and provides the service to the Host. Each test adds wakelocks, GPS time or per-uid
 * power, starts the service and reads its suspicious and app-power counts.
 */
package com.teltario.powersaver.powerconsumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;
import android.widget.ListView;

import com.android.internal.os.BatteryStatsImpl;
import com.teltario.powersaver.Host;
import com.teltario.powersaver.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SuspiciousAppDetectionServiceTest {
    /**
     * Screen times in the statistics are in microseconds; wakelock and GPS times are in
     * milliseconds.
     */
    private static final long MINUTE_US = 60L * 1000 * 1000;
    private static final long MINUTE_MS = 60L * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final BatteryStatsImpl stats = new BatteryStatsImpl();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private File dataDir;
    private SuspiciousAppDetectionService service;

    @Before
    public void setUp() throws IOException {
        dataDir = Files.createTempDirectory("ps").toFile();
        // The service reads its XML files from this directory.
        SystemProperties.set("debug.powersaver.data_dir", dataDir.getPath() + "/");
        // Screen off: 1% in 6 minutes, screen on: 1% in 3 minutes.
        write("power_saving_suspicious_app_detection_criteria.xml", "<appPowerConsumption>"
                + "<screenOn><total>5</total><app>20</app></screenOn>"
                + "<screenOff><total>30</total><app>10</app></screenOff></appPowerConsumption>");
        // Uid 10003 is allowed its "media" wakelock.
        write("power_saving_wakelock_app_white_list.xml", "<list><item><name>10003</name>"
                + "<wakelock><wname>media</wname></wakelock></item></list>");
        // 60 minutes for 10% with the screen off is 6 minutes per percent; 30 minutes for 10% with
        // the screen on is 3.
        stats.screenOffTimeUs = 60 * MINUTE_US;
        stats.dischargeScreenOff = 10;
        stats.screenOnTimeUs = 30 * MINUTE_US;
        stats.dischargeScreenOn = 10;
        BatteryStatsImpl.setDevice(stats);
        host.install("com.example.alpha", 10001, "Alpha");
        host.install("com.example.beta", 10002, "Beta");
        host.install("com.example.gamma", 10003, "Gamma");
        host.install("com.example.delta", 10004, "Delta");
        // The same instance the host starts, so its counts can be read after each run.
        service = host.provide(SuspiciousAppDetectionService.class);
    }

    private void write(String name, String xml) throws IOException {
        try (FileWriter out = new FileWriter(new File(dataDir, name))) {
            out.write(xml);
        }
    }

    private void start(String action) {
        // An explicit component, so the action string, or null, reaches this service alone.
        app.startService(new Intent(action).setComponent(new ComponentName(app, SuspiciousAppDetectionService.class)));
        host.run();
    }

    private Notification posted(int id) {
        // Looked up by the service's tag and the given id.
        return shadowOf(notifications).getNotification("SuspiciousAppDetectionService", id);
    }

    private boolean stopped(String pkg) {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isPackageForceStopped(pkg);
    }

    @Test
    public void wakelocksPastTheCriteriaAreListedAndCleared() {
        // Measured against the 60 screen-off minutes, Alpha's 20 is a third, Beta's 15 a quarter,
        // Gamma's 30 a half but allowed, and Delta's 1 under 2%; only Alpha and Beta are listed.
        stats.wakelocks.add(new BatteryStatsImpl.Wakelock(10001, "sync", 20 * MINUTE_MS));
        stats.wakelocks.add(new BatteryStatsImpl.Wakelock(10002, "location", 15 * MINUTE_MS));
        stats.wakelocks.add(new BatteryStatsImpl.Wakelock(10003, "media", 30 * MINUTE_MS));
        stats.wakelocks.add(new BatteryStatsImpl.Wakelock(10004, "tick", 1 * MINUTE_MS));
        start("checkwakelock");

        Notification n = posted(SuspiciousAppDetectionService.ABNORMAL_APPS_NOTIFICATION_ID);
        // The labels of the listed apps, joined with ", ".
        assertEquals("Alpha, Beta", shadowOf(n).getContentText().toString());
        assertEquals(2, service.getSuspiciousCount());

        AbnormalAppList list = Robolectric.buildActivity(AbnormalAppList.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        assertEquals(2, rows.getAdapter().getCount());
        // Measuring and laying out makes the ListView create its row views; without this,
        // getChildAt returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Clearing one row stops that package, drops it from the list and the count, and reposts
        // the notification with the remaining apps.
        rows.getChildAt(0).findViewById(R.id.button_clear).performClick();
        host.run();
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(stopped("com.example.alpha"));
        assertEquals(1, service.getSuspiciousCount());
        assertEquals("Beta", shadowOf(posted(SuspiciousAppDetectionService.ABNORMAL_APPS_NOTIFICATION_ID)).getContentText().toString());

        // Clear-all stops the remaining apps, finishes the activity and cancels the notification;
        // Gamma was never listed, so it keeps running.
        list.findViewById(R.id.btn_clear_abnormal).performClick();
        host.run();
        assertTrue(list.isFinishing());
        assertTrue(stopped("com.example.beta"));
        assertFalse(stopped("com.example.gamma"));
        assertEquals(0, service.getSuspiciousCount());
        assertNull(posted(SuspiciousAppDetectionService.ABNORMAL_APPS_NOTIFICATION_ID));
    }

    @Test
    public void appsPastThePowerCriteriaAreListedWithTheirShareAndStopped() {
        // The total is 1000 mAh: Alpha's 300 is 30%, Beta's 100 is 10% and Delta's 600 is 60%;
        // Alpha and Delta are listed with those shares.
        stats.uidPowerMah.put(10001, 300.0);
        stats.uidPowerMah.put(10002, 100.0);
        stats.uidPowerMah.put(10004, 600.0);
        start("checkwakelock");

        Notification n = posted(SuspiciousAppDetectionService.APP_POWER_CONSUMPTION_NOTIFICATION_ID);
        assertEquals("Alpha, Delta", shadowOf(n).getContentText().toString());
        AppPowerConsumptionList list = Robolectric.buildActivity(AppPowerConsumptionList.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.app_powerconsumption_listview);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(2, rows.getAdapter().getCount());
        // Items read as POWER, uid, percentage share and package, joined by "|".
        assertEquals("POWER|10001|30.0|com.example.alpha", rows.getAdapter().getItem(0).toString());
        assertEquals("POWER|10004|60.0|com.example.delta", rows.getAdapter().getItem(1).toString());

        // Row 1 is Delta; stopping it leaves one app counted.
        rows.getChildAt(1).findViewById(R.id.app_powerconsumption_button_stop).performClick();
        host.run();
        assertTrue(stopped("com.example.delta"));
        assertEquals(1, service.getAppPowerCount());

        // Clear-all stops Alpha; Beta, never listed, is left alone.
        list.findViewById(R.id.app_powerconsumption_button_clearall).performClick();
        host.run();
        assertTrue(stopped("com.example.alpha"));
        assertFalse(stopped("com.example.beta"));
        assertEquals(0, service.getAppPowerCount());
        assertNull(posted(SuspiciousAppDetectionService.APP_POWER_CONSUMPTION_NOTIFICATION_ID));
    }

    @Test
    public void dismissingClearsTheListAndTheAlarmChecksAgain() throws Exception {
        stats.wakelocks.add(new BatteryStatsImpl.Wakelock(10001, "sync", 20 * MINUTE_MS));
        stats.uidPowerMah.put(10002, 100.0);
        // A null action still runs both checks: one suspicious wakelock, and Beta as the only
        // power user, holding the whole share.
        start(null);
        assertEquals(1, service.getSuspiciousCount());
        assertEquals(1, service.getAppPowerCount());

        // Dismissing a notification clears only its own list; the other count stays unchanged.
        posted(SuspiciousAppDetectionService.ABNORMAL_APPS_NOTIFICATION_ID).deleteIntent.send();
        host.run();
        assertEquals(0, service.getSuspiciousCount());
        assertEquals(1, service.getAppPowerCount());
        posted(SuspiciousAppDetectionService.APP_POWER_CONSUMPTION_NOTIFICATION_ID).deleteIntent.send();
        host.run();
        assertEquals(0, service.getAppPowerCount());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sending the next scheduled alarm reruns the check, and the unchanged statistics list
        // both apps again.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.run();
        assertEquals(1, service.getSuspiciousCount());
        assertEquals(1, service.getAppPowerCount());
    }

    @Test
    public void criteriaDecideWhatIsChecked() throws IOException {
        stats.wakelocks.add(new BatteryStatsImpl.Wakelock(10001, "sync", 20 * MINUTE_MS));
        // Measured against the 60 screen-off minutes, 12 minutes of GPS is 20% and 3 minutes is
        // 5%.
        stats.gpsTimeMs.put(10002, 12 * MINUTE_MS);
        stats.gpsTimeMs.put(10004, 3 * MINUTE_MS);
        stats.uidPowerMah.put(10001, 100.0);
        start("checkwakelock");
        assertEquals(1, service.getSuspiciousCount());
        // GPS time is weighed as wakelocks are, against the screen-off time.
        assertEquals(2, service.getAppPowerCount());

        // A battery that lasts longer per percent than the criteria is not checked.
        stats.dischargeScreenOff = 1;
        // At 1% per 60 screen-off minutes and per 30 screen-on minutes, the drain is far slower
        // than the 6 and 3 minutes per percent used above.
        stats.dischargeScreenOn = 1;
        start("checkwakelock");
        assertEquals(0, service.getSuspiciousCount());
        assertEquals(0, service.getAppPowerCount());

        // Without a criteria file nothing is detected, however fast the battery drops.
        stats.dischargeScreenOff = 10;
        stats.dischargeScreenOn = 10;
        // Only the criteria file is removed; the statistics are back at 10% discharge.
        new File(dataDir, "power_saving_suspicious_app_detection_criteria.xml").delete();
        start("checkwakelock");
        assertEquals(0, service.getSuspiciousCount());
        assertEquals(0, service.getAppPowerCount());
    }
}
