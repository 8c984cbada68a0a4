/*
 * Checks that the icon service sends an icon update for each battery change while it lives and
 * none after it is destroyed, even when it is destroyed before its main-looper start has run.
 */
package com.teltario.powersaver.animatedicon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverUpdateIconServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int level) {
        // Plugged in at the given level; idling the main looper delivers the broadcast before the
        // count is taken.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("plugged", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int iconUpdates() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PowerSaverUpdateIcon.ACTION_UPDATE_ANIMATED_ICON.equals(intent.getAction())) {
                // Each update carries the level as text with a percent sign and a trailing space,
                // so 64 becomes "64% ".
                assertEquals("64% ", intent.getStringExtra("level"));
                count++;
            }
        }
        return count;
    }

    @Test
    public void theIconFollowsTheBatteryUntilTheServiceStops() {
        ServiceController<PowerSaverUpdateIconService> service =
                Robolectric.buildService(PowerSaverUpdateIconService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        battery(64);
        assertEquals(1, iconUpdates());
        service.destroy();
        // The count stays at 1 because the destroyed service no longer reacts.
        battery(64);
        assertEquals(1, iconUpdates());
    }

    @Test
    public void aServiceStoppedBeforeItsUpdaterStartsStartsNone() {
        PowerSaverUpdateIconService service = Robolectric.buildService(PowerSaverUpdateIconService.class).get();
        // The host stops the service before the main looper has run the start it queued.
        service.onCreate();
        // onDestroy runs before the queued start, so the later idle must not start the updater.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        battery(64);
        assertEquals(0, iconUpdates());
    }
}
