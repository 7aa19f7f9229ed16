/*
 * Headset handler for an incoming call: pressing the headset hook key answers the call with the
 * stored id and consumes the event. Other keys and key releases return false.
 */
package com.ixsarix.uniphone.headset;

import android.view.KeyEvent;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;

public class HeadsetCommandIncoming extends HeadsetCommand
{
    public HeadsetCommandIncoming(CcallId aCallId)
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
                // answerCall takes a conference id argument, so a fresh empty CcallId is passed
                // and is not read afterwards.
                CcallId dummyConfrenceId = new CcallId();
                Cphone.answerCall( getCallId(), dummyConfrenceId, false );
                bReturnValue = true;
            }
        }
        
        return bReturnValue;
    }
}
