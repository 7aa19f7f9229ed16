package com.ixsarix.uniphone.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.IntentUtilities;
import com.ixsarix.uniphone.NotificationContent;
import com.ixsarix.uniphone.NotificationUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniPhoneTabActivity;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.event.UniPhoneEvent;
import com.ixsarix.uniphone.headset.HeadsetCommandActive;
import com.ixsarix.uniphone.headset.HeadsetCommandDialing;
import com.ixsarix.uniphone.headset.HeadsetCommandIdle;
import com.ixsarix.uniphone.headset.HeadsetCommandIncoming;
import com.ixsarix.uniphone.headset.HeadsetCommandOnHold;
import com.ixsarix.uniphone.headset.HeadsetRemoteControl;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.ScreenController;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CcellPhoneSignal;
import com.ixsarix.uniphone.wrappers.Crssi;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

/**
 * Phone Event Handler Does Phone Engine Events Handling
 * 
 */
public class PhoneViewEventHandler extends Handler 
{
	/**
	 * The tag name of this class for logging 
	 */
	private static final String LOG_TAG = "PhoneViewEventHandler";	

	/**
	 * The msg indicates we have got an incoming call from engine
	 */
	public static final String GOT_INCOMING_CALL = "GotIncomingCall";	
	
	/**
	 * a phone message
	 */
	public static final int PHONE_ENGINE_EVENT = 0;	
	/**
	 * call state indicates a call is idles
	 */
	public static final int CALL_STATE_IDLE = 1;
	/**
	 * call state indicates a call is to be dialed
	 */
	public static final int CALL_STATE_DIALING = 2;
	/**
	 * call state indicates a call is active
	 */
	public static final int CALL_STATE_ACTIVE = 3;
	/**
	 * call state indicates a call is on hold
	 */
	public static final int CALL_STATE_ONHOLD = 4;
	/**
	 * call state indicates a call is incoming
	 */
	public static final int CALL_STATE_INCOMING = 5;
	/**
	 * call state indicates a call is ringing
	 */
	public static final int CALL_STATE_RINGING = 6;
	/**
	 * call state indicates a call is tranfered
	 */
	public static final int CALL_STATE_TRANSFER = 7;
	
	
	/**
	 * SECOND to MILLSECOND
	 */
	private static final int SECOND_IN_MILLSECONDS = 1000;
	/**
	 * Tone Length
	 */
	private static final int BACKGROUND_CALL_NOTIFICATION_TONE_LENGTH = 10000;
	/**
	 * hold the reference of the service
	 */
	private UniPhoneService m_Service = null;
	/**
	 * hold the reference of the phone view which is to be updated when 
	 * engine states or events happen
	 */
	private PhoneViewInterface m_PhoneCalls = null;
	/**
	 * a handler which can take care of uniphone's visibility
	 */
	private VisibilityHandler m_VisibilityHandler = null;
	/**
	 * a handler which will handle missed call notifications
	 */
	private MissedCallsNotificationHandler m_MissedCallsNotificationHandler = null;
	/**
	 * a handler which will handle all functions to emulate remote headset control
	 */
	private HeadsetRemoteControl m_HeadsetRemoteControl = null;
	
	/**
	 * save the rssi value which is always not null
	 */
	private Crssi m_CurrentRssi = new Crssi();
	/**
	 * save the cellPhone signal value which is always not null
	 */
	private CcellPhoneSignal m_CurrentCellPhoneSignal = new CcellPhoneSignal();
	
	/**
	 * save CachedActiveCallNotificationContent
	 */
	private NotificationContent m_CachedActiveCallNotificationContent;


	/**
	 * Default Constructor for PhoneViewEventHandler.
	 */
	public PhoneViewEventHandler()
	{
		// The helpers get the service singleton here, but m_Service stays null until setService is
		// called. Handlers that use m_Service must therefore not run before that.
		m_VisibilityHandler = new VisibilityHandler();
		m_MissedCallsNotificationHandler = new MissedCallsNotificationHandler();
		m_HeadsetRemoteControl = new HeadsetRemoteControl(UniPhoneService.getInstance());
	}
	

