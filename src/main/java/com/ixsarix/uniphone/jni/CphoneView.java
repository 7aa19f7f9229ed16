/*
 * Receives phone-engine callbacks as static methods and turns most of them into PhoneViewEvent
 * objects. Each event is posted, with the what code PHONE_ENGINE_EVENT, to one Handler that
 * initialize stores and uninitialize clears, and its handleEvent forwards to one matching
 * PhoneViewEventHandler method. When no handler is set, the event is dropped, but work that comes
 * before the handler check still runs, such as wake-lock changes, the wizard test-call flag and
 * some logging. Call-state callbacks for a cell call while dual mode is off are not shown; a held
 * or active VoIP call is shown instead, or else the idle state. Failure and registration results
 * are mapped to string resources before posting, and call failures also start a tone.
 */
package com.ixsarix.uniphone.jni;

import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.conf.wizard.AccountDoneFragment;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.event.PhoneViewEvent;
import com.ixsarix.uniphone.networkutils.StandbyLock;
import com.ixsarix.uniphone.phone.PhoneViewEventHandler;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CcellPhoneSignal;
import com.ixsarix.uniphone.wrappers.Crssi;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

// Phone view callbacks, forwarded to the service handler as phone view events.
public class CphoneView {
	/**
	 * Target of every posted event, written only by initialize and uninitialize. Each forwarding
	 * method copies it into a local before the null check, so a single read decides both the check
	 * and the post. A concurrent uninitialize therefore cannot turn the checked value into null
	 * partway through a method.
	 */
	private static Handler	   s_ServiceHandler;

	/**
	 * Upper bound on how long onHandoverToCell blocks its caller while the app is in the
	 * foreground. With the 100 ms WAIT_FOR_UI_SLEEP this allows about 30 sleeps.
	 */
	private static final int   WAIT_FOR_UI_TIMEOUT = 3000; // ms
	private static final int   WAIT_FOR_UI_SLEEP = 100; // ms
	/**
	 * Equals Integer.MIN_VALUE, -2147483648. The failure codes below are offsets from it, so every
	 * failure result is negative, PHONE_RES_OK is 0 and the status results are small positive
	 * numbers.
	 */
	private static final int   INT_MIN = 0x80000000;
	/**
	 * Passed as the duration argument of ToneGenerator.startTone in setCallFailed.
	 */
	private static final int   FAILURE_TONE_LENGTH = 5000; // ms
	
	private static final String LOG_TAG = "CphoneView";

	// phone result indicator
	public static final int	   PHONE_RES_OK = 0;
	/**
	 * Each offset from 0 to 18 is used exactly once, though the declarations are not in offset
	 * order. For example PHONE_RES_BAD_NETWORK is INT_MIN+1, which is -2147483647, and
	 * PHONE_RES_SERVICE_UNAVAILABLE has the largest offset, giving -2147483630. Callers compare
	 * raw engine results against these values in switch cases.
	 */
	public static final int	   PHONE_RES_FAILED = INT_MIN;
	public static final int	   PHONE_RES_BAD_VOIP_SETTINGS = INT_MIN+2;
	public static final int    PHONE_RES_BAD_NETWORK = INT_MIN+1;
	public static final int    PHONE_RES_BUSY = INT_MIN+4;
	public static final int    PHONE_RES_CONNECTION_BLOCKED = INT_MIN+5;
	public static final int    PHONE_RES_CONNECTION_LOST = INT_MIN+6;
	public static final int    PHONE_RES_FORBIDDEN = INT_MIN+7;
	public static final int    PHONE_RES_NETWORK_LOST = INT_MIN+9;
	public static final int    PHONE_RES_NO_IP_ADDRESS = INT_MIN+10;
	public static final int    PHONE_RES_NO_SIP_PROXY = INT_MIN+11;
	public static final int    PHONE_RES_NUMBER_NOT_FOUND = INT_MIN+12;
	public static final int    PHONE_RES_TIMEOUT = INT_MIN+13;
	public static final int    PHONE_RES_BAD_WIFI_SIGNAL = INT_MIN+3;
	public static final int    PHONE_RES_HOLD_AND_ANSWER_NOT_SUPPORTED = INT_MIN+8;
	public static final int    PHONE_RES_REGISTRATION_NOT_ALLOWED = INT_MIN+16;
	public static final int    PHONE_RES_DIAL_WITHOUT_REGISTRATION_NOT_ALLOWED = INT_MIN+17;
	public static final int    PHONE_RES_SERVICE_UNAVAILABLE = INT_MIN+18;
	public static final int    PHONE_RES_WISPR_FAILED = INT_MIN+15;
	public static final int    PHONE_RES_WISPR_AUTHENTICATION_FAILED = INT_MIN+14;
	
	/**
	 * Positive results report a status rather than a failure. Of these, setVoipRegistrationStatus
	 * acts only on PHONE_RES_UNREGISTERED.
	 */
	public static final int    PHONE_RES_HO2CELL_COMPLETED = 1;
	public static final int    PHONE_RES_HO2VOIP_COMPLETED = 2;
	public static final int    PHONE_RES_PROVISIONED = 3;
	public static final int    PHONE_RES_UNPROVISIONED = 4;
	public static final int    PHONE_RES_UNREGISTERED = 5;
	public static final int    PHONE_RES_WISPR_SUCCEEDED = 6;
	public static final int    PHONE_RES_WISPR_LOGIN_PROGRESS = 7;
	public static final int    PHONE_RES_AP_CHANGED = 8;
	public static final int    PHONE_RES_WIFI_NORMAL = 9;
	public static final int    PHONE_RES_WIFI_HOTSPOT = 10;



