/*
 * Shows a call in progress with its name, number and an optional summary of a held call, and gives
 * it a speaker toggle and an end-call button. The constructor inflates the layout and sets up the
 * buttons. initializeView must then be called before the other methods, because they read the call
 * ids it stores. The speaker toggle's checked and enabled state is always recomputed from the
 * native layer through Cphone, never from the button itself, so updateLoudSpeakerButtonIcon is
 * rerun on every loudspeaker event.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.platform.PlatformPreferences;
import com.ixsarix.uniphone.widgets.CallInfoView;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class DialingView extends CallView {
	private static final String LOG_TAG = "DialingView";

	/**
	 * Set only by initializeView and null until then; onCloseView dereferences it, so
	 * initializeView must run first.
	 */
	private CcallId m_CallIdOnHold = null;
	private CcallInfo m_CallInfoOnHold = null;
	private View m_EndCallButton = null;
	private CallInfoView m_OnHoldCallInfoView = null;
	private View m_call_audio_buttons = null;
	
	private ToggleButton m_ButtonMuteToggle = null;
	private ToggleButton m_ButtonSpeakerToggle = null;
	private ToggleButton m_ButtonPauseToggle = null;
	private ToggleButton m_ButtonDialpadToggle = null;

	/**
	 * Holds the add-contact button, hidden in this view, but its enabled flag is reused below as
	 * the speaker-supported flag for the speaker toggle.
	 */
	private ImageButton m_ButtonToggle = null;

	public DialingView(Context aContext) {
		super(aContext, R.layout.calls_active_view);

		UniPhoneLog.d(LOG_TAG, "Create Dialing view");
		m_OnHoldCallInfoView = (CallInfoView) findViewById(R.id.onhold_call_info);

		initializeButtons();
	}

	/**
	 * Asks the native phone layer to end whichever call initializeView stored as current; the
	 * end-call button's listener routes here.
	 */
	public void endCall() {
		Cphone.endCall(m_CallIdCurrent);
	}

	/**
	 * Looks the audio buttons up again; they resolve to the same layout views initializeButtons
	 * already configured, so their enabled and checked states are kept.
	 */
	public void initializeView(CcallId aCallIdDialling, CcallInfo aCallInfoDialing, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {

		m_nqiIconView = (ImageView)findViewById(R.id.quality_indicator_icon);
		m_nqiTextView = (TextView) findViewById(R.id.quality_indicator_text);
		m_ButtonMuteToggle = (ToggleButton)findViewById(R.id.button_mute_toggle);
		m_ButtonSpeakerToggle= (ToggleButton)findViewById(R.id.button_speaker_toggle);
		m_ButtonPauseToggle= (ToggleButton)findViewById(R.id.button_pause_toggle);
		m_ButtonDialpadToggle= (ToggleButton)findViewById(R.id.button_dialpad_toggle);
		m_call_audio_buttons = findViewById(R.id.call_audio_buttons);
		m_call_audio_buttons.setVisibility(View.VISIBLE);
		
		UniPhoneLog.d(LOG_TAG, "initialize Dialing View");
		m_CallIdCurrent = aCallIdDialling;
		m_CallIdOnHold = aCallIdOnHold;
		m_CallInfoCurrent = aCallInfoDialing;
		m_CallInfoOnHold = aCallInfoOnHold;

		// A missing held call is signalled by an uninitialized id rather than null, so the id
		// passed in must be non-null.
		if (m_CallIdOnHold.isInitialized()) {
			m_OnHoldCallInfoView.initialize(m_CallIdOnHold, m_CallInfoOnHold, false);
			m_OnHoldCallInfoView.setVisibility(View.VISIBLE);
		} else {
			m_OnHoldCallInfoView.setVisibility(View.GONE);
		}

		initializeDisplayStrings();
		initializeDisplayImage();
		// Runs after m_CallIdCurrent is assigned, because the speaker check reads whether the
		// current call is VoIP or cellular.
		updateLoudSpeakerButtonIcon();
		keypadHideExtra();
	}

	@Override
	public boolean handleHardKeyDown(int naKeyCode, KeyEvent aKeyEvent) {
		boolean bHandled = true;
		switch (naKeyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			UniPhoneService.getInstance().getAudioManager().increaseVolume();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			UniPhoneService.getInstance().getAudioManager().decreaseVolume();
			break;
		default:
			bHandled = false;
			break;
		}
		return bHandled;
	}

	@Override
	public void onCloseView() {
		// Only recycles the held-call panel when initializeView actually initialized it with a
		// held call.
		if (m_CallIdOnHold.isInitialized()) {
			m_OnHoldCallInfoView.recycle();
		}
	}

	@Override
	public void onLoudSpeakerEvent() {
		updateLoudSpeakerButtonIcon();
	}

	private OnClickListener createButtonToggleOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips whatever the native layer currently reports instead of the button's
				// checked state; the visible checked state is later set from
				// Cphone.isLoudSpeakerOn in updateLoudSpeakerButtonIcon.
				Cphone.useLoudSpeaker(!Cphone.isLoudSpeakerOn());
			}
		};
	}

	private OnClickListener createEndCallButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall();
			}
		};
	}

	/**
	 * Mute, pause and dialpad toggles are shown but disabled and unchecked; only the speaker
	 * toggle gets a listener here, alongside the end-call button, and the add-contact button is
	 * hidden.
	 */
	private void initializeButtons() {
		m_ButtonMuteToggle = (ToggleButton)findViewById(R.id.button_mute_toggle);
		m_ButtonMuteToggle.setEnabled(false);
		m_ButtonMuteToggle.setChecked(false);
		m_ButtonMuteToggle.setVisibility(View.VISIBLE);
		
		m_ButtonPauseToggle= (ToggleButton)findViewById(R.id.button_pause_toggle);
		m_ButtonPauseToggle.setEnabled(false);
		m_ButtonPauseToggle.setChecked(false);
		m_ButtonPauseToggle.setVisibility(View.VISIBLE);
		
		m_ButtonDialpadToggle= (ToggleButton)findViewById(R.id.button_dialpad_toggle);
		m_ButtonDialpadToggle.setEnabled(false);
		m_ButtonDialpadToggle.setChecked(false);
		m_ButtonDialpadToggle.setVisibility(View.VISIBLE);
		
		m_ButtonSpeakerToggle = (ToggleButton) findViewById(R.id.button_speaker_toggle);
		m_ButtonSpeakerToggle.setEnabled(true);
		m_ButtonSpeakerToggle.setChecked(false);
		m_ButtonSpeakerToggle.setVisibility(View.VISIBLE);
		m_ButtonSpeakerToggle.setOnClickListener(createButtonToggleOnClickListener());

		m_EndCallButton = findViewById(R.id.button_end_call);
		m_EndCallButton.setOnClickListener(createEndCallButtonOnClickListener());
		findViewById(R.id.button_end_call_wrapper).setVisibility(View.VISIBLE);
		
		m_ButtonToggle = (ImageButton) findViewById(R.id.button_add_contact);
		m_ButtonToggle.setVisibility(View.GONE); 
	}

	/**
	 * A null call info leaves the name and number fields untouched.
	 */
	private void initializeDisplayStrings() {
		if (m_CallInfoCurrent != null) {
			String sName = m_CallInfoCurrent.getDisplayName();
			setDisplayName(sName);

			String sNumber = m_CallInfoCurrent.getNumber();
			// The number line is blanked when it repeats the display name, e.g. name "555123" and
			// number "555123" shows only "555123" once, and also for the configured test-call
			// number.
			if (sName.equals(sNumber) || sNumber.equals(getContext().getString(R.string.voip_test_call_number))) {
				setNumber("");
			} else {
				setNumber(sNumber);
			}
		}
	}

	private void updateLoudSpeakerButtonIcon() {
		// Cellular calls always disable the speaker; a VoIP call disables it only when the
		// platform preference reports no VoIP speaker support, so a VoIP call on a supporting
		// platform leaves it enabled.
		if((m_CallIdCurrent.isVoipCallId() && !PlatformPreferences.isSpeakerForVoipCallSupported()) || m_CallIdCurrent.isCellCallId()) {
			UniPhoneLog.d(LOG_TAG, "Disable speaker button, speaker not supported for CS calls nor voip calls on this platform");
			m_ButtonToggle.setEnabled(false);
		} else {
			m_ButtonToggle.setEnabled(true);
		}

		// The speaker toggle is enabled like the add-contact button. Its checked state mirrors
		// the native speaker state.
		if (Cphone.isLoudSpeakerOn()) {
			m_ButtonSpeakerToggle.setEnabled(m_ButtonToggle.isEnabled());
			m_ButtonSpeakerToggle.setChecked(true);
		} else {
			m_ButtonSpeakerToggle.setEnabled(m_ButtonToggle.isEnabled());
			m_ButtonSpeakerToggle.setChecked(false);
		}
	}

}
