/*
 * Event base that only acts on a PhoneViewEventHandler: doHandleEvent downcasts the handler and
 * calls the subclass hook, and ignores any other Handler.
 */
package com.ixsarix.uniphone.event;

import android.os.Handler;

import com.ixsarix.uniphone.phone.PhoneViewEventHandler;

public abstract class PhoneViewEvent extends UniPhoneEvent
{
    public void doHandleEvent( Handler aHandler )
    {
        if( aHandler instanceof PhoneViewEventHandler )
        {
            PhoneViewEventHandler eventHandler = (PhoneViewEventHandler) aHandler;
            handleEvent( eventHandler );
        }
    }
    
    protected abstract void handleEvent( PhoneViewEventHandler aEventHandler );
}
