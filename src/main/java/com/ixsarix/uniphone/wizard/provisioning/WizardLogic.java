package com.ixsarix.uniphone.wizard.provisioning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.locationmanagement.ConnectionType;
import com.ixsarix.uniphone.locationmanagement.LocationTracker;

import java.util.HashMap;
import java.util.Map;

public class WizardLogic extends BroadcastReceiver implements ProvisioningCallbackJavaInterface {

     public static class PhonenumberToLongException extends Exception {
		private static final long serialVersionUID = 1L;
     }
     public static class PhonenumberToShortException extends Exception {
		private static final long serialVersionUID = 1L;
     }
    
    /** String-Tag to be used for logging in adb(logcat) */
    private static final String LOG_TAG = "WizardLogic";

    private Context m_context = null;

    /**
     * Wizard steps denending on current wizard state.<br>
     * REACTION ON BACK BUTTON DEPENDING ON (NEXT-ACTION):
     * 
     * <li>WIZARD_NOTINITIALIZED (WIZARD_WELCOME): Wizard hasn't started yet. Resume the UniPhone
     * service until wizard waits for user interaction (data entering)
     * <li>WIZARD_WELCOME (WIZARD_INPUTPHONENUMBER): Just going back one step causes to start over
     * the wizard again (starting logic of wizard does not differ in any way)
     * <li>WIZARD_INPUTPHONENUMBER (WIZARD_WAITFORSMSREQUESTOK): First sending a request (SMS
     * request) to Tele2 takes a couple of seconds -> no way of returning back (no control of
     * Tele2-provisioning-webservice)
     * <li>WIZARD_WAITFORSMSREQUESTOK (WIZARD_INPUTSMSCODE): Again deactivation because sending a
     * request to provisioning-service which cannot be cancelled takes a couple of seconds
     * <li>WIZARD_INPUTSMSCODE (W): Deactivation because sending a request to provisioning-service
     * which cannot be cancelled takes a couple of seconds
     * <li>WIZARD_WAITFORREQUESTCLIENTSETTINGSOK: Deactivation because sending a request to
     * provisioning-service which cannot be cancelled takes a couple of seconds <li>WIZARD_DONE
     * (WIZARD_EXIT): Just exits the wizard (props to GUI for realization (default))
     * 
     */
    public static final int WIZARD_NOTINITIALIZED = 0;
    public static final int WIZARD_WELCOME = 1;
    public static final int WIZARD_INPUTPHONENUMBER = 2;
    public static final int WIZARD_WAITFORSMSREQUESTOK = 3;
    public static final int WIZARD_INPUTSMSCODE = 4;
    public static final int WIZARD_WAITFORREQUESTCLIENTSETTINGSOK = 5;
    public static final int WIZARD_DONE = 6;
    public static final int WIZARD_EXIT = 7;

    private boolean m_bIsSmsReceiverRegistered = false;
    private int m_iCurrentWizardStep = WIZARD_NOTINITIALIZED;
    private int m_iWizardAction = -1;
    private boolean m_bIsRunning = false;

    private volatile WizardActivity m_wizardActivity;

    private String m_sEnteredPhonenumber = null;
    private String m_sEnteredSMSCode = null;

    private String m_sLastError = null;

    public static final int REGISTER_ACTION = 0;
    public static final int UNREGISTER_ACTION = 1;
    public static final int TERMINATE_ACTION = 2;
    public static final int ACTION_CONTINUE = 3;

    private static final String RECEIVED_SMS_INTENT_ACTION =
            "android.provider.Telephony.SMS_RECEIVED";
    private static final int RECEIVED_SMS_INTENT_PRIORITY = 999;
    private static final String RECEIVED_SMS_SENDER_TELE2 = "Tele2";
    private static final int SMSCODE_LENGTH = 8;

    // Request timeout: request considered timeouted when no answer from provisioning server within
    // 30 seconds
    private static final int REQUEST_TIMEOUT_MS = 30000;

    private volatile static WizardLogic s_instance = null;

    private ProvisioningWizard m_tele2WS;
    private final Handler m_requestTimeoutHandler = new Handler();

