package com.ixsarix.uniphone.headset;

import android.view.KeyEvent;

import com.ixsarix.uniphone.wrappers.CcallId;

/**
 * Keeps its call id, yet never consumes a key event.
 */
public class HeadsetCommandNotReady extends HeadsetCommand
{
    public HeadsetCommandNotReady(CcallId aCallId)
    { 
        super( aCallId );
    }
    
    public boolean executeCommand( KeyEvent aEvent )
    {
        // in not ready state it makes no sense to forward key event
        return false;
    }
}
