/*
 * Shows the stored call log from the call_log table in one of three lists, and lets the user dial
 * a number from it or return that number. onResume() opens the writable database and rebuilds the
 * list for m_currentState, and onPause() closes it again, so every query runs between those two
 * calls. The title views switch the mode and rebuild the list; each list query feeds
 * getCallLogList(), which folds rows into CallLogItem entries for the adapter. Opening the
 * activity also resets the missed-call count and its notification, and the clear dialog deletes
 * every row.
 */
package com.ixsarix.uniphone.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.NotificationUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.CcallInfoManager;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity for displaying call log 
 */
public class CallLogActivity extends ListActivity {

    private static final String LOG_TAG = "CallLogActivity";
    
    /**
     * List modes kept in m_currentState; reloadCallsList() treats any value other than the missed
     * or top mode as all calls.
     */
    private static final int STATE_ALL_CALLS     = 0;
    private static final int STATE_MISSED_CALLS  = 1;
    private static final int STATE_TOP_CALLS  = 2;
    
    /**
     * Id passed to showDialog() and matched in onCreateDialog().
     */
    private static final int CLEAR_CALL_LOG_DIALOG_ID = 47;
    
    /**
     * Extra key under which a tapped number is returned to the caller in the non-tabbed UI.
     */
    public static String CALLLOG_RESPONSE_NUMBER = "phoneNumber";

    // The database for the call log
    private SQLiteDatabase m_database;
    
    // The list adapter
    private CallLogAdapter m_adapter;
    
    // The database helper
    private CallLogDatabaseHelper dbHelper;
    
    // The current list state
    private int m_currentState = STATE_ALL_CALLS;
    
    /**
     * Each list mode has a tappable title and a selected-state view. The set*List methods hide the
     * title and show the selected view for the active mode, and do the reverse for the other two.
     */
    private View m_AllCallsTitle;
    private View m_MissedCallsTitle;
    private View m_TopCallsTitle;
    
    private View m_AllCallsSelected;
    private View m_MissedCallsSelected;
    private View m_TopCallsSelected;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
               
