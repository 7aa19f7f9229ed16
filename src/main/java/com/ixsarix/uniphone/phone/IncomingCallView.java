/*
 * Serves as the base for incoming-call screens: it stores the ringing call and the currently
 * active call, shows the caller's name and number, and handles hardware keys. Both volume keys
 * only silence the ringer, and Back is consumed on press, so neither changes the volume or leaves
 * the screen while a call is ringing.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.view.KeyEvent;

import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class IncomingCallView extends CallView {
	// we need some ID to communicate with the phone
	protected CcallId m_CallIdActive = null;

	public IncomingCallView(Context aContext, int naViewId) {
		super(aContext, naViewId);
	}

	@Override
	public boolean handleHardKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = true;
		switch (naKeyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:		
			UniPhoneService.getInstance().stopIncomingRinging();
			break;
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			bHandled = false;
			break;
		}

		return bHandled;
	}

	@Override
	public boolean handleHardKeyUp(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = false;

		switch (naKeyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			bHandled = true;
			break;
		default:
			break;
		}

		return bHandled;
	}

	public void initializeView(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive, CcallInfo aCallInfoActive,
			CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {
		m_CallIdActive = aCallIdActive;
		m_CallIdCurrent = aCallIdIncoming;
		m_CallInfoCurrent = aCallInfoIncoming;

		setDisplayName(aCallInfoIncoming.getDisplayName());
		// The number line is cleared when it equals the display name, e.g. name and number both
		// "555123" shows the value only once.
		if (!aCallInfoIncoming.getDisplayName().equals(aCallInfoIncoming.getNumber())) {
			setNumber(aCallInfoIncoming.getNumber());
		} else {
			setNumber("");
		}
		
		initializeDisplayImage();
	}
}
