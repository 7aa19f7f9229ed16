/*
 * Event base that only acts on an RcsViewEventHandler: doHandleEvent downcasts the handler and
 * calls the subclass hook, and ignores any other Handler.
 */
package com.ixsarix.uniphone.event;

import android.os.Handler;

import com.ixsarix.uniphone.rcs.RcsViewEventHandler;

public abstract class RcsViewEvent extends UniPhoneEvent
{
    public void doHandleEvent( Handler aHandler )
    {
        if( aHandler instanceof RcsViewEventHandler )
        {
            RcsViewEventHandler eventHandler = (RcsViewEventHandler) aHandler;
            handleEvent( eventHandler );
        }
    }
    
    protected abstract void handleEvent( RcsViewEventHandler aEventHandler );
}
