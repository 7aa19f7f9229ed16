/*
 * Static entry points that pass speaker and audio-route commands to the AudioManager owned by the
 * running UniPhoneService, logging each call first. No state is kept here: every method reaches
 * the manager through getAudioManager, so each call acts on whatever service instance is current
 * at that moment.
 */
package com.ixsarix.uniphone.jni;

import android.media.AudioTrack;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.audio.AudioManager;

public class CspeakerRouter
{
	/**
	 * The tag used for logs
	 */
	private static final String LOG_TAG = "CspeakerRouter";

	public static void disableVoipSpeakerRoute(boolean baForgetSavedAudioState)
	{
		UniPhoneLog.d(LOG_TAG, "disableVoipSpeakerRoute: " + baForgetSavedAudioState);
		getAudioManager().disableVoipSpeakerRoute(baForgetSavedAudioState);
	}

	public static void enableLoudSpeaker(boolean baEnable)
	{
		UniPhoneLog.d(LOG_TAG, "enableLoudSpeaker: " + baEnable);
		getAudioManager().enableLoudSpeaker(baEnable);
	}

	public static void enableVoipSpeakerRoute()
	{
		UniPhoneLog.d(LOG_TAG, "enableVoipSpeakerRoute");
		getAudioManager().enableVoipSpeakerRoute();
	}

    public static void forgetSavedAudioState() {
        UniPhoneLog.d(LOG_TAG, "forgetSavedAudioState");
        getAudioManager().forgetSavedAudioState();
    }

	public static boolean isLoudSpeakerEnabled()
	{
		UniPhoneLog.d(LOG_TAG, "isLoudSpeakerEnabled");
		return getAudioManager().isLoudSpeakerEnabled();
	}

	public static void setAudioTrack(AudioTrack aAudioTrack)
	{
		UniPhoneLog.d(LOG_TAG, "Set the AudioTrack:" + aAudioTrack);
		getAudioManager().setAudioTrack(aAudioTrack);
	}

	/**
	 * Entering a call is mapped onto turning the VoIP speaker route on, with its log line.
	 */
	public static void setAudioInCall()
	{
		enableVoipSpeakerRoute();
	}

	/**
	 * Leaving a call disables the route and passes true, asking that the saved audio state be
	 * forgotten as well.
	 */
	public static void unsetAudioInCall()
	{
		disableVoipSpeakerRoute(true);
	}

	public static void voipSpeakerRouteDisabled()
	{
		UniPhoneLog.d(LOG_TAG, "voipSpeakerRouteDisabled");
		getAudioManager().voipSpeakerRouteDisabled();
	}
	
	/**
	 * Looked up on each call rather than cached in a field.
	 */
	private static AudioManager getAudioManager()
	{
		return UniPhoneService.getInstance().getAudioManager();
	}
}
