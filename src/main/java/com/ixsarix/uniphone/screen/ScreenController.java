package com.ixsarix.uniphone.screen;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.headset.HeadsetDetectionInterface;
import com.ixsarix.uniphone.headset.HeadsetDetectionReceiver;
import com.ixsarix.uniphone.phone.PhoneViewEventHandler;

/**
 * Singleton that drives wake locks, keyguard and screen blanking from call state changes and
 * headset plug events.
 */
public class ScreenController implements HeadsetDetectionInterface {
	// singleton object
	private static ScreenController s_Instance = null;
	private static final String LOG_TAG = "Screen controller";

	private boolean m_bHasDisabledKeyGuard = false;
	private Context m_Context = null;
	private KeyguardManager.KeyguardLock m_KeyguardLock = null;

	private PowerManager 			m_powerManager = null;
	private ScreenBlankerInterface 	m_ScreenBlanker = null;
	private PowerManager.WakeLock 	m_FullWakeLock = null;
	private PowerManager.WakeLock 	m_PartialWakeLock = null;

	/**
	 * Starts idle, the state that releases everything, so a headset event before any call state
	 * change does nothing.
	 */
	private int m_currentCallState = PhoneViewEventHandler.CALL_STATE_IDLE;
	private boolean m_headsetActive = false;

	/**
	 * private constructor
	 */
	private ScreenController(Context aContext) {
		m_Context = aContext;
		KeyguardManager manager = (KeyguardManager)m_Context.getSystemService(Context.KEYGUARD_SERVICE);
		m_KeyguardLock = manager.newKeyguardLock(LOG_TAG);

		m_powerManager = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);

