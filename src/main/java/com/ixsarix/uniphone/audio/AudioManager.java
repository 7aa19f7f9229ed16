package com.ixsarix.uniphone.audio;

import android.content.Context;
import android.media.AudioTrack;
import android.media.ToneGenerator;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.platform.PlatformPreferences;

/**
 * The class is in charge of the audio, configuring all relevant audio objects as need to correctly route audio to the speakers adjust the volume and mute/unmute the microphone.
 */
public class AudioManager {
	private static final String LOG_TAG = "AudioManager"; 

	// Used for audio mode
	private static final int MODE_IN_CALL = 2;

	// Minimum volume that is not silent.
	private static final int MIN_VOLUME_NOT_SILENT = 1;

	// Used for udjustStreamVolume
	private static final int ADJUST_LOWER = -1;

	/**
	 * ADJUST_LOWER and ADJUST_RAISE match the android.media.AudioManager adjust directions.
	 */
	private static final int ADJUST_RAISE = 1;

	// Used for adjustStreamVolume
	private static final int FLAG_SHOW_UI = 1;

	/**
	 * Applying an AudioState uses no flags, so no volume panel appears on restore.
	 */
	private static final int NO_FLAGS = 0;

	/**
	 * This matches android.media.AudioManager.STREAM_VOICE_CALL.
	 */
	private static final int STREAM_VOICE_CALL = 0;

	/**
	 * This matches VIBRATE_TYPE_NOTIFICATION in android.media.AudioManager. The ringer type is 0.
	 */
	private static final int VIBRATE_TYPE_NOTIFICATION = 1;

	// Used for getVibrateSetting and setVibrateSetting
	private static final int VIBRATE_TYPE_RINGER = 0;

	// If true the audio state is saved again the next time the VoIP speaker route is enabled.
	private boolean m_bForgetSavedAudioState = false;

	// Reference to the AudioManager object of Android
	private android.media.AudioManager m_AudioManager;

	// Is the speaker enabled. If true no need to save the audio state.
	private boolean m_bVoipSpeakerRouteEnabled = false;

	// Used for setting the volume.
	private int m_nVoipStreamVolume;

	// The audio state at the moment when we set the VoIP route.
	private AudioState m_SavedAudioState = null;
	
	// The AudioTrack that is used to play the incoming media. If we have one we should set it's volume as well.
	private AudioTrack m_AudioTrack = null;

	/**
	 * The AudioManager constructor.
	 * 
	 * @param aContext
	 *            Used to access various preferences of the system and set and get the current values.
	 */
	public AudioManager( Context aContext )
	{
		// The volume starts from the value persisted by adjustVolume, so the last user choice
		// carries over to a new instance.
		m_AudioManager = (android.media.AudioManager) aContext.getSystemService( Context.AUDIO_SERVICE );
		m_nVoipStreamVolume = Csettings.getVoipVolume();
	}

	/**
	 * Decrease the volume of the incoming audio stream.
	 */
	public void decreaseVolume()
	{
		adjustVolume(false);
	}

	/**
	 * Disables the speaker route. Will restore the audio state to the state it was before we were called.
	 * 
	 * After this call the m_bVoipSpeakerRouteEnabled flag will be false.
	 * 
	 * @param baForgetSavedAudioState
	 *            If true the m_SavedAudioState will be set to null. If false the saved AudioState will be reused when we enable the speaker route.
	 */
	public void disableVoipSpeakerRoute(boolean baForgetSavedAudioState)
	{
		UniPhoneLog.d( LOG_TAG, "disableVoipSpeakerRoute: " + baForgetSavedAudioState );
		if( m_bVoipSpeakerRouteEnabled )
		{
			// With no saved state, the phone keeps the VoIP settings.
			restoreAudioState();
			// This undoes the solo set in enableVoipSpeakerRoute.
			m_AudioManager.setStreamSolo(STREAM_VOICE_CALL, false);
			m_bVoipSpeakerRouteEnabled = false;
		}

		// The saved state is forgotten even when the route was not enabled.
		if( baForgetSavedAudioState )
		{
			m_SavedAudioState = null;
		}
	}

	/**
	 * Force the phone to start playing audio through the loudspeaker.
	 * 
	 * @param baEnable
	 *            If true enable the loudspeaker.
	 */
	public void enableLoudSpeaker( boolean baEnable )
	{
		UniPhoneLog.d( LOG_TAG, "enableLoudSpeaker: " + baEnable );
		m_AudioManager.setSpeakerphoneOn( baEnable );
	}