	/**
	 * Second argument to handlePhoneResultEvent. It tells the receiver which path chose the string
	 * resource: 0 from setCallFailed, 1 from setVoipRegistrationFailed and 2 from
	 * setVoipRegistrationStatus.
	 */
	public static final int CALL_FAILED_RESULT_TYPE = 0;
	public static final int REGISTRATION_FAILED_RESULT_TYPE = 1;
	public static final int REGISTRATION_STATUS_RESULT_TYPE = 2;
	
    /**
     * Returns the constant false and reads no state, unlike
     * VisibilityHandler.isUniPhoneInForeground, which onHandoverToCell polls.
     */
    public static boolean isInForeground() {
    	return false;
    }
	
	/**
	 * Must run before any callback can reach the UI. Before this call, and again after
	 * uninitialize, every forwarding method drops its event without raising an error.
	 */
	public static void initialize(Handler aPhoneViewEventHandler) {
		s_ServiceHandler = aPhoneViewEventHandler;
	}
	public static void uninitialize() {
		s_ServiceHandler = null;
	}
	
	/**
	 * Synchronous pass-through that returns the service's value directly instead of posting an
	 * event. It runs on the caller's thread and needs UniPhoneService.getInstance() to be
	 * available.
	 */
	public static int queryDialingLine(String saDstNumber, String saDstName) {
		return UniPhoneService.getInstance().queryDialingLine(saDstNumber, saDstName);
	}
	
	/**
	 * Phone-state events from the telephony manager are switched only when dual mode is off; in
	 * dual mode this call does nothing.
	 */
	private static void enablePhoneStateEvents(boolean baVoipPhoneReady) {
        if(!FeatureManager.isDualModeEnabled()) {
            UniPhoneService.getInstance().getTelephonyManager().enablePhoneStateEvents(baVoipPhoneReady);
        }
	}
	
	/**
	 * Shared by setIdlePhoneStatus, setCallsIdle and setCallsNotReady, each of which calls it
	 * before its handler check. The wake lock therefore follows VoIP readiness even when no
	 * handler is installed: it is held while the phone is ready and released otherwise.
	 */
	private static void onVoipPhoneReady(boolean baVoipPhoneReady) {
		enablePhoneStateEvents(baVoipPhoneReady);
		
		StandbyLock lStandbyLock = UniPhoneService.getInstance().getStandbyLock();
		if(baVoipPhoneReady) {
			lStandbyLock.enableWakeLock();
		} else {
			lStandbyLock.disableWakeLock();
		}
	}
	
