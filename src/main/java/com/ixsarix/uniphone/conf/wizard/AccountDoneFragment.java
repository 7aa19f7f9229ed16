/*
 * Runs the last wizard step, which offers a test call or lets the user continue without one. The
 * test-call progress lives in state outside the fragment: the static WizardTestState on
 * ConfigurationWizardActivity and the static m_bTestCallFailed flag. handleBroadcast updates that
 * state as call broadcasts arrive, and each onCreateView reads it to choose between the success
 * and failed layouts. In reinitiate mode the success layout is shown at once with no instruction
 * text.
 */
package com.ixsarix.uniphone.conf.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Cphone;

public class AccountDoneFragment extends Fragment implements WizardFragmentInterface {

	private WizardHandler wizardHandler;
	private boolean m_bReinitialize = false;
	
	private Button m_skipTestCallButton;
	private Button m_makeTestCallButton;
	private TextView m_testInstructionsText;
	
	/**
	 * Static and public; set by a CALL_FAILED broadcast and cleared when the failed layout is
	 * shown.
	 */
	public static boolean m_bTestCallFailed = false;
	
	private static final String LOG_TAG = "AccountDoneActivity";
	
	@Override
	public void onAttach(Activity activity) {
		try {
			wizardHandler = (WizardHandler) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement WizardHandler interface");
		}
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		UniPhoneLog.d(LOG_TAG, "onCreate");
		View view = inflater.inflate(R.layout.account_done_activity, container,
				false);
		// Must be read before initializeViews, because setUITestCallSuccess uses it to choose the
		// instruction text.
		m_bReinitialize = wizardHandler.isReinitiate();
		initializeViews(view, m_bReinitialize);

		// Only a performed test call changes the layout; in any other state the inflated layout is
		// kept.
		if (ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.TESTCALL_PERFORMED && !m_bTestCallFailed){
			setUITestCallSuccess();
		} else if (ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.TESTCALL_PERFORMED && m_bTestCallFailed){
			UniPhoneLog.d(LOG_TAG, "Test call failed!");
			// Cleared so the next view creation does not show the failure again.
			m_bTestCallFailed = false;
			setUITestCallFailed();
		}
		
		m_skipTestCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service is told that the wizard is finished before the step completes; after
				// a success this button is the relabelled continue button.
				wizardHandler.getService()
						.configureWizardFinished();
				
				wizardHandler.wizardStepCompletedSuccessfully();
			}
		});

		m_makeTestCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The state is set before dialing so that the CALLS_IDLE broadcast at the end of
				// the call marks the test as performed.
				ConfigurationWizardActivity.setCurrentWizardTestState(WizardHandler.WizardTestState.PERFORMING_TESTCALL);
				
				Cphone.dialCallIfReady(getActivity(),
							getString(R.string.voip_test_call_number),
							getString(R.string.dialer_test_name), "", false);
			}
		});

		return view;
	}
	
	@Override
	public void onServiceConnected() {
		//Do nothing
	}
	
	private void initializeViews(View view, boolean abReinitializeMode) {
		
		UniPhoneLog.d(LOG_TAG, "initializeViews");
		m_skipTestCallButton = (Button)view.findViewById(R.id.skip_test_call_button);
		m_makeTestCallButton = (Button)view.findViewById(R.id.make_test_call_button);
		m_testInstructionsText = (TextView)view.findViewById(R.id.test_instructions_text);
		
		// Reinitiate mode skips the test call offer and shows the continue layout directly.
		if (abReinitializeMode) {
			setUITestCallSuccess();
		}
	}
	
	/**
	 * Keeps both buttons and shows the failure instructions so the user can retry or skip.
	 */
	private void setUITestCallFailed( ) {
		m_makeTestCallButton.setText(R.string.make_test_call_button);
		m_skipTestCallButton.setText(R.string.skip_test_call_button);
		m_testInstructionsText.setText(R.string.test_call_failed);
	}
	
	/**
	 * Hides the test call button and turns the skip button into a continue button.
	 */
	private void setUITestCallSuccess() {
		UniPhoneLog.d(LOG_TAG, "setUISuccessfullState");
		
		m_makeTestCallButton.setVisibility(View.INVISIBLE);
		m_skipTestCallButton.setText(R.string.continue_button);
		m_skipTestCallButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_square));
				
		if (m_bReinitialize) {
			m_testInstructionsText.setText("");
		} else {
			m_testInstructionsText.setText(R.string.test_call_successfull);
		}
		
	}

	@Override
	public void handleBroadcast(Intent intent) {
		UniPhoneLog.d(LOG_TAG, "Received intent: " + intent.getAction());
		
		// CALL_FAILED only records the failure; CALLS_IDLE marks the test as performed, and the
		// layout follows on the next onCreateView.
		if (intent.getAction().equals("com.ixsarix.uniphone.CALL_FAILED")) {
			UniPhoneLog.d(LOG_TAG, "setCallFailed");
			m_bTestCallFailed = true;
		} else if (intent.getAction().equals("com.ixsarix.uniphone.CALLS_IDLE")) {
			UniPhoneLog.d(LOG_TAG, "setCallsIdle");
			ConfigurationWizardActivity.setCurrentWizardTestState(WizardHandler.WizardTestState.TESTCALL_PERFORMED);
		}
	}

}