	/**
	 * Enables the VoIP speaker route. Will save the audio state of the phone, apply the VoIP audio state and make the voice call stream solo.
	 * 
	 * The m_bVoipSpeakerRouteEnabled flag will be true after this call and the AudioState will be saved if needed.
	 */
	public void enableVoipSpeakerRoute()
	{
		UniPhoneLog.d( LOG_TAG, "enableVoipSpeakerRoute" );
		// The flag makes repeated calls do nothing, so the VoIP state is never captured as the
		// saved state.
		if( !m_bVoipSpeakerRouteEnabled )
		{
			// We don't want to hear the ring anymore.
			UniPhoneService.getInstance().stopIncomingRinging();

			// This must run before setAudioState so the snapshot holds the pre-VoIP settings. An
			// existing snapshot is kept unless it was forgotten.
			saveAudioState();
			
			playToneBeforeVoipAudioIfNeeded();
			// Now we are going to set the audio state to be what we want for the voip to work
			// Different devices need different audio settings
			if ( PlatformInfo.isZTE() )
			{
				setAudioState( new AudioStateVoipZTE( m_nVoipStreamVolume ) );
			}
			else
			{
				setAudioState( new AudioStateVoip( m_nVoipStreamVolume ) );
			}
			
			// Only the voice call stream stays audible while the route is on. Both disable paths
			// undo this.
			m_AudioManager.setStreamSolo(STREAM_VOICE_CALL, true);
		
			m_bVoipSpeakerRouteEnabled = true;
		}
	}
	
	/**
	 * Forget the saved audio state on the phone. The next time the VoIP speaker route is enabled the current audio state will be saved again.
	 */
	public void forgetSavedAudioState()
	{
		UniPhoneLog.d( LOG_TAG, "forgetSavedAudioState" );
		
		// This only marks the snapshot stale. The old state can still be restored until the next
		// enableVoipSpeakerRoute replaces it.
		m_bForgetSavedAudioState = true;
	}

	public void increaseVolume()
	{
		adjustVolume( true );
	}

	/**
	 * Is the loudspeaker enabled.
	 * 
	 * @return true if the loudspeaker is currently used for audio output.
	 */
	public boolean isLoudSpeakerEnabled()
	{
		boolean bEnabled = m_AudioManager.isSpeakerphoneOn();

		UniPhoneLog.d( LOG_TAG, "isLoudSpeakerEnabled: " + bEnabled );

		return bEnabled;
	}

	/**
	 * Use this method to check if the microphone is currently mute.
	 * 
	 * @return true if the microphone is mute and false if it is not.
	 */
	public boolean isMicMuted()
	{
		boolean bEnabled = m_AudioManager.isMicrophoneMute();

		UniPhoneLog.d( LOG_TAG, "isMicMuted: " + bEnabled );

		return bEnabled;
	}

	public void muteMic( boolean baMute )
	{
		UniPhoneLog.d( LOG_TAG, "muteMic: " + baMute );

		m_AudioManager.setMicrophoneMute( baMute );
	}

	/**
	 * Plays a short tone on the voice call stream before the VoIP audio starts, if the platform needs it.
	 */
	public void playToneBeforeVoipAudioIfNeeded()
	{
		if ( PlatformPreferences.isToneBeforeVoipAudioNeeded() )
		{
			UniPhoneLog.d( LOG_TAG, "playToneBeforeVoIPAudioIfNeeded: isToneBeforeVoipAudioNeeded returned true" );

			// Each call creates a new generator on the voice call stream and releases it right
			// after the tone, so nothing is held between calls.
			ToneGenerator fixVoipAudioToneGenerator = new ToneGenerator( STREAM_VOICE_CALL, MIN_VOLUME_NOT_SILENT );
			fixVoipAudioToneGenerator.startTone( ToneGenerator.TONE_CDMA_CONFIRM );
			fixVoipAudioToneGenerator.stopTone();
			fixVoipAudioToneGenerator.release();
		}
	}

	/**
	 * Set the AudioTrack that is used to play the incoming media, so its volume can be set as well.
	 */
	public void setAudioTrack( AudioTrack aAudioTrack )
	{
		UniPhoneLog.d( LOG_TAG, "Set the AudioTrack:" + aAudioTrack );
		m_AudioTrack = aAudioTrack;
	}

	/**
	 * Called when the speaker audio route is disabled. Will restore the ring mode to what it was before and disable the speaker route for the VoIP call.
	 */
	public void voipSpeakerRouteDisabled()
	{
		UniPhoneLog.d( LOG_TAG, "voipSpeakerRouteDisabled" );

		// Unlike disableVoipSpeakerRoute, only the ringer mode is put back. The rest of the saved
		// state and the snapshot are kept.
		if( m_bVoipSpeakerRouteEnabled )
		{
			m_AudioManager.setStreamSolo( STREAM_VOICE_CALL, false );
			m_bVoipSpeakerRouteEnabled = false;
			if( m_SavedAudioState != null )
			{
				m_AudioManager.setRingerMode( m_SavedAudioState.getRingerMode() );
			}
		}
	}

