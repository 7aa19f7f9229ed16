/*
 * Shows the screen for a VoIP call that is on hold and lets the user resume it, end it, or type
 * digits to place another call. initializeView caches the first held call's id and info, fills the
 * name and number, and puts the toggle buttons into their on-hold states. It must run before any
 * click or BACK handling, because those use the cached id and the status wrapper that it looks up.
 * Typed digits flow through the TextWatcher into m_sNumber, which drives the start/end button swap
 * and the outgoing call. Resuming goes through retrieveCallIfAllowed, which can refuse while a
 * cellular call is active.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.CcellPhone;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.keys.KeyLogicModule;
import com.ixsarix.uniphone.widgets.KeyPadCompound;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.Contact;

public class OnHoldView extends CallView {
    private ToggleButton m_ButtonMuteToggle = null;
	private ToggleButton m_ButtonSpeakerToggle = null;
	private ToggleButton m_ButtonPauseToggle = null;
	private ToggleButton m_ButtonDialpadToggle = null;

	private LinearLayout m_CallstatusAndContactimageWrapper = null;
	/**
	 * Id of the held call, set by initializeView and null until then; the end-call listener, the
	 * pause toggle and retrieveCall all read it.
	 */
	private CcallId m_CallIdOnHold1 = null;
	
    private View m_CallEndButton = null;
    private View m_CallStartButton = null;

    /**
     * Places a call to the typed digits. The start button is only shown when the input is
     * non-empty, and the length check also makes an empty m_sNumber do nothing.
     */
    private final OnClickListener m_startCallClicked = new OnClickListener() {
        public void onClick(final View aView) {
            if (m_sNumber.length() > 0) {
                issueCall(m_sNumber);
            }
        }
    };
    
    private final OnClickListener m_endCallClicked = new OnClickListener() {
        public void onClick(final View aView) {
            // Ends the held call only when its cached id reports itself initialized.
            if (m_CallIdOnHold1.isInitialized() == true) {
                Cphone.endCall(m_CallIdOnHold1);
            }
        }
    };
    
	private KeyLogicModule m_KeyLogicModule = null;
	private KeyPadCompound m_KeyPadCompound = null;
    /**
     * Copy of the input text, kept current by m_TextWatcher; it starts empty, so the start-call
     * listener sees a length of 0 before anything is typed.
     */
    private String m_sNumber = "";
	private TextView m_TextViewContactName = null;
    private TextView m_TextViewInput = null;
    private final TextWatcher m_TextWatcher = new TextWatcher() {
        public void afterTextChanged(final Editable aEditable) {
        }
        public void beforeTextChanged(final CharSequence sText, final int naStart, final int naBefore,
                final int naCount) {
        }
        // Every edit copies the text into m_sNumber, refreshes the contact name when the internal
        // call log feature is on, and swaps the call buttons. For example, typing "5" hides end
        // and shows start, and clearing the input brings end back.
        public void onTextChanged(final CharSequence aText, final int naStart, final int naBefore, final int naCount) {
            m_sNumber = aText.toString();
            if(FeatureManager.useInternalCallLog()){
                String sName = "";
                // An empty input skips the contact lookup and blanks the shown name.
                if(m_sNumber.length() > 0){
                    final Contact contact = Ccontacts.getContact(m_sNumber);
                    sName = contact.getName();
                }
                m_TextViewContactName.setText(sName);                
            }
            if(aText.length() > 0){
                m_CallEndButton.setVisibility(View.GONE);
                m_CallStartButton.setVisibility(View.VISIBLE);
            } else {
                m_CallEndButton.setVisibility(View.VISIBLE);
                m_CallStartButton.setVisibility(View.GONE);
            }
        }
    };
    private static final String LOG_TAG = "OnHoldView";
    private View m_call_audio_buttons;

	public OnHoldView(final Context aContext, final KeyLogicModule aKeyLogicModule) {
        super(aContext, R.layout.calls_active_view);

		// The dialpad toggle only gets a click handler when multiple VoIP calls are enabled.
		// Otherwise disableOnHoldButtons disables it.
		m_ButtonDialpadToggle = (ToggleButton) findViewById(R.id.button_dialpad_toggle);
		if (FeatureManager.isMultipleVoipCallsEnabled())
		    m_ButtonDialpadToggle.setOnClickListener(createButtonDialpadToggleOnClickListener());
		
		m_ButtonMuteToggle = (ToggleButton) findViewById(R.id.button_mute_toggle);
		m_ButtonSpeakerToggle = (ToggleButton) findViewById(R.id.button_speaker_toggle);
		m_ButtonPauseToggle = (ToggleButton) findViewById(R.id.button_pause_toggle);
		// The pause toggle resumes the held call, so it gets a listener in every configuration,
		// unlike the dialpad toggle.
		m_ButtonPauseToggle.setOnClickListener(createButtonPauseToggleOnClickListener());
		
        m_call_audio_buttons = findViewById(R.id.call_audio_buttons);
        
        m_CallEndButton = findViewById(R.id.button_end_call);
        m_CallEndButton.setOnClickListener(m_endCallClicked);
        // End call starts visible and start call starts hidden, which matches an empty input.
        findViewById(R.id.button_end_call_wrapper).setVisibility(View.VISIBLE);

        m_CallStartButton = findViewById(R.id.button_onhold_start_call);
        m_CallStartButton.setOnClickListener(m_startCallClicked);
        m_CallStartButton.setVisibility(View.GONE);

        m_KeyPadCompound = (KeyPadCompound) findViewById(R.id.keypad_compound);
		// Keypad presses go to the shared key logic module, which also receives hardware key-up
		// events in handleHardKeyUp.
		m_KeyPadCompound.registerKeyLogicModule(aKeyLogicModule);
		m_KeyLogicModule = aKeyLogicModule;
		
		m_TextViewContactName = (TextView) findViewById(R.id.textview_contact_name);
		
		m_TextViewInput = (TextView) findViewById(R.id.textview_input);
        // Registered last, after both call buttons are looked up, because the watcher uses them on
        // the first text change.
        m_TextViewInput.addTextChangedListener(m_TextWatcher);
    }
	
	/**
	 * Initialize OnHoldView for display
	 * @param aCallIdOnHold1 the call id (first call on hold)
	 * @param aCallInfoOnHold1 the call info (first call on hold)
	 * @param aCallIdOnHold2 the call id (second call on hold)
	 * @param aCallInfoOnHold2 the call info (second call on hold)
	 */
	public void initializeView(	final CcallId aCallIdOnHold1, 
								final CcallInfo aCallInfoOnHold1, 
								final CcallId aCallIdOnHold2, 
								final CcallInfo aCallInfoOnHold2) {
		
        //
        // Cache the CcallId & CcallInfo structures
        //
        m_CallIdOnHold1 = aCallIdOnHold1;
	    // Stored in the field that initializeDisplayStrings reads, so it must be set before that
	    // call.
	    m_CallInfoCurrent = aCallInfoOnHold1; // CallView
	    
        //
        // Draw the text views on-screen
        //
        initializeDisplayStrings();

        m_call_audio_buttons.setVisibility(View.VISIBLE);

        // Looked up here rather than in the constructor; the dialpad listener and BACK handling
        // use it, so they depend on initializeView having run.
        m_CallstatusAndContactimageWrapper = (LinearLayout) findViewById(R.id.CallstatusAndContactimageWrapper);
        updatePauseButtonIcon();
        updateDialpadButtonIcon();

        keypadHideExtra();    
		// Runs after updateDialpadButtonIcon, so when multiple VoIP calls are disabled, the
		// dialpad toggle that method just enabled ends up disabled and unchecked.
		disableOnHoldButtons();    
        
		initializeDisplayImage();
	}
	
	/**
	 * Disable the buttons that are not available while the call is on hold
	 */
	public void disableOnHoldButtons() {
	    // Without multiple VoIP calls, issueCall would only show a toast, so the dialpad toggle is
	    // switched off as well.
	    if (FeatureManager.isMultipleVoipCallsEnabled() == false) {
            m_ButtonDialpadToggle.setEnabled(false);
            m_ButtonDialpadToggle.setChecked(false);
	    }

	    // Speaker and mute are disabled and unchecked in every configuration.
	    m_ButtonSpeakerToggle.setEnabled(false);
        m_ButtonSpeakerToggle.setChecked(false);
        
        m_ButtonMuteToggle.setEnabled(false);
        m_ButtonMuteToggle.setChecked(false);
	}

    /**
     * Held state: the pause toggle is re-enabled and shown checked. retrieveCallIfAllowed calls
     * this to undo the disable done by the click listener when resuming is refused.
     */
    protected void updatePauseButtonIcon() {
        m_ButtonPauseToggle.setEnabled(true);
        m_ButtonPauseToggle.setChecked(true);
	 }
	
    protected void updateDialpadButtonIcon(){
        // With the keypad shown, the toggle is checked and the call buttons follow the input
        // length as in the TextWatcher. With it hidden, the toggle is unchecked and end call shows
        // even when digits are typed.
        if (m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE) {
            m_ButtonDialpadToggle.setEnabled(true);
            m_ButtonDialpadToggle.setChecked(true);
            if(m_TextViewInput.getText().length() > 0){
                m_CallEndButton.setVisibility(View.GONE);
                m_CallStartButton.setVisibility(View.VISIBLE);
            } else {
                m_CallEndButton.setVisibility(View.VISIBLE);
                m_CallStartButton.setVisibility(View.GONE);
            }
        } else {
            m_ButtonDialpadToggle.setEnabled(true);
            m_ButtonDialpadToggle.setChecked(false);
    
            m_CallEndButton.setVisibility(View.VISIBLE);
            m_CallStartButton.setVisibility(View.GONE);
      }
    }
	
    /**
	 * Create DialpadToggleOnClickListener
	 * @return OnClickListener pointer
	 */
    private OnClickListener createButtonDialpadToggleOnClickListener() {
        final OnClickListener aListener = new OnClickListener() {
			public void onClick(final View aView) {
				// After toggling, the call status and contact image wrapper takes the opposite
				// visibility of the keypad, and then the toggle and call buttons are resynced.
				m_KeyPadCompound.toggleVisible();
				if(m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE){
                    m_CallstatusAndContactimageWrapper.setVisibility(View.GONE);
				} else {
				    m_CallstatusAndContactimageWrapper.setVisibility(View.VISIBLE);
				}
                updateDialpadButtonIcon();
			}
		};
		
		return aListener;
	}
	
	/**
	 * Create PauseToggleOnClickListener
	 * @return OnClickListener pointer
	 */
	private OnClickListener createButtonPauseToggleOnClickListener() {
        final OnClickListener aListener = new OnClickListener() {
			public void onClick(final View aView) {
				// Disabled before retrieving so further taps are ignored; a refused resume
				// re-enables it through updatePauseButtonIcon.
				m_ButtonPauseToggle.setEnabled(false);
				retrieveCall();
			}
		};
		
		return aListener;
	}
    
	private void initializeDisplayStrings() {
        // Does nothing when no call info was given.
        if (m_CallInfoCurrent != null) {
        	//
        	// Draw the DisplayName & Number
        	//
        	final String sName = m_CallInfoCurrent.getDisplayName();
        	setDisplayName(sName);
        	
        	final String sNumber = m_CallInfoCurrent.getNumber();
	        // The number is left blank when it equals the display name (name "1234" with number
	        // "1234" shows it once) or when it is the test call number from resources.
	        if (sName.equals(sNumber) 
	        ||  m_CallInfoCurrent.getNumber().equals(getContext().getString(R.string.voip_test_call_number))) {
	            setNumber("");
	        }
	        else {
	        	setNumber(sNumber);
	        }
        }
	}

	/**
	 * Retrieve call on hold
	 */
    public void retrieveCall() {
        // Ignored when the cached id is not initialized.
        if (m_CallIdOnHold1.isInitialized() == true) {
            retrieveCallIfAllowed(m_CallIdOnHold1);
        }
	}
    
   @Override
    public boolean handleHardKeyDown(final int naKeyCode, final KeyEvent aKeyEvent) {
        boolean bHandled = false;
        
        switch (naKeyCode) {
			case KeyEvent.KEYCODE_BACK:
				// BACK first closes an open keypad and restores the status wrapper, returning true
				// to consume the key. With the keypad closed it returns false, leaving BACK to the
				// caller.
				if (m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE) {
					m_KeyPadCompound.setKeyPadVisibility(View.GONE);
					m_CallstatusAndContactimageWrapper.setVisibility(View.VISIBLE);
					updateDialpadButtonIcon();
					bHandled = true;
				}
				break;

			default:
				break;
        }
        
        return bHandled;
    }

    @Override
    public boolean handleHardKeyUp(final int naKeyCode, final KeyEvent aKeyEvent) {
        // Key-up events go to the key logic module, and its return value says whether the key was
        // consumed.
        return m_KeyLogicModule.handleKeyboardKey(aKeyEvent);
    }
    
	@Override
	public void onCloseView() {
	    // Clearing the input fires the TextWatcher, which empties m_sNumber and brings the end
	    // button back for the next display.
	    m_TextViewInput.setText("");
	}
	
    @Override
    public void onDisplayView() {
        // Under this FeatureManager customization, the voicemail icon is enabled only when a SIP
        // voicemail number is set; in every other case it is enabled.
        if (FeatureManager.isTele2Customized()) {
        if (Csettings.getSipVoicemailNumber().length() == 0) {
            //No Voicemail button if no number is defined in settings
            m_KeyPadCompound.enableVoicemailIcon(false);
        } else {
            m_KeyPadCompound.enableVoicemailIcon(true);
        }
        } else {
            m_KeyPadCompound.enableVoicemailIcon(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem aMenuItem, final Activity aActivity) {
        boolean bResult = true;
                
        // Only the retrieve-call item is handled; any other item makes the method return false.
        if (aMenuItem.getItemId() == R.id.menu_retrieve_call) {
            retrieveCall();
        }
        else {
            bResult = false;
        }
        return bResult;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu aMenu) {
        // Contacts and call log are offered only when a second VoIP call can be dialed.
        setMenuItemVisible(aMenu, R.id.menu_contacts, FeatureManager.isMultipleVoipCallsEnabled());
        setMenuItemVisible(aMenu, R.id.menu_call_log, FeatureManager.isMultipleVoipCallsEnabled());
        return true;
    }
    
    void issueCall(final Contact aContact) {
        // Dials the number at the contact's current number position, with the contact's name and
        // name type.
        issueCall(aContact.getNumbers().get(aContact.getCurrentNumberPosition()), aContact.getName(),
                aContact.getNameType());
    }

    private void issueCall(final String saNumber) {
        // Looks up the contact for the typed number to supply a name and a name type.
        final Contact contact = Ccontacts.getContact(saNumber);
        issueCall(saNumber, contact.getName(), contact.getNameType());
    }
    
    private void issueCall(final String saNumber, final String saName, final String saNameType) {
        // New calls are dialed only when multiple VoIP calls are enabled; otherwise a long toast,
        // formatted with the app name, says this is not supported.
        if (FeatureManager.isMultipleVoipCallsEnabled()) {
            Cphone.dialCallIfReady(getContext(), saNumber, saName, saNameType, false);
            
        }
        else {
            final String sMessageOnToast = getContext().getString(R.string.onhold_view_multiple_voip_calls_not_supported, getContext().getString(R.string.app_name));
            Toast.makeText(UniPhoneService.getInstance(), sMessageOnToast, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * @brief  Retrieve the call if allowed (or inform user if not allowed)
     * @param aCallId - call_id for the call to retrieve
     */
    public void retrieveCallIfAllowed(final CcallId aCallId) {
        boolean bAllowedToRetrieveCall = true;
        // Resuming is refused only when dual mode is off and the cellular phone is not idle. In
        // that case the refusal is logged and shown as a toast, and the pause toggle is restored.
        if (FeatureManager.isDualModeEnabled() == false && CcellPhone.isIdle() == false) {
            bAllowedToRetrieveCall = false;
            UniPhoneLog.d(LOG_TAG, "Not allowed to retrieve call during cell call, OnHold Call id is: " + aCallId.getCallId());
            
            final String sMessageOnToast = getContext().getString(R.string.onhold_view_retrieving_voip_during_cs_call_not_supported, getContext().getString(R.string.app_name));
            Toast.makeText(UniPhoneService.getInstance(), sMessageOnToast, Toast.LENGTH_LONG).show();
            updatePauseButtonIcon();
        }
        if (bAllowedToRetrieveCall) {
            Cphone.resumeCall(aCallId);
        }
    }
	
	public void toggleKeyPadIsVisible(final boolean baVisible) {
		// GONE and INVISIBLE both become VISIBLE, VISIBLE becomes GONE, and any other value leaves
		// the keypad unchanged.
		switch (m_KeyPadCompound.getKeyPadVisibility()) {
			case View.GONE:
				m_KeyPadCompound.setKeyPadVisibility(View.VISIBLE);
				break;

			case View.VISIBLE:
				m_KeyPadCompound.setKeyPadVisibility(View.GONE);
				break;
				
			case View.INVISIBLE:
				m_KeyPadCompound.setKeyPadVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}
}
