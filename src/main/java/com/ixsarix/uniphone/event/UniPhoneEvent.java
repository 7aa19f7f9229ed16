/*
 * Root of events that each subclass dispatches to an Android Handler.
 */
package com.ixsarix.uniphone.event;

import android.os.Handler;

public abstract class UniPhoneEvent
{
    public abstract void doHandleEvent( Handler aHandler );
}
