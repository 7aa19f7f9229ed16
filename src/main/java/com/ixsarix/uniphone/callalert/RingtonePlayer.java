/*
 * Plays a ringtone in a loop on its own background thread until stopped, with the ring stream
 * soloed meanwhile. start() resolves the given uri to a Ringtone, falling back to the system
 * default ringtone, and launches the loop thread only if none is running. stop() interrupts that
 * thread and briefly joins it, then un-solos the ring stream after a delay through a Handler. The
 * loop and both methods share m_Ringtone and m_Thread; clearing or interrupting m_Thread is what
 * ends the loop.
 */
package com.ixsarix.uniphone.callalert;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.ixsarix.uniphone.UniPhoneLog;

public class RingtonePlayer {
    private static final String LOG_TAG = "RingtonePlayer";

    /**
     * stop() waits at most this long for the loop thread to end, then carries on whether or not it
     * has.
     */
    private static final int THREAD_JOIN_TIMEOUT         = 500; // ms
    private static final int RINGTONE_THREAD_PLAY_SLEEP  = 100; // ms

    private static final int RINGTONE_UNSOLO_MEDIASTREAM_DELAY = 1000; // ms

    private Context      m_Context = null;

    /**
     * Created with the field, so delayed tasks run on the looper of the thread that constructs the
     * player.
     */
    private Handler      m_Handler = new Handler();
    private Ringtone     m_Ringtone = null;
    private AudioManager m_AudioManager;

    private Runnable m_RingtonePlayerRunnable = new Runnable() {

        public void run() {
            UniPhoneLog.d(LOG_TAG, "Ringtone thread started");
             try {
                // Replays the ringtone each time it finishes, so a short tone repeats until stop()
                // clears m_Thread or interrupts it. The inner loop polls every 100 ms, so a stop
                // is seen within about one poll.
                while((m_Thread != null) && !m_Thread.isInterrupted()) {
                    m_Ringtone.play();
                    while(m_Ringtone.isPlaying()) {
                        if((m_Thread == null) || m_Thread.isInterrupted()) {
                            throw new InterruptedException();
                        }
                        else {
                            Thread.sleep(RINGTONE_THREAD_PLAY_SLEEP);
                        }
                    }
                }
            } catch (Exception e) {
                UniPhoneLog.d(LOG_TAG, "Failed to play ringtone or thread interrupted");
                // Playback is stopped here because an interrupt during the sleep lands in this
                // catch, not back at the loop test.
                m_Ringtone.stop();
            }

            UniPhoneLog.d(LOG_TAG, "Ringtone thread stopped");
        }
    };

    private final Runnable m_DelayedUnSoloTask = new Runnable() {
        @Override
        public void run() {
            m_AudioManager.setStreamSolo(AudioManager.STREAM_RING, false);
        }
    };

    private Thread m_Thread;

  public RingtonePlayer (Context aContext, AudioManager aAudioManager) {
        m_Context = aContext;
        m_AudioManager = aAudioManager;
    }

    public void start(Uri aRingtoneUri) {
        UniPhoneLog.d(LOG_TAG, "Ringtone player ::Start()");

        Ringtone oldRingtone = m_Ringtone;
        m_Ringtone = RingtoneManager.getRingtone(m_Context, aRingtoneUri);
        // An empty uri, such as the empty string built when no file is chosen, falls back to the
        // system default ringtone. So does a uri that yields no Ringtone.
        if((m_Ringtone == null) || (aRingtoneUri.compareTo(Uri.EMPTY) == 0)) {
            m_Ringtone = RingtoneManager.getRingtone(m_Context, Settings.System.DEFAULT_RINGTONE_URI);
        }
        if((oldRingtone != null) && (oldRingtone != m_Ringtone)) {
            oldRingtone.stop();
        }
        // Only one playback thread runs. A second start() while ringing stops the old ringtone and
        // replaces m_Ringtone, which the running loop reads on its next pass.
        if(m_Thread == null) {
            m_Thread = new Thread(m_RingtonePlayerRunnable);
            // Only the ring stream stays audible while ringing; stop() undoes this 1000 ms after
            // stopping.
            m_AudioManager.setStreamSolo(AudioManager.STREAM_RING, true);
            m_Thread.start();
        }
    }


    public void stop() {
        UniPhoneLog.d(LOG_TAG, "Ringtone player ::Stop()");

        if(m_Thread != null) {
            m_Thread.interrupt();
            try {
                m_Thread.join(THREAD_JOIN_TIMEOUT);
                UniPhoneLog.d(LOG_TAG, "Ringtone thread joined");
            }
            catch (Exception e) {
                 UniPhoneLog.d(LOG_TAG, "Failed to join ringtone thread");
            }
            m_Thread =  null;
            // The un-solo is deferred rather than done at once. m_Thread is already null, so a new
            // start() can begin a fresh thread meanwhile.
            m_Handler.postDelayed(m_DelayedUnSoloTask, RINGTONE_UNSOLO_MEDIASTREAM_DELAY);
            UniPhoneLog.d(LOG_TAG, "Ringtone player stopped");
        }
    }
}
