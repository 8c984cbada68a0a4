/*
 * Shows and edits a power-saver schedule: an on/off switch, a start time, a due time and a usage
 * mode. onCreate reads the stored values from PowerSaverManager and fills the preferences,
 * retrying every 100 ms until the manager's service is bound. Picker and list changes only update
 * in-memory fields and summaries. onPause writes them back and sets or cancels the alarms, and
 * flipping the switch does the same at once. Every alarm is a broadcast with action
 * "action_scheduler_in_power_saver", told apart by request code and alarm id extra: 10050 start,
 * 10060 due, 10070 stop.
 */
package com.teltario.powersaver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.teltario.commonui.datetimepicker.time.RadialPickerLayout;
import com.teltario.commonui.datetimepicker.time.TimePickerDialog;
import com.teltario.commonui.datetimepicker.time.TimePickerDialog.OnTimeSetListener;
import com.teltario.powersaver.util.Logging;
import com.teltario.powersaver.util.PowerSaverSchedulerAlarmTimeHelper;
import com.teltario.powersaver.widget.AutoSwitchCustomListPreference;

import java.util.Calendar;
import java.util.Locale;

public class PowerSaverSchedulerPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, DialogCreatable {

    private static final String TAG = "PowerSaverScheduler";

    /**
     * These keys are looked up with findPreference in the inflated power_saver_scheduler XML; each
     * lookup result is null-checked before use.
     */
    private static final String KEY_SCHEDULER_SWITCH = "key_scheduler_switch";
    private static final String KEY_START_TIME = "key_start_time_picker";
    private static final String KEY_DUE_TIME = "key_due_time_picker";
    private static final String KEY_SCHEDULER_USAGE_MODE = "key_scheduler_usage_mode";

    private Context mContext;

    private boolean schedulerEnabled;
    /**
     * Start and due times are kept as decimal strings of epoch milliseconds, the form the manager
     * stores; an empty string makes refreshPreferences fall back to default times.
     */
    String startTimeMillis;
    String dueTimeMillis;
    int usageMode;
    private int savedPowerSaverMode;

    private SwitchPreference schedulerSwitch;
    Preference startTimePreference;
    Preference dueTimePreference;
    AutoSwitchCustomListPreference usageModePreference;

    /**
     * Only the hour and minute of these two Time objects are read when alarms are computed; the
     * helper derives the absolute start and due millis from them.
     */
    Time startTime;
    Time dueTime;
    private AlarmManager mAlarmManager;
    private PowerSaverSchedulerAlarmTimeHelper alarmTimeHelper;
    private PowerSaverManager powerSaverManager;
    /**
     * Set only once the manager is bound and its values are read; until then onPause writes
     * nothing and touches no alarms.
     */
    private boolean settingsLoaded;

    /**
     * The request code (type) is the only thing separating the three alarms, since all their
     * intents share one action. FLAG_UPDATE_CURRENT plus setExact with an equal PendingIntent
     * replaces any earlier alarm for that code instead of adding a second one.
     */
    private void setAlarmAt(long timeMillis, Intent intent, int type) {
        if (intent != null) {
            if (mAlarmManager == null) {
               mAlarmManager = (AlarmManager) mContext
                       .getSystemService(Context.ALARM_SERVICE);
            }
            PendingIntent sender = PendingIntent.getBroadcast(mContext, type,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis,
                    sender);
        }
    }