        // Both layouts must contain all six title and selected view ids, since initializeViews()
        // and the set*List methods use each of them.
        if(FeatureManager.isTabUi())
            setContentView(R.layout.call_log_activity_tabbed);
        else 
            setContentView(R.layout.call_log_activity);
        initializeViews();
    }

    /** 
     * Reloads the list, call in at changes to the database
     */
    protected void reloadCallsList() {
        // Queries the database again, so it only works while m_database is open, between
        // onResume() and onPause().
        switch (m_currentState) {
        case STATE_MISSED_CALLS:
            setMissedCallsList();
            break;
        case STATE_TOP_CALLS:
            setTop10CallsList();
            break;
        default:
            setAllCallsList();
            break;
        }
    }
    
    /**
     * Only records the mode; the list changes when reloadCallsList() runs next.
     */
    protected void setCurrentState(int aCurrentState) {
        m_currentState = aCurrentState;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void initializeViews() {
        m_AllCallsTitle = findViewById(R.id.btn_call_log_all_calls);
        m_MissedCallsTitle = findViewById(R.id.btn_call_log_missed_calls);
        m_TopCallsTitle = findViewById(R.id.btn_call_log_top_calls);

        m_AllCallsSelected = findViewById(R.id.btn_call_log_all_calls_selected);
        m_MissedCallsSelected = findViewById(R.id.btn_call_log_missed_calls_selected);
        m_TopCallsSelected = findViewById(R.id.btn_call_log_top_calls_selected);
        
        // Each title tap sets the mode and rebuilds the list at once.
        m_AllCallsTitle.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                setCurrentState(STATE_ALL_CALLS);
                reloadCallsList();
            }
        });
        
        m_MissedCallsTitle.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                setCurrentState(STATE_MISSED_CALLS);
                reloadCallsList();
            }
        });
        
        m_TopCallsTitle.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                setCurrentState(STATE_TOP_CALLS);
                reloadCallsList();
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.calllog_menu, aMenu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        // Handle item selection
        switch (aMenuItem.getItemId()) {
        case R.id.menu_calllog_clear:
            clearCallLog();
            return true;
        
        // Any other item is also reported as handled.
        default:
            return true;
        }
    }
    
    private void clearCallLog() {
        
        // The activity builds the dialog once in onCreateDialog() and reuses it on later calls.
        showDialog(CLEAR_CALL_LOG_DIALOG_ID);
    }
    
    /**
     * Any id other than the clear dialog is left to the base class.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case CLEAR_CALL_LOG_DIALOG_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_clear_title);
            builder.setMessage(R.string.dialog_clear_message);
            // Not cancellable, so the dialog closes only through Yes or No.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The null where clause deletes every row of call_log, not only the rows shown
                    // in the current mode. The adapter is cleared to match, without a new query.
                    m_database.delete("call_log", null, null);
                    m_adapter.clear();
                    setEmptyBackground();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            
            
            
            dialog = builder.create();
            break;
        default:
            dialog =  super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /*
     *  (non-Javadoc) * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Tells VisibilityHandler that the call log is visible between onStart() and onStop().
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CALL_LOG_ACTIVITY, true);
    }

    /*
     *  (non-Javadoc) * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CALL_LOG_ACTIVITY, false);
    }

    private void setAllCallsList() {
        UniPhoneLog.e(LOG_TAG, "getCursor");
        // Takes the newest 100 rows. getCallLogList() may merge some of them, so the list can show
        // fewer entries.
        Cursor cursor = m_database.rawQuery("select * from call_log ORDER BY date DESC LIMIT 100", null);
        if (cursor == null) {
            UniPhoneLog.e(LOG_TAG, "Cursor is NULL");
        }
        m_adapter = new CallLogAdapter(this, getCallLogList(cursor));
        // The cursor can be closed here because getCallLogList() has already copied every value it
        // needs into items.
        cursor.close();
        m_AllCallsTitle.setVisibility(View.GONE);
        m_AllCallsSelected.setVisibility(View.VISIBLE);
        m_MissedCallsTitle.setVisibility(View.VISIBLE);
        m_MissedCallsSelected.setVisibility(View.GONE);
        m_TopCallsTitle.setVisibility(View.VISIBLE);
        m_TopCallsSelected.setVisibility(View.GONE);
        setListAdapter(m_adapter);
    }
    
    private void setMissedCallsList() {
        UniPhoneLog.e(LOG_TAG, "getCursor");
        // Same as the full list, but only rows whose calltype is '1'.
        Cursor cursor = m_database.rawQuery("select * from call_log WHERE calltype='1' ORDER BY date DESC LIMIT 100", null);
        if (cursor == null) {
            UniPhoneLog.e(LOG_TAG, "Cursor is NULL");
        }
        m_adapter = new CallLogAdapter(this, getCallLogList(cursor));
        cursor.close();
        m_AllCallsTitle.setVisibility(View.VISIBLE);
        m_AllCallsSelected.setVisibility(View.GONE);
        m_MissedCallsTitle.setVisibility(View.GONE);
        m_MissedCallsSelected.setVisibility(View.VISIBLE);
        m_TopCallsTitle.setVisibility(View.VISIBLE);
        m_TopCallsSelected.setVisibility(View.GONE);
        setListAdapter(m_adapter);
    }
    
    private void setTop10CallsList() {
        UniPhoneLog.e(LOG_TAG, "getCursor");
        // Counts rows per number among those with calltype '2' and keeps the 10 numbers with the
        // most rows. The other columns come from one row of each group, so getCallLogList() sees
        // at most one row per number.
        String s = "select *, COUNT(*) as \"calls\" FROM call_log WHERE calltype='2' GROUP BY number "
                + "ORDER BY calls DESC LIMIT 10";
        Cursor cursor = m_database.rawQuery(s, null);
        m_adapter = new CallLogAdapter(this, getCallLogList(cursor));
        cursor.close();
        m_AllCallsTitle.setVisibility(View.VISIBLE);
        m_AllCallsSelected.setVisibility(View.GONE);
        m_MissedCallsTitle.setVisibility(View.VISIBLE);
        m_MissedCallsSelected.setVisibility(View.GONE);
        m_TopCallsTitle.setVisibility(View.GONE);
        m_TopCallsSelected.setVisibility(View.VISIBLE);
        setListAdapter(m_adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter built by the last reload, so it matches the list on
        // screen.
        String number = m_adapter.getItem(position).getNumber();
        // Empty numbers and the value -1 are neither dialled nor returned.
        if(number.length() > 0 && !number.equals("-1")) {
            // The tabbed UI dials directly, using the contact name looked up for the number.
            // Otherwise the number goes back to the activity that started this one, and this one
            // finishes.
            if(FeatureManager.isTabUi()) {
                Contact contact = Ccontacts.getContact(number);
                Cphone.dialCallIfReady(CallLogActivity.this, number, contact.getName(), contact.getNameType(), false);
            }
            else {
                Intent resultData = new Intent();
                resultData.putExtra(CALLLOG_RESPONSE_NUMBER, number);
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
    }
    
    
    /**
     * Returns a list of CallLog Entries from the input cursor
     * An entry per day per call type is added, e.g only one dialled call per
     * day per contact, only one missed call per day per contact and so one.
     * 
     * @param aCursor Cursor The cursor containing the call log entries
     */
    List<CallLogItem> getCallLogList(Cursor aCursor) {
        // The cursor must not be null
        if (aCursor == null)  {
            // A null cursor ends the build with an exception instead of an empty list.
            UniPhoneLog.e(LOG_TAG, "Error, Call log cursor is NULL");
            throw new NullPointerException("Call log cursor is NULL");
        }
        
        // Create list of entries
        List<CallLogItem> list = new ArrayList<CallLogItem>();
        
        // For each row in the cursor
        while (aCursor.moveToNext()) {
            
            // Stays true unless an existing item has the same number, call type and calendar day.
            boolean createNewEntry = true;
            
            // First, check if there is already a call to that number from the same day, same type
            String phoneNumber = aCursor.getString(aCursor.getColumnIndex("number"));
            if (phoneNumber == null) {
                UniPhoneLog.e(LOG_TAG, "PhoneNumber is NULL, error");
            }
            UniPhoneLog.d(LOG_TAG, "Processing number: " + phoneNumber);
            // For each item in the list, check if there is already an matching item for the number
            for (CallLogItem item : list) {
                
                // First check phone numbers match
                if (phoneNumber.equals(item.getNumber())) {
                    // Then check call type
                    int callType = aCursor.getInt(aCursor.getColumnIndex("calltype"));
                    if (callType == item.getCallType()) {
                        // Finally check for same date
                        Date newDate = new Date(aCursor.getLong(aCursor.getColumnIndex("date")));
                        Date itemDate = new Date(item.getDate());
                        // Compares the local year, month and day of month. So calls at 09:00 and
                        // 17:00 on one day merge, while a call at 23:59 and one at 00:01 the next
                        // day stay separate entries.
                        if ((newDate.getYear() == itemDate.getYear()) && (newDate.getMonth() == itemDate.getMonth())
                                && (newDate.getDate() == itemDate.getDate())) {
                            // All matches up, don't create a new entry
                            createNewEntry = false;
                            // Adds this row's time and duration to the existing item. The loop
                            // stops at the first match, so a row never joins two items.
                            item.addCall(aCursor.getLong(aCursor.getColumnIndex("date")), aCursor.getLong(aCursor
                                    .getColumnIndex("duration")));
                            break;
                        }
                    }
                }
            }
            
            // If a new entry is to be created
            if (createNewEntry) {
                
                // Call the constructor that sets the date and call type also
               CallLogItem item = new CallLogItem(phoneNumber, aCursor.getLong(aCursor.getColumnIndex("date")), 
                   aCursor.getLong(aCursor.getColumnIndex("duration")));
                         
                // Set date and call type
                item.setDate(aCursor.getLong(aCursor.getColumnIndex("date")));
                item.setCallType(aCursor.getInt(aCursor.getColumnIndex("calltype")));
                item.setDuration(aCursor.getLong(aCursor.getColumnIndex("duration")));
                
                // Add the new entry to the list
                list.add(item);
            }
        }
        
        // Items keep the order in which their first row arrived. For the all and missed queries
        // that order is newest first, so each item is stamped with its latest call of that day.
        return list;
    }
    
   
    /*
     *  (non-Javadoc) * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        setEmptyBackground();
        // The helper and database are fetched again on each resume because onPause() closes the
        // database.
        dbHelper = CallLogDatabaseHelper.getInstance(this);
        if (dbHelper != null) {
            m_database = dbHelper.getWritableDatabase();
            if (m_database != null) {            
                // Rebuilds the list for the mode kept from before the pause, so the selected mode
                // survives leaving and returning.
                reloadCallsList();
                m_adapter.notifyDataSetChanged();
                
                // Clear notification for amount of missed calls.
                if(UniPhoneService.getInstance() != null) {
                    // Only done when the service instance exists, since the notification is
                    // cancelled through it.
                    CcallInfoManager.clearNrOfMissedCalls();
                    NotificationUtilities.cancelNotification(UniPhoneService.getInstance(), UiUtilities.MISSED_CALLS_NOTIFICATION_ID);
                }
            } else {
                UniPhoneLog.e(LOG_TAG, "Database is NULL");
            }
        } else {
            UniPhoneLog.e(LOG_TAG, "DB helper is NULL");
        }
    }

    /*
     *  (non-Javadoc) * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Closing here pairs with reopening in onResume(); no query may run while the activity is
        // paused.
        super.onPause();
        setEmptyBackground();
        m_adapter.notifyDataSetChanged();
        m_database.close();
    }

    private void setEmptyBackground() {
        // Called on resume, on pause and after clearing, and each time resets the list background
        // to transparent.
        getListView().setBackgroundResource(android.R.color.transparent);
    }
}
