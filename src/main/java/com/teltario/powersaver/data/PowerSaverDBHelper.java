/*
 * Creates and migrates the PowerSaver SQLite database through the SQLiteOpenHelper callbacks. A
 * fresh install goes through onCreate, which builds four tables in one pass: service_state with
 * one row, configs with eleven rows filled from integer-array resources, apps mapping a package or
 * package/activity name to a number, and common holding a have_backup_data flag. A database stored
 * at an older version goes through onUpgrade, whose chained steps apply, from the stored version
 * onward, the same kinds of inserts and deletes that onCreate runs, so new content usually has to
 * be added in both places. The private builders write raw SQL, either into the shared
 * mStringBuilder or into a local builder, and run it with execSQL; insertHaveBackupData uses
 * ContentValues instead.
 */
package com.teltario.powersaver.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltario.powersaver.R;
import com.teltario.powersaver.util.Logging;

public class PowerSaverDBHelper extends SQLiteOpenHelper {
    /**
     * Shared buffer for insertConfig, insertServiceState and insertApp. Each of them resets it
     * with setLength(0) before appending, so one statement must be fully built and executed before
     * the next of these builders starts.
     */
    private StringBuilder mStringBuilder = new StringBuilder();
    /** The default row of each config, indexed by mode number 0 to 10 (config id - 1). */
    private static final int[] configDefaultIds = {
        R.array.config_default_0, R.array.config_default_1, R.array.config_default_2,
        R.array.config_default_3, R.array.config_default_4, R.array.config_default_5,
        R.array.config_default_6, R.array.config_default_7, R.array.config_default_8,
        R.array.config_default_9, R.array.config_default_10
    };
    /**
     * Used in this class only for resource lookups in insertConfig: the config default arrays and
     * the disconnect-when-sleep default.
     */
    Context mContext;

    public PowerSaverDBHelper(Context context) {
        // SQLiteOpenHelper compares 19 with the stored version. A missing database gets onCreate,
        // and a lower stored version gets onUpgrade(old, 19). Raising this number needs a new step
        // at the end of onUpgrade and the same change in onCreate.
        super(context, "PowerSaver.db", null, 19);
        mContext = context;
    }

    /**
     * Builds the column list as " (...);" and prefixes "create table configs", giving _id plus
     * seven INTEGER columns. insertConfig names its columns explicitly, so the column order here
     * does not matter to it.
     */
    private void createConfigsTable(SQLiteDatabase database) {
        Logging.info("PowerSaverDBHelper", "Create PowerSaving table");
        StringBuilder s = new StringBuilder();
        s.append(" (");
        s.append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        s.append("rule_enabled")
                .append(" INTEGER, ");
        s.append("disconnect_when_sleep")
                .append(" INTEGER, ");
        s.append("use_2g_when_sleep")
                .append(" INTEGER, ");
        s.append("auto_brightness_state")
                .append(" INTEGER, ");
        s.append("brightness_level")
                .append(" INTEGER, ");
        s.append("system_performance_mode")
                .append(" INTEGER, ");
        s.append("audio_mode")
                .append(" INTEGER ");
        s.append(");");
        Logging.debug("PowerSaverDBHelper", "create table configs" + s.toString());
        database.execSQL("create table configs" + s.toString());
    }

    /**
     * id is 1-based and picks configDefaultIds[id - 1]. Callers insert ids in ascending order into an
     * empty table, so AUTOINCREMENT gives each row _id == id. The UPDATEs in onUpgrade that use
     * _id=5 and _id=10 depend on that.
     */
    private void insertConfig(SQLiteDatabase database, int id) {
        ConfigData config = ConfigData.withId(id);
        // For example, id 3 reads R.array.config_default_2. An id below 1 or above 11 throws
        // ArrayIndexOutOfBoundsException here, before any SQL runs.
        config.setFromArray(mContext.getResources().getIntArray(configDefaultIds[id - 1]));
        mStringBuilder.setLength(0);
        mStringBuilder.append("INSERT INTO ");
        mStringBuilder.append("configs");
        mStringBuilder.append(" (");
        mStringBuilder.append("rule_enabled");
        mStringBuilder.append(",");
        mStringBuilder.append("disconnect_when_sleep");
        mStringBuilder.append(",");
        mStringBuilder.append("use_2g_when_sleep");
        mStringBuilder.append(",");
        mStringBuilder.append("auto_brightness_state");
        mStringBuilder.append(",");
        mStringBuilder.append("brightness_level");
        mStringBuilder.append(",");
        mStringBuilder.append("system_performance_mode");
        mStringBuilder.append(",");
        mStringBuilder.append("audio_mode");
        mStringBuilder.append(") VALUES (");
        // Values are appended unquoted and in the same order as the column names above, so the two
        // lists must be kept aligned when a column is added.
        mStringBuilder.append(config.getRuleEnabled());
        mStringBuilder.append(",");
        // disconnect_when_sleep comes from one integer resource rather than from the config array,
        // so every config row gets the same value.
        mStringBuilder.append(mContext.getResources().getInteger(R.integer.pref_disconnect_data_when_sleep_default));
        mStringBuilder.append(",");
        mStringBuilder.append(config.getUse2G());
        mStringBuilder.append(",");
        mStringBuilder.append(config.getAutoBrightness());
        mStringBuilder.append(",");
        mStringBuilder.append(config.getBrightnessLevel());
        mStringBuilder.append(",");
        mStringBuilder.append(config.getSystemPerformanceMode());
        mStringBuilder.append(",");
        mStringBuilder.append(config.getAudioMode());
        mStringBuilder.append(");");
        database.execSQL(mStringBuilder.toString());
    }

