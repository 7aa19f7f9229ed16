/*
 * Builds a fixed, ordered list of audio codec entries. Each entry pairs a codec type code with a
 * flag saying whether the user's audio codec preference allows that codec. The constructor fills
 * the list once and calls isCodecEnabled for each codec, and each call reads and parses the stored
 * preference again through UniPhoneService. Callers then walk the list by index with
 * getNbrOfAudioCodecs and getAudioCodec. The G.729 entry is appended last, and only when
 * FeatureManager.useG729() returns true.
 */
package com.ixsarix.uniphone.wrappers;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniPhoneSettings;

import java.util.ArrayList;

public class AudioCodecContainer
{
	static final String LOG_TAG = "AudioCodecContainer";

	/**
	 * The order of insertion in the constructor defines the indexes used by getAudioCodec; nothing
	 * here adds, removes or reorders entries after construction.
	 */
	private ArrayList<AudioCodecTypeAndEnablePair> m_AudioCodecs = new ArrayList<AudioCodecTypeAndEnablePair>();


	// Constructors
	// The argument of isCodecEnabled() is the codec's value in the audio codec setting, not the codec type.
	public AudioCodecContainer()
	{
		// Each line pairs a codec type code with the matching setting value; for example, PCMU
		// (type 8) is enabled only if isCodecEnabled(eAudioCodecG711U) is true.
		m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypePCMU8000, isCodecEnabled(UniPhoneSettings.eAudioCodecG711U)));
		m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypePCMA8000, isCodecEnabled(UniPhoneSettings.eAudioCodecG711A)));
		m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypeILBC8000, isCodecEnabled(UniPhoneSettings.eAudioCodecIlbc)));
		m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypeG7228000, isCodecEnabled(UniPhoneSettings.eAudioCodecG722)));
		m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypeGsm8000, isCodecEnabled(UniPhoneSettings.eAudioCodecGsm)));
		m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypeSpeex8000, isCodecEnabled(UniPhoneSettings.eAudioCodecSpeex8)));
		m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypeSpeex16000, isCodecEnabled(UniPhoneSettings.eAudioCodecSpeex16)));
		
		// With G.729 off the list has seven entries and index 7 does not exist, so callers must
		// bound loops by getNbrOfAudioCodecs rather than a fixed count.
		if (FeatureManager.useG729())
		{
			m_AudioCodecs.add(new AudioCodecTypeAndEnablePair(AudioCodecTypeAndEnablePair.eAudioCodecTypeG7298000, isCodecEnabled(UniPhoneSettings.eAudioCodecG729)));
		}
	}
	

	// Public methods
	public AudioCodecTypeAndEnablePair getAudioCodec(int AIndex)
	{
		// An index outside 0 to getNbrOfAudioCodecs()-1 makes ArrayList.get throw
		// IndexOutOfBoundsException; the stored entry object itself is returned.
		AudioCodecTypeAndEnablePair audioCodecTypeAndEnablePair = m_AudioCodecs.get(AIndex);
		UniPhoneLog.d(LOG_TAG, "Audio Codec with index: " + AIndex +
                          ", has type: " + audioCodecTypeAndEnablePair.getAudioCodec() +
                          ", enabled: " + audioCodecTypeAndEnablePair.isEnabled());

		return audioCodecTypeAndEnablePair;
	}

    /**
     * Returns seven, or eight when FeatureManager.useG729() was true at construction.
     */
    public int getNbrOfAudioCodecs()
    {
        return m_AudioCodecs.size();
    }

    // Private methods
    // A setting value of 0 enables all codecs.
    private boolean isCodecEnabled(int anAudioCodec)
    {
        boolean bIsCodecEnabled = false;

        // The preference is stored as a string and parsed to an int, with the resource string
        // passed as the fallback; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which escapes the constructor.
        int nCodecSettingValue = Integer.parseInt(UniPhoneService.getInstance().getStringPreference("settings_sip_advanced_audio_codec", UniPhoneService.getInstance().getResources().getString(R.string.settings_sip_advanced_audio_codec_default)));

        UniPhoneLog.d(LOG_TAG, "Audio Codec setting value: " + nCodecSettingValue);

        // A codec is enabled when the setting names exactly this codec or is eAudioCodecAuto; for
        // example, a setting equal to eAudioCodecGsm enables only the GSM entry and leaves every
        // other entry disabled.
        if (nCodecSettingValue == anAudioCodec || nCodecSettingValue == UniPhoneSettings.eAudioCodecAuto)
        {
            bIsCodecEnabled = true;
        }

        UniPhoneLog.d(LOG_TAG, "Audio Codec: " + anAudioCodec +
                               " is enabled: " + bIsCodecEnabled +
                               " setting value: " + nCodecSettingValue);

        return bIsCodecEnabled;
    }
}
