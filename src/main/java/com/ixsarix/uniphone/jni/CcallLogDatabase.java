/*
 * Adds call log entries, removes the latest matching entry and updates end times. Each of these
 * goes either to the app's own SQLite table call_log or to the Android system call log provider,
 * depending on FeatureManager.useInternalCallLog(). Entries are stored with the start time
 * converted from seconds to milliseconds and with an empty number replaced by
 * WITHHELD_NUMBER_STRING. Later lookups depend on both of these rules: updateEndTimeNativeCallLog
 * finds a row by that number and that millisecond date. The class holds only constants; all state
 * lives in the databases.
 */
package com.ixsarix.uniphone.jni;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.text.format.Time;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.calllog.CallLogDatabaseMethods;
import com.ixsarix.uniphone.calllog.CallLogTable;
import com.ixsarix.uniphone.wrappers.CcallLogItem;

public class CcallLogDatabase
{
    private final static String LOG_TAG = "CcallLogDatabase";
    
    /**
     * Stored in place of an empty number, so private calls still get a number value that later
     * searches by number can match.
     */
    private final static String WITHHELD_NUMBER_STRING = "-1";
    /**
     * Expected delete counts: removeLatestItem treats exactly one deleted row as success and zero
     * as a logged failure. More than one is logged as an error, and the scan goes on.
     */
    private final static int NO_ROWS = 0;
	private final static int ONE_ROW = 1;
	/**
	 * Values for the native provider's NEW column; only missed calls are written as new.
	 */
	private final static int IS_NEW_CALL = 1;
	private final static int IS_NOT_NEW_CALL = 0;
	
	
    /**
     * Logs a finished call unless its number equals the voip_test_call_number string resource, so
     * test calls reach neither call log.
     */
    public static void addItem( CcallLogItem aCallLogItem )
    {
		UniPhoneLog.d ( LOG_TAG, "Adding name: " + aCallLogItem.getName() + " with Number: " + aCallLogItem.getNumber() );
        
		if ( !UniPhoneService.getInstance().getApplicationContext().getString(R.string.voip_test_call_number).equals( aCallLogItem.getNumber() ) )
		{
	        if( FeatureManager.useInternalCallLog() )
	        {
	            addItemToInternalCallLog( aCallLogItem );
	        }
	        else
	        {
	            addItemToNativeCallLog( aCallLogItem );
	        }
		}
		
        UniPhoneLog.d( LOG_TAG, "Ending adding of call log entry" );
    }
    
    /**
     * Inserts one row into the internal call_log table. When the type is not recognised, an error
     * is logged and the row is still inserted, but without a calltype value.
     */
    private static void addItemToInternalCallLog( CcallLogItem aCallLogItem )
    {
		String number;
		if (aCallLogItem.getNumber().length() > 0)
		{
			number = aCallLogItem.getNumber();
		}
		else
		{
			number = WITHHELD_NUMBER_STRING;
		}
		String name = aCallLogItem.getName();
		long startTime = aCallLogItem.getStartTime() * 1000;  // seconds to milliseconds
		// Duration stays in the item's own time unit: start 100 and end 160 give 60. The start
		// time is converted to milliseconds, but this difference is not.
		long duration = aCallLogItem.getEndTime() - aCallLogItem.getStartTime();

		ContentValues valuesInternal = new ContentValues();
		valuesInternal.put("number", number);
		valuesInternal.put("name", name);
		valuesInternal.put("date", startTime);
		valuesInternal.put("duration", duration);

		// call log item types: 0 incoming, 1 missed, 2 outgoing
		switch( aCallLogItem.getType() )
		{
			case CcallLogItem.CALL_LOG_TYPE_INCOMMING:
    			valuesInternal.put( "calltype", CallLogTable.CALL_LOG_TYPE_INCOMING );
                break;
			case CcallLogItem.CALL_LOG_TYPE_OUTGOING:
            	valuesInternal.put( "calltype", CallLogTable.CALL_LOG_TYPE_OUTGOING );
                break;
			case CcallLogItem.CALL_LOG_TYPE_MISSED:
			    valuesInternal.put( "calltype", CallLogTable.CALL_LOG_TYPE_MISSED );
			    break;
			default:
				UniPhoneLog.e( LOG_TAG, "Help, incorrect call log state" );
                break;
		}
 			
		// A writable handle is opened for each insert and closed right after, so no connection is
		// kept between calls.
		SQLiteDatabase db = CallLogDatabaseHelper.getInstance(UniPhoneService.getInstance()).getWritableDatabase();
        long rowId = db.insert( "call_log", null, valuesInternal );
        // SQLiteDatabase.insert returns -1 on failure instead of throwing. The failure is only
        // logged and the caller is not told.
        if( rowId == -1 )
        {
        	UniPhoneLog.d ( LOG_TAG,"Failed add entry to internal Call log database" );
        }
        db.close();
    }
    