    private final Runnable m_requestTimeoutAction = new Runnable() {
        public void run() {
            Map<String, String> stepdata = new HashMap<String, String>();
            stepdata.put("WIZERROR", m_context.getString(R.string.wizard_request_timeout));

            UniPhoneService.getInstance().getWizard().wizardGoBack(stepdata);
            pushGUIUpdate();
        }
    };

    private WizardLogic() {
        m_iCurrentWizardStep = WIZARD_NOTINITIALIZED;
    }

    public int getCurrentWizardStep() {
        return m_iCurrentWizardStep;
    }

    public static WizardLogic getInstance() {
        if (s_instance == null) {
            synchronized (WizardLogic.class) {
                if (s_instance == null) {
                    s_instance = new WizardLogic();
                }
            }
        }
        return s_instance;
    }

    public Map<String, String> getStepData() {
        Map<String, String> data = new HashMap<String, String>();

        if (m_sEnteredPhonenumber != null) {
            data.put("PHONENUMBER", m_sEnteredPhonenumber);
        }
        if (m_sEnteredSMSCode != null) {
            data.put("SMSCODE", m_sEnteredSMSCode);
        }

        if (m_sLastError != null) {
            data.put("WIZERROR", m_sLastError);
        }
        m_sLastError = null;

        return data;
    }

    // set application context for later usage
    // (REMARK: Call this function immediately after creating the wizard)
    public void initializeWizard(Context _appContext, int _wizardAction) {
        m_context = _appContext;
        m_iWizardAction = _wizardAction;

        resetWizard();
        m_bIsRunning = true;

        if (_wizardAction == REGISTER_ACTION) {
            if (Csettings.isSipSettingsEmpty() == false) {
                m_iCurrentWizardStep = WIZARD_DONE;
            }
        }
    }

    /**
     * SMS message receiver callback<br>
     * Called for every SMS message received (BATTERY EXPENSIVE)
     * 
     * @param aContext application context
     * @param aIntent message context
     */
    @Override
    public void onReceive(Context aContext, Intent aIntent) {

        if ((aContext == null) || (aIntent.getAction() == null) || (aIntent.getExtras() == null)) {
            UniPhoneLog.d(LOG_TAG, "SMS message intent recieved but incomplete!");
            return;
        }

        String sAction = aIntent.getAction();
        UniPhoneLog.d(LOG_TAG, "action=" + sAction);

        if (sAction.equals(RECEIVED_SMS_INTENT_ACTION)) {
            // Retrieve SMS from Intent
            SmsMessage shortMessage =
                    SmsMessage.createFromPdu((byte[]) ((Object[]) aIntent.getExtras().get("pdus"))[0]);

            // Get sender address
            String sOriginatingAddress = shortMessage.getOriginatingAddress();
            UniPhoneLog.d(LOG_TAG, "SMS message sender: " + sOriginatingAddress);

            // Check sender address
            if ((sOriginatingAddress != null)
                    && (sOriginatingAddress.equals(RECEIVED_SMS_SENDER_TELE2))) {
                // Sender address is from TELE2

                // Get SMS text
                String sMessageBody = shortMessage.getDisplayMessageBody();
                UniPhoneLog.d(LOG_TAG, "SMS message text received");

                if ((m_sEnteredSMSCode == null)
                        || (m_sEnteredSMSCode.length() == 0)) {
                    // Check message length
                    if (sMessageBody.length() == SMSCODE_LENGTH) {

                        UniPhoneLog.d(LOG_TAG,
                                "Automatically continue using the received SMS code!");

                        Map<String, String> stepdata = new HashMap<String, String>();
                        stepdata.put("ACTION", "OK");
                        stepdata.put("SMSCODE", sMessageBody);

                        wizardPerformAction(WIZARD_INPUTSMSCODE, stepdata);
                    }
                }
            }
        }
    }

    /** Unregister SMS message receiver (BATTERY EXPENSIVE) */
    public void unregisterSmsReceiver() {

        if (m_bIsSmsReceiverRegistered) {
            // Unregister SMS receiver
            UniPhoneLog.d(LOG_TAG, "Unregister SMS receiver");
            m_context.unregisterReceiver(this);

            m_bIsSmsReceiverRegistered = false;
        }
    }

