/*
 * Keeps two in-memory lists of apps flagged as draining power and acts on them. onStartCommand
 * dispatches by action: a check rebuilds both lists from battery statistics, refreshes their
 * notifications and schedules the next check an hour later. The clear actions force-stop the
 * listed apps, drop their entries, refresh the notifications and broadcast that the release is
 * done. Bound clients in the same process reach the same lists through LocalBinder. The lists live
 * only as long as the service object, so a new instance starts empty.
 */
package com.teltario.powersaver.powerconsumption;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.os.BatteryStatsImpl;
import com.teltario.powersaver.R;
import com.teltario.powersaver.util.GpsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the apps that drain the battery. A start with no action, or with "checkwakelock", reads
 * the device's battery statistics and lists:
 * - while the screen is off and the battery drops 1% in fewer minutes than the screenOff total
 *   criterion: the wakelocks (not allowed by the white list) and the GPS use that take at least
 *   the screenOff app criterion in percent of the screen-off time;
 * - while the screen is on and the battery drops 1% in fewer minutes than the screenOn total
 *   criterion: the apps that draw at least the screenOn app criterion in percent of the power.
 * Each list gets a notification that opens its screen, and the next check is scheduled. The clear
 * actions stop the listed apps, which releases what they hold.
 */
public class SuspiciousAppDetectionService extends Service {
    /**
     * Also the notification tag, so notify and cancel in showNotification address the same two
     * notifications.
     */
    private static final String TAG = "SuspiciousAppDetectionService";
    /**
     * The notification ids also serve as PendingIntent request codes, which keeps the two
     * notifications' intents apart.
     */
    static final int ABNORMAL_APPS_NOTIFICATION_ID = 1;
    static final int APP_POWER_CONSUMPTION_NOTIFICATION_ID = 2;

    /** Entries "pkg|wakeTime|uid|tag", as AbnormalAppList reads them. */
    private final ArrayList<String> suspiciousList = new ArrayList<String>();
    /** Entries "category|uid|percent|pkg", as AppPowerConsumptionList reads them. */
    private final ArrayList<String> appPowerConsumptionList = new ArrayList<String>();
    private final IBinder binder = new LocalBinder();

    /** The binder that this service hands to clients in its own process. */
    public class LocalBinder extends Binder {
        public SuspiciousAppDetectionService getService() {
            return SuspiciousAppDetectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onStartCommand " + action);
        if (action == null || "checkwakelock".equals(action)) {
            checkApps();
            scheduleNextCheck();
        } else if ("clearwakelock".equals(action)) {
            // Stops every listed app from a snapshot of suspiciousList, then removes those entries
            // from it.
            clearWakelocks(new ArrayList<String>(suspiciousList));
        } else if ("clearwakelock2".equals(action)) {
            // Entries from the caller must put the package first, since stopApps takes field 0;
            // entries not in suspiciousList are still stopped.
            clearWakelocks(intent.getStringArrayListExtra("pkg_list"));
        } else if ("clearapppowerconsumptionall".equals(action)) {
            clearAppPowerConsumption(new ArrayList<String>(appPowerConsumptionList));
        } else if ("clearapppowerconsumptionpartial".equals(action)) {
            ArrayList<String> entries = new ArrayList<String>();
            // The extra must be one whole entry, e.g. POWER|10123|12.5|com.teltario.deskclock,
            // since stopApps reads its fourth field.
            entries.add(intent.getStringExtra("app_pkg_list"));
            clearAppPowerConsumption(entries);
        } else if ("clearsuspeciouslist".equals(action)) {
            // These two only forget the entries: no app is stopped and the notifications stay as
            // posted.
            suspiciousList.clear();
        } else if ("clearapppowerconsumptionlist".equals(action)) {
            appPowerConsumptionList.clear();
        }
        // The service is not restarted after being killed, so nothing is checked again until
        // another start arrives.
        return START_NOT_STICKY;
    }

    public int getSuspiciousCount() {
        return suspiciousList.size();
    }

    public int getAppPowerCount() {
        return appPowerConsumptionList.size();
    }

    /** Opens the abnormal apps list, or else the power consumption list, whichever has entries. */
    public void openListActivity() {
        // Abnormal apps win when both lists have entries.
        if (!suspiciousList.isEmpty()) {
            startActivity(abnormalAppListIntent());
        } else if (!appPowerConsumptionList.isEmpty()) {
            startActivity(appPowerConsumptionListIntent());
        }
    }