    /**
     * Schedules the broadcast for the current wall-clock time, so it fires almost immediately; the
     * Calendar round trip yields the same value as System.currentTimeMillis().
     */
    private void setAlarmNow(Intent intent, int type) {
        if (intent != null) {
            if (mAlarmManager == null) {
               mAlarmManager = (AlarmManager) mContext
                       .getSystemService(Context.ALARM_SERVICE);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            long now = calendar.getTimeInMillis();
            PendingIntent sender = PendingIntent.getBroadcast(mContext, type,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, now, sender);
        }
    }

    /**
     * Cancelling needs a PendingIntent equal to the scheduled one: same request code and an Intent
     * equal under filterEquals. Extras and source bounds are not compared, so the mode passed to
     * getStartIntent does not affect which alarm is cancelled.
     */
    private void cancelAlarm(Intent intent, int type) {
        if (intent != null) {
            if (mAlarmManager == null) {
               mAlarmManager = (AlarmManager) mContext
                       .getSystemService(Context.ALARM_SERVICE);
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    mContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.cancel(pendingIntent);
        }
    }

    // For loaded settings
    private void refreshPreferences() {
        // Scheduler Switch
        schedulerSwitch = (SwitchPreference) findPreference(KEY_SCHEDULER_SWITCH);
        if (schedulerSwitch != null) {
            schedulerSwitch.setChecked(schedulerEnabled);
        }

        // Start Time Picker
        startTimePreference = findPreference(KEY_START_TIME);
        // Due Time Picker
        dueTimePreference = findPreference(KEY_DUE_TIME);
        // When either stored time is empty, defaults of 23:00 start and 08:00 due go through the
        // helper; otherwise the strings are parsed, and non-numeric text would throw
        // NumberFormatException. The times are also copied into startTime and dueTime so pickers
        // and onPause see them.
        if (startTimePreference != null && dueTimePreference != null) {
            long start;
            long due;
            if (TextUtils.isEmpty(startTimeMillis) || TextUtils.isEmpty(dueTimeMillis)) {
                alarmTimeHelper.isNeedResetAlarm(23, 0, 8, 0);
                start = alarmTimeHelper.getStartMillis();
                due = alarmTimeHelper.getDueMillis();
            } else {
                start = Long.parseLong(startTimeMillis);
                due = Long.parseLong(dueTimeMillis);
            }
            startTimePreference.setSummary(formatTime(start) + " >");
            startTime.set(start);
            dueTimePreference.setSummary(formatTime(due) + " >");
            dueTime.set(due);
        }

        // Usage mode
        usageModePreference = (AutoSwitchCustomListPreference) findPreference(KEY_SCHEDULER_USAGE_MODE);
        if (usageModePreference != null) {
            usageModePreference.setOnPreferenceChangeListener(this);
            // usageMode is expected in 0 to 4; any other value maps to resource id 0, which
            // getString cannot resolve.
            usageModePreference.setValue(String.valueOf(usageMode));
            String titleStr = getString(getUsageModeTitleRes(usageMode));
            String descStr = getString(getUsageModeDescriptionRes(usageMode));
            usageModePreference.setDescription(titleStr + " :\n"
                    + descStr);
            usageModePreference.setSummary(titleStr + " >");
        }
    }

    //set mode as key
    private Intent getStartIntent(int keyMode) {

        Logging.log(TAG,
                "[getStartIntent] Usage mode : " + keyMode);

        // The start intent alone carries the usage mode, under "key_scheduler_mode"; the alarm id
        // extra matches the request code 10050 used with it.
        Intent startIntent = new Intent("action_scheduler_in_power_saver");
        startIntent.putExtra("key_scheduler_mode", keyMode);
        Rect testRect = new Rect(0, 0, 0, 0);
        startIntent.setSourceBounds(testRect);
        startIntent.putExtra("key_scheduler_alarm_id", 10050);

        return startIntent;
    }

    /**
     * Maps mode index 0 to 4 to a title string resource; any other index yields 0.
     */
    final int getUsageModeTitleRes(int infoIndex) {
        int stringId = 0;
        switch (infoIndex) {
            case 0:
                stringId = R.string.executing;
                break;
            case 1:
                stringId = R.string.extreme_mode_title;
                break;
            case 2:
                stringId = R.string.ultra_mode_title;
                break;
            case 3:
                stringId = R.string.reserve_mode_title;
                break;
            case 4:
                stringId = R.string.super_ultra;
                break;
            default:
                break;
        }
        return stringId;
    }

    /**
     * Mode 1 swaps in the wifi-only description when isWifiOnly reports no mobile network support;
     * an unknown index yields 0.
     */
    final int getUsageModeDescriptionRes(int infoIndex) {
        int stringId = 0;
        switch (infoIndex) {
            case 0:
                stringId = R.string.power_saver_normal_mode_desc;
                break;
            case 1:
                stringId = R.string.extreme_mode_description_all_net;
                if (isWifiOnly(getActivity())) {
                    stringId = R.string.extreme_mode_description_wifi_only;
                }
                break;
            case 2:
                stringId = R.string.ultra_mode_description_all_net;
                break;
            case 3:
                stringId = R.string.reserve_mode_description_all_net;
                break;
            case 4:
                stringId = R.string.custom_desc;
                break;
            default:
                break;
        }
        return stringId;
    }

    /**
     * Formats with the system's 12- or 24-hour time format. In 12-hour mode under a Chinese
     * language setting, an extra label is appended for hour 0 and hour 12, e.g. 00:30 gets the
     * morning string. On any exception the error is logged and null is returned.
     */
    final String formatTime(long timeMils) {
        String formatTime = null;
        try {
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(mContext);
            formatTime = timeFormat.format(timeMils);
            if (!DateFormat.is24HourFormat(mContext) && isChineseLocale()) {
                Time time = new Time();
                time.set(timeMils);
                if (time.hour == 0) {
                    formatTime += getString(R.string.zone_of_twelve_hour_format_morning);
                } else if (time.hour == 12) {
                    formatTime += getString(R.string.zone_of_twelve_hour_format_night);
                }
            }
        } catch (Exception e) {
            Logging.log(TAG, "[covertTimeMillisToString] exception = " + e);
        }

        return formatTime;
    }

    private boolean isChineseLocale() {
        // getLanguage gives a bare language code, which is compared against the toString of both
        // Chinese locale constants.
        String locale = Locale.getDefault().getLanguage();
        return (Locale.CHINA.toString().equals(locale) ||
                Locale.CHINESE.toString().equals(locale));
    }

    /**
     * The due and stop intents carry no mode extra; their alarm ids 10060 and 10070 match the
     * request codes passed alongside them.
     */
    private Intent getDueIntent() {
        Intent dueIntent = new Intent("action_scheduler_in_power_saver");
        Rect testRect = new Rect(0, 0, 0, 0);
        dueIntent.setSourceBounds(testRect);
        dueIntent.putExtra("key_scheduler_alarm_id", 10060);
        return dueIntent;
    }

    private Intent getStopIntent() {
        Intent stopIntent = new Intent("action_scheduler_in_power_saver");
        Rect testRect = new Rect(0, 0, 0, 0);
        stopIntent.setSourceBounds(testRect);
        stopIntent.putExtra("key_scheduler_alarm_id", 10070);

        return stopIntent;
    }

    // Loads the scheduler settings from the power saver manager.
    private void loadSettings() {

        // The manager binds asynchronously: until it is bound the stored settings are read again
        // every 100 ms, and onPause writes nothing over them.
        if (powerSaverManager == null || !powerSaverManager.isServiceBound()) {
            // The Handler is built on the calling thread, the main thread from onCreate. Each run
            // that still finds the manager unbound posts another attempt, and polling stops once
            // the fragment is no longer added. refreshPreferences runs after every attempt, so the
            // screen picks up the stored values as soon as binding completes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        loadSettings();
                        refreshPreferences();
                    }
                }
            }, 100);
            return;
        }
        // Marked loaded before reading so onPause may persist from now on; all five values are
        // read in the same call.
        settingsLoaded = true;

        schedulerEnabled = powerSaverManager.isSchedulerEnabled();
        startTimeMillis = powerSaverManager.getSchedulerStartTime();
        dueTimeMillis = powerSaverManager.getSchedulerDueTime();
        usageMode = powerSaverManager.getSchedulerUsageMode();
        savedPowerSaverMode = powerSaverManager.getMode();
    }

    /**
     * True when the connectivity manager says the mobile network type is unsupported, i.e. the
     * device has no cellular data.
     */
    private boolean isWifiOnly(Context context) {
        final ConnectivityManager mgr =
                (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return !(mgr.isNetworkSupported(ConnectivityManager.TYPE_MOBILE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        // Only the application context is kept, so alarms and formatting do not hold a reference
        // to the activity.
        mContext = activity.getApplicationContext();
        powerSaverManager = PowerSaverManager.getInstance(mContext);
        mAlarmManager = (AlarmManager)mContext
                .getSystemService(Context.ALARM_SERVICE);
        // Order matters: refreshPreferences looks up these preferences and writes into startTime
        // and dueTime, and it may call alarmTimeHelper, so all of these must exist before
        // loadSettings and refreshPreferences run.
        addPreferencesFromResource(R.xml.power_saver_scheduler);
        startTime = new Time();
        dueTime = new Time();
        alarmTimeHelper = new PowerSaverSchedulerAlarmTimeHelper();
        loadSettings();
        refreshPreferences();
    }

    @Override
    public Dialog onCreateDialog(int arg0) {
        // No dialogs are provided through DialogCreatable; the mode confirmation and time pickers
        // are shown directly.
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the manager never bound, leaving here keeps the stored schedule and alarms from being
        // overwritten with defaults.
        if (!settingsLoaded) {
            return;
        }

        if (alarmTimeHelper == null) {
            alarmTimeHelper = new PowerSaverSchedulerAlarmTimeHelper();
        }
        // The helper turns the picked hours and minutes into absolute start and due millis; when
        // it reports true, a stop broadcast is fired immediately before the new alarms are set.
        boolean resetAlarm = alarmTimeHelper.isNeedResetAlarm(startTime.hour, startTime.minute,
                dueTime.hour, dueTime.minute);
        long start = alarmTimeHelper.getStartMillis();
        long due = alarmTimeHelper.getDueMillis();
        startTimeMillis = String.valueOf(start);
        dueTimeMillis = String.valueOf(due);
        // Settings are saved only while bound, but the alarm handling below runs either way.
        if (powerSaverManager != null && powerSaverManager.isServiceBound()) {
            powerSaverManager.setSchedulerEnabled(schedulerEnabled);
            powerSaverManager.setSchedulerStartTime(startTimeMillis);
            powerSaverManager.setSchedulerDueTime(dueTimeMillis);
            powerSaverManager.setSchedulerUsageMode(usageMode);
        }

        // Enabled: optional immediate stop, then exact alarms at start (carrying the mode) and at
        // due. Disabled: both pending alarms are cancelled and a stop is fired now.
        if (schedulerEnabled) {
            if (resetAlarm) {
                setAlarmNow(getStopIntent(), 10070);
            }
            setAlarmAt(start, getStartIntent(usageMode), 10050);
            setAlarmAt(due, getDueIntent(), 10060);
        } else {
            cancelAlarm(getStartIntent(usageMode), 10050);
            cancelAlarm(getDueIntent(), 10060);
            setAlarmNow(getStopIntent(), 10070);
        }

        // Reports RESULT_OK to the hosting activity on every pause after a successful load.
        getActivity().setResult(Activity.RESULT_OK);
    }

    /**
     * The picked time overwrites hour and minute while keeping the date already in startTime. For
     * example, choosing 22:15 gives that date at 22:15:00, and normalize(true) returns its millis.
     * Nothing is persisted here; onPause saves it.
     */
    OnTimeSetListener startTimeListener = new OnTimeSetListener() {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            Locale.getDefault().getLanguage();

            startTime.hour = hourOfDay;
            startTime.minute = minute;
            startTime.second = 0;

            long startMillis = startTime.normalize(true);
            startTimeMillis = String.valueOf(startMillis);
            startTimePreference.setSummary(formatTime(startMillis) + " >");
        }
    };

    /**
     * Same as the start listener, but for dueTime and the due summary.
     */
    private OnTimeSetListener dueTimeListener = new OnTimeSetListener() {

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            Locale.getDefault().getLanguage();

            dueTime.hour = hourOfDay;
            dueTime.minute = minute;
            dueTime.second = 0;

            long DueMillis = dueTime.normalize(true);
            dueTimeMillis = String.valueOf(DueMillis);
            dueTimePreference.setSummary(formatTime(DueMillis) + " >");
        }
    };

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        if (preference != null) {
            if (KEY_SCHEDULER_USAGE_MODE.equals(preference.getKey())) {
                int newUsageMode = Integer.parseInt((String) newValue);

                // Mode 1 needs confirmation: the value is applied only from the OK button, and
                // Cancel leaves the previous mode. The log below runs before the dialog is
                // answered, so it still shows the old mode.
                if (newUsageMode == 1) {
                    int message = isWifiOnly(getActivity()) ?
                            R.string.dialog_msg_schedule_control_extreme_wifi_only
                                    : R.string.dialog_msg_schedule_control_extreme;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_title_schedule_control)
                            .setMessage(message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    usageModePreference.setValue("1");
                                    usageMode = 1;
                                    String titleStr = getString(getUsageModeTitleRes(1));
                                    String descStr = getString(getUsageModeDescriptionRes(1));
                                    usageModePreference.setDescription(titleStr + " :\n" + descStr);
                                    usageModePreference.setSummary(titleStr + " >");
                                }
                            })
                            .show();
                } else {
                    usageModePreference.setValue((String) newValue);
                    usageMode = newUsageMode;
                    // Re-set titles and summaries.
                    String titleStr = getString(getUsageModeTitleRes(usageMode));
                    String descStr = getString(getUsageModeDescriptionRes(usageMode));
                    usageModePreference.setDescription(titleStr + " :\n"
                            + descStr);
                    usageModePreference.setSummary(titleStr + " >");
                }
                Logging.log(TAG, "onPreferenceChange mUsageMode = "
                        + usageMode);
            }
        }
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        if (preference == null) {
            return super.onPreferenceTreeClick(screen, preference);
        }
        String key = preference.getKey();
        if (KEY_SCHEDULER_SWITCH.equals(key)) {
            // The new enabled flag is only held in memory here; onPause saves it. Turning the
            // switch on saves the recomputed times through the manager and schedules the alarms
            // right away.
            schedulerEnabled = ((SwitchPreference)preference).isChecked();
            if (schedulerEnabled) {
                // If the helper or times are not yet created, the click is consumed without
                // scheduling anything.
                if (alarmTimeHelper == null || startTime == null || dueTime == null) {
                    return true;
                }
                boolean resetAlarm = alarmTimeHelper
                        .isNeedResetAlarm(startTime.hour, startTime.minute,
                                dueTime.hour, dueTime.minute);
                long start = alarmTimeHelper.getStartMillis();
                long due = alarmTimeHelper.getDueMillis();
                startTimeMillis = String.valueOf(start);
                dueTimeMillis = String.valueOf(due);
                if(resetAlarm) {
                    setAlarmNow(getStopIntent(), 10070);
                }
                powerSaverManager.setSchedulerStartTime(startTimeMillis);
                powerSaverManager.setSchedulerDueTime(dueTimeMillis);
                setAlarmAt(start, getStartIntent(usageMode),10050);
                setAlarmAt(due, getDueIntent(),10060);
            } else {
                cancelAlarm(getStartIntent(usageMode), 10050);
                cancelAlarm(getDueIntent(), 10060);
                setAlarmNow(getStopIntent(), 10070);
            }
            return true;
        } else if (KEY_START_TIME.equals(key)) {
            // The picker opens on the current start hour and minute and follows the system 24-hour
            // setting; its tag tells it apart from the due picker.
            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    startTimeListener, startTime.hour, startTime.minute, DateFormat.is24HourFormat(mContext));
            tpd.show(getFragmentManager(),"start_time_picker");
            return true;
        } else if (KEY_DUE_TIME.equals(key)) {
            TimePickerDialog tpd = TimePickerDialog.newInstance(
                    dueTimeListener, dueTime.hour, dueTime.minute, DateFormat.is24HourFormat(mContext));
            tpd.show(getFragmentManager(),"due_time_picker");
            return true;
        }

        return super.onPreferenceTreeClick(screen, preference);
    }
}
