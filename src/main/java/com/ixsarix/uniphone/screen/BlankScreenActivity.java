/*
 * Shows a screen that swallows the back, menu and search keys and routes the volume keys to the
 * service's audio manager. Each resume registers a receiver for the close action and then
 * broadcasts ready; each pause unregisters it, broadcasts killed and finishes, so the activity
 * exists only while it is in the foreground.
 */
package com.ixsarix.uniphone.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

public class BlankScreenActivity extends Activity
{
	private final String LOG_TAG = "BlankScreenActivity";

	/* Intent signaling to blankscreen */
	public static final String INTENT_BLANKSCREEN_CLOSE 	= "com.ixsarix.uniphone.blankscreen.close";
	public static final String INTENT_BLANKSCREEN_KILLED 	= "com.ixsarix.uniphone.blankscreen.killed";

	/* Intent signaling to uniphone service */
	public static final String INTENT_BLANKSCREEN_READY 	= "com.ixsarix.uniphone.blankscreen.ready";

	/**
	 * Finishes the activity when the close action arrives; it is registered only between onResume
	 * and onPause.
	 */
	private BroadcastReceiver m_EventReceiver =
		new BroadcastReceiver()
		{
			public void onReceive(Context aContext, Intent aIntent)
			{
				UniPhoneLog.d(LOG_TAG, "onReceive");

				if (aIntent == null || aIntent.getAction() == null)
				{
					return;
				}

				String sAction = aIntent.getAction();
				if (sAction != null && sAction.equals(INTENT_BLANKSCREEN_CLOSE))
				{
					finish();
				}
			}
		};


	/**
	 * Volume keys change the volume on key down only; the other listed keys are consumed without
	 * effect, and every other key falls to the default handling.
	 */
	@Override
	public boolean onKeyDown(int naKeyCode, KeyEvent aKeyEvent)
	{
		boolean bIsKeyHandled = false;

		switch(naKeyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_MENU:
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_SEARCH:
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				UniPhoneService.getInstance().getAudioManager().increaseVolume();
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				UniPhoneService.getInstance().getAudioManager().decreaseVolume();
				bIsKeyHandled = true;
				break;
		}

		if (bIsKeyHandled)
		{
			return bIsKeyHandled;
		}
		else
		{
			return super.onKeyDown(naKeyCode, aKeyEvent);
		}
	}


	/**
	 * Consumes the up events of the same five keys, so the default handling never sees the second
	 * half of a press that onKeyDown kept.
	 */
	@Override
	public boolean onKeyUp(int naKeyCode, KeyEvent aKeyEvent)
	{
		boolean bIsKeyHandled = false;

		switch(naKeyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_MENU:
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_SEARCH:
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				bIsKeyHandled = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				bIsKeyHandled = true;
				break;
		}

		if (bIsKeyHandled)
		{
			return bIsKeyHandled;
		}
		else
		{
			return super.onKeyUp(naKeyCode, aKeyEvent);
		}
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// Must pair with the registration in onResume, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(m_EventReceiver);

		Intent intent = new Intent(INTENT_BLANKSCREEN_KILLED);
		sendBroadcast(intent);

		finish();
	}


	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_BLANKSCREEN_CLOSE);
		// Registered before ready is sent, so a close sent in reply to ready is received.
		registerReceiver(m_EventReceiver, filter);

		Intent intent = new Intent(INTENT_BLANKSCREEN_READY);
		sendBroadcast(intent);
	}
}
