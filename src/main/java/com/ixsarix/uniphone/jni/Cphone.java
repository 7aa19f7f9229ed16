/*
 * Binds Java callers to the native phone engine, where most call-control methods are declared
 * native. The Java code decides how a dial request is carried out: dual mode goes straight to
 * home-country checks, emergency numbers go to dialSosCall, and VoIP dialing needs an idle cell
 * phone and a ready or unregistered-allowed VoIP line. Refusals give audible and visual feedback:
 * a failure tone plus a toast, or an alert dialog when home-country rules block the call. A shared
 * tone generator is kept for failure feedback.
 */
package com.ixsarix.uniphone.jni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.wrappers.CcallId;

public class Cphone {
	private static final String LOG_TAG = "Cphone";

	// handover options
	public static final int eHandoverModeToCell = 1;
	/**
	 * Values passed to handover(int).
	 */
	public static final int eHandoverModeToVoip = 2;

	private static final int FAILURE_TONE_LENGTH = 5000; // 5 sec.

	/**
	 * Shared generator for the failure tone, created on first use and reused afterwards.
	 */
	private static ToneGenerator sFailureToneGen;

	/**
	 * The failure tone generator, also used by CphoneView for failed calls.
	 */
	static ToneGenerator getFailureToneGenerator() {
		// Created on the voice-call stream at maximum volume, then the same instance is returned
		// on every later call.
		if (sFailureToneGen == null) {
			sFailureToneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
		}
		return sFailureToneGen;
	}

	public static native void answerCall(CcallId aNewCallId,
			CcallId aActiveCallId, boolean bHangupActiveCall);

	public static native void decreaseVolume(int nVolumeStep);

	/**
	 * Private, so the native dial is reached only through dialCall(Context, ...), which applies
	 * the home-country checks first.
	 */
	private static native void dialCall(String szNumber, String szName,
			String szNameType, boolean bUseCellPhone);

	public static native void dialSosCall(String szNumber);

	public static native void enableVoip(boolean bIsEnabled, boolean bForce);

	public static native void endCall(CcallId aEndCallId);

	public static native String getAudioProviderVersion();

	public static native int getVolume();

	public static native void handover(int nHandoverMode);

	public static native boolean hasVoipCall();

	public static native void holdCall(CcallId aHoldCallId);

	public static native void ignoreCall(CcallId aIgnoreCallId);

	public static native void increaseVolume(int nVolumeStep);

	public static native boolean isCellPhoneReady();

	public static native boolean isHandoverToCellPossible();

	public static native boolean isHandoverToVoipPossible();

	public static native boolean isHoldPossible(CcallId aHoldCallId);

	public static native boolean isLoudSpeakerOn();

	public static native boolean isMicMuted();

	public static native boolean isSosNumber(String szNumber);

	public static native boolean isVoipPhoneReady();

	public static native void loginVoip();

	public static native void logoutVoip();

	public static native void muteMic(boolean bMute);

	public static native void phoneInitialize();

	public static native void phoneUninitialize();

	public static native void playNotificationSound(CcallId aNotificationCallId);

	public static native void refreshCallState();

	public static native boolean reinitialize(boolean bForceChange);

	public static native void rejectCall(CcallId aRejectCallId);

	public static native void resumeCall(CcallId aResumedCallId);

	public static native void selectDialingLine(boolean bUseCellPhone);

	public static native void sendDtmf(String szDigits);

	public static native void setCallTransfer(boolean bIsEnabled);

	public static native void setVolume();

	public static native void setVolume(int nVolume, boolean bShowToast);

	public static native void swapCalls(CcallId aCall2SwapId1,
			CcallId aCall2SwapId2);

	public static native void transferCall(CcallId aTransferCallId,
			String szNumber, String sName);

	public static native void transferCalls(CcallId aCall2SwapId,
			CcallId aCall2TransferId);

	public static native void useLoudSpeaker(boolean bIsSpeakerOn);

	public static native void verifyVoip();

