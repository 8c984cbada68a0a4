/*
 * Stands in for the Android system in tests: it resets the app for a fresh process, publishes a
 * sticky battery broadcast, installs fake launcher apps, and creates services so the app's
 * startService and bindService calls reach them. provide creates each service once and registers
 * its binder. run loops over idling the main looper, waiting for AsyncTask work and feeding queued
 * start intents to their services until none remain. A test builds its Host before touching the
 * app, so that the reset and the executor override come first.
 */
package com.teltario.powersaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the Android host's part that Robolectric leaves out (NOTES.md): it creates the services the
 * app starts or binds, hands them their start intents and their binders, and runs the main looper.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by class name, so every start or bind of the same class reaches the one
     * instance that provide created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * A new process: the app's singletons start empty. The list downloads go to this machine,
     * where no update server listens unless a test starts one.
     */
    public Host() {
        PowerSaverManager.instance = null;
        SystemProperties.set("debug.powersaver.cdn_url", "http://127.0.0.1:1/PowerSaver/");
        // All AsyncTask work (loaders included) runs on the one background thread run() waits for.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        // As on a device, unbinding tells the connection nothing.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Starts the power saver on a battery at level (unplugged) and binds the app's manager to it.
     */
    public PowerSaverManager bindPowerSaver(int level) {
        // The battery comes first so the sticky broadcast is already there when the service reads
        // it. provide comes before getInstance so the manager's bind finds a binder. run then
        // delivers the connection and any service starts.
        battery(level, 0);
        provide(PowerSaverService.class);
        PowerSaverManager manager = PowerSaverManager.getInstance(app);
        run();
        return manager;
    }

    /** Installs an app with a launcher activity pkg.Main, under uid and label. */
    public void install(String pkg, int uid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        // This maps the uid back to pkg so lookups by uid find it. The launcher filter below lets
        // MAIN/LAUNCHER queries return pkg.Main under the given label.
        pm.setPackagesForUid(uid, pkg);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = pm.addActivityIfNotPresent(main);
        activity.applicationInfo = info.applicationInfo;
        activity.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The device's battery: the sticky ACTION_BATTERY_CHANGED that the app reads and follows. */
    public void battery(int level, int plugged) {
        // A scale of 100 makes level a percentage. Status is charging whenever plugged is
        // non-zero, so battery(64, 0) reads as discharging at 64%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("plugged", plugged)
                .putExtra("status", plugged != 0 ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Idling delivers the broadcast to already-registered receivers before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service cls once and makes bindService to it deliver its binder. */
    public <T extends Service> T provide(Class<T> cls) {
        ComponentName component = new ComponentName(app, cls);
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            Intent intent = new Intent().setComponent(component);
            controller = Robolectric.buildService(cls, intent).create();
            services.put(component.getClassName(), controller);
            // onBind runs only once, at creation, and its binder is handed to every later
            // bindService with this intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                    controller.get().onBind(intent));
        }
        return cls.cast(controller.get());
    }

    /**
     * Delivers every pending startService to its service, until none is left, waits for the work
     * handed to AsyncTask's serial executor, and idles the looper. The looper runs first, so that
     * the work a posted message (a dialog's button click) hands on is waited for too.
     */
    @SuppressWarnings("unchecked")
    public void run() {
        Intent intent;
        // The loop repeats while handling starts has queued more, since a start command or the
        // work it posts can start further services.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch backgroundDone = new CountDownLatch(1);
            // The serial executor runs tasks in order, so this latch counts down only after every
            // task queued before it has finished. The wait is capped at 10 seconds.
            AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone::countDown);
            try {
                backgroundDone.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Results that background tasks posted back to the main thread run here, before the
            // start intents are collected.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    provide((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Each pending start goes to its service, which is created first if needed, always
                // with flags 0 and start id 1.
                services.get(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }
}