    /**
     * Register SMS message receiver (BATTERY EXPENSIVE)<br>
     */
    public void registerSmsReceiver() {

        // Check flag if receiver is already/still registered
        if (!m_bIsSmsReceiverRegistered) {
            // Register SMS receiver

            IntentFilter intentFilter = new IntentFilter(RECEIVED_SMS_INTENT_ACTION);
            intentFilter.setPriority(RECEIVED_SMS_INTENT_PRIORITY);

            UniPhoneLog.d(LOG_TAG, "Register SMS Receiver");
            m_context.registerReceiver(this, intentFilter);

            m_bIsSmsReceiverRegistered = true;
        }
    }

    /** Reset wizard */
    public void resetWizard() {

        m_iCurrentWizardStep = WIZARD_NOTINITIALIZED;
        
        unregisterSmsReceiver();

        // Init webservice
        m_tele2WS = new ProvisioningWizard(this, m_context);
    }

    /**
     * Register (and take) wizard GUI
     * 
     * @param _wizGUI GUI passed to manage within the wizard
     */
    public void setGui(WizardActivity _wizGUI) {
        m_wizardActivity = _wizGUI;
    }

    // Stops wizard requet timeout
    private void removeRequestTimeout()
    {
    	try {
    		m_requestTimeoutHandler.removeCallbacks(m_requestTimeoutAction);
    	}
    	catch (Exception e) { }
    }
    
    // Planning timeout action when no answer from provisioning server received within timeout limit
    private void startRequestTimeout() {
    	removeRequestTimeout();
       	m_requestTimeoutHandler.postDelayed(m_requestTimeoutAction, REQUEST_TIMEOUT_MS);
    }
    
