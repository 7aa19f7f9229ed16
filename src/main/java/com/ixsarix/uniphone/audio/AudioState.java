package com.ixsarix.uniphone.audio;

import com.ixsarix.uniphone.platform.PlatformInfo;

/**
 * Used to store the audio settings that can influence the outgoing and incoming audio streams in and out of the phone.
 */
public class AudioState {
	// Is the microphone muted or not.
	private boolean m_bMicrophoneMuted;

	// Is speakerphone enabled or not.
	private boolean m_bSpeakerphoneEnabled;

	// What is the audio mode set.
	private int m_nAudioMode;

	// Ring mode setting.
	private int m_nRingerMode;

	// The stream volume of this audio state.
	private int m_nStreamVolume;

	// Vibration setting for the application notifications.
	private int m_nVibrateNotificationSetting;

	// Vibration setting for the phone in the ringer mode.
	private int m_nVibrateRingerSetting;

	// No arg constructor used to set some default settings
	AudioState()
	{
		// These defaults are not applied as they stand: getAudioState overwrites all seven fields
		// from the system.
		m_bMicrophoneMuted = false;
		m_bSpeakerphoneEnabled = false;

		// MODE_IN_COMMUNICATION (3) exists only from API 11, so older platforms fall back to
		// MODE_NORMAL.
		if ( PlatformInfo.hasApiLevel(PlatformInfo.API_LEVEL11_3_0) )
		{
			m_nAudioMode = android.media.AudioManager.MODE_IN_COMMUNICATION;
		}
		else
		{
			m_nAudioMode = android.media.AudioManager.MODE_NORMAL;
		}

		m_nRingerMode = android.media.AudioManager.RINGER_MODE_NORMAL;

		// Volume 0 is only a default. A captured state always carries the current voice call
		// stream volume.
		m_nStreamVolume = 0;

		m_nVibrateNotificationSetting = android.media.AudioManager.VIBRATE_SETTING_OFF;
		m_nVibrateRingerSetting = android.media.AudioManager.VIBRATE_SETTING_OFF;
	}
	
	/**
	 * This sets every field at once. The VoIP subclasses use it to build a fixed target state
	 * around a given stream volume.
	 */
	AudioState( boolean baMicrophoneMuted, boolean baSpeakerphoneEnabled, int naAudioMode, int naRingerMode, int naStreamVolume, int naVibrateNotificationSetting, int naVibrateRingerSetting )
	{
		m_bMicrophoneMuted = baMicrophoneMuted;
		m_bSpeakerphoneEnabled = baSpeakerphoneEnabled;
		m_nAudioMode = naAudioMode;
		m_nRingerMode = naRingerMode;
		m_nStreamVolume = naStreamVolume;
		m_nVibrateNotificationSetting = naVibrateNotificationSetting;
		m_nVibrateRingerSetting = naVibrateRingerSetting;
	}

	/**
	 * Get the current set audio mode.
	 * 
	 * @return the audio mode set.
	 */
	int getAudioMode()
	{
		// AudioManager.setAudioState applies this mode after first switching to MODE_IN_CALL.
		return m_nAudioMode;
	}

	/**
	 * Is the microphone muted.
	 * @return true if the microphone is currently mute.
	 */
	boolean getMicMuted()
	{
		return m_bMicrophoneMuted;
	}

	/**
	 * Get the currently set ringer mode.
	 * 
	 * @return The currently set ringer mode.
	 */
	int getRingerMode()
	{
		return m_nRingerMode;
	}

	/**
	 * Get the stream volume of the AudioState.
	 * @return the volume.
	 */
	int getStreamVolume()
	{
		// This volume is applied to the voice call stream only.
		return m_nStreamVolume;
	}

	/**
	 * Is vibration set for the notification setting.
	 * 
	 * @return The vibration state of the notification setting.
	 */
	int getVibrateNotificationSetting()
	{
		// The value is one of the VIBRATE_SETTING_* constants, not a boolean flag.
		return m_nVibrateNotificationSetting;
	}

	/**
	 * Is vibration set for the ringer setting.
	 * 
	 * @return	The vibration state of the ringer setting.
	 */
	int getVibrateRingerSetting()
	{
		// The value is one of the VIBRATE_SETTING_* constants, not a boolean flag.
		return m_nVibrateRingerSetting;
	}

	boolean isSpeakerphoneEnabled()
	{
		return m_bSpeakerphoneEnabled;
	}
	
	/**
	 * Set a new Audio mode.
	 * 
	 * @param naAudioMode
	 *            the new AudioMode.
	 */
	void setAudioMode( int naAudioMode )
	{
		m_nAudioMode = naAudioMode;
	}

	/**
	 * Mute the microphone
	 * 
	 * @param baMuteMode
	 *            if true mute the microphone if false enable it.
	 */
	void setMicMuted( boolean baMuteMode )
	{
		m_bMicrophoneMuted = baMuteMode;
	}

	/**
	 * Set the new ringer mode.
	 * @param naRingerMode the new ringer mode.
	 */
	void setRingerMode( int naRingerMode )
	{
		m_nRingerMode = naRingerMode;
	}

	/**
	 * Enable or disable the speakerphone.
	 * @param baSpeakerphoneEnabled if true the speakerphone will be enabled otherwise disabled.
	 */
	void setSpeakerphoneEnabled( boolean baSpeakerphoneEnabled )
	{
		m_bSpeakerphoneEnabled = baSpeakerphoneEnabled;
	}

	/**
	 * Set the stream volume for this AudioState.
	 * 
	 * @param naStreamVolume
	 *            The value of the stream volume.
	 */
	void setStreamVolume( int naStreamVolume )
	{
		m_nStreamVolume = naStreamVolume;
	}

	/**
	 * Set the vibration on/off for the notification setting.
	 * @param naSetting the new vibration state.
	 */
	void setVibrateNotificationSetting( int naSetting )
	{
		m_nVibrateNotificationSetting = naSetting;
	}

	/**
	 * Set the vibration on/off for the ringer setting.
	 * @param naSetting the new vibration state.
	 */
	void setVibrateRingerSetting( int naSetting )
	{
		m_nVibrateRingerSetting = naSetting;
	}
}
