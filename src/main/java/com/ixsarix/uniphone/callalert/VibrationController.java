/*
 * Repeats a vibration pulse on a background thread until stopped. start() launches a thread only
 * if none is running, and stop() interrupts it and clears m_Thread.
 */
package com.ixsarix.uniphone.callalert;

import android.content.Context;
import android.os.Vibrator;

import com.ixsarix.uniphone.UniPhoneLog;

public class VibrationController {
    private static final String LOG_TAG = "Vibra";

    private static final int VIBRATE_LENGTH       = 600;
    private static final int VIBRATE_PAUSE_LENGTH = 600;
    public static final int  VIBRATE_ON_CLICK_LENGTH = 30;

    private Context m_Context = null;
    private Vibrator m_Vibrator = null;
    private Thread m_Thread = null;

    private Runnable m_VibratorRunnable = new Runnable() {
        public void run () {
              try {
                // The loop runs only while this thread is still the one in m_Thread, so stop()
                // ends it even if the interrupt arrives between sleeps. Each pass vibrates 600 ms
                // and sleeps 1200 ms, giving a 600 ms pause.
                while(Thread.currentThread() == m_Thread) {
                    m_Vibrator.vibrate(VIBRATE_LENGTH);
                    Thread.sleep(VIBRATE_LENGTH + VIBRATE_PAUSE_LENGTH);
                }
            }
            catch(InterruptedException e) {
                  UniPhoneLog.d(LOG_TAG, "Vibrator thread interrupt");
            }
            finally {
                // Cancels any pulse still running, on every exit path.
                m_Vibrator.cancel();
            }

            UniPhoneLog.d(LOG_TAG, "Vibrator thread exiting");
        }
    };

    public VibrationController(Context aContext) {
        m_Context = aContext;
        m_Vibrator = (Vibrator) m_Context.getSystemService(Context.VIBRATOR_SERVICE);

        m_Thread = null;
    }

    public void start() {
        if(m_Thread == null) {
            m_Thread = new Thread(m_VibratorRunnable);
            m_Thread.start();
        }
    }

    public void stop() {
        if(m_Thread != null) {
            m_Thread.interrupt();
            m_Thread = null;
        }
    }
}
