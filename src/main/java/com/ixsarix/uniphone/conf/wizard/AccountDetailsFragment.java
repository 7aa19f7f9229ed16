/*
 * Runs the wizard step where the user enters a phone number and activation code and the app turns
 * them into SIP account settings. Continue validates both fields, checks connectivity, backs up
 * the current native settings and calls applyAccountDetails. That method either logs out first or
 * writes the new settings and logs in. The outcome arrives later through handleBroadcast, which
 * moves the static m_nValidationState and ends in applyAccountDetailsSucceded or
 * applyAccountDetailsFailure. The typed values survive fragment recreation through the service's
 * settings cache, and the backed-up SIP values are written back on failure, cancel and pause.
 */
package com.ixsarix.uniphone.conf.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HelpActivity;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneSettings;
import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;

public class AccountDetailsFragment extends Fragment implements OnFocusChangeListener, WizardFragmentInterface
{
	/**
	 * These keys name the two text fields in both the saved-state bundle and the service's
	 * settings cache, so the values written in onSaveInstanceState are read back under the same
	 * names in initialize.
	 */
	protected final static String PHONENUMBER_BUNDLE_ID = "PHONENUMBER";
	protected final static String ACTIVATIONCODE_BUNDLE_ID = "ACTIVATIONCODE";
	protected final static String REINITIATE_BUNDLE_ID ="REINITIATE";
    
    /**
     * Static, so every instance shares it and it outlives fragment recreation; it holds one of the
     * three states below, and handleBroadcast reads it to decide what a registration or idle
     * broadcast means.
     */
    protected static int m_nValidationState = 0;
    protected static final int sm_nVALIDATION_STATE_WAITING_FOR_USER_INPUT = 0;
    protected static final int sm_nVALIDATION_STATE_WAITING_FOR_OFFLINE = 1;
    protected static final int sm_nVALIDATION_STATE_WAITING_FOR_ONLINE = 2;
	
	/**
	 * Set from the host activity in onAttach; every later call to the service, the progress dialog
	 * or step completion goes through it, so it must be attached before onCreateView runs.
	 */
	private WizardHandler wizardHandler; 
	
	/**
	 * Set on success and cleared in onStart, so a second idle broadcast after success does not
	 * complete the step again.
	 */
	private boolean m_bReceivedSuccess = false;
	/**
	 * Becomes true once applyAccountDetails has run; cancel restores the backup only in that case.
	 */
	private boolean m_bSettingsUpdated = false;
	private boolean m_bIsInitialized = false;
	
	/**
	 * Keeps restoreSettings from writing the empty default strings before any backup has been
	 * taken.
	 */
	private boolean m_bHasBackedup = false;
	private String m_sBackupSipProxy = "";
	private String m_sBackupSipUsername = "";
	private String m_sBackupSipPassword = "";
	private String m_sBackupSipAuthenticationUser = "";
	
	/**
	 * Static and set in onCreateView, either from the host or from the default preferences on a
	 * restored state.
	 */
	private static boolean m_bReinitiate = false;
	
    /**
     * Delay of 30 seconds before m_requestTimeoutAction reports a service-unavailable failure.
     */
    private static final int REQUEST_TIMEOUT_MS = 30000;
	
	private static final String LOG_TAG = "AccountDetailsFragment";
	
	// Validation Control
	private Button m_continueButton;
	private EditText m_telephoneEditText;
	private EditText m_codeEditText;
	private ImageView m_telephoneValidationError;
	private ImageView m_codeValidationError;
	private TextView m_infoText;

	private static final String sm_sSIP_PROXY = "sip.provider.example";
	
	/**
	 * Created without a looper argument, so it posts to the thread that constructs the fragment.
	 */
	private final Handler m_requestTimeoutHandler = new Handler();

