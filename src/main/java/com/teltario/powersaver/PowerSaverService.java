/*
 * Runs the background service that moves the device between five power modes and applies each one.
 * The modes are 0 performance, 1 super saving, 2 normal, 3 power saving and 4 customized, and
 * applying one rewrites brightness, CPU turbo mode, Wi-Fi and mobile sleep policies, network
 * on/off and the global low_power setting. Battery broadcasts feed onBatteryLevelChanged,
 * onBatteryLevelUpdate, onBatteryLevelRestored and updateTriggerLevel. These compare the level
 * with a user trigger level and either switch mode directly or post a notification asking first; a
 * scheduler window and a manual mode decide what comes back afterwards. Nearly all state lives in
 * the multi-process PowerSaverPref preferences, and onCreate must run first because it assigns
 * prefs, the system managers and notificationManager.
 */
package com.teltario.powersaver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Message;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.app.IBatteryStats;
import com.teltario.analytics.AnalyticsSettings;
import com.teltario.powersaver.animatedicon.PowerSaverUpdateIcon;
import com.teltario.powersaver.data.ServiceStateColumn;
import com.teltario.powersaver.powerconsumption.PowerSaverXmlUpdater;
import com.teltario.powersaver.powerconsumption.SuspiciousAppDetectionService;
import com.teltario.powersaver.util.Logging;
import com.teltario.powersaver.util.PowerSaverDAO;
import com.teltario.powersaver.util.PowerSaverDBHelper;
import com.teltario.powersaver.util.PowerSaverSchedulerAlarmTimeHelper;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PowerSaverService extends Service {
    /**
     * Shared by registerAnalyticsObserver and unregisterAnalyticsObserver; being static, the
     * instance created by the latest onCreate is the one registered and later removed.
     */
    private static PowerSaverService$AnalyticsObserver analyticsObserver;
    private static final IntentFilter batteryChangedFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    private static final IntentFilter ctsStartFilter = new IntentFilter("asus.intent.action.CTS_START");
    private static final IntentFilter schedulerFilter = new IntentFilter("action_scheduler_in_power_saver");
    private static final IntentFilter timeZoneFilter = new IntentFilter("android.intent.action.TIMEZONE_CHANGED");
    private static final IntentFilter gaFilter = new IntentFilter("action_ga_in_power_saver");
    static GoogleAnalytics analytics = null;
    static Tracker tracker = null;
    private static final IntentFilter cdnFilter = new IntentFilter("action_cdn_in_power_saver");
    /**
     * Parallel to listVersionFileNames: the same index names a list file and its version file, and
     * listVersions is sized from the version array to hold one number per pair.
     */
    static final String[] listFileNames = {"power_saving_audiomix_wakelock_app_white_list.xml",
            "power_saving_wakelock_app_white_list.xml", "power_saving_suspicious_app_detection_criteria.xml",
            "power_saving_benchmark_app_list.xml"};
    static final String[] listVersionFileNames = {"power_saving_audiomix_wakelock_app_white_list_version.xml",
            "power_saving_wakelock_app_white_list_version.xml",
            "power_saving_suspicious_app_detection_criteria_version.xml", "power_saving_benchmark_app_list_version.xml"};
    /**
     * Static copies of the never-show-again preferences, refreshed from prefs in
     * restoreNotificationAlarms before the reminder alarms are re-armed.
     */
    static boolean changeModeNotifyHidden = false;
    static boolean scheduleModeNotifyHidden = false;
    /**
     * Whether the foreground app matched whiteList on the last onForegroundChanged call; it makes
     * the enter and leave branches fire once per transition instead of on every foreground report.
     */
    private static boolean inWhiteListedApp = false;
    private static final Uri URI = Uri.parse("content://com.teltario.focusapplistener.FocusAppProvider/focusApp");
    /**
     * applyMode inserts one row here per applied mode, holding the mode log text in the
     * pkg_activity column.
     */
    static final Uri DISPLAY_TIME_INFO_URI = Uri.parse("content://com.teltario.focusapplistener.DisplayTimeInfoProvider/displayTimeInfo");
    ContentResolver mContentResolver;
    Context mContext;
    TelephonyManager mTelephonyManager;
    WifiManager mWifiManager;
    private String packageName;
    SharedPreferences prefs;
    private PowerSaverDAO powerSaverDao;
    private SQLiteDatabase database;
    IBatteryStats batteryStats;
    Set<String> alignWakeupUids;
    Set<String> ultraAppUids;
    String baseUrl;
    SharedPreferences extraPrefs;
    NotificationManager notificationManager;
    PowerSaverSchedulerAlarmTimeHelper schedulerAlarmHelper;
    private CpuTurboMode cpuTurboMode;
    private PowerSaverUpdateIcon updateIcon;
    /**
     * Index into brightnessRatios and brightnessAdjustTable of the ratio currently on screen;
     * applyBrightnessRatio divides it out before applying the new one, so it must match what was
     * really applied.
     */
    private int brightnessStep;
    /**
     * Brightness multipliers indexed like brightnessStep: 0 to 4 are the modes and 5 is mode 4
     * with a reduce ratio other than 100; filled per device model in onCreate.
     */
    private double[] brightnessRatios;
    boolean serviceRunning;
    /**
     * Current power mode, persisted as power_saver_mode by setMode; while plugged in it keeps the
     * chosen mode even though mode 0 is what applyMode actually applies.
     */
    int mode;
    int reservedMode;
    int pendingScheduleMode;
    // The trigger level parked while a manual mode switch overrides the low-power mode
    int tempState;
    LocationManager locationManager;
    LocationListener locationListener;
    private boolean wifiEnabledBefore;
    private boolean dataEnabledBefore;
    private boolean wifiEnabledNow;
    private boolean dataEnabledNow;
    /**
     * Last applied mode as read from the premode preference; applyMode compares it with the new
     * mode to know whether Wi-Fi and data were switched off and must come back.
     */
    int preMode;
    int preCustomMode;
    private int preWifiScanState;
    private int wifiScanAlwaysState;
    private int criticalBatteryLevel;
    private int lowBatteryLevel;
    String timeZoneId;
    private PowerManager powerManager;
    SuspiciousAppDetectionService suspiciousAppService;
    // True while suspiciousAppService is bound
    boolean bound;
    int requestCount = 0;
    private final int maxRetries = 3;
    final int retryDelayMillis = 30000;
    private final String releaseCdnUrl = "http://update.example/PowerSaver/";
    private final String testCdnUrl = "http://cdn-test.example/PowerSaver/";
    private final int statusInitial = 0;
    private final int statusRunning = 1;
    private final int statusFinished = 2;
    /**
     * Directory holding downloaded lists; loadBenchmarkList prefers a copy found here over the
     * packaged raw resource.
     */
    final String dataDirPath = PowerSaverXmlUpdater.getDataDir();
    int statusCode = 0;
    int[] listVersions = new int[listVersionFileNames.length];
    boolean notificationReceiverRegistered = false;
    int scheduleNotificationCount = 0;
    int extendStandbyNotificationCount = 0;
    boolean screenReceiverRegistered = false;
    boolean connectivityReceiverRegistered = false;
    boolean autoStartEnabled = true;
    boolean aboveTriggerLevel = true;
    boolean warningDismissed = false;
    boolean lowPowerAllowed = false;
    boolean mIsScreenOn = true;
    boolean disconnectWifiRequested = false;
    boolean skipNetworkRestore = false;
    /**
     * Low-battery warning band last notified: 0 above the low level, 1 low, 2 critical. Together
     * with warningDismissed it stops one band from being notified again after the user swipes it
     * away.
     */
    int warningLevelStateValue = 0;
    /**
     * When set, the warning checks read mPadBatteryLevel instead of mCurrentBatteryLevel.
     */
    boolean usePadBattery = false;
    int mPadBatteryLevel = 100;
    private int mPadBatteryStatus = 1;
    /**
     * Package names or package/activity strings loaded by loadWhiteListXml; it stays empty unless
     * isCarrierSkuDevice is true in onCreate.
     */
    ArrayList<String> whiteList = new ArrayList<>();
    private ArrayList<String> benchmarkAppList = new ArrayList<>();
    /**
     * Task id the benchmark notice was last shown for, so one task gets it only once; -1 matches
     * no task.
     */
    private int lastTaskId = -1;
    boolean firstRun = false;
    /**
     * True until the first applyMode finishes, so only the first mode log row after creation
     * carries true.
     */
    boolean firstModeApplied = true;
    boolean firstLaunch = true;
    /**
     * Time from batteryStats stored by updateBatteryRemainTime; -1 until then, with remainTimeType
     * telling drain values (1, 2) from charge values (3, 4).
     */
    private long remainTime = -1L;
    private int remainTimeType = 0;
    private int versionCode = 0;
    /**
     * Auto-brightness offsets indexed like brightnessRatios: the offset of the current step is
     * subtracted and that of the new mode added.
     */
    private final float[] brightnessAdjustTable = new float[]{0.4F, 0.0F, 0.2F, 0.2F, 0.4F, 0.2F};
    private final float brightnessAdjustDefault = 1.0F;
    private final PowerSaverService$PowerSaverServiceBinder binder = new PowerSaverService$PowerSaverServiceBinder(this);
    /**
     * Mode chosen by the scheduler for its window; -1 until a schedule sets it.
     */
    int savedScheduleMode = -1;
    /**
     * Mode the user picked outside any schedule or low-battery switch, the one restored once those
     * end; 2 only until onCreate reads the preference.
     */
    int manualMode = 2;
    /**
     * True after a low-battery trigger switched the mode; onBatteryLevelRestored acts only while
     * it is set, and showPowerSavingOngoingNotification adds the warning sound while it is set.
     */
    boolean lowPowerNotifying = false;
    /**
     * True while the current time is inside the scheduler window, as worked out by
     * initSchedulerAlarms.
     */
    boolean scheduleInTime = false;
    /**
     * Set by onSettingChanged when a wifi sleep policy change forced a mode switch;
     * updateTriggerLevel consumes it and reapplies the mode.
     */
    boolean modeSwitchPending = false;
    /**
     * Cleared at the end of every applyMode; while set, restoreNetworks enables data directly
     * without raising MobileDataCheckerPass.
     */
    boolean networkRestorePending = false;
    private boolean firstBoot = true;
    final Object mLock = new Object();
    Object stateLock = new Object();
    boolean batteryReceiverRegistered = false;
    /**
     * AC or USB power as last seen by updatePlugState; reset to false whenever the battery
     * receiver is unregistered.
     */
    boolean plugged = false;
    boolean ctsReceiverRegistered = false;
    boolean powerSaveReceiverRegistered = false;
    boolean timeZoneReceiverRegistered = false;
    boolean schedulerReceiverRegistered = false;
    int mCurrentBatteryLevel = 0;
    int batteryPlugged = 0;
    int batteryStatus = 1;
    boolean gaReceiverRegistered = false;
    /**
     * Set in onCreate when mode 0 starts with a wifi sleep policy of 0 or 1, so the next
     * applyMode(0) leaves the sleep policies alone once; applyMode(0) clears it.
     */
    boolean keepSleepPolicy = false;
    boolean cdnReceiverRegistered = false;
    /**
     * Policy passed to the last setDisconnectNetwork; onSettingChanged maps it through
     * wifiPolicyForMode to spot wifi sleep changes this service did not make.
     */
    int lastWifiPolicy = 0;
    int batterySaverMode = 0;
    int triggerLevel = 0;
    /**
     * One-shot: when set, the next applyMode skips the brightness change and clears the flag.
     */
    boolean skipBrightnessApply = false;
    // Set while the battery receiver applies a plug change
    boolean applyingMode = false;

    final ServiceConnection serviceConnection = new PowerSaverService$1(this);

    BroadcastReceiver batteryReceiver = new PowerSaverService$2(this);

    BroadcastReceiver ctsReceiver = new PowerSaverService$3(this);

    BroadcastReceiver powerSaveModeReceiver = new PowerSaverService$4(this);

    BroadcastReceiver schedulerReceiver = new PowerSaverService$5(this);

    BroadcastReceiver timeZoneReceiver = new PowerSaverService$6(this);

    BroadcastReceiver gaReceiver = new PowerSaverService$7(this);

    BroadcastReceiver cdnReceiver = new PowerSaverService$8(this);

    Handler updateHandler = new PowerSaverService$9(this);

    BroadcastReceiver notificationActionReceiver = new PowerSaverService$12(this);

    BroadcastReceiver screenReceiver = new PowerSaverService$13(this);

    BroadcastReceiver connectivityReceiver = new PowerSaverService$14(this);

    private ContentObserver warningSettingObserver = new PowerSaverService$15(this, new Handler());

    private ContentObserver provisionedObserver = new PowerSaverService$16(this, new Handler());

    BroadcastReceiver userSwitchReceiver = new PowerSaverService$18(this);

    Handler mHandler = new PowerSaverService$19(this);

    private ContentObserver wifiSleepObserver = new PowerSaverService$20(this, new Handler());

    /**
     * Registered by registerSettingsObservers for the global low_power setting; any change,
     * including the writes from setBatterySaverMode, just asks the UI to refresh.
     */
    private ContentObserver lowPowerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateUi();
        }
    };

    private ContentObserver powerSaverEnabledObserver = new PowerSaverService$22(this, new Handler());

    private final Runnable batterySaverRunnable = new PowerSaverService$23(this);

    final void setChangeModeNotifyHidden(boolean hidden) {
        // Every preference setter here uses commit, which writes synchronously, so the value is on
        // disk before the multi-process preferences are read again in this or another process.
        prefs.edit().putBoolean("power_saver_change_mode_notification_not_show_forever", hidden).commit();
    }

    final void setScheduleModeNotifyHidden(boolean hidden) {
        prefs.edit().putBoolean("power_saver_schedule_mode_notification_not_show_forever", hidden).commit();
    }

    final void setNotificationShown(boolean shown) {
        prefs.edit().putBoolean("is_notification_show", shown).commit();
    }

    private void setPreWifiState(boolean state) {
        prefs.edit().putBoolean("prewifistate", state).commit();
    }

    private void setPreDataState(boolean state) {
        prefs.edit().putBoolean("predatastate", state).commit();
    }

    final void setAlignWakeupInitialized(boolean isInitialized) {
        // Kept in the separate PowerSaverUltraInitialPref file, which initDefaultAppLists and the
        // isXInitialized getters also read.
        getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS).edit().putBoolean("align_wakeup_apps_is_initialized", isInitialized)
                .commit();
    }

    final void setUltraAppsInitialized(boolean isInitialized) {
        getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS).edit().putBoolean("ultra_apps_is_initialized", isInitialized).commit();
    }

    final void setWarningActionBarInitialized(boolean isInitialized) {
        prefs.edit().putBoolean("waring_action_bar_is_initialized", isInitialized).commit();
    }

    final void setWarningNotificationShown(boolean isShowNotification) {
        prefs.edit().putBoolean("is_show_warning_notification", isShowNotification).commit();
        // Uses the pad battery level when usePadBattery is set, otherwise the phone level.
        int tmpLevel = !usePadBattery ? mCurrentBatteryLevel : mPadBatteryLevel;
        try {
            // Warns only when no trigger level is set (0), the level is at or below the low
            // warning level, power is unplugged and the mode is not super saving. Example with low
            // level 15 and critical 5: level 12 gives band 1, level 4 gives band 2.
            if (getLowPowerTriggerLevel() == 0 && tmpLevel <= lowBatteryLevel && !isPlugged() && mode != 1) {
                if (tmpLevel > criticalBatteryLevel) {
                    warningLevelStateValue = 1;
                } else {
                    warningLevelStateValue = 2;
                }
                showLowBatteryNotification(tmpLevel);
            }
        } catch (NullPointerException e) {
            Log.d("PowerSaverService", "no low battery notification");
        }
    }

    final void setAlignWakeupEnabled(boolean enabled) {
        prefs.edit().putBoolean("align_wakeup_apps_enable", enabled).commit();
    }

    final void setSchedulerEnabled(boolean enabled) {
        prefs.edit().putBoolean("scheduler_enable", enabled).commit();
    }

    final void registerSettingsObservers(boolean register) {
        // Watches the wifi_sleep_policy and low_power global settings, including descendant URIs.
        if (register) {
            getContentResolver().registerContentObserver(Settings.Global.getUriFor("wifi_sleep_policy"), true, wifiSleepObserver);
            getContentResolver().registerContentObserver(Settings.Global.getUriFor("low_power"), true, lowPowerObserver);
        } else {
            getContentResolver().unregisterContentObserver(wifiSleepObserver);
            getContentResolver().unregisterContentObserver(lowPowerObserver);
        }
    }

    /**
     * Tear-down mirror of startService. Unregistering the battery receiver first also resets
     * plugged to false, so applyMode(0) then restores brightness as if unplugged; the observers
     * are removed before mode 0 is applied, so its setting writes reach neither observer.
     */
    final void stopPowerSaving(boolean setMode) {
        unregisterBatteryReceiver();
        registerSettingsObservers(false);
        if (setMode) {
            applyMode(0);
        }
        // low_power is cleared even when setMode is false.
        setBatterySaverMode(0);
        updateServiceState(false);
        serviceRunning = false;
        // Publishes the off state system-wide; startService sets the property back to 1.
        SystemProperties.set("persist.sys.power_saving", "0");
        stopSelf();
    }

    /**
     * Writes the on/off state both to the service state row with _id 1 and to the global
     * power_saver_enabled setting, which restoreServiceState reads back.
     */
    private void updateServiceState(boolean state) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("service_state", state);
        cr.update(ServiceStateColumn.CONTENT_URI, values, "_id=1", null);
        Settings.Global.putInt(getContentResolver(), "power_saver_enabled", state ? 1 : 0);
    }

    /**
     * Stores the flag as 1 or 0 in the system setting MobileDataCheckerPass; restoreNetworks
     * raises it only around its own setDataEnabled call.
     */
    private void setMobileDataCheckerPass(boolean check) {
        int pass = check ? 1 : 0;
        Settings.System.putInt(mContext.getContentResolver(), "MobileDataCheckerPass", pass);
    }

    /**
     * Formats in the default time zone; a new SimpleDateFormat is built per call, so concurrent
     * callers share no formatter state.
     */
    public static String formatDate(long date, String format) {
        SimpleDateFormat ft = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return ft.format(cal.getTime());
    }

    /**
     * Same as formatDate, but both the formatter and the calendar use the given zone, so one
     * instant prints different hours for two zones.
     */
    public static String formatDateInZone(long date, String format, TimeZone timezone) {
        SimpleDateFormat ft = new SimpleDateFormat(format);
        ft.setTimeZone(timezone);
        Calendar cal = Calendar.getInstance(timezone);
        cal.setTimeInMillis(date);
        return ft.format(cal.getTime());
    }

    /**
     * The event is dropped while analytics is opted out; isAnalyticsEnabled creates the analytics
     * instance first if needed.
     */
    final void sendTrackerEvent(Context context, Tracker tracker, String category, String action, String label, Long value) {
        if (isAnalyticsEnabled()) {
            tracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

    /**
     * Handles a foreground report from onStartCommand. Entering a whitelisted app while unplugged
     * caps brightness through applyAttBrightness and sets persist.sys.ps_foreground to 1. Leaving
     * one reapplies mode 0 when plugged or the stored mode otherwise, then sets the property to 0.
     */
    private void onForegroundChanged(String packageName, int taskId) {
        setCurrentPackage(packageName);
        String topActivity = getTopActivity();
        Logging.debug("PowerSaverService", "current package:" + packageName + ";activity:" + topActivity);
        // isWhiteListed matches the package alone or package/activity; inWhiteListedApp keeps this
        // branch from re-running while the same whitelisted app stays in front.
        if (isWhiteListed(packageName, topActivity) && !inWhiteListedApp) {
            inWhiteListedApp = true;
            if (!isPlugged()) {
                applyAttBrightness();
                setForegroundProperty("1");
            }
        } else if (!isWhiteListed(packageName, topActivity) && inWhiteListedApp) {
            inWhiteListedApp = false;
            if (isPlugged()) {
                applyMode(0);
                // With a non-zero stored mode, the sleep policies are reset to the mode 0 values
                // with the settings observers off, and message 2 is reposted to mHandler one
                // second later; removing it first keeps only one pending.
                if (mode != 0) {
                    mHandler.removeMessages(2);
                    registerSettingsObservers(false);
                    setDisconnectNetwork(0);
                    mHandler.sendEmptyMessageDelayed(2, 1000L);
                }
            } else {
                applyMode(mode);
            }
            setForegroundProperty("0");
        }
        // The benchmark notice needs a CPU frequency limit, a listed app and a mode other than 0,
        // and appears once per task id.
        if (lastTaskId != taskId && Utils.isCpuFrequencyLimited() && isBenchmarkListed(packageName, topActivity) && mode != 0) {
            showBenchmarkNotification();
            lastTaskId = taskId;
        }
    }

    /**
     * Returns true when whiteList holds the exact package/activity string or the bare package; any
     * null argument or a null list gives false. Example: an entry com.a matches com.a with every
     * activity, while com.a/com.a.Main matches only that activity.
     */
    private boolean isWhiteListed(String packageName, String activityName) {
        boolean ret = true;
        String pkgActivity = packageName + "/" + activityName;
        if (whiteList != null && packageName != null && activityName != null) {
            if (!whiteList.contains(pkgActivity) && !whiteList.contains(packageName)) {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Same matching rules as isWhiteListed, applied to benchmarkAppList.
     */
    private boolean isBenchmarkListed(String packageName, String activityName) {
        boolean ret = true;
        String pkgActivity = packageName + "/" + activityName;
        if (benchmarkAppList != null && packageName != null && activityName != null) {
            if (!benchmarkAppList.contains(pkgActivity) && !benchmarkAppList.contains(packageName)) {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    final void setBrightness(int brightness) {
        prefs.edit().putInt("brightness", brightness).commit();
    }

    final void setNetworkConnection(int networkConnection) {
        prefs.edit().putInt("network_connection", networkConnection).commit();
    }

    private void setPreWifiScanState(int state) {
        prefs.edit().putInt("prewifiscanstate", state).commit();
    }

    final void setPreMode(int modeValue) {
        prefs.edit().putInt("premode", modeValue).commit();
    }

    final void setPreCustomMode(int modeValue) {
        prefs.edit().putInt("precustommode", modeValue).commit();
    }

    final void setTriggerUsageMode(int modeValue) {
        prefs.edit().putInt("trigger_usage_mode", modeValue).commit();
    }

    final void setSchedulerUsageMode(int modeValue) {
        prefs.edit().putInt("scheduler_usage_mode", modeValue).commit();
    }

    /**
     * Only 0, 1 and 2 are written to the global wifi_sleep_policy; any other value is logged and
     * leaves the setting unchanged.
     */
    private void setWifiSleepPolicy(int policy) {
        Logging.debug("PowerSaverService", "set wifi sleep policy to " + policy);
        switch (policy) {
            case 0:
            case 1:
            case 2:
                Settings.Global.putInt(getContentResolver(), "wifi_sleep_policy", policy);
                break;
            default:
                Logging.info("PowerSaverService", "don't support wifi sleep policy mode: " + policy);
                break;
        }
    }

    /**
     * Same rule for the global mobile_sleep_policy: values outside 0 to 2 are only logged.
     */
    private void setMobileSleepPolicy(int policy) {
        Logging.debug("PowerSaverService", "set mobile sleep policy to " + policy);
        switch (policy) {
            case 0:
            case 1:
            case 2:
                Settings.Global.putInt(getContentResolver(), "mobile_sleep_policy", policy);
                break;
            default:
                Logging.info("PowerSaverService", "don't support mobile sleep policy mode: " + policy);
                break;
        }
    }

    /**
     * Applies a network policy in which 1 lets the networks sleep and 0 keeps them awake. Example:
     * 1 gives wifi sleep policy 0 and mobile 0; 0 gives wifi 2 and mobile 2. With the screen
     * already off it also broadcasts powersaver_wifi_reconnect for 0 and
     * powersaver_wifi_disconnect for any other value.
     */
    final void setDisconnectNetwork(int policy) {
        // Recorded so onSettingChanged can tell its own writes from a user's change of the wifi
        // sleep policy.
        lastWifiPolicy = policy;
        applyWifiDisconnect(policy);
        applyMobileDisconnect(policy);
        if (!mIsScreenOn) {
            if (policy == 0) {
                sendBroadcast(new Intent("powersaver_wifi_reconnect"));
                Log.d("PowerSaverService", "Send PowerSaver_Reconnect to framework");
            } else {
                sendBroadcast(new Intent("powersaver_wifi_disconnect"));
                Log.d("PowerSaverService", "Send PowerSaver_Disconnect to framework");
            }
        }
    }

    private void applyWifiDisconnect(int policy) {
        Logging.verbose("PowerSaverService", "set disconnect wifi network to " + policy);
        // A pending disconnect request from onSettingChanged or onCreate forces wifi policy 1
        // whatever the argument; applyMode clears the request after its own setDisconnectNetwork
        // call.
        if (disconnectWifiRequested) {
            setWifiSleepPolicy(1);
        } else {
            setWifiSleepPolicy(wifiPolicyForMode(policy));
        }
    }

    /**
     * Values other than 0 and 1 leave the mobile sleep policy untouched.
     */
    private void applyMobileDisconnect(int policy) {
        Logging.verbose("PowerSaverService", "set disconnect mobile network to " + policy);
        if (policy == 1) {
            setMobileSleepPolicy(0);
        } else if (policy == 0) {
            setMobileSleepPolicy(2);
        }
    }

    /**
     * Any earlier pending enable is removed first, so quick successive calls leave at most one
     * runnable queued and a later 0 cancels a pending 1. Mode 0 writes low_power 0 at once, mode 1
     * waits 500 ms, and other values only cancel.
     */
    private void setBatterySaverMode(int saverMode) {
        Logging.verbose("PowerSaverService", "set battery saver mode to " + saverMode);
        batterySaverMode = saverMode;
        mHandler.removeCallbacks(batterySaverRunnable);
        if (saverMode == 1) {
            mHandler.postDelayed(batterySaverRunnable, 500L);
        } else if (saverMode == 0) {
            Settings.Global.putInt(getContentResolver(), "low_power", 0);
        }
    }

    /**
     * Keeps the level in the field; the global low_power_trigger_level setting is written as 0 on
     * every call.
     */
    final void setTriggerLevel(int triggerLevel) {
        Logging.debug("PowerSaverService", "set trigger level to " + triggerLevel);
        this.triggerLevel = triggerLevel;
        Settings.Global.putInt(getContentResolver(), "low_power_trigger_level", 0);
    }

    /**
     * Moves brightness from the ratio of brightnessStep to the ratio of modeValue, scaling the
     * manual value or shifting the auto adjustment. Mode 4 with a reduce ratio other than 100 uses
     * index 5. Example, manual: brightness 200 at step 0 (1.0) moving to mode 3 (0.8) gives
     * round(200 / 1.0 * 0.8) = 160; going back to 0 gives 160 / 0.8 * 1.0 = 200.
     */
    final void applyBrightnessRatio(int modeValue) {
        if (modeValue == 4 && getReduceBrightnessRatio() != 100) {
            modeValue++;
        }
        if (isAutoBrightnessMode()) {
            // Auto example: adjustment 1.0 at step 0 (offset 0.4) moving to mode 1 (offset 0.0)
            // gives 1.0 - 0.4 + 0.0 = 0.6; results are clamped to 0.4 to 1.6 and rounded to one
            // decimal.
            float newAdj = getAutoBrightnessAdj() - brightnessAdjustTable[brightnessStep] + brightnessAdjustTable[modeValue];
            if (newAdj > 1.6F) {
                newAdj = 1.6F;
            } else if (newAdj < 0.4F) {
                newAdj = 0.4F;
            }
            setAutoBrightnessAdj(Math.round(newAdj * 10.0F) / 10.0F);
        } else {
            int newValue = (int) Math.round(getScreenBrightness() / brightnessRatios[brightnessStep] * brightnessRatios[modeValue]);
            // Values above 255 are capped to 255 before the write.
            setScreenBrightness(newValue > 255 ? 255 : newValue);
        }
        // Recorded so the next call divides out this mode's ratio.
        brightnessStep = modeValue;
    }

    final void setBrightnessRatio(int ratio) {
        if (ratio >= 0 && ratio <= 100 && IPowerManager.Stub.asInterface(ServiceManager.getService("power")) == null) {
            Logging.warn("PowerSaverService", "Cannot get PowerManager, not working");
        }
    }

    /**
     * Only values from 0 to 255 are written to screen_brightness; others are logged.
     */
    private void setScreenBrightness(int value) {
        if (value >= 0 && value <= 255) {
            Settings.System.putInt(getContentResolver(), "screen_brightness", value);
            Logging.verbose("PowerSaverService", "set brightness value to " + value);
        } else {
            Logging.debug("PowerSaverService", "set brightness fail");
        }
    }

    /**
     * Accepts 0, 1 and 2; the DAO write and the cpu_turbe_mode_change broadcast happen only when
     * the stored turbo mode actually changes, so reapplying the same mode sends nothing.
     */
    final void setSystemPerformance(int performanceMode) {
        Logging.debug("PowerSaverService", "set system performance to " + performanceMode);
        switch (performanceMode) {
            case 0:
            case 1:
            case 2:
                if (powerSaverDao.getCpuTurboMode() != performanceMode) {
                    powerSaverDao.saveCpuTurboMode(performanceMode);
                    sendBroadcast(new Intent("cpu_turbe_mode_change"));
                }
                break;
            default:
                Logging.info("PowerSaverService", "don't support system performance mode: " + performanceMode);
                break;
        }
    }

    /**
     * Stores a mode from 0 to 4 and applies it unless plugged in, where mode 0 stays in effect.
     * The SERVICE_MODE_CHANGE broadcast goes out for any value, even one outside 0 to 4 that
     * changes nothing.
     */
    final void applyServiceMode(int newMode) {
        switch (newMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                setMode(newMode);
                if (!isPlugged()) {
                    applyMode(newMode);
                }
                break;
            default:
                break;
        }
        Intent intent = new Intent("com.teltario.powersaver.acion.SERVICE_MODE_CHANGE");
        mContext.sendBroadcast(intent);
    }

    /**
     * Applies a mode without storing it: brightness, battery saver, sleep policies, CPU turbo and
     * network on/off, then announcement and log. Networks are switched off only by mode 1 or by
     * mode 4 with network connection 1. preMode and preCustomMode record that, so the next mode
     * restores Wi-Fi and data exactly when the previous one had switched them off.
     */
    final void applyMode(int targetMode) {
        Logging.debug("PowerSaverService", "apply mode: " + targetMode);
        // warning_action_bar 2 marks super saving; every other mode turns it back to 1, and a 0 is
        // left alone.
        if (targetMode != 1 && Settings.Global.getInt(getContentResolver(), "warning_action_bar", 1) == 2) {
            Settings.Global.putInt(getContentResolver(), "warning_action_bar", 1);
        }
        try {
            // Drops the ongoing super saving notice (3) and the switch-mode notices (5) before the
            // new mode decides what to show.
            notificationManager.cancel("PowerSaverService", 3);
            notificationManager.cancel("PowerSaverService", 5);
        } catch (NullPointerException e) {
            Log.d("PowerSaverService", "no notification initial");
        }
        // Brightness is not touched while plugged in; skipBrightnessApply suppresses it once and
        // is cleared even when plugged.
        if (!isPlugged() && !skipBrightnessApply) {
            applyBrightnessRatio(targetMode);
        }
        if (skipBrightnessApply) {
            skipBrightnessApply = false;
        }
        if (targetMode == 0) {
            Logging.debug("PowerSaverService", "Stopping LOW_POWER_MODE from settings");
            setBatterySaverMode(0);
            // keepSleepPolicy, set in onCreate, lets the first mode 0 keep the user's existing
            // wifi sleep policy.
            if (!keepSleepPolicy) {
                setDisconnectNetwork(0);
            }
            setBrightnessRatio(100);
            setSystemPerformance(0);
            keepSleepPolicy = false;
            preMode = getPreMode();
            preCustomMode = getPreCustomMode();
            // preMode 1, or 4 with custom network connection 1, means this service switched the
            // networks off, so they are brought back.
            if (preMode == 1) {
                restoreNetworks();
            } else if (preMode == 4 && preCustomMode == 1) {
                restoreNetworks();
            }
            setPreMode(targetMode);
        } else if (targetMode == 1) {
            // A warning_action_bar of 0 stays 0; otherwise it becomes 2 while super saving is on.
            if (Settings.Global.getInt(getContentResolver(), "warning_action_bar", 1) != 0) {
                Settings.Global.putInt(getContentResolver(), "warning_action_bar", 2);
            }
            showPowerSavingOngoingNotification();
            setBrightnessRatio(100);
            setSystemPerformance(2);
            setBatterySaverMode(0);
            preMode = getPreMode();
            preCustomMode = getPreCustomMode();
            // Networks are switched off only if the previous mode had not already done it, so
            // disconnectNetworks never records the already-off state as the state to restore.
            if (preMode == 4) {
                if (preCustomMode != 1) {
                    disconnectNetworks();
                }
            } else if (preMode != 1) {
                disconnectNetworks();
            }
            setPreMode(targetMode);
            // The low-battery warning (100) is removed now that super saving is on.
            try {
                notificationManager.cancel("PowerSaverService", 100);
            } catch (NullPointerException e) {
                Log.d("PowerSaverService", "no notification initial");
            }
        } else if (targetMode == 3) {
            int ratio = 80;
            // One device model uses a ratio of 70 instead of 80.
            if ("Z00D".equals(getDeviceModel())) {
                ratio = 70;
                Log.d("PowerSaverService", "ZE500CL : setBrightnessRatio 70");
            }
            setBrightnessRatio(ratio);
            setBatterySaverMode(0);
            setDisconnectNetwork(1);
            setSystemPerformance(1);
            preMode = getPreMode();
            preCustomMode = getPreCustomMode();
            boolean savePreMode;
            // With the screen on and no skip request, networks come back now; with the screen off
            // they stay off and preMode is kept, so a later applyMode still restores them.
            if (preMode == 1 && mIsScreenOn && !skipNetworkRestore) {
                restoreNetworks();
                savePreMode = true;
            } else if (preMode == 4 && preCustomMode == 1 && mIsScreenOn && !skipNetworkRestore) {
                restoreNetworks();
                savePreMode = true;
            } else {
                // With the screen off, networks stay down and the previous mode is kept
                savePreMode = mIsScreenOn || !(preMode == 1 || preMode == 4 && preCustomMode == 1);
            }
            // Example: preMode 1 with the screen off gives savePreMode false, so preMode stays 1;
            // preMode 2 with the screen off gives true and records 3.
            if (savePreMode) {
                setPreMode(targetMode);
            }
            // Both one-shot flags are cleared after use: setDisconnectNetwork above has already
            // applied any pending disconnectWifiRequested, and skipNetworkRestore affected only
            // this call.
            disconnectWifiRequested = false;
            skipNetworkRestore = false;
        } else if (targetMode == 2) {
            Logging.debug("PowerSaverService", "Stopping LOW_POWER_MODE from settings");
            setBatterySaverMode(0);
            setDisconnectNetwork(0);
            // While a whitelisted app is in front, its capped ratio replaces the normal 80.
            if (inWhiteListedApp) {
                applyAttBrightness();
            } else {
                int ratio = 80;
                if ("Z00D".equals(getDeviceModel())) {
                    ratio = 70;
                    Log.d("PowerSaverService", "ZE500CL : setBrightnessRatio 70");
                }
                setBrightnessRatio(ratio);
            }
            setSystemPerformance(1);
            preMode = getPreMode();
            preCustomMode = getPreCustomMode();
            if (preMode == 1) {
                restoreNetworks();
            } else if (preMode == 4 && preCustomMode == 1) {
                restoreNetworks();
            }
            setPreMode(targetMode);
        } else if (targetMode == 4) {
            setBatterySaverMode(0);
            if (inWhiteListedApp) {
                applyAttBrightness();
            } else {
                // Customized mode takes brightness from the stored reduce ratio and CPU turbo from
                // cpu_status.
                setBrightnessRatio(getReduceBrightnessRatio());
            }
            setSystemPerformance(getCpuStatus());
            preMode = getPreMode();
            preCustomMode = getPreCustomMode();
            // network_connection picks the rule: 0 restores networks and keeps them awake, 1
            // switches Wi-Fi and data off, 2 restores them but lets them sleep. Only 1 and 2
            // record preCustomMode, which the next applyMode reads.
            switch (getNetworkConnection()) {
                case 0:
                    if (preMode == 1) {
                        restoreNetworks();
                    } else if (preMode == 4 && preCustomMode == 1) {
                        restoreNetworks();
                    }
                    setDisconnectNetwork(0);
                    break;
                case 1:
                    if (preMode == 4) {
                        if (preCustomMode != 1) {
                            disconnectNetworks();
                        }
                    } else if (preMode != 1) {
                        disconnectNetworks();
                    }
                    setPreCustomMode(1);
                    break;
                case 2:
                    if (preMode == 1) {
                        restoreNetworks();
                    } else if (preMode == 4 && preCustomMode == 1) {
                        restoreNetworks();
                    }
                    setDisconnectNetwork(1);
                    setPreCustomMode(2);
                    // Cleared after setDisconnectNetwork(1) has used it, so a pending request
                    // still forced wifi policy 1 this time.
                    disconnectWifiRequested = false;
                    break;
                default:
                    break;
            }
            setPreMode(targetMode);
        }
        // Align wakeup state is 1 only for mode 4, which also sends the align uid list; the
        // broadcast goes to runtime-registered receivers in every user.
        if (isAlignWakeupEnabled()) {
            Intent alignIntent = new Intent("action_alignwakeup_policy_changing");
            if (targetMode == 4) {
                alignIntent.putExtra("key_alignwakeup_state", 1);
                sendUltraAppList(targetMode);
            } else {
                alignIntent.putExtra("key_alignwakeup_state", 0);
            }
            alignIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
            mContext.sendBroadcastAsUser(alignIntent, UserHandle.ALL);
        }
        // Super saving sends the ultra app uid list instead.
        if (targetMode == 1) {
            sendUltraAppList(targetMode);
        }
        // Announces the applied mode number to runtime-registered receivers in every user, in the
        // foreground broadcast queue.
        Intent modeIntent = new Intent("com.teltario.powersaver.action.power_saver_mode");
        modeIntent.putExtra("com.teltario.powersaver.key.power_saver_mode", targetMode);
        modeIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
        sendBroadcastAsUser(modeIntent, UserHandle.ALL);
        if (networkRestorePending) {
            networkRestorePending = false;
        }
        // Mode names used only in the log row below.
        String modeName = "";
        switch (targetMode) {
            case 0:
                modeName = "Performance";
                break;
            case 1:
                modeName = "SuperSaving";
                break;
            case 2:
                modeName = "Normal";
                break;
            case 3:
                modeName = "PowerSaving";
                break;
            case 4:
                modeName = "Customized";
                break;
            default:
                break;
        }
        String longitude = "NULL";
        String latitude = "NULL";
        String altitude = "NULL";
        String accuracy = "NULL";
        String speed = "NULL";
        String provider = "NULL";
        ArrayList<String> providerIds = new ArrayList<>();
        // Location fields stay NULL unless the network provider is enabled and has a last known
        // fix; providerIds is always empty here.
        if (locationManager.isProviderEnabled("network")) {
            Location lastKnownLocation = locationManager.getLastKnownLocation("network");
            provider = "network";
            if (lastKnownLocation != null) {
                longitude = String.valueOf(lastKnownLocation.getLongitude());
                latitude = String.valueOf(lastKnownLocation.getLatitude());
                altitude = String.valueOf(lastKnownLocation.getAltitude());
                accuracy = String.valueOf(lastKnownLocation.getAccuracy());
                speed = String.valueOf(lastKnownLocation.getSpeed());
            } else {
                provider = "NULL";
            }
        }
        Log.d("PowerSaverService",
                "longitude =" + longitude + "  ,latitude =" + latitude + " ,altitude =" + altitude + " ,accuracy =" + accuracy
                + " ,speed =" + speed + " ,provider =" + provider + " ,providerID =" + providerIds);
        try {
            ContentValues values = new ContentValues();
            // Row text is
            // PowerSaverModeLogMsg:name;firstModeApplied;longitude;latitude;altitude;accuracy;speed;provider;[]
            // for example PowerSaverModeLogMsg:Normal;false;NULL;NULL;NULL;NULL;NULL;NULL;[].
            values.put("pkg_activity",
                    "PowerSaverModeLogMsg:" + modeName + ";" + firstModeApplied + ";" + longitude + ";" + latitude + ";"
                    + altitude + ";" + accuracy + ";" + speed + ";" + provider + ";" + providerIds);
            mContentResolver.insert(DISPLAY_TIME_INFO_URI, values);
        } catch (IllegalArgumentException e) {
            Log.d("PowerSaverService", "cannot insert mode to DISPLAYTIMEINFOURI");
        }
        firstModeApplied = false;
    }

    /**
     * Mode 1 sends the ultra app uids, modes 3 and 4 the align wakeup uids, and any other mode an
     * empty list, so receivers always get a list.
     */
    private void sendUltraAppList(int modeValue) {
        Intent sendIntent = new Intent("action_set_up_custom_apps_in_powersaver");
        ArrayList<Integer> intUids = new ArrayList<>();
        switch (modeValue) {
            case 1:
                intUids = toIntList(getUltraAppUids());
                break;
            case 3:
                intUids = toIntList(getAlignWakeupUids());
                break;
            case 4:
                intUids = toIntList(getAlignWakeupUids());
                break;
            default:
                break;
        }
        Logging.debug("PowerSaverService", "mode = " + modeValue + " ; send pick list size = " + intUids.size());
        sendIntent.putIntegerArrayListExtra("key_ultra_app_list", intUids);
        sendIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_FOREGROUND);
        sendBroadcastAsUser(sendIntent, UserHandle.ALL);
    }

    /**
     * Keeps the warning band and notifies on entering a new band or while the current band has not
     * been dismissed; then either warns (trigger level 0) or switches to the trigger mode once the
     * level reaches the trigger. Example with low 15 and critical 5: at 14 band 1 notifies, after
     * a dismiss 13 stays quiet, 5 moves to band 2 and notifies again, 16 resets to band 0.
     */
    final void onBatteryLevelChanged(int level) {
        boolean notifyLowBattery;
        if (level <= lowBatteryLevel && level > criticalBatteryLevel && (warningLevelStateValue != 1 || !warningDismissed)) {
            warningLevelStateValue = 1;
            notifyLowBattery = true;
        } else if (level <= criticalBatteryLevel && (warningLevelStateValue != 2 || !warningDismissed)) {
            warningLevelStateValue = 2;
            notifyLowBattery = true;
        } else {
            if (level > lowBatteryLevel) {
                warningLevelStateValue = 0;
            }
            notifyLowBattery = false;
        }
        if (getLowPowerTriggerLevel() == 0 && notifyLowBattery && !isPlugged() && mode != 1) {
            showLowBatteryNotification(level);
        } else if (level != 0 && level <= getLowPowerTriggerLevel() && mode != getTriggerUsageMode()) {
            int triggerMode = getTriggerUsageMode();
            // A switch to mode 3 or 1 with the screen on is asked for first through notification
            // 6; other trigger modes, or a screen that is off, switch directly and mark
            // lowPowerNotifying for onBatteryLevelRestored.
            if (triggerMode != mode && (triggerMode == 3 || triggerMode == 1) && mIsScreenOn) {
                showNowIsInLowPowerNotification(triggerMode);
                aboveTriggerLevel = false;
            } else {
                notificationManager.cancel("PowerSaverService", 6);
                lowPowerNotifying = true;
                applyServiceMode(triggerMode);
                updateUi();
                aboveTriggerLevel = false;
            }
        }
    }

    /**
     * Undoes a low-battery switch once the level rises above a non-zero trigger: the schedule mode
     * returns if inside the window and lowPowerAllowed, otherwise manualMode. Example: with
     * trigger 20, level 21 restores and level 20 does not.
     */
    final void onBatteryLevelRestored(int level) {
        if (lowPowerNotifying && getLowPowerTriggerLevel() != 0 && level > getLowPowerTriggerLevel()) {
            if (scheduleInTime && lowPowerAllowed) {
                applyServiceMode(savedScheduleMode);
            } else {
                applyServiceMode(manualMode);
            }
            lowPowerNotifying = false;
            updateUi();
        }
    }

    /**
     * Unlike onBatteryLevelChanged it checks neither the dismissed flag, the plugged state nor
     * whether the mode already matches, so each call re-shows the warning or reapplies the trigger
     * mode.
     */
    final void onBatteryLevelUpdate(int batteryLevel) {
        if (getLowPowerTriggerLevel() == 0 && batteryLevel > lowBatteryLevel) {
            warningLevelStateValue = 0;
        }
        if (getLowPowerTriggerLevel() == 0 && batteryLevel <= lowBatteryLevel) {
            if (mode != 1) {
                if (batteryLevel > criticalBatteryLevel) {
                    warningLevelStateValue = 1;
                } else {
                    warningLevelStateValue = 2;
                }
                showLowBatteryNotification(batteryLevel);
            } else {
                // In super saving the ongoing notice is reposted instead; lowPowerNotifying is set
                // first so that notice carries the warning sound.
                lowPowerNotifying = true;
                showPowerSavingOngoingNotification();
            }
        } else if (batteryLevel <= getLowPowerTriggerLevel()) {
            int triggerMode = getTriggerUsageMode();
            if (triggerMode != mode && (triggerMode == 3 || triggerMode == 1) && mIsScreenOn) {
                showNowIsInLowPowerNotification(triggerMode);
                aboveTriggerLevel = false;
            } else {
                notificationManager.cancel("PowerSaverService", 6);
                lowPowerNotifying = true;
                applyServiceMode(triggerMode);
                aboveTriggerLevel = false;
            }
        }
    }

    /**
     * Builds the scheduler broadcast with the window-start mode and alarm id 10050, the same shape
     * initSchedulerAlarms arms for the start alarm.
     */
    final Intent createSchedulerIntent(int usageMode) {
        Logging.debug("PowerSaverService", "mTimeZoneChangeReceiver Usage mode : " + usageMode);
        Intent schedulerIntent = new Intent("action_scheduler_in_power_saver");
        schedulerIntent.putExtra("key_scheduler_mode", usageMode);
        schedulerIntent.setSourceBounds(new Rect(0, 0, 0, 0));
        schedulerIntent.putExtra("key_scheduler_alarm_id", 10050);
        return schedulerIntent;
    }

    /**
     * Maps a network policy to a wifi sleep policy: 1 gives 0, any other value gives 2.
     */
    private static int wifiPolicyForMode(int policy) {
        return policy == 1 ? 0 : 2;
    }

    /**
     * Only super saving (1) has a schedule notice; other values post nothing. Tapping it or its
     * button broadcasts action_start_saver_schedule_mode, which notificationActionReceiver is
     * registered for.
     */
    final void showScheduleModeNotification(int modeValue) {
        if (modeValue == 1) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            String description = mContext.getString(R.string.ultra_description);
            String title = mContext.getString(R.string.super_notification_title);
            bigTextStyle.bigText(description);
            bigTextStyle.setBigContentTitle(title);
            PendingIntent clickIntent = PendingIntent.getBroadcastAsUser(mContext, 0,
                    new Intent("action_start_saver_schedule_mode"), 0, UserHandle.CURRENT);
            Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.notification_bar_icon_super)
                    .setShowWhen(false).setContentTitle(title).setContentText(description).setStyle(bigTextStyle)
                    .setContentIntent(clickIntent).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_SYSTEM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setColor(getResources().getColor(R.color.accent_material_light));
            builder.addAction(0, mContext.getString(R.string.cancel_ultra_mode_notification_button),
                    createActionPendingIntent("action_start_saver_schedule_mode"));
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notifyAsUser("PowerSaverService", 9527, notification, UserHandle.CURRENT);
            Log.d("PowerSaverService", "show NOTIFICATION_SCHEDULE_MODE");
        }
    }

    /**
     * The title shows the scheduler window in HH:mm, then the status text and mode name, such as
     * 23:00-08:00 followed by the power saving name. Long.parseLong throws on an empty or
     * non-numeric stored time; initSchedulerAlarms stores defaults when that happens.
     */
    final void showNowIsInScheduleNotification(int nowMode) {
        String modeString = "";
        String description = "";
        long startMillis = Long.parseLong(getSchedulerStartTime());
        long dueMillis = Long.parseLong(getSchedulerDueTime());
        SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm");
        String startString = simpleFormat.format(startMillis);
        String dueString = simpleFormat.format(dueMillis);
        // Only modes 3 and 1 get a name and description; other values leave both empty.
        if (nowMode == 3) {
            modeString = mContext.getString(R.string.power_saving_mode_name);
            description = mContext.getString(R.string.power_saving_mode_description);
        } else if (nowMode == 1) {
            modeString = mContext.getString(R.string.super_mode_name);
            description = mContext.getString(R.string.super_mode_description);
        }
        Log.d("PowerSaverService", "nowMode =" + mode + " ; will switch to =" + nowMode);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        String title = startString + "-" + dueString + mContext.getString(R.string.status) + modeString;
        bigTextStyle.bigText(description);
        bigTextStyle.setBigContentTitle(title);
        Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.notification_bar_icon_saver)
                .setShowWhen(false).setContentTitle(title).setContentText(description).setStyle(bigTextStyle)
                .setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_SYSTEM).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(getResources().getColor(R.color.accent_material_dark));
        builder.addAction(0, mContext.getString(R.string.switch_to) + modeString,
                createActionPendingIntent("action_start_switched_to_schedule"));
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notifyAsUser("PowerSaverService", 4, notification, UserHandle.CURRENT);
        Log.d("PowerSaverService", "showNowIsInScheduleNotification");
    }

    /**
     * Asks before a low-battery switch to mode 3 or 1; its button broadcasts
     * action_start_switched_to_lowpowermode. It uses id 6, which the direct-switch paths cancel.
     */
    private void showNowIsInLowPowerNotification(int nowMode) {
        String modeString = "";
        String description = "";
        if (nowMode == 3) {
            modeString = mContext.getString(R.string.power_saving_mode_name);
            description = mContext.getString(R.string.power_saving_mode_description);
        } else if (nowMode == 1) {
            modeString = mContext.getString(R.string.super_mode_name);
            description = mContext.getString(R.string.super_mode_description);
        }
        Log.d("PowerSaverService", "nowMode =" + mode + " ; will switch to =" + nowMode);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        String triggerLevelText = getLowPowerTriggerLevel() + mContext.getString(R.string.phone_usage_when_battery_percentage_pre);
        String title = mContext.getString(R.string.low_power_title);
        bigTextStyle.bigText(description);
        bigTextStyle.setBigContentTitle(title);
        Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.notification_bar_icon_saver)
                .setShowWhen(false).setContentTitle(title).setContentText(description).setStyle(bigTextStyle)
                .setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_SYSTEM).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(getResources().getColor(R.color.accent_material_dark));
        builder.addAction(0, mContext.getString(R.string.switch_to) + modeString,
                createActionPendingIntent("action_start_switched_to_lowpowermode"));
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notifyAsUser("PowerSaverService", 6, notification, UserHandle.CURRENT);
        Log.d("PowerSaverService", "showNowIsInLowPowerModeNotification");
    }

    /**
     * Posts nothing when the user turned the warning off. warningDismissed is reset, so the band
     * logic in onBatteryLevelChanged treats the notice as live until its delete intent broadcasts
     * action_dismiss_battery_warning_notification.
     */
    private void showLowBatteryNotification(int batteryLevel) {
        if (isWarningNotificationShown()) {
            int descriptionId;
            int actionType;
            if (mode == 1) {
                descriptionId = R.string.low_battery_title_ultra_mode_enter;
                actionType = 1;
            } else {
                descriptionId = R.string.low_battery_notification_description;
                actionType = 0;
            }
            warningDismissed = false;
            PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent("action_dismiss_battery_warning_notification"), 0);
            Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.notification_bar_icon_super)
                    .setWhen(System.currentTimeMillis()).setShowWhen(false)
                    .setContentTitle(mContext.getString(R.string.low_battery_title, batteryLevel))
                    .setContentText(mContext.getString(descriptionId, batteryLevel)).setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_SYSTEM).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setColor(getResources().getColor(R.color.accent_material_dark)).setDeleteIntent(deleteIntent);
            // Vibration uses an empty pattern; the sound is the file path held in the global
            // low_battery_sound setting.
            builder.setVibrate(new long[0])
                    .setSound(Uri.parse("file://"
                    + Settings.Global.getString(mContext.getContentResolver(), "low_battery_sound")));
            // The action button is offered only while user 0 is in front.
            if (ActivityManager.getCurrentUser() == 0) {
                if (actionType == 0) {
                    builder.addAction(0, mContext.getString(R.string.start_power_saving), createActionPendingIntent("PNW.startSaver"));
                } else {
                    builder.addAction(0, mContext.getString(R.string.switch_to_normal_performance_mode),
                            createActionPendingIntent("action_start_switched_mode"));
                }
            }
            Notification notification = builder.build();
            // Hides the framework's right_icon view in the heads-up layout, found by name in the
            // android package.
            if (notification.headsUpContentView != null) {
                notification.headsUpContentView.setViewVisibility(getIdentifier(mContext, "id", "right_icon"), View.GONE);
            }
            notificationManager.notifyAsUser("PowerSaverService", 100, notification, UserHandle.ALL);
        }
    }

    /**
     * Shows a dialog straight from the service: other system dialogs are closed first, the window
     * is typed as a status bar panel and may appear over the lock screen. The positive button
     * hands targetMode to PowerSaverService$17; cancel does nothing.
     */
    final void showDisconnectDialog(final int targetMode) {
        Intent closeIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        mContext.sendBroadcast(closeIntent);
        // Devices without mobile network support get the tablet wording.
        int msgId = isWifiOnly(mContext) ? R.string.border_disable_msg_tablet : R.string.border_disable_msg;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);
        builder.setTitle(R.string.border_disable_title);
        builder.setMessage(msgId);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.go_on, new PowerSaverService$17(this, targetMode));
        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().privateFlags |= 0x10;
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_STATUS_BAR_PANEL);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.show();
    }

    /**
     * Returns today at hour:00 if the current hour is still earlier, otherwise the next day at
     * hour:00, rolling over month and year ends. Calendar months are 0-based, so set(nowYear,
     * nowMonth, 1) with the 1-based nowMonth means the first of next month. Example: 30 April at
     * 22:00 with hour 21 gives 1 May at 21:00; 31 December gives 1 January of the next year.
     */
    public static Calendar getNextScheduleCalendar(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
        int nowMonth = calendar.get(Calendar.MONTH) + 1;
        int nowYear = calendar.get(Calendar.YEAR);
        Calendar calendarSchedule = Calendar.getInstance();
        if (nowHour >= hour && nowDay == 31 && nowMonth == 12) {
            calendarSchedule.set(nowYear + 1, 0, 1, hour, 0);
        } else if (nowHour >= hour && nowDay == 30 && (nowMonth == 4 || nowMonth == 6 || nowMonth == 9 || nowMonth == 11)) {
            calendarSchedule.set(nowYear, nowMonth, 1, hour, 0);
        } else if (nowHour >= hour && nowDay == 31 && (nowMonth == 1 || nowMonth == 3 || nowMonth == 5 || nowMonth == 7 || nowMonth == 8 || nowMonth == 10)) {
            calendarSchedule.set(nowYear, nowMonth, 1, hour, 0);
        } else if (nowHour >= hour && nowDay >= calendar.getActualMaximum(Calendar.DAY_OF_MONTH) && nowMonth == 2) {
            calendarSchedule.set(nowYear, nowMonth, 1, hour, 0);
        } else if (nowHour >= hour && nowDay > 0 && nowDay < 31) {
            calendarSchedule.set(nowYear, nowMonth - 1, nowDay + 1, hour, 0);
        } else {
            calendarSchedule.set(nowYear, nowMonth - 1, nowDay, hour, 0);
        }
        return calendarSchedule;
    }

    // Takes the service out of super saving mode, back to the default mode
    final void resetSuperSavingMode() {
        applyServiceMode(getResources().getInteger(R.integer.power_saver_default_mode));
    }

    final void setScheduleNotificationCount(int count) {
        prefs.edit().putInt("power_saver_schedule_notification_count", count).commit();
    }

    final void setChangeModeNotificationCount(int count) {
        prefs.edit().putInt("power_saver_change_mode_notification_count", count).commit();
    }

    /**
     * Keeps the field and the power_saver_mode preference in step; applyServiceMode calls this
     * before applying the mode.
     */
    private void setMode(int mode) {
        this.mode = mode;
        prefs.edit().putInt("power_saver_mode", mode).commit();
    }

    /**
     * Persisted too, so onCreate can restore it after a restart.
     */
    final void setManualMode(int manualMode) {
        this.manualMode = manualMode;
        prefs.edit().putInt("power_saver_manual_mode", manualMode).commit();
    }

    final void setDisconnectNetworkEnable(int value) {
        prefs.edit().putInt("disconnect_network_enable", value).commit();
    }

    final void setLowPowerTriggerLevel(int value) {
        prefs.edit().putInt("low_power_trigger_level", value).commit();
    }

    final void setReduceBrightnessRatio(int value) {
        prefs.edit().putInt("reduce_brightness_ratio", value).commit();
    }

    final void setCpuStatus(int value) {
        prefs.edit().putInt("cpu_status", value).commit();
    }

    /**
     * Turns uid strings into Integers; a null set gives an empty list. Integer.valueOf throws on a
     * non-numeric entry, which aborts the whole conversion.
     */
    private ArrayList<Integer> toIntList(Set<String> intStringSet) {
        ArrayList<Integer> list = new ArrayList<>();
        if (intStringSet != null) {
            for (String intString : intStringSet) {
                list.add(Integer.valueOf(intString));
            }
        }
        return list;
    }

    /**
     * Stored as a set, so duplicates collapse and order is lost; null leaves the stored set
     * unchanged.
     */
    final void saveNFeatureResources(String[] nFeatureResources) {
        if (nFeatureResources != null) {
            Set<String> nFeatureResourceSet = new HashSet<>(Arrays.asList(nFeatureResources));
            mContext.getSharedPreferences("PowerSaverNFeaturePref", Context.MODE_MULTI_PROCESS).edit().putStringSet("nfeature_resource_set", nFeatureResourceSet)
                    .commit();
        }
    }

    final Intent createScheduleStartIntent() {
        Intent alarmStartIntent = new Intent("action_scheduler_in_power_saver");
        alarmStartIntent.setSourceBounds(new Rect(0, 0, 0, 0));
        alarmStartIntent.putExtra("key_scheduler_alarm_id", 10060);
        return alarmStartIntent;
    }

    /**
     * Differs from createScheduleStartIntent only in the alarm id extra.
     */
    final Intent createScheduleDueIntent() {
        Intent alarmDueIntent = new Intent("action_scheduler_in_power_saver");
        alarmDueIntent.setSourceBounds(new Rect(0, 0, 0, 0));
        alarmDueIntent.putExtra("key_scheduler_alarm_id", 10070);
        return alarmDueIntent;
    }

    final Runnable newAlarmRunnable() {
        return new PowerSaverService$10(this);
    }

    final Runnable newRetryRunnable() {
        return new PowerSaverService$11(this);
    }

    /**
     * Creates analytics lazily, so a call before onCreate's initAnalytics still works; true means
     * not opted out.
     */
    private boolean isAnalyticsEnabled() {
        if (analytics == null) {
            initAnalytics(mContext);
        }
        return !analytics.getAppOptOut();
    }

    /**
     * Re-arms the two reminder alarms, schedule mode at 21:00 and extend standby at 8:00, after a
     * restart. With an unchanged build, each is re-armed only when its count is negative and the
     * user has not hidden it, keeping a future stored time or computing the next one. After a
     * build change the counts go back to 0 and only the schedule alarm is armed; the current build
     * is stored last either way.
     */
    private void restoreNotificationAlarms() {
        // Assigns notificationManager, which applyMode and the battery handlers use, so this must
        // run before startService.
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        registerNotificationReceiver();
        String savedVersion = getVersionCodeSetting();
        String buildVersion = getBuildIncremental();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        changeModeNotifyHidden = isChangeModeNotifyHidden();
        scheduleModeNotifyHidden = isScheduleModeNotifyHidden();
        if (savedVersion.equals(buildVersion)) {
            long nextScheduleTime = getScheduleNextTime();
            long nextExtendStandbyTime = getExtendStandbyNextTime();
            long currentTime = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a");
            if (scheduleNotificationCount < 0 && !scheduleModeNotifyHidden) {
                if (nextScheduleTime >= currentTime) {
                    Intent intent = new Intent("alarm_schedule_mode_notification");
                    // A fixed request code with FLAG_UPDATE_CURRENT yields an equal PendingIntent
                    // each time, so setting the alarm again replaces the earlier one instead of
                    // adding a second.
                    alarmManager.set(AlarmManager.RTC, nextScheduleTime, PendingIntent.getBroadcast(mContext, 9529, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    Log.d("PowerSaverService", "reboot nextShowSchedule:" + formatDate(nextScheduleTime, "dd:MMMM:yyyy HH:mm:ss a"));
                } else {
                    // The stored time has passed, so the next 21:00 is computed and saved before
                    // arming.
                    Calendar calendar = getNextScheduleCalendar(21);
                    String dateString = format.format(calendar.getTime());
                    setScheduleNotificationNextTime(calendar.getTimeInMillis());
                    Intent intent = new Intent("alarm_schedule_mode_notification");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 9529, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
                    Log.d("PowerSaverService", "reboot notificationScheduleCalendar:" + dateString);
                }
            }
            if (extendStandbyNotificationCount < 0 && !changeModeNotifyHidden) {
                if (nextExtendStandbyTime >= currentTime) {
                    Intent intent = new Intent("alarm_extendstandby_mode_notification");
                    alarmManager.set(AlarmManager.RTC, nextExtendStandbyTime, PendingIntent.getBroadcast(mContext, 9530, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    Log.d("PowerSaverService", "reboot nextShowExtendStandby:" + formatDate(nextExtendStandbyTime, "dd:MMMM:yyyy HH:mm:ss a"));
                } else {
                    Calendar calendar = getNextScheduleCalendar(8);
                    String dateString = format.format(calendar.getTime());
                    setExtendStandbyNextTime(calendar.getTimeInMillis());
                    Intent intent = new Intent("alarm_extendstandby_mode_notification");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 9530, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
                    Log.d("PowerSaverService", "reboot notificationExtendStandbyCalendar:" + dateString);
                }
            }
        } else {
            // A changed build, or a first run where the stored version is empty, starts the
            // reminders over.
            Calendar calendar = getNextScheduleCalendar(21);
            setScheduleNotificationNextTime(calendar.getTimeInMillis());
            setChangeModeNotificationCount(0);
            scheduleNotificationCount = 0;
            extendStandbyNotificationCount = 0;
            String dateString = new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a").format(calendar.getTime());
            if (!scheduleModeNotifyHidden) {
                Intent intent = new Intent("alarm_schedule_mode_notification");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 9529, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
            }
            Log.d("PowerSaverService", "1st notificationScheduleCalendar:" + dateString);
        }
        setVersionCodeSetting(buildVersion);
    }

    /**
     * Shares tag and id 5 with showSwitchModeNotification, so each replaces the other; applyMode
     * cancels id 5 on every mode change.
     */
    final void showNowIsPowerSavingScheduleNotification() {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        String message = mContext.getString(R.string.power_saving_mode_schedule_description_superend);
        String title = mContext.getString(R.string.power_saving_mode_schedule_notification_title_superend);
        bigTextStyle.bigText(message);
        bigTextStyle.setBigContentTitle(title);
        Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.notification_bar_icon_saver)
                .setShowWhen(false).setContentTitle(title).setContentText(message).setStyle(bigTextStyle)
                .setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_SYSTEM).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(getResources().getColor(R.color.accent_material_dark));
        builder.addAction(0, mContext.getString(R.string.switch_to_normal_performance_mode),
                createActionPendingIntent("action_start_switched_mode"));
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notifyAsUser("PowerSaverService", 5, notification, UserHandle.CURRENT);
        Log.d("PowerSaverService", "showNowIsPowerSavingModeInScheduleNotification");
    }

    final void showSwitchModeNotification() {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        String message = mContext.getString(R.string.super_mode_not_enough_battery_title);
        String title = mContext.getString(R.string.super_mode_long_press_title);
        bigTextStyle.bigText(message);
        bigTextStyle.setBigContentTitle(title);
        Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.notification_bar_icon_saver)
                .setShowWhen(false).setContentTitle(title).setContentText(message).setStyle(bigTextStyle)
                .setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_SYSTEM).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(getResources().getColor(R.color.accent_material_dark));
        builder.addAction(0, mContext.getString(R.string.switch_to_normal_performance_mode),
                createActionPendingIntent("action_start_switched_mode"));
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notifyAsUser("PowerSaverService", 5, notification, UserHandle.CURRENT);
        Log.d("PowerSaverService", "showSwitchModeSinceNetworksIsEnableNotification");
    }

    /**
     * Ongoing, non-clearable notice under id 3 for all users; applyMode cancels it on every mode
     * change and super saving posts it again.
     */
    final void showPowerSavingOngoingNotification() {
        Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.notification_bar_icon_saver)
                .setContentTitle(mContext.getString(R.string.low_battery_title_ultra_mode_enter))
                .setContentText(mContext.getString(R.string.ongoing_execution_of_powersaving_mode))
                .setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_SYSTEM).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(getResources().getColor(R.color.accent_material_dark));
        if (lowPowerNotifying) {
            builder.setSound(Uri.parse("file://"
                    + Settings.Global.getString(mContext.getContentResolver(), "low_battery_sound")));
        }
        if (ActivityManager.getCurrentUser() == 0) {
            builder.addAction(0, mContext.getString(R.string.switch_to_normal_performance_mode),
                    createActionPendingIntent("action_start_switched_mode"));
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notifyAsUser("PowerSaverService", 3, notification, UserHandle.ALL);
    }

    /**
     * True when this process's user is the foreground user; any exception yields false.
     */
    private boolean isCurrentUser() {
        boolean isCurrent = false;
        try {
            if (UserHandle.myUserId() == ActivityManager.getCurrentUser()) {
                isCurrent = true;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
        return isCurrent;
    }

    /**
     * Posted without a tag under id 11; its button broadcasts
     * action_change_power_mode_from_benchmark_notification.
     */
    private void showBenchmarkNotification() {
        if (mContext != null) {
            String title = mContext.getString(R.string.high_application_state_title);
            String text = mContext.getString(R.string.iad_benchmark_notification_message);
            String actionText = mContext.getString(R.string.benchmark_notification_action);
            PendingIntent actionIntent = createActionPendingIntent("action_change_power_mode_from_benchmark_notification");
            Notification notification = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_stat_high_app_state)
                    .setContentTitle(title).setContentText(text).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setColor(getResources().getColor(R.color.accent_material_light)).addAction(0, actionText, actionIntent).build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(11, notification);
        }
    }

    /**
     * Posted without a tag under id 10, the id cancelSimpleNotification removes.
     */
    final void showSimpleNotification() {
        if (mContext != null) {
            String title = mContext.getString(R.string.collect_access_log);
            String text = mContext.getString(R.string.turn_on_collect_battery_usage);
            Notification notification = new Notification.Builder(mContext).setSmallIcon(R.drawable.ic_stat_high_app_state)
                    .setContentTitle(title).setContentText(text).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setColor(getResources().getColor(R.color.accent_material_light)).build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(10, notification);
        }
    }

    final void cancelSimpleNotification() {
        if (mContext != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        }
    }

    /**
     * Seeds the ultra and align wakeup app sets from two raw XML lists by resolving each package's
     * launcher activity. The ultra set is rebuilt on every call, its initialized flag only logged,
     * while the align set is rebuilt only when not yet initialized or on the first run with
     * is_first_fota. Packages without a launch intent or resolvable activity are skipped, and
     * nothing is stored when none resolve.
     */
    private void initDefaultAppLists() {
        if (mContext != null) {
            ArrayList<String> defaultUltraAppList = loadXmlList("raw/power_saving_ultra_apps_default_list");
            ArrayList<String> defaultAlignAppList = loadXmlList("raw/power_saving_align_apps_default_list");
            PackageManager pm = mContext.getPackageManager();
            if (defaultUltraAppList != null && defaultUltraAppList.size() > 0) {
                Logging.debug("PowerSaverService",
                        "isUltraAppsInitialized = " + mContext.getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS)
                        .getBoolean("ultra_apps_is_initialized", false));
                int ultraAppsSize = defaultUltraAppList.size();
                ArrayList<String> activityList = new ArrayList<>();
                ArrayList<String> uidList = new ArrayList<>();
                try {
                    for (int i = 0; i < ultraAppsSize; i++) {
                        Intent launchIntent = pm.getLaunchIntentForPackage(defaultUltraAppList.get(i));
                        if (launchIntent != null) {
                            ResolveInfo appInfo = pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (appInfo != null) {
                                // Each resolved app adds its uid string and a package/activity
                                // entry such as com.a/com.a.Main; the two lists stay
                                // index-aligned.
                                uidList.add(String.valueOf(appInfo.activityInfo.applicationInfo.uid));
                                activityList.add(appInfo.activityInfo.packageName + "/" + appInfo.activityInfo.name);
                            }
                        }
                    }
                    if (uidList.size() > 0 && activityList.size() > 0) {
                        String[] uids = uidList.toArray(new String[uidList.size()]);
                        setUltraAppsSets(activityList.toArray(new String[activityList.size()]), uids);
                        getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS).edit()
                                .putBoolean("ultra_apps_is_initialized", true).commit();
                        Logging.debug("PowerSaverService", "init ultra list to default app list.");
                    }
                } catch (Exception e) {
                    Logging.debug("PowerSaverService", "init ultra list to default app list exception : " + e);
                }
            } else {
                Logging.debug("PowerSaverService",
                        "default ultra app list in raw is null. No initialization of ultra app default list...");
            }
            if (defaultAlignAppList != null && defaultAlignAppList.size() > 0) {
                boolean isAlignAppsInitialized = mContext.getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS)
                        .getBoolean("align_wakeup_apps_is_initialized", false);
                Logging.debug("PowerSaverService", "isAlignAppsInitialized = " + isAlignAppsInitialized);
                // is_first_fota defaults to true, so the first run forces one rebuild and the flag
                // stays false afterwards.
                if (prefs.getBoolean("is_first_fota", true)) {
                    prefs.edit().putBoolean("is_first_fota", false).commit();
                    isAlignAppsInitialized = false;
                }
                if (!isAlignAppsInitialized) {
                    int alignAppsSize = defaultAlignAppList.size();
                    ArrayList<String> activityList = new ArrayList<>();
                    ArrayList<String> uidList = new ArrayList<>();
                    try {
                        for (int i = 0; i < alignAppsSize; i++) {
                            Intent launchIntent = pm.getLaunchIntentForPackage(defaultAlignAppList.get(i));
                            if (launchIntent != null) {
                                ResolveInfo appInfo = pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (appInfo != null) {
                                    uidList.add(String.valueOf(appInfo.activityInfo.applicationInfo.uid));
                                    activityList.add(appInfo.activityInfo.packageName + "/" + appInfo.activityInfo.name);
                                }
                            }
                        }
                        if (uidList.size() > 0 && activityList.size() > 0) {
                            String[] uids = uidList.toArray(new String[uidList.size()]);
                            setAlignWakeupSets(activityList.toArray(new String[activityList.size()]), uids);
                            getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS).edit()
                                    .putBoolean("align_wakeup_apps_is_initialized", true).commit();
                            Logging.debug("PowerSaverService", "init align list to default app list.");
                        }
                    } catch (Exception e) {
                        Logging.debug("PowerSaverService", "init align list to default app list exception : " + e);
                    }
                }
            } else {
                Logging.debug("PowerSaverService",
                        "default align app list in raw is null. No initialization of align app default list...");
            }
        }
    }

    /**
     * An empty stored id means none was saved yet, so the device default is saved; otherwise the
     * saved id is kept even if the device zone has changed.
     */
    private void initTimeZone() {
        timeZoneId = getTimeZoneId();
        if ("".equals(timeZoneId)) {
            timeZoneId = TimeZone.getDefault().getID();
            setTimeZoneId(timeZoneId);
            Log.d("PowerSaverService", "Init time zone id = " + timeZoneId);
        } else {
            Log.d("PowerSaverService", "Current time zone id = " + timeZoneId);
        }
    }

    /**
     * Loads the stored window, falling back to helper defaults when the stored strings do not
     * parse. When the scheduler is on, it rolls both times forward past now, sets scheduleInTime
     * and arms exact wakeup alarms for start and due.
     */
    final void initSchedulerAlarms() {
        if (mContext != null) {
            boolean schedulerEnabled = isSchedulerEnabled();
            Logging.debug("PowerSaverService", "initial scheduler alarms : enable = " + schedulerEnabled);
            long startMillis;
            long dueMillis;
            try {
                startMillis = Long.parseLong(getSchedulerStartTime());
                dueMillis = Long.parseLong(getSchedulerDueTime());
            } catch (NumberFormatException e) {
                Logging.debug("PowerSaverService", "initial scheduler alarms : exception = " + e);
                // Defaults come from the helper called with 23, 0, 8, 0 and are saved, so the next
                // parse succeeds.
                if (schedulerAlarmHelper == null) {
                    schedulerAlarmHelper = new PowerSaverSchedulerAlarmTimeHelper();
                }
                schedulerAlarmHelper.isNeedResetAlarm(23, 0, 8, 0);
                startMillis = schedulerAlarmHelper.getStartMillis();
                dueMillis = schedulerAlarmHelper.getDueMillis();
                setSchedulerStartTime(String.valueOf(startMillis));
                setSchedulerDueTime(String.valueOf(dueMillis));
                Logging.debug("PowerSaverService",
                        "initial scheduler alarms : initialize to default start time = "
                        + formatDate(startMillis, "dd:MMMM:yyyy HH:mm:ss a"));
                Logging.debug("PowerSaverService",
                        "initial scheduler alarms : initialize to default due time = "
                        + formatDate(dueMillis, "dd:MMMM:yyyy HH:mm:ss a"));
            }
            if (schedulerEnabled) {
                int usageMode = getSchedulerUsageMode();
                Logging.debug("PowerSaverService", "initial scheduler alarms : usageMode = " + usageMode);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                long currentTime = System.currentTimeMillis();
                Logging.debug("PowerSaverService",
                        "initial scheduler alarms : start time in SP = " + startMillis + " ; due time in SP = "
                        + dueMillis + " ; current time = " + currentTime);
                if (startMillis < currentTime && dueMillis < currentTime) {
                    // Both times have passed: move them forward by whole days
                    double startDiffDays = Math.ceil((currentTime - startMillis) / 8.64E07);
                    // 8.64E07 ms is one day. Example: a start 3.5 days ago moves ceil(3.5) = 4
                    // days ahead, landing half a day in the future; due moves by its own day
                    // count. The window has fully passed, so the manual mode is applied.
                    startMillis = (long) (startMillis + 8.64E07 * startDiffDays);
                    double dueDiffDays = Math.ceil((currentTime - dueMillis) / 8.64E07);
                    dueMillis = (long) (dueMillis + 8.64E07 * dueDiffDays);
                    Logging.debug("PowerSaverService",
                            "initial scheduler alarms : startDiffDays = " + startDiffDays + " ; dueDiffDays = " + dueDiffDays);
                    applyServiceMode(manualMode);
                    scheduleInTime = false;
                } else if (startMillis < currentTime && currentTime < dueMillis) {
                    scheduleInTime = true;
                } else if (currentTime < startMillis && currentTime < dueMillis) {
                    scheduleInTime = false;
                }
                Intent schedulerStartIntent = new Intent("action_scheduler_in_power_saver");
                schedulerStartIntent.putExtra("key_scheduler_mode", usageMode);
                schedulerStartIntent.setSourceBounds(new Rect(0, 0, 0, 0));
                schedulerStartIntent.putExtra("key_scheduler_alarm_id", 10050);
                // Different request codes keep the start and due PendingIntents apart, since
                // extras alone do not make intents differ; FLAG_UPDATE_CURRENT refreshes their
                // extras when rearmed.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, startMillis, PendingIntent.getBroadcast(mContext, 10050, schedulerStartIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                Logging.debug("PowerSaverService",
                        "initial scheduler alarms : start time = " + formatDate(startMillis, "dd:MMMM:yyyy HH:mm:ss a"));
                Intent schedulerDueIntent = new Intent("action_scheduler_in_power_saver");
                schedulerDueIntent.setSourceBounds(new Rect(0, 0, 0, 0));
                schedulerDueIntent.putExtra("key_scheduler_alarm_id", 10060);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, dueMillis, PendingIntent.getBroadcast(mContext, 10060, schedulerDueIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                Logging.debug("PowerSaverService",
                        "initial scheduler alarms : due time = " + formatDate(dueMillis, "dd:MMMM:yyyy HH:mm:ss a"));
            } else {
                Logging.debug("PowerSaverService", "initial scheduler alarms : no need to initialize alarms");
            }
        }
    }

    /**
     * One-time migration: the first run sets the scheduler mode to 3 and records that in prefs, so
     * later runs keep the user's choice.
     */
    private void resetSchedulerUsageMode() {
        if (prefs != null) {
            boolean isDefaultModeReset = prefs.getBoolean("key_scheduler_reset_default_usage_mode", false);
            Log.d("PowerSaverService", "Reset default mode in scheduler : " + isDefaultModeReset);
            if (!isDefaultModeReset) {
                setSchedulerUsageMode(3);
                prefs.edit().putBoolean("key_scheduler_reset_default_usage_mode", true).commit();
                Log.d("PowerSaverService", "Reset default mode in scheduler to : 3");
            } else {
                Log.d("PowerSaverService", "No need to reset default mode in scheduler...");
            }
        }
    }

    /**
     * Also one-time: default times are written only while the scheduler is off, but the done flag
     * is saved either way, so an enabled scheduler keeps its own times from then on.
     */
    private void resetSchedulerAlarmTime() {
        if (prefs != null) {
            boolean isDefaultAlarmTimeReset = prefs.getBoolean("key_scheduler_reset_default_alarm_time", false);
            Log.d("PowerSaverService", "Reset default alarm time in scheduler : " + isDefaultAlarmTimeReset);
            if (!isDefaultAlarmTimeReset) {
                if (!isSchedulerEnabled()) {
                    if (schedulerAlarmHelper == null) {
                        schedulerAlarmHelper = new PowerSaverSchedulerAlarmTimeHelper();
                    }
                    schedulerAlarmHelper.isNeedResetAlarm(23, 0, 8, 0);
                    long startMillis = schedulerAlarmHelper.getStartMillis();
                    long dueMillis = schedulerAlarmHelper.getDueMillis();
                    setSchedulerStartTime(String.valueOf(startMillis));
                    setSchedulerDueTime(String.valueOf(dueMillis));
                    Logging.debug("PowerSaverService",
                            "checkAndResetDefaultAlarmTimeInScheduler : initialize to default start time = "
                            + formatDate(startMillis, "dd:MMMM:yyyy HH:mm:ss a"));
                    Logging.debug("PowerSaverService",
                            "checkAndResetDefaultAlarmTimeInScheduler : initialize to default due time = "
                            + formatDate(dueMillis, "dd:MMMM:yyyy HH:mm:ss a"));
                }
                prefs.edit().putBoolean("key_scheduler_reset_default_alarm_time", true).commit();
            } else {
                Log.d("PowerSaverService", "No need to reset default alarm time in scheduler...");
            }
        }
    }

    private int getScheduleNotificationCount() {
        return prefs.getInt("power_saver_schedule_notification_count", 0);
    }

    private int getChangeModeNotificationCount() {
        return prefs.getInt("power_saver_change_mode_notification_count", 0);
    }

    final int getMode() {
        return mode;
    }

    final void setScheduleNotificationNextTime(long nextTime) {
        prefs.edit().putLong("schedule_notification_next_time", nextTime).commit();
    }

    /**
     * Stores activities and uids as two sets; uidItems must be non-null whenever activityItems is,
     * and duplicate entries collapse.
     */
    final void setUltraAppsSets(String[] activityItems, String[] uidItems) {
        if (activityItems != null) {
            Set<String> ultraAppSet = new HashSet<>(Arrays.asList(activityItems));
            Set<String> ultraAppUidSet = new HashSet<>(Arrays.asList(uidItems));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("ultra_apps_package_activity_set", ultraAppSet);
            editor.putStringSet("ultra_apps_uid_set", ultraAppUidSet).commit();
        }
    }

    private Set<String> getUltraAppUids() {
        Set<String> defaultSet = new HashSet<>();
        // A copy is returned because a set obtained from SharedPreferences must not be modified.
        Set<String> uids = prefs.getStringSet("ultra_apps_uid_set", defaultSet);
        return new HashSet<>(uids);
    }

    final Set<String> getAlignWakeupUids() {
        Set<String> defaultSet = new HashSet<>();
        Set<String> uids = prefs.getStringSet("align_wakeup_apps_uid_set", defaultSet);
        return new HashSet<>(uids);
    }

    final boolean isAlignWakeupEnabled() {
        return prefs.getBoolean("align_wakeup_apps_enable", false);
    }

    final boolean isSchedulerEnabled() {
        return prefs.getBoolean("scheduler_enable", false);
    }

    /**
     * An empty string means never set; callers parsing it with Long.parseLong must handle that.
     */
    final String getSchedulerStartTime() {
        return prefs.getString("scheduler_start_time", "");
    }

    final String getSchedulerDueTime() {
        return prefs.getString("scheduler_due_time", "");
    }

    /**
     * Defaults to 3 when never set.
     */
    final int getSchedulerUsageMode() {
        return prefs.getInt("scheduler_usage_mode", 3);
    }

    private String getTimeZoneId() {
        return prefs.getString("time_zone_id", "");
    }

    final int getWifiSleepPolicy() {
        return Settings.Global.getInt(getContentResolver(), "wifi_sleep_policy", 0);
    }

    /**
     * A missing setting counts as manual (0); only value 1 counts as automatic.
     */
    private boolean isAutoBrightnessMode() {
        int brightnessMode;
        try {
            brightnessMode = Settings.System.getInt(mContext.getContentResolver(), "screen_brightness_mode");
        } catch (Settings.SettingNotFoundException e) {
            Log.d("PowerSaverService", "[ERROR] can't get auto mode value, exception: SettingNotFoundException()");
            e.printStackTrace();
            brightnessMode = 0;
        }
        return brightnessMode == 1;
    }

    private int getScreenBrightness() {
        return Settings.System.getInt(getContentResolver(), "screen_brightness", 0);
    }

    /**
     * Defaults to 1.0 when unset.
     */
    private float getAutoBrightnessAdj() {
        return Settings.System.getFloat(getContentResolver(), "screen_auto_brightness_adj", 1.0F);
    }

    final boolean isChangeModeNotifyHidden() {
        return prefs.getBoolean("power_saver_change_mode_notification_not_show_forever", false);
    }

    final boolean isScheduleModeNotifyHidden() {
        return prefs.getBoolean("power_saver_schedule_mode_notification_not_show_forever", false);
    }

    /**
     * restoreNotificationAlarms compares this build incremental with the stored one to detect a
     * new build.
     */
    private String getBuildIncremental() {
        return SystemProperties.get("ro.build.version.incremental", "");
    }

    private String getVersionCodeSetting() {
        return prefs.getString("power_saver_mode_version_code", "");
    }

    private long getScheduleNextTime() {
        return prefs.getLong("schedule_notification_next_time", 0L);
    }

    private long getExtendStandbyNextTime() {
        return prefs.getLong("extend_standby_notification_next_time", 0L);
    }

    final int getDisconnectNetworkEnable() {
        return prefs.getInt("disconnect_network_enable", 0);
    }

    /**
     * 0 means no trigger level: the battery handlers then only warn instead of switching mode.
     */
    final int getLowPowerTriggerLevel() {
        return prefs.getInt("low_power_trigger_level", 0);
    }

    /**
     * Default 80, or 70 on one device model; a value of 100 keeps mode 4 at brightness index 4.
     */
    final int getReduceBrightnessRatio() {
        int def = 80;
        if ("Z00D".equals(getDeviceModel())) {
            def = 70;
            Log.d("PowerSaverService", "ZE500CL : setBrightnessRatio 70");
        }
        return prefs.getInt("reduce_brightness_ratio", def);
    }

    final int getCpuStatus() {
        return prefs.getInt("cpu_status", 1);
    }

    final int getBrightness() {
        return prefs.getInt("brightness", 0);
    }

    final int getNetworkConnection() {
        return prefs.getInt("network_connection", 0);
    }

    private boolean getPreWifiState() {
        // Defaults to true, so with nothing saved restoreNetworks turns Wi-Fi on whenever both
        // networks are off.
        return prefs.getBoolean("prewifistate", true);
    }

    private boolean getPreDataState() {
        return prefs.getBoolean("predatastate", true);
    }

    private int getPreWifiScanState() {
        return prefs.getInt("prewifiscanstate", 0);
    }

    /**
     * Defaults to 0, a mode that switched no networks off.
     */
    final int getPreMode() {
        return prefs.getInt("premode", 0);
    }

    final int getPreCustomMode() {
        return prefs.getInt("precustommode", 0);
    }

    final boolean isAlignWakeupInitialized() {
        return mContext.getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS)
                .getBoolean("align_wakeup_apps_is_initialized", false);
    }

    final boolean isUltraAppsInitialized() {
        return mContext.getSharedPreferences("PowerSaverUltraInitialPref", Context.MODE_MULTI_PROCESS)
                .getBoolean("ultra_apps_is_initialized", false);
    }

    final Set<String> getAlignWakeupPackageActivities() {
        Set<String> defaultSet = new HashSet<>();
        Set<String> packageActivities = prefs.getStringSet("align_wakeup_apps_package_activity_set", defaultSet);
        return new HashSet<>(packageActivities);
    }

    final Set<String> getUltraAppPackageActivities() {
        Set<String> defaultSet = new HashSet<>();
        Set<String> packageActivities = prefs.getStringSet("ultra_apps_package_activity_set", defaultSet);
        return new HashSet<>(packageActivities);
    }

    final long getRemainTime() {
        return remainTime;
    }

    final int getRemainTimeType() {
        return remainTimeType;
    }

    final boolean isWarningActionBarInitialized() {
        return prefs.getBoolean("waring_action_bar_is_initialized", false);
    }

    /**
     * Defaults to 1 when never set.
     */
    final int getTriggerUsageMode() {
        return prefs.getInt("trigger_usage_mode", 1);
    }

    /**
     * Defaults to true, so warnings show until the user turns them off.
     */
    final boolean isWarningNotificationShown() {
        return prefs.getBoolean("is_show_warning_notification", true);
    }

    final void setExtendStandbyNextTime(long nextTime) {
        prefs.edit().putLong("extend_standby_notification_next_time", nextTime).commit();
    }

    final void setAlignWakeupSets(String[] activityItems, String[] uidItems) {
        if (activityItems != null) {
            Set<String> alignWakeupAppSet = new HashSet<>(Arrays.asList(activityItems));
            Set<String> alignWakeupUidSet = new HashSet<>(Arrays.asList(uidItems));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("align_wakeup_apps_package_activity_set", alignWakeupAppSet);
            editor.putStringSet("align_wakeup_apps_uid_set", alignWakeupUidSet).commit();
        }
    }

    /**
     * With exactly one row for _id 1, the result comes from the global power_saver_enabled
     * setting, 1 if unset. With no row or any other count, the state is written as enabled and
     * true is returned; the cursor is closed on every path.
     */
    final boolean restoreServiceState() {
        Cursor cursor = getContentResolver()
                .query(ServiceStateColumn.CONTENT_URI, ServiceStateColumn.PROJECTION, "_id=1", null, null);
        boolean result;
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            result = cursor.getInt(1) == 1;
            cursor.close();
            result = Settings.Global.getInt(getContentResolver(), "power_saver_enabled", 1) == 1;
            Logging.verbose("PowerSaverService", "State from db: " + result);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            updateServiceState(true);
            result = true;
        }
        return result;
    }

    /**
     * Saves the Wi-Fi, data and always-scan states, turns all three off, then persists the saved
     * values. Because persisting comes last, an exception midway leaves the previously saved state
     * in prefs.
     */
    final void disconnectNetworks() {
        try {
            wifiEnabledBefore = mWifiManager.isWifiEnabled();
            dataEnabledBefore = mTelephonyManager.getDataEnabled();
            // -1 stands for a missing setting.
            preWifiScanState = Settings.Global.getInt(getContentResolver(), "wifi_scan_always_enabled", -1);
            mWifiManager.setWifiEnabled(false);
            mTelephonyManager.setDataEnabled(false);
            Settings.Global.putInt(getContentResolver(), "wifi_scan_always_enabled", 0);
            setPreWifiState(wifiEnabledBefore);
            setPreDataState(dataEnabledBefore);
            setPreWifiScanState(preWifiScanState);
        } catch (NullPointerException e) {
            Log.d("PowerSaverService", "network state is null");
        }
    }

    /**
     * Re-enables only what was on before, and only when Wi-Fi and data are both off now, so a
     * network the user turned back on meanwhile blocks the whole restore. Example: saved Wi-Fi on
     * and data off with both off now: only Wi-Fi is enabled.
     */
    final void restoreNetworks() {
        Log.d("PowerSaverService", "resetUltraNetworkDisconnect");
        try {
            wifiEnabledBefore = getPreWifiState();
            dataEnabledBefore = getPreDataState();
            preWifiScanState = getPreWifiScanState();
            wifiEnabledNow = mWifiManager.isWifiEnabled();
            dataEnabledNow = mTelephonyManager.getDataEnabled();
            wifiScanAlwaysState = Settings.Global.getInt(getContentResolver(), "wifi_scan_always_enabled", -1);
            if (!wifiEnabledNow && !dataEnabledNow) {
                if (wifiEnabledBefore) {
                    mWifiManager.setWifiEnabled(wifiEnabledBefore);
                }
                if (dataEnabledBefore) {
                    // Unless a restore is pending or the checker flag is already up, the flag is
                    // raised just around setDataEnabled and lowered right after.
                    if (!networkRestorePending && !isMobileDataCheckerPass()) {
                        setMobileDataCheckerPass(true);
                        mTelephonyManager.setDataEnabled(dataEnabledBefore);
                        setMobileDataCheckerPass(false);
                    } else {
                        mTelephonyManager.setDataEnabled(dataEnabledBefore);
                    }
                }
            }
            // Always-scan returns to 1 only if it is still the 0 that disconnectNetworks wrote.
            if (wifiScanAlwaysState == 0 && preWifiScanState == 1) {
                Settings.Global.putInt(getContentResolver(), "wifi_scan_always_enabled", preWifiScanState);
            }
        } catch (NullPointerException e) {
            Log.d("PowerSaverService", "network state is null");
        }
    }

    /**
     * True only for one product and SKU pair from the build properties; it gates the whitelist
     * load and the foreground handling.
     */
    private boolean isCarrierSkuDevice() {
        String productName = SystemProperties.get("ro.build.product", "");
        String skuName = SystemProperties.get("ro.build.asus.sku", "");
        return productName != null && skuName != null && "ze500cl".equals(productName) && "ATT".equals(skuName);
    }

    /**
     * Class name of the top activity of the most recent task, or an empty string when no task or
     * manager is available.
     */
    private String getTopActivity() {
        String topActivity = "";
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            topActivity = runningTasks != null && runningTasks.size() > 0 ? runningTasks.get(0).topActivity.getClassName() : "";
        }
        return topActivity;
    }

    final String getDeviceModel() {
        return SystemProperties.get("ro.product.model", "Null");
    }

    private boolean isMobileDataCheckerPass() {
        return Settings.System.getInt(mContext.getContentResolver(), "MobileDataCheckerPass", 0) == 1;
    }

    /**
     * Brightness cap for the current mode: 1 gives 50, 2 gives 80, 3 and 4 the reduce ratio,
     * anything else 100.
     */
    private int getBrightnessLimit() {
        return mode == 1 ? 50 : mode == 3 ? getReduceBrightnessRatio() : mode == 2 ? 80 : mode == 4 ? getReduceBrightnessRatio() : 100;
    }

    /**
     * Takes the lower of persist.sys.att_bratio (default 70) and the mode cap; mode 1 gives
     * min(70, 50) = 50, mode 0 gives 70.
     */
    private void applyAttBrightness() {
        setBrightnessRatio(Math.min(SystemProperties.getInt("persist.sys.att_bratio", 70), getBrightnessLimit()));
    }

    /**
     * Reads item/name entries from the system file if present, else from the raw resource, and
     * appends each name to whiteList. Entries are appended rather than replaced, and a parse error
     * keeps whatever was added before it.
     */
    private void loadWhiteListXml() {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            File file = new File("/system/etc/powersaver/power_saving_app_white_list.xml");
            Document document;
            FileInputStream fileStream;
            InputStream resourceStream;
            if (file.exists()) {
                fileStream = new FileInputStream(file);
                document = builder.parse(fileStream);
                Logging.debug("PowerSaverService", "read in file");
                resourceStream = null;
            } else {
                resourceStream = getResources()
                        .openRawResource(getResources()
                        .getIdentifier("raw/power_saving_app_white_list", "raw", getPackageName()));
                document = builder.parse(resourceStream);
                Logging.debug("PowerSaverService", "read in resource");
                fileStream = null;
            }
            document.getDocumentElement().normalize();
            NodeList items = document.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                NodeList childNodes = ((Element) ((Element) items.item(i)).getElementsByTagName("name")
                        .item(0)).getChildNodes();
                whiteList.add(childNodes.item(0).getNodeValue());
            }
            if (file.exists()) {
                if (fileStream != null) {
                    fileStream.close();
                }
            } else if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception e) {
            Logging.debug("PowerSaverService", "Pasing Excpetion = " + e);
        }
    }

    /**
     * Same item/name format as the whitelist; a downloaded copy in dataDirPath takes priority over
     * the raw resource, which is opened in both cases and then closed.
     */
    private void loadBenchmarkList() {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            File file = new File(dataDirPath, "power_saving_benchmark_app_list.xml");
            InputStream stream = getResources()
                    .openRawResource(getResources()
                    .getIdentifier("raw/power_saving_benchmark_app_list", "raw", getPackageName()));
            Document document;
            if (file.exists()) {
                document = builder.parse(file);
                Logging.debug("PowerSaverService", "initBenchmarkAppList : read in file");
            } else {
                document = builder.parse(stream);
                Logging.debug("PowerSaverService", "initBenchmarkAppList : read in resource");
            }
            document.getDocumentElement().normalize();
            NodeList items = document.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                NodeList childNodes = ((Element) ((Element) items.item(i)).getElementsByTagName("name")
                        .item(0)).getChildNodes();
                benchmarkAppList.add(childNodes.item(0).getNodeValue());
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            Logging.debug("PowerSaverService", "initBenchmarkAppList : Pasing Excpetion = " + e);
        }
    }

    /**
     * Creates the shared analytics instance and tracker. Collection is allowed only when the
     * analytics setting is on, no monkey test runs and persist.sys.cta.security is not 1;
     * otherwise the app is opted out. A missing AnalyticsSettings class counts as disabled.
     */
    private static void initAnalytics(Context context) {
        GAServiceManager.getInstance().setLocalDispatchPeriod(604800);
        analytics = GoogleAnalytics.getInstance(context);
        boolean isAsusAnalyticsEnabled = false;
        try {
            isAsusAnalyticsEnabled = AnalyticsSettings.getEnableAsusAnalytics(context);
        } catch (NoClassDefFoundError e) {
        }
        boolean isMonkeyRunning = SystemProperties.getBoolean("debug.monkey", false);
        boolean isOptOutSKU = SystemProperties.getInt("persist.sys.cta.security", 0) == 1;
        Log.d("PowerSaverService", "isEnable:" + isAsusAnalyticsEnabled + " isMonkeyRunning:" + isMonkeyRunning + " isOptOutSKU:" + isOptOutSKU);
        if (isAsusAnalyticsEnabled && !isMonkeyRunning && !isOptOutSKU) {
            analytics.setAppOptOut(false);
        } else {
            analytics.setAppOptOut(true);
        }
        tracker = analytics.getTracker("UA-00000000-0");
        tracker.set("&sf", Double.toString(10.0));
        Log.d("PowerSaverService", "sGATracker = " + tracker);
    }

    /**
     * Looks up a framework resource id in the android package; note the argument order differs
     * from Resources.getIdentifier, and a missing name gives 0.
     */
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, "android");
    }

    /**
     * A missing AnalyticsSettings class is ignored, leaving no observer registered.
     */
    public static void registerAnalyticsObserver(Context context) {
        try {
            AnalyticsSettings.registerContentObserver(context, analyticsObserver);
        } catch (NoClassDefFoundError e) {
        }
    }

    /**
     * Uses drain time when unplugged and charge time otherwise, and sets a type: 1 drain known, 2
     * drain unknown, 3 charge known, 4 full or unknown charge with text -1. On an exception the
     * text is empty and remainTime and remainTimeType keep their old values. The UI is then
     * refreshed and, if the animated icon exists, it shows text such as 57% plus the remaining
     * time.
     */
    final void updateBatteryRemainTime(int plugged, int status, int level) {
        String remainText = null;
        try {
            long drainTime = batteryStats.computeBatteryTimeRemaining();
            long chargeTime = batteryStats.computeChargeTimeRemaining();
            if (plugged == 0) {
                remainTime = drainTime;
                Log.d("PowerSaverService", "getBatteryRemainTime drainTime: " + drainTime);
                if (drainTime > 0L) {
                    remainText = Formatter.formatShortElapsedTime(mContext, drainTime);
                    remainTimeType = 1;
                } else {
                    remainText = "";
                    remainTimeType = 2;
                }
            } else {
                remainTime = chargeTime;
                Log.d("PowerSaverService", "getBatteryRemainTime chargeTime: " + chargeTime);
                if (chargeTime <= 0L || status == BatteryManager.BATTERY_STATUS_FULL) {
                    remainText = "-1";
                    remainTimeType = 4;
                } else {
                    remainText = Formatter.formatShortElapsedTime(mContext, chargeTime);
                    remainTimeType = 3;
                }
            }
        } catch (Exception e) {
            remainText = "";
            Log.d("PowerSaverService", "getBatteryRemainTime exception: " + e.toString());
        }
        updateUi();
        if (updateIcon != null) {
            String levelText = level + "%";
            updateIcon.updateAnimatedIcon(levelText + " ", remainText);
        }
    }

    public static void unregisterAnalyticsObserver(Context context) {
        try {
            AnalyticsSettings.unregisterContentObserver(context, analyticsObserver);
        } catch (NoClassDefFoundError e) {
        }
    }

    /**
     * Wi-Fi-only means the device has no mobile network support at all.
     */
    private boolean isWifiOnly(Context context) {
        return !((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isNetworkSupported(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * All action PendingIntents share request code 0 and differ only by action, which keeps them
     * distinct; flags 0 reuse an existing one unchanged.
     */
    private PendingIntent createActionPendingIntent(String action) {
        return PendingIntent.getBroadcastAsUser(mContext, 0, new Intent(action), 0, UserHandle.CURRENT);
    }

    private void setVersionCodeSetting(String version) {
        prefs.edit().putString("power_saver_mode_version_code", version).commit();
    }

    private void setAutoBrightnessAdj(float value) {
        Settings.System.putFloat(getContentResolver(), "screen_auto_brightness_adj", value);
    }

    final void setSchedulerStartTime(String startTime) {
        prefs.edit().putString("scheduler_start_time", startTime).commit();
    }

    final void setSchedulerDueTime(String dueTime) {
        prefs.edit().putString("scheduler_due_time", dueTime).commit();
    }

    final void setTimeZoneId(String timeZoneId) {
        prefs.edit().putString("time_zone_id", timeZoneId).commit();
    }

    /**
     * Reacts to a wifi sleep policy change made outside this service, for the current user, on
     * battery and outside mode 0. A policy differing from the last applied one turns normal (2)
     * into power saving (3) when set to 0 or 1, power saving back into normal when set to 2, and
     * in customized mode swaps network connection between 0 and 2.
     */
    final void onSettingChanged(String settings) {
        if (isCurrentUser() && mode != 0 && settings.equals("wifi_sleep_policy") && !isPlugged()) {
            int newWifiPolicy = getWifiSleepPolicy();
            if (wifiPolicyForMode(lastWifiPolicy) != newWifiPolicy) {
                if (mode == 2) {
                    if (newWifiPolicy == 1 || newWifiPolicy == 0) {
                        Log.d("PowerSaverService", "wifi sleep policy = " + newWifiPolicy);
                        // Policy 1 is remembered as a disconnect request, so the next sleep-policy
                        // write keeps it.
                        if (newWifiPolicy == 1) {
                            disconnectWifiRequested = true;
                        }
                        modeSwitchPending = true;
                        applyServiceMode(3);
                    }
                } else if (mode == 3) {
                    if (newWifiPolicy == 2) {
                        modeSwitchPending = true;
                        applyServiceMode(2);
                    }
                } else if (mode == 4) {
                    if (getNetworkConnection() == 0) {
                        if (newWifiPolicy == 1 || newWifiPolicy == 0) {
                            Log.d("PowerSaverService", "wifi sleep policy = " + newWifiPolicy);
                            if (newWifiPolicy == 1) {
                                disconnectWifiRequested = true;
                            }
                            setNetworkConnection(2);
                            modeSwitchPending = true;
                            applyServiceMode(4);
                        }
                    } else if (getNetworkConnection() == 2 && newWifiPolicy == 2) {
                        setNetworkConnection(0);
                        modeSwitchPending = true;
                        applyServiceMode(4);
                    }
                }
            }
        }
    }

    /**
     * Registers the battery receiver first so plugged reflects the sticky battery broadcast before
     * any mode is applied.
     */
    final void startService() {
        registerBatteryReceiver();
        // brightnessStep starts at the ratio last applied, premode or 5 for customized with a
        // reduce ratio other than 100, so the first applyBrightnessRatio scales from the real
        // current brightness.
        brightnessStep = getPreMode();
        if (getPreMode() == 4 && getReduceBrightnessRatio() != 100) {
            brightnessStep++;
        }
        applyServiceMode(mode);
        setTriggerLevel(0);
        // A null receiver returns the sticky battery intent without registering anything; level is
        // -1 when absent.
        int level = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))
                .getIntExtra("level", -1);
        Log.d("PowerSaverService", "batterylevel = " + level);
        // If the stored mode equals the trigger mode while the battery is above the trigger, or no
        // trigger is set, the schedule or manual mode comes back. Example: trigger 20, level 55
        // and mode 1 equal to trigger mode 1 applies manualMode.
        if ((level > getLowPowerTriggerLevel() && getLowPowerTriggerLevel() != 0 || getLowPowerTriggerLevel() == 0)
                && mode == getTriggerUsageMode()) {
            if (scheduleInTime) {
                applyServiceMode(savedScheduleMode);
            } else {
                applyServiceMode(manualMode);
            }
        }
        // Plugged in: mode 0 is applied without changing the stored mode.
        if (isPlugged()) {
            applyMode(0);
        }
        Log.d("PowerSaverService", "getTotalMemory = " + android.os.Process.getTotalMemory());
        batteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batterystats"));
        // The animated icon exists only with more than 1 GiB (1073741824 bytes) of total memory.
        if (android.os.Process.getTotalMemory() > 1073741824L) {
            updateIcon = new PowerSaverUpdateIcon(getApplicationContext());
            updateBatteryRemainTime(batteryPlugged, batteryStatus, level);
        }
        mHandler.sendEmptyMessageDelayed(2, 1000L);
        updateServiceState(true);
        serviceRunning = true;
        SystemProperties.set("persist.sys.power_saving", "1");
    }

    private void setCurrentPackage(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns names from a raw XML resource in item/name form; a null or empty path, or a parse
     * error, yields an empty or partial list instead of an exception.
     */
    private ArrayList<String> loadXmlList(String path) {
        Logging.debug("PowerSaverService", "Load data in resource");
        ArrayList<String> list = new ArrayList<>();
        if (path != null && !TextUtils.isEmpty(path)) {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputStream stream = getResources()
                        .openRawResource(getResources().getIdentifier(path, "raw", getPackageName()));
                Document document = builder.parse(stream);
                document.getDocumentElement().normalize();
                NodeList items = document.getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    list.add(((Element) ((Element) items.item(i)).getElementsByTagName("name").item(0))
                            .getChildNodes().item(0).getNodeValue());
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                Logging.debug("PowerSaverService", "Pasing Excpetion = " + e);
            }
        } else {
            Logging.debug("PowerSaverService", "path is null, return empty list...");
        }
        return list;
    }

    private void setForegroundProperty(String value) {
        SystemProperties.set("persist.sys.ps_foreground", value);
    }

    // Returns true when the AC/USB plugged state differs from the last known one
    boolean updatePlugState(Intent intent) {
        boolean changed = true;
        // Only the AC and USB bits count: an extra of 2 (USB) is plugged, 4 (wireless) is not.
        boolean isPluggedNow = (intent.getIntExtra("plugged", 0) & (BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB)) != 0;
        if (plugged != isPluggedNow) {
            plugged = isPluggedNow;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Applies a new trigger level on battery only: a pending mode switch is handled first, then
     * the current level is compared with the trigger. At or below it, a different trigger mode is
     * applied, or asked for through notification 6 for modes 3 and 1; above it, the schedule or
     * manual mode returns. Example: level 30, new trigger 40 and trigger mode 3 shows the ask
     * notification.
     */
    public void updateTriggerLevel(int level) {
        int currentLevel = !usePadBattery ? mCurrentBatteryLevel : mPadBatteryLevel;
        if (!isPlugged()) {
            if (modeSwitchPending) {
                modeSwitchPending = false;
                if (scheduleInTime) {
                    // Inside the schedule window the pending schedule mode becomes the saved one;
                    // pendingScheduleMode is then reset to -1.
                    savedScheduleMode = pendingScheduleMode;
                    applyServiceMode(savedScheduleMode);
                } else {
                    applyServiceMode(mode);
                }
                pendingScheduleMode = -1;
            }
            if (currentLevel <= level) {
                int triggerMode = getTriggerUsageMode();
                if (triggerMode != mode) {
                    if (triggerMode != 3 && triggerMode != 1) {
                        notificationManager.cancel("PowerSaverService", 6);
                        applyServiceMode(triggerMode);
                        aboveTriggerLevel = false;
                    } else {
                        showNowIsInLowPowerNotification(triggerMode);
                        aboveTriggerLevel = false;
                    }
                }
            } else {
                notificationManager.cancel("PowerSaverService", 6);
                aboveTriggerLevel = true;
                if (scheduleInTime) {
                    applyServiceMode(savedScheduleMode);
                } else {
                    applyServiceMode(manualMode);
                }
                lowPowerNotifying = false;
            }
            updateUi();
            setTriggerLevel(level);
        }
    }

    /**
     * Converts the percent level to a fraction: 57 gives 57 * 100 / 10000 = 0.57.
     */
    public double getBatteryFraction() {
        return mCurrentBatteryLevel * 100.0 / 10000.0;
    }

    /**
     * Returns four per-model values joined as a|b|c|d; models not listed get the final default
     * set.
     */
    public String getModelBatteryTimes() {
        String model = getDeviceModel();
        ArrayList<Integer> list = new ArrayList<>();
        if (!"ASUS_Z00AD".equals(model) && !"ASUS_Z008D".equals(model) && !"ASUS_Z00XS".equals(model)) {
            if ("Z00D".equals(model)) {
                list.add(4500);
                list.add(4980);
                list.add(12000);
                list.add(15000);
            } else if (!"ASUS_T00F".equals(model) && !"ASUS_T00J".equals(model)) {
                if ("ASUS_T00G".equals(model)) {
                    list.add(3000);
                    list.add(3120);
                    list.add(12840);
                    list.add(15000);
                } else if ("ASUS_T00P".equals(model)) {
                    list.add(4800);
                    list.add(5220);
                    list.add(7980);
                    list.add(10860);
                } else {
                    list.add(6000);
                    list.add(6480);
                    list.add(11280);
                    list.add(15000);
                }
            } else {
                list.add(3000);
                list.add(3120);
                list.add(7980);
                list.add(9600);
            }
        } else {
            list.add(4500);
            list.add(6000);
            list.add(12000);
            list.add(13800);
        }
        return list.get(0) + "|"
                + list.get(1) + "|"
                + list.get(2) + "|"
                + list.get(3);
    }

    /**
     * Asks the listening UI to reload; the broadcast carries no data.
     */
    public void updateUi() {
        Intent intent = new Intent("action_update_ui_from_service");
        mContext.sendBroadcast(intent);
    }

    public void updateTriggerLevelSummary() {
        Intent intent = new Intent("action_update_trigger_level_summary_from_service");
        mContext.sendBroadcast(intent);
    }

    void registerUserSwitchReceiver() {
        // Synchronizing on the receiver object serializes register and unregister calls for it.
        synchronized (userSwitchReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.USER_SWITCHED");
            registerReceiver(userSwitchReceiver, filter);
        }
    }

    void unregisterUserSwitchReceiver() {
        synchronized (userSwitchReceiver) {
            try {
                unregisterReceiver(userSwitchReceiver);
            } catch (Exception e) {
                Logging.error("PowerSaverService", e.toString());
            }
        }
    }

    void registerBatteryReceiver() {
        // The flag makes registration idempotent, and the sticky intent returned by
        // registerReceiver seeds plugged at once.
        synchronized (batteryReceiver) {
            if (!batteryReceiverRegistered) {
                updatePlugState(registerReceiver(batteryReceiver, batteryChangedFilter));
                batteryReceiverRegistered = true;
            }
        }
    }

    /**
     * plugged is reset even when unregistering fails.
     */
    void unregisterBatteryReceiver() {
        synchronized (batteryReceiver) {
            try {
                if (batteryReceiverRegistered) {
                    unregisterReceiver(batteryReceiver);
                    batteryReceiverRegistered = false;
                }
            } catch (Exception e) {
                Logging.error("PowerSaverService", e.toString());
            }
            plugged = false;
        }
    }

    void registerCtsReceiver() {
        // Each register and unregister pair below is guarded by its flag, so repeated calls do
        // nothing; unregister failures are logged, not thrown.
        if (!ctsReceiverRegistered) {
            registerReceiver(ctsReceiver, ctsStartFilter);
            ctsReceiverRegistered = true;
        }
    }

    void unregisterCtsReceiver() {
        try {
            if (ctsReceiverRegistered) {
                unregisterReceiver(ctsReceiver);
                ctsReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    void registerPowerSaveReceiver() {
        if (!powerSaveReceiverRegistered) {
            IntentFilter filter = new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGING");
            filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            registerReceiver(powerSaveModeReceiver, filter);
            powerSaveReceiverRegistered = true;
        }
    }

    void unregisterPowerSaveReceiver() {
        try {
            if (powerSaveReceiverRegistered) {
                unregisterReceiver(powerSaveModeReceiver);
                powerSaveReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    void registerGaReceiver() {
        if (!gaReceiverRegistered) {
            registerReceiver(gaReceiver, gaFilter);
            gaReceiverRegistered = true;
        }
    }

    void unregisterGaReceiver() {
        try {
            if (gaReceiverRegistered) {
                unregisterReceiver(gaReceiver);
                gaReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    void registerCdnReceiver() {
        if (!cdnReceiverRegistered) {
            registerReceiver(cdnReceiver, cdnFilter);
            cdnReceiverRegistered = true;
        }
    }

    void unregisterCdnReceiver() {
        try {
            if (cdnReceiverRegistered) {
                unregisterReceiver(cdnReceiver);
                cdnReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    /**
     * One receiver handles every notification button, reminder alarm and dismiss action posted by
     * this class.
     */
    void registerNotificationReceiver() {
        if (!notificationReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_start_saver_schedule_mode");
            filter.addAction("action_start_saver_extend_standby");
            filter.addAction("alarm_schedule_mode_notification");
            filter.addAction("alarm_extendstandby_mode_notification");
            filter.addAction("action_set_mode");
            filter.addAction("action_change_power_mode_from_benchmark_notification");
            filter.addAction("action_start_switched_mode");
            filter.addAction("action_start_switched_to_schedule");
            filter.addAction("action_start_switched_to_lowpowermode");
            filter.addAction("PNW.startSaver");
            filter.addAction("action_dismiss_battery_warning_notification");
            registerReceiver(notificationActionReceiver, filter);
            notificationReceiverRegistered = true;
        }
    }

    void unregisterNotificationReceiver() {
        try {
            if (notificationReceiverRegistered) {
                unregisterReceiver(notificationActionReceiver);
                notificationReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    void registerSchedulerReceiver() {
        if (!schedulerReceiverRegistered) {
            registerReceiver(schedulerReceiver, schedulerFilter);
            schedulerReceiverRegistered = true;
        }
    }

    void unregisterSchedulerReceiver() {
        try {
            if (schedulerReceiverRegistered) {
                unregisterReceiver(schedulerReceiver);
                schedulerReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    void registerTimeZoneReceiver() {
        if (!timeZoneReceiverRegistered) {
            registerReceiver(timeZoneReceiver, timeZoneFilter);
            timeZoneReceiverRegistered = true;
        }
    }

    void unregisterTimeZoneReceiver() {
        try {
            if (timeZoneReceiverRegistered) {
                unregisterReceiver(timeZoneReceiver);
                timeZoneReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    void registerScreenReceiver() {
        if (!screenReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            registerReceiver(screenReceiver, filter);
            screenReceiverRegistered = true;
        }
    }

    void unregisterScreenReceiver() {
        try {
            if (screenReceiverRegistered) {
                unregisterReceiver(screenReceiver);
                screenReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    void registerConnectivityReceiver() {
        if (!connectivityReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, filter);
            connectivityReceiverRegistered = true;
        }
    }

    void unregisterConnectivityReceiver() {
        try {
            if (connectivityReceiverRegistered) {
                unregisterReceiver(connectivityReceiver);
                connectivityReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logging.error("PowerSaverService", e.toString());
        }
    }

    /**
     * Setting debug.powersaver.ac to true makes the service always behave as unplugged.
     */
    boolean isPlugged() {
        return !SystemProperties.getBoolean("debug.powersaver.ac", false) ? plugged : false;
    }

    /**
     * Every bind returns the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logging.debug("PowerSaverService", "onBind PowerSaverService");
        return binder;
    }

    /**
     * Does all setup only in the user-0 process; for other users the service stays inert and its
     * fields stay null. Order matters: prefs come before anything that reads them,
     * restoreNotificationAlarms assigns notificationManager before startService, and the scheduler
     * reset helpers run before initSchedulerAlarms reads the times.
     */
    @Override
    public void onCreate() {
        Logging.debug("PowerSaverService", "onCreate PowerSaverService");
        super.onCreate();
        if (UserHandle.myUserId() == 0) {
            mContext = getApplicationContext();
            mContentResolver = mContext.getContentResolver();
            prefs = mContext.getSharedPreferences("PowerSaverPref", Context.MODE_MULTI_PROCESS);
            serviceRunning = restoreServiceState();
            // Falls back to the resource default mode when none is stored.
            mode = prefs.getInt("power_saver_mode", getResources().getInteger(R.integer.power_saver_default_mode));
            if ("Z00D".equals(getDeviceModel())) {
                // Ratios for indexes 0 to 5 as described at brightnessRatios; one model uses 0.7
                // where others use 0.8.
                brightnessRatios = new double[]{1.0, 0.5, 0.7, 0.7, 1.0, 0.7};
            } else {
                brightnessRatios = new double[]{1.0, 0.5, 0.8, 0.8, 1.0, 0.8};
            }
            try {
                // A version of the named package below that code, or its absence, forces trigger
                // mode 1 and turns the warning notification on.
                versionCode = mContext.getPackageManager().getPackageInfo("com.teltario.mobilemanager", 0).versionCode;
                if (versionCode < 1540100000) {
                    setTriggerUsageMode(1);
                    setWarningNotificationShown(true);
                }
            } catch (PackageManager.NameNotFoundException e) {
                setTriggerUsageMode(1);
                setWarningNotificationShown(true);
            }
            database = PowerSaverDBHelper.getInstance(mContext);
            powerSaverDao = new PowerSaverDAO(mContext);
            int haveDrainApps = Settings.System.getInt(mContext.getContentResolver(), "detect_drain_apps", 1);
            String deviceName = SystemProperties.get("ro.product.name", "");
            // Starts suspicious app detection unless the product name has a particular prefix or
            // detect_drain_apps is 0; a null name counts as not having the prefix.
            if ((deviceName != null ? !deviceName.toLowerCase().startsWith("att_") : true) && haveDrainApps == 1) {
                Intent suspiciousIntent = new Intent(mContext, SuspiciousAppDetectionService.class);
                mContext.startService(suspiciousIntent);
            }
            // preMode starts equal to mode, so the first applyMode does not see a previous mode
            // that switched networks off unless the preference says so.
            preMode = mode;
            try {
                // Warning levels come from framework config entries looked up by name.
                criticalBatteryLevel = mContext.getResources()
                        .getInteger(getIdentifier(mContext, "integer", "config_criticalBatteryWarningLevel"));
                lowBatteryLevel = mContext.getResources()
                        .getInteger(getIdentifier(mContext, "integer", "config_lowBatteryWarningLevel"));
            } catch (NullPointerException e) {
                Log.d("PowerSaverService", "doesn't get battery warning level");
            }
            manualMode = prefs.getInt("power_saver_manual_mode", getResources().getInteger(R.integer.power_saver_default_mode));
            // Keeps a user-chosen sleep policy: in mode 0 a policy of 0 or 1 survives the first
            // applyMode, and in modes 3 and 4 policy 1 becomes a pending disconnect request.
            if (mode == 0 && (getWifiSleepPolicy() == 1 || getWifiSleepPolicy() == 0)) {
                keepSleepPolicy = true;
            } else if ((mode == 3 || mode == 4) && getWifiSleepPolicy() == 1) {
                disconnectWifiRequested = true;
            }
            powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mIsScreenOn = powerManager.isInteractive();
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mTelephonyManager = TelephonyManager.from(mContext);
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            cpuTurboMode = new CpuTurboMode(mContext);
            cpuTurboMode.start();
            initDefaultAppLists();
            scheduleNotificationCount = getScheduleNotificationCount();
            extendStandbyNotificationCount = getChangeModeNotificationCount();
            restoreNotificationAlarms();
            if (serviceRunning) {
                Logging.verbose("PowerSaverService", "Service originally on, start it");
                startService();
            } else {
                Logging.verbose("PowerSaverService", "Service not started last time");
            }
            // User id -1 registers the observer for changes made by every user.
            mContentResolver.registerContentObserver(Settings.Global.getUriFor("power_saver_enabled"), true, powerSaverEnabledObserver, -1);
            registerCtsReceiver();
            registerUserSwitchReceiver();
            schedulerAlarmHelper = new PowerSaverSchedulerAlarmTimeHelper();
            resetSchedulerAlarmTime();
            resetSchedulerUsageMode();
            registerSchedulerReceiver();
            initSchedulerAlarms();
            initTimeZone();
            registerTimeZoneReceiver();
            registerConnectivityReceiver();
            registerScreenReceiver();
            getContentResolver().registerContentObserver(Settings.Global.getUriFor("warning_action_bar"), true, warningSettingObserver);
            getContentResolver().registerContentObserver(Settings.Global.getUriFor("device_provisioned"), true, provisionedObserver);
            initAnalytics(mContext);
            analyticsObserver = new PowerSaverService$AnalyticsObserver(this, new Handler());
            registerAnalyticsObserver(mContext);
            alignWakeupUids = getAlignWakeupUids();
            ultraAppUids = getUltraAppUids();
            registerGaReceiver();
            // Sent right after registering, so the receiver just registered handles it at once;
            // the CDN broadcast below follows the same pattern.
            sendBroadcast(new Intent("action_ga_in_power_saver"));
            // debug.dev_cdn 1 selects the test server; debug.powersaver.cdn_url then overrides
            // either choice.
            if (SystemProperties.getInt("debug.dev_cdn", 0) == 1) {
                Log.d("PowerSaverService", "entering debugging mode!");
                baseUrl = testCdnUrl;
            } else {
                baseUrl = releaseCdnUrl;
            }
            // debug.powersaver.cdn_url points the list downloads at another server
            baseUrl = SystemProperties.get("debug.powersaver.cdn_url", baseUrl);
            registerCdnReceiver();
            sendBroadcast(new Intent("action_cdn_in_power_saver"));
            if (isCarrierSkuDevice()) {
                loadWhiteListXml();
            }
            registerPowerSaveReceiver();
            if (Utils.isCpuFrequencyLimited()) {
                loadBenchmarkList();
            }
            // When another user is in front, the owner's trigger level is parked in
            // owner_trigger_level and disabled, and connectivity changes are no longer received.
            if (ActivityManager.getCurrentUser() != 0) {
                if (getLowPowerTriggerLevel() > 0) {
                    prefs.edit().putInt("owner_trigger_level", getLowPowerTriggerLevel()).commit();
                    setLowPowerTriggerLevel(0);
                }
                unregisterConnectivityReceiver();
            }
        }
    }

    /**
     * Undoes the registrations made by onCreate for user 0; the unregister helpers tolerate
     * receivers that were never registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UserHandle.myUserId() == 0) {
            registerSettingsObservers(false);
            mContentResolver.unregisterContentObserver(powerSaverEnabledObserver);
            PowerSaverManager.getInstance(mContext).unbind(mContext);
            unregisterCtsReceiver();
            unregisterGaReceiver();
            unregisterNotificationReceiver();
            unregisterAnalyticsObserver(mContext);
            unregisterCdnReceiver();
            unregisterSchedulerReceiver();
            unregisterTimeZoneReceiver();
            unregisterUserSwitchReceiver();
            unregisterScreenReceiver();
            unregisterConnectivityReceiver();
            getContentResolver().unregisterContentObserver(warningSettingObserver);
            getContentResolver().unregisterContentObserver(provisionedObserver);
            unregisterPowerSaveReceiver();
            unregisterBatteryReceiver();
        }
    }

    /**
     * Passes a foreground report in the packageName and taskId extras to onForegroundChanged only
     * where whitelist or benchmark handling applies; missing extras are ignored. START_STICKY asks
     * the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logging.debug("PowerSaverService", "onStartCommand PowerSaverService");
        if (UserHandle.myUserId() == 0) {
            PowerSaverManager.getInstance(mContext);
        }
        if (intent != null && (isCarrierSkuDevice() || Utils.isCpuFrequencyLimited())) {
            try {
                Bundle extras = intent.getExtras();
                onForegroundChanged(extras.getString("packageName"), extras.getInt("taskId"));
            } catch (NullPointerException e) {
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logging.debug("PowerSaverService", "onUnbind PowerSaverService");
        return super.onUnbind(intent);
    }
}
