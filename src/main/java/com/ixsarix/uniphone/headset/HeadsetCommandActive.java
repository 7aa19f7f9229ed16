/*
 * Headset handler for an active call: pressing the headset hook key ends the call with the stored
 * id and consumes the event. Key releases and any other keys are left unconsumed.
 */
package com.ixsarix.uniphone.headset;

import android.view.KeyEvent;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;

public class HeadsetCommandActive extends HeadsetCommand
{
    public HeadsetCommandActive(CcallId aCallId)
    { 
        super( aCallId );
    }
    
    public boolean executeCommand( KeyEvent aEvent )
    {
        boolean bReturnValue = false;
        
        if( aEvent.getAction() == KeyEvent.ACTION_DOWN )
        {
            if( aEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK )
            {
                Cphone.endCall( getCallId() );
                bReturnValue = true;
            }
        }
        
        return bReturnValue;
    }
}