		try
		{
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
			// ON_AFTER_RELEASE keeps it on briefly after release.
			m_FullWakeLock 		= m_powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, LOG_TAG);
			m_PartialWakeLock 	= m_powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 									 LOG_TAG);

			if (FeatureManager.useNativeScreenBlanker())
			{
				m_ScreenBlanker = new NativeScreenBlanker(m_Context);
			}
			else
			{
				m_ScreenBlanker = new UniphoneScreenBlanker(m_Context);
			}
		}
		catch (Exception e)
		{
			UniPhoneLog.e(LOG_TAG, "Exception captured during create wake lock excpetion = " + e.getMessage());

			e.printStackTrace();
		}

		// The constructor publishes itself, so initialize only needs to call new.
		s_Instance = this;

		// register headset listener broadcast receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		HeadsetDetectionReceiver receiver = new HeadsetDetectionReceiver(this);
		m_Context.registerReceiver(receiver, filter);
	}

	/**
	 * Returns null, after logging, until initialize runs and again after uninitialize.
	 */
	public static ScreenController getInstance() {
		if (s_Instance == null) {
			UniPhoneLog.e(LOG_TAG, "instance is null!");
		}
		return s_Instance;
	}

	/**
	 * While an instance exists, later calls are ignored, even with another context.
	 */
	public static void initialize(Context aContext) {
		if (s_Instance == null) {
			new ScreenController(aContext);
		}
	}

	/**
	 *
	 * @param naCallState
	 *
	 * @return if call state was handled
	 */
	public boolean handleCallStateChange(int naCallState)
	{
		boolean bResult = true;

		// The state is stored before acting so that headsetStateChanged can re-apply it later.
		// Unknown states change nothing else, and the result is always true.
		m_currentCallState = naCallState;

		switch(naCallState)
		{
			// Idle undoes everything: blanking off, keyguard restored and both wake locks
			// released.
			case PhoneViewEventHandler.CALL_STATE_IDLE:
				m_ScreenBlanker.disable();
				restoreKeyguard();
				releaseWakeLocks();
				break;

			case PhoneViewEventHandler.CALL_STATE_DIALING:
				takeFullWakeLock();
				// blank screen if headset is not inserted
				if (!m_headsetActive)
					m_ScreenBlanker.enable();
				else
					m_ScreenBlanker.disable();
				break;

			// When re-entered from headsetStateChanged, this switches between the partial and full
			// lock. Plugging a headset in during this state drops the full lock and the blanking.
			case PhoneViewEventHandler.CALL_STATE_ACTIVE:
				// with a headset plugged in no screen blanking is needed
				if (m_headsetActive)
				{
					takePartialWakeLock();
					unlockKeyguard();
					m_ScreenBlanker.disable();
				}
				else
				{
					takeFullWakeLock();
					unlockKeyguard();
					m_ScreenBlanker.enable();
				}

				break;

			case PhoneViewEventHandler.CALL_STATE_INCOMING:
				takeFullWakeLock();
				unlockKeyguard();
				break;

			// On hold and transfer only stop blanking; wake locks and keyguard stay as they were.
			case PhoneViewEventHandler.CALL_STATE_ONHOLD:
			case PhoneViewEventHandler.CALL_STATE_TRANSFER:
				m_ScreenBlanker.disable();
				break;

			default:
				break;
		}

		return bResult;
	}


	/**
	 * m_bHasDisabledKeyGuard pairs disableKeyguard with reenableKeyguard, so each runs at most
	 * once per cycle however often call states repeat.
	 */
	private void restoreKeyguard()
	{
		if (m_bHasDisabledKeyGuard)
		{
			m_KeyguardLock.reenableKeyguard();
			m_bHasDisabledKeyGuard = false;

			UniPhoneLog.d(LOG_TAG, "Re-enable key guard");
		}
		else
		{
			UniPhoneLog.d(LOG_TAG, "Key guard was not previously unlocked by application");
		}
	}


	private void unlockKeyguard()
	{
		if (m_bHasDisabledKeyGuard == false)
		{
			m_KeyguardLock.disableKeyguard();
			m_bHasDisabledKeyGuard = true;

			UniPhoneLog.d(LOG_TAG, "disable key guard");
		}
		else
		{
			UniPhoneLog.d(LOG_TAG, "key guard already disabled");
		}
	}


	/**
	 * Take full wake lock
	 */
	private void takeFullWakeLock() {
		// The new lock is acquired before the other is released, so the device never has neither
		// lock held during the switch.
		if(m_FullWakeLock != null && !m_FullWakeLock.isHeld())
		{
			m_FullWakeLock.acquire();
			UniPhoneLog.d(LOG_TAG, "acquire full wake lock");
		}

		// if partial wake lock is currently taken, release it once the
		// full wake lock is held
		if (m_PartialWakeLock != null && m_PartialWakeLock.isHeld())
		{
			m_PartialWakeLock.release();
			UniPhoneLog.d(LOG_TAG, "Partial wake lock released");
		}
	}

	/**
	 * Take partial wake lock
	 */
	private void takePartialWakeLock() {
		if(m_PartialWakeLock != null && !m_PartialWakeLock.isHeld()) {
			m_PartialWakeLock.acquire();
			UniPhoneLog.d(LOG_TAG, "acquire partial wake lock");
		}

		// if full wake lock is currently taken, release it once the
		// partial wake lock is held
		if (m_FullWakeLock != null && m_FullWakeLock.isHeld()){
			m_FullWakeLock.release();
			UniPhoneLog.d(LOG_TAG, "Full wake lock released");
		}
	}

	/**
	 * Release any active wake locks
	 */
	public void releaseWakeLocks() {
		// Only held locks are released, so this can be called any number of times.
		if(m_FullWakeLock != null && m_FullWakeLock.isHeld()) {
			m_FullWakeLock.release();
			UniPhoneLog.d(LOG_TAG, "Full wake lock released");
		}

		if (m_PartialWakeLock != null && m_PartialWakeLock.isHeld()) {
			m_PartialWakeLock.release();
			UniPhoneLog.d(LOG_TAG, "Partial wake lock released");
		}
	}


	/**
	 * Undoes everything the controller changed. Afterwards getInstance returns null and initialize
	 * can create a new instance.
	 */
	public void uninitialize()
	{
		releaseWakeLocks();
		m_ScreenBlanker.disable();
		m_ScreenBlanker.unregister();
		restoreKeyguard();
		s_Instance = null;
	}
	
	@Override
	public void headsetStateChanged(boolean aHeadsetIsPresent) {
		// re-apply the current call state so the screen handling matches the headset state
		m_headsetActive = aHeadsetIsPresent;
		// Skipped when idle, where nothing depends on the headset.
		if (m_currentCallState != PhoneViewEventHandler.CALL_STATE_IDLE)
			handleCallStateChange(m_currentCallState);
	}
}