    @Override
    public void onAttach(Activity activity) {
    	try {
    		// A host that does not implement WizardHandler fails here with a message naming the
    		// activity, not later at first use.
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
        UniPhoneLog.v(LOG_TAG, "onCreate");
        View view = inflater.inflate(R.layout.account_details_activity,
        							 container, false);

        // Where are we coming from?
        // On a restored state the reinitiate flag is read from the preferences
        if (savedInstanceState == null) {
			// On a first creation the host decides; on a restore the flag comes from the
			// REINITIATE key in the default shared preferences, and it is false if that key is
			// absent.
			m_bReinitiate = wizardHandler.isReinitiate();
		} else {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			m_bReinitiate = settings.getBoolean(REINITIATE_BUNDLE_ID, false);
			UniPhoneLog.d(LOG_TAG,"Loaded reinitiate " + m_bReinitiate + " from memory.");
		}
		UniPhoneLog.d(LOG_TAG, "reinit is set to " + m_bReinitiate);

		// Initiate Connection Settings
		// Keep a backup for restoring in case anything fails.
		if (m_bReinitiate)
			backupSettings();

		// Views must be found before the listeners below are attached; in reinitiate mode this
		// also prefills both fields from the current settings.
		initializeViews(view, m_bReinitiate);

		// Set Validation methods
		m_telephoneEditText.setOnFocusChangeListener(this);
		// Losing focus validates the field right away through onFocusChange.
		m_codeEditText.setOnFocusChangeListener(this);

		m_infoText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
				helpIntent.putExtra("internalwebpage", HelpActivity.InternalWebPage.GET_CODE.getCode());
				startActivity(helpIntent);
				
			}
		});

		m_continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both validations run into separate variables before the && test, so both error
				// icons are updated even when the first check fails.
				boolean codeValidation = validateCode();
				boolean telephoneValidation = validateTelephone();

				if (codeValidation && telephoneValidation) {
					// The progress dialog shown here is dismissed only by
					// applyAccountDetailsSucceded or applyAccountDetailsFailure.
					if (hasInternetConnection()) {
						wizardHandler.showProgressDialog();
						applyAccountDetails();
					} else {
						UiUtilities.popUpStringFromResources(getActivity(),
								R.string.no_internet_connection);
					}
				}
			}
		});
		
		// Initialize if Service is already bound
		if (wizardHandler
				.isServiceBound()) {
			// If the service is not bound yet, onServiceConnected calls initialize later instead;
			// the m_bIsInitialized guard keeps the restore to one run.
			initialize();
		}
		
    	return view;
    }
    
    @Override
    public void onServiceConnected() {
    	initialize();
    }

	/**
	 * Restores the cached field values once per instance; it runs after initializeViews, so cached
	 * values overwrite the reinitiate prefill.
	 */
	private void initialize() {
		if (!m_bIsInitialized) {
			m_bIsInitialized = true;
			// restore
			Bundle bundle = wizardHandler.getService().getSettingsCache();
			if (bundle != null) {
				String sPhonenumber = bundle.getString(PHONENUMBER_BUNDLE_ID);
				String sActivationCode = bundle
						.getString(ACTIVATIONCODE_BUNDLE_ID);

				if (sPhonenumber != null && m_telephoneEditText != null)
					m_telephoneEditText.setText(sPhonenumber);

				if (sActivationCode != null && m_codeEditText != null)
					m_codeEditText.setText(sActivationCode);
			}
		}
	}
	
	/**
	 * Returns true only if a network whose type name is WIFI or MOBILE (any case) is connected;
	 * other types do not count, and a null array gives false.
	 */
	protected boolean hasInternetConnection(){
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		if (netInfo != null) {
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						haveConnectedMobile = true;
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Writes the backup back only if applyAccountDetails changed the settings during this
	 * instance.
	 */
	protected void cancel() {
		UniPhoneLog.d(LOG_TAG, "cancel()");
		// Restore Settings
		if (m_bSettingsUpdated) {
			restoreSettings();
		}
	}

	/**
	 * Snapshots the four SIP values that restoreSettings can write back.
	 */
	private void backupSettings() {
		UniPhoneLog.d(LOG_TAG, "backupSettings()");
		m_bHasBackedup = true;
		m_sBackupSipProxy = Csettings.getSipProxy();
		m_sBackupSipUsername = Csettings.getSipUserName();
		m_sBackupSipPassword = Csettings.getSipPassword();
		m_sBackupSipAuthenticationUser = Csettings
				.getSipAuthenticationUser();
	}

	/**
	 * Goes through setSipSettings, so besides the four backed-up values it also resets transport,
	 * SRTP, TLS verification and autostart to fixed values.
	 */
	private void restoreSettings() {
		UniPhoneLog.d(LOG_TAG, "restoreSettings()");
		if (m_bHasBackedup) {
			setSipSettings(m_sBackupSipProxy, m_sBackupSipUsername,
					m_sBackupSipPassword, m_sBackupSipAuthenticationUser);
		}
	}
	
	private void initializeViews(View view, boolean abReinitialize) {

		m_continueButton = (Button) view.findViewById(R.id.continue_button);
		m_telephoneEditText = (EditText) view.findViewById(R.id.input_telephone_number);
		m_codeEditText = (EditText) view.findViewById(R.id.input_code);
		m_telephoneValidationError = (ImageView) view.findViewById(R.id.image_telephone_validation_error);
		m_codeValidationError = (ImageView) view.findViewById(R.id.image_code_validation_error);
		m_infoText = (TextView) view.findViewById(R.id.link_get_code);

		// Reinitiate mode shows the stored SIP number and uses the stored SIP password as the
		// code.
		if (abReinitialize) {

			m_telephoneEditText.setText(Csettings.getSipNumber());
			m_codeEditText.setText(Csettings.getSipPassword());

		}
	}
    
    /**
     * Stores the current field values in outState and also hands the whole bundle to the service
     * cache, which is where initialize reads them after recreation; both are skipped if the views
     * were never created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	UniPhoneLog.d(LOG_TAG,"onSaveInstanceState");
    	
    	String sPhonenumber = null;
    	String sActivationCode = null;
    	if (m_telephoneEditText != null) {
    		sPhonenumber = getPhoneNumber();
    	}
    	
    	if (m_codeEditText != null) {
    		sActivationCode = getActivationCode();
    	}
    	
    	if (sPhonenumber != null) {
    		outState.putString(PHONENUMBER_BUNDLE_ID, sPhonenumber);
    	}
    	
    	if (sActivationCode != null) {
        	outState.putString(ACTIVATIONCODE_BUNDLE_ID, sActivationCode);
    	}
    	
		// Needs the service to be available through the handler at save time.
		wizardHandler.getService().setSettingsCache(
				outState);
    	
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * A failure with a non-empty number shows a popup and makes the icon repeat it on click;
	 * success or an empty number hides the icon and drops its listener.
	 */
	private boolean validateTelephone(){
		String sTelephone = getPhoneNumber();
		boolean bResult = true;

		int nStringErrorResource = 0;
		if (sTelephone.matches("[a-zA-Z]+")) {
			nStringErrorResource = R.string.error_telephone_number_validation;
			bResult = false;
		}

		if (!bResult && sTelephone.length() > 0) {
			final int nFinalStringErrorResource = nStringErrorResource;
			UiUtilities.popUpStringFromResources(getActivity(),
					nStringErrorResource);
			m_telephoneValidationError
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							UiUtilities.popUpStringFromResources(
									getActivity(),
									nFinalStringErrorResource);
						}
					});
			m_telephoneValidationError.setVisibility(View.VISIBLE);
		} else if (bResult || sTelephone.length() == 0) {
			m_telephoneValidationError.setOnClickListener(null);
			m_telephoneValidationError.setVisibility(View.INVISIBLE);
		}
		return bResult;
	}

	/**
	 * If the phone is ready, it only logs out and waits for offline; otherwise it writes the new
	 * account and starts the login. For example, a ready phone gives state 1 and logOut, and a
	 * later registration-failed broadcast with resultDetails 2 sets state 2 and calls this again,
	 * now taking the login branch.
	 */
	private boolean applyAccountDetails(){
		
		UniPhoneLog.d(LOG_TAG, "applyAccountDetails");
		
	
		// Trigger Connection Settings
		backupSettings();
		m_bSettingsUpdated = true;
		
		if (Cphone.isVoipPhoneReady()) {
			UniPhoneLog.d(LOG_TAG, "applyAccountDetails - VoipReady do Logout");
			m_nValidationState = sm_nVALIDATION_STATE_WAITING_FOR_OFFLINE;
			wizardHandler.getService().logOut();
		} else {
			UniPhoneLog.d(LOG_TAG, "applyAccountDetails trying to login");
			m_nValidationState = sm_nVALIDATION_STATE_WAITING_FOR_ONLINE;
			// The digits-only number serves as both SIP user and authentication user, and the
			// activation code is the password.
			String sHomePhoneNumber = getPhoneNumber();
			String sUserName = sHomePhoneNumber;
			String sBackupSipAuthenticationUser = sUserName;
			String sProxy = sm_sSIP_PROXY;
			// setSipSettings returns false when all four values already match; in that case,
			// unless reinitiating, logIn is requested explicitly.
			if (!setSipSettings(sProxy, sUserName, getActivationCode(),
					sBackupSipAuthenticationUser) && !m_bReinitiate) {
				wizardHandler.getService().logIn();
			}
			// The phone is reinitialized and VoIP enabled on this branch whether or not logIn was
			// called.
			Cphone.reinitialize(true);
			Cphone.enableVoip(true, true);
		}

		return true;
	}
	
	
	
	/**
	 * Compares before writing and returns false only when proxy, authentication user, user name
	 * and password all equal the stored ones; the Csettings getters must not return null, or
	 * equals throws.
	 */
	private boolean setSipSettings(String asProxy, String asUsername,
			String asPassword, String asAuthenticationUser) {
		UniPhoneLog.d(LOG_TAG, "setSipSettings");
		boolean bSettingsMonitorWillLogin = true;

		if (Csettings.getSipProxy().equals(asProxy)
				&& Csettings.getSipAuthenticationUser().equals(
						asAuthenticationUser)
				&& Csettings.getSipUserName().equals(asUsername)
				&& Csettings.getSipPassword().equals(asPassword)) {
			bSettingsMonitorWillLogin = false;
		}

		Csettings.setSipProxy(asProxy);
		Csettings.setSipAuthenticationUser(asAuthenticationUser);
		Csettings.setSipUser(asUsername);
		Csettings.setSipPassword(asPassword);
		Csettings.setTransportMode(UniPhoneSettings.eTransportModeUdp);
		Csettings.setTransportSRTPUse(UniPhoneSettings.eTransportSRTPUseDisabled);
		Csettings.setTLS_VerifyServer(true);
		Csettings.setAutostart(true);
		return bSettingsMonitorWillLogin;
	}

	/**
	 * The new values are backed up first, so later restoreSettings calls from onPause or cancel
	 * re-apply the new account instead of the old one.
	 */
	private void applyAccountDetailsSucceded() {
		backupSettings();
		// Updated Settings
		m_bReceivedSuccess = true;
		wizardHandler.dismissProgressDialog();
		
		wizardHandler.wizardStepCompletedSuccessfully();

        if (FeatureManager.useInternalCallLog())
        {
        //Delete call log entries
        CallLogDatabaseHelper dbHelper =
            CallLogDatabaseHelper.getInstance(getActivity());
        
        // With the internal call log enabled, entries from the previous account are deleted.
        dbHelper.clearDatabase();
        }
	}

	/**
	 * Setting the state back to user input makes handleBroadcast ignore later registration
	 * failures; anErrorCode is shown as a string resource id.
	 */
	private void applyAccountDetailsFailure(int anErrorCode) {
		m_nValidationState = sm_nVALIDATION_STATE_WAITING_FOR_USER_INPUT;
        UniPhoneLog.d(LOG_TAG, "applyAccountDetailsFailure: " + anErrorCode);
		wizardHandler.dismissProgressDialog();
		// set UI error message
		UiUtilities.popUpStringFromResources(getActivity(), anErrorCode);
		// Restore Settings
		restoreSettings();
	}
	
	
	
	@Override
	public void onStart() {
    	UniPhoneLog.v(LOG_TAG,"onStart");

		super.onStart();
		// Allows one success per start, since the success flag is cleared on each onStart.
		m_bReceivedSuccess = false;		
	}
    
	@Override
	public void onPause() {
    	UniPhoneLog.v(LOG_TAG,"onPause");
    	
		super.onPause();
		
		// When the activity is finishing, the cached field values are removed so a later run of
		// the wizard starts with empty fields.
		if (getActivity().isFinishing()) {
			Bundle bundle = wizardHandler.getService().getSettingsCache();
	    	if (bundle != null) {
	        	bundle.remove(PHONENUMBER_BUNDLE_ID);
	        	bundle.remove(ACTIVATIONCODE_BUNDLE_ID);
	        	wizardHandler.getService().setSettingsCache(bundle);
	    	}
		}

		// Restore Settings
		restoreSettings();

		// Triggers Reboot of Configuration
		if (!Cphone.isVoipPhoneReady()) {
			// If the phone is not ready after the restore, it is reinitialized so the restored
			// settings take effect.
			Cphone.reinitialize(true);
			Cphone.enableVoip(true, true);
		}
	}

	/**
	 * Fails only when the trimmed code is empty; unlike validateTelephone it shows no popup here,
	 * only a clickable error icon.
	 */
	private boolean validateCode() {
		String sCode = getActivationCode();
		boolean bResult = true;

		int nStringErrorResource = 0;
		if (sCode.length() == 0) {
			nStringErrorResource = R.string.error_access_code_validation;
			bResult = false;
		}
		if (!bResult) {
			m_codeValidationError.setVisibility(View.VISIBLE);
			final int nFinalStringErrorResource = nStringErrorResource;
			m_codeValidationError.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtilities
							.popUpStringFromResources(getActivity(), nFinalStringErrorResource);
				}
			});

		} else if (bResult || sCode.length() == 0) {
			m_codeValidationError.setOnClickListener(null);
			m_codeValidationError.setVisibility(View.INVISIBLE);
		}
		return bResult;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Validates only on focus loss, choosing the field by view id.
		if (!hasFocus) {
			// is for telephone number
			if (v.getId() == m_telephoneEditText.getId()) {
				validateTelephone();
			}

			// is for code
			else if (v.getId() == m_codeEditText.getId()) {
				validateCode();
			}

		}
	}
	
	protected String getActivationCode() {
    	return m_codeEditText.getText().toString().trim();
	}
    
    protected String getPhoneNumber() {
    	// Keeps digits only; "+49 (30) 123" becomes "4930123", and text with no digits becomes an
    	// empty string.
    	return m_telephoneEditText.getText().toString().replaceAll("[^0-9]", "");
    }
    
    protected void removeRequestTimeout() {
        try
        {
    	    // Any exception while removing the callback is swallowed.
    	    m_requestTimeoutHandler.removeCallbacks(m_requestTimeoutAction);
        } catch (Exception e) {
        }
    }
    
    protected void startRequestTimeout() {
    	// Removing first leaves at most one pending timeout from this method.
    	removeRequestTimeout();
    	m_requestTimeoutHandler.postDelayed(m_requestTimeoutAction, REQUEST_TIMEOUT_MS);
    }
    
    /**
     * Fires after REQUEST_TIMEOUT_MS and reports failure with the service-unavailable message.
     */
    private final Runnable m_requestTimeoutAction = new Runnable() {
		@Override
		public void run() {
			applyAccountDetailsFailure(R.string.error_service_unavailable);
		}
    };

    @Override
	public void handleBroadcast(Intent intent) {
		
		UniPhoneLog.d(LOG_TAG, "Received intent: " + intent.getAction());
		
		// A registration failure while waiting for offline with resultDetails 2 continues to the
		// login branch; any other failure is reported only while a request is in progress.
		if (intent.getAction().equals("com.ixsarix.uniphone.VOIP_REGISTRATION_FAILED")) {
			int nPhoneResult = intent.getIntExtra("phoneResult", -1);
			int nResultDetails = intent.getIntExtra("resultDetails", -1);
			int nReason = intent.getIntExtra("phoneResult", -1);
			
			UniPhoneLog.d(LOG_TAG, "Registartion failed: " + nResultDetails + " \t" + nPhoneResult);
			
			if (m_nValidationState == sm_nVALIDATION_STATE_WAITING_FOR_OFFLINE && nResultDetails == 2) {
				UniPhoneLog.d(LOG_TAG,"Validationstate waiting for online");
				m_nValidationState = sm_nVALIDATION_STATE_WAITING_FOR_ONLINE;
				applyAccountDetails();
			} else if (m_nValidationState != sm_nVALIDATION_STATE_WAITING_FOR_USER_INPUT) {
				applyAccountDetailsFailure(nReason);
			}
			
		} else if (intent.getAction().equals("com.ixsarix.uniphone.IDLE_PHONE_STATUS") || intent.getAction().equals("com.ixsarix.uniphone.CALLS_IDLE")) {
			boolean bVoipPhoneReady = intent.getBooleanExtra("voipPhoneReady", false);
			UniPhoneLog.d(LOG_TAG,"VoipPhoneReady: " + bVoipPhoneReady + " ValidationState: " + m_nValidationState);
			// An idle broadcast with voipPhoneReady true counts as success only while waiting for
			// online and before any success in this start.
			if (!m_bReceivedSuccess && bVoipPhoneReady) {				
				if (m_nValidationState == sm_nVALIDATION_STATE_WAITING_FOR_ONLINE) {
					applyAccountDetailsSucceded();
				}
			}

		}
	}

}