	/**
	 * Checks run in order: dual mode, emergency number, VoIP readiness, then failure feedback; the
	 * first match wins.
	 */
	public static void dialCallIfReady(Context aContext, String szNumber,
			String szName, String szNameType, boolean bUseCellPhone) {
		UniPhoneLog.d(LOG_TAG, "dialCallIfReady " + szNumber);

		// In dual mode no readiness check happens here, and the caller's line choice is passed on
		// unchanged.
		if (FeatureManager.isDualModeEnabled()) {
			dialCall(aContext, szNumber, szName, szNameType, bUseCellPhone);
		}
		// In non-dual mode SOS number can always be dialled
		else if (isSosNumber(szNumber)) {
			dialSosCall(szNumber);
		}
		// We are either in registered state or in registration state to VoIP
		else if (CcellPhone.isIdle()
				&& (isVoipPhoneReady() || Csettings
						.isVoipDialWithoutRegistrationEnabled())) {
			// This path always dials over VoIP, ignoring the caller's bUseCellPhone.
			dialCall(aContext, szNumber, szName, szNameType, false);
		} else {
			// Failure feedback: the tone plays for FAILURE_TONE_LENGTH and a toast names the app.
			ToneGenerator toneGen = getFailureToneGenerator();
			toneGen.startTone(ToneGenerator.TONE_CDMA_PIP,
					FAILURE_TONE_LENGTH);

			// The toast text differs depending on whether a cellular call is active.
			if (CcellPhone.isIdle()) {
				Toast
						.makeText(
								UniPhoneService.getInstance(),
								aContext
										.getString(
												R.string.phone_res_service_is_currently_not_available,
												aContext
														.getString(R.string.app_name)),
								Toast.LENGTH_LONG).show();
			} else {
				Toast
						.makeText(
								UniPhoneService.getInstance(),
								aContext
										.getString(
												R.string.phone_res_service_is_not_available_during_call_call,
												aContext
														.getString(R.string.app_name)),
								Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * True only when the number equals the telephony manager's voice mail number exactly; every
	 * other number returns false.
	 */
	public static boolean shallBeDialledWithCellPhone(String szNumber) {
		UniPhoneLog.d(LOG_TAG, "shallBeDialledWithCellPhone " + szNumber);

		boolean bShallBeDialledWithCellPhone = false;

		String szVoiceMailNumber = UniPhoneService.getInstance()
				.getTelephonyManager().getVoiceMailNumber();
		if (szNumber.equals(szVoiceMailNumber)) {
			UniPhoneLog
					.d(LOG_TAG,
							"Dial using CS, since the number equals to the Voice mail number: "
									+ szVoiceMailNumber);
			bShallBeDialledWithCellPhone = true;
		}

		return bShallBeDialledWithCellPhone;
	}

	/**
	 * Three outcomes: the test number is dialed only when the home-country handler has network,
	 * calls are blocked when it disallows them, and everything else is dialed directly.
	 */
	public static void dialCall(Context aContext, String szNumber,
											 String szName,
											 String szNameType, boolean bUseCellPhone) {		
		// The test-call number bypasses getAllowedToCall and depends only on network availability
		// from the home-country handler.
		if (FeatureManager.useInHomeCountry() && szNumber.equals(UniPhoneService.getInstance().getString(R.string.voip_test_call_number))) {
			if (UniPhoneService.getInstance().getHomeCountryHandler().gotNetwork()) {
				dialCall( szNumber, szName, szNameType, bUseCellPhone);
			} else {
				// Home-country status and selection are used as indexes into string arrays; with no
				// selection stored yet (-1) the first country is named.
				String messagestring = String.format(aContext.getResources().getStringArray(R.array.home_country_call_fail)[Csettings.getHomeCountryStatus()],
								aContext.getString(R.string.app_name), 
								aContext.getResources().getStringArray(R.array.in_set_home_country)[Math.max(0, Csettings.getHomeCountrySelection())]);
				
				new AlertDialog.Builder(
	            		    aContext).setMessage(messagestring)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			}			
		} else if (FeatureManager.useInHomeCountry() && !UniPhoneService.getInstance().getHomeCountryHandler().getAllowedToCall() && aContext != null) {
				// Shown only when a context exists, since the dialog and strings need it; the
				// message is built as in the test-number branch.
				String messagestring = String.format(aContext.getResources().getStringArray(R.array.home_country_call_fail)[Csettings.getHomeCountryStatus()],
								aContext.getString(R.string.app_name), 
								aContext.getResources().getStringArray(R.array.in_set_home_country)[Math.max(0, Csettings.getHomeCountrySelection())]);				
				
				new AlertDialog.Builder(
	            		    aContext).setMessage(messagestring)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();			
		} else {
			// Reached when home-country mode is off, calls are allowed, or no context was given.
			dialCall( szNumber, szName, szNameType, bUseCellPhone);
		}				
	}
}
