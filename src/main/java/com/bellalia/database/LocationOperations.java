/*
 * Turns AppLocation fixes into rows of the locations table and back, and removes them either all
 * at once or up to a timestamp cutoff. createTable supplies the schema, and the constructor binds
 * the shared connection that every other method uses. Because deleteAllLocations(timestamp)
 * removes rows at or before the cutoff, passing the newest timestamp returned by getAllLocations
 * clears exactly the rows read so far.
 */
package com.bellalia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.bellalia.model.AppLocation;
import com.bellalia.utility.Log;

import java.util.ArrayList;

/**
 * One SQLite table of location fixes keyed by timestamp. All instances share one static
 * connection, and the latest constructor call closes it and opens the next one.
 */
public class LocationOperations
{
	public final  String TAG = "LocationOperations";
	private static final String COL_TIMESTAMP = "timestamp";
	private static final String COL_LATITUDE = "latitude";
	private static final String COL_LONGITUDE = "longitude";
	private static final String COL_IS_MOCK = "is_mock";
	private static final String COL_ACCURACY = "accuracy";
	private static final String COL_IS_HIGH_ACCURACY = "is_high_accuracy";
	private static final String COL_SPEED = "speed";
	private static final String COL_ALTITUDE = "altitude";
	private static final String COL_INTERNET_AVAILABLE = "is_internet_available";
	private static final String COL_BATTERY_LEVEL = "battery_level";
	public static final String TABLE_NAME = "locations";
	
	private static SQLiteDatabase database;
	
	/**
	 * The column order here fixes the indexes 0 to 9 that getAllLocations reads, so a new column
	 * must be added here and read at the matching index.
	 */
	private static String[] projection = { 
		COL_TIMESTAMP, 
		COL_LATITUDE, 
		COL_LONGITUDE, 
		COL_IS_MOCK, 
		COL_ACCURACY, 
		COL_IS_HIGH_ACCURACY, 
		COL_SPEED, 
		COL_ALTITUDE,
		COL_INTERNET_AVAILABLE,
		COL_BATTERY_LEVEL
	};
	
    /**
     * Must run before any instance method is called, because the static connection stays null
     * until the first construction.
     */
    public LocationOperations(Context context) {
        if (database != null) database.close();
        database = new DatabaseHelper(context).getWritableDatabase();
    }

	/**
	 * Returns the CREATE TABLE statement for the helper to run. The timestamp is the primary key,
	 * so two fixes with the same timestamp cannot both be stored, and booleans are kept as INT 0
	 * or 1.
	 */
	public static String createTable()
	{
		return
			"CREATE TABLE " + TABLE_NAME + " (" +
				COL_TIMESTAMP + " INT8 PRIMARY KEY, " +
				COL_LATITUDE + " REAL, " +
				COL_LONGITUDE + " REAL, " +
				COL_IS_MOCK + " INT," + 
				COL_ACCURACY + " REAL," +
				COL_IS_HIGH_ACCURACY + " INT," +
				COL_SPEED + " REAL," +
				COL_ALTITUDE + " REAL," +
				COL_INTERNET_AVAILABLE + " INT," + 
				COL_BATTERY_LEVEL + " INT" +
			")";
	}

	/**
	 * Logs the fix as JSON, maps each field to its column and inserts the row. It returns the new
	 * row id, or -1 when SQLite rejects the insert, as with a repeated timestamp.
	 */
	public long saveLocation(AppLocation location) {
		Log.e(TAG, "Saving Location: " + new Gson().toJson(location));
		
		ContentValues values = new ContentValues();
		values.put(COL_TIMESTAMP, location.getTimestamp());
		values.put(COL_LATITUDE, location.getLatitude());
		values.put(COL_LONGITUDE, location.getLongitude());
		values.put(COL_IS_MOCK, location.isMock() ? 1 : 0);
		values.put(COL_ACCURACY, location.getAccuracy());
		values.put(COL_IS_HIGH_ACCURACY, location.isHighAccuracy() ? 1 : 0);
		values.put(COL_SPEED, location.getSpeed());
		values.put(COL_ALTITUDE, location.getAltitude());
		values.put(COL_INTERNET_AVAILABLE, location.isInternetAvailable()? 1 : 0);
		values.put(COL_BATTERY_LEVEL, location.getBatteryLevel());

		long id = database.insert(TABLE_NAME, null, values);
		Log.e(TAG, "Location Inserted: " + id);

		return id;
    }
	
	public ArrayList<AppLocation> getAllLocations() {
		Cursor cursor = database.query(TABLE_NAME, projection, null, null, null, null, null);

		ArrayList<AppLocation> locationsList = new ArrayList<>();
		// On an empty table the cursor already reports isAfterLast after moveToFirst, so the loop
		// never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AppLocation location = new AppLocation();
			location.setTimestamp(cursor.getLong(0));
			location.setLatitude(cursor.getDouble(1));
			location.setLongitude(cursor.getDouble(2));
			// Only 1 reads as true, which matches the 1 or 0 that saveLocation writes.
			location.setIsMock(cursor.getInt(3) == 1);
			location.setAccuracy(cursor.getFloat(4));
			location.setIsHighAccuracy(cursor.getInt(5) == 1);
			location.setSpeed(cursor.getFloat(6));
			location.setAltitude(cursor.getDouble(7));
			location.setIsInternetAvailable(cursor.getInt(8) == 1);
			location.setBatteryLevel(cursor.getInt(9));
			locationsList.add(location);
			cursor.moveToNext();
		}
		cursor.close();
		return locationsList;
	}
	
	/**
	 * Empties the table without a WHERE clause and, unlike the overload below, reports no count.
	 */
	public void deleteAllLocations() {
		database.execSQL("DELETE FROM " + TABLE_NAME);
	}
	
	public int deleteAllLocations(long timestamp) {
		// Removes every row whose timestamp is at or before the cutoff. With a cutoff of 1000,
		// rows at 999 and 1000 go and a row at 1001 stays; the number removed is returned.
		int deleted = database.delete(TABLE_NAME, COL_TIMESTAMP + "<=" + timestamp, null);
		Log.e(TAG, "Locations Deleted: " + deleted);

		return deleted;
    }
}
