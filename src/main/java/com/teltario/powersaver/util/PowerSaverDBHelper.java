/*
 * Creates and upgrades the power saver SQLite file and hands out one shared writable database.
 * getInstance keeps the open handle in a static field and opens a new one only when none exists or
 * the last one was closed. onCreate builds the current and old power tables with identical
 * columns, plus the turbo mode table. onUpgrade drops all three tables and calls onCreate, so
 * raising DATABASE_VERSION erases the stored rows and the saved turbo mode.
 */
package com.teltario.powersaver.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class PowerSaverDBHelper extends SQLiteOpenHelper {

	private static SQLiteDatabase instance;

	private static final int DATABASE_VERSION = 2; 
	
	// power saver table name
	public static final String TABLE_POWER_SAVER_TABLE = "power_saver_table";
	public static final String TABLE_POWER_SAVER_TABLE_OLD = "power_saver_table_old";
    public static final String TABLE_POWER_SAVER_DATABASE = "power_saver_data.db";
	public static final String TABLE_CPU_TURBE_MODE_TABLE = "cpu_turbe_mode_table";
   
    
    public static final String KEY_ID = BaseColumns._ID;
	public static final String KEY_CPU_TURBO_MODE = "cpu_turbe_mode";

	public static final int CPU_TURBO_BALANCED_MODE = 1;

	public PowerSaverDBHelper(Context context, String name,
			CursorFactory factory, int version) {
		super(context, name, factory, version);
	}


	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d("util_PowerSaverDBHelper", "db create");

		// This column set is repeated in PowerSaverDAO.recreateTable and backupTable and must stay
		// identical there.
		String DATABASE_CREATE_SQL = "CREATE TABLE " + TABLE_POWER_SAVER_TABLE
				+ " (" + PowerSaverDAO.KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PowerSaverDAO.KEY_CATEGORY_BELONG + " TEXT NOT NULL, " 
				+ PowerSaverDAO.KEY_APP_UID + " INTEGER, "
				+ PowerSaverDAO.KEY_MILLI_AMPS + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_CAPACITY + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_COMPUTED_DRAIN + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_ACTUAL_DRAIN_MIN + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_ACTUAL_DRAIN_MAX + " TEXT NOT NULL)";
		database.execSQL(DATABASE_CREATE_SQL);
		
		DATABASE_CREATE_SQL = "CREATE TABLE " + TABLE_POWER_SAVER_TABLE_OLD
				+ " (" + PowerSaverDAO.KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PowerSaverDAO.KEY_CATEGORY_BELONG + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_APP_UID + " INTEGER, "
				+ PowerSaverDAO.KEY_MILLI_AMPS + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_CAPACITY + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_COMPUTED_DRAIN + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_ACTUAL_DRAIN_MIN + " TEXT NOT NULL, "
				+ PowerSaverDAO.KEY_ACTUAL_DRAIN_MAX + " TEXT NOT NULL)";
		database.execSQL(DATABASE_CREATE_SQL);


		// PowerSaverDAO inserts here only while the table is empty, and afterwards works only on
		// the row with _id 1.
		DATABASE_CREATE_SQL = "CREATE TABLE " + TABLE_CPU_TURBE_MODE_TABLE
				+ " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_CPU_TURBO_MODE + " INTEGER NOT NULL)";
		database.execSQL(DATABASE_CREATE_SQL);
	}
	
	/**
	 * The Context given on the first call opens the database; later calls ignore their Context
	 * while the handle stays open.
	 */
	public static SQLiteDatabase getInstance(Context c) {
		if(instance == null || !instance.isOpen()) {
			instance = new PowerSaverDBHelper(c, 
					TABLE_POWER_SAVER_DATABASE,
					null, DATABASE_VERSION).getWritableDatabase();
		}
		return instance;
	}

	// Method is called during an upgrade of the database,
    // e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.d("util_PowerSaverDBHelper", "onUpgrade ," + "oldVersion =" + oldVersion + "," + "newVersion=" + newVersion);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_POWER_SAVER_TABLE);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_POWER_SAVER_TABLE_OLD);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CPU_TURBE_MODE_TABLE);
		onCreate(database);
	}
	
}
