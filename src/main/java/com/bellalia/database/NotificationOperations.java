/*
 * Maps AppNotification objects to rows of the app_notifications table and back, and deletes rows
 * by job id or all at once. createTable gives the schema, and the constructor sets the shared
 * connection that saveNotification, getAllNotifications and both deletes run on. Several fields
 * are stored in INT columns and come back through String.valueOf, so the model sees text such as
 * "3" for a stored 3.
 */
package com.bellalia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bellalia.model.AppNotification;

import java.util.ArrayList;

/**
 * Stores app notifications in a local SQLite table and reads them back. All instances share one
 * static connection, and the newest constructor call closes it and opens the next one.
 */
public class NotificationOperations {

    public static final String TABLE_NAME = "app_notifications";

    private static final String COL_ID = "id";
    private static final String COL_JOB_TYPE = "job_type";
    private static final String COL_START_TIME = "col_start_time";
    private static final String COL_FLAG = "col_flag";
    private static final String COL_JOB_ID = "col_job_id";
    private static final String COL_START_ADDRESS = "col_start_address";
    private static final String COL_ACCEPT_BUTTON = "col_accept_button";
    private static final String COL_END_TIME = "col_end_time";
    private static final String COL_END_ADDRESS = "col_end_address";
    private static final String COL_MESSAGE = "col_message";
    private static final String COL_CUSTOMER_NAME = "col_cust_name";
    private static final String COL_DATE = "col_d";
    private static final String COL_ARRIVED_AT = "col_arrived_at";
    private static final String COL_IS_AVAILABLE = "col_is_available";
    private static final String COL_TIMER = "col_timer";
    private static final String COL_ADDITIONAL_FIELDS = "col_additional_fields";

    private static SQLiteDatabase database;

    /**
     * This order sets the cursor indexes 0 to 15 used in getAllNotifications, with index 0 being
     * the id column, so a new column needs a matching index there.
     */
    private static String[] projection = {
            COL_ID, COL_JOB_TYPE, COL_START_TIME, COL_FLAG, COL_JOB_ID,
            COL_START_ADDRESS, COL_ACCEPT_BUTTON, COL_END_TIME, COL_END_ADDRESS,
            COL_MESSAGE, COL_CUSTOMER_NAME, COL_DATE, COL_ARRIVED_AT, COL_IS_AVAILABLE,
            COL_TIMER, COL_ADDITIONAL_FIELDS
    };

    public NotificationOperations(Context context) {
        if (database != null) database.close();
        database = new DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Returns the CREATE TABLE statement for the helper. Job type, flag, job id, accept button and
     * timer are declared INT, and the rest are TEXT, including is_available.
     */
    public static String createTable() {
        return "CREATE TABLE " + TABLE_NAME + " (" +
                COL_ID + " INT AUTO_INCREMENT PRIMARY KEY, " +
                COL_JOB_TYPE + " INT, " +
                COL_START_TIME + " TEXT, " +
                COL_FLAG + " INT, " +
                COL_JOB_ID + " INT, " +
                COL_START_ADDRESS + " TEXT, " +
                COL_ACCEPT_BUTTON + " INT, " +
                COL_END_TIME + " TEXT, " +
                COL_END_ADDRESS + " TEXT, " +
                COL_MESSAGE + " TEXT, " +
                COL_CUSTOMER_NAME + " TEXT, " +
                COL_DATE + " TEXT, " +
                COL_ARRIVED_AT + " TEXT, " +
                COL_IS_AVAILABLE + " TEXT, " +
                COL_TIMER + " INT, " +
                COL_ADDITIONAL_FIELDS + " TEXT" +
                " )";
    }

    /**
     * Copies each field except the id into ContentValues and leaves that column to the database.
     * The job type is stored as the value field of the object that getJob_type returns.
     */
    public long saveNotification(AppNotification appNotification) {
        ContentValues values = new ContentValues();
        values.put(COL_JOB_TYPE, appNotification.getJob_type().value);
        values.put(COL_START_TIME, appNotification.getStart_time());
        values.put(COL_FLAG, appNotification.getFlag());
        values.put(COL_JOB_ID, appNotification.getJob_id());
        values.put(COL_START_ADDRESS, appNotification.getStart_address());
        values.put(COL_ACCEPT_BUTTON, appNotification.getAccept_button());
        values.put(COL_END_TIME, appNotification.getEnd_time());
        values.put(COL_END_ADDRESS, appNotification.getEnd_address());
        values.put(COL_MESSAGE, appNotification.getMessage());
        values.put(COL_CUSTOMER_NAME, appNotification.getCust_name());
        values.put(COL_DATE, appNotification.getDate());
        values.put(COL_ARRIVED_AT, appNotification.getArrived_at());
        values.put(COL_IS_AVAILABLE, appNotification.getIs_available());
        values.put(COL_TIMER, appNotification.getTimer());
        values.put(COL_ADDITIONAL_FIELDS, appNotification.getAdditionalFields());

        // Returns the new row id, or -1 if the insert fails. The connection is left open
        // afterwards.
        return database.insert(TABLE_NAME, null, values);
    }

    public ArrayList<AppNotification> getAllNotifications() {
        Cursor cursor = database.query(TABLE_NAME, projection, null, null, null, null, null);

        ArrayList<AppNotification> upcomingJobsList = new ArrayList<>();
        // On an empty table the loop body never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AppNotification appNotification = new AppNotification();

            // The INT column is read with getInt and turned back into text, so a stored 2 reaches
            // the setter as the string "2".
            appNotification.setJob_type(String.valueOf(cursor.getInt(1)));
            appNotification.setStart_time(cursor.getString(2));
            appNotification.setFlag(String.valueOf(cursor.getInt(3)));
            appNotification.setJob_id(cursor.getInt(4));
            appNotification.setStart_address(cursor.getString(5));
            appNotification.setAccept_button(String.valueOf(cursor.getInt(6)));
            appNotification.setEnd_time(cursor.getString(7));
            appNotification.setEnd_address(cursor.getString(8));
            appNotification.setMessage(cursor.getString(9));
            appNotification.setCust_name(cursor.getString(10));
            // The date column is read into the timestamp property, so a value saved from getDate
            // comes back through setTimeStamp.
            appNotification.setTimeStamp(cursor.getString(11));
            appNotification.setArrived_at(cursor.getString(12));
            // This TEXT column is read through getInt, so SQLite converts a stored "1" to 1, and
            // the setter receives the string "1".
            appNotification.setIs_available(String.valueOf(cursor.getInt(13)));
            appNotification.setTimer(String.valueOf(cursor.getInt(14)));
            // Index 0, the id, is not copied into the model, so the objects returned do not carry
            // their row id.
            appNotification.setAdditionalFields(cursor.getString(15));

            upcomingJobsList.add(appNotification);
            cursor.moveToNext();
        }
        cursor.close();
        return upcomingJobsList;
    }

    /**
     * A null job id is ignored. Otherwise every row with that job id is removed through a bound
     * argument, and the number removed is not returned.
     */
    public void deleteNotifications(String jobId) {
        if (jobId != null) {
            database.delete(TABLE_NAME, COL_JOB_ID + "=?", new String[]{jobId});
        }
    }

    /**
     * Clears the whole table, regardless of job id.
     */
    public void deleteAllNotifications() {
        database.execSQL("DELETE FROM " + TABLE_NAME);
    }
}
