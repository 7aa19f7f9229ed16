/*
 * Opens and creates the call-log SQLite database through one shared helper instance. Table
 * creation and upgrades are passed to CallLogTable, and clearDatabase empties the call_log table.
 */
package com.ixsarix.uniphone.calllog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsarix.uniphone.UniPhoneLog;

public class CallLogDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "callLog.db";
    private static final int DATABASE_VERSION = 1;

    private static CallLogDatabaseHelper 	mInstance = null;

    /**
     * Lazily creates the single instance with the application context, so the helper never holds a
     * caller's activity. Later calls ignore their context argument.
     */
    public static CallLogDatabaseHelper getInstance(Context aContext) {
        if(mInstance == null) {
            mInstance = new CallLogDatabaseHelper(aContext.getApplicationContext());
        }
        return mInstance;
    }

    private CallLogDatabaseHelper(Context aContext) {
        super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase aDb) {
        UniPhoneLog.d("CallLogDatabase", "onCreate");
        CallLogTable.onCreate(aDb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase aDb, int naOldVersion, int naNewVersion) {
        UniPhoneLog.d("CallLogDatabase", "onUpgrade");
        CallLogTable.onUpgrade(aDb, naOldVersion, naNewVersion);
    }

    public void clearDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where-clause deletes every row. The database is closed afterwards, so the next
        // getReadableDatabase or getWritableDatabase call reopens it.
        db.delete("call_log", null, null);
        db.close();
    }
}