    /**
     * Wizard performs action of the submitted step.
     * 
     * @param originstep The Wizard's step the user performed the action in
     * @param stepdata Data from the wizard's step the action was performed in<br>
     *            KEY="VALUE"<br>
     *            <li>PHONENUMBER="input phonenumber as string"
     *            <li>SMSCODE="input sms code as string"
     *            <li>ACTION="null|OK"
     * @see WizardLogic#WIZARD_INPUTPHONENUMBER
     * @see WizardLogic#WIZARD_INPUTSMSCODE
     */
    public void wizardPerformAction(int originstep, Map<String, String> stepdata) {
    	if (m_iCurrentWizardStep > WIZARD_NOTINITIALIZED && LocationTracker.IsConnected(m_context) == ConnectionType.NONE) {
    		m_sLastError = m_context.getString(R.string.wizard_warn_no_wifi);
    		pushGUIUpdate();
    		return;
    	}
    	
        // Define wizard action depending on current step
        switch (originstep) {
            case WIZARD_NOTINITIALIZED:
                UniPhoneLog.d(LOG_TAG, "WizardLogic - wizardPerformAction wizard_notinitialized");
                // Always start with WelcomeScreen
                m_iCurrentWizardStep = WIZARD_WELCOME;

                pushGUIUpdate();
                break;

            case WIZARD_WELCOME: {
                UniPhoneLog.d(LOG_TAG, "WizardLogic - wizardPerformAction wizard_welcome");

                m_sLastError = "";
                // Check if OK button or back button was pressed
                if (stepdata.get("ACTION") == "OK") {
					// OK button pressed -> continue on next step
					m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
					pushGUIUpdate();
				}

                break;
            }
            case WIZARD_INPUTPHONENUMBER: {
                UniPhoneLog.d(LOG_TAG,
                        "WizardLogic - wizardPerformAction wizard_inputphonenumber");

                m_sLastError = "";
                m_sEnteredSMSCode = "";
                m_sEnteredPhonenumber = stepdata.get("PHONENUMBER");

                // Validate phonenumber
                if (validatePhonenumber(m_sEnteredPhonenumber) == false) {
                    m_sLastError = m_context.getString(R.string.wizard_invalid_phonenumber);
                    pushGUIUpdate();

                    return;
                }
                
                registerSmsReceiver();
                switch(m_iWizardAction)
                {
                case REGISTER_ACTION:
                    requestSMSCode(m_sEnteredPhonenumber);
                    break;
                case UNREGISTER_ACTION:
                	requestSMSCode(m_sEnteredPhonenumber);
                	break;
                case TERMINATE_ACTION:
                	requestSMSCode(m_sEnteredPhonenumber);
                }


                m_iCurrentWizardStep = WIZARD_WAITFORSMSREQUESTOK;
                startRequestTimeout();
                pushGUIUpdate();

                break;
            }
            case WIZARD_INPUTSMSCODE: {
                UniPhoneLog.d(LOG_TAG, "WizardLogic - wizardPerformAction wizard_inputsmscode");

                unregisterSmsReceiver();

                m_sLastError = "";
                m_sEnteredSMSCode = stepdata.get("SMSCODE");

                // Validate sms code
                if (validateSMSCode(m_sEnteredSMSCode) == false) {
                    m_sLastError = m_context.getString(R.string.wizard_invalid_sms_code);
                    pushGUIUpdate();

                    return;
                }

                switch (m_iWizardAction) {
                    case REGISTER_ACTION:
                        requestSettings(m_sEnteredSMSCode);
                        break;

                    case UNREGISTER_ACTION:
                        unregister(m_sEnteredSMSCode);
                        break;

                    case TERMINATE_ACTION:
                        terminate(m_sEnteredSMSCode);
                        break;
                }

                m_iCurrentWizardStep = WIZARD_WAITFORREQUESTCLIENTSETTINGSOK;
                startRequestTimeout();
                pushGUIUpdate();

                break;
            }
            case WIZARD_DONE: {
                UniPhoneLog.d(LOG_TAG, "WizardLogic - wizardPerformAction wizard_done");

                m_sLastError = "";
                m_sEnteredSMSCode = "";

                m_iCurrentWizardStep = WIZARD_EXIT;
                pushGUIUpdate();

                break;
            }

            case WIZARD_EXIT: {
                m_bIsRunning = false;
                UniPhoneLog.d(LOG_TAG, "Wizard exit! running set to false!");
                break;
            }

            default: {
                UniPhoneLog.d(LOG_TAG,
                        "An Error ocurred within the TELE2 provisioning wizard.");
                break;
            }
        }
    }

    /**
     * Wizard goes back one step.<br>
     * This functions basically controls the wizard step - state transitions
     * 
     * @see WizardLogic#WIZARD_INPUTSMSCODE
     * @see WizardLogic#WIZARD_INPUTPHONENUMBER
     * @see WizardLogic#WIZARD_WELCOME
     * @see WizardLogic#WIZARD_INPUTPHONENUMBER
     * @see WizardLogic#WIZARD_INPUTPHONENUMBER
     * @see WizardLogic#WIZARD_INPUTSMSCODE
     * @see WizardLogic#WIZARD_INPUTPHONENUMBER
     * @see WizardLogic#WIZARD_INPUTPHONENUMBER
     * @see WizardLogic#WIZARD_INPUTPHONENUMBER
     * @see WizardLogic#WIZARD_EXIT
     * @see WizardLogic#WIZARD_NOTINITIALIZED
     */
    public void wizardGoBack() {

        switch (m_iCurrentWizardStep) {
            case WIZARD_WELCOME:
                // Cancel welcome screen and exit wizard -> Show GUI
                m_sLastError = "IncompleteExit"; // Mark wizard as not complete step -> redirect to management
                m_iCurrentWizardStep = WIZARD_NOTINITIALIZED;
                break;
            case WIZARD_INPUTPHONENUMBER:
                // Cancel phonenumber input, but return to last step to edit phonenumber, wait for request
                m_iCurrentWizardStep = WIZARD_WELCOME;
                break;
            case WIZARD_WAITFORSMSREQUESTOK:
                // Cancel sms request -> Will never get the sms
                m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
                unregisterSmsReceiver();
                break;
            case WIZARD_INPUTSMSCODE:
                // Cancel sms code entering -> Will lose sms code, one could still receive the sms
                m_sEnteredSMSCode = "";
                m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
                unregisterSmsReceiver();
                break;
            case WIZARD_WAITFORREQUESTCLIENTSETTINGSOK:
                // Canceling the on-going request to provisioning server -> will get no settings,
                // also when one cancels it
                m_sEnteredSMSCode = "";
                m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
                break;
            case WIZARD_DONE:
                // No action to perform at wizard's end
                m_iCurrentWizardStep = WIZARD_EXIT;
                break;
            case WIZARD_EXIT:
                // Nothing to do on already exited wizard
                break;
            default:
                // Irgnore errors and go back to beginning
                m_sEnteredSMSCode = null;
                m_sEnteredPhonenumber = null;
                m_iCurrentWizardStep = WIZARD_NOTINITIALIZED;
                break;
        }
    }

