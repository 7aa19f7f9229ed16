/*
 * Wraps the platform telephony service for the app. One PhoneStateListener caches the latest
 * registration and signal values and, while the matching flags are set, forwards call, line and
 * data-connection changes to the CcellPhone and CnetworkManager natives. The constructor registers
 * the listener, each enable method changes a flag and registers again with the new event mask, and
 * uninitialize unregisters it. The getters return platform values or the cached fields, and
 * answering or ending a call goes through UniPhoneService.
 */
package com.ixsarix.uniphone.telephony;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.CcellPhone;
import com.ixsarix.uniphone.jni.CnetworkManager;

/**
 * The app's view of the platform's telephony: line facts, the cell call controls, and the
 * platform's call, service, signal and data-connection states, reported to CcellPhone and
 * CnetworkManager while their events are enabled.
 */
public class TelephonyManager
{
	private static final int SIGNAL_UNKNOWN = 99;

	private final Context m_Context;
	private final android.telephony.TelephonyManager m_Platform;
	/**
	 * Call and line events start switched on only when FeatureManager reports dual mode; the flag
	 * is read once, when the instance is created.
	 */
	private boolean m_bPhoneStateEvents = FeatureManager.isDualModeEnabled();
	private boolean m_bDataConnectionStateEvents = false;
	private boolean m_bRegistered = false;
	/**
	 * Stays 99 until the first signal-strength callback arrives.
	 */
	private int m_nSignalLevel = SIGNAL_UNKNOWN;

	private final PhoneStateListener m_Listener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int aState, String aNumber)
		{
			// Call states are dropped whenever the flag is off, whatever the platform delivers.
			if (!m_bPhoneStateEvents)
			{
				return;
			}
			// RINGING maps to incoming and OFFHOOK to active; any other state, idle included, maps
			// to idle.
			switch (aState)
			{
				case android.telephony.TelephonyManager.CALL_STATE_RINGING:
					CcellPhone.onCellPhoneCallState(CcellPhone.eCellPhoneCallStateIncoming, aNumber);
					break;
				case android.telephony.TelephonyManager.CALL_STATE_OFFHOOK:
					CcellPhone.onCellPhoneCallState(CcellPhone.eCellPhoneCallStateActive, aNumber);
					break;
				default:
					CcellPhone.onCellPhoneCallState(CcellPhone.eCellPhoneCallStateIdle, aNumber);
					break;
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState aState)
		{
			// Registration is tracked even while nothing is forwarded, because service state is
			// always in the event mask; any state other than IN_SERVICE counts as unregistered.
			m_bRegistered = aState.getState() == ServiceState.STATE_IN_SERVICE;
			if (m_bPhoneStateEvents)
			{
				CcellPhone.onCellPhoneLineState(m_bRegistered ? CcellPhone.eCellPhoneLineStateRegistered
						: CcellPhone.eCellPhoneLineStateUnRegistered);
			}
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength aSignalStrength)
		{
			// Only the GSM measure is kept, so getSignalLevel returns values on its 0..31 or 99
			// scale.
			m_nSignalLevel = aSignalStrength.getGsmSignalStrength();
		}

		@Override
		public void onDataConnectionStateChanged(int aState)
		{
			if (m_bDataConnectionStateEvents)
			{
				// Only DATA_CONNECTED reports a connect; connecting, suspended and disconnected
				// all report a disconnect.
				CnetworkManager.callOnNetworkConnect(aState == android.telephony.TelephonyManager.DATA_CONNECTED
						? CnetworkManager.GSM_CONNECTED_EVENT : CnetworkManager.GSM_DISCONNECTED_EVENT);
			}
		}
	};

	public TelephonyManager(Context aContext)
	{
		m_Context = aContext;
		m_Platform = (android.telephony.TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		listen();
	}

	private void listen()
	{
		// Service state and signal strength are always listened for, and the optional events are
		// added by flag; with both flags set, all four are listened for.
		int events = PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
		if (m_bPhoneStateEvents)
		{
			events |= PhoneStateListener.LISTEN_CALL_STATE;
		}
		if (m_bDataConnectionStateEvents)
		{
			events |= PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
		}
		// Calling listen again with the same listener replaces its earlier event mask.
		m_Platform.listen(m_Listener, events);
	}

	public void enablePhoneStateEvents(boolean abEnable)
	{
		m_bPhoneStateEvents = abEnable;
		listen();
	}

	public void enableDataConnectionStateEvents(boolean abEnable)
	{
		m_bDataConnectionStateEvents = abEnable;
		listen();
	}

	public void uninitialize()
	{
		// LISTEN_NONE stops all callbacks to the listener; either enable method would register it
		// again.
		m_Platform.listen(m_Listener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * @return the GSM signal level 0..31, or 99 when unknown
	 */
	public int getSignalLevel()
	{
		return m_nSignalLevel;
	}

	public String getCurrentOperator()
	{
		return m_Platform.getNetworkOperatorName();
	}

	public String getPhoneNumber()
	{
		return m_Platform.getLine1Number();
	}

	public boolean isRegistered()
	{
		return m_bRegistered;
	}

	public String getVoiceMailNumber()
	{
		return m_Platform.getVoiceMailNumber();
	}

	private TelecomManager getTelecomManager()
	{
		return (TelecomManager) m_Context.getSystemService(Context.TELECOM_SERVICE);
	}

	public void answerCall()
	{
		// Answering and ending calls go through the running service instance, not the platform.
		UniPhoneService.getInstance().answerCall();
	}

	public void endCall()
	{
		UniPhoneService.getInstance().dropCall();
	}

	public void cancelMissedCallsNotification()
	{
		getTelecomManager().cancelMissedCallsNotification();
	}
}
