package com.ixsarix.uniphone.headset;

import android.view.KeyEvent;

public class HeadsetCommandIdle extends HeadsetCommand
{
    public HeadsetCommandIdle()
    { 
        // There is no call here, so the base stores a null id.
        super(null);
    }
    
    public boolean executeCommand( KeyEvent aEvent )
    {
        // in idle state it makes no sense to forward key event
        return false;
    }
}