    /**
     * Inserts the entry through the system CallLog provider, using the same number, time and
     * duration rules as the internal variant. updateEndTimeNativeCallLog can then find it by
     * number and millisecond date.
     */
    private static void addItemToNativeCallLog( CcallLogItem aCallLogItem )
    {
        ContentResolver cr = UniPhoneService.getInstance().getContentResolver();

		String number;
		if (aCallLogItem.getNumber().length() > 0)
		{
			number = aCallLogItem.getNumber();
		}
		else
		{
			number = WITHHELD_NUMBER_STRING;
		}
		String name = aCallLogItem.getName();
		long startTime = aCallLogItem.getStartTime() * 1000;  // seconds to milliseconds
		long duration = aCallLogItem.getEndTime() - aCallLogItem.getStartTime();

		ContentValues valuesNative = new ContentValues();
		valuesNative.put(android.provider.CallLog.Calls.NUMBER, number);
		valuesNative.put(android.provider.CallLog.Calls.CACHED_NAME, name);
		valuesNative.put(android.provider.CallLog.Calls.DATE, startTime);
		valuesNative.put(android.provider.CallLog.Calls.DURATION, duration);

		// call log item types: 0 incoming, 1 missed, 2 outgoing
		switch( aCallLogItem.getType() )
		{
			case CcallLogItem.CALL_LOG_TYPE_INCOMMING:
				valuesNative.put(android.provider.CallLog.Calls.TYPE,android.provider.CallLog.Calls.INCOMING_TYPE);
				valuesNative.put(android.provider.CallLog.Calls.NEW, IS_NOT_NEW_CALL);
                break;
			case CcallLogItem.CALL_LOG_TYPE_OUTGOING:
            	valuesNative.put(android.provider.CallLog.Calls.TYPE,android.provider.CallLog.Calls.OUTGOING_TYPE);
            	valuesNative.put(android.provider.CallLog.Calls.NEW, IS_NOT_NEW_CALL);
                break;
			// Only missed calls are flagged as new; incoming and outgoing entries are not.
			case CcallLogItem.CALL_LOG_TYPE_MISSED:
			    valuesNative.put(android.provider.CallLog.Calls.TYPE,android.provider.CallLog.Calls.MISSED_TYPE);
			    valuesNative.put(android.provider.CallLog.Calls.NEW, IS_NEW_CALL);
			    break;
			default:
				UniPhoneLog.e ( LOG_TAG, "Help, incorrect call log state" );
                break;
		}

		// The returned row URI is not checked, so a rejected insert goes unnoticed here.
		cr.insert(CallLog.Calls.CONTENT_URI, valuesNative);
    }
    
    public static void getItems()
    {
        UniPhoneLog.e ( LOG_TAG, "getItems NOT IMPLEMENTED" );
    }
    
    public static void removeAllItems()
    {
        UniPhoneLog.e ( LOG_TAG, "removeAllItems NOT IMPLEMENTED" );
    }
    
    public static void removeInterceptedItem( String saNumber )
    {
        UniPhoneLog.e ( LOG_TAG, "removeInterceptedItem NOT IMPLEMENTED" );
        
    }
    
    public static void removeItem( CcallLogItem aCallLogItem, boolean baSameDay )
    {
        UniPhoneLog.e ( LOG_TAG, "removeItem NOT IMPLEMENTED" );   
    }
    
