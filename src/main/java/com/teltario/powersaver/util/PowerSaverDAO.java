/*
 * Wraps the shared database from PowerSaverDBHelper.getInstance, which holds three tables: the
 * current power table, an old table with the same columns, and a CPU turbo mode table. Power rows
 * are written as strings through insert or insertOld and read back only as raw cursors, which the
 * caller must close. recreateTable and backupTable rebuild tables with SQL that has to match the
 * schema in PowerSaverDBHelper.onCreate. The turbo mode lives in the row with _id 1:
 * saveCpuTurboMode inserts that row once and updates it afterwards.
 */
package com.teltario.powersaver.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PowerSaverDAO {
	
	private SQLiteDatabase db;

	// power saver table row names
	public static final String KEY_ID = BaseColumns._ID;
	public static final String KEY_APP_UID = "APP_UID";
	public static final String KEY_CATEGORY_BELONG = "category_belong";
	public static final String KEY_MILLI_AMPS = "mA";
	public static final String KEY_CAPACITY = "capacity";
	public static final String KEY_COMPUTED_DRAIN = "computed_drain";
	public static final String KEY_ACTUAL_DRAIN_MIN = "actual_drain_min";
	public static final String KEY_ACTUAL_DRAIN_MAX = "actual_drain_max";
	
	public static final String[] COLUMNS = new String[] {KEY_ID, KEY_APP_UID,
		KEY_CATEGORY_BELONG, KEY_MILLI_AMPS, KEY_CAPACITY, 
		KEY_COMPUTED_DRAIN, KEY_ACTUAL_DRAIN_MIN, KEY_ACTUAL_DRAIN_MAX};

    //constructor
    public PowerSaverDAO(Context context) {
    	db = PowerSaverDBHelper.getInstance(context);
    }
    
    // check if table exist
    public boolean tableExists(String tableName) {
        // sqlite_master has one row per schema object, so any row with this tbl_name means the
        // table exists. The name is bound as a parameter rather than joined into the SQL.
        Cursor c = db.rawQuery(
            "select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[] {tableName});
        if (c != null) {
            if (c.getCount() > 0) {
            	c.close();
                return true;
            }
        	c.close();
        }
        return false;
    }
    
    // insert PowerSaverData to the db;
    public PowerSaverData insert(PowerSaverData data) {
        // Every numeric field is stored as its String.valueOf text, even APP_UID, which the table
        // declares INTEGER; for example, 12.5 mA becomes "12.5". A null category breaks the NOT
        // NULL constraint.
        ContentValues newDataValues = new ContentValues();
        
        newDataValues.put(KEY_CATEGORY_BELONG, data.getCategory());
        newDataValues.put(KEY_APP_UID, String.valueOf(data.getAppUid()));
        newDataValues.put(KEY_MILLI_AMPS, String.valueOf(data.getMilliAmps()));
        newDataValues.put(KEY_CAPACITY, String.valueOf(data.getCapacity()));
        newDataValues.put(KEY_COMPUTED_DRAIN, String.valueOf(data.getComputedDrain()));
        newDataValues.put(KEY_ACTUAL_DRAIN_MIN, String.valueOf(data.getActualDrainMin()));
        newDataValues.put(KEY_ACTUAL_DRAIN_MAX, String.valueOf(data.getActualDrainMax()));

        // db.insert returns -1 when the row cannot be written, and that -1 becomes the object's
        // id.
        long insertID = db.insert(PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE,
                null, newDataValues);
        // update the object so we get the ID added.
        data.setId(insertID);
        return data;
    }

    // insert old PowerSaverData to the db
    public PowerSaverData insertOld(PowerSaverData data) {
        // Writes the same values as insert, but into the old table, so both methods must change
        // together when a column is added.
        ContentValues newDataValues = new ContentValues();

        newDataValues.put(KEY_CATEGORY_BELONG, data.getCategory());
        newDataValues.put(KEY_APP_UID, String.valueOf(data.getAppUid()));
        newDataValues.put(KEY_MILLI_AMPS, String.valueOf(data.getMilliAmps()));
        newDataValues.put(KEY_CAPACITY, String.valueOf(data.getCapacity()));
        newDataValues.put(KEY_COMPUTED_DRAIN, String.valueOf(data.getComputedDrain()));
        newDataValues.put(KEY_ACTUAL_DRAIN_MIN, String.valueOf(data.getActualDrainMin()));
        newDataValues.put(KEY_ACTUAL_DRAIN_MAX, String.valueOf(data.getActualDrainMax()));

        long insertID = db.insert(PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE_OLD,
                null, newDataValues);
        // update the object so we get the ID added.
        data.setId(insertID);
        return data;
    }

     // cpu turbo mode,save to db
    public void saveCpuTurboMode(int mode){
    	// Only the first save inserts a row. In the newly created table that row gets _id 1, which
    	// is the id that updateCpuTurboMode and getCpuTurboMode address.
    	if(getCpuTurboModeCount()==0){
	    	ContentValues newDataValues = new ContentValues();
	        newDataValues.put(PowerSaverDBHelper.KEY_CPU_TURBO_MODE, mode);
	        db.insert(PowerSaverDBHelper.TABLE_CPU_TURBE_MODE_TABLE,null, newDataValues);
	    }
	    else{
	    	updateCpuTurboMode(mode);
	    }

    }

    //update cpu turbo mode
    public boolean updateCpuTurboMode(int mode){
    	ContentValues updateValues = new ContentValues();
        updateValues.put(PowerSaverDBHelper.KEY_CPU_TURBO_MODE, mode);
        // Returns true when the row with _id 1 was changed, and false when that row does not
        // exist.
        return (db.update(PowerSaverDBHelper.TABLE_CPU_TURBE_MODE_TABLE, updateValues, "_id=1", null) > 0);
    }
    
    // Method to retrieve all data under table {@link
    // PowerSaverDBHelper(TABLE_POWER_SAVER_TABLE)}. Returns cursor over all data.
    public Cursor queryData() {
        // Returns null when the table is missing; otherwise the caller owns the cursor and must
        // close it.
        if (tableExists(PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE)) {
            return db.query(PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE,
                    null, null, null, null, null, null, null);
        } else {
            return null;
        }
    }

    // Method to retrieve all data under Old table {@link
    // PowerSaverDBHelper(TABLE_POWER_SAVER_TABLE_OLD)}. Returns cursor over all data.
    public Cursor queryOldData() {
        if (tableExists(PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE_OLD)) {
            return db.query(PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE_OLD,
                    null, null, null, null, null, null, null);
        } else {
            return null;
        }
    }
    
    // Method to recreate PowerSaver table
    public void recreateTable(){
		// Drops every stored row of the current table and rebuilds it empty with the same columns
		// that onCreate uses.
		db.execSQL("DROP TABLE IF EXISTS " + PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE);
		String DATABASE_CREATE_SQL = "CREATE TABLE " + PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE
    		    + " (" + PowerSaverDAO.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    		    + PowerSaverDAO.KEY_CATEGORY_BELONG + " TEXT NOT NULL, " 
    		    + PowerSaverDAO.KEY_APP_UID + " INTEGER, "
    		    + PowerSaverDAO.KEY_MILLI_AMPS + " TEXT NOT NULL, "
    		    + PowerSaverDAO.KEY_CAPACITY + " TEXT NOT NULL, "
    		    + PowerSaverDAO.KEY_COMPUTED_DRAIN + " TEXT NOT NULL, "
			    + PowerSaverDAO.KEY_ACTUAL_DRAIN_MIN + " TEXT NOT NULL, "
			    + PowerSaverDAO.KEY_ACTUAL_DRAIN_MAX + " TEXT NOT NULL)";
		db.execSQL(DATABASE_CREATE_SQL);
	}

    // Method to recreate an empty old table when the current table has data
    public void backupTable(){
		// The old table is replaced only when the current table has rows, so an empty current
		// table leaves earlier old rows in place. No rows are copied here; insertOld is the method
		// that writes into the old table.
		if (tableExists(PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE)) {
			Cursor cursor = queryData();
			if (cursor != null) {
				if (cursor.getCount() != 0) {
					
					// delete the old table
					db.execSQL("DROP TABLE IF EXISTS "
						+ PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE_OLD);
					String DATABASE_CREATE_SQL = "CREATE TABLE "
						+ PowerSaverDBHelper.TABLE_POWER_SAVER_TABLE_OLD
						+ " ("
						+ PowerSaverDAO.KEY_ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ PowerSaverDAO.KEY_CATEGORY_BELONG
						+ " TEXT NOT NULL, "
						+ PowerSaverDAO.KEY_APP_UID
						+ " INTEGER, "
						+ PowerSaverDAO.KEY_MILLI_AMPS
						+ " TEXT NOT NULL, "
						+ PowerSaverDAO.KEY_CAPACITY
						+ " TEXT NOT NULL, "
						+ PowerSaverDAO.KEY_COMPUTED_DRAIN
						+ " TEXT NOT NULL, "
						+ PowerSaverDAO.KEY_ACTUAL_DRAIN_MIN
						+ " TEXT NOT NULL, "
						+ PowerSaverDAO.KEY_ACTUAL_DRAIN_MAX
						+ " TEXT NOT NULL)";
					db.execSQL(DATABASE_CREATE_SQL);
				}
				// The cursor is closed whether or not the old table was rebuilt.
				cursor.close();
			}
		} 		
	}

    // get cpu turbo mode row count
    public int getCpuTurboModeCount() {
        int count = 0;
        // COUNT(*) always returns exactly one row, so moveToNext succeeds whenever the table
        // exists.
        String countQuery = "SELECT COUNT(*) FROM " + PowerSaverDBHelper.TABLE_CPU_TURBE_MODE_TABLE;
        Cursor cursor = db.rawQuery(countQuery, null);
        if(cursor != null){
	        if(cursor.moveToNext()){
	            count= cursor.getInt(0);
	        }
	        cursor.close();
        } 
        
        return count;
    }

    // get cpu turbo mode
    public int getCpuTurboMode() {
    	// Balanced (1) is returned while no mode has ever been saved.
    	int mode = PowerSaverDBHelper.CPU_TURBO_BALANCED_MODE;
    	if(getCpuTurboModeCount()==0){
    		return mode;
    	}
    	else{
    		Cursor c=db.query(true, PowerSaverDBHelper.TABLE_CPU_TURBE_MODE_TABLE, new String[]{PowerSaverDBHelper.KEY_ID,PowerSaverDBHelper.KEY_CPU_TURBO_MODE}, "_id=1", null, null, null, null, null);
        	if (c != null) {
	            c.moveToFirst();
	            // Column 1 is the mode because the projection lists _id first.
	            mode = c.getInt(1);
	            c.close();
	        }
	    }
        return mode;
    }

}
