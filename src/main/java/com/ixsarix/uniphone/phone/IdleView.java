/*
 * Provides the dial-pad screen used when no call is active. A text watcher on the input field
 * keeps m_sNumber in step with the typed digits and, when the internal call log feature is on,
 * looks up the number to show a contact name and enable the add-contact button only for unknown
 * numbers. The call button dials m_sNumber or, with empty input, fills in the last dialed number.
 * Hard key releases and keypad presses share one KeyLogicModule, and the options menu drives
 * login, logout and the more-menu activity.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.calllog.CallLogDatabaseMethods;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.keys.KeyLogicModule;
import com.ixsarix.uniphone.menu_more.MenuMoreActivity;
import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.widgets.KeyPadCompound;
import com.ixsarix.uniphone.wrappers.Contact;

public class IdleView extends PickUpContactPhoneView {

	private TextView m_TextViewOperatorName = null;
	private TextView m_TextViewContactName = null;
	private KeyPadCompound m_KeyPadCompound = null;
	private LinearLayout m_KeyPadToggler = null;
	private View m_CallAudiobuttons = null;
	private LinearLayout m_KeypadSizer = null;

	private View m_KeyPadRightExtraButton = null;
	private ImageButton m_KeyPadAddContact = null;
	private KeyLogicModule m_KeyLogiceModule = null;
	private View m_CallButton = null;

	private ImageButton m_ToggleButton = null;
	private TextView m_TextViewInput = null;

	/**
	 * Mirrors the input field's text; only the text watcher writes it, so it starts empty and
	 * follows every edit.
	 */
	private String m_sNumber = "";

	/**
	 * Recomputed on each text change; true means the current input matches no named contact.
	 */
	private boolean m_bButtonToggleEnabled = true;
	/**
	 * Remembered separately so onDisplayView can reapply it each time the view is shown, even if
	 * it was set before the button existed.
	 */
	private boolean m_bButtonPerformEnabled = true;

	private UniPhoneService m_UniPhoneService = null;

	private final TextWatcher m_TextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence aText, int naStart, int naBefore, int naCount) {
			// Stored before the feature check so getNumber and the call button see the typed
			// number whether or not the internal call log is used.
			m_sNumber = aText.toString();
			//toggle button -> enabled only when the number does not belong to a known contact, so one can be added
			if (FeatureManager.useInternalCallLog()) {
				String sName = "";
				m_bButtonToggleEnabled = true;

				// Empty input skips the lookup, leaving the button enabled and the contact-name
				// line cleared; a number that resolves to a non-empty name disables the button and
				// shows that name.
				if (m_sNumber.length() > 0) {
					Contact contact = Ccontacts.getContact(m_sNumber);
					sName = contact.getName();

					if (!sName.equals("")) {
						m_bButtonToggleEnabled = false;
					}
				}

				// m_ToggleButton is only assigned in the constructor under the same
				// internal-call-log condition, which this branch repeats.
				m_ToggleButton.setEnabled(m_bButtonToggleEnabled);
				m_TextViewContactName.setText(sName);
			}
		}

		@Override
		public void afterTextChanged(Editable aEditable) {
		}

		@Override
		public void beforeTextChanged(CharSequence text, int naStart, int naBefore, int naCount) {
		}
	};

	public IdleView(Context aContext, KeyLogicModule aKeyLogicModule) {
		super(aContext, R.layout.calls_idle_view);

		m_TextViewOperatorName = (TextView) findViewById(R.id.textview_call_timer);
		m_TextViewContactName = (TextView) findViewById(R.id.textview_contact_name);
		m_KeyPadCompound = (KeyPadCompound) findViewById(R.id.keypad_compound);
		m_TextViewInput = (TextView) findViewById(R.id.textview_input);

		// The same module receives hard key releases in handleHardKeyUp, so on-screen and hardware
		// keys feed one input path.
		m_KeyPadCompound.registerKeyLogicModule(aKeyLogicModule);

		m_KeyPadToggler = (LinearLayout) findViewById(R.id.keypad_toggler);
		m_KeyPadAddContact = (ImageButton) findViewById(R.id.button_add_contact);
		m_CallAudiobuttons = findViewById(R.id.call_audio_buttons);
		m_KeypadSizer = (LinearLayout) findViewById(R.id.KeypadSizer);

		m_KeyLogiceModule = aKeyLogicModule;

		m_CallButton = findViewById(R.id.button_perform_call);
		m_CallButton.setOnClickListener(createCallButtonOnClickListener());
		m_CallAudiobuttons.setVisibility(View.GONE);
		// Hidden here and made visible again further down, so the keypad ends up visible after
		// construction.
		setKeyPadIsVisible(false);

		m_KeyPadAddContact.setVisibility(View.VISIBLE);
		m_CallButton.setVisibility(View.VISIBLE);
		
		// Call-home takes priority over the test-call button when both features are on; with
		// neither, an empty placeholder fills the slot.
		if (FeatureManager.useCallHomeButton()) {
			m_KeyPadRightExtraButton = findViewById(R.id.button_call_home);
			m_KeyPadRightExtraButton.setVisibility(View.VISIBLE);
		} else if (FeatureManager.useTestCallButton()) {
			m_KeyPadRightExtraButton = findViewById(R.id.button_test_call);
			m_KeyPadRightExtraButton.setVisibility(View.VISIBLE);
		} else {
			//will make text next to callbutton left aligned..
			findViewById(R.id.empty_button).setVisibility(View.VISIBLE);
		}

		if (FeatureManager.useInternalCallLog()) {
			m_ToggleButton = (ImageButton) findViewById(R.id.button_add_contact);
			m_ToggleButton.setOnClickListener(createButtonToggleOnClickListener());
			m_ToggleButton.setEnabled(m_bButtonToggleEnabled);
		}

		// Registered only after m_ToggleButton is assigned, because the watcher calls setEnabled
		// on it.
		m_TextViewInput.addTextChangedListener(m_TextWatcher);

		setKeyPadIsVisible(true);
		
		m_UniPhoneService = UniPhoneService.getInstance();
		
		//dirty
		LinearLayout keypad = (LinearLayout) findViewById(R.id.keypad);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) keypad.getLayoutParams();
		// Overrides the layout's weights for the keypad and its toggler within their LinearLayout
		// parents, giving them a 6 to 1.5 share of the space.
		lp.weight = 6;
		keypad.setLayoutParams(lp);
		//dirty
		LinearLayout keypad1 = (LinearLayout) findViewById(R.id.keypad_toggler);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) keypad1.getLayoutParams();
		lp1.weight = 1.5f;
		keypad1.setLayoutParams(lp1);
		
		m_KeyPadCompound.invalidate();
	}

	/**
	 * With input present, the contacts insert screen opens prefilled with the number only when a
	 * partial-number lookup finds no contact; with empty input it opens blank.
	 * FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context.
	 */
	private OnClickListener createButtonToggleOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getNumber().length() > 0) {
					if (ContactsLookup.getContactFromPartialNumber(m_sNumber) == null) {
						Intent intent = new Intent(Intent.ACTION_INSERT);
						intent.setData(ContactsContract.Contacts.CONTENT_URI);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, m_sNumber);
						m_Context.startActivity(intent);
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.setData(ContactsContract.Contacts.CONTENT_URI);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_Context.startActivity(intent);
				}
			}
		};
	}

	public String getNumber() {
		return m_sNumber;
	}

	/**
	 * The flag is stored even when the button is not yet available, so onDisplayView can apply it
	 * later.
	 */
	public void setCallButtonEnabled(boolean baEnabled) {
		m_bButtonPerformEnabled = baEnabled;
		if (m_CallButton != null) {
			m_CallButton.setEnabled(baEnabled);
		}
	}

	public void setKeyPadIsVisible(boolean baVisible) {
		if (baVisible) {
			m_KeyPadCompound.setKeyPadVisibility(View.VISIBLE);
		} else {
			m_KeyPadCompound.setKeyPadVisibility(View.GONE);
		}
	}

	/**
	 * Only shown in dual mode; otherwise the text is left as it is.
	 */
	public void setOperatorName(String saOperatorName) {
		if (FeatureManager.isDualModeEnabled() && m_TextViewOperatorName != null) {
			m_TextViewOperatorName.setText(saOperatorName);
		}
	}

	@Override
	public void handleSelectedNumber(String saNumber) {
		issueCall(saNumber);
	}

	@Override
	public boolean handleHardKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = true;

		switch (naKeyCode) {
		// Without the internal call log, Back hides a visible keypad and is consumed; otherwise it
		// falls through to default and returns false, leaving Back to the caller.
		case KeyEvent.KEYCODE_BACK:
			if (!FeatureManager.useInternalCallLog()) {
				if (m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE) {
					m_KeyPadCompound.setKeyPadVisibility(View.GONE);
					break;
				}
			}
		default:
			bHandled = false;
			break;
		}

		return bHandled;
	}

	@Override
	public boolean handleHardKeyUp(int naKeyCode, KeyEvent aKeyEvent) {
		// Key releases are handled entirely by the key logic module, whose result is returned
		// unchanged.
		return m_KeyLogiceModule.handleKeyboardKey(aKeyEvent);
	}

	@Override
	public void onCloseView() {
		// Clearing the field fires the text watcher, which resets m_sNumber to an empty string.
		m_TextViewInput.setText("");
	}

	@Override
	public void onDisplayView() {
		// setAddContactImage uses m_ToggleButton, which exists only when the internal call log is
		// used, hence the guard.
		if (FeatureManager.useInternalCallLog()) {
			setAddContactImage();
	    	View keypad = findViewById(R.id.keypad);
	    	keypad.setBackgroundColor(0);
		}
		// The voicemail icon is disabled only when that customization flag is set and no SIP
		// voicemail number is configured; in every other case it is enabled.
		if (FeatureManager.isTele2Customized() && Csettings.getSipVoicemailNumber().length() == 0) {
			m_KeyPadCompound.enableVoicemailIcon(false);
		} else {
			m_KeyPadCompound.enableVoicemailIcon(true);
		}
		
		if (FeatureManager.useCallHomeButton()) {
			m_KeyPadCompound.enableCallHomeButton(true);
		}
		
		// Reapplies the stored flag because setCallButtonEnabled may have run while the view was
		// not displayed.
		m_CallButton.setEnabled(m_bButtonPerformEnabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem, Activity aActivity) {
		// Reports false for any item it does not recognise so the caller can handle it.
		boolean bResult = true;
		int optionsId = aMenuItem.getItemId();
		if(optionsId == R.id.menu_more) {
			Intent menuMoreIntent = new Intent(aActivity, MenuMoreActivity.class);
			aActivity.startActivity(menuMoreIntent);
		} else if(optionsId == R.id.menu_log_in) {
			m_UniPhoneService.logIn();
		} else if(optionsId == R.id.menu_log_out) {
			m_UniPhoneService.logOut();
		} else {
			bResult = false;
		}
		
		return bResult;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {
		// In dual mode, exactly one of log out or log in is shown, chosen by whether the VoIP
		// phone reports itself ready.
		if(FeatureManager.isDualModeEnabled()) {
			if(Cphone.isVoipPhoneReady()) {
				setMenuItemVisible(aMenu, R.id.menu_log_out, true);
			} else {
				setMenuItemVisible(aMenu, R.id.menu_log_in, true);
			}
		}
		if (!FeatureManager.isTabUi()){
			setMenuItemVisible(aMenu, R.id.menu_contacts, true);
			setMenuItemVisible(aMenu, R.id.menu_more, true);
			setMenuItemVisible(aMenu, R.id.menu_call_log, true);
		}

		// Always returns true so the menu is displayed.
		return true;
	}

	private void displayLastNumberInKeypad() {
		if (FeatureManager.useInternalCallLog()) {
			String sLastNumber = CallLogDatabaseMethods.getLastDialedNumber();

			if (sLastNumber != null) {
				m_KeyPadCompound.addStringToTextViewInput(sLastNumber);
			}
		}
	}

	private OnClickListener createCallButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View aView) {
				// With "123" typed, pressing call dials "123"; with an empty field it only fills
				// in the last dialed number, so a second press places the call.
				if (m_sNumber.length() > 0) {
					issueCall(m_sNumber);
				} else {
					displayLastNumberInKeypad();
				}
			}
		};
	}

	private void issueCall(String saNumber) {
		// The contact lookup supplies the name and name type passed along with the number;
		// dialCallIfReady receives the view's context and false as its last argument.
		Contact contact = Ccontacts.getContact(saNumber);
		Cphone.dialCallIfReady(getContext(), saNumber, contact.getName(), contact.getNameType(), false);
	}

	private void setAddContactImage() {
		m_ToggleButton.setImageResource(R.drawable.btn_contact_add);
	}
}