    /**
     * Among the newest naNrOfItemsToCheck rows, deletes the most recent entry with the given type
     * and number. Returns true only when exactly one row was removed. When the internal log is
     * enabled, the work goes to removeLatestInternalItem.
     */
    public static boolean removeLatestItem( int naCallLogItemType, String saNumber, int naNrOfItemsToCheck )
    {
	    boolean bResult;

        UniPhoneLog.d ( LOG_TAG, "removeLatestItem" );
        if( FeatureManager.useInternalCallLog() )
        {
            return removeLatestInternalItem( naCallLogItemType, saNumber, naNrOfItemsToCheck );
        }
        ContentResolver cr = UniPhoneService.getInstance().getContentResolver();
        // Appending LIMIT to the newest-first sort order caps the scan: naNrOfItemsToCheck 5 looks
        // at the five latest calls of any number.
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + naNrOfItemsToCheck;
        String[] projection = { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE };

        // Convert uniphone call type to native call log types
        int callLogType;
    	switch( naCallLogItemType )
    	{
    		case CcallLogItem.CALL_LOG_TYPE_INCOMMING:
    			callLogType = CallLog.Calls.INCOMING_TYPE;
                break;
    		case CcallLogItem.CALL_LOG_TYPE_OUTGOING:
            	callLogType = CallLog.Calls.OUTGOING_TYPE;
                break;
    		case CcallLogItem.CALL_LOG_TYPE_MISSED:
            	callLogType = CallLog.Calls.MISSED_TYPE;
            	break;
            default:
    			// Unknown types fall back to incoming, so they can only remove an incoming entry.
    			callLogType = CallLog.Calls.INCOMING_TYPE;
                break;
    	}
	    
	    bResult = false;
	    
        Cursor c = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, sortOrder);
        if( c != null )
        {
        	if( c.getCount() > NO_ROWS ) 
        	{
        		// moveToNext runs before the flag is checked, and the loop stops once a row has
        		// been deleted, so each call makes at most one successful delete.
        		while (c.moveToNext() && (!bResult))
        		{
        			String sId = c.getString( c.getColumnIndex(CallLog.Calls._ID) );
        			String sNumber = c.getString( c.getColumnIndex(CallLog.Calls.NUMBER));
        			int nType = c.getInt( c.getColumnIndex(CallLog.Calls.TYPE));
        			long lDate = c.getLong( c.getColumnIndex(CallLog.Calls.DATE));

        			// Rows with a null number never match, even when saNumber is null.
        			if( sNumber != null && sNumber.equals(saNumber) )
        			{
        				if( nType == callLogType )
        				{
        					String callTime;
        			    	int nNumberOfRowsDeleted;
        					
        			    	
        			    	// Convert call time timestamp to presentable
        			    	Time t=new Time();
        			    	// The timestamp is formatted only for the log messages below.
        			    	t.set(lDate);
        			    	callTime = t.toString();
        					
        			    	// remove call entry from the call log
        					String[] selectionArgs =  new String[1];
        					selectionArgs[0] = sId;
        		            // The delete binds the _ID read from the cursor, so only that row is
        		            // targeted while the cursor is still open.
        		            nNumberOfRowsDeleted = cr.delete( CallLog.Calls.CONTENT_URI,
        		                "_ID= ?",
        		                selectionArgs );

        	                if ( nNumberOfRowsDeleted == NO_ROWS )
        	                {
        	                	UniPhoneLog.e ( LOG_TAG, "removeLatestItem, Failed to removed entry: " + saNumber + " with timestamp: " + callTime);
        					}
        		            else
        		            {
        		            	if ( nNumberOfRowsDeleted == ONE_ROW)
        		                {
        		            		bResult = true;
        		            		UniPhoneLog.d( LOG_TAG, "removeLatestItem, Removed entry: " + saNumber + " with timestamp: " + callTime);
        		                }
        		            	else
        		            	{	
        		            		// Help, the list is corrupted
        		            		UniPhoneLog.e ( LOG_TAG, "removeLatestItem, Removed more than one entry, call log just got corrupt"); 		    		
        		            	}
        		            }
        				}
        			}
        		}
        	}
        	c.close();
        }
        else
        {
            // A null cursor is logged and the method returns false.
            UniPhoneLog.e( LOG_TAG, "removeLatestItem, call log is empty" );
        }
        
