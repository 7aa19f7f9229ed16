package com.ixsarix.uniphone.audio;

/**
 * Used for ZTE devices, which use the audio mode 2 (MODE_IN_CALL) for the VoIP call.
 */
public class AudioStateVoipZTE extends AudioState {

	// Don't mute the microphone by default.
	private static final boolean MICROPHONE_MUTE_MODE = false;

	// Don't enable the speakerphone either.
	private static final boolean SPEAKERPHONE_MODE = false;

	// For ZTE devices we need the audio to be in MODE_IN_CALL
	private static final int AUDIO_MODE = android.media.AudioManager.MODE_IN_CALL;

	// The rest are the same as for all other devices.
	private static final int RINGER_MODE = android.media.AudioManager.RINGER_MODE_SILENT;

	private static final int VIBRATE_NOTIFICATION_SETTING = android.media.AudioManager.VIBRATE_SETTING_OFF;

	private static final int VIBRATE_RINGER_SETTING = android.media.AudioManager.VIBRATE_SETTING_OFF;

	/**
	 * Unlike AudioStateVoip, there is no API-level check, so mode 2 is used on every platform
	 * version.
	 */
	AudioStateVoipZTE( int naStreamVolume )
	{
		// Only the stream volume varies between instances. The ringer and vibration values match
		// AudioStateVoip.
		super(
				MICROPHONE_MUTE_MODE,
				SPEAKERPHONE_MODE,
				AUDIO_MODE,
				RINGER_MODE,
				naStreamVolume,
				VIBRATE_NOTIFICATION_SETTING,
				VIBRATE_RINGER_SETTING );
	}
}