    /**
     * Table holding a single state row. The version 7 upgrade step reads this row back by _id 1.
     */
    private void createServiceStateTable(SQLiteDatabase database) {
        Logging.info("PowerSaverDBHelper", "Create ServiceState table");
        StringBuilder s = new StringBuilder();
        s.append(" (");
        s.append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        s.append("service_state")
                .append(" INTEGER ");
        s.append(");");
        Logging.debug("PowerSaverDBHelper", "create table service_state" + s.toString());
        database.execSQL("create table service_state" + s.toString());
    }

    private void insertServiceState(SQLiteDatabase database) {
        mStringBuilder.setLength(0);
        mStringBuilder.append("INSERT INTO ");
        mStringBuilder.append("service_state");
        mStringBuilder.append(" (");
        mStringBuilder.append("service_state");
        mStringBuilder.append(") VALUES (");
        // On the empty table this row gets _id 1 and state 1. The version 7 step later reads
        // column index 1 of this row and treats a 1 as true.
        mStringBuilder.append(" 1 ");
        mStringBuilder.append(");");
        database.execSQL(mStringBuilder.toString());
    }

    /**
     * name is UNIQUE ON CONFLICT REPLACE, so inserting an existing name deletes the old row and
     * adds a new one with a new _id instead of failing. insertApp therefore also acts as an
     * update, and a name repeated in onCreate or onUpgrade ends up as one row.
     */
    private void createAppsTable(SQLiteDatabase database) {
        StringBuilder s = new StringBuilder();
        s.append("CREATE TABLE ").append("apps").append("(")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("name").append(" TEXT UNIQUE ON CONFLICT REPLACE,")
                .append("value").append(" TEXT default 0")
                .append(");");
        database.execSQL(s.toString());
    }

    // name and value are already SQL literals and are inserted as given
    private void insertApp(SQLiteDatabase database, String name, String value) {
        mStringBuilder.setLength(0);
        mStringBuilder.append("INSERT INTO ");
        mStringBuilder.append("apps");
        mStringBuilder.append(" (");
        mStringBuilder.append("name");
        mStringBuilder.append(",");
        mStringBuilder.append("value");
        mStringBuilder.append(") VALUES (");
        mStringBuilder.append(name);
        mStringBuilder.append(",");
        // String.valueOf(n) arrives unquoted, but the TEXT column's affinity stores it as text, so
        // 5 becomes '5'.
        mStringBuilder.append(value);
        mStringBuilder.append(");");
        database.execSQL(mStringBuilder.toString());
    }

    /**
     * Builds DELETE ... WHERE name=<name> with name already quoted, as every caller passes it.
     * Deleting a name that has no row changes nothing and raises no error.
     */
    private void deleteApp(SQLiteDatabase database, String name) {
        StringBuilder s = new StringBuilder();
        s.append("DELETE FROM ").append("apps")
                .append(" WHERE ").append("name").append("=").append(name).append(";");
        database.execSQL(s.toString());
    }

