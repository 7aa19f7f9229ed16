/*
 * Drives the account-registration wizard screen on top of the wizard object held by
 * UniPhoneService. onCreate binds to the service, and the connection callback then stores the
 * service, runs initialize and replays any tasks queued in boundQue while unbound. updateGUI turns
 * the wizard's current step into a layout with wired buttons. Each button packs its input into a
 * step-data map with ACTION "OK" and hands it to wizardPerformAction. onPause saves the typed
 * number and code and detaches the activity from the wizard, and onResume reattaches it.
 * pushGUIUpdate lets other threads ask for a redraw on the UI thread.
 */
package com.ixsarix.uniphone.wizard.provisioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HelpActivity;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wrappers.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
Handle all user-input for registering a new account
*/
public class WizardActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Keys shared by intent extras and step-data maps. ACTION is read from the launch intent in
     * initialize and set to "OK" in every completed step. PHONENUMBER and SMSCODE carry user
     * input. WIZARDLOGICERROR holds an error message that prepareNewView shows, and it is also the
     * log tag for unknown steps.
     */
    public static final String ACTION = "ACTION";
    public static final String PHONENUMBER = "PHONENUMBER";
    public static final String SMSCODE = "SMSCODE";
    public static final String WIZARDLOGICERROR = "WIZERROR";

    //Sent to UniPhone if the appication should exit
    public static int RESULT_EXIT_APP = 1;
    /**
     * Progress dialog shown only during the SMS-request wait step. prepareNewView and onPause
     * dismiss it and set it to null, so it is never dismissed twice.
     */
    private ProgressDialog m_dialog;
    private static String LOG_TAG = "WizardActivity";

    /**
     * Used as a count in initCountrySelectionSpinner, so the spinner offers only indexes 0, 1 and
     * 2 of wizard_country_selection and never index 3 or later.
     */
    private static final int COUNTRY_ARRAY_POS_SWEDEN = 3;

    /**
     * Reassigned for each step, because setContentView replaces the whole view tree and the old
     * button no longer exists.
     */
    private ImageButton m_buttonContinue;

    /**
     * Tasks that need the service but arrived before binding finished. onServiceConnected runs
     * each entry once, in order, then clears the list. A task added twice runs twice.
     */
    private ArrayList<Runnable> boundQue = new ArrayList<Runnable>();

    /**
     * Sentinel for setCountryCode: nothing is stored in Csettings and the dial-code field is
     * cleared.
     */
    private static final int EMPTY_COUNTRYCODE = -1;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Most methods
     * dereference it directly, so they rely on being reached only after binding.
     */
    private UniPhoneService service;
    /**
     * Mirrors whether service is usable. onResume checks it to choose between running its task now
     * and queueing it.
     */
    private boolean bound = false;

    /**
     * The SMS code must have exactly this many characters. For example, 7 characters gives the
     * too-few error on continue, and 9 gives the too-many error from both the watcher and the
     * button.
     */
    private static final int SMSCODE_LENGTH = 8;

    /**
     * Every exit through finish also tells the wizard it is complete. This covers back at the
     * welcome step, the exit step and the incomplete-exit case.
     */
    @Override
	public void finish() {
		super.finish();

		service.getWizard().wizzardComplete();
	}

    /*
     * Add an UniPhoneService connection to this Activity to be able to query
     * UniPhone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The order matters here. service and bound are set before initialize because initialize
        // reads the wizard. Queued tasks run after initialize, so a deferred onResumeRunnable
        // draws a wizard already initialised for the intent's action.
        public void onServiceConnected(ComponentName aClassName,
                IBinder aService) {
            // cast the IBinder and get UniPhoneService instance
            UniPhoneLog.v(LOG_TAG, "onServiceConnected");
            UniPhoneService.UniPhoneServiceBinder binder = (UniPhoneService.UniPhoneServiceBinder) aService;
            service = binder.getService();
            bound = true;
            initialize();
            // Clearing after the run keeps a later reconnection from replaying stale tasks.
            if (!boundQue.isEmpty()) {
                UniPhoneLog.v(LOG_TAG, "executing boundQue");
                for (Runnable task : boundQue) {
                    task.run();
                }
                boundQue.clear();
            }
        }

        // After this, onPause skips its wizard calls and onResume queues its task until the
        // service connects again.
        public void onServiceDisconnected(ComponentName aClassName) {
            UniPhoneLog.v(LOG_TAG, "onServiceDisconnected");
            service = null;
            bound = false;
        }
    };

    /**
     * Builds the spinner from the first entries of wizard_country_selection, then preselects a
     * country from the device language. "lt" picks LT, "lv" or "ru" picks LV, and any other
     * language picks EE. The index found in location_country_iso_values is used directly as the
     * spinner position, so the two arrays must list countries in the same order.
     */
    private void initCountrySelectionSpinner() {
        Spinner countrySpinner = (Spinner) findViewById(R.id.wizardCountrySpinner);

        List<String> entriesList = new ArrayList<String>();
        for (int i = 0; i < COUNTRY_ARRAY_POS_SWEDEN; i++) {
            entriesList.add(getResources().getStringArray(R.array.wizard_country_selection)[i]);
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, entriesList);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        countrySpinner.setAdapter(dataAdapter);

        // The selection listener is attached before the preselection, so setSelection below
        // reaches onItemSelected and through it stores the home country.
        countrySpinner.setOnItemSelectedListener(this);

        //PreSelect an item
        String sLocale = Locale.getDefault().getLanguage();
        String sCountryIsoValue = "EE";

        if(sLocale.equals("lt")) {
            sCountryIsoValue = "LT";
        } else if(sLocale.equals("lv") || sLocale.equals("ru")){
            sCountryIsoValue = "LV";
        }

        String[] countryArray = getResources().getStringArray(R.array.location_country_iso_values);

        // The loop does not stop at the first match, so if an ISO code appeared twice the last
        // position would win. For example, language "ru" searches for "LV" and selects its index.
        for(int pos = 0; pos < countryArray.length; pos++) {
            if(countryArray[pos].equals(sCountryIsoValue)) {
                countrySpinner.setSelection(pos);
            }
        }
    }

    /**
     * Stores the position of the given ISO code in location_country_iso_values as the home-country
     * selection. If the code is not in the array, nothing is stored and the earlier selection
     * stays. The phone-number step later reads this value for customised builds that hide the
     * spinner.
     */
    private void setHomeCountry(String sCountryIsoValue) {
        String[] countryArray = getResources().getStringArray(R.array.location_country_iso_values);

        for(int pos = 0; pos < countryArray.length; pos++) {
            if(countryArray[pos].equals(sCountryIsoValue)) {
                Csettings.setHomeCountrySelection(pos);
            }
        }
    }

    /**
     * The spinner position is passed straight to setCountryCode, which both persists it and shows
     * the matching dial code.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // On selecting a spinner item
        setCountryCode(pos);

    }

    /**
     * Clears the dial-code display without changing the stored selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        setCountryCode(EMPTY_COUNTRYCODE);
    }

    /**
     * Used by customised builds, where the country is fixed at the welcome step and the user
     * cannot choose one.
     */
    private void hideCountrySelectionSpinner() {
        TextView countrySpinnerLabel = (TextView) findViewById(R.id.wizardCountrySpinnerLabel);
        countrySpinnerLabel.setVisibility(View.GONE);

        Spinner countrySpinner = (Spinner) findViewById(R.id.wizardCountrySpinner);
        countrySpinner.setVisibility(View.GONE);
    }

    /**
     * Reattaches this activity as the wizard's GUI and redraws the current step. It runs directly
     * when bound or from boundQue after binding.
     */
    private Runnable onResumeRunnable = new Runnable() {

        @Override
        public void run() {
            // Reconnect wizard with gui
            service.getWizard().setGui(WizardActivity.this);
            // Update status to gui.
            updateGUI();
        }
    };

    /**
     * On first launch the service is usually not bound yet, so the redraw waits in boundQue for
     * onServiceConnected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UniPhoneLog.v(LOG_TAG, "onResume is bound " + bound);

        if (bound) {
            onResumeRunnable.run();
        } else {
            boundQue.add(onResumeRunnable);
        }

    }

    /**
     * Saves the typed number and SMS code before detaching, so going back or resuming can restore
     * them from step data.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bound && service != null) {
            service.getWizard().saveNumberAndCode();
            service.getWizard().setGui(null);
        }
        // The dialog is dropped with the window. If the step is still the SMS-request wait when
        // the activity resumes, updateGUI creates it again.
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }
    }

    /**
     * Maps the wizard action to the welcome layout. Both the REGISTER_ACTION case and the default
     * return the same layout, so every action gets it. The four helpers below follow the same
     * pattern.
     */
    private int welcomeView() {
        int stepView = 0;
        switch (service.getWizard().getWizardAction()) {
        case WizardLogic.REGISTER_ACTION:
            stepView = R.layout.wizard_reg_welcome;
            break;
        default:
            stepView = R.layout.wizard_reg_welcome;
            break;
        }
        return stepView;
    }

    private int phonenumberView() {
        int stepView = 0;
        switch (service.getWizard().getWizardAction()) {
        case WizardLogic.REGISTER_ACTION:
            stepView = R.layout.wizard_reg_country_and_number;
            break;
        default:
            stepView = R.layout.wizard_reg_country_and_number;
            break;
        }
        return stepView;
    }

    private int smscodeView() {
        int stepView = 0;
        switch (service.getWizard().getWizardAction()) {
        case WizardLogic.REGISTER_ACTION:
            stepView = R.layout.wizard_reg_smscode;
            break;
        default:
            stepView = R.layout.wizard_reg_smscode;
            break;
        }
        return stepView;
    }

    private int waitView() {
        int stepView = 0;
        switch (service.getWizard().getWizardAction()) {
        case WizardLogic.REGISTER_ACTION:
            stepView = R.layout.wizard_reg_wait_test_settings;
            break;
        default:
            stepView = R.layout.wizard_reg_wait_test_settings;
            break;
        }
        return stepView;
    }

    private int doneView() {
        int stepView = 0;
        switch (service.getWizard().getWizardAction()) {
        case WizardLogic.REGISTER_ACTION:
            stepView = R.layout.wizard_reg_done;
            break;
        default:
            stepView = R.layout.wizard_reg_done;
            break;
        }
        return stepView;
    }

    /**
     * No content view is set here, so the screen stays blank until binding completes and updateGUI
     * runs. BIND_AUTO_CREATE starts the service if it is not running.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind to UniPhoneService.
        UniPhoneLog.v(LOG_TAG, "Start binding to UniPhoneService");
        Intent bindServiceIntent = new Intent(this, UniPhoneService.class);
        bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);

        super.onDestroy();
    }

    //Called when connected to UniPhoneService
    public void initialize() {
        UniPhoneLog.v(LOG_TAG, "initialize");
        // Get Action from Intent.
        int wizard_action = getIntent().getIntExtra(ACTION, WizardLogic.ACTION_CONTINUE);
        // ACTION defaults to ACTION_CONTINUE when the intent carries none. A new action resets the
        // wizard only when the step is before WIZARD_INPUTPHONENUMBER or after WIZARD_DONE. This
        // way, recreating the activity during a registration in progress does not restart it.
        int step = service.getWizard().getCurrentWizardStep();

        // Only initialize the wizard for a given action when the current step is outside steps 2 to 6.
        if (wizard_action != WizardLogic.ACTION_CONTINUE
                && (step > WizardLogic.WIZARD_DONE || step < WizardLogic.WIZARD_INPUTPHONENUMBER)) {
            service.getWizard().initializeWizard(getApplicationContext(), wizard_action);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back presses are consumed (true) even when nothing is done, for example while unbound or
        // during a waiting step.
        boolean returnValue = true;

        // Only the first back event is handled here. Repeats from a held key fall to the else
        // branch and the platform handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (service == null) {
                return returnValue;
            }
            // Back at the welcome step leaves the wizard. For registration the caller receives
            // RESULT_EXIT_APP; for any other action it receives RESULT_CANCELED.
            if (service.getWizard().getCurrentWizardStep() == WizardLogic.WIZARD_WELCOME) {
                if (service.getWizard().getWizardAction() == WizardLogic.REGISTER_ACTION) {
                    setResult(RESULT_EXIT_APP);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            } else {
                // During the two request-wait steps back does nothing, so the user cannot leave a
                // request that is still running. Otherwise input is saved first so the previous
                // step can show it, then the wizard steps back and the screen is redrawn.
                if ((service.getWizard().getCurrentWizardStep() == WizardLogic.WIZARD_WAITFORREQUESTCLIENTSETTINGSOK) || 
                	(service.getWizard().getCurrentWizardStep() == WizardLogic.WIZARD_WAITFORSMSREQUESTOK)) {
                    // guard sms request
                } else {
                    service.getWizard().saveNumberAndCode();
                    service.getWizard().wizardGoBack();
                    updateGUI();
                }
            }

        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

    /**
     * Only reports the step to the wizard. The wizard decides the next step, and this method does
     * not redraw.
     */
    public void completeCurrentStep(int stepId, Map<String, String> stepdata) {

        service.getWizard().wizardPerformAction(stepId, stepdata);

    }

    public void updateGUI() {

        // Draws whatever step the wizard is on now.
        updateGUI(service.getWizard().getCurrentWizardStep());

    }

    /**
     * Each visible step calls prepareNewView first, to drop the previous dialog and keyboard and
     * to show any error in the step data, before setting its layout. Button handlers then hand
     * their input back through completeCurrentStep.
     */
    public void updateGUI(int step) {

        Map<String, String> stepdata = new HashMap<String, String>();
        Map<String, String> nextStepData = service.getWizard().getStepData();

        switch (step) {
        // An "IncompleteExit" error, matched ignoring case, cancels the activity. Otherwise the
        // wizard is initialised and this step is completed at once with ACTION "OK", without
        // drawing a layout.
        case WizardLogic.WIZARD_NOTINITIALIZED: {
            // Uninitialized.
            // 1. Check if incomplete exit.
            if (nextStepData != null && nextStepData.containsKey(WIZARDLOGICERROR)
                    && nextStepData.get(WIZARDLOGICERROR).equalsIgnoreCase("IncompleteExit")) {
                // Do not initiate wizard.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // Not incomplete. Initialize wizard.
            service.getWizard().initializeWizard(this, WizardLogic.getInstance().getWizardAction());

            // Then continue to next step.
            stepdata.put(ACTION, "OK");
            completeCurrentStep(WizardLogic.WIZARD_NOTINITIALIZED, stepdata);

            break;
        }
        case WizardLogic.WIZARD_WELCOME: {
            // Welcome
            prepareNewView(nextStepData);

            // The feature checks run in order, so the first matching customisation sets the home
            // country. A build matching none leaves the stored selection unchanged.
            setContentView(welcomeView());

            // --- Here the different countries for the wizard have to be evaluated ---
            //
            if (FeatureManager.isTele2Plus46Customized()) {
                setHomeCountry("SE");
            } else if (FeatureManager.isTele2PhoneCustomized() || FeatureManager.isPildykPhoneCustomized()) {
                setHomeCountry("LT");
            } else if (FeatureManager.isZzPhoneCustomized()) {
                setHomeCountry("LV");
            }
            // --- Here the different countries for the wizard have been evaluated ---

            ImageView image = (ImageView) findViewById(R.id.iv_intro_text);
            // Only the Plus46 build gets its own header image; every other build uses the default.
            if (FeatureManager.isTele2Plus46Customized()) {
                image.setImageResource(R.drawable.wizard_header_sweden);
            } else {
                image.setImageResource(R.drawable.wizard_header);
            }

            m_buttonContinue = (ImageButton) findViewById(R.id.btn_ww_continiue);
            m_buttonContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> stepdata = new HashMap<String, String>();
                    stepdata.put(ACTION, "OK");
                    completeCurrentStep(WizardLogic.WIZARD_WELCOME, stepdata);
                }
            });

            // setup button for help web view
            ImageButton m_buttonHowDoesItWork = (ImageButton) findViewById(R.id.btn_ww_how_does_it_work);
            // Both branches put the same HELP code, so the customisation does not change which
            // page opens.
            m_buttonHowDoesItWork.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(WizardActivity.this,
                            HelpActivity.class);

                    if (FeatureManager.isTele2PhoneCustomized()) {
                        myIntent.putExtra("internalwebpage", HelpActivity.InternalWebPage.HELP.getCode());
                    } else {
                        myIntent.putExtra("internalwebpage", HelpActivity.InternalWebPage.HELP.getCode());
                    }
                    startActivity(myIntent);
                }
            });

            break;
        }
        case WizardLogic.WIZARD_INPUTPHONENUMBER: {
            // Request phone number
            prepareNewView(nextStepData);

            setContentView(phonenumberView());

            // Customised builds show the home country stored at the welcome step and hide the
            // spinner. Other builds let the spinner's selection set it.
            if (FeatureManager.isTele2Plus46Customized() || FeatureManager.isTele2PhoneCustomized() ||
              FeatureManager.isPildykPhoneCustomized() || FeatureManager.isZzPhoneCustomized()) {
                hideCountrySelectionSpinner();
                setCountryCode(Csettings.getHomeCountrySelection());
            } else {
                initCountrySelectionSpinner();
            }

            EditText editText = (EditText) findViewById(R.id.wizardPhonenumber);
            editText.requestFocus();

            m_buttonContinue = (ImageButton) findViewById(R.id.btn_wp_continue);
            m_buttonContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // get the EditText and check if the text is OK.
                    EditText _tvpnr = (EditText) findViewById(R.id.wizardPhonenumber);
                    try {
                        // filterNumber returns the number without a leading "+" and throws the
                        // too-long or too-short exceptions caught below, which become errors on
                        // the field. The contact lookup uses the "+" form, so a stored contact can
                        // be named in the confirmation.
                        final String pnr = WizardLogic.filterNumber(_tvpnr.getText().toString(), getResources());
                        String pnrdisplay = "+" + pnr;
                        
                        Contact contact = Ccontacts.getContact("+" + pnr);
                        String name = contact.getName();

                        // ask the user to confirm sending the SMS.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                WizardActivity.this);
                        // With a known contact the message shows the name followed by the number
                        // in brackets. With an empty name it shows only "+" and the digits.
                        builder.setMessage(
                                String.format(getString(R.string.wizard_confirm_sms_text), name.length() > 0
                                    ? name + " (" + pnrdisplay + ")"
                                    : pnrdisplay))
                                .setPositiveButton(R.string.wizard_confirm_sms_positive_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                Map<String, String> stepdata = new HashMap<String, String>();
                                                // The number goes into step data without the "+"
                                                // prefix, exactly as filterNumber returned it.
                                                stepdata.put(ACTION, "OK");
                                                stepdata.put(PHONENUMBER, pnr);
                                                completeCurrentStep(
                                                        WizardLogic.WIZARD_INPUTPHONENUMBER,
                                                        stepdata);

                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.wizard_confirm_sms_negative_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create().show();
                    } catch (WizardLogic.PhonenumberToLongException e) {
                        _tvpnr.setError(getString(R.string.wizard_to_many_digits));
                    } catch (WizardLogic.PhonenumberToShortException e) {
                        _tvpnr.setError(getString(R.string.wizard_to_few_digits));
                    }
                }
            });
            break;
        }
        // Reuses the phone-number layout and restores the submitted number. A non-cancelable
        // progress dialog then blocks input until the wizard's next update, whose prepareNewView
        // dismisses it. In non-customised builds the spinner is not initialised on this screen.
        case WizardLogic.WIZARD_WAITFORSMSREQUESTOK: {
            // SMS request in progress
            prepareNewView(nextStepData);

            setContentView(phonenumberView());

            if (FeatureManager.isTele2Plus46Customized() || FeatureManager.isTele2PhoneCustomized() ||
                    FeatureManager.isPildykPhoneCustomized() || FeatureManager.isZzPhoneCustomized() 
                ) {
            	  hideCountrySelectionSpinner();
            	}

            EditText editText = (EditText) findViewById(R.id.wizardPhonenumber);
            if (nextStepData.containsKey(PHONENUMBER)) {
                editText.setText(nextStepData.get(PHONENUMBER));
            }

            m_dialog = new ProgressDialog(this);
            m_dialog.setMessage(getText(R.string.wizard_dialog_waitsmsrequestok));
            m_dialog.setCancelable(false);
            m_dialog.show();
            break;
        }
        case WizardLogic.WIZARD_INPUTSMSCODE: {
            // Request SMS code
            prepareNewView(nextStepData);
            setContentView(smscodeView());

            EditText editText = (EditText) findViewById(R.id.wizardSMSCode);

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                    // After a character is written. Lock on inputfield
                    final EditText editor = (EditText) findViewById(R.id.wizardSMSCode);

                    // Only an overlong code is flagged while typing. A short code is reported only
                    // when continue is pressed.
                    if (editable.toString().length() > SMSCODE_LENGTH) {
                        // Start a delayed runnable so the error string is
                        // written at the last step.
                        editor.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                editor.setError(getString(R.string.wizard_to_many_letters));
                            }
                        }, 25);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {

                }
            });

            // The saved code is restored after the watcher is attached, so a restored code longer
            // than SMSCODE_LENGTH also shows the warning.
            if (nextStepData.containsKey(SMSCODE)) {
                editText.setText(nextStepData.get(SMSCODE));
            }

            m_buttonContinue = (ImageButton) findViewById(R.id.btn_ws_continue);
            m_buttonContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // get the EditText and check if the text is OK.
                    EditText _tvsms = (EditText) findViewById(R.id.wizardSMSCode);
                    // Simple check, exactly SMSCODE_LENGTH characters should be entered.
                    if (_tvsms.getText().length() < SMSCODE_LENGTH) {
                        _tvsms.setError(getString(R.string.wizard_to_few_letters));
                    } else if (_tvsms.getText().length() > SMSCODE_LENGTH) {
                        _tvsms.setError(getString(R.string.wizard_to_many_letters));
                    } else {
                        // No errors. Continue
                        Map<String, String> stepdata = new HashMap<String, String>();
                        stepdata.put(ACTION, "OK");
                        stepdata.put(SMSCODE, _tvsms.getText().toString());
                        completeCurrentStep(WizardLogic.WIZARD_INPUTSMSCODE, stepdata);
                    }
                }
            });
            break;
        }
        case WizardLogic.WIZARD_WAITFORREQUESTCLIENTSETTINGSOK: {
            // Waiting, simply shows a splash screen
            prepareNewView(nextStepData);

            // This layout has no button. The screen changes only when the wizard triggers another
            // update.
            setContentView(waitView());

            break;
        }
        case WizardLogic.WIZARD_DONE: {
            // Complete
            prepareNewView(nextStepData);

            setContentView(doneView());

            m_buttonContinue = (ImageButton) findViewById(R.id.btn_wd_continue);
            m_buttonContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> stepdata = new HashMap<String, String>();
                    stepdata.put(ACTION, "OK");
                    completeCurrentStep(WizardLogic.WIZARD_DONE, stepdata);
                }
            });
            break;
        }
        // Registration ends with RESULT_OK and clears the service's CloseGUI flag. Unregister and
        // terminate return RESULT_EXIT_APP. An unknown action has no break after the inner switch,
        // so it falls into the default case below.
        case WizardLogic.WIZARD_EXIT: {
            // Error
            switch (service.getWizard().getWizardAction()) {
            case WizardLogic.REGISTER_ACTION:
                setResult(RESULT_OK);
                service.CloseGUI = false;
                setResult(RESULT_OK);
                finish();
                return;
            case WizardLogic.UNREGISTER_ACTION:
            case WizardLogic.TERMINATE_ACTION:
                // Unregister and terminate ask the caller to exit the application.
                setResult(RESULT_EXIT_APP);
                finish();
                return;
            default:
                // Unknown action, handled as an unknown step below.
                break;
            }
        }
        // An unknown step shows a toast, logs the step number and restarts from
        // WIZARD_NOTINITIALIZED. That either finishes on IncompleteExit or reinitialises the
        // wizard and advances it.
        default: {
            prepareNewView(nextStepData);
            Toast.makeText(this, R.string.wizard_encounteredanerror, Toast.LENGTH_LONG).show();
            UniPhoneLog.i(WIZARDLOGICERROR, "Error in wizard at step " + step);
            updateGUI(WizardLogic.WIZARD_NOTINITIALIZED);
            break;
        }
        }

    }

    /**
     * Clears any dialog and soft keyboard from the previous screen and shows
     * the wizard error from the step data in an alert dialog, if there is one.
     */
    private void prepareNewView(Map<String, String> nextStepData) {
        // Clear any running dialog and input method from previous
        // screen.
        if (m_dialog != null) {
            // Setting the field to null keeps onPause from dismissing the same dialog again.
            m_dialog.dismiss();
            m_dialog = null;
        }
        // The keyboard is hidden through the focused view's window token. If nothing has focus,
        // this step is skipped.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View tmpV = this.getCurrentFocus();
        if (tmpV != null) {
            IBinder binder = tmpV.getWindowToken();
            if (binder != null) {
                imm.hideSoftInputFromWindow(binder, 0);
            }
        }

        // An error key holding an empty message shows no dialog.
        if (nextStepData.containsKey(WIZARDLOGICERROR) && nextStepData.get(WIZARDLOGICERROR).compareTo("") != 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setMessage(nextStepData.get(WIZARDLOGICERROR));
            // Dismiss on OK.
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }

    }

    /* Let the GUI update in the Main GUI thread. */
    public void pushGUIUpdate() {
        // The step is read when the runnable runs on the UI thread, not when it is posted. The
        // other overload instead uses the step passed in at call time.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _updateGUI(service.getWizard().getCurrentWizardStep());
            }
        });
    }

    /* Let the GUI update in the Main GUI thread. */
    public void pushGUIUpdate(final int _stepId) {
        // the final thus it can be accessed from the runnable
        final int stepId = _stepId;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _updateGUI(stepId);
            }
        });
    }

    private void _updateGUI(int step) {
        Map<String, String> stepdata = new HashMap<String, String>();
        stepdata.put(ACTION, "OK");
        // Both pushGUIUpdate overloads end here, so every posted redraw takes the same path as
        // updateGUI(step).
        updateGUI(step);
    }

    /**
     * For a valid position the selection is stored and the field shows "+" followed by the entry
     * at the same index of wizard_country_selection_values. An entry "x" therefore appears as
     * "+x". EMPTY_COUNTRYCODE leaves sCountryCode null, which clears the field.
     */
    private void setCountryCode(int nPos) {
        String sCountryCode = null;
        if (nPos != EMPTY_COUNTRYCODE) {
            Csettings.setHomeCountrySelection(nPos);
            sCountryCode = "+" + getResources().getStringArray(R.array.wizard_country_selection_values)[nPos];
        }

        TextView countryCodeTextView = (TextView) findViewById(R.id.wizardCountryCode);
        countryCodeTextView.setText(sCountryCode);
    }
}
