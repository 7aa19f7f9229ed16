package com.ixsarix.uniphone.audio;

import com.ixsarix.uniphone.platform.PlatformInfo;

/**
 * Used to store audio settings for a VoIP call for all supported features.
 */
public class AudioStateVoip extends AudioState {
	// Don't mute the microphone by default.
	private static final boolean MICROPHONE_MUTE_MODE = false;

	// Don't enable the speakerphone either.
	private static final boolean SPEAKERPHONE_MODE = false;

	// Default behavior used currently with some exceptions for devices that require other settings to run the VoIP call
	private static final int AUDIO_MODE = android.media.AudioManager.MODE_NORMAL;

	/**
	 * A silent ringer keeps rings quiet during the VoIP call. The saved state brings the old
	 * ringer mode back.
	 */
	private static final int RINGER_MODE = android.media.AudioManager.RINGER_MODE_SILENT;

	// Turn off vibaration in the application and in the ringer mode.
	private static final int VIBRATE_NOTIFICATION_SETTING = android.media.AudioManager.VIBRATE_SETTING_OFF;
	private static final int VIBRATE_RINGER_SETTING = android.media.AudioManager.VIBRATE_SETTING_OFF;

	AudioStateVoip( int naStreamVolume )
	{
		// The AUDIO_MODE passed here is replaced below on API 11 and later.
		super( MICROPHONE_MUTE_MODE,
				SPEAKERPHONE_MODE,
				AUDIO_MODE,
				RINGER_MODE,
				naStreamVolume,
				VIBRATE_NOTIFICATION_SETTING,
				VIBRATE_RINGER_SETTING );

		// From API 11 the call uses MODE_IN_COMMUNICATION (3). Older platforms keep MODE_NORMAL.
		if ( PlatformInfo.hasApiLevel(PlatformInfo.API_LEVEL11_3_0) )
		{
			setAudioMode( android.media.AudioManager.MODE_IN_COMMUNICATION );
		}
		else
		{
			setAudioMode( AUDIO_MODE );
		}
	}
}
