/*
 * Tests the scheduler that switches power-saver modes between a stored start time and a stored due
 * time. It covers the preference screen that edits the schedule, the alarms armed through
 * AlarmManager, and the broadcasts handled when those alarms fire or the time zone changes. setUp
 * binds a manager and puts it in mode 2, the mode the end alarms return to. Times are stored as
 * strings of epoch milliseconds: at builds them for today, and hourMinute reads them back in the
 * current default zone. Alarms are found by the action and id extra of their saved intent, so a
 * test can send that same intent to act as a fired alarm.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Captured when the test object is built, before any test changes the default zone, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private PowerSaverManager manager;

    @Before
    public void setUp() {
        manager = host.bindPowerSaver(80);
        manager.setMode(2);
        host.run();
    }

    /**
     * aTimeZoneChangeReArmsTheAlarms sets a new default zone, which would otherwise carry into
     * later tests in the same JVM.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Returns today's date at the given wall-clock time in the default zone, with seconds and
     * milliseconds zeroed. For example, at(21, 45) is today at 21:45:00.000. The day is kept even
     * if that time has already passed.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Formats stored millis as HH:mm in the current default zone. A value stored for 07:15 reads
     * 07:15 only while a zone with the same offset is in force.
     */
    private static String hourMinute(String millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.parseLong(millis));
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private PreferenceFragment fragment(ActivityController<PowerSaverSchedulerPreferenceActivity> controller) {
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(PreferenceFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The time picker is a DialogFragment found by its tag. Setting its time and pressing the
     * positive button is what commits the choice to the preference.
     */
    private void pickTime(PreferenceFragment fragment, String key, String tag, int hour, int minute) {
        click(fragment, key);
        android.app.DialogFragment picker = (android.app.DialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first scheduled alarm whose intent has the scheduler action and this id, or null
     * if there is none. The tests use null to show that an alarm was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if ("action_scheduler_in_power_saver".equals(intent.getAction())
                    && intent.getIntExtra("key_scheduler_alarm_id", -1) == id) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void theScreenShowsTheStoredSchedule() {
        // The schedule is stored through the manager before the screen exists, so the screen has
        // to read it back.
        manager.setSchedulerEnabled(true);
        manager.setSchedulerStartTime(String.valueOf(at(21, 45)));
        manager.setSchedulerDueTime(String.valueOf(at(6, 10)));
        manager.setSchedulerUsageMode(4);
        // The screen's manager binds only after the screen has read its settings.
        PowerSaverManager.instance = null;
        ActivityController<PowerSaverSchedulerPreferenceActivity> controller =
                Robolectric.buildActivity(PowerSaverSchedulerPreferenceActivity.class).setup();
        // 200 ms of main-looper time lets the delayed work from the screen's start run before its
        // summaries are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        PreferenceFragment fragment = fragment(controller);
        assertTrue(((SwitchPreference) fragment.findPreference("key_scheduler_switch")).isChecked());
        // Summaries use the locale's time format followed by " >", so the expected text is built
        // the same way instead of being written out.
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(at(21, 45)) + " >",
                fragment.findPreference("key_start_time_picker").getSummary().toString());
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(at(6, 10)) + " >",
                fragment.findPreference("key_due_time_picker").getSummary().toString());
        // Usage mode 4 is shown as Customized.
        assertEquals("Customized >", fragment.findPreference("key_scheduler_usage_mode").getSummary().toString());

        // Leaving the screen keeps what was stored.
        controller.pause();
        // Read after pause; the values match those stored before the screen opened, so leaving the
        // screen wrote nothing over them.
        manager = PowerSaverManager.getInstance(app);
        assertTrue(manager.isSchedulerEnabled());
        assertEquals("21:45", hourMinute(manager.getSchedulerStartTime()));
        assertEquals(4, manager.getSchedulerUsageMode());
    }

    @Test
    public void aScheduleIsStoredAndArmedAndTurningItOffCancelsIt() {
        // Usage mode starts at 2, the value the cancelled pick below must leave in place.
        manager.setSchedulerUsageMode(2);
        ActivityController<PowerSaverSchedulerPreferenceActivity> controller =
                Robolectric.buildActivity(PowerSaverSchedulerPreferenceActivity.class).setup();
        PreferenceFragment fragment = fragment(controller);
        // This click turns the schedule on, as the later assertTrue on isSchedulerEnabled shows.
        click(fragment, "key_scheduler_switch");
        pickTime(fragment, "key_start_time_picker", "start_time_picker", 22, 30);
        pickTime(fragment, "key_due_time_picker", "due_time_picker", 7, 15);

        click(fragment, "key_scheduler_usage_mode");
        // Row 1 opens a confirmation dialog. Pressing its negative button cancels the pick, so the
        // value stays "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListPreference usage = (ListPreference) fragment.findPreference("key_scheduler_usage_mode");
        assertEquals("2", usage.getValue());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Super saving in the scheduled time", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("2", usage.getValue());

        click(fragment, "key_scheduler_usage_mode");
        // Row 3 takes effect without any dialog being answered and stores "3".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("3", usage.getValue());

        // Pausing the screen is what saves the schedule and arms the alarms; nothing below is
        // checked before it.
        controller.pause();
        assertTrue(manager.isSchedulerEnabled());
        assertEquals("22:30", hourMinute(manager.getSchedulerStartTime()));
        assertEquals("07:15", hourMinute(manager.getSchedulerDueTime()));
        assertEquals(3, manager.getSchedulerUsageMode());
        // Alarm 10050 fires at the stored start time and carries the usage mode, 3; alarm 10060
        // fires at the stored due time.
        ShadowAlarmManager.ScheduledAlarm start = alarm(10050);
        assertEquals(Long.parseLong(manager.getSchedulerStartTime()), start.triggerAtTime);
        assertEquals(3, shadowOf(start.operation).getSavedIntent().getIntExtra("key_scheduler_mode", -1));
        assertEquals(Long.parseLong(manager.getSchedulerDueTime()), alarm(10060).triggerAtTime);

        controller.resume();
        // Turning the schedule off cancels both of those alarms and leaves alarm 10070 armed.
        click(fragment, "key_scheduler_switch");
        assertNull(alarm(10050));
        assertNull(alarm(10060));
        assertNotNull(alarm(10070));
    }

    /**
     * Builds the intent a fired scheduler alarm delivers, so sending it acts as that alarm going
     * off.
     */
    private Intent schedulerAlarm(int id, int mode) {
        return new Intent("action_scheduler_in_power_saver").putExtra("key_scheduler_alarm_id", id)
                .putExtra("key_scheduler_mode", mode);
    }

    @Test
    public void theStartAlarmSwitchesOrAsksAndTheEndAlarmsRestoreTheManualMode() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the screen on, mode 4 is applied at once. The 10060 alarm then restores mode 2, set
        // in setUp.
        app.sendBroadcast(schedulerAlarm(10050, 4));
        host.run();
        assertEquals(4, manager.getMode());
        app.sendBroadcast(schedulerAlarm(10060, 0));
        host.run();
        assertEquals(2, manager.getMode());

        // Power saving with the screen on: the switch waits for the user.
        app.sendBroadcast(schedulerAlarm(10050, 3));
        host.run();
        assertEquals(2, manager.getMode());
        // Notification 4 under the PowerSaverService tag is posted while the switch waits, and the
        // screen-off broadcast then applies mode 3.
        assertNotNull(shadowOf(nm).getNotification("PowerSaverService", 4));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        assertEquals(3, manager.getMode());

        // Alarm 10070 also restores mode 2 and removes notification 4.
        app.sendBroadcast(schedulerAlarm(10070, 0));
        host.run();
        assertEquals(2, manager.getMode());
        assertNull(shadowOf(nm).getNotification("PowerSaverService", 4));
    }

    @Test
    public void aStartAlarmBelowTheTriggerLevelParkedByAManualSwitchKeepsTheMode() {
        // Screen off followed by level 18, below trigger 20, puts the service in its low-power
        // state without a prompt.
        manager.setTriggerLevel(20);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.battery(18, 0);
        host.run();
        // Picking a mode while in the low-power mode parks the trigger level.
        manager.setMode(3);
        host.run();
        // After the manual pick, a start alarm for mode 4 changes neither the mode, still 3, nor
        // the stored trigger level of 20.
        app.sendBroadcast(schedulerAlarm(10050, 4));
        host.run();
        assertEquals(20, app.getSharedPreferences("PowerSaverPref", Context.MODE_PRIVATE).getInt("low_power_trigger_level", -1));
        assertEquals(3, manager.getMode());
    }

    @Test
    public void aTimeZoneChangeReArmsTheAlarms() {
        manager.setSchedulerEnabled(true);
        manager.setSchedulerStartTime(String.valueOf(at(22, 30)));
        manager.setSchedulerDueTime(String.valueOf(at(7, 15)));
        // Picks a zone whose raw offset differs from the current default: Tokyo, unless the
        // default already has Tokyo's offset, in which case New York.
        String other = zone.getRawOffset() == TimeZone.getTimeZone("Asia/Tokyo").getRawOffset()
                ? "America/New_York" : "Asia/Tokyo";
        TimeZone.setDefault(TimeZone.getTimeZone(other));
        // The broadcast is sent after the default zone changes and carries the new zone id under
        // "time-zone".
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", other));
        host.run();

        // The stored times are moved so they still read 22:30 and 07:15 in the new zone, and both
        // alarms are re-armed at the moved values.
        assertEquals("22:30", hourMinute(manager.getSchedulerStartTime()));
        assertEquals("07:15", hourMinute(manager.getSchedulerDueTime()));
        assertEquals(Long.parseLong(manager.getSchedulerStartTime()), alarm(10050).triggerAtTime);
        assertEquals(Long.parseLong(manager.getSchedulerDueTime()), alarm(10060).triggerAtTime);
    }
}
