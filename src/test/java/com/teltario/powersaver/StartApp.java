/*
 * Runs the whole app once under Robolectric and reports what its first screen shows. The battery,
 * the brightness mode and the list server are set up first. Boot is then delivered and the Host
 * runs what boot starts, and only after that is the launcher activity built, so its screen
 * reflects the state the services left. The screen is laid out at a fixed size, its texts are
 * printed depth first, and its pixels are written to a PNG.
 */
package com.teltario.powersaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.os.BatteryStatsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import updateserver.UpdateServer;

/**
 * The start (not one of the tests): under Robolectric it does the Android host's part and no more.
 * It gives the device a battery (76%, unplugged, with a level history for the chart) and its
 * screen_brightness_mode, starts the update server stand-in for the weekly list check, delivers
 * BOOT_COMPLETED, runs the services the app starts or binds, launches the activity the manifest
 * marks MAIN/LAUNCHER, prints the texts on the screen and saves a PNG of it as
 * target/power-saver.png. Run it with: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        BatteryStatsImpl device = new BatteryStatsImpl();
        // Levels 100, 97, ..., 76: nine points, the last of which equals the 76% the host reports.
        for (int level = 100; level >= 76; level -= 3) {
            device.levelHistory.add(level);
        }
        BatteryStatsImpl.setDevice(device);
        host.battery(76, 0);
        // Set to manual so the brightness mode the app reads is present rather than missing.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // The weekly list check goes to the update server stand-in, whose lists are at version 0.
        File served = Files.createTempDirectory("served").toFile();
        for (String name : PowerSaverService.listVersionFileNames) {
            // Every list the service checks is served at version 0.
            Files.write(new File(served, name).toPath(), "0".getBytes());
        }
        UpdateServer server = new UpdateServer(served);
        // The service takes the list server's address from this property.
        SystemProperties.set("debug.powersaver.cdn_url", server.url());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent's class is loaded by name, so the activity shown is whichever one
        // the manifest marks.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Work the activity posts with a delay of up to a second runs before the screen is read,
        // and host.run() then handles anything that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.run();

        View screen = activity.getWindow().getDecorView();
        // Exact specs give a 720 by 1280 layout regardless of the host's display, matching the
        // bitmap below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        // The picture shows each button's end state, not its check animation.
        screen.jumpDrawablesToCurrentState();
        System.out.println("Screen of " + main.getSimpleName() + ":");
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/power-saver.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the rest print in tree order, parents before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
