package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ixsarix.uniphone.jni.CnetworkManager;
import com.ixsarix.uniphone.screen.VisibilityHandler;

/**
 * Registered at runtime through initialize(), not in the manifest. initialize() must run before
 * unregister(), because unregister() uses the stored context.
 */
public class ConnectivityStateReceiver extends BroadcastReceiver
{
    Context m_Context = null;

    /**
     * Disconnect the network if background data usage is disabled
     * Called from the backgroundDataSettingChanged intent receiver
     */
    public void handleDatabackgroundSetting(Context aContext)
    {
        // The network is changed only while UniPhone is in the background. Disabled background
        // data disconnects, and any other setting reconnects. In the foreground nothing is done.
        ConnectivityManager connMan = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // disconnect if the background data usage is disabled and UniPhone is not in the foreground
        if ( connMan.getBackgroundDataSetting() == false &&
             VisibilityHandler.isUniPhoneInForeground() == false ) 
        {
            CnetworkManager.disconnectNetwork();
        }
        else if ( VisibilityHandler.isUniPhoneInForeground() == false ) 
        {
            CnetworkManager.connectNetwork();
        }
    }

    public void initialize( Context aContext )
    {
        m_Context = aContext;
        // Only background-data-setting changes are delivered to this receiver.
        aContext.registerReceiver(this, new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED) );
    }
    
    public void unregister()
    {
        m_Context.unregisterReceiver(this); 
    }

    /**
     * Receives a broadcast and disconnects the network if background
     * data is disabled
     * 
     * @param aContext The Context in which the receiver is running.
     * @param aIntent
     *            The Intent being received.
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public void onReceive( Context aContext, Intent aIntent )
    {
        // Any other action, or a missing context or intent, is ignored.
        if (aContext != null && aIntent != null && aIntent.getAction() != null)
        {
            String sAction = aIntent.getAction();
            if ( sAction != null &&
                 sAction.equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED) )
            {
                handleDatabackgroundSetting(aContext);
            }
        }
    }
}
