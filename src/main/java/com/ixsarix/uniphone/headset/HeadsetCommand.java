/*
 * Base for per-state headset key handlers: it keeps the call id given at construction, and
 * subclasses decide whether a key event is consumed.
 */
package com.ixsarix.uniphone.headset;

import android.view.KeyEvent;

import com.ixsarix.uniphone.wrappers.CcallId;

public abstract class HeadsetCommand
{
    private CcallId m_CallId = null;
    
    public HeadsetCommand(CcallId aCallId)
    { 
        m_CallId = aCallId;
    }
    
    public CcallId getCallId()
    {
        return m_CallId;
    }
    
    public abstract boolean executeCommand( KeyEvent aEvent ); // returns true when it has been consumed
}
