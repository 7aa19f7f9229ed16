package com.ixsarix.uniphone.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;

import com.ixsarix.uniphone.ContentChangeListenerInterface;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.IntentUtilities;
import com.ixsarix.uniphone.NotificationContent;
import com.ixsarix.uniphone.NotificationUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.calllog.CallLogDatabaseMethods;
import com.ixsarix.uniphone.jni.CcallInfoManager;
import com.ixsarix.uniphone.platform.PlatformPreferences;

/**
 * 
 * Handles notifications for missed calls.
 * 
 * If the native call log has more unread missed calls than the VoIP stack reports,
 * the native missed call notification gets canceled (where the platform supports it).
 * 
 *
 */
public class MissedCallsNotificationHandler implements ContentChangeListenerInterface {
    
    //======================= member variables =======================//
    
    private UniPhoneService m_Service = null;
    
    //======================= Logging =======================//
    
    private static final String LOG_TAG = "MissedCallsNotificationHandler";
    
    //======================= Strings =======================//
    
    private static final String EMPTY_STRING = ""; 
    
    //======================= Missed calls db columns =======================//
    
    // these are used to index columns in result set from a missed calls database query
    private static final int MISSED_CALL_CONTACT_NAME_INDEX = 0;
    /**
     * These indexes follow the order of the projection in getNrOfMissedCallsInNativeCallLog;
     * reorder both together.
     */
    private static final int MISSED_CALL_NUMBER_INDEX = 1;
    
    //======================= Nr of missed calls =======================//
    
    private static final int NO_MISSED_CALLS = 0;
    private static final int ONE_MISSED_CALL = 1;
    
    //======================= sql =======================//
    
    private final static String SQL_EQUAL = "=";
    private final static String SQL_DESCENDING = " DESC";
    /**
     * Joined with the column names this gives e.g. "new= 1 and type=3". The trailing space keeps
     * "and" apart from the next column name.
     */
    private final static String SQL_EQUAL_TO_ONE = SQL_EQUAL + " 1 and "; // space in the end is needed, "is new" = 1 in this case
    
    // =======================  ============================ =======================//
    // =======================  PUBLIC METHODS - lib methods =======================//
    // =======================  ============================ =======================//
    
    /**
     * Cancel missed calls notification.
     */
    public void cancelMissedCallNotification() {
        
        UniPhoneLog.d(LOG_TAG, "cancel missed call notification");
        
        // clear the missed calls count in the VoIP stack
        CcallInfoManager.clearNrOfMissedCalls();
        
        // remove the notification in the status bar
        NotificationUtilities.cancelNotification(m_Service, UiUtilities.MISSED_CALLS_NOTIFICATION_ID);
        
        // Listening stops here and starts again only when a notification is next shown.
        UniPhoneService.getInstance().unregisterCallLogChangeListener(this);
    }
    
    /**
     * Set missed calls notification.
     * 
     * This method checks internal and native call log.
     */
    public void setMissedCallNotification() {
        
        int nNrOfMissedVoIPCalls = CcallInfoManager.getNrOfMissedCalls();
        
        // Nothing is shown while the stack reports zero, even if the native log has unread missed
        // calls.
        if (nNrOfMissedVoIPCalls != NO_MISSED_CALLS) {
            
            MissedCallsInfo missedCallInfo = null;
            
            if (FeatureManager.useInternalCallLog() == false) {
                // check if there are unread missed calls from native call log
                missedCallInfo = getNrOfMissedCallsInNativeCallLog();
                
                // check if we need to cancel native missed call notification
                if (missedCallInfo.getNrOfMissedCall() > nNrOfMissedVoIPCalls) {
                    // The native notification is dropped, and the notification below shows the
                    // native count, which is the larger one.
                    cancelNativeMissedCallNotification();
                } 
            } else {
                missedCallInfo = getNrOfMissedCallsInInternalCallLog();
            }
            
            createMissedCallsNotification(missedCallInfo);
        }
    }
    
    public void setService(UniPhoneService aService) {
        m_Service = aService;
    }
    
//  ============================  ==============================  ============================
//  ============================  ====   PRIVATE METHODS   ====   ============================
//  ============================  ==============================  ============================
    
    /**
     * Cancel native missed call notification.
     */
    private void cancelNativeMissedCallNotification() {
        
        // Where the platform lacks support, the native notification stays alongside this one.
        if (PlatformPreferences.isCancelNativeMissedCallNotificationSupported()) {
            m_Service.getTelephonyManager().cancelMissedCallsNotification();
        } 
    }
    
    /**
     * Content in the call-log database has changed.
     * Check the type of change.
     */
    @Override
    public void onContentChange(int naChangeType) {
        
        UniPhoneLog.d(LOG_TAG, "onContentChange");
        
        // 1 = call log change
        if (naChangeType == 1) {
            // Only change type 1, a call log change, is handled; other types are ignored.
            UniPhoneLog.d(LOG_TAG, "Call log database change");

            // The native log is queried even when the internal log is used, but its result is then
            // ignored by the check below.
            MissedCallsInfo MissedCallsInfo = getNrOfMissedCallsInNativeCallLog();

            // Once every missed call in the native log has been read, the stack count and this
            // notification are cleared too.
            if (MissedCallsInfo.getNrOfMissedCall() == NO_MISSED_CALLS && 
                FeatureManager.useInternalCallLog() == false) {
                cancelMissedCallNotification();
            } 
        }
    }
    
