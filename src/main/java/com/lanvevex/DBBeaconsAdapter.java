/*
 * Wraps one SQLite table of beacon records. A private SQLiteOpenHelper creates the table at
 * version 1 and, on any upgrade, drops it and creates it again. open must be called before any
 * query or write, because mDb stays null until then. Inserts and updates build their columns
 * through the same getValues, so both write the same fields, and only the insert also sets _id.
 */
package com.lanvevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons table on Android's SQLite. A row's _id is the beacon's id.
 */
public class DBBeaconsAdapter {
	private static final String DATABASE_NAME = "beacons.db";
	private static final String TABLE = "beacons";
	private final DatabaseHelper mHelper;
	/**
	 * Null until open is called. Every query and write goes through it.
	 */
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER,"
					+ " longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change discards all stored beacon rows instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	public DBBeaconsAdapter(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	public DBBeaconsAdapter open() {
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mHelper.close();
	}

	public int disableAllBeacons() {
		ContentValues values = new ContentValues();
		// ContentValues stores the boolean, and SQLite binds it as 0 or 1 in the INTEGER column.
		values.put("enabled", false);
		// With no where clause, every row is updated. The return value is the number of rows
		// changed, for example 4 when four beacons are stored.
		return mDb.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Returns all columns ordered by _id. The caller owns the cursor and must close it.
		return mDb.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirect_url, String distance, int timeout) {
		ContentValues values = getValues(enabled, uuid, major, minor, longitude, latitude, message, redirect_url, distance, timeout);
		values.put("_id", id);
		// Returns the new row id, or -1 when the insert fails, for example when a row with this
		// _id already exists.
		return mDb.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirect_url, String distance, int timeout) {
		ContentValues values = getValues(enabled, uuid, major, minor, longitude, latitude, message, redirect_url, distance, timeout);
		// Matches the row by _id and returns 0 when no such row exists.
		return mDb.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues getValues(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirect_url, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirect_url);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