    /***
     * Helper functions *
     ***/
    
    private boolean validatePhonenumber(String p) {
        boolean bResult;

        try {
            if (p.compareTo("")==0) return false;
            bResult = p.matches("[123456789][0-9]{6,20}");
        } catch (Exception e) {
            return false;
        }

        return bResult;
    }
    
 	static boolean[] removeLeadingZero = {false,false,false,true};
 	
 	// Phone number length limits, indexed by home country selection
 	static int[] phoneNumberMinLength = {7,8,8,9};
 	static int[] phoneNumberMaxLength = {8,8,8,9};
 	 
     public static String filterNumber(String number, Resources aResources) throws PhonenumberToLongException, PhonenumberToShortException {
         	String s = number.replaceAll("[^0-9]", "");
         	if (removeLeadingZero[Csettings.getHomeCountrySelection()] && s.matches("0.*") && s.length()>1) s = s.substring(1);
         	if (s.length() > phoneNumberMaxLength[Csettings.getHomeCountrySelection()]) throw new PhonenumberToLongException();
         	if (s.length() < phoneNumberMinLength[Csettings.getHomeCountrySelection()]) throw new PhonenumberToShortException();
         	
         	return aResources.getStringArray(R.array.wizard_country_selection_values)[Csettings.getHomeCountrySelection()] + s;
     	}
     
     private boolean validateSMSCode(String p) {
        // TODO: Check sms code validity (contents)
    	 if (p != null && p.compareTo("") != 0) return true;
        return false;
    }

    /***
     * Wizard interface implementation of Tele2 webservice *
     ***/

    private void requestSMSCode(String phonenumber) {
        // Request SMS code from Tele2 via Tele2 WebService
        m_tele2WS.start(phonenumber);
    }

    private void requestSettings(String smsCode) {
        // Register product
        m_tele2WS.registerProduct(smsCode);
    }

    private void unregister(String smsCode) {
        // Unregister device
        m_tele2WS.unregisterDevice(smsCode);
    }

    private void terminate(String smsCode) {
    	m_tele2WS.terminateProduct(smsCode);
    }