	/*
	 * Cell phone readiness is only passed on to the UI in dual mode
	 */
	public static void setIdlePhoneStatus(boolean baCellPhoneReady, boolean baVoipPhoneReady) {
		onVoipPhoneReady(baVoipPhoneReady);

        Handler handler = s_ServiceHandler;
        if (handler != null) {
    		UniPhoneLog.d(LOG_TAG, "setIdlePhoneStatus");
    		// The event is built and queued only while a handler exists, but the readiness side
    		// effects above have already run either way.
    		Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetIdlePhoneStatusPhoneViewEvent(baCellPhoneReady, baVoipPhoneReady));
    		lMessage.sendToTarget();
    	}
	}
	private static PhoneViewEvent createSetIdlePhoneStatusPhoneViewEvent(final boolean baCellPhoneReady, final boolean baVoipPhoneReady) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				// Dual mode is read inside handleEvent, so cell readiness is masked by the setting
				// in force when the event runs, not when it was posted. With dual mode off the
				// handler always receives false for cell readiness.
				aPhoneViewEventHandler.handleIdlePhoneState(baCellPhoneReady && FeatureManager.isDualModeEnabled(), baVoipPhoneReady);
			}
		};
	}
	
	public static void onVolumeEvent() {
	}

    public static void answerCellPhoneCall() {
    }

    public static void dialCellPhoneCall(String number) {
    }

    public static void endCellPhoneCall() {
    }

    public static void keepInForeground(final boolean baKeepInForeground) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
            // The flag is posted unchanged; unlike the readiness events, nothing is masked by dual
            // mode.
            Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createKeepInForegroundPhoneViewEvent(baKeepInForeground));
            lMessage.sendToTarget();
        }
    }
    private static PhoneViewEvent createKeepInForegroundPhoneViewEvent(final boolean baKeepInForeground) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleKeepInForeground(baKeepInForeground);
			}
		};
    }

    public static void setAudioState(int naAudioState) {
    }

    public static void setCallActive(final CcallId aCallIdActive, final CcallInfo aCallInfoActive, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
    	// This redirection is shared with setCallDialing, setCallRinging, setCallPreDial and
    	// setCallIncoming. A cell call while dual mode is off is not shown; a held VoIP call takes
    	// its place, or else the idle state with cell readiness false and VoIP readiness read from
    	// Cphone.
    	if(aCallIdActive.isCellCallId() && !FeatureManager.isDualModeEnabled()) { // Cell call with no dual mode
    		if(aCallIdOnHold.isInitialized() && aCallIdOnHold.isVoipCallId()) {
    			// Example: an active cell call plus an initialized held VoIP call gives
    			// setCallOnHold(held id, held info, new CcallId(), new CcallInfo()). The freshly
    			// built pair fills the second hold slot.
    			setCallOnHold(aCallIdOnHold, aCallInfoOnHold, new CcallId(), new CcallInfo());
    		} else {
    			// Going through setCallsIdle rather than posting directly also updates phone-state
    			// events and the wake lock through onVoipPhoneReady.
    			setCallsIdle(false, Cphone.isVoipPhoneReady());
    		}
    	} else {
    		Handler handler = s_ServiceHandler;
    		if (handler != null) {
    			// The anonymous event keeps references to the four call objects, not copies of
    			// them, so the handler sees those objects as they are when the message is
    			// processed.
    			Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallActivePhoneViewEvent(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold));
    			lMessage.sendToTarget();
    			// Logging happens after the post and only when a handler exists. The held call's
    			// name is logged only if its id is initialized.
    			UniPhoneLog.d(LOG_TAG, "setCallActive display name:" + aCallInfoActive.getDisplayName() + " duration:" + aCallInfoActive.getDuration());
    			if(aCallIdOnHold.isInitialized()) {
    				UniPhoneLog.d(LOG_TAG, "set mulitple calls, OnHold call display name:" + aCallInfoOnHold.getDisplayName());
    			}
    		}
    	}
    }
    private static PhoneViewEvent createSetCallActivePhoneViewEvent(final CcallId aCallIdActive, final CcallInfo aCallInfoActive, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateActive(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
			}
		};
    }

    public static void setCallDialing(final CcallId aCallIdDialing, final CcallInfo aCallInfoDialing, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
    	/*
    	 * Check if dual-mode
    	 */
    	if(aCallIdDialing.isCellCallId() && !FeatureManager.isDualModeEnabled()) {// Cell call with no dual mode
    		// Same cell-without-dual-mode redirection as setCallActive. setCallPreDial also
    		// reaches this method after making its own check.
    		if(aCallIdOnHold.isInitialized() && aCallIdOnHold.isVoipCallId()) {
    			setCallOnHold(aCallIdOnHold, aCallInfoOnHold, new CcallId(), new CcallInfo());
    		} else {
    			setCallsIdle(false, Cphone.isVoipPhoneReady());
    		}
    	} else {
    		Handler handler = s_ServiceHandler;
    		if (handler != null) {
    			Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallDialingPhoneViewEvent(aCallIdDialing, aCallInfoDialing, aCallIdOnHold, aCallInfoOnHold));
    			lMessage.sendToTarget();
    			UniPhoneLog.d(LOG_TAG, "setCallDialing display name:" + aCallInfoDialing.getDisplayName() + " duration:" + aCallInfoDialing.getDuration());
    		}
    	}
    }
    private static PhoneViewEvent createSetCallDialingPhoneViewEvent(final CcallId aCallIdDialing, final CcallInfo aCallInfoDialing, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
    	return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateDialing(aCallIdDialing, aCallInfoDialing, aCallIdOnHold, aCallInfoOnHold);
			}
		};
    }
    
    /**
     * Runs in three stages. First it flags a failed wizard test call, then it maps the result to a
     * string and a tone, and last it posts two events: the string event first and the detailed
     * event second. Both are sent from the same thread, so the handler's queue receives them in
     * that order.
     */
    public static void setCallFailed(final CcallId aCallId, final CcallInfo aCallInfo, final int naPhoneResult, final int naResultDetails) {
		// getCurrentWizardStep().name() is evaluated on every failed call, including calls made
		// outside the wizard, so the current wizard step must be non-null whenever this runs.
		UniPhoneLog.d(LOG_TAG, "isInCofigureWizard() " + ConfigurationWizardActivity.getCurrentWizardStep().name());
    	// The flag is set before the handler check, so a failed test call is recorded for
    	// AccountDoneFragment even when no handler is installed. Both the performing and the
    	// performed test states count.
    	if (ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.PERFORMING_TESTCALL ||
    			ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.TESTCALL_PERFORMED)
    	{
    		UniPhoneLog.d(LOG_TAG, "Test call failed!");
    		AccountDoneFragment.m_bTestCallFailed = true;
    	}
    	
    	Handler handler = s_ServiceHandler;
    	if (handler != null) {
        	// The resource ID of the phone call result
        	int lResStringId;
        	int lToneType;
        	// Example: PHONE_RES_BUSY gives the remote-peer-busy string with
        	// TONE_CDMA_ABBR_REORDER, and PHONE_RES_NO_SIP_PROXY gives the dial-string-syntax
        	// string with TONE_SUP_ERROR. Any code without a case, such as PHONE_RES_TIMEOUT,
        	// falls to the generic call-failure string and TONE_CDMA_PIP.
        	switch (naPhoneResult) {
        		case PHONE_RES_BUSY: {
        			lResStringId = R.string.phone_res_remote_peer_busy;
        			lToneType = ToneGenerator.TONE_CDMA_ABBR_REORDER;
        			break;
            	}
        		case PHONE_RES_FORBIDDEN: {
        			lResStringId = R.string.phone_res_number_not_reachable;
        			lToneType = ToneGenerator.TONE_CDMA_PIP;
        			break;
            	}
        		case PHONE_RES_NO_SIP_PROXY: {
        			lResStringId = R.string.phone_res_wrong_dial_string_syntax;
        			lToneType = ToneGenerator.TONE_SUP_ERROR;
        			break;
            	}
        		case PHONE_RES_NUMBER_NOT_FOUND: {
        			lResStringId = R.string.phone_res_number_not_found;
        			lToneType = ToneGenerator.TONE_CDMA_PIP;
        			break;
            	}
        		default: {
        			lResStringId = R.string.phone_res_call_failure;
        			lToneType = ToneGenerator.TONE_CDMA_PIP;
        		}
        	}
    		final int lFinalResStringId = lResStringId;
    		// Only the resource ID goes into this first event, tagged CALL_FAILED_RESULT_TYPE. The
    		// call objects and raw codes follow in the second event.
    		Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallFailedPhoneViewEvent(lFinalResStringId));
    		lMessage.sendToTarget();
    		
    		// startTone with a duration stops the tone by itself after FAILURE_TONE_LENGTH, 5 s.
    		final ToneGenerator localToneGenerator = Cphone.getFailureToneGenerator();
    		// The tone starts on the calling thread, after the first event is queued but possibly
    		// before the handler has run it. It uses the generator returned by
    		// Cphone.getFailureToneGenerator.
    		localToneGenerator.startTone(lToneType, FAILURE_TONE_LENGTH);
    		UniPhoneLog.d(LOG_TAG, "setCallFailed result: " + naPhoneResult + " details: " + naResultDetails + " display name:" + aCallInfo.getDisplayName() + " duration:" + aCallInfo.getDuration());
    		// Carries the raw result and details codes, together with the call objects, alongside
    		// the already mapped string sent first.
    		Message lMessage2 = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallFailedPhoneViewEvent2(aCallId, aCallInfo, naPhoneResult, naResultDetails));
    		lMessage2.sendToTarget();
    		
    	}
    }
    private static PhoneViewEvent createSetCallFailedPhoneViewEvent(final int naFinalResStringId) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handlePhoneResultEvent(naFinalResStringId, CALL_FAILED_RESULT_TYPE);
			}
		};
    }
    private static PhoneViewEvent createSetCallFailedPhoneViewEvent2(final CcallId aCallId, final CcallInfo aCallInfo, final int naPhoneResult, final int naResultDetails) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.CallFailedPhoneViewEvent2(aCallId, aCallInfo, naPhoneResult, naResultDetails);
			}
		};
    }

    public static void setCallIncoming(final CcallId aCallIdIncoming, final CcallInfo aCallInfoIncoming, final CcallId aCallIdActive, final CcallInfo aCallInfoActive, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
    	/*
    	 * Check if we're in dual-mode
    	 */
    	if(aCallIdIncoming.isCellCallId() && !FeatureManager.isDualModeEnabled()) {// Cell call with no dual mode
    		// An incoming cell call while dual mode is off keeps VoIP calls on screen in this
    		// order of preference: first an initialized active VoIP call, then a held VoIP call,
    		// otherwise the idle state.
    		if(aCallIdActive.isInitialized() && aCallIdActive.isVoipCallId()) {
    			// setCallActive also receives the original held call, so a held call beside the
    			// active VoIP call stays visible.
    			setCallActive(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
    		} else if(aCallIdOnHold.isInitialized() && aCallIdOnHold.isVoipCallId()) {
    			setCallOnHold(aCallIdOnHold, aCallInfoOnHold, new CcallId(), new CcallInfo());
    		} else {
    			setCallsIdle(false, Cphone.isVoipPhoneReady());
    		}
    	} else {
    		Handler handler = s_ServiceHandler;
    		if (handler != null) {
    			Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallIncomingPhoneViewEvent(aCallIdIncoming, aCallInfoIncoming, aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold));
    			lMessage.sendToTarget();
    			UniPhoneLog.d(LOG_TAG, "setCallIncoming display name:" + aCallInfoIncoming.getDisplayName() + " duration:" + aCallInfoIncoming.getDuration());
    		}
    	}
    }
    private static PhoneViewEvent createSetCallIncomingPhoneViewEvent(final CcallId aCallIdIncoming, final CcallInfo aCallInfoIncoming, final CcallId aCallIdActive, final CcallInfo aCallInfoActive, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateIncoming(aCallIdIncoming, aCallInfoIncoming, aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
			}
		};
    }

    /**
     * Posts without any cell or dual-mode check, and the redirecting methods rely on this to show
     * a held VoIP call. When those callers use it, the second pair is a freshly constructed
     * CcallId and CcallInfo.
     */
    public static void setCallOnHold(final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold, final CcallId aCallIdOnHold2, final CcallInfo aCallInfoOnHold2) {
    	Handler handler = s_ServiceHandler;
    	if (handler != null) {
    		Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallOnHoldPhoneViewEvent(aCallIdOnHold, aCallInfoOnHold, aCallIdOnHold2, aCallInfoOnHold2));
    		lMessage.sendToTarget();
    		UniPhoneLog.d(LOG_TAG, "setCallOnHold display name:" + aCallInfoOnHold.getDisplayName() + " duration:" + aCallInfoOnHold.getDuration());
    	}
    }
    private static PhoneViewEvent createSetCallOnHoldPhoneViewEvent(final CcallId aCallIdOnHold1, final CcallInfo aCallInfoOnHold1, final CcallId aCallIdOnHold2, final CcallInfo aCallInfoOnHold2) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateOnHold(aCallIdOnHold1, aCallInfoOnHold1, aCallIdOnHold2, aCallInfoOnHold2);
			}
		};
    }

    public static void setCallsIdle(final boolean baCellPhoneReady, final boolean baVoipPhoneReady) {
		// onVoipPhoneReady runs before the handler check, so wake-lock and phone-state changes
		// happen even when no handler is installed.
		onVoipPhoneReady(baVoipPhoneReady);
		
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	UniPhoneLog.d(LOG_TAG, "setCallsIdle");
        	Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallsIdlePhoneViewEvent(baCellPhoneReady, baVoipPhoneReady));
        	lMessage.sendToTarget();
        }
    }
    private static PhoneViewEvent createSetCallsIdlePhoneViewEvent(final boolean baCellPhoneReady, final boolean baVoipPhoneReady) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				// As in the idle-status event, dual mode is read when the event runs. Cell
				// readiness therefore reaches the handler only while dual mode is on.
				aPhoneViewEventHandler.handleSetCallsIdle(baCellPhoneReady && FeatureManager.isDualModeEnabled(), baVoipPhoneReady);
			}
		};
    }

    public static void setCallsNotReady() {
    	// Treats the VoIP side as not ready: the wake lock is released, and phone-state events are
    	// disabled when not in dual mode, before the not-ready event is posted.
    	onVoipPhoneReady(false);
    	
        Handler handler = s_ServiceHandler;
        if (handler != null) {
            UniPhoneLog.d(LOG_TAG, "setCallsNotReady");
            Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallsNotReadyPhoneViewEvent());
            lMessage.sendToTarget();
        }
    }
    private static PhoneViewEvent createSetCallsNotReadyPhoneViewEvent() {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateNotReady();
			}
		};
    }

    public static void setCallStatus(int naPhoneResult, int naResultDetails) {
    }

    public static void setCallTransfer(final CcallId aCallIdTransfer, final CcallInfo aCallInfoTransfer,
    								   final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	// All four objects are forwarded unchanged, with no cell or dual-mode redirection.
        	Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallTransferPhoneViewEvent(aCallIdTransfer, aCallInfoTransfer, aCallIdOnHold, aCallInfoOnHold));
        	lMessage.sendToTarget();
        	UniPhoneLog.d(LOG_TAG, "setCallTransfer"+"name: " + aCallInfoTransfer.getDisplayName());
        }
    }
    private static PhoneViewEvent createSetCallTransferPhoneViewEvent(final CcallId aCallIdTransfer, final CcallInfo aCallInfoTransfer, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateTransfer(aCallIdTransfer, aCallInfoTransfer, aCallIdOnHold, aCallInfoOnHold);
			}
		};
    }

    public static void setCallTransferring(final CcallId aCallIdTransferring, final CcallInfo aCallInfoTransferring, final String saTransferNumber,
    									   final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	// The event built here carries only aCallInfoTransferring, and the handler's
        	// transferring method takes that one argument.
        	Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallTransferringPhoneViewEvent(aCallInfoTransferring));
        	lMessage.sendToTarget();
        	UniPhoneLog.d(LOG_TAG, "setCallTransferring"+"name: " + aCallInfoTransferring.getDisplayName());
        }
    }
    private static PhoneViewEvent createSetCallTransferringPhoneViewEvent(final CcallInfo aCallInfoTransferring) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateTransferring(aCallInfoTransferring);
			}
		};
    }

    public static void setCallRinging(final CcallId aCallIdRinging, final CcallInfo aCallInfoRinging, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
    	if(aCallIdRinging.isCellCallId() && !FeatureManager.isDualModeEnabled()) { // Cell call with no dual mode
    		if(aCallIdOnHold.isInitialized() && aCallIdOnHold.isVoipCallId()) { // VoIP call exist
    			setCallOnHold(aCallIdOnHold, aCallInfoOnHold, new CcallId(), new CcallInfo());
    		} else {
    			setCallsIdle(false, Cphone.isVoipPhoneReady());
    		}
    	} else {
    		Handler handler = s_ServiceHandler;
    		if (handler != null) {
    			Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetCallRingingPhoneViewEvent(aCallIdRinging, aCallInfoRinging, aCallIdOnHold, aCallInfoOnHold));
    			lMessage.sendToTarget();
    			UniPhoneLog.d(LOG_TAG, "setCallRinging display name:" + aCallInfoRinging.getDisplayName() + " duration:" + aCallInfoRinging.getDuration());
    		}
    	}
    }
    private static PhoneViewEvent createSetCallRingingPhoneViewEvent(final CcallId aCallIdRinging, final CcallInfo aCallInfoRinging, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleSetCallStateRinging(aCallIdRinging, aCallInfoRinging, aCallIdOnHold, aCallInfoOnHold);
			}
		};
    }

    public static void setCallPreDial(final CcallId aCallIdPreDial, final CcallInfo aCallInfoPreDial, final CcallId aCallIdOnHold, final CcallInfo aCallInfoOnHold) {
    	if(aCallIdPreDial.isCellCallId() && !FeatureManager.isDualModeEnabled()) { // Cell call with no dual mode
    		if(aCallIdOnHold.isInitialized() && aCallIdOnHold.isVoipCallId()) {
    			setCallOnHold(aCallIdOnHold, aCallInfoOnHold, new CcallId(), new CcallInfo());
    		} else {
    			setCallsIdle(false, Cphone.isVoipPhoneReady());
    		}
    	} else {
    		// Reads the field directly, and setCallDialing reads it again. If the handler is
    		// cleared in between, the dialing event is simply dropped.
    		if (s_ServiceHandler != null) {
    			UniPhoneLog.d(LOG_TAG, "setCallPreDial");
    			// Logs an error only when the id is neither initialized nor a cell or VoIP id. It
    			// then goes on to setCallDialing either way.
    			if ((!aCallIdPreDial.isInitialized()) && !aCallIdPreDial.isCellCallId() && !aCallIdPreDial.isVoipCallId()) {
    				UniPhoneLog.e(LOG_TAG, "Pre-dial call id is uninitialized!");
    			}
    			
    			// Pre-dial is shown as dialing: the same arguments are handed to setCallDialing,
    			// whose own cell check fails here because this branch already excluded that case.
    			setCallDialing(aCallIdPreDial, aCallInfoPreDial, aCallIdOnHold, aCallInfoOnHold);
    		}
    	}
    }

    public static void setCellPhoneReady(boolean baReady) {
    }

    public static void setHandoverInitiated(final boolean baHandoverToGsm) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
            UniPhoneLog.d(LOG_TAG, "setHandoverInitiated");
            // The handover direction flag passes through unchanged.
            Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetHandoverInitiatedPhoneViewEvent(baHandoverToGsm));
            lMessage.sendToTarget();
        }
    }
    private static PhoneViewEvent createSetHandoverInitiatedPhoneViewEvent(final boolean baHandoverToGsm) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleHandoverInitiated(baHandoverToGsm);
			}
		};
    }

    public static void setInputModeAnswer(CcallId aCallIdIncoming, CcallId aCallIdActive, CcallId aCallIdOnHold) {
    }

    public static void setInputModeDial(CcallId aCallIdOnHold) {
    }

    public static void setInputModeEnd(final CcallId aCallId, final boolean baEnableHold) {
    	// A cell call id with dual mode off produces nothing. Any other id, or any id while dual
    	// mode is on, posts the end input mode together with the hold flag.
    	if (!aCallId.isCellCallId() || FeatureManager.isDualModeEnabled()) {
    		Handler handler = s_ServiceHandler;
    		if (handler != null) {
    			UniPhoneLog.d(LOG_TAG, "setInputModeEnd");
    			Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetInputModeEndPhoneViewEvent(aCallId, baEnableHold));
    			lMessage.sendToTarget();
    		}
    	}
    }
    private static PhoneViewEvent createSetInputModeEndPhoneViewEvent(final CcallId aCallId, final boolean baEnableHold) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleInputModeEnd(aCallId, baEnableHold);
			}
		};
    }

    public static void setInputModeNotReady() {
    }

    public static void setInputModePreDial(CcallId aCallId, CcallId aCallIdOnHold) {
    }

    public static void setInputModeSwap(final CcallId aCallIdActive, final CcallId aCallIdOnHold) {
    	// The handler is read once up front but is not used in the cell-without-dual-mode branch.
    	// There, a held VoIP call becomes setInputModeEnd with hold enabled, and without such a
    	// call nothing happens. In every other case a swap event with no arguments is posted.
    	Handler handler = s_ServiceHandler;
    	if (aCallIdActive.isCellCallId() && !FeatureManager.isDualModeEnabled()) {
    		if (aCallIdOnHold.isInitialized() && aCallIdOnHold.isVoipCallId()) {
    			setInputModeEnd(aCallIdOnHold, true /*baEnableHold*/);
    		}
    	}
		else if (handler != null) 
		{
			UniPhoneLog.d(LOG_TAG, "setInputModeSwap");
			Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT,  createSetInputModeSwapPhoneViewEvent());
			lMessage.sendToTarget();
		}
    }
    private static PhoneViewEvent createSetInputModeSwapPhoneViewEvent() {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleInputModeSwap();
			}
		};
    }

    public static void setInputModeTransfer(CcallId aCallIdTransfer, CcallId aCallIdOnHold) {
    }

    public static void setMediaRtcpStats(final CcallId aCallId, final CrtcpStats aRtcpStats) {
    	Handler handler = s_ServiceHandler;
    	if (handler != null) {
    		UniPhoneLog.d(LOG_TAG, "setMediaRtcpStats");
    		// Each statistics report is logged and posted as its own event, and the event holds
    		// the CrtcpStats reference until it runs.
    		Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT,  createSetMediaRtcpStatsEvent(aCallId, aRtcpStats));
    		lMessage.sendToTarget();
    	}
    }
	private static PhoneViewEvent createSetMediaRtcpStatsEvent(final CcallId aCallId, final CrtcpStats aRtcpStats) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleMediaRtcpStats(aCallId, aRtcpStats);
			}
		};
	}

    public static void setNoMediaError(final CcallId aCallId, final CcallInfo aCallInfo) {
    	// Logged before the handler check, so the log entry appears even when the event is
    	// dropped.
    	UniPhoneLog.d(LOG_TAG, "setNoMediaError");
    	
    	Handler handler = s_ServiceHandler;
    	if (handler != null) {
    		Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT,  createSetNoMediaErrorEvent(aCallId, aCallInfo));
    		lMessage.sendToTarget();
    	}
    }
    private static PhoneViewEvent createSetNoMediaErrorEvent(final CcallId aCallId, final CcallInfo aCallInfo) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleNoMediaError(aCallId, aCallInfo);
			}
		};
	}
    
    public static void setVoipPhoneReady(boolean baReady) {
    }

    public static void setVoipRegistrationFailed(int naPhoneResult, int naResultDetails) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	// The resource ID of the VOIP registration result
        	int lResStringId = 0;
        	switch (naPhoneResult) {
        		case PHONE_RES_BAD_VOIP_SETTINGS: {
            		// Details 404, 401 and 606 each get their own string. Example:
            		// PHONE_RES_BAD_VOIP_SETTINGS with 401 gives the wrong-access-code string,
            		// while any other detail, such as 500, gives the generic check-settings
            		// string.
            		switch(naResultDetails) {
            			case 404:// NOT FOUND
            				lResStringId = R.string.error_service_not_activated;
            				break;
            			case 401:// NOT AUTHORIZED
            				lResStringId = R.string.error_wrong_access_code;
            				break;
            			case 606:
            				lResStringId = R.string.error_account_already_logged_in;
            				break;
            			default:
            				lResStringId = R.string.phone_res_registration_error_check_voip_settings;
            		}
            		break;
            	}
        		case PHONE_RES_NO_IP_ADDRESS: {
        			// In single mode no string is chosen for a missing IP address, so only the
        			// raw-code event is posted for it.
        			if (FeatureManager.isDualModeEnabled())
        				lResStringId = R.string.phone_res_no_ip_address;
            		break;
            	}
        		case PHONE_RES_BAD_WIFI_SIGNAL: {
        			lResStringId = R.string.phone_res_registration_error_bad_wifi_signal;
            		break;
            	}
        		case PHONE_RES_BAD_NETWORK: {
        			lResStringId = R.string.phone_res_registration_error_net_problem;
            		break;
            	}
        		case PHONE_RES_FAILED: {
        			// Detail 606 maps to the same already-logged-in string here as under bad VoIP
        			// settings. Any other detail gives the generic registration-error string.
        			switch(naResultDetails) {
        				case 606:
        					lResStringId = R.string.error_account_already_logged_in;
        				break;
        				default:
        					lResStringId = R.string.phone_res_registration_error;
        			}
            		break;
            	}
        	}
        	
        	// Android resource IDs are positive, so this test separates a chosen string from the 0
        	// default.
        	if (lResStringId > 0) {
        		final int lFinalResStringId = lResStringId;
        		Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetVoipRegistrationFailedPhoneViewEvent(lFinalResStringId));
        		lMessage.sendToTarget();
        		UniPhoneLog.d(LOG_TAG, "setVoipRegistrationFailed result: " + naPhoneResult + " details: " + naResultDetails);
        	}
        	// Posted whether or not a string was chosen, and after the string event when there is
        	// one, so the receiver always gets the raw result and details.
        	Message lMessage2 = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetVoipRegistrationFailedPhoneViewEvent2(naPhoneResult, naResultDetails));
        	lMessage2.sendToTarget();
        }
    }
    private static PhoneViewEvent createSetVoipRegistrationFailedPhoneViewEvent(final int naFinalResStringId) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handlePhoneResultEvent(naFinalResStringId, REGISTRATION_FAILED_RESULT_TYPE);
			}
		};
    }
    
    private static PhoneViewEvent createSetVoipRegistrationFailedPhoneViewEvent2(final int naPhoneResult, final int naResultDetails) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleVoipRegistrationFailedViewEvent2(naPhoneResult, naResultDetails);
			}
		};
    }
    
    /**
     * Every status is logged, even when no handler is installed. Only PHONE_RES_UNREGISTERED
     * outside the provisioning wizard posts anything: the unregistration-success string under
     * REGISTRATION_STATUS_RESULT_TYPE. PHONE_RES_PROVISIONED, for example, is only logged.
     */
    public static void setVoipRegistrationStatus(int naPhoneResult, int naResultDetails) {
    	UniPhoneLog.d(LOG_TAG, "setVoipRegistrationStatus result: " + naPhoneResult + " details: " + naResultDetails);
    	Handler handler = s_ServiceHandler;
    	if (handler != null) {
        	// The resource ID of the VOIP registration result
        	if (naPhoneResult == PHONE_RES_UNREGISTERED && !FeatureManager.isProvisioningWizard()) {
				final int lFinalResStringId = R.string.phone_res_unregistration_success;
        		Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createSetVoipRegistrationStatusPhoneViewEvent(lFinalResStringId));
        		lMessage.sendToTarget();
        	}
        }
    }
    private static PhoneViewEvent createSetVoipRegistrationStatusPhoneViewEvent(final int naFinalResStringId) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handlePhoneResultEvent(naFinalResStringId, REGISTRATION_STATUS_RESULT_TYPE);
			}
		};
    }

    public static void setWlanIp(String saWlanIp) {
    }

    public static void startIncomingRinging(final CcallId aCallIdIncoming, final CcallInfo aCallInfoIncomming, final CcallId aCallIdActive, final CcallId aCallIdOnHold) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	// The incoming call's info is passed on, but for the active and held calls only their
        	// ids are.
        	Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT,  createStartIncomingRingingPhoneViewEvent(aCallIdIncoming, aCallInfoIncomming, aCallIdActive, aCallIdOnHold));
        	lMessage.sendToTarget();
        	UniPhoneLog.d(LOG_TAG, "startIncomingRinging");
        }
    }
    private static PhoneViewEvent createStartIncomingRingingPhoneViewEvent(final CcallId aCallIdIncoming, final CcallInfo aCallInfoIncomming, final CcallId aCallIdActive, final CcallId aCallIdOnHold) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleStartIncomingRinging(aCallIdIncoming, aCallInfoIncomming, aCallIdActive, aCallIdOnHold);
			}
		};
    }

    public static void startOutgoingRinging(CcallId aCallIdOutgoing, CcallId aCallIdOnHold) {
    }

    public static void stopIncomingRinging(final CcallId aCallId) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
            // Only incoming ringing is forwarded to the handler; stopOutgoingRinging below just
            // logs and returns.
            Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT,  createStopIncomingRingingPhoneViewEvent(aCallId));
            lMessage.sendToTarget();
            UniPhoneLog.d(LOG_TAG, "stopIncomingRinging");
        }
    }
    private static PhoneViewEvent createStopIncomingRingingPhoneViewEvent(final CcallId aCallId) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleStopIncomingRinging(aCallId);
			}
		};
    }

    public static void stopOutgoingRinging(CcallId aCallId) {
    	UniPhoneLog.d(LOG_TAG, "stopOutgoingRinging ignored");
    }

    public static void enableHandover(final boolean baEnable, final boolean baHandoverToGsm) {
        Handler handler = s_ServiceHandler;
        if (handler != null) 
        {
            // Both flags go to the handler unchanged, and no dual-mode check is made here.
            Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT,  createEnableHandoverPhoneViewEvent(baEnable, baHandoverToGsm));
            lMessage.sendToTarget();
        }
    }
    private static PhoneViewEvent createEnableHandoverPhoneViewEvent(final boolean baEnable, final boolean baHandoverToGsm) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleEnableHandover(baEnable, baHandoverToGsm);
			}
		};
    }

    /**
     * Blocks the calling thread before posting. It polls every WAIT_FOR_UI_SLEEP ms while
     * VisibilityHandler reports the app in the foreground, gives up after WAIT_FOR_UI_TIMEOUT, and
     * then posts the event either way. Example: if the app stays in front, about 30 sleeps of 100
     * ms pass before the post; if the app is already in the background, there is no wait at all.
     */
    public static void onHandoverToCell() {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
            // uptimeMillis is a monotonic clock, so changes to the wall-clock time cannot shorten
            // or stretch the wait.
            long lTimeout = SystemClock.uptimeMillis() + WAIT_FOR_UI_TIMEOUT;
            while (VisibilityHandler.isUniPhoneInForeground() && SystemClock.uptimeMillis() <= lTimeout) 
            {
                try {
                	Thread.sleep(WAIT_FOR_UI_SLEEP);
				} catch (InterruptedException e) {
					UniPhoneLog.e(LOG_TAG, "onHandoverToCell sleep interrupted");
				}
            }
            
            // Posted even when the timeout expired with the app still in the foreground.
            Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createOnHandoverToCellPhoneViewEvent());
            lMessage.sendToTarget();
            UniPhoneLog.d(LOG_TAG, "onHandoverToCell");
            
        }
    }
    private static PhoneViewEvent createOnHandoverToCellPhoneViewEvent() {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleOnHandoverToCellEvent();
			}
		};
    }

    public static void onLoudSpeakerEvent() {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	// The event carries no payload, so no speaker state travels with it.
        	Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createOnLoudsSpeakerEventPhoneViewEvent());
        	lMessage.sendToTarget();
            UniPhoneLog.d(LOG_TAG, "onLoudSpeakerEvent");
        }
    }
    private static PhoneViewEvent createOnLoudsSpeakerEventPhoneViewEvent() {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleOnLoudspeakerEvent();
			}
		};
    }

    public static void onMicMuteEvent() {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	// Like the loudspeaker event, it carries no payload.
        	Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createOnMicMuteEventPhoneViewEvent());
        	lMessage.sendToTarget();
            UniPhoneLog.d(LOG_TAG, "onMicMuteEvent");
        }
    }
    private static PhoneViewEvent createOnMicMuteEventPhoneViewEvent() {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleOnMicMuteEvent();
			}
		};
    }

    public static void onSignalLevels(final Crssi aRssi, final CcellPhoneSignal aCellPhoneSignal) {
        Handler handler = s_ServiceHandler;
        if (handler != null) {
        	// The Crssi and CcellPhoneSignal objects travel together in one event, and the handler
        	// receives both references unchanged.
        	Message lMessage = handler.obtainMessage(PhoneViewEventHandler.PHONE_ENGINE_EVENT, createOnSignalLevelsPhoneViewEvent(aRssi, aCellPhoneSignal));
        	lMessage.sendToTarget();
        }
    }
    private static PhoneViewEvent createOnSignalLevelsPhoneViewEvent(final Crssi aRssi, final CcellPhoneSignal aCellPhoneSignal) {
		return new PhoneViewEvent() {
			@Override
			protected void handleEvent(PhoneViewEventHandler aPhoneViewEventHandler) {
				aPhoneViewEventHandler.handleOnSignalLevels(aRssi, aCellPhoneSignal);
			}
		};
    }

}
