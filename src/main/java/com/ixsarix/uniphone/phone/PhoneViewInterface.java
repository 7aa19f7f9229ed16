/*
 * Declares the callbacks a phone screen receives as calls and connections change. They cover call
 * state updates that carry ids and info for up to two held calls plus a dialing or alerting call,
 * and input modes. They also cover readiness and registration results for the cellular and VoIP
 * sides, signal and audio state, and the dialing-line query with its result constants.
 */
package com.ixsarix.uniphone.phone;

import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CcellPhoneSignal;
import com.ixsarix.uniphone.wrappers.Crssi;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

public interface PhoneViewInterface {
    /** Select Cellular Phone output */
    int QUERY_DIALING_RESULT_PREFER_CELLPHONE = 0;
    /** Select VoIP Phone output */
    int QUERY_DIALING_RESULT_PREFER_VOIPPHONE = 1;
    /** Call is canceled by user */
    int QUERY_DIALING_RESULT_CANCEL_CALL = -1;
    
    /**
     * keepInForeground sets whether the screen should stay in the foreground, and isInForeground
     * reports whether it is there.
     */
    boolean isInForeground();
    
    void keepInForeground(boolean pbKeepInForeground);
    
	void onLoudSpeakerEvent();

    void onMicMuteEvent();
    
    /**
     * @brief Callback Volume event
     */
    void onVolumeEvent();

    /**
     * The call-state setters take the first and second held calls as id and info pairs, in the
     * same order throughout.
     */
    void setCallActive(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2);

    /**
     * Dialing takes the dialing call and the alerting call as two separate pairs.
     */
    void setCallDialing(final CcallId aCallIdDialing, final CcallInfo aCallInfoDialing, final CcallId aCallIdAlerting, final CcallInfo aCallInfoAlerting);

    /**
     * Both failure variants take the SIP reason and the cause code of the failed call.
     */
    void setCallFailed(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, int naSipReason, int naSipCauseCode);

    void setCallFailed2(CcallId aCallIdOnHold1, final CcallInfo aCallInfoOnHold1, final int naSipReason, final int naSipCauseCode);

    /**
     * Incoming adds the dialing pair after the two held pairs.
     */
    void setCallIncoming(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2, CcallId aCallIdDialing, CcallInfo aCallInfoDialing);

    void setCallOnHold(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2);
    
    /**
     * Before dialing, only the dialing call's info is passed, together with a flag for whether
     * dialing started from the cellular phone.
     */
    void setCallPreDial(boolean baFromCellPhone, CcallInfo aCallInfoDialing);

    void setCallRinging(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2);
    
    /**
     * Takes an untyped object together with a reason code.
     */
    void setCallStatus(Object aObject, int naReason);

    void setCallTransfer(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aCallInfoOnHold2);

    /**
     * Transferring passes the transfer target as a string, alongside the held and dialing calls.
     */
    void setCallTransferring(final CcallId aCallIdOnHold1, final CcallInfo aCallInfoOnHold1, final String saTarget, final CcallId aCallIdDialing, final CcallInfo aCallInfoDialing);
    
	/**
	 * Both idle setters take the cellular flag first and the VoIP flag second.
	 */
	void setCallsIdle(boolean baIdleCellPhone, boolean baIdleVoipPhone);

	void setCallsNotReady();

	void setCellPhoneReady(boolean baReady);
	
	void setIdlePhoneStatus(final boolean baCellPhoneIsIdle, final boolean baVoipPhoneIsIdle);

	/**
	 *
	 * @param aCallIdOnHold1 call id (transfer part 1)
	 * @param aCallIdOnHold2 call id (transfer part 2)
	 * @param aCallIdDialing current active call id
	 */
	void setInputModeAnswer(final CcallId aCallIdOnHold1, final CcallId aCallIdOnHold2, final CcallId aCallIdDialing);

	/**
	 *
	 * @param aCallIdDialing current active call id
	 */
	void setInputModeDial(final CcallId aCallIdDialing);

	/**
	 * The end input mode also says whether the call is a cellular one.
	 */
	void setInputModeEnd(final CcallId aCallIdDialing, final boolean baCellPhoneCall);

	void setInputModeNotReady();

	/**
	 *
	 * @param aCallIdOnHold1 call id (call on hold)
	 * @param aCallIdOnHold2 call id (second call on hold)
	 */
	void setInputModePreDial(final CcallId aCallIdOnHold1, final CcallId aCallIdOnHold2);

	void setInputModeSwap();

	/**
	 *
	 * @param aCallIdOnHold1 call id (part 1)
	 * @param aCallIdOnHold2 call id (part 2)
	 */
	void setInputModeTransfer(final CcallId aCallIdOnHold1, final CcallId aCallIdOnHold2);

	void setMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats);

	void setNoMediaError(CcallId aCallIdOnHold1, CcallInfo aCallInfoOnHold1);

	void setVoipPhoneReady(boolean baReady);

	/**
	 * Registration failures come in two forms, a SIP reason or a SIP internal fail reason, each
	 * followed by a reserved second value.
	 */
	void setVoipRegistrationFailed(int naSipReason, int naReserved);
	
	void setVoipRegistrationFailed2(int naSipInternalFailReason, int naReserved);

    void setVoipRegistrationStatus(int naReason, int naStatus);

    /**
     * Cellular call control: answering, dialing a given number and ending the call.
     */
    void answerCellPhoneCall();
    void dialCellPhoneCall(String saNumber);
    void endCellPhoneCall();
    void onSignalLevels(final Crssi aRssi, final CcellPhoneSignal aSignalStrength);

	void enableHandover(final boolean baEnable, final boolean baFromVoipDial);
	
	/**
	 * @brief Query dialing line
	 * @param saName - Display name
	 * @param saNumber - Number
	 */
    int queryDialingLine(final String saName, final String saNumber);

    void setWlanIp(String saIp);

    //
    // AUDIO:
    //
    void setAudioState(int naState);

    void setHandoverInitiated(boolean baInitiated);
}