    /***
     * Callback of provisioning WebService Tele2 DO NOT CALL THIS FUNCTION TO MANUALLY TRIGGER
     * WIZARD'S ACTION Use 'wizardPerformAction' instead! *
     * 
     * @param anTele2Result Result code of the last performed request/action to Tele2
     *            provisioning(web)-server
     * @see ProvisioningCallbackJavaInterface#callBack(int)
     */
    @Override
    public boolean callBack(int anTele2Result) {
        UniPhoneLog.i(LOG_TAG, "callback Recieved " + responsecodeToString(anTele2Result));

        if (m_iCurrentWizardStep == WIZARD_WAITFORSMSREQUESTOK) {
            switch (anTele2Result) {
                case TELE2_RESULT_StartOK:
                	removeRequestTimeout();
                    // Wait for SMS input
                    m_iCurrentWizardStep = WIZARD_INPUTSMSCODE;
                    pushGUIUpdate();
                    break;

                case TELE2_RESULT_ProductNotSupported:
                	removeRequestTimeout();
                    // Add notification to show
                    m_sLastError = m_context
                            .getString(R.string.wizard_provisionresponse_product_not_supported);
                    // Go back to PhonenumberInput step
                    m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;

                case TELE2_RESULT_CustomerDoesNotExist:
                	removeRequestTimeout();
                    // Add notification to show
                    m_sLastError = m_context.getString(R.string.wizard_provisionresponse_foregin_number, m_context.getString(R.string.vendor_name));
                    // Go back to PhonenumberInput step
                    m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;
                default:
                	removeRequestTimeout();
                    // Unknown or invalid response
                    UniPhoneLog.i(LOG_TAG, "Unexpected repsonse on SMS request!");

                    // Make global notification
                    m_sLastError = String.format(
                            m_context.getString(R.string.wizard_provisionresponse_getsmscode_invalid_serveresponse),
                            anTele2Result);

                    // Go back to PhonenumberInput step
                    m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;
            }
        } else if (m_iCurrentWizardStep == WIZARD_WAITFORREQUESTCLIENTSETTINGSOK) {
            switch (anTele2Result) {
                case TELE2_RESULT_InvalidSMSCode:
                	removeRequestTimeout();
                    // Add notification to show
                    m_sLastError = m_context.getString(R.string.wizard_provisionresponse_invalid_sms);

                    // Go back to SMSInput step
                    m_iCurrentWizardStep = WIZARD_INPUTSMSCODE;
                    pushGUIUpdate();
                    break;

                case TELE2_RESULT_RegisterProductOK:
                    // Ignore (but maybe it two OKs come in a row will be able to handle this)
                    UniPhoneLog.i(LOG_TAG, "WS: Register Product OK (252) - No action");
                    break;

                case TELE2_RESULT_UnregisterDeviceOK:
                	removeRequestTimeout();
                    // Unregister OK (254)
                    UniPhoneLog.i(LOG_TAG, "WS: Unregister Device OK (254)");

                    // Continue on to done
                    m_iCurrentWizardStep = WIZARD_DONE;
                    pushGUIUpdate();
                    break;

                case TELE2_RESULT_TerminateProductOK:
                	removeRequestTimeout();
                    // Terminate OK (255)
                    UniPhoneLog.i(LOG_TAG, "WS: Terminate Product OK (255)");

                    // Continue on to done
                    m_iCurrentWizardStep = WIZARD_DONE;
                    pushGUIUpdate();
                    break;

                case TELE2_RESULT_CheckRegistrationStatusOK:
                    // Ignore (but maybe it two OKs come in a row will be able to handle this)
                    UniPhoneLog.i(LOG_TAG, "WS: Check Registration Status OK (253) - No action");
                    break;

                case TELE2_RESULT_GetSettingsOK:
                	removeRequestTimeout();
                    // GetClientSettings OK (256)
                    UniPhoneLog.i(LOG_TAG, "WS: GetClientSettings OK (256)");

                    // Continue on to done
                    m_iCurrentWizardStep = WIZARD_DONE;
                    pushGUIUpdate();
                    break;
                case 351:
                	removeRequestTimeout();
                	m_sLastError = m_context.getString(R.string.provisioning_client_version_to_low);
                	m_iCurrentWizardStep = WIZARD_DONE;
                	pushGUIUpdate();
                	break;
                case 201:
                	removeRequestTimeout();
                	m_sLastError = m_context.getString(R.string.wizard_provisionresponse_not_payed);
                	break;
                default:
                	removeRequestTimeout();
                    // Unknown or invalid response
                    UniPhoneLog.i(LOG_TAG, "Unexpected repsonse on SETTINGS request!");

                    // Make global notification
                    m_sLastError = String.format(
                            m_context.getString(R.string.wizard_provisionresponse_getsettings_invalid_serveresponse),
                            anTele2Result);

                    // Go back to PhonenumberInput step
                    m_iCurrentWizardStep = WIZARD_INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;
            }
        } else {
            UniPhoneLog.i(LOG_TAG, "Got serverresponse while not waiting for one!");
        }

        return true;
    }

    public void wizardGoBack(Map<String, String> stepdata) {
        m_sLastError = stepdata.get("WIZERROR");

        wizardGoBack();
    }

