/*
 * Turns the platform's wired-headset plug broadcast into one listener call. headsetStateChanged
 * gets true when the intent's "state" extra is 1. It gets false for any other value, including a
 * missing extra, which reads as 0.
 */
package com.ixsarix.uniphone.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports a wired headset being plugged in or out (ACTION_HEADSET_PLUG) to its listener.
 */
public class HeadsetDetectionReceiver extends BroadcastReceiver
{
    private HeadsetDetectionInterface m_Listener = null;

    public HeadsetDetectionReceiver(HeadsetDetectionInterface aListener)
    {
        m_Listener = aListener;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        if (Intent.ACTION_HEADSET_PLUG.equals(aIntent.getAction()))
        {
            m_Listener.headsetStateChanged(aIntent.getIntExtra("state", 0) == 1);
        }
    }
}
