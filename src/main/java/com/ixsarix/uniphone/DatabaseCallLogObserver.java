/*
 * Watches the call log provider and passes each change on to listeners tagged
 * CONTENT_TYPE_CALL_LOG. The constructor registers it, so uninitialize must be called to stop
 * callbacks.
 */
package com.ixsarix.uniphone;

import android.content.ContentResolver;
import android.provider.CallLog;

/**
 * Database observer that listens changes to call log
 * content.
 */
public class DatabaseCallLogObserver extends DatabaseContentObserver
{
    ContentResolver m_ContentResolver = null;
    
    public DatabaseCallLogObserver( ContentResolver aContentResolver )
    {
        super( ContentChangeListenerInterface.CONTENT_TYPE_CALL_LOG );
        m_ContentResolver = aContentResolver;
        // Passing true also reports changes to URIs below the calls URI.
        m_ContentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, this);

    }

    @Override
    public void uninitialize()
    {
        m_ContentResolver.unregisterContentObserver( this );        
        super.uninitialize();
    }
}
