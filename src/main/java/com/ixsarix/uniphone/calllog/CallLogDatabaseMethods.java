/*
 * Runs static queries against the call_log table through the shared CallLogDatabaseHelper, with
 * the UniPhoneService instance as context. Two lookups return the number of the newest outgoing
 * call and the newest missed caller, each returning null when no row matches. updateEndTime writes
 * a finished call's duration back into its row. Every method closes its cursor and the database
 * before returning.
 */
package com.ixsarix.uniphone.calllog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.wrappers.CcallLogItem;

public class CallLogDatabaseMethods {

    private static String LOG_TAG = "CallLogDatabaseMethods";

    public static String getLastDialedNumber() {

        String lastDialedNumber = null;

        // Sorting by date descending with LIMIT 1 returns only the newest outgoing row.
        String sqlString = "SELECT * FROM " + "call_log" +
                            " WHERE " + "calltype" + "='" + CallLogTable.CALL_LOG_TYPE_OUTGOING + "'" +
                            " ORDER BY " + "date" + " DESC LIMIT 1";

        CallLogDatabaseHelper helper = CallLogDatabaseHelper.getInstance(UniPhoneService.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlString, null);
        // With no outgoing calls the cursor is empty, and null is returned.
        if (cursor.moveToNext() ) {
            int nameIndex = cursor.getColumnIndex("number");
            lastDialedNumber = cursor.getString(nameIndex);
        }

        cursor.close();
        db.close();
        return lastDialedNumber;
    }

    public static String getLastMissedCall() {

        String caller = null;

        String sqlString = "SELECT * FROM " + "call_log" +
                            " WHERE " + "calltype" + "='" + CallLogTable.CALL_LOG_TYPE_MISSED + "'"
                            + " ORDER BY " + "date" + " DESC LIMIT 1";

        CallLogDatabaseHelper helper = CallLogDatabaseHelper.getInstance(UniPhoneService.getInstance());

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlString, null);
        if(cursor.moveToNext() ) {

            // First try for name (might be missing)
            int nameIndex = cursor.getColumnIndex("name");
            String name = cursor.getString(nameIndex);
            if (name != null && name.length() > 0) {
                caller = name;
            } else {
                int numberIndex = cursor.getColumnIndex("number");
                String number = cursor.getString(numberIndex);
                caller = number;
            }
        }

        cursor.close();
        db.close();
        return caller;
    }

    // Update end time for call log item, timestamps identifies call item.
    public static void updateEndTime(long laCallLogTime, CcallLogItem aCallLogItemPtr) {
        UniPhoneLog.d(LOG_TAG, "Updating end time for name: " + aCallLogItemPtr.getName() + " with Number: " + aCallLogItemPtr.getNumber());
        // The duration is the given time minus the item's start time, so both must be in the same
        // unit.
        long duration = laCallLogTime - aCallLogItemPtr.getStartTime();

        // All rows for the number are scanned, newest first, because the start timestamp and not
        // the number identifies the call.
        String sqlString = "SELECT * FROM " + "call_log" + " WHERE " + "number" + "=?" + " ORDER BY " + "date" + " DESC";
        CallLogDatabaseHelper helper = CallLogDatabaseHelper.getInstance(UniPhoneService.getInstance());

        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlString, new String[] { String.valueOf(aCallLogItemPtr.getNumber()) });

        boolean continueSearch = true;
        while(cursor != null && cursor.moveToNext() && continueSearch) {

            int dateIndex = cursor.getColumnIndex("date");
            long date = cursor.getLong(dateIndex);

            // Rows store the date as the item's start time multiplied by 1000. Only an exact match
            // is updated, and the scan stops at the first one.
            if(date == aCallLogItemPtr.getStartTime() * 1000L) {
                continueSearch = false;

                int updateIndex = cursor.getColumnIndex("_id");
                String id = cursor.getString(updateIndex);

                ContentValues cv = new ContentValues();
                cv.put("duration", duration);
                // SQLite column names are case-insensitive, so "_ID" matches the "_id" column read
                // above.
                db.update("call_log", cv, "_ID=" + id, null);
            }
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        db.close();
    }
}
