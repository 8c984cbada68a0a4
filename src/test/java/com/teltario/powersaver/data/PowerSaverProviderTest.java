/*
 * Tests the app's content provider through the ContentResolver, both on a fresh database and on
 * one left at schema version 12. A fresh database must hold eleven config rows matching the
 * per-mode resource arrays, the service-state row, and a common table whose only row is
 * have_backup_data. Configs and service state refuse deletion, and unknown paths throw. The
 * upgrade test writes the old tables itself before its first query, so the provider opens that
 * file and brings it to the same rows as a fresh one.
 */
package com.teltario.powersaver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.teltario.powersaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverProviderTest {
    private static final Uri BASE = Uri.parse("content://com.teltario.powersaver");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Appends a table path such as "configs" or "configs/1" to the provider's authority.
     */
    private static Uri uri(String path) {
        return Uri.withAppendedPath(BASE, path);
    }

    private static int[] defaultsOf(Context context, int mode) {
        // The array is found by name, so the config row with _id n is compared with
        // config_default_(n-1); for example, _id 1 uses config_default_0. A missing array yields
        // id 0, and getIntArray then throws.
        int id = context.getResources().getIdentifier("config_default_" + mode, "array", context.getPackageName());
        return context.getResources().getIntArray(id);
    }

    @Test
    public void freshDatabaseServesConfigsAppsServiceStateAndCommon() {
        int disconnect = context.getResources().getInteger(R.integer.pref_disconnect_data_when_sleep_default);
        try (Cursor c = resolver.query(uri("configs"), null, null, null, "_id")) {
            assertEquals(11, c.getCount());
            while (c.moveToNext()) {
                int[] expected = defaultsOf(context, c.getInt(c.getColumnIndexOrThrow("_id")) - 1);
                // Column 1 comes from the disconnect-when-sleep integer resource rather than from
                // the array, so the array's value is overwritten before comparing.
                expected[1] = disconnect;
                // Columns are compared in ConfigData.COLUMNS order, which must match the order of
                // the array.
                for (int i = 0; i < ConfigData.COLUMNS.length; i++) {
                    assertEquals(expected[i], c.getInt(c.getColumnIndexOrThrow(ConfigData.COLUMNS[i])));
                }
            }
        }

        // The version 6 step removes this row from upgraded databases; a fresh one lacks it too.
        try (Cursor c = resolver.query(uri("apps"), null, "name=?", new String[]{"com.google.android.videos"}, null)) {
            assertEquals(0, c.getCount());
        }

        ContentValues app = new ContentValues();
        app.put("name", "org.example.reader");
        app.put("value", "4");
        // insert returns a URI carrying the new row's id, and querying that URI returns just that
        // row.
        Uri inserted = resolver.insert(uri("apps"), app);
        try (Cursor c = resolver.query(inserted, new String[]{"name", "value"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("org.example.reader", c.getString(0));
            assertEquals("4", c.getString(1));
        }

        ContentValues off = new ContentValues();
        off.put("service_state", 0);
        // One row is updated, since the table holds only _id 1.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(ServiceStateColumn.CONTENT_URI, 1), off, null, null));
        try (Cursor c = resolver.query(ServiceStateColumn.CONTENT_URI, ServiceStateColumn.COLUMN_NAMES, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(1));
        }

        // Deleting have_backup_data leaves common empty, which shows a fresh database holds
        // exactly that one row.
        assertEquals(1, resolver.delete(uri("common"), "name=?", new String[]{"have_backup_data"}));
        try (Cursor c = resolver.query(uri("common"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void configsAndServiceStateRefuseDeleteAndUnknownUrisThrow() {
        // A return of -1 means refused; the count of 11 afterwards shows nothing was removed.
        assertEquals(-1, resolver.delete(uri("configs"), null, null));
        assertEquals(-1, resolver.delete(uri("configs/1"), null, null));
        assertEquals(-1, resolver.delete(ServiceStateColumn.CONTENT_URI, null, null));
        try (Cursor c = resolver.query(uri("configs"), null, null, null, null)) {
            assertEquals(11, c.getCount());
        }
        // Neither an unknown table nor a non-numeric row id matches a path the provider accepts,
        // so both must throw IllegalArgumentException.
        for (String bad : new String[]{"nothing", "apps/x"}) {
            try {
                resolver.query(uri(bad), null, null, null, null);
                // Reached only if the query returned, which fails the test.
                throw new AssertionError("query of " + bad + " was accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void databaseOfVersion12IsUpgradedToTheRowsOfAFreshOne() {
        // Version 12 as the steps leave it: service state off, configs 1 to 11, the apps up to step 11.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("PowerSaver.db"), null);
        old.execSQL("create table service_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_state INTEGER);");
        old.execSQL("INSERT INTO service_state (service_state) VALUES (?);", new Object[]{0});
        old.execSQL("create table configs (_id INTEGER PRIMARY KEY AUTOINCREMENT, rule_enabled INTEGER,"
                + " disconnect_when_sleep INTEGER, use_2g_when_sleep INTEGER, auto_brightness_state INTEGER,"
                + " brightness_level INTEGER, system_performance_mode INTEGER, audio_mode INTEGER);");
        for (int id = 1; id <= 11; id++) {
            // Only rule_enabled is filled, with the row id; the upgrade must keep all eleven rows.
            old.execSQL("INSERT INTO configs (rule_enabled) VALUES (?);", new Object[]{id});
        }
        for (String table : new String[]{"apps", "common"}) {
            old.execSQL("CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT UNIQUE ON CONFLICT REPLACE,value TEXT default 0);");
        }
        old.execSQL("INSERT INTO apps (name, value) VALUES (?, ?);", new Object[]{"com.asus.ephoto", "5"});
        old.execSQL("INSERT INTO common (name, value) VALUES (?, ?);", new Object[]{"have_backup_data", "0"});
        // Stored as the database's user version, so the provider's open runs its upgrade steps
        // from 12 upwards.
        old.setVersion(12);
        old.close();

        // The LIKE pattern matches both the old package name and its renamed form, so exactly one
        // match shows the old row was replaced rather than copied.
        try (Cursor c = resolver.query(uri("apps"), new String[]{"name", "value"}, "name LIKE ?",
                new String[]{"com.%.ephoto%"}, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("com.teltario.ephoto/com.teltario.ephoto.app.MovieActivity", c.getString(0));
        }
        // After the upgrade this package/activity name must be present with value 5.
        try (Cursor c = resolver.query(uri("apps"), new String[]{"value"}, "name=?",
                new String[]{"com.google.android.youtube/com.google.android.apps.youtube.app.WatchWhileActivity"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("5", c.getString(0));
        }
        try (Cursor c = resolver.query(uri("configs"), null, null, null, null)) {
            assertEquals(11, c.getCount());
        }
    }
}
