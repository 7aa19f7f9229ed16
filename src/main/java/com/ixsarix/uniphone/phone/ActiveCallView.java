/*
 * Drives the in-call control strip. The mute, speaker, hold, dialpad and end-call buttons each
 * call straight into Cphone, and the checked states are resynced afterwards from Cphone's own
 * flags by the update…Icon methods. Those methods run from initializeView and from the loudspeaker
 * and mic-mute event hooks. initializeView must run before the buttons are used, since it sets the
 * current call id that hold and end-call act on and looks up the call status wrapper that keypad
 * toggling hides and shows. Characters inserted into the input field become DTMF tones, and
 * hardware keys are split between volume, back handling and the shared KeyLogicModule.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.keys.KeyLogicModule;
import com.ixsarix.uniphone.platform.PlatformPreferences;
import com.ixsarix.uniphone.widgets.KeyPadCompound;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class ActiveCallView extends CallView {
	  private static final String LOG_TAG = "ActiveCallView";

	  private KeyPadCompound  m_KeyPadCompound = null;     
	  private KeyLogicModule  m_KeyLogicModule = null;
	  private ToggleButton    m_ButtonMuteToggle = null;
	  private ToggleButton    m_ButtonSpeakerToggle = null;
	  private ToggleButton	  m_ButtonPauseToggle = null;
	  private ToggleButton    m_ButtonDialpadToggle = null;
	  private LinearLayout    m_CallstatusAndContactimageWrapper = null;
	  private TextView m_TextViewInput = null;
	  private View    m_ButtonEndCall;
	  private View    m_call_audio_buttons;

	  public ActiveCallView(Context aContext,
	                        KeyLogicModule aKeyLogicModule,
	                        int naViewId) {
		    super(aContext, naViewId);
		    
		    // Buttons
		    m_ButtonMuteToggle = (ToggleButton) findViewById(R.id.button_mute_toggle);
		    // The click only asks Cphone to flip the mic flag; the checked state is then resynced
		    // from Cphone by updateMuteButtonIcon, which onMicMuteEvent calls.
		    m_ButtonMuteToggle.setOnClickListener(createButtonMuteToggleOnClickListener());
		    
		    m_ButtonSpeakerToggle = (ToggleButton) findViewById(R.id.button_speaker_toggle);
		    m_ButtonSpeakerToggle.setOnClickListener(createButtonSpeakerToggleOnClickListener());
		    
		    m_ButtonPauseToggle = (ToggleButton) findViewById(R.id.button_pause_toggle);
		    m_ButtonPauseToggle.setOnClickListener(createButtonPauseToggleOnClickListener());
		    
		    // Ui
		    m_ButtonDialpadToggle = (ToggleButton) findViewById(R.id.button_dialpad_toggle);
		    m_ButtonDialpadToggle.setOnClickListener(createButtonDialpadToggleOnClickListener());
		    
		    // Keypad
		    m_KeyPadCompound = (KeyPadCompound) findViewById(R.id.keypad_compound);
		    // The keypad and handleHardKeyUp feed this same KeyLogicModule, so on-screen and
		    // hardware key presses reach one handler.
		    m_KeyPadCompound.registerKeyLogicModule(aKeyLogicModule);
		    
		    m_KeyLogicModule = aKeyLogicModule;
		    
		    // EndCall
		    m_ButtonEndCall = findViewById(R.id.button_end_call);
		    findViewById(R.id.button_end_call_wrapper).setVisibility(View.VISIBLE);
		    // The end-call button ends m_CallIdCurrent, which stays null until initializeView
		    // assigns it.
		    m_ButtonEndCall.setOnClickListener(createKeyPadCompoundPerformClickListener());
		    
		    //AudioButtons
		    m_call_audio_buttons = findViewById(R.id.call_audio_buttons);
		    m_TextViewInput = (TextView)findViewById(R.id.textview_input);
		    // The watcher turns each inserted character into a DTMF tone, so text entered here
		    // during a call is dialled into the call.
		    m_TextViewInput.addTextChangedListener(m_TextWatcher);
	  }

	  public boolean handleHardKeyDown(int naKeyCode,
	                                   KeyEvent aKeyEvent) {
		    // Tracks whether the key was consumed; only the default path and back with a hidden
		    // keypad clear it.
		    boolean bEventHandled = true;

		    switch (naKeyCode) {
		      // Inform AudioHandler about volume changes
		      case KeyEvent.KEYCODE_VOLUME_UP:
		      {
		    	  UniPhoneService uniPhoneService = UniPhoneService.getInstance();
		    	  // Volume is stepped through the service's audio manager, and the key is reported
		    	  // as consumed.
		    	  uniPhoneService.getAudioManager().increaseVolume();
		        break;
		      }

		      case KeyEvent.KEYCODE_VOLUME_DOWN:
		      {
		    	  UniPhoneService uniPhoneService = UniPhoneService.getInstance();
		    	  uniPhoneService.getAudioManager().decreaseVolume();
		        break;
		      }

		      case KeyEvent.KEYCODE_BACK:
		      {
		        // Back first closes an open keypad and restores the call status area; with the
		        // keypad hidden it returns false so the caller can handle back itself.
		        if (m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE) {
		          m_KeyPadCompound.setKeyPadVisibility(View.GONE);
		          if (m_CallstatusAndContactimageWrapper != null)
		        	  m_CallstatusAndContactimageWrapper.setVisibility(View.VISIBLE);
		          updateDialpadButtonIcon();
		        }
		        else {
		          bEventHandled = false;
		        }

		        break;
		      }

		      default: {
		        bEventHandled = false;
		        break;
		      }
		    }

		    return bEventHandled;
	  }

	  /**
	   * Every key-up goes to the KeyLogicModule, and its answer decides whether the event counts
	   * as handled.
	   */
	  public boolean handleHardKeyUp(int naKeyCode,
	                                 KeyEvent aKeyEvent) {
		    // Send key event to KeyLogicModule so it can be used for keyboard support
		    return m_KeyLogicModule.handleKeyboardKey(aKeyEvent);
	  }

	  public void onDisplayView() {
		    // Each time the view is shown, the keypad starts hidden and the voicemail icon is off.
		    m_KeyPadCompound.enableVoicemailIcon(false);
		    m_KeyPadCompound.setKeyPadVisibility(View.GONE);
			// Clearing sends no tone: the text is empty afterwards, so the length check in
			// onTextChanged fails.
			m_TextViewInput.setText("");
	  }
	  
	  public void onLoudSpeakerEvent() {
		  updateSpeakerButtonIcon();
	  }

	  public void onMicMuteEvent() {
		  updateMuteButtonIcon();
	  }

	  /**
	   * Ends whichever call initializeView last set as current; before that call the id passed is
	   * null.
	   */
	  public void endCall() {
		    Cphone.endCall(m_CallIdCurrent);
	  }

	  /**
	   * Caches the active call as current and decides which controls are usable. A cell call gets
	   * a disabled keypad button, and its mute button depends on platform support. A VoIP call
	   * gets an enabled keypad that is hidden with the call status shown, and its speaker button
	   * depends on platform support. Button states are then resynced from Cphone, and the keypad's
	   * extra buttons are hidden.
	   */
	  public void initializeView(  CcallId aCallIdActive,
	                               CcallInfo aCallInfoActive,
	                               CcallId aCallIdOnHold,
	                               CcallInfo aCallInfoOnHold) {
		  // NQI
		    m_nqiIconView = (ImageView) findViewById(R.id.quality_indicator_icon);
		    m_nqiTextView = (TextView) findViewById(R.id.quality_indicator_text);
		    
		    // CallId
		    m_CallIdCurrent = aCallIdActive;
		    m_CallInfoCurrent = aCallInfoActive;
		    
		    m_call_audio_buttons.setVisibility(View.VISIBLE);
		    
		    // The wrapper is looked up here and not in the constructor, so it is null until the
		    // first initializeView; the keypad toggling code null-checks it for that reason.
		    m_CallstatusAndContactimageWrapper = (LinearLayout) findViewById(R.id.CallstatusAndContactimageWrapper);
		    
		    // In the cell branch the keypad's visibility is left as it was, whereas the VoIP
		    // branch hides it.
		    if(m_CallIdCurrent.isCellCallId())
		    {
		    	m_KeyPadCompound.setKeyPadButtonEnabled(false);

		    	if(!PlatformPreferences.isMuteMicForCellCallSupported()) {
			    	UniPhoneLog.d(LOG_TAG, "Disable mute button, mute not supported for cell calls on this platform");
			    	m_ButtonMuteToggle.setEnabled(false);
		    	} else {
			    	m_ButtonMuteToggle.setEnabled(true);
		    	}

		    	m_ButtonSpeakerToggle.setEnabled(true);

		    } else {
		    	m_KeyPadCompound.setKeyPadButtonEnabled(true);
		    	m_KeyPadCompound.setKeyPadVisibility(View.GONE);
		    	if (m_CallstatusAndContactimageWrapper != null)
		        	  m_CallstatusAndContactimageWrapper.setVisibility(View.VISIBLE);
				
				if(!PlatformPreferences.isSpeakerForVoipCallSupported()) {
					UniPhoneLog.d(LOG_TAG, "Disable speaker button, speaker not supported for voip calls on this platform");
		    		m_ButtonSpeakerToggle.setEnabled(false);
		    	} else {
		    		m_ButtonSpeakerToggle.setEnabled(true);
		    	}
		    	
				m_ButtonMuteToggle.setEnabled(true);
		    }
		    
		    // Buttons
		  	updateMuteButtonIcon();
		    updateSpeakerButtonIcon();
		    updatePauseButtonIcon();
			updateDialpadButtonIcon();
			keypadHideExtra();

	  }	

	  /**
	   * The checked state mirrors Cphone's mic mute flag. This runs on every mic-mute event. The
	   * enabled state is left as initializeView set it for the platform.
	   */
	  protected void updateMuteButtonIcon() {
		    if (Cphone.isMicMuted()) {
		      m_ButtonMuteToggle.setChecked(true);
		    }
		    else {
		      m_ButtonMuteToggle.setChecked(false);
		    }

	  }

	  /**
	   * Mirrors Cphone's loudspeaker flag; initializeView and onLoudSpeakerEvent call it.
	   */
	  protected void updateSpeakerButtonIcon() {
		    if (Cphone.isLoudSpeakerOn()) {
		      m_ButtonSpeakerToggle.setChecked(true);
		    }
		    else {
		      m_ButtonSpeakerToggle.setChecked(false);
		    }
	 }
  
	  /**
	   * Resets the pause button to enabled and unchecked, undoing the disable its click listener
	   * applies; in this class only initializeView calls it.
	   */
	  protected void updatePauseButtonIcon() {
		   m_ButtonPauseToggle.setEnabled(true);
		   m_ButtonPauseToggle.setChecked(false);
	  	}

	  /**
	   * The button is checked exactly when the keypad is VISIBLE, so INVISIBLE and GONE both read
	   * as unchecked; it is left enabled either way.
	   */
	  protected void updateDialpadButtonIcon() {
		  if (m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE)  {
			  m_ButtonDialpadToggle.setChecked(true);
			  m_ButtonDialpadToggle.setEnabled(true);
		  }
		  else {
			  m_ButtonDialpadToggle.setChecked(false);
			  m_ButtonDialpadToggle.setEnabled(true);
		  }
	  }

	  private View.OnClickListener createButtonMuteToggleOnClickListener() {
	    return new View.OnClickListener() {
	      public void onClick(final View aView) {
	    	  // Reads the current mute flag and requests the opposite, so each click acts on
	    	  // whatever Cphone reports at that moment.
	    	  Cphone.muteMic(!Cphone.isMicMuted());
	      }
	    };
	  }

	  private View.OnClickListener createButtonSpeakerToggleOnClickListener() {
	    return new View.OnClickListener() {
	      public void onClick(final View aView) {
	    	  Cphone.useLoudSpeaker(!Cphone.isLoudSpeakerOn());
	      }
	    };
	  }

	  private View.OnClickListener createButtonDialpadToggleOnClickListener() {
	    return new View.OnClickListener() {
	      public void onClick(final View aView) {
	    	// After the toggle, the call status area takes the opposite visibility, so keypad and
	    	// status are not shown together; the wrapper can still be null before initializeView.
	    	m_KeyPadCompound.toggleVisible();
	        if (m_KeyPadCompound.getKeyPadVisibility() == View.VISIBLE) {
	        	if (m_CallstatusAndContactimageWrapper != null)
	        		m_CallstatusAndContactimageWrapper.setVisibility(View.GONE);
	        }
	        else {
	        	if (m_CallstatusAndContactimageWrapper != null)
	        		m_CallstatusAndContactimageWrapper.setVisibility(View.VISIBLE);
	        }
	        updateDialpadButtonIcon();
	      }
	    };
	  }

	  private View.OnClickListener createButtonPauseToggleOnClickListener() {
		    return new View.OnClickListener() {
		      public void onClick(final View aView) {
		    	  // The button stays disabled after the hold request, so repeated taps send no
		    	  // further requests until updatePauseButtonIcon re-enables it.
		    	  m_ButtonPauseToggle.setEnabled(false);
		    	  Cphone.holdCall(m_CallIdCurrent);
		      }
		    };
	  }
  
	  private View.OnClickListener createKeyPadCompoundPerformClickListener() {
		    return new View.OnClickListener() {
		      public void onClick(final View aView) {
		    	  endCall();
		      }
		    };
	  }
	  
	  /**
	   * Flips the keypad based on the keypad's own visibility, treating INVISIBLE like
	   * GONE.
	   */
	  public void toggleKeyPadIsVisible(boolean baVisible) {

		  // Any visibility value other than these three leaves the keypad unchanged.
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
		  }
	  }

	  private final TextWatcher m_TextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// before == 0 means nothing was replaced, so only pure insertions send a tone, and
				// the tone is the character at start. Example: with "12" in the field, typing 3
				// gives start 2, before 0 and count 1, and "3" is sent; deleting a character gives
				// before 1, and nothing is sent.
				if(before == 0 && s.length() > 0)
				{
					Cphone.sendDtmf(s.subSequence(start, start+1).toString());		
				}
			}
			public void afterTextChanged(Editable s) {

			}
		 };
}
