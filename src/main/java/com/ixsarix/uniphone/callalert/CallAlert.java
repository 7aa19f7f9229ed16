package com.ixsarix.uniphone.callalert;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Csettings;

/**
 * class CallAlert: the class is the controller between UniPhone and the Android AUDIO of the phone. This class controls
 * the startCallAlert() and stopCallAlert() functions needed when a phonecall comes in.
 */
public class CallAlert {

    /**
     * Ringer mode is read on every startCallAlert call, so a change to the phone profile applies
     * to the next incoming call.
     */
    private static final String LOG_TAG = "CallAlert";

    private AudioManager m_AudioManager = null;
    private Context      m_Context = null;

    private RingtonePlayer m_RingtonePlayer = null;
    private VibrationController m_VibrationController = null;

    public CallAlert (Context aContext) {
        m_Context = aContext;
        m_AudioManager = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);

        m_RingtonePlayer = new RingtonePlayer(m_Context, m_AudioManager);
        
        m_VibrationController = new VibrationController(m_Context);
    }

    public void startCallAlert() {
        // Ringer mode decides which alerts start. A mode not listed in the switch starts nothing.
        int nAlertMode = m_AudioManager.getRingerMode();
        switch(nAlertMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                UniPhoneLog.d(LOG_TAG, "Audio profile is Normal");
                startRingtone();
                // Any vibrate setting other than "on", including vibrate only in silent, leaves
                // normal mode with the ringtone alone.
                if(m_AudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON) {
                    startVibration();
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                UniPhoneLog.d(LOG_TAG, "Audio profile is Vibrate only");
                startVibration();
                break;
            case AudioManager.RINGER_MODE_SILENT:
                UniPhoneLog.d(LOG_TAG, "Audio profile is silent");
                break;
        }
    }

    public void startRingtone() {
        String strRingtone = Csettings.getCurrentRingtone();
        // An empty ringtone name gives an empty uri, which RingtonePlayer replaces with the system
        // default ringtone.
        Uri uri=Uri.parse(RingtoneUtillity.createRingtoneUri(m_Context, strRingtone));
        m_RingtonePlayer.start(uri);        
    }

    public void startVibration() {
        m_VibrationController.start();
    }

    /**
     * Both stops do nothing when their thread is not running, so this is safe to call whichever
     * alerts were started.
     */
    public void stopCallAlert() {
        m_RingtonePlayer.stop();
        m_VibrationController.stop();
    }
}
