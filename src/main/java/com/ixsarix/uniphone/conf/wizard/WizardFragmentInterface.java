package com.ixsarix.uniphone.conf.wizard;

import android.content.Intent;

/**
 * Every fragment the wizard shows must implement this, because the activity casts to it.
 */
public interface WizardFragmentInterface {
	/**
	 * The wizard has connected to UniPhoneService.
	 */
	public void onServiceConnected();
	
	/**
	 * Pass a received broadcast intent to the fragment.
	 * @param intent	The received broadcast intent
	 */
	public void handleBroadcast(Intent intent);
}
