/*
 * Blanks the screen through one wake lock created with the flag value in
 * PROXIMITY_SCREEN_OFF_WAKE_LOCK. Enable acquires that lock, while disable and unregister release
 * it.
 */
package com.ixsarix.uniphone.screen;

import android.content.Context;
import android.os.PowerManager;

import com.ixsarix.uniphone.UniPhoneLog;

public class NativeScreenBlanker implements ScreenBlankerInterface
{
	private final String 				LOG_TAG = "NativeScreenBlanker";
	private static final int 			PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

	private Context 					m_Context = null;
	private PowerManager 				m_PowerManager = null;
	private PowerManager.WakeLock 		m_ProximityScreenOffWakeLock = null;

	public NativeScreenBlanker(Context aContext)
	{
		m_Context 	= aContext;

		m_PowerManager 					= (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
		m_ProximityScreenOffWakeLock 	= m_PowerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);
	}


	public void enable()
	{
		// The isHeld checks keep repeated enable or disable calls from acquiring twice or
		// releasing a lock that is not held.
		if (m_ProximityScreenOffWakeLock.isHeld() == false)
		{
			m_ProximityScreenOffWakeLock.acquire();

			UniPhoneLog.d(LOG_TAG, "acquire proximity screen off wake lock");
		}
	}


	public void disable()
	{
		if (m_ProximityScreenOffWakeLock.isHeld() == true)
		{
			m_ProximityScreenOffWakeLock.release();

			UniPhoneLog.d(LOG_TAG, "release proximity screen off wake lock");
		}
	}


	/**
	 * Nothing else is registered, so destruction only needs the lock released.
	 */
	public void unregister()
	{
		disable();
	}
}