    /**
     * Builds the version 19 content directly, running roughly in upgrade-step order what each step
     * would add, so that a fresh database and an upgraded one share the same tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Logging.info("PowerSaverDBHelper", "onCreate PowerSaver.db for version 19");
        createServiceStateTable(database);
        insertServiceState(database);
        // Configs 1 to 9 go into the empty table in ascending order, so each gets _id equal to its
        // id. Configs 10 and 11 follow further down in the same order.
        createConfigsTable(database);
        insertConfig(database, 1);
        insertConfig(database, 2);
        insertConfig(database, 3);
        insertConfig(database, 4);
        insertConfig(database, 5);
        insertConfig(database, 6);
        insertConfig(database, 7);
        insertConfig(database, 8);
        insertConfig(database, 9);
        createAppsTable(database);
        // Values here range from 3 to 11. Chrome and browser below get 11, the id of the config
        // row inserted just before them, as in the version 3 upgrade step.
        insertApp(database, "\"com.android.email\"", String.valueOf(3));
        insertApp(database, "\"com.google.android.gm\"", String.valueOf(3));
        insertApp(database, "\"com.infraware.polarisoffice4\"", String.valueOf(4));
        insertApp(database, "\"com.zinio.mobile.android.reader\"", String.valueOf(4));
        insertApp(database, "\"com.google.android.videos\"", String.valueOf(5));
        insertApp(database, "\"com.google.android.music\"", String.valueOf(6));
        insertApp(database, "\"com.android.videoeditor\"", String.valueOf(6));
        insertApp(database, "\"com.android.phone\"", String.valueOf(7));
        insertApp(database, "\"com.android.contacts\"", String.valueOf(7));
        insertApp(database, "\"com.android.mms\"", String.valueOf(7));
        insertApp(database, "\"com.android.voicedialer\"", String.valueOf(7));
        insertApp(database, "\"com.skype.raider\"", String.valueOf(8));
        // Config 10 must still follow 1 to 9 so that its _id is 10, the row the version 7 step
        // addresses with _id=10.
        insertConfig(database, 10);
        // common has to exist before insertHaveBackupData runs further down.
        createCommonTable(database);
        insertConfig(database, 11);
        insertApp(database, "\"com.android.chrome\"", String.valueOf(11));
        insertApp(database, "\"com.android.browser\"", String.valueOf(11));
        // From here the entries follow upgrade steps 5 to 18 in order. Names are either a bare
        // package or package/activity.
        insertApp(database, "\"com.google.android.youtube/com.google.android.youtube.app.honeycomb.phone.WatchActivity\"", String.valueOf(5));
        insertApp(database, "\"com.android.gallery3d/com.android.gallery3d.app.MovieActivity\"", String.valueOf(5));
        insertApp(database, "\"com.teltario.reader/com.teltario.reader.book.BookViewActivity\"", String.valueOf(4));
        insertApp(database, "\"com.amazon.kindle/com.amazon.kcp.reader.StandAloneBookReaderActivity\"", String.valueOf(4));
        // As in the version 6 upgrade step, the videos row is removed with no replacement.
        deleteApp(database, "\"com.google.android.videos\"");
        // A fresh install starts with have_backup_data 0. On upgrade, the version 7 step derives
        // this flag from service_state instead.
        insertHaveBackupData(database, false);
        insertApp(database, "\"com.teltario.reader/com.teltario.reader.pdf.PDFActivity\"", String.valueOf(4));
        insertApp(database, "\"com.teltario.reader/com.teltario.reader.pdfVer2.PDFActivityVer2\"", String.valueOf(4));
        insertApp(database, "\"com.teltario.reader/com.teltario.reader.ReaderWebView\"", String.valueOf(4));
        insertApp(database, "\"com.teltario.blocklist\"", String.valueOf(7));
        insertApp(database, "\"com.asus.email\"", String.valueOf(3));
        insertApp(database, "\"com.asus.ephoto\"", String.valueOf(5));
        insertApp(database, "\"com.app.asus.blocklist\"", String.valueOf(7));
        insertApp(database, "\"com.asus.browser\"", String.valueOf(11));
        insertApp(database, "\"com.teltario.videoeditor\"", String.valueOf(6));
        insertApp(database, "\"com.asus.phone\"", String.valueOf(7));
        insertApp(database, "\"com.teltario.contacts\"", String.valueOf(7));
        insertApp(database, "\"com.asus.mms\"", String.valueOf(7));
        insertApp(database, "\"com.teltario.voicedialer\"", String.valueOf(7));
        insertApp(database, "\"com.youku.phone/com.youku.ui.activity.DetailActivity\"", String.valueOf(5));
        insertApp(database, "\"com.youku.pad/com.youku.ui.activity.NewDetailActivity\"", String.valueOf(5));
        insertApp(database, "\"com.android.music\"", String.valueOf(6));
        insertApp(database, "\"com.tencent.mobileqq\"", String.valueOf(8));
        insertApp(database, "\"com.tencent.mm\"", String.valueOf(8));
        insertApp(database, "\"flipboard.cn\"", String.valueOf(4));
        // Mirrors the version 12 step: the com.asus.ephoto row added a few lines up is removed,
        // and an ephoto MovieActivity row with value 5 takes its place.
        deleteApp(database, "\"com.asus.ephoto\"");
        insertApp(database, "\"com.teltario.ephoto/com.teltario.ephoto.app.MovieActivity\"", String.valueOf(5));
        insertApp(database, "\"com.google.android.youtube/com.google.android.youtube.app.honeycomb.tablet.WatchActivity\"", String.valueOf(5));
        insertApp(database, "\"com.mxtech.videoplayer.ad/com.mxtech.videoplayer.ad.ActivityScreen\"", String.valueOf(5));
        insertApp(database, "\"com.bsplayer.bspandroid.free/com.bsplayer.bsplayeran.pbcore\"", String.valueOf(5));
        insertApp(database, "\"me.abitno.vplayer.t/me.abitno.vplayer.VideoActivity\"", String.valueOf(5));
        insertApp(database, "\"com.clov4r.android.nil/com.clov4r.android.nil.CMPlayer\"", String.valueOf(5));
        insertApp(database, "\"org.iii.romulus.meridian/org.iii.romulus.meridian.VideoPlayActivity\"", String.valueOf(5));
        insertApp(database, "\"com.funshion.video/com.funshion.video.videoplayer.VideoPlayerActivity\"", String.valueOf(5));
        // Same name as the youku entry added above. The REPLACE conflict rule drops that row and
        // keeps this one, and both carry value 5.
        insertApp(database, "\"com.youku.phone/com.youku.ui.activity.DetailActivity\"", String.valueOf(5));
        insertApp(database, "\"com.qianxun.yingshi2/com.qianxun.kankan.activity.PlayerActivity\"", String.valueOf(5));
        insertApp(database, "\"com.pplive.androidphone/com.pplive.androidphone.ui.VideoPlayerActivity\"", String.valueOf(5));
        insertApp(database, "\"com.baidu.video/com.baidu.video.player.PlayerActivity\"", String.valueOf(5));
        insertApp(database, "\"com.sohu.sohuvideo/com.sohu.sohuvideo.detail.VideoDetailActivity\"", String.valueOf(5));
        insertApp(database, "\"tv.pps.tpad/tv.pps.tpad.player.PPSVideoPlayerActivity\"", String.valueOf(5));
        insertApp(database, "\"com.google.android.apps.books/com.google.android.apps.books.app.ReadingActivity\"", String.valueOf(4));
        insertApp(database, "\"com.infraware.polarisoffice5\"", String.valueOf(4));
        insertApp(database, "\"com.tf.thinkdroid.amdrive\"", String.valueOf(4));
        insertApp(database, "\"com.asus.music\"", String.valueOf(6));
        insertApp(database, "\"com.google.android.apps.plus/com.google.android.apps.plus.phone.VideoViewActivity\"", String.valueOf(5));
        // Matches the version 18 step, the last one in onUpgrade.
        insertApp(database, "\"com.google.android.youtube/com.google.android.apps.youtube.app.WatchWhileActivity\"", String.valueOf(5));
    }

    // Each step upgrades by one version and falls through to the next
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor;
        int version;
        Logging.info("PowerSaverDBHelper", "onUpgrade from " + oldVersion +
                " to " + newVersion);
        // The step counter alternates between oldVersion and version. Each block sets the next
        // number in whichever variable the following condition reads. Starting at 16, for example,
        // runs the blocks for 16, 17 and 18 and nothing earlier. Steps 5 and 18 test version
        // directly, which already holds the value assigned just before them.
        if (oldVersion == 1) {
            // Adds config 10 after the nine rows a version 1 database holds. Step 7 later updates
            // this row by _id=10.
            insertConfig(db, 10);
            oldVersion = 2;
        }
        if ((version = oldVersion) == 2) {
            // Creates common, the table step 7 inserts have_backup_data into.
            createCommonTable(db);
            version = 3;
        }
        if ((oldVersion = version) == 3) {
            insertConfig(db, 11);
            insertApp(db, "\"com.android.chrome\"", String.valueOf(11));
            insertApp(db, "\"com.android.browser\"", String.valueOf(11));
            oldVersion = 4;
        }
        if ((version = oldVersion) == 4) {
            // Targets _id 5, which holds config 5 only because the configs were inserted in
            // ascending order into an empty table.
            db.execSQL("UPDATE configs SET system_performance_mode=3 WHERE _id=5;");
            version = 5;
        }
        if (version == 5) {
            // Steps 5 and 6 swap a bare package name for a package/activity name. The deletes are
            // needed because the names differ, so the REPLACE rule alone would leave the old row
            // in place.
            deleteApp(db, "\"com.google.android.youtube\"");
            insertApp(db, "\"com.google.android.youtube/com.google.android.youtube.app.honeycomb.phone.WatchActivity\"", String.valueOf(5));
            deleteApp(db, "\"com.android.gallery3d\"");
            insertApp(db, "\"com.android.gallery3d/com.android.gallery3d.app.MovieActivity\"", String.valueOf(5));
            deleteApp(db, "\"com.asus.reader\"");
            insertApp(db, "\"com.teltario.reader/com.teltario.reader.book.BookViewActivity\"", String.valueOf(4));
            version = 6;
        }
        if ((oldVersion = version) == 6) {
            deleteApp(db, "\"com.amazon.kindle\"");
            insertApp(db, "\"com.amazon.kindle/com.amazon.kcp.reader.StandAloneBookReaderActivity\"", String.valueOf(4));
            deleteApp(db, "\"com.google.android.videos\"");
            oldVersion = 7;
        }
        if ((version = oldVersion) == 7) {
            // Reads row _id 1 of service_state using a selection argument. Column index 1 of
            // ServiceStateColumn.ALL_COLUMNS is compared with 1, and a null cursor or missing row
            // gives false. The finally block closes the cursor even if the insert throws.
            cursor = db.query("service_state", ServiceStateColumn.ALL_COLUMNS, "_id=?", new String[]{"1"}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    insertHaveBackupData(db, cursor.getInt(1) == 1);
                } else {
                    insertHaveBackupData(db, false);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Sets config row _id 10, which step 1 added, to system performance mode 1.
            db.execSQL("UPDATE configs SET system_performance_mode=1 WHERE _id=10;");
            version = 8;
        }
        if ((oldVersion = version) == 8) {
            // Steps 8 to 18 only add apps rows, apart from the ephoto swap in step 12. A name that
            // is already present is replaced rather than duplicated.
            insertApp(db, "\"com.teltario.reader/com.teltario.reader.pdf.PDFActivity\"", String.valueOf(4));
            insertApp(db, "\"com.teltario.reader/com.teltario.reader.pdfVer2.PDFActivityVer2\"", String.valueOf(4));
            insertApp(db, "\"com.teltario.reader/com.teltario.reader.ReaderWebView\"", String.valueOf(4));
            version = 9;
        }
        if ((oldVersion = version) == 9) {
            insertApp(db, "\"com.teltario.blocklist\"", String.valueOf(7));
            version = 10;
        }
        if ((oldVersion = version) == 10) {
            insertApp(db, "\"com.asus.email\"", String.valueOf(3));
            insertApp(db, "\"com.asus.ephoto\"", String.valueOf(5));
            insertApp(db, "\"com.app.asus.blocklist\"", String.valueOf(7));
            version = 11;
        }
        if ((oldVersion = version) == 11) {
            insertApp(db, "\"com.asus.browser\"", String.valueOf(11));
            insertApp(db, "\"com.teltario.videoeditor\"", String.valueOf(6));
            insertApp(db, "\"com.asus.phone\"", String.valueOf(7));
            insertApp(db, "\"com.teltario.contacts\"", String.valueOf(7));
            insertApp(db, "\"com.asus.mms\"", String.valueOf(7));
            insertApp(db, "\"com.teltario.voicedialer\"", String.valueOf(7));
            version = 12;
        }
        if ((oldVersion = version) == 12) {
            insertApp(db, "\"com.youku.phone/com.youku.ui.activity.DetailActivity\"", String.valueOf(5));
            insertApp(db, "\"com.youku.pad/com.youku.ui.activity.NewDetailActivity\"", String.valueOf(5));
            insertApp(db, "\"com.android.music\"", String.valueOf(6));
            insertApp(db, "\"com.tencent.mobileqq\"", String.valueOf(8));
            insertApp(db, "\"com.tencent.mm\"", String.valueOf(8));
            insertApp(db, "\"flipboard.cn\"", String.valueOf(4));
            // Removes the com.asus.ephoto row that step 10 added, then maps the ephoto
            // MovieActivity to 5.
            deleteApp(db, "\"com.asus.ephoto\"");
            insertApp(db, "\"com.teltario.ephoto/com.teltario.ephoto.app.MovieActivity\"", String.valueOf(5));
            version = 13;
        }
        if ((oldVersion = version) == 13) {
            insertApp(db, "\"com.google.android.youtube/com.google.android.youtube.app.honeycomb.tablet.WatchActivity\"", String.valueOf(5));
            insertApp(db, "\"com.mxtech.videoplayer.ad/com.mxtech.videoplayer.ad.ActivityScreen\"", String.valueOf(5));
            insertApp(db, "\"com.bsplayer.bspandroid.free/com.bsplayer.bsplayeran.pbcore\"", String.valueOf(5));
            insertApp(db, "\"me.abitno.vplayer.t/me.abitno.vplayer.VideoActivity\"", String.valueOf(5));
            insertApp(db, "\"com.clov4r.android.nil/com.clov4r.android.nil.CMPlayer\"", String.valueOf(5));
            insertApp(db, "\"org.iii.romulus.meridian/org.iii.romulus.meridian.VideoPlayActivity\"", String.valueOf(5));
            insertApp(db, "\"com.funshion.video/com.funshion.video.videoplayer.VideoPlayerActivity\"", String.valueOf(5));
            // Repeats the youku name from step 12. The REPLACE rule keeps a single row for it with
            // value 5.
            insertApp(db, "\"com.youku.phone/com.youku.ui.activity.DetailActivity\"", String.valueOf(5));
            insertApp(db, "\"com.qianxun.yingshi2/com.qianxun.kankan.activity.PlayerActivity\"", String.valueOf(5));
            insertApp(db, "\"com.pplive.androidphone/com.pplive.androidphone.ui.VideoPlayerActivity\"", String.valueOf(5));
            insertApp(db, "\"com.baidu.video/com.baidu.video.player.PlayerActivity\"", String.valueOf(5));
            insertApp(db, "\"com.sohu.sohuvideo/com.sohu.sohuvideo.detail.VideoDetailActivity\"", String.valueOf(5));
            insertApp(db, "\"tv.pps.tpad/tv.pps.tpad.player.PPSVideoPlayerActivity\"", String.valueOf(5));
            version = 14;
        }
        if ((oldVersion = version) == 14) {
            insertApp(db, "\"com.google.android.apps.books/com.google.android.apps.books.app.ReadingActivity\"", String.valueOf(4));
            version = 15;
        }
        if ((oldVersion = version) == 15) {
            insertApp(db, "\"com.infraware.polarisoffice5\"", String.valueOf(4));
            insertApp(db, "\"com.tf.thinkdroid.amdrive\"", String.valueOf(4));
            version = 16;
        }
        if ((oldVersion = version) == 16) {
            insertApp(db, "\"com.asus.music\"", String.valueOf(6));
            version = 17;
        }
        if ((oldVersion = version) == 17) {
            insertApp(db, "\"com.google.android.apps.plus/com.google.android.apps.plus.phone.VideoViewActivity\"", String.valueOf(5));
            version = 18;
        }
        // The final step. A database stored at version 18 runs only this insert.
        if (version == 18) {
            insertApp(db, "\"com.google.android.youtube/com.google.android.apps.youtube.app.WatchWhileActivity\"", String.valueOf(5));
        }
    }

    /**
     * Writes the have_backup_data row into common as 1 or 0 through SQLiteDatabase.insert, which
     * reports an error by returning -1 rather than throwing. A second call replaces the row,
     * because name is unique with ON CONFLICT REPLACE.
     */
    private void insertHaveBackupData(SQLiteDatabase database, boolean boolHaveBackupData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", "have_backup_data");
        contentValues.put("value", boolHaveBackupData ? 1 : 0);
        database.insert("common", null, contentValues);
    }

    /**
     * Same shape as the apps table: a unique name with REPLACE on conflict and a TEXT value
     * defaulting to 0, used as a name/value store. This class writes only have_backup_data into
     * it.
     */
    private void createCommonTable(SQLiteDatabase database) {
        StringBuilder s = new StringBuilder();
        s.append("CREATE TABLE ").append("common").append("(")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("name").append(" TEXT UNIQUE ON CONFLICT REPLACE,")
                .append("value").append(" TEXT default 0")
                .append(");");
        database.execSQL(s.toString());
    }
}
