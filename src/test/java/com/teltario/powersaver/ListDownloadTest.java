/*
 * Tests the power saver's downloading of updated lists. A temporary directory is served by
 * UpdateServer, the service's CDN address and data directory are pointed at it through system
 * properties, and the version stored in the powersaver_xml preferences decides whether a list is
 * fetched. Some tests wait for the service's own start-up check. The others run its alarm and
 * retry runnables directly and inspect its handler, request count and version slots.
 */
package com.teltario.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemProperties;

import com.teltario.powersaver.powerconsumption.PowerSaverXmlUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ListDownloadTest {
    /**
     * Base name of the list under test. Its version file and its list file are this name plus
     * _version.xml and .xml.
     */
    private static final String WHITE_LIST = "power_saving_wakelock_app_white_list";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private File served;
    private File dataDir;
    private UpdateServer server;
    private SharedPreferences versions;

    @Before
    public void setUp() throws IOException {
        served = Files.createTempDirectory("served").toFile();
        dataDir = Files.createTempDirectory("ps").toFile();
        // Downloaded lists land here, which is where the test later looks for the file.
        SystemProperties.set("debug.powersaver.data_dir", dataDir.getPath() + "/");
        for (String name : PowerSaverService.listVersionFileNames) {
            // The white list is then served at 3 against a stored 2, so it is the one list the
            // tests expect to change.
            write(new File(served, name), "0");
        }
        write(new File(served, WHITE_LIST + "_version.xml"), "3");
        write(new File(served, WHITE_LIST + ".xml"),
                "<list><item><name>10005</name><wakelock><wname>sync</wname></wakelock></item></list>");
        server = new UpdateServer(served);
        versions = app.getSharedPreferences("powersaver_xml", 0);
        versions.edit().putInt(WHITE_LIST + "_version.xml", 2).commit();
        host.battery(80, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the looper so posted
        // work runs. The final assertion fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean broadcastSent(String action) {
        // Searches every broadcast sent so far, not only new ones.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewerListIsDownloadedAndUsed() throws Exception {
        SystemProperties.set("debug.powersaver.cdn_url", server.url());
        PowerSaverXmlUpdater updater = new PowerSaverXmlUpdater(app);
        // Before any download, the white list has no entry allowing the sync wakelock for 10005.
        assertFalse(updater.isWakelockAllowed("10005", "sync"));
        // The service sends action_cdn_in_power_saver as it starts.
        host.provide(PowerSaverService.class);

        until(() -> broadcastSent("com.teltario.powersaver.cdnupdate"));
        assertEquals(3, versions.getInt(WHITE_LIST + "_version.xml", 0));
        assertTrue(new File(dataDir, WHITE_LIST + ".xml").isFile());
        // The same updater, built before the download, now allows the wakelock, so it picks up the
        // list file written after its creation.
        assertTrue(updater.isWakelockAllowed("10005", "sync"));
    }

    @Test
    public void theSameVersionDownloadsNothing() {
        SystemProperties.set("debug.powersaver.cdn_url", server.url());
        versions.edit().putInt(WHITE_LIST + "_version.xml", 3).commit();
        PowerSaverService service = host.provide(PowerSaverService.class);
        // The alarm check runs directly on the test thread instead of waiting for its alarm.
        service.newAlarmRunnable().run();
        assertFalse(service.updateHandler.hasMessages(1));
        assertEquals(0, service.listVersions[1]);
        assertEquals(0, service.requestCount);
    }

    @Test
    public void aNewerListThatFailsToDownloadIsTriedAgainAtTheNextCheck() {
        SystemProperties.set("debug.powersaver.cdn_url", server.url());
        // The version file still says 3 but the list itself is gone, so every download of it
        // fails.
        new File(served, WHITE_LIST + ".xml").delete();
        PowerSaverService service = host.provide(PowerSaverService.class);
        service.newAlarmRunnable().run();
        for (int i = 0; i < 3; i++) {
            service.newRetryRunnable().run();
        }
        // After the retries the stored version is still 2, which is why the next check treats the
        // list as newer again.
        assertEquals(2, versions.getInt(WHITE_LIST + "_version.xml", 0));
        service.newAlarmRunnable().run();
        assertTrue(service.listVersions[1] != 0);
    }

    @Test
    public void aServerThatDoesNotAnswerIsRetriedThenGivenUp() {
        // No cdn_url is set here, so requests go to Host's address on port 1, where nothing
        // answers.
        PowerSaverService service = host.provide(PowerSaverService.class);
        service.newAlarmRunnable().run();
        assertEquals(2, service.requestCount);
        assertTrue(service.updateHandler.hasMessages(0));
        // The queued retry is removed by hand so the second check starts with an empty handler.
        service.updateHandler.removeMessages(0);

        service.newAlarmRunnable().run();
        assertFalse(service.updateHandler.hasMessages(0));
        assertFalse(service.updateHandler.hasMessages(1));
        assertEquals(2, versions.getInt(WHITE_LIST + "_version.xml", 0));
    }
}
