package com.ixsarix.uniphone.conf.wizard;

import com.ixsarix.uniphone.UniPhoneService;

/**
 * Implemented by the host activity. Wizard fragments reach it by casting their activity.
 */
public interface WizardHandler {
	public static enum WizardStep {
		/**
		 * These ints are persisted in preferences. Changing them changes how saved progress is
		 * read back, e.g. a stored 2 would no longer mean DETAILS_STEP.
		 */
		NOT_STARTED(0), WELCOME_STEP(1), DETAILS_STEP(2), DONE_STEP(3), WIZARD_COMPLETED_STEP(4);

		private int value;

		WizardStep(int value) {
			this.value = value;
		}

		public int valueOf() {
			return value;
		}

		/**
		 * The inverse of valueOf. Unknown values such as 7 or -1 fall back to NOT_STARTED, which
		 * restarts the wizard at welcome.
		 */
		public static WizardStep getFromInt(int value) {
			WizardStep ret;
			switch (value) {
			case 0:
				ret = NOT_STARTED;
				break;
			case 1:
				ret = WELCOME_STEP;
				break;
			case 2:
				ret = DETAILS_STEP;
				break;
			case 3:
				ret = DONE_STEP;
				break;
			case 4:
				ret = WIZARD_COMPLETED_STEP;
				break;
			default:
				ret = NOT_STARTED;
			}
			return ret;
		}
	}
	
	/**
	 * The different test call states of the wizard.
	 */
	public static enum WizardTestState {
		CONFIGURING,				// No test call has been performed 
		PERFORMING_TESTCALL,		// Current test call is being performed
		TESTCALL_PERFORMED,			// The test call has been performed
	}
	
	/**
	 * Dismisses the validation progress dialog.
	 */
	public void dismissProgressDialog();
	
	/**
	 * Shows the validation progress dialog.
	 */
	public void showProgressDialog();
	
	/**
	 * Called when the current step has been completed.
	 */
	public void wizardStepCompletedSuccessfully();
	
	/**
	 * Called when the user press Back on any step.
	 */
	public void wizardStepCanceled();
	
	/**
	 * Tells if the wizard was started to reinitiate the account.
	 * @return		Boolean with true, if reinitiated otherwise false. 
	 */
	public boolean isReinitiate();
	
	/**
	 * Called when a fragment need to access the UniPhoneService.
	 * @return		UniPhoneService if service connection is established.
	 * @throws		RuntimeException if the service is not bound.
	 */
	public UniPhoneService getService() throws RuntimeException;
	
	/**
	 * Called to get service connection state.
	 * @return		True if bound otherwise false.
	 */
	public boolean isServiceBound();
}