    public void releaseAll() {
        clearWakelocks(new ArrayList<String>(suspiciousList));
        clearAppPowerConsumption(new ArrayList<String>(appPowerConsumptionList));
    }

    private void checkApps() {
        // Both lists start over empty, so without criteria the notifications below are cancelled.
        suspiciousList.clear();
        appPowerConsumptionList.clear();
        PowerSaverXmlUpdater xmlUpdater = new PowerSaverXmlUpdater(this);
        // criteria[0] and [1] are the screen-on total and app limits, and [2] and [3] the
        // screen-off ones, as used below.
        String[] criteria = xmlUpdater.getSuspiciousAppCriteria();
        if (criteria == null) {
            Log.d(TAG, "No detection criteria");
        } else {
            // Fields 4 and 6: minutes per 1% of battery with the screen on, and off.
            String[] summary = new AveragePowerConsumption(this, SystemClock.elapsedRealtime() * 1000)
                    .getPowerSummary().split("\\|");
            BatteryStatsImpl stats = readBatteryStats();
            // Example: 1% lasting 20 minutes with the screen off, against a criterion of 30,
            // passes, so screen-off wakelocks and GPS use are examined.
            if (drainsFaster(Double.parseDouble(summary[6]), criteria[2])) {
                // One percent limit serves both wakelocks and GPS.
                double appLimit = Double.parseDouble(criteria[3]);
                for (BatteryStatsImpl.Wakelock wakelock : stats.wakelocks) {
                    String pkg = packageOf(wakelock.uid);
                    // A wakelock held 6 minutes, 360000 ms, over 1 hour of screen off, 3600000000
                    // us, scores 10 percent. Uids without a package and allowed tags are skipped.
                    if (pkg != null && share(wakelock.timeMs, stats.screenOffTimeUs) >= appLimit
                            && !xmlUpdater.isWakelockAllowed(String.valueOf(wakelock.uid), wakelock.tag)) {
                        suspiciousList.add(pkg + "|" + wakelock.timeMs + "|" + wakelock.uid + "|" + wakelock.tag);
                    }
                }
                // GPS hits go to the power consumption list under category GPS, not to the
                // wakelock list.
                for (GpsData gps : new GpsDataHelper(this).getGpsUsage()) {
                    double percent = share(gps.getTime(), stats.screenOffTimeUs);
                    String pkg = packageOf(gps.getUid());
                    if (pkg != null && percent >= appLimit) {
                        appPowerConsumptionList.add("GPS|" + gps.getUid() + "|" + percent + "|" + pkg);
                    }
                }
            }
            // Screen-on drain compares field 4 against criteria[0]; each uid's share of the summed
            // mAh is then tested against criteria[1].
            if (drainsFaster(Double.parseDouble(summary[4]), criteria[0])) {
                double total = 0;
                for (double mAh : stats.uidPowerMah.values()) {
                    total += mAh;
                }
                for (Map.Entry<Integer, Double> use : stats.uidPowerMah.entrySet()) {
                    // 30 of 200 mAh gives 15 percent; if every value is 0 the share is NaN, which
                    // fails the test, so nothing is listed.
                    double percent = use.getValue() * 100 / total;
                    String pkg = packageOf(use.getKey());
                    if (pkg != null && percent >= Double.parseDouble(criteria[1])) {
                        appPowerConsumptionList.add("POWER|" + use.getKey() + "|" + percent + "|" + pkg);
                    }
                }
            }
        }
        // Runs after every check, criteria or not, so old notifications are replaced or cancelled.
        showAbnormalAppsNotification();
        showAppPowerConsumptionNotification();
    }

    /** True when 1% of battery lasted fewer minutes than the criterion (0 means no drop seen). */
    private static boolean drainsFaster(double minutesPerPercent, String criterion) {
        // A zero or negative reading never counts as fast.
        return minutesPerPercent > 0 && minutesPerPercent < Double.parseDouble(criterion);
    }

    /** timeMs in percent of a period given in microseconds. */
    private static double share(long timeMs, long periodUs) {
        // Converts ms to us by 1000 before taking the percent; a zero period gives 0, which passes
        // no positive limit.
        return periodUs > 0 ? timeMs * 1000.0 * 100 / periodUs : 0;
    }

    /** The device's statistics, or none when they cannot be had. */
    private BatteryStatsImpl readBatteryStats() {
        try {
            byte[] data = BatteryStatsImpl.getStatistics();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it is rewound before reading.
            parcel.setDataPosition(0);
            BatteryStatsImpl stats = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return stats;
        } catch (RemoteException e) {
            Log.w(TAG, "No battery statistics", e);
            // A read failure yields a newly built BatteryStatsImpl instead of null.
            return new BatteryStatsImpl();
        }
    }

