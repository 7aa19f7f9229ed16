package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.provider.Settings;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

import java.util.HashMap;

/**
 * KeyDTMFPlayback
 * A class that provide DTMF playback when such key from the keyboard is pressed.
 * 
 */
public class KeyDTMFPlayback {

	// log tag
	private static String LOG_TAG = "KeyDTMFPlayback";

	private static KeyDTMFPlayback s_instance = null;

	private Handler m_handler = new Handler();
	private Context m_context;
	
	private HashMap<String,Integer> m_mapDTMF;

	/**
	 * -1 means no tone is pending or playing. Any other value is the ToneGenerator tone of the key
	 * being played.
	 */
	private volatile int m_iTone = -1;

	/**
	 * constructor - only called from instance()
	 */
	private KeyDTMFPlayback(Context context) {
		m_context = context;
		m_mapDTMF = new HashMap<String, Integer>(12);
		m_mapDTMF.put("0", new Integer(ToneGenerator.TONE_DTMF_0));
		m_mapDTMF.put("1", new Integer(ToneGenerator.TONE_DTMF_1));
		m_mapDTMF.put("2", new Integer(ToneGenerator.TONE_DTMF_2));
		m_mapDTMF.put("3", new Integer(ToneGenerator.TONE_DTMF_3));
		m_mapDTMF.put("4", new Integer(ToneGenerator.TONE_DTMF_4));
		m_mapDTMF.put("5", new Integer(ToneGenerator.TONE_DTMF_5));
		m_mapDTMF.put("6", new Integer(ToneGenerator.TONE_DTMF_6));
		m_mapDTMF.put("7", new Integer(ToneGenerator.TONE_DTMF_7));
		m_mapDTMF.put("8", new Integer(ToneGenerator.TONE_DTMF_8));
		m_mapDTMF.put("9", new Integer(ToneGenerator.TONE_DTMF_9));
		m_mapDTMF.put("*", new Integer(ToneGenerator.TONE_DTMF_S));
		m_mapDTMF.put("#", new Integer(ToneGenerator.TONE_DTMF_P));
	}

	/**
	 * KeyDTMFPlayback get instance method. will create a new instance if
	 * none exists yet
	 */
	public static KeyDTMFPlayback instance() {
		if(s_instance == null)
			s_instance = new KeyDTMFPlayback(UniPhoneService.getInstance().getApplicationContext());
		return s_instance;
	}
	
	/**
	 * isDTMF - check whether key exists in the hash map
	 */
	public boolean isDTMF(Object kContent) {
		// The class must be exactly String. Any other content, and null, is never treated as a
		// DTMF key.
		if(kContent != null && kContent.getClass() == String.class) {
			return m_mapDTMF.containsKey(kContent);
		}
		return false;
	}

	/**
	 * playDTMFifAvaliable - send a post tone message to the handler
	 */
	public void playDTMFifAvailiable(Object kContent) {
		// Only one tone at a time. A press that arrives while m_iTone is still set is dropped, not
		// queued.
		if(isDTMFEnabled() && m_iTone == -1 && isDTMF(kContent)) {
			m_iTone = m_mapDTMF.get((String)kContent);
			m_handler.post(playDTMFRunnable);
		}
	}

	/**
	 * runnable that plays the tone of the pressed key
	 * and stops it after a short time
	 */
	private Runnable playDTMFRunnable = new Runnable() {

		public void run() {
			ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);

			// The runnable runs on the looper this Handler was created on. The 50 ms sleep blocks
			// that thread for the length of the tone.
			if(toneGen.startTone(m_iTone)) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					UniPhoneLog.d(LOG_TAG, "DTMF playback was interrupted");
				}
				toneGen.stopTone();
				toneGen.release();
			}
			// Reset whether or not the tone started, so the next key press can play again.
			m_iTone = -1;			
		}
	};
	
	/**
	 * isDTMFEnabled - Gets whether to use DTMF tones from the Android settings menu.
	 * @return True for Yes and False for No
	 */
	public boolean isDTMFEnabled() {
		// Both settings default to 0 when absent. Tones play only when dialing tones are on and
		// the ring volume setting is non-zero.
		return Settings.System.getInt(m_context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING,0) == 1 && 
			   Settings.System.getInt(m_context.getContentResolver(), Settings.System.VOLUME_RING,0) != 0;
	}
}