	/**
	 * Enables handover.
	 * @param abEnable enable handover or not
	 * @param abHandoverToGsm true if handover to GSM, false otherwise
	 */
	public void handleEnableHandover(boolean abEnable, boolean abHandoverToGsm)
	{		
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.enableHandover(abEnable, abHandoverToGsm);	
		}
	}	

	
	/**
	 * Handle handover initiated event.
	 * @param abHandoverToGsm true if it is a device-initiated handover to GSM, false otherwise
	 */
	public void handleHandoverInitiated(boolean abHandoverToGsm)
	{	
		//Update the status notification
		if(abHandoverToGsm && m_CachedActiveCallNotificationContent != null)
		{
			// The handover text is shown only when moving to GSM and only while a VoIP call
			// notification is cached. Cell calls clear the cache, so they never reach this.
			RemoteViews remoteView = m_CachedActiveCallNotificationContent.getRemoteView();
			remoteView.setTextViewText(R.id.call_active_notification_call_type, m_Service.getString(R.string.active_view_call_state_handover_to_cs));
			m_CachedActiveCallNotificationContent.setRemoteView(remoteView);
			NotificationUtilities.showNotification(m_CachedActiveCallNotificationContent);
		}
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setHandoverInitiated(abHandoverToGsm);
		}
	}
	
	
	/**
	 * Handles the idle phone status for uniphone
	 * @param abCellPhoneReady if the cell phone is ready
	 * @param abVoipPhoneReady if the voip phone is ready
	 */
	public void handleIdlePhoneState(boolean abCellPhoneReady, boolean abVoipPhoneReady)
	{
		// The ready flag is stored before the notification and view updates run, so they see the
		// new value.
		Csettings.setVoipIsReady(abVoipPhoneReady);
		final Notification lineStatusNotification = setLineStatusNotification(abCellPhoneReady, abVoipPhoneReady);
		
		if (m_PhoneCalls != null)
		{
			UniPhoneLog.d(LOG_TAG, "handleIdlePhoneState(" + abCellPhoneReady + ", " + abVoipPhoneReady + ")");
			m_PhoneCalls.setIdlePhoneStatus(abCellPhoneReady,abVoipPhoneReady);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}

		// Foreground service mode needs both VoIP enabled and a shown line status notification.
		if (Csettings.isVoipEnabled() && lineStatusNotification != null)
		{
			UniPhoneLog.d(LOG_TAG, "Starting service in foreground");
			// Id 3 matches the line status NotificationContent id, so the foreground notification
			// and the posted line status notification are the same one. A null notification,
			// meaning nothing was shown, falls through to stopForeground.
			m_Service.startForeground(UiUtilities.CALL_STATUS_NOTIFICATION_ID, lineStatusNotification);
		}
		else
		{
			UniPhoneLog.d(LOG_TAG, "Stopping service from foreground");
			// The flag is the removeNotification argument of stopForeground. When calling without
			// registration is enabled, the line status notification is removed along with the
			// foreground state.
			m_Service.stopForeground(FeatureManager.isCallingWithoutRegistrationEnabled()); // remove notification if needed
		}
	}
	
	/**
	 * End of input mode
	 * @param aCallId the active call which is to be dealed
	 * @param baEnableHold whether hold is enabled
	 */
	public void handleInputModeEnd(CcallId aCallId, boolean baEnableHold)
	{
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setInputModeEnd(aCallId, baEnableHold);
		}
	}
	
	/**
	 * lock swapping
	 */
	public void handleInputModeSwap()
	{
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setInputModeSwap();
		}
	}
	
	/**
	 * Set media rtcp stats
	 * @param aCallId call id of the session
	 * @param aRtcpStats statistical data
	 */
	public void handleMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats)
	{
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setMediaRtcpStats(aCallId, aRtcpStats);
		}
	}
	
	/**
	 * Set no media error for a session
	 * @param aCallId call id of the session
	 * @param aCallInfo info belong to the session
	 */
	public void handleNoMediaError(CcallId aCallId, CcallInfo aCallInfo)
	{
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setNoMediaError(aCallId, aCallInfo);
		}
	}
	
	/**
	 * Keep uniphone in foreground
	 * @param abKeepInForeground is to keep uniphone in foreground or not
	 */
	public void handleKeepInForeground(boolean abKeepInForeground)
	{
		// A false argument does nothing. The app is never sent to the background from here.
		if (abKeepInForeground)
		{
			m_VisibilityHandler.bringUniPhoneToForeground(false);
		}
	}
	
	/**
	 * Keep uniphone running in foreground
	 * due to the handover of voip call to cell
	 */
	public void handleOnHandoverToCellEvent()
	{
		m_VisibilityHandler.bringUniPhoneToForeground(false);
	}
	
	/**
	 * Handle LoudSpeaker On event
	 */
	public void handleOnLoudspeakerEvent()
	{
		// Only the icon changes. The cached content is posted again, so the rest of the
		// notification keeps its last state.
		if(m_CachedActiveCallNotificationContent != null)
		{
			if (Cphone.isLoudSpeakerOn())
			{
				m_CachedActiveCallNotificationContent.setIconId(R.drawable.status_in_call_speaker);
			}
			else
			{
				m_CachedActiveCallNotificationContent.setIconId(R.drawable.status_in_call);
			}
			NotificationUtilities.showNotification(m_CachedActiveCallNotificationContent);
		}
		
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.onLoudSpeakerEvent();	
		}
		
		UniPhoneLog.d(LOG_TAG, "handle onloudspeaker event");
	}
	
	/**
	 * Microphone mute status
	 */
	public void handleOnMicMuteEvent()
	{
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.onMicMuteEvent();	
		}
	}
	
	/**
	 * Handle a signal level event
	 * @param aRssi signal level of internal(wifi) radio light
	 * @param aCellPhoneSignal signal level of cell-phone
	 */
	public void handleOnSignalLevels(final Crssi aRssi, final CcellPhoneSignal aCellPhoneSignal)
	{
		// These cached levels are replayed to the phone view on every call state change. Callers
		// must pass non-null values to keep the fields' non-null rule.
		m_CurrentRssi = aRssi;
		m_CurrentCellPhoneSignal = aCellPhoneSignal;
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.onSignalLevels(aRssi, aCellPhoneSignal);
		}
	}
	
	/**
	 * Handle the result event which is to be popuped up
	 * to show the register status of uniphone
	 * @param naResStringId a result text id
	 * @param naFailedResultType failed result type
	 */
	public void handlePhoneResultEvent(int naResStringId, int naFailedResultType)
	{
		// The popup is shown only when the configuration wizard is not running, that is, before it
		// starts or after it completes. The phone view is still told about the failure in every
		// case.
		if (ConfigurationWizardActivity.getCurrentWizardStep() == WizardHandler.WizardStep.NOT_STARTED ||
				ConfigurationWizardActivity.getCurrentWizardStep() == WizardHandler.WizardStep.WIZARD_COMPLETED_STEP )
		{
			UiUtilities.popUpStringFromResources(m_Service, naResStringId);
		}
		
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setVoipRegistrationFailed(naResStringId, naFailedResultType);
		}

		// Only failed result type 1 posts the registration error notification, and only when the
		// customization flag checked here is off.
		if(naFailedResultType == 1 && !FeatureManager.isTele2Customized())
		{
			setRegistrationErrorNotification(naResStringId);
		}
	}
	
	/**
	 * Set a active for a call id. This is due to the event of phone engine.
	 * @param aCallIdActive the call id which is to be actived
	 * @param aCallInfoActive the call info which is to be actived
	 * @param aCallIdOnHold the call id that belongs to onhold call
	 * @param aCallInfoOnHold the caller info of the onhold call
	 */
	public void handleSetCallStateActive(CcallId aCallIdActive, CcallInfo aCallInfoActive, 
			CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{
		UniPhoneLog.d(LOG_TAG, "setCallActive"); 
		setCallStatusNotification(CALL_STATE_ACTIVE, aCallIdActive, aCallInfoActive);
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setCallActive(aCallIdActive, aCallInfoActive, 
					aCallIdOnHold, aCallInfoOnHold);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}
		m_Service.setHeadsetCommand(new HeadsetCommandActive(aCallIdActive));
		if (aCallIdActive.isVoipCallId())
		{
			ScreenController.getInstance().handleCallStateChange(CALL_STATE_ACTIVE);
		}
	}
	
	/**
	 * Set a dial for a call id. This is due to the event of phone engine.
	 * @param aCallIdDialing the call id which is to be dialed
	 * @param aCallInfoDialing the call info which is to be dialed
	 * @param aCallIdOnHold the call id that belongs to onhold call
	 * @param aCallInfoOnHold the caller info of the onhold call
	 */
	public void handleSetCallStateDialing(CcallId aCallIdDialing, CcallInfo aCallInfoDialing
			, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{
		UniPhoneLog.d(LOG_TAG, "handleSetCallStateDialing"); 
		setCallStatusNotification(PhoneViewEventHandler.CALL_STATE_DIALING, aCallIdDialing, aCallInfoDialing);
		
		if (aCallIdDialing.isVoipCallId())
		{
			m_VisibilityHandler.bringUniPhoneToForeground(true);
		}
		
		// Tab 2 is selected for every outgoing call, but only VoIP calls bring the app to the
		// foreground.
		m_VisibilityHandler.setCurrentTab(UniPhoneTabActivity.PHONE_VIEW_TAB_POSITION);
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setCallDialing(aCallIdDialing, aCallInfoDialing, 
					aCallIdOnHold, aCallInfoOnHold);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}
		m_Service.setHeadsetCommand(new HeadsetCommandDialing(aCallIdDialing));
		// Remote headset control is registered when a call starts dialing or comes in, and
		// unregistered on idle and not ready.
		m_HeadsetRemoteControl.registerRemoteControl();
		if (aCallIdDialing.isVoipCallId())
		{
			ScreenController.getInstance().handleCallStateChange(CALL_STATE_DIALING);
		}
	}

	/**
	 * Set a call to idle. This is due to the event of phone engine.
	 * @param abCellPhoneReady if the cellphone is ready
	 * @param abVoipPhoneReady if voip phone is ready
	 */
	public void handleSetCallsIdle(boolean abCellPhoneReady, boolean abVoipPhoneReady)
	{
		UniPhoneLog.d(LOG_TAG, "handleSetCallsIdle(" + abCellPhoneReady + ", " + abVoipPhoneReady + ")"); 
		Csettings.setVoipIsReady(abVoipPhoneReady);
		
		// The call notification must be cancelled before the line status notification is rebuilt.
		// The line status step also clears the cached call content.
		setCallStatusNotification(CALL_STATE_IDLE, null, null);
		setLineStatusNotification(abCellPhoneReady, abVoipPhoneReady);
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setCallsIdle(abCellPhoneReady, abVoipPhoneReady);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}
		m_Service.setHeadsetCommand(new HeadsetCommandIdle());
		m_HeadsetRemoteControl.unregisterRemoteControl();
		// The screen controller is told about idle for every call. The other states notify it only
		// for VoIP calls.
		ScreenController.getInstance().handleCallStateChange(CALL_STATE_IDLE);
		// Visibility is restored to what it was before the call, and then missed call
		// notifications are updated.
		m_VisibilityHandler.sendUniPhoneToBackgroundAccordingPreviousVisibilityState();
		m_MissedCallsNotificationHandler.setMissedCallNotification();
	}
	
	
	/**
	 * Set a incoming for a call id. This is due to the event of phone engine.
	 * @param aCallIdIncoming the call id which is to be incomingd
	 * @param aCallInfoIncoming the call info which is to be incomingd
	 * @param aCallIdActive the call id which belongs to act call
	 * @param aCallInfoActive the call info which belongs to act call
	 * @param aCallIdOnHold the call id that belongs to onhold call
	 * @param aCallInfoOnHold the caller info of the onhold call
	 */
	public void handleSetCallStateIncoming(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive,
			 CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{	
		if (aCallIdIncoming.isVoipCallId())
		{
			// Incoming VoIP calls switch to tab 2 and bring the app forward. Incoming cell calls
			// leave the visibility unchanged.
			m_VisibilityHandler.setCurrentTab(UniPhoneTabActivity.PHONE_VIEW_TAB_POSITION);
			m_VisibilityHandler.bringUniPhoneToForeground(true);
		}
		// Unlike the other call states, the incoming call notification is posted only while a
		// phone view is attached.
		if (m_PhoneCalls != null) 
		{
			setCallStatusNotification(CALL_STATE_INCOMING, aCallIdIncoming, aCallInfoIncoming);
			m_PhoneCalls.setCallIncoming(aCallIdIncoming, aCallInfoIncoming,
					aCallIdActive, aCallInfoActive, 
					aCallIdOnHold, aCallInfoOnHold);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}
		m_Service.setHeadsetCommand(new HeadsetCommandIncoming(aCallIdIncoming));
		m_HeadsetRemoteControl.registerRemoteControl();
		if (aCallIdIncoming.isVoipCallId())
		{
			ScreenController.getInstance().handleCallStateChange(CALL_STATE_INCOMING);
		}

	}
	
	/**
	 * Set call to not ready. This is due to the event of phone engine.
	 */
	public void handleSetCallStateNotReady()
	{
		Csettings.setVoipIsReady(false);
		setLineStatusNotification(false, false);
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setCallsNotReady();
		}
		// With the line not ready, the headset gets no command at all.
		m_Service.setHeadsetCommand(null);
		m_HeadsetRemoteControl.unregisterRemoteControl();
	}
	
	/**
	 * Set a onhold for a call id. This is due to the event of phone engine.
	 * @param aCallIdOnHold1 the call id which is to be onholdd
	 * @param aCallInfoOnHold1 the call info which is to be onholdd
	 * @param aCallIdOnHold2 the call id that belongs to onhold call
	 * @param aCallInfoOnHold2 the caller info of the onhold call
	 */
	public void handleSetCallStateOnHold(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1,
			CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2)
	{
		setCallStatusNotification(PhoneViewEventHandler.CALL_STATE_ONHOLD, aCallIdOnHold1, aCallInfoOnHold1);
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setCallOnHold(aCallIdOnHold1, aCallInfoOnHold1, 
					aCallIdOnHold2, aCallInfoOnHold2);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}
		m_Service.setHeadsetCommand(new HeadsetCommandOnHold(aCallIdOnHold1));
		if (aCallIdOnHold1.isVoipCallId())
		{
			ScreenController.getInstance().handleCallStateChange(CALL_STATE_ONHOLD);
		}
	}
	
	/**
	 * Set a ringing for a call id. This is due to the event of phone engine.
	 * @param aCallIdRinging the call id which is to be ringingd
	 * @param aCallInfoRinging the call info which is to be ringingd
	 * @param aCallIdOnHold the call id that belongs to onhold call
	 * @param aCallInfoOnHold the caller info of the onhold call
	 */
	public void handleSetCallStateRinging(CcallId aCallIdRinging, CcallInfo aCallInfoRinging, 
			CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{
		setCallStatusNotification(PhoneViewEventHandler.CALL_STATE_RINGING, aCallIdRinging, aCallInfoRinging);

		// Outgoing ringing gives the headset the same dialing command as the dialing state.
		m_Service.setHeadsetCommand(new HeadsetCommandDialing(aCallIdRinging));
		
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setCallRinging(aCallIdRinging, aCallInfoRinging, 
				aCallIdOnHold, aCallInfoOnHold);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}

	}
	
	/**
	 * Set a transfer for a call id. This is due to the event of phone engine.
	 * @param aCallIdTransfer the call id which is to be tranferd
	 * @param aCallInfoTransfer the call info which is to be tranferd
	 * @param aCallIdOnHold the call id that belongs to onhold call
	 * @param aCallInfoOnHold the caller info of the onhold call
	 */
	public void handleSetCallStateTransfer(CcallId aCallIdTransfer, CcallInfo aCallInfoTransfer, 
			CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold)
	{
		setCallStatusNotification(PhoneViewEventHandler.CALL_STATE_TRANSFER, aCallIdTransfer, aCallInfoTransfer);
		if (m_PhoneCalls != null)
		{
			m_PhoneCalls.setCallTransfer(aCallIdTransfer, aCallInfoTransfer, 
					aCallIdOnHold, aCallInfoOnHold);
			m_PhoneCalls.onSignalLevels(m_CurrentRssi, m_CurrentCellPhoneSignal);
		}
		if (aCallIdTransfer.isVoipCallId())
		{
			ScreenController.getInstance().handleCallStateChange(CALL_STATE_TRANSFER);
		}
	}
	
	/**
	 * Show a message that the call has been transferred.
	 * @param aCallInfoTransferring the call info which is transferring
	 */
	public void handleSetCallStateTransferring(CcallInfo aCallInfoTransferring)
	{
		String sCallInfo;
		// The name is preferred when it is non-empty, otherwise the number is used. getName() must
		// not return null.
		if (aCallInfoTransferring.getName().length() > 0)
		{
			sCallInfo = aCallInfoTransferring.getName();
		}
		else
		{
			sCallInfo = aCallInfoTransferring.getNumber();
		}
		final String sResHasBeenTransferred = m_Service.getString(R.string.transfer_view_call_has_been_transferred);
		final Toast statusToast = 
			Toast.makeText(m_Service, sCallInfo + " " + sResHasBeenTransferred, Toast.LENGTH_LONG);
		statusToast.show();
	}
	
	/**
	 * Start incoming ringing while there is a new call ringing(VOIP only)
	 * @param aCallIdIncoming call id of incoming call
	 * @param aCallInfoIncomming call info of incoming call
	 * @param aCallIdActive call id of active call
	 * @param aCallIdOnHold call id of onhold call
	 */
	public void handleStartIncomingRinging(CcallId aCallIdIncoming, CcallInfo aCallInfoIncomming,
			CcallId aCallIdActive, CcallId aCallIdOnHold)
	{
		// If another call is already active or on hold, the new call is announced with a call
		// waiting tone of BACKGROUND_CALL_NOTIFICATION_TONE_LENGTH (10000 ms) on the voice call
		// stream. Only otherwise, and only for VoIP calls, does the service ring.
		if(aCallIdActive.isInitialized() || aCallIdOnHold.isInitialized())
		{
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 
					ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, BACKGROUND_CALL_NOTIFICATION_TONE_LENGTH);
		}
		else if (aCallIdIncoming.isVoipCallId()) // start incoming ringing if there is no active call
		{
			m_Service.startIncomingRinging();
		}
	}
	
	/**
	 * Stop incoming ringing while user resolve in release, accept, drop (VOIP only)
	 * @param aCallIdIncoming call id of incoming call
	 */
	public void handleStopIncomingRinging(CcallId aCallIdIncoming)
	{
		if (aCallIdIncoming.isVoipCallId())
		{
			m_Service.stopIncomingRinging();
		}
	}
	
	/**
	 * Sets the phone view
	 * @param aPhoneView the phoneview being used
	 */
	public void setPhoneView(PhoneViewInterface aPhoneView)
	{
		// The view may be replaced or set to null. Every handler checks m_PhoneCalls before using
		// it.
		m_PhoneCalls = aPhoneView;
		m_VisibilityHandler.setPhoneView(aPhoneView);
	}
	
	/**
	 * Sets a reference to the service
	 * @param aService the service
	 */
	public void setService(UniPhoneService aService)
	{
		m_Service = aService;
		m_VisibilityHandler.setService(aService);
		m_MissedCallsNotificationHandler.setService(aService);
	}
	
	/**
	 * Sets a reference to the tabs view
	 * @param aTabsView the tabs view
	 */
	public void setTabsView(UniPhoneTabActivity aTabsView)
	{
		m_VisibilityHandler.setTabsView(aTabsView);
	}


	@Override
	public void handleMessage(final Message aMsg) 
	{
		// Only engine events carrying a UniPhoneEvent are dispatched. Each event calls back into
		// the matching handle method on this object, on the thread that owns this Handler.
		if (aMsg.what == PHONE_ENGINE_EVENT && aMsg.obj instanceof UniPhoneEvent)
		{
			UniPhoneEvent event = (UniPhoneEvent)(aMsg.obj);
			event.doHandleEvent(this);
		}
		super.handleMessage(aMsg);
	}

	/**
	 * call the notification system to set the Call Status
	 * @param naCallState the secondary call state
	 * @param aCallId the call id of the call
	 * @param aCallInfo the call info of the call
	 */
	private void setCallStatusNotification(int naCallState, CcallId aCallId, CcallInfo aCallInfo)
	{
		// Only the IDLE path accepts null call id and info. Every other state dereferences both,
		// so callers must pass non-null values for them.
		if (naCallState == CALL_STATE_IDLE)
		{
			NotificationUtilities.cancelNotification(m_Service.getApplicationContext(), UiUtilities.CALL_ACTIVE_NOTIFICATION_ID);
		}
		else if (aCallId.isCellCallId())
		{
			// Cell calls get no call notification. Clearing the cache also keeps the loudspeaker
			// and handover handlers from showing a stale VoIP notification during the cell call.
			NotificationUtilities.cancelNotification(m_Service.getApplicationContext(), UiUtilities.CALL_ACTIVE_NOTIFICATION_ID);
			m_CachedActiveCallNotificationContent = null; // Forget the old notification content for recreating it next time
			UniPhoneLog.d(LOG_TAG, "Do not show any UniPhone notification during CS call.");
		}		
		else
		{
			// Create an Intent to start this Activity
			Intent intent = new Intent(m_Service, UniPhoneTabActivity.class);
			// All three notifications use the same activity intent and request code 0, so they
			// share one PendingIntent. FLAG_UPDATE_CURRENT keeps that one up to date instead of
			// creating another.
			PendingIntent pendingIntent = 
				PendingIntent.getActivity(m_Service,IntentUtilities.NO_REQUEST_CODE,intent, 
						PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationContent content = new NotificationContent(
				UiUtilities.CALL_ACTIVE_NOTIFICATION_ID, m_Service.getApplicationContext());
			content.setIntent(pendingIntent);
			RemoteViews contentView = new RemoteViews(m_Service.getPackageName(), 
					R.layout.call_active_status_notification);
			contentView.setImageViewResource(R.id.call_active_notification_icon, R.drawable.status_in_call);
			contentView.setTextViewText(R.id.call_active_notification_display_name, aCallInfo.getDisplayName());
			// Only the states in the switch set a string. IDLE never reaches here, because it is
			// handled above.
			int resStringId = 0;
			boolean bSetChronometer = false;
			switch(naCallState)
			{
			case PhoneViewEventHandler.CALL_STATE_DIALING:
				if (FeatureManager.isDualModeEnabled())
				{
					resStringId = R.string.dialing_view_call_state_voip_dialing;
				}
				else
				{
					resStringId = R.string.dialing_view_call_state_outgoing_call;
				}

				break;
			case PhoneViewEventHandler.CALL_STATE_INCOMING:
				if (FeatureManager.isDualModeEnabled())
				{
					resStringId = R.string.incoming_view_call_state_voip_incoming;
				}
				else
				{
					resStringId = R.string.incoming_view_call_state_incoming_call;
				}
				break;
			case PhoneViewEventHandler.CALL_STATE_ACTIVE:
				if (FeatureManager.isDualModeEnabled())
				{
					resStringId = R.string.active_view_call_state_voip_active;
				}
				else
				{
					resStringId = R.string.active_view_call_state_on_call;
				}
				bSetChronometer = true;
				break;
			case PhoneViewEventHandler.CALL_STATE_ONHOLD:
				if (FeatureManager.isDualModeEnabled())
				{
					resStringId = R.string.onhold_view_call_state_voip_onhold;
				}
				else
				{
					resStringId = R.string.active_view_call_state_onhold;
				}
				bSetChronometer = true;
				break;
			case PhoneViewEventHandler.CALL_STATE_RINGING:
				if (FeatureManager.isDualModeEnabled())
				{
					resStringId = R.string.dialing_view_call_state_voip_ringing;
				}
				else
				{
					resStringId = R.string.dialing_view_call_state_outgoing_call;
				}
				break;
			case PhoneViewEventHandler.CALL_STATE_TRANSFER:
				resStringId = R.string.transfer_view_call_state_call_transfer;
				bSetChronometer = true;
				break;
			default:
				UniPhoneLog.e(LOG_TAG, "This call state is not supported by setCallStatusNotification: " + naCallState);
			}
			contentView.setTextViewText(R.id.call_active_notification_call_type, m_Service.getString(resStringId));

			if (bSetChronometer) 
			{
				// Back-dates the chronometer base so it shows time already spent in the call, with
				// the duration taken in seconds. Example: a duration of 65 at elapsedRealtime
				// 500000 gives a base of 435000, so the view starts at 01:05 and counts up.
				long timeInMsec = SystemClock.elapsedRealtime() - aCallInfo.getDuration() * SECOND_IN_MILLSECONDS;
				contentView.setChronometer(R.id.call_active_notification_time, timeInMsec, null, true);
			}

			content.setRemoteView(contentView);
			content.setTitle(m_Service.getString(R.string.app_name));
			content.setFlag(Notification.FLAG_ONGOING_EVENT);
			if (Cphone.isLoudSpeakerOn())
			{
				content.setIconId(R.drawable.status_in_call_speaker);
			}
			else
			{
				content.setIconId(R.drawable.status_in_call);
			}
			
			//Forget the old ActiveCallNotificationContent and save a new one
			m_CachedActiveCallNotificationContent = null;
			m_CachedActiveCallNotificationContent = content;
			
			NotificationUtilities.showNotification(content);
		}
	}

	
	/**
	 * set the line status to be ready
	 * @param abCellPhoneReady if the cell phone is ready
	 * @param abVoipPhoneReady if voip phone is ready
	 * @return status notification object
	 */
	private Notification setLineStatusNotification(boolean abCellPhoneReady, boolean abVoipPhoneReady)
	{
		// Dropping the cached call notification here stops handleOnLoudspeakerEvent and
		// handleHandoverInitiated from re-posting a call notification once the line is idle or not
		// ready. handleSetCallsIdle relies on this, because setCallStatusNotification(IDLE) only
		// cancels id 5 and leaves the cache set.
		m_CachedActiveCallNotificationContent = null;
		
		Notification localStatusNotification = null;

		// Cancel on failure notification
		if(abVoipPhoneReady)
		{
			// Reaching the ready state clears any registration error notification, id 6, posted by
			// setRegistrationErrorNotification.
			NotificationUtilities.cancelNotification(m_Service.getApplicationContext(), UiUtilities.REGISTRATION_ERROR_NOTIFICATION_ID);
		}
		
		// Create an Intent to start this Activity
		Intent intent = new Intent(m_Service, UniPhoneTabActivity.class);
		PendingIntent pendingIntent = 
			PendingIntent.getActivity(m_Service,IntentUtilities.NO_REQUEST_CODE,intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationContent content = new NotificationContent(
				UiUtilities.CALL_STATUS_NOTIFICATION_ID, m_Service.getApplicationContext());
		content.setIntent(pendingIntent);
		content.setTitle(m_Service.getString(R.string.app_name));
		content.setFlag(Notification.FLAG_ONGOING_EVENT);	
		if (FeatureManager.isTele2Customized())
		{
			if (abVoipPhoneReady)
			{
				content.setIconId(R.drawable.status_voip_online);
			}
			else
			{
				content.setIconId(R.drawable.status_offline);
			}
		}
		else if (abVoipPhoneReady)
		{
			String message;
			if (FeatureManager.isDualModeEnabled())
			{
				message = m_Service.getString(R.string.line_voip_ready);
			}
			else
			{
				message = m_Service.getString(R.string.line_enabled_online, m_Service.getString(R.string.app_name));
			}
			content.setStatusBarMessage(message);
			content.setExtendViewMessage(message);
			content.setIconId(R.drawable.status_voip_online);
		}
		else if (abCellPhoneReady)
		{
			final String message = m_Service.getString(R.string.line_cs_ready);
			content.setStatusBarMessage(message);
			content.setExtendViewMessage(message);
			content.setIconId(R.drawable.status_offline);
		}
		else
		{
			int iconId = 0;
			String message = "";
			if (FeatureManager.isDualModeEnabled())
			{
				message = m_Service.getString(R.string.line_not_ready);
				iconId = R.drawable.status_offline;
			}
			else if (Csettings.isVoipEnabled())
			{
				message = m_Service.getString(R.string.line_enabled_offline, m_Service.getString(R.string.app_name));
				iconId = R.drawable.status_offline;
			}
			else
			{
				final String res = m_Service.getString(R.string.app_name);
				message = m_Service.getString(R.string.line_disabled, res);
				iconId = R.drawable.status_offline;
			}
			content.setStatusBarMessage(message);
			content.setExtendViewMessage(message);
			content.setIconId(iconId);
		}

		// With calling without registration, the line status notification is shown only while VoIP
		// login is enabled, and cancelled otherwise. Without that feature, it is suppressed only
		// during the wizard's welcome step. Whenever nothing is shown, null is returned.
		if (FeatureManager.isCallingWithoutRegistrationEnabled())
		{
			if (Csettings.isVoipLoginEnabled())
			{
				localStatusNotification = NotificationUtilities.showNotification(content);
			}
			else
			{
				NotificationUtilities.cancelNotification(m_Service.getApplicationContext(), UiUtilities.CALL_STATUS_NOTIFICATION_ID);
			}
		}
		else if (!FeatureManager.isConfigureWizard() || ConfigurationWizardActivity.getCurrentWizardStep() != WizardHandler.WizardStep.WELCOME_STEP)
		{
			localStatusNotification = NotificationUtilities.showNotification(content);
		}
		return localStatusNotification;
	}

	/**
	 * setRegistrationErrorNotification
	 * @param naResStringId result status
	 */
	private void setRegistrationErrorNotification(int naResStringId)
	{
		UniPhoneLog.v(LOG_TAG, "setRegistrationErrorNotification");
		
		// Create an Intent to start this Activity
		Intent intent = new Intent(m_Service, UniPhoneTabActivity.class);
		PendingIntent pendingIntent = 
			PendingIntent.getActivity(m_Service,IntentUtilities.NO_REQUEST_CODE,intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationContent content = new NotificationContent(
				UiUtilities.REGISTRATION_ERROR_NOTIFICATION_ID, m_Service.getApplicationContext());
		content.setIntent(pendingIntent);
		content.setTitle(m_Service.getString(R.string.voip_registration_error));
		content.setIconId(R.drawable.stat_notify_error);		
		String message = m_Service.getString(naResStringId);
		content.setExtendViewMessage(message);
		content.setStatusBarMessage(message);
		content.setFlag(Notification.FLAG_AUTO_CANCEL);	
		
		
		NotificationUtilities.showNotification(content);
		
	}
	
	
	
	/**
	 * Handle the result event which is to be popuped up
	 * to show the register status of uniphone
	 * @param naPhoneResult phone result
	 * @param naResultDetails result details
	 */
	public void handleVoipRegistrationFailedViewEvent2(int naPhoneResult, int naResultDetails)
	{
		// The second form of registration failure reaches the view only under the customization
		// flag.
		if (m_PhoneCalls != null && FeatureManager.isTele2Customized())
		{
			m_PhoneCalls.setVoipRegistrationFailed2(naPhoneResult, naResultDetails);
		}
	}

	/**
	 * Set a call fail for a call id. This is due to the event of phone engine.
	 * @param aCallId call id
	 * @param aCallInfo call info
	 * @param naPhoneResult result
	 * @param naResultDetails details
	 */
	public void CallFailedPhoneViewEvent2(CcallId aCallId, CcallInfo aCallInfo, int naPhoneResult, int naResultDetails)
	{
		// The second form of call failure reaches the view only under the customization flag.
		if (m_PhoneCalls != null && FeatureManager.isTele2Customized())
		{
			m_PhoneCalls.setCallFailed2(aCallId, aCallInfo, naPhoneResult, naResultDetails);
		}
	}
}
