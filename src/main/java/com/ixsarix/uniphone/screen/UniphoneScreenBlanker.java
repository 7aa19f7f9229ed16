/*
 * Blanks the screen from proximity sensor readings. Enable registers this object as the listener
 * for the default proximity sensor, and each reading then switches the tabs view's screen blanker
 * on or off. Disable stops listening and switches the blanker off.
 */
package com.ixsarix.uniphone.screen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

public class UniphoneScreenBlanker implements ScreenBlankerInterface, SensorEventListener
{
	private final String 				LOG_TAG = "UniphoneScreenBlanker";
	private static final int			PROXIMITY_SENSOR_TRIGGER = 1;

	/**
	 * Guards enable so the listener is registered at most once until disable clears the flag.
	 */
	private boolean						m_bIsEnabled = false;
	private Context 					m_context = null;
	private Sensor						m_proximitySensor = null;
	private SensorManager 				mSensorManager = null;

	public UniphoneScreenBlanker(Context aContext)
	{
		m_context = aContext;
		mSensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
		m_proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}


	public void enable()
	{
		if (m_bIsEnabled == false)
		{
			mSensorManager.registerListener(this, m_proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			m_bIsEnabled = true;
		}
	}


	public void disable()
	{
		m_bIsEnabled = false;
		mSensorManager.unregisterListener(this);

		// The service or its tabs view may be absent, in which case only the listener is removed.
		if (UniPhoneService.getInstance() != null && UniPhoneService.getInstance().getTabsView() != null)
		{
			UniPhoneService.getInstance().getTabsView().setScreenblanker(false);
		}
	}


	public void unregister()
	{
		disable();
	}


	public void onAccuracyChanged(Sensor aSensor, int naAccuracy)
	{
		return;
	}


	public void onSensorChanged(SensorEvent aEvent)
	{
		UniPhoneLog.d(LOG_TAG, "onSensorChanged");

		float[] values = aEvent.values;
		float value = values[0];

		if (UniPhoneService.getInstance() != null && UniPhoneService.getInstance().getTabsView() != null)
		{
			// Readings below PROXIMITY_SENSOR_TRIGGER blank the screen: a value of 0 gives true,
			// and 5 gives false.
			UniPhoneService.getInstance().getTabsView().setScreenblanker((value < PROXIMITY_SENSOR_TRIGGER));
		}
	}
}
