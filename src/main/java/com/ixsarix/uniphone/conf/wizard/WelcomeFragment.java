/*
 * Shows the first wizard screen; its continue button asks the host activity, through
 * WizardHandler, to move to the next step.
 */
package com.ixsarix.uniphone.conf.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

public class WelcomeFragment extends Fragment implements WizardFragmentInterface {
	private static final String LOG_TAG = "WelcomeFragment";
	
	private WizardHandler wizardHandler;
	private Button continueButton;
	
	@Override
	public void onAttach(Activity activity) {
		try {
			// The host activity must implement WizardHandler; if the cast fails, it is rethrown
			// with the activity named in the message.
			wizardHandler = (WizardHandler) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WizardHandler interface");
		}
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		UniPhoneLog.v(LOG_TAG, "onCreate");
		View view = inflater.inflate(R.layout.welcome_activity, container, false);
		
		continueButton = (Button)view.findViewById(R.id.continue_button);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity decides the next step and swaps the fragment, so this screen only
				// reports the click.
				wizardHandler.wizardStepCompletedSuccessfully();
			}
		});

		return view;
	}

	/**
	 * This screen needs neither the service nor broadcasts, so both interface callbacks are empty.
	 */
	@Override
	public void onServiceConnected() {
		// Nothing to do.
	}

	@Override
	public void handleBroadcast(Intent intent) {
		// Nothing to do.
	}
}