        return bResult;		
    }
    
    /**
     * Internal counterpart of removeLatestItem. It reads the newest naNrOfItemsToCheck rows by
     * date and deletes the first row whose number equals saNumber and whose calltype equals the
     * computed type. It returns true only when that delete removed one row.
     */
    private static boolean removeLatestInternalItem( int naCallLogItemType, String saNumber, int naNrOfItemsToCheck )
    {
        boolean bResult = false;
        // Internal call types are stored as given; unknown types are treated as incoming.
        int callType = ( naCallLogItemType == CcallLogItem.CALL_LOG_TYPE_MISSED || naCallLogItemType == CcallLogItem.CALL_LOG_TYPE_OUTGOING ) ? naCallLogItemType : CallLogTable.CALL_LOG_TYPE_INCOMING;
        SQLiteDatabase db = CallLogDatabaseHelper.getInstance(UniPhoneService.getInstance()).getWritableDatabase();
        // The last query argument is the SQL LIMIT, so naNrOfItemsToCheck caps how many rows are
        // compared. rowid is selected so the delete can target the exact row.
        Cursor c = db.query( "call_log", new String[] { "rowid", "number", "calltype" }, null, null, null, null, "date DESC", String.valueOf( naNrOfItemsToCheck ) );
        if( c != null )
        {
            while( !bResult && c.moveToNext() )
            {
                String sNumber = c.getString( 1 );
                // Columns are read by position in the projection: 0 is rowid, 1 is number, 2 is
                // calltype. A null calltype, as written for an unrecognised type, never matches.
                if( sNumber != null && sNumber.equals( saNumber ) && !c.isNull( 2 ) && c.getInt( 2 ) == callType )
                {
                    bResult = db.delete( "call_log", "rowid = ?", new String[] { c.getString( 0 ) } ) == ONE_ROW;
                }
            }
            c.close();
        }
        // The database is closed after the cursor, so each call opens and releases its own handle.
        db.close();
        return bResult;
    }
    
    public static void removeOldestItem()
    {
        UniPhoneLog.e ( LOG_TAG, "RemoveOldestItem is NOT IMPLEMENTED" );    
    }
    
    public static void replaceLatestNumber( String saNumber, CcallLogItem aCallLogItemPtr, int naNrOfItemsToCheck ) 
    {
        UniPhoneLog.e ( LOG_TAG, "replaceLastNumber is NOT IMPLEMENTED" );         
    }

    /**
     * Records a call's end on the entry added earlier. An empty number is first replaced in the
     * passed item itself with WITHHELD_NUMBER_STRING, the same substitute addItem stored, so the
     * lookup by number finds the row. The caller's item keeps this change afterwards.
     */
    public static void updateEndTime( long laCallLogTime, CcallLogItem aCallLogItemPtr )
    {
        UniPhoneLog.d ( LOG_TAG, "updateEndTime" );
        
        if ( aCallLogItemPtr.getNumber().length() == 0 )
        {
            // Private call set a pre-defined private number for the call log database
            aCallLogItemPtr.setNumber( WITHHELD_NUMBER_STRING );
        }
        
        if( !FeatureManager.useInternalCallLog() )
        {
            updateEndTimeNativeCallLog( laCallLogTime, aCallLogItemPtr );
        }
        else
        {
            CallLogDatabaseMethods.updateEndTime( laCallLogTime, aCallLogItemPtr );
        }
    }
    
    /**
     * Sets DURATION on the newest native entry whose number matches and whose DATE equals the
     * item's start time in milliseconds: start 1000 matches DATE 1000000. Rows with the same
     * number but another start time are skipped, and if none matches nothing is updated.
     */
    public static void updateEndTimeNativeCallLog( long laCallLogTime, CcallLogItem aCallLogItemPtr )
    {
        UniPhoneLog.d ( LOG_TAG, "Updating end time for name: " + aCallLogItemPtr.getName() + " with Number: " + aCallLogItemPtr.getNumber() );
        
        // get the duration of the call
        long duration = laCallLogTime - aCallLogItemPtr.getStartTime();

        // find the entry, which must have the same start time 
        // (the duration is 0) and the same number and it must
        // be the most recent call made
        ContentResolver cr = UniPhoneService.getInstance().getContentResolver();
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        Cursor c = cr.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.NUMBER + " = ?", new String[] {aCallLogItemPtr.getNumber() }, sortOrder);
        
        boolean continueSearch = true;
        // The loop stops after the first match. c is null-checked because the provider query may
        // return null.
        while (c != null && c.moveToNext() && continueSearch)
        {
            long date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));

            if (date == aCallLogItemPtr.getStartTime()*1000)
            {
                // we have found the entry we are looking for, abort the search
                continueSearch = false;
                
                // get the ID of the entry
                String id = c.getString(c.getColumnIndex(CallLog.Calls._ID));
                
                // set the duration of the call
                ContentValues values = new ContentValues();
                values.put(android.provider.CallLog.Calls.DURATION, duration);
                // The update is made by _ID, so only the matched row changes even when several
                // rows share the number.
                cr.update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls._ID + "=" + id, null);
            }
        }
        
        // The cursor is closed whether or not a match was found.
        if (c != null && !c.isClosed())
        {
            c.close();
        }
    }
    
    public static void updateItemType( int naCallLogItemType, CcallLogItem aCallLogItemPtr )
    {
        UniPhoneLog.e ( LOG_TAG, "updateItemType NOT IMPLEMENTED" );        
    }
}