    /** The first package of uid, or null for a uid without a package. */
    private String packageOf(int uid) {
        String[] packages = getPackageManager().getPackagesForUid(uid);
        // A uid shared by several packages is named by the first one only.
        return packages != null && packages.length > 0 ? packages[0] : null;
    }

    /**
     * Turns entries into a comma-separated list of app labels. packageField picks the package, an
     * unknown package shows its own name, and duplicates, such as two wakelocks of one app, appear
     * once.
     */
    private CharSequence labelsOf(List<String> entries, int packageField) {
        PackageManager pm = getPackageManager();
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        for (String entry : entries) {
            String pkg = entry.split("\\|")[packageField];
            CharSequence label;
            try {
                label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
            } catch (PackageManager.NameNotFoundException e) {
                label = pkg;
            }
            if (!labels.contains(label)) {
                labels.add(label);
            }
        }
        return TextUtils.join(", ", labels);
    }

    private Intent abnormalAppListIntent() {
        // The extra gets a copy of the list as it stands, and NEW_TASK is needed to start an
        // activity from a service.
        return new Intent(this, AbnormalAppList.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putStringArrayListExtra("suspicious_list", new ArrayList<String>(suspiciousList));
    }

    private Intent appPowerConsumptionListIntent() {
        return new Intent(this, AppPowerConsumptionList.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putStringArrayListExtra("app_powerconsumption_list", new ArrayList<String>(appPowerConsumptionList));
    }

    private void showAbnormalAppsNotification() {
        // The package is field 0 of a wakelock entry.
        showNotification(ABNORMAL_APPS_NOTIFICATION_ID, suspiciousList, 0,
                R.string.abnormal_apps_notification_title, abnormalAppListIntent(), "showAbnormalAppsNotification");
    }

    private void showAppPowerConsumptionNotification() {
        // The package is field 3 of a consumption entry.
        showNotification(APP_POWER_CONSUMPTION_NOTIFICATION_ID, appPowerConsumptionList, 3,
                R.string.app_power_consumption_notification_title, appPowerConsumptionListIntent(),
                "showAppPowerConsumptionNotification");
    }

    /** Posts the list's notification, or cancels it when the list is empty. */
    private void showNotification(int id, List<String> entries, int packageField, int titleId,
            Intent open, String dismissedName) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (entries.isEmpty()) {
            nm.cancel(TAG, id);
            return;
        }
        // The two delete intents differ only in this extra, which intent matching ignores, so the
        // distinct ids keep them apart.
        Intent dismissed = new Intent(this, NotificationDismissedReceiver.class).putExtra("DismissedName", dismissedName);
        // The title takes the entry count, e.g. 3 for three flagged apps. FLAG_UPDATE_CURRENT lets
        // a later post replace the extras of the pending intents, so opening shows the newest
        // list.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_high_app_state)
                .setContentTitle(getString(titleId, entries.size()))
                .setContentText(labelsOf(entries, packageField))
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(this, id, dismissed, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        nm.notify(TAG, id, notification);
    }

    /** Stops the apps of entries (field packageField is the package) and takes the entries off list. */
    private void stopApps(List<String> entries, int packageField, List<String> list) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (String entry : entries) {
            am.forceStopPackage(entry.split("\\|")[packageField]);
        }
        // removeAll drops every equal string, so a duplicated entry goes entirely.
        list.removeAll(entries);
    }

    private void clearWakelocks(List<String> entries) {
        stopApps(entries, 0, suspiciousList);
        showAbnormalAppsNotification();
        // Sent after the stop and the notification refresh, with release_done true.
        sendBroadcast(new Intent("com.teltario.powersaver.WAKEUNLOCK").putExtra("release_done", true));
    }

    private void clearAppPowerConsumption(List<String> entries) {
        stopApps(entries, 3, appPowerConsumptionList);
        showAppPowerConsumptionNotification();
        // app_release_done true is what AppReleaseDoneReceiver waits for.
        sendBroadcast(new Intent("com.teltario.powersaver.APPPOWERCONSUMPTION").putExtra("app_release_done", true));
    }

    private void scheduleNextCheck() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The request code and intent are the same each time, so each call replaces the pending
        // alarm instead of adding one, and the wakeup type fires even while the device sleeps.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                PendingIntent.getBroadcast(this, 0, new Intent(this, DetectAlarmReceiver.class), 0));
    }
}
