/*
 * Runs a setup wizard of welcome, account details and done screens, all shown in one container,
 * and moves forward or back when its fragments call the WizardHandler methods. The current step is
 * kept in a static field, so the static getters and setters share it and it outlives a recreated
 * activity. onStop saves the step to the default shared preferences and initialize reads it back.
 * Nothing is shown until the service binds: onServiceConnected calls initialize, which picks the
 * step and adds its fragment, and then it notifies the fragment found under the wizard tag.
 * Phone-status broadcasts and the validation dialog matter only on the details step, where they go
 * to the AccountDetailsFragment.
 */
package com.ixsarix.uniphone.conf.wizard;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class ConfigurationWizardActivity extends FragmentActivity implements WizardHandler {
	private static final String LOG_TAG = "ConfigurationWizardActivity";
	/**
	 * Preference key under which onStop stores the step's integer value; initialize reads it with
	 * a default of 0, which getFromInt maps to NOT_STARTED.
	 */
	private static final String WIZARDSTEP_BUNDLE_ID = "WIZARDSTEP";
	/**
	 * Every wizard fragment is added or replaced under this one tag, so a lookup by tag finds the
	 * screen now shown.
	 */
	private static final String WIZARD_FRAGMENT_TAG = "WIZARD_FRAGMENT";
	
	private FragmentManager fragmentManager;
	private static WizardHandler.WizardTestState currentTestState = WizardHandler.WizardTestState.CONFIGURING;
	/**
	 * Static, so the step is shared with the static accessors below and survives activity
	 * recreation; the instance methods move it forward and back.
	 */
	private static WizardHandler.WizardStep currentStep = WizardHandler.WizardStep.NOT_STARTED;
	private ProgressDialog validationDialog;
	
	private UniPhoneService service;
	/**
	 * When true, initialize jumps straight to the details step, and Back on that step leaves the
	 * wizard instead of going to the welcome screen.
	 */
	private boolean reinitiate = false;
	/**
	 * Set and cleared by the service connection; getService throws while this is false.
	 */
	private boolean bound = false;                                         

	/**
	 * Bind to the service and register the broadcast receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UniPhoneLog.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration_wizard_activity);

		UniPhoneLog.v(LOG_TAG, "Start binding to UniPhoneService");
		/* Bind to UniPhoneService */
		Intent bindServiceIntent = new Intent(this, UniPhoneService.class);
		// Binding is asynchronous, and the first fragment is added only when onServiceConnected
		// runs initialize, so the container stays empty until then.
		bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		fragmentManager = getSupportFragmentManager();
		phoneViewEventReceiver = new PhoneViewEventReceiver();

		// Register broadcast receivers
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixsarix.uniphone.IDLE_PHONE_STATUS");
		filter.addAction("com.ixsarix.uniphone.CALLS_IDLE");
		filter.addAction("com.ixsarix.uniphone.VOIP_REGISTRATION_FAILED");
		
		filter.addAction("com.ixsarix.uniphone.CALL_ACTIVE");
		filter.addAction("com.ixsarix.uniphone.CALL_DIALING");
		filter.addAction("com.ixsarix.uniphone.CALL_FAILED");
		// Unregistered in onDestroy, so the receiver lives as long as the activity; onReceive
		// ignores events unless the details step is current.
		registerReceiver(phoneViewEventReceiver, filter);
	}

	/**
	 * Load the persisted state and show the fragment for the current step.
	 */
	private void initialize() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// An explicit intent extra overrides the persisted flag, so a caller can force
		// reinitiation on or off.
		if (getIntent().hasExtra("reinitialize")) {
			// The reinitiate flag was passed with the intent.
			UniPhoneLog.d(LOG_TAG, "Init with intent");
			reinitiate = getIntent().getBooleanExtra("reinitialize", false);
		} else {
			// Otherwise use the persisted flag.
			reinitiate = prefs.getBoolean("REINITIATE", false);
			UniPhoneLog.d(LOG_TAG, "Loaded Reinit " + reinitiate + " from memory");
		}
		
		// If reinitiate, start at DETAILS_STEP.
		UniPhoneLog.d(LOG_TAG, "reinit is set to " + reinitiate);

		// A stored 2 gives DETAILS_STEP, and any value outside 0 to 4 falls back to NOT_STARTED.
		currentStep = WizardHandler.WizardStep.getFromInt(prefs.getInt(WIZARDSTEP_BUNDLE_ID, 0));
		UniPhoneLog.d(LOG_TAG, "Loaded wizardstate " + currentStep.name() + " from memory.");

		if (reinitiate) {
			currentStep = WizardHandler.WizardStep.DETAILS_STEP;

		} else {
			// A completed wizard is not shown again: the service is told, and the activity closes
			// before any fragment is added. This uses service, so initialize may run only after
			// binding.
			if (currentStep == WizardHandler.WizardStep.WIZARD_COMPLETED_STEP) {
				service.configureWizardFinished();
				finish();
				return;
			}
			if (currentStep == WizardHandler.WizardStep.NOT_STARTED) {
				currentStep = WizardHandler.WizardStep.WELCOME_STEP;
			}
		}

		// After recreation the fragment manager restores the fragment, so adding another would
		// stack a second screen on top.
		if (fragmentManager.findFragmentByTag(WIZARD_FRAGMENT_TAG) != null) {
			return;
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(R.id.root_container, getCurrentStep(), WIZARD_FRAGMENT_TAG);
		// The first screen goes on the back stack too, so the count is 1 on it, which
		// onBackPressed checks.
		ft.addToBackStack(WIZARD_FRAGMENT_TAG);
		ft.commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState ) {
		UniPhoneLog.d(LOG_TAG, "onSaveInstanceState");
		outState.putBoolean("REINITIATE", reinitiate);
		if (service != null) {
			// The service keeps the whole saved bundle as its settings cache, and onDestroy strips
			// the phone number and activation code from it when the activity really finishes.
			service.setSettingsCache(outState);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Dismiss the validation dialog on the details step.
	 */
	@Override
	public void dismissProgressDialog() {
		UniPhoneLog.v(LOG_TAG, "dismissProgressDialog");

		if (getCurrentWizardStep() == WizardHandler.WizardStep.DETAILS_STEP) {
			Fragment currentWizardFragment = fragmentManager.findFragmentByTag(WIZARD_FRAGMENT_TAG);
			// The class must match exactly, so a subclass of AccountDetailsFragment would not
			// count as the details screen.
			if ((currentWizardFragment != null) && (currentWizardFragment.getClass() == AccountDetailsFragment.class)) {
				AccountDetailsFragment fragment = (AccountDetailsFragment)currentWizardFragment;
				// remove waiting window if still active
				fragment.removeRequestTimeout();
				if ((validationDialog != null) && (validationDialog.isShowing())) {
					try {
						// If dismiss throws, the exception is only logged and validationDialog
						// keeps its reference.
						validationDialog.dismiss();
						validationDialog = null;
					} catch (Exception e) {
						UniPhoneLog.v(LOG_TAG, "dismissProgressDialog catched exception: " + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Show the validation dialog on the details step.
	 */
	@Override
	public void showProgressDialog() {
		UniPhoneLog.d(LOG_TAG, "showProgressDialog");
		
		if (currentStep == WizardHandler.WizardStep.DETAILS_STEP) {
			
			Fragment currentWizardFragment = fragmentManager.findFragmentByTag(WIZARD_FRAGMENT_TAG);
			if ((currentWizardFragment != null) && (currentWizardFragment.getClass() == AccountDetailsFragment.class)) {
				AccountDetailsFragment fragment = (AccountDetailsFragment)currentWizardFragment;
				
				// The fragment's request timeout starts together with the dialog, and
				// dismissProgressDialog removes both.
				fragment.startRequestTimeout();
				// A dialog still showing is closed first, so at most one validation dialog is
				// open.
				if ((validationDialog != null) && (validationDialog.isShowing())) {
					validationDialog.dismiss();
				}
				validationDialog = new ProgressDialog(this);
				validationDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				validationDialog.setMessage(getText(R.string.validating_account));
				// Not cancelable, so Back cannot close it; only dismissProgressDialog or onDestroy
				// does.
				validationDialog.setCancelable(false);
				validationDialog.show();
			}
		}
	}

	/**
	 * When activity is finishing, clear obsolete settings.
	 */
	@Override
	protected void onDestroy() {
		UniPhoneLog.d(LOG_TAG, "Unsubscribes from broadcast listener");
		unregisterReceiver(phoneViewEventReceiver);
		if ((validationDialog != null) && (validationDialog.isShowing())) {
			validationDialog.dismiss();
		}

		// isFinishing tells a real exit from a configuration change, so the cached number and code
		// survive a rotation.
		if (this.isFinishing() && (service != null)) {
			Bundle cache = service.getSettingsCache();
			if (cache != null) {
				cache.remove("PHONENUMBER");
				cache.remove("ACTIVATIONCODE");
				service.setSettingsCache(cache);
			}
		}

		unbindService(serviceConnection);
		
		super.onDestroy();
	}

	@Override
	public boolean isReinitiate() {
		return reinitiate;
	}

	@Override
	public UniPhoneService getService() throws RuntimeException {
		// Fragments may call this before binding completes, and isServiceBound lets them check
		// first.
		if (!bound) throw new RuntimeException("Service not bound!");
		return service;
	}

	@Override
	public void onStart() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.CONFIG_WIZARD_ONE, true);
		super.onStart();
	}

	@Override
	public void onStop() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The step is saved as its integer value, for example 3 for DONE_STEP.
		editor.putInt(WIZARDSTEP_BUNDLE_ID, currentStep.valueOf());
		
		// The flag is written only when true. onBackPressed and a completed wizard clear it by removing the key.
		if (reinitiate) {
			editor.putBoolean("REINITIATE", reinitiate);
			UniPhoneLog.d(LOG_TAG, "Persisted reinitiate " + reinitiate + " to memory.");
		}
		editor.commit();

		UniPhoneLog.d(LOG_TAG, "Persisted wizardstate " + currentStep.name() + " to memory.");
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.CONFIG_WIZARD_ONE, false);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		UniPhoneLog.d(LOG_TAG, "onBackPressed " + currentStep.name() + " " + reinitiate);
		// Back on the first screen leaves with RESULT_CANCELED and resets the step to NOT_STARTED,
		// which onStop saves and initialize turns into WELCOME_STEP on the next launch.
		if (currentStep == WizardHandler.WizardStep.WELCOME_STEP) {
			if (service != null) {
				service.configureWizardFinished();
			}
			currentStep = WizardHandler.WizardStep.NOT_STARTED; // prepare for restart
			setResult(RESULT_CANCELED, new Intent());
			finish();
		} else if ((currentStep == WizardHandler.WizardStep.DETAILS_STEP) && reinitiate) {
			// Cancel current request.
			Fragment currentWizardFragment = fragmentManager.findFragmentByTag(WIZARD_FRAGMENT_TAG);
			if ((currentWizardFragment != null) && (currentWizardFragment.getClass() == AccountDetailsFragment.class)) {
				AccountDetailsFragment fragment = (AccountDetailsFragment)currentWizardFragment;
				fragment.cancel();
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("REINITIATE");
			editor.commit();
			UniPhoneLog.d(LOG_TAG, "Removed reinitiate " + reinitiate + " from memory.");
			reinitiate = false;
			// Marking the wizard completed makes onStop save 4, so the next launch without
			// reinitiation closes at once and the old account setup is kept.
			currentStep = WizardHandler.WizardStep.WIZARD_COMPLETED_STEP;

			setResult(RESULT_CANCELED, new Intent());
			finish();
		} else {
			// The static step moves back one before the back stack pops to the previous fragment,
			// or before the previous fragment replaces the only one. The two must stay in sync.
			wizardStepCanceled();
			// This builds a new fragment for the step just rewound to; for example, from DONE_STEP
			// it is an AccountDetailsFragment, and from WELCOME_STEP it is null.
			Fragment previousFragment = getCurrentStep();
			// With only one back stack entry, popping would empty the container, so the previous
			// step's fragment replaces it; for example, when the wizard resumes at the details
			// step from storage, Back shows a new welcome screen.
			if ((fragmentManager.getBackStackEntryCount() == 1) && (previousFragment != null)) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.root_container, previousFragment, WIZARD_FRAGMENT_TAG);
				ft.commit();
			} else {
				super.onBackPressed();
			}
		}
	}

	private Fragment getCurrentStep() {
		Fragment fragment = null;
		// Each call creates a new instance; NOT_STARTED and WIZARD_COMPLETED_STEP have no screen
		// and give null.
		switch (currentStep) {
		case WELCOME_STEP:
			fragment = new WelcomeFragment();
			break;
		case DETAILS_STEP:
			fragment = new AccountDetailsFragment();
			break;
		case DONE_STEP:
			fragment = new AccountDoneFragment();
			break;
		case NOT_STARTED:
		case WIZARD_COMPLETED_STEP:
			break;
		}
		return fragment;
	}

	private void updateGui(Fragment fragment) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.root_container, fragment, WIZARD_FRAGMENT_TAG);
		// Each replacement is pushed onto the back stack, so the default Back handling can return
		// to the previous fragment.
		ft.addToBackStack(WIZARD_FRAGMENT_TAG);
		ft.commit();
	}

	@Override
	public void wizardStepCompletedSuccessfully() {
		UniPhoneLog.d(LOG_TAG, "wizardStepCompletedSuccessfully " + currentStep.name());
		// The forward order is welcome, details, done. Leaving done marks the wizard completed,
		// clears a reinitiation flag from preferences and memory, and finishes with RESULT_OK;
		// other steps do nothing.
		if (currentStep == WizardHandler.WizardStep.WELCOME_STEP) {
			currentStep = WizardHandler.WizardStep.DETAILS_STEP;
			updateGui(getCurrentStep());
		} else if (currentStep == WizardHandler.WizardStep.DETAILS_STEP) {
			currentStep = WizardHandler.WizardStep.DONE_STEP;
			updateGui(getCurrentStep());
		} else if (currentStep == WizardHandler.WizardStep.DONE_STEP) {
			currentStep = WizardHandler.WizardStep.WIZARD_COMPLETED_STEP;
			if (reinitiate) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.remove("REINITIATE");
				editor.commit();
				reinitiate = false;
			}
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	public void wizardStepCanceled() {
		UniPhoneLog.d(LOG_TAG, "wizardStepCanceled " + currentStep.name());
		// Mirrors the forward order one step back; NOT_STARTED is the floor and stays unchanged.
		switch (currentStep) {
		case NOT_STARTED:
			break;
		case WELCOME_STEP:
			currentStep = WizardHandler.WizardStep.NOT_STARTED;
			break;
		case DETAILS_STEP:
			currentStep = WizardHandler.WizardStep.WELCOME_STEP;
			break;
		case DONE_STEP:
			currentStep = WizardHandler.WizardStep.DETAILS_STEP;
			break;
		case WIZARD_COMPLETED_STEP:
			currentStep = WizardHandler.WizardStep.DONE_STEP;
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean isServiceBound() {
		return bound;
	}
	
	/** 
	 * A broadcast receiver listening on the current status of the phone.
	 */
	private PhoneViewEventReceiver phoneViewEventReceiver;
	private class PhoneViewEventReceiver extends BroadcastReceiver {
		/** 
		 * Event handler
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent != null) && (intent.getAction() != null)) {
				// Broadcasts are used only on the details step; on any other step they are
				// dropped.
				if (currentStep == WizardHandler.WizardStep.DETAILS_STEP) {
					Fragment currentWizardFragment = fragmentManager.findFragmentByTag(WIZARD_FRAGMENT_TAG);
					if ((currentWizardFragment != null) && (currentWizardFragment.getClass() == AccountDetailsFragment.class)) {
						AccountDetailsFragment fragment = (AccountDetailsFragment)currentWizardFragment;
						fragment.handleBroadcast(intent);
					}
				}
			}
		}
	};
	
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			UniPhoneLog.v(LOG_TAG, "onServiceConnected");
			// We've bound to UniPhone, cast the IBinder and get Service instance
			UniPhoneService.UniPhoneServiceBinder binder = (UniPhoneService.UniPhoneServiceBinder) serviceBinder;
			service = binder.getService();
			bound = true;
			
			// initialize dereferences service, so it must run after the two assignments above.
			initialize();
			
			Fragment currentWizardFragment = fragmentManager.findFragmentByTag(WIZARD_FRAGMENT_TAG);
			if (currentWizardFragment != null) {
				// Every fragment shown under the wizard tag must implement
				// WizardFragmentInterface, or this cast throws.
				WizardFragmentInterface wizFrag = (WizardFragmentInterface)currentWizardFragment;
				wizFrag.onServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			UniPhoneLog.v(LOG_TAG, "onServiceDisconnected" );
			
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			service = null;
			bound = false;
		}
	};

	/**
	 * Static, so code without an activity reference can move the step; the new value is saved at
	 * the next onStop and used by the next transition.
	 */
	public static void setCurrentWizardStep(WizardHandler.WizardStep newCurrentStep) {
		UniPhoneLog.d(LOG_TAG, "setCurrentWizardStep " + newCurrentStep.name());
		ConfigurationWizardActivity.currentStep = newCurrentStep;
	}
	
	public static void setCurrentWizardTestState(WizardHandler.WizardTestState newCurrentWizardTestState) {
		UniPhoneLog.d(LOG_TAG, "setCurrentWizardTestState " + newCurrentWizardTestState.name());
		// Only stored here; no wizard logic in this class reads it apart from the getter.
		ConfigurationWizardActivity.currentTestState = newCurrentWizardTestState;
	}

	public static WizardHandler.WizardStep getCurrentWizardStep() {
		UniPhoneLog.d(LOG_TAG, "getCurrentWizardStep " + currentStep.name());
		return ConfigurationWizardActivity.currentStep;
	}

	public static WizardHandler.WizardTestState getCurrentWizardTestState() {
		UniPhoneLog.d(LOG_TAG, "getCurrentWizardTestState " + currentTestState.name());
		return ConfigurationWizardActivity.currentTestState;
	}
}