	/**
	 * Raise or lower the volume of the audio stream used for voice calls.
	 * 
	 * @param abValueUp	should the value be raised or lowered. If true value will be raised if false it will be lowered.
	 */
	private void adjustVolume( boolean abValueUp )
	{
		// FLAG_SHOW_UI lets the system volume panel appear for user-driven changes.
		m_AudioManager.adjustStreamVolume( STREAM_VOICE_CALL, abValueUp ? ADJUST_RAISE : ADJUST_LOWER, FLAG_SHOW_UI );
		
		// The volume is read back rather than computed because the system stops at the stream's
		// limits. The result is persisted for the next constructor.
		m_nVoipStreamVolume = m_AudioManager.getStreamVolume( STREAM_VOICE_CALL );
		Csettings.setVoipVolume( m_nVoipStreamVolume );
		setAudioTrackVolume();
		
		UniPhoneLog.d( LOG_TAG, "Set voip stream volume to: " + m_nVoipStreamVolume );
	}

	/**
	 * Get a full audio state of the phone. Used to save the phone state and restore it after we have finished with the active VoIP session.
	 * @return the current AudioState.
	 */
	private AudioState getAudioState()
	{
		UniPhoneLog.d( LOG_TAG, "getAudioState" );
		AudioState audioState = new AudioState();
		
		audioState.setAudioMode( m_AudioManager.getMode() );
		audioState.setMicMuted( m_AudioManager.isMicrophoneMute() );
		audioState.setRingerMode( m_AudioManager.getRingerMode() );
		audioState.setSpeakerphoneEnabled( m_AudioManager.isSpeakerphoneOn() );
		audioState.setStreamVolume( m_AudioManager.getStreamVolume( STREAM_VOICE_CALL ) );
		audioState.setVibrateNotificationSetting( m_AudioManager.getVibrateSetting( VIBRATE_TYPE_NOTIFICATION ) );
		audioState.setVibrateRingerSetting( m_AudioManager.getVibrateSetting( VIBRATE_TYPE_RINGER ) );
		return audioState;
	}

	private void restoreAudioState()
	{
		UniPhoneLog.d( LOG_TAG, "restoreAudioState" );

		if( m_SavedAudioState != null )
		{
			setAudioState( m_SavedAudioState );
		}
	}
	
	private void saveAudioState()
	{
		UniPhoneLog.d( LOG_TAG, "saveAudioState" );

		// State is captured only when nothing is saved or the snapshot was forgotten. So enabling
		// again after disableVoipSpeakerRoute(false) restores the original pre-call state.
		if( ( m_SavedAudioState == null ) || m_bForgetSavedAudioState )
		{
			m_bForgetSavedAudioState = false;
			m_SavedAudioState = getAudioState();
		}
	}

	/**
	 * Set the audio state of the phone.
	 * @param aAudioState the AudioState to apply.
	 */
	private void setAudioState( AudioState aAudioState )
	{
		UniPhoneLog.d( LOG_TAG, "setAudioState" );

		m_AudioManager.setVibrateSetting( VIBRATE_TYPE_RINGER, aAudioState.getVibrateRingerSetting() );
		m_AudioManager.setVibrateSetting( VIBRATE_TYPE_NOTIFICATION, aAudioState.getVibrateNotificationSetting() );

		// Switch to MODE_IN_CALL first, then to the requested mode
		m_AudioManager.setMode( MODE_IN_CALL );
		m_AudioManager.setMode( aAudioState.getAudioMode() );
		m_AudioManager.setSpeakerphoneOn( aAudioState.isSpeakerphoneEnabled() );
		m_AudioManager.setMicrophoneMute( aAudioState.getMicMuted() );
		m_AudioManager.setStreamVolume( STREAM_VOICE_CALL, aAudioState.getStreamVolume(), NO_FLAGS );
	}

	/**
	 * Set the volume of the AudioTrack object to the VoIP stream volume relative to the maximum voice call stream volume.
	 */
	private void setAudioTrackVolume()
	{
		if( ( m_AudioTrack != null ) && PlatformPreferences.useAudioTrackVolume() )
		{

			UniPhoneLog.d( LOG_TAG, "We have a AudioTrack and should use it to set the volume" );
			float fMaxStreamVolume = m_AudioManager.getStreamMaxVolume( STREAM_VOICE_CALL );
			float fVoipStreamVolume = m_nVoipStreamVolume;
			// This scales the VoIP volume to the 0..1 gain AudioTrack takes. For example, volume 3
			// of a maximum 5 gives 0.6 on both channels.
			float fAudioTrackVolume = fVoipStreamVolume / fMaxStreamVolume;

			UniPhoneLog.d( LOG_TAG, "MaxStreamVolume: " + fMaxStreamVolume + ", VoipStreamVolume: " + fVoipStreamVolume + ", AudioTrackVolume: " + fAudioTrackVolume );

			m_AudioTrack.setStereoVolume( fAudioTrackVolume, fAudioTrackVolume );
		}
	}
}
