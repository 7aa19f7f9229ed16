/*
 * Headset handler for a held call: pressing the headset hook key resumes the call with the stored
 * id and consumes the event. Key releases and any other keys are not consumed.
 */
package com.ixsarix.uniphone.headset;

import android.view.KeyEvent;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;

public class HeadsetCommandOnHold extends HeadsetCommand
{
    public HeadsetCommandOnHold(CcallId aCallId)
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
                Cphone.resumeCall( getCallId() );
                bReturnValue = true;
            }
        }
        
        return bReturnValue;
    }
}