    /**
     * Create missed calls notification.
     * 
     * Based on info it creates the right notification string.
     * 
     * @param aMissedCallInfo
     * 
     * @see MissedCallsInfo
     */
    private void createMissedCallsNotification(MissedCallsInfo aMissedCallInfo) {
        
        // A zero count shows nothing and leaves the call log listener unregistered.
        if (aMissedCallInfo.getNrOfMissedCall() != NO_MISSED_CALLS) {
            
            // With FLAG_UPDATE_CURRENT and a fixed request code, each new notification updates one
            // shared PendingIntent instead of adding another.
            PendingIntent contentIntent = PendingIntent.getActivity( m_Service,
                                                                     0, // unused
                                                                     IntentUtilities.getCallLogIntent(),
                                                                     PendingIntent.FLAG_UPDATE_CURRENT );
            
            // Id 4 is shared with cancelMissedCallNotification; showing again replaces the
            // notification already there.
            NotificationContent notifyContent = new NotificationContent(UiUtilities.MISSED_CALLS_NOTIFICATION_ID, m_Service.getApplicationContext()); 

            notifyContent.setIntent(contentIntent);
            
            // The caller's name is used only for exactly one call with a known display name.
            // Otherwise the count is shown, e.g. 3 calls gives "3 " plus the missed calls text.
            if (aMissedCallInfo.getNrOfMissedCall() == ONE_MISSED_CALL && aMissedCallInfo.getOneMissedCallDisplayName() != null) {
                // create a notification with contact name
                notifyContent.setTitle(m_Service.getString(R.string.missed_call)); // set notification title
                notifyContent.setStatusBarMessage(m_Service.getString(R.string.missed_call_from) + " " + aMissedCallInfo.getOneMissedCallDisplayName());
                notifyContent.setExtendViewMessage(aMissedCallInfo.getOneMissedCallDisplayName());
            } else {
                // create a notification text with nr of missed calls
                notifyContent.setTitle(m_Service.getString(R.string.missed_calls)); // set notification title
                notifyContent.setStatusBarMessage(aMissedCallInfo.getNrOfMissedCall() + " "  + m_Service.getString(R.string.num_of_missed_calls));
                notifyContent.setExtendViewMessage(aMissedCallInfo.getNrOfMissedCall() + " "  + m_Service.getString(R.string.num_of_missed_calls));
            }

            notifyContent.setNumber(aMissedCallInfo.getNrOfMissedCall());
            notifyContent.setFlag(Notification.FLAG_AUTO_CANCEL);
            
            notifyContent.setIconId(R.drawable.stat_notify_missed_call);
            
            NotificationUtilities.showNotification(notifyContent);

            // The listener is registered on every show; cancelMissedCallNotification removes it.
            UniPhoneService.getInstance().registerCallLogChangeListener(this);
        }  
    }
    
    /**
     * Gets number of missed calls in call log from the native application.
     * 
     * @return missed calls info 
     * 
     * @see MissedCallsInfo
     */
    private MissedCallsInfo getNrOfMissedCallsInNativeCallLog() {
        
        MissedCallsInfo info = new MissedCallsInfo();
        
        ContentResolver resolver = m_Service.getContentResolver();

        // only retrieve name & number
        String[] projection = new String[] {
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER,
        };
        
        // where "is new" = true & Type = missed call
        String whereClause = CallLog.Calls.NEW + SQL_EQUAL_TO_ONE +
                             CallLog.Calls.TYPE + SQL_EQUAL + CallLog.Calls.MISSED_TYPE;
        
        // order descending by date
        String orderBy = CallLog.Calls.DATE + SQL_DESCENDING;
        
        // A null cursor leaves the count at zero and the display name null.
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, 
                                       projection, 
                                       whereClause, 
                                       null, 
                                       orderBy);  
        
        if (cursor != null) {
            
            info.setNrOfMissedCall(cursor.getCount());

            // With exactly one row, a non-empty cached name wins, then the number. If both are
            // missing the name stays null and count text is used.
            if (cursor.getCount() == ONE_MISSED_CALL) {
                
                // Moves from before the first row onto the single row.
                cursor.moveToNext();
                if (cursor.getString(MISSED_CALL_CONTACT_NAME_INDEX) != null && !cursor.getString(MISSED_CALL_CONTACT_NAME_INDEX).equals(EMPTY_STRING)) {
                    info.setOneMissedCallDisplayName(cursor.getString(MISSED_CALL_CONTACT_NAME_INDEX));
                } else {
                    if (cursor.getString(MISSED_CALL_NUMBER_INDEX) != null) {
                        info.setOneMissedCallDisplayName(cursor.getString(MISSED_CALL_NUMBER_INDEX));
                    }
                }
            }

            cursor.close();
        }
        
        return info;
    }   
    
    /**
     * Gets number of missed calls in internal call log.
     * 
     * @return missed calls info 
     * 
     * @see MissedCallsInfo
     */
    private MissedCallsInfo getNrOfMissedCallsInInternalCallLog() {
        
        MissedCallsInfo missedCallInfo = new MissedCallsInfo();
        
        // In internal mode the count again comes from the stack, so it always equals the count
        // checked in setMissedCallNotification.
        int nNumberOfMissedCalls = CcallInfoManager.getNrOfMissedCalls();
        missedCallInfo.setNrOfMissedCall(nNumberOfMissedCalls);  
        
        if (nNumberOfMissedCalls == 1) {
            // The display name for a single call comes from the internal log's last missed call.
            missedCallInfo.setOneMissedCallDisplayName(CallLogDatabaseMethods.getLastMissedCall());
        }
        
        return missedCallInfo;  
        
    }

}
