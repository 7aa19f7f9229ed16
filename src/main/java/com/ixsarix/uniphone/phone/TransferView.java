/*
 * Lets the user type or pick a number and transfer an ongoing call to it, using the call set by
 * initializeView. The constructor wires the keypad to the shared KeyLogicModule, attaches a text
 * watcher to the input field and sets up a perform button that starts disabled. The watcher keeps
 * m_sNumber equal to the input text and enables the button only while it is non-empty. The button
 * and numbers picked elsewhere both go through transferCall(String), which looks up the contact
 * name and hands number, name and m_CallIdTransfer to Cphone. Back and taps on the call panel
 * cancel the transfer via Cphone.setCallTransfer(false).
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.keys.KeyLogicModule;
import com.ixsarix.uniphone.widgets.CallInfoView;
import com.ixsarix.uniphone.widgets.CallInfoViewOnClickListener;
import com.ixsarix.uniphone.widgets.KeyPadCompound;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.Contact;

public class TransferView extends PickUpContactPhoneView implements CallInfoViewOnClickListener {

	private Button m_TransferCallButton = null;
	private CallInfoView m_CallInfoView = null;

	private CcallInfo m_CallInfoTransfer = null;
	private CcallId m_CallIdTransfer = null;

	private ListView m_ContactLog = null;
	private TextView m_TextViewContactName = null;
	private TextView m_TextViewInput = null;
	private KeyPadCompound m_KeyPadCompound = null;
	private KeyLogicModule m_KeyLogicModule = null;

	private String m_sNumber = "";
	
	/**
	 * Runs on every edit of the input field, so m_sNumber always holds the full current text; the
	 * contact name is shown only when the internal call log feature is on, and is reset to "" when
	 * the input becomes empty.
	 */
	private final TextWatcher m_TextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence aText, int naStart, int naBefore, int naCount) {
			m_sNumber = aText.toString();
			if (FeatureManager.useInternalCallLog()) {
				String sName = "";
				if (m_sNumber.length() > 0) {
					Contact contact = Ccontacts.getContact(m_sNumber);
					sName = contact.getName();
				}
				m_TextViewContactName.setText(sName);
			}
			if (aText.length() > 0) {
				m_TransferCallButton.setEnabled(true);
			} else {
				m_TransferCallButton.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence sText, int naStart, int naBefore, int naCount) {
		}

		public void afterTextChanged(Editable aEditable) {
		}
	};
	
	/**
	 * The perform button starts disabled and only becomes enabled once the text watcher sees at
	 * least one character in the input.
	 */
	public TransferView(Context aContext,KeyLogicModule aKeyLogicModule) {
		super(aContext, R.layout.calls_transfer_view);
		m_CallInfoView = (CallInfoView) findViewById(R.id.call_info_view);
		m_KeyPadCompound = (KeyPadCompound) findViewById(R.id.keypad_compound);
		m_KeyPadCompound.registerKeyLogicModule(aKeyLogicModule);
		m_KeyLogicModule = aKeyLogicModule;
		m_TextViewContactName = (TextView)findViewById(R.id.textview_contact_name);
		m_TextViewInput = (TextView) findViewById(R.id.textview_input);
		m_TextViewInput.addTextChangedListener(m_TextWatcher);

		m_TransferCallButton = (Button) findViewById(R.id.button_perform);
		m_TransferCallButton.setText(R.string.transfer_view_perform_button_text_transfer_call);
		m_TransferCallButton.setBackgroundDrawable(aContext.getResources().getDrawable(R.drawable.btn_green));
		m_TransferCallButton.setEnabled(false);
		m_TransferCallButton.setOnClickListener(createTransferCallButtonOnClickListener());
	}

	/**
	 * Must run before a transfer, since both transferCall methods read m_CallIdTransfer; the call
	 * panel is filled only when the call id is initialized, but the keypad is shown without its
	 * voicemail icon on every call.
	 */
	public void initializeView(CcallId aCallIdTransfer, CcallInfo aCallInfoTransfer) {
		m_CallIdTransfer = aCallIdTransfer;
		m_CallInfoTransfer = aCallInfoTransfer;
		if (m_CallIdTransfer.isInitialized()) {
			String sCallInfoViewExtraInfo = getResources().getString(R.string.transfer_view_call_to_be_transferred);
			m_CallInfoView.initialize(m_CallIdTransfer, m_CallInfoTransfer, sCallInfoViewExtraInfo, true);
			m_CallInfoView.setCallInfoViewOnClickListener(this);
		}
		m_KeyPadCompound.enableVoicemailIcon(false);
		m_KeyPadCompound.setKeyPadVisibility(View.VISIBLE);
	}

	/**
	 * Back works in two steps: with the keypad visible, the first press only hides it, and a later
	 * press cancels the transfer; both report the key as handled, while every other key returns
	 * false.
	 */
	@Override
	public boolean handleHardKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = false;
		switch (naKeyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE) {
					m_KeyPadCompound.setKeyPadVisibility(View.GONE);
				}
				else {
					Cphone.setCallTransfer(false);
				}
				bHandled = true;
				break;
			default:
				break;
		}
		return bHandled;
	}
	
	@Override
	public boolean handleHardKeyUp(int naKeyCode, KeyEvent aKeyEvent) {
		return m_KeyLogicModule.handleKeyboardKey(aKeyEvent);
	}
	
	/**
	 * Recycles the call panel only when initializeView supplied call info; clearing the input
	 * fires the watcher, which empties m_sNumber and disables the button for the next use.
	 */
	public void onCloseView() {
		if (m_CallInfoTransfer != null) {
			m_CallInfoView.recycle();
		}
		m_TextViewInput.setText("");
	}

	public void onDisplayView() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {
		setMenuItemVisible(aMenu, R.id.menu_contacts, true);
		setMenuItemVisible(aMenu, R.id.menu_call_log, true);
		return true;
	}

	/**
	 * A number chosen outside the input field is transferred at once, without being shown in the
	 * input or needing the button.
	 */
	public void handleSelectedNumber(String saNumber) {
		transferCall(saNumber);
	}
	
	/**
	 * Tapping the call-to-be-transferred panel cancels the transfer, the same as back with the
	 * keypad hidden.
	 */
	public void onClick(CcallId aCallId, CcallInfo aCallInfo) {
		Cphone.setCallTransfer(false);
	}

	private AbsListView.OnScrollListener createContactLogOnScrollListener() {
		return new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView aView, int naFirstVisibleItem, int naVisibleItemCount, int naTotalItemCount) {
			}

			public void onScrollStateChanged(AbsListView aView, int naScrollState) {
				if (naScrollState == SCROLL_STATE_TOUCH_SCROLL) {
					m_KeyPadCompound.setKeyPadVisibility(View.GONE);
				}
			}
		};
	}

	private View.OnClickListener createTransferCallButtonOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View aView) {
				transferCall(m_sNumber);
			}
		};
	}

	private void transferCall(Contact aContact) {
		Cphone.transferCall(m_CallIdTransfer, aContact.getNumbers().get(aContact.getCurrentNumberPosition()), aContact.getName());
	}

	/**
	 * The name passed on comes from Ccontacts.getContact for the exact number string, so an
	 * unsaved number is sent with whatever name that lookup returns.
	 */
	private void transferCall(String saNumber) {
		Contact contact = Ccontacts.getContact(saNumber);
		Cphone.transferCall(m_CallIdTransfer, saNumber, contact.getName());
	}

}