    private void pushGUIUpdate() {
        if (m_wizardActivity != null) {
            m_wizardActivity.pushGUIUpdate();
        }
    }

    public int getWizardAction() {
        return m_iWizardAction;
    }

    public boolean isRunning() {
        return m_bIsRunning;
    }

    /**
     * Sets running to false i.e. indicate the wizzard is done with everything needed
     */
    public void wizzardComplete() {
        m_bIsRunning = false;
    }

    /**
     * Turns an result code into a readable error string
     * 
     * @param iResponsecode Result/Response code from tele2 provisioning(web)service
     * @return string readable representation of result code
     */
    public static String responsecodeToString(int iResponsecode) {
        String retString;

        switch (iResponsecode) {
            case TELE2_RESULT_InvalidRequest:
                retString = "TELE2_RESULT_InvalidRequest (401)";
                break;
            case TELE2_RESULT_StartOK:
                retString = "TELE2_RESULT_StartOK (251)";
                break;
            case TELE2_RESULT_ProductNotSupported:
                retString = "TELE2_RESULT_ProductNotSupported (552)";
                break;
            case TELE2_RESULT_CustomerDoesNotExist:
                retString = "TELE2_RESULT_CustomerDoesNotExist (553)";
                break;
            case TELE2_RESULT_InvalidSMSCode:
                retString = "TELE2_RESULT_InvalidSMSCode (554)";
                break;
            case TELE2_RESULT_RegisterProductOK:
                retString = "TELE2_RESULT_RegisterProductOK (252)";
                break;
            case TELE2_RESULT_UnregisterDeviceOK:
                retString = "TELE2_RESULT_UnregisterDeviceOK (254)";
                break;
            case TELE2_RESULT_TerminateProductOK:
                retString = "TELE2_RESULT_TerminateProductOK (255)";
                break;
            case TELE2_RESULT_CheckRegistrationStatusOK:
                retString = "TELE2_RESULT_CheckRegistrationStatusOK (253)";
                break;
            case TELE2_RESULT_GetSettingsOK:
                retString = "TELE2_RESULT_GetSettingsOK (256)";
                break;
            case TELE2_RESULT_ProvisioningError:
                retString = "TELE2_RESULT_ProvisioningError (550)";
                break;
            case 201:
                retString = "TELE2_RESULT_ProvisioningOKButNotPayed (201)";
                break;
            case TELE2_RESULT_ProvisioningPending:
                retString = "TELE2_RESULT_ProvisioningPending (551)";
                break;
            case TELE2_RESULT_NetworkError:
                retString = "TELE2_RESULT_NetworkError (451)";
                break;
            case TELE2_RESULT_InternalSystemFailure:
                retString = "TELE2_RESULT_InternalSystemFailure (501)";
                break;
            case TELE2_RESULT_ClientIdDoesNotExist:
                retString = "TELE2_RESULT_ClientIdDoesNotExist (557)";
                break;
            case TELE2_RESULT_InputFormatError:
                retString = "TELE2_RESULT_InputFormatError (452)";
                break;
            case TELE2_RESULT_InvalidPassword:
                retString = "TELE2_RESULT_InvalidPassword (556)";
                break;
            case TELE2_RESULT_UnknownError:
                retString = "TELE2_RESULT_UnknownError (999)";
                break;
            default:
                retString = String.format("TELE2 UNKOWN CODE %s", iResponsecode);
                break;
        }

        return retString;
    }

    public void saveNumberAndCode() {
        if (m_wizardActivity != null) {
            if (m_iCurrentWizardStep == WIZARD_INPUTPHONENUMBER) {
                m_sEnteredPhonenumber =
                        ((TextView) m_wizardActivity.findViewById(R.id.wizardPhonenumber))
                                .getText().toString();
            } else if (m_iCurrentWizardStep == WIZARD_INPUTSMSCODE) {
                m_sEnteredSMSCode =
                        ((TextView) m_wizardActivity.findViewById(R.id.wizardSMSCode)).getText()
                                .toString();
            }
        }

    }
}
