/*
 * Registers and unregisters the app's HeadsetControlReceiver with AudioManager as the receiver of
 * media button events. The AudioManager methods are looked up by name through reflection and
 * cached in static fields shared by all instances. If a lookup fails, the field stays null and the
 * matching call does nothing. The constructor performs the lookup; the register and unregister
 * methods then invoke the cached methods on this instance's AudioManager with its component name.
 */
package com.ixsarix.uniphone.headset;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.ixsarix.uniphone.UniPhoneLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HeadsetRemoteControl
{
    private final static String LOG_TAG = "HeadsetRemoteControl";
    
    private static final String REGISTER_MEDIA_BUTTON_EVENT_RECEIVER_METHOD_NAME = "registerMediaButtonEventReceiver";
    private static final String UNREGISTER_MEDIA_BUTTON_EVENT_RECEIVER_METHOD_NAME = "unregisterMediaButtonEventReceiver";
    /**
     * Null until resolved, and it stays null when the platform lacks the method. Each construction
     * retries only the lookups that are still null.
     */
    private static Method s_RegisterMediaButtonEventReceiver = null;
    private static Method s_UnregisterMediaButtonEventReceiver = null;
    
    private AudioManager m_AudioManager;
    private ComponentName m_RemoteControlResponder;
    
    public HeadsetRemoteControl(Context aContext)
    {
        m_AudioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        // Names HeadsetControlReceiver inside this app's package as the component that media
        // button presses are delivered to.
        m_RemoteControlResponder = new ComponentName( aContext.getPackageName(), HeadsetControlReceiver.class.getName() );
        
        initializeRemoteControlRegistrationMethods();
    }
    
    private static void initializeRemoteControlRegistrationMethods()
    {
        try 
        {
            if( s_RegisterMediaButtonEventReceiver == null )
            {
                s_RegisterMediaButtonEventReceiver = AudioManager.class.getMethod( REGISTER_MEDIA_BUTTON_EVENT_RECEIVER_METHOD_NAME, new Class[] { ComponentName.class } );
            }
            
            if( s_UnregisterMediaButtonEventReceiver == null )
            {
                // Both lookups share one try block, so a missing register method throws before
                // this line and the unregister method is not resolved either.
                s_UnregisterMediaButtonEventReceiver = AudioManager.class.getMethod( UNREGISTER_MEDIA_BUTTON_EVENT_RECEIVER_METHOD_NAME, new Class[] { ComponentName.class } );
            }
        } 
        catch (NoSuchMethodException e) 
        {
            // Unable to locate method; registration is skipped
        } 
    }
    
    public void registerRemoteControl()
    {
        // Invoked via reflection, the method may not be available on every platform
        try
        {
            // With no resolved method the call is a no-op, so callers need no platform check of
            // their own.
            if( s_RegisterMediaButtonEventReceiver != null )
            {
                s_RegisterMediaButtonEventReceiver.invoke( m_AudioManager, m_RemoteControlResponder );
            }
        }
        catch( InvocationTargetException ite ) 
        {
            // Unpack original exception when possible
            Throwable cause = ite.getCause();
            // Runtime exceptions and errors from AudioManager are rethrown unwrapped, so callers
            // see the original type. A checked cause is wrapped in a RuntimeException.
            if (cause instanceof RuntimeException) 
            {
                throw (RuntimeException) cause;
            } 
            else if (cause instanceof Error) 
            {
                throw (Error) cause;
            } 
            else 
            {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } 
        catch (IllegalAccessException ie) 
        {
            // An access failure is only logged; the receiver stays unregistered and nothing is
            // raised.
            UniPhoneLog.e( LOG_TAG, "unexpected " + ie );
        }
    }
    
    public void unregisterRemoteControl()
    {
        // Invoked via reflection, the method may not be available on every platform
        if (s_UnregisterMediaButtonEventReceiver != null) 
        {
            try 
            {
                s_UnregisterMediaButtonEventReceiver.invoke( m_AudioManager, m_RemoteControlResponder );
            } 
            catch (InvocationTargetException ite) 
            {
                // Unpack original exception when possible
                Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException) 
                {
                    throw (RuntimeException) cause;
                } 
                else if (cause instanceof Error) 
                {
                    throw (Error) cause;
                } 
                else 
                {
                    // Unexpected checked exception; wrap and re-throw
                    throw new RuntimeException(ite);
                }
            } 
            catch (IllegalAccessException ie) 
            {
                UniPhoneLog.e( LOG_TAG, "unexpected " + ie );
            }
        }
    }
}
