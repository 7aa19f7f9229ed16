/*
 * Builds the dialer keypad: it inflates its own layout, looks up the keypad, header, input text
 * view and buttons, then wires the toggle button, the optional extra button and the initial keypad
 * visibility from XML attributes. Digit, star, hash and delete keys share one KeyLogicModule
 * listener that the owner registers afterwards, so key presses are handled outside this view. The
 * owner reads and edits the typed number through the text helper methods and the clipboard
 * copy/paste methods. The hosting context must be an Activity, because the context menu code casts
 * it to one.
 */
package com.ixsarix.uniphone.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.keys.KeyLogicModule;

public class KeyPadCompound extends LinearLayout
{
	/**
	 * Zero passed as defStyleAttr and defStyleRes means only the XML attributes and the theme
	 * supply values.
	 */
	private static final int NO_STYLE_ATTRIBUTE = 0;
	private static final int NO_STYLE_RESOURCE = 0;

	private Context m_Context;

	private ImageButton m_ButtonToggle;
	private Drawable m_ToggleBackgroundDefault;
	private Drawable m_ToggleBackgroundToggled;

	private HapticFeedbackImageButton m_ButtonDelete;
	private HapticFeedbackImageButton m_Button1;
	private HapticFeedbackImageButton m_Button2;
	private HapticFeedbackImageButton m_Button3;
	private HapticFeedbackImageButton m_Button4;
	private HapticFeedbackImageButton m_Button5;
	private HapticFeedbackImageButton m_Button6;
	private HapticFeedbackImageButton m_Button7;
	private HapticFeedbackImageButton m_Button8;
	private HapticFeedbackImageButton m_Button9;
	private HapticFeedbackImageButton m_Button0;
	private HapticFeedbackImageButton m_ButtonStar;
	private HapticFeedbackImageButton m_ButtonHash;

	private Button m_ButtonPerform;

	private LinearLayout m_KeyPad;
	private View m_KeyPad_header;

	/**
	 * Holds the number being typed; every text helper and clipboard method reads or writes this
	 * view.
	 */
	private FontFitTextView m_TextViewInput;

	/**
	 * Either the call-home or the test-call button, depending on the feature flags; m_EmptyButton
	 * is the placeholder shown in its place when it is hidden.
	 */
	private View m_ExtraButtonRight;
	private View m_EmptyButton;

	/**
	 * 
	 * @param aContext
	 * @param aAttributeSet
	 */
	public KeyPadCompound(Context aContext, AttributeSet aAttributeSet)
	{

		super(aContext, aAttributeSet);
		setOrientation(VERTICAL);
		setId(R.id.keypad_compound);
		m_Context = aContext;
		// Attaching to this (third argument true) makes the inflated children direct children of
		// the compound, so findViewById on this finds them.
		LayoutInflater.from(aContext).inflate(R.layout.keypad_compound, this, true);
		// In the layout editor only the inflated layout is shown; styled attributes, feature flags
		// and the Activity cast are skipped.
		if (!isInEditMode())
		{
			TypedArray attributes = aContext.obtainStyledAttributes(aAttributeSet,
					R.styleable.com_ixsarix_uniphone_KeyPadCompound, NO_STYLE_ATTRIBUTE, NO_STYLE_RESOURCE);

			// Must run first: the setup calls below dereference the button and keypad fields it
			// fills. setupToggleButton must also precede setupKeyPad, because setKeyPadVisibility
			// uses the toggle drawables.
			getViewIds();

			setupToggleButton(attributes);
			setupExtraButtonRight();
			setupKeyPad(attributes);
			setupInputTextView(aContext);

		}
	}

	public void addStringToTextViewInput(String saText)
	{
		m_TextViewInput.append(saText);
	}

	/**
	 * Empties the input textview from anything written in it
	 */
	public void clearTextViewInput()
	{
		m_TextViewInput.setText("");
	}

	public void copyText()
	{

		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) m_Context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(m_TextViewInput.getText());

	}

	public void deleteCharacterFromTextViewInput()
	{
		// Removes the last character and does nothing on empty input, e.g. "123" becomes "12".
		if (m_TextViewInput.getText().length() > 0)
			m_TextViewInput.setText(m_TextViewInput.getText().subSequence(0, m_TextViewInput.length() - 1));
	}

	public void enableVoicemailIcon(boolean bEnabled)
	{
		// Only the image of key 1 changes; the click and long-click listeners stay as they are.
		if (bEnabled)
		{
			m_Button1.setImageResource(R.drawable.btn_numberpad_01);
		}
		else
		{
			m_Button1.setImageResource(R.drawable.btn_numberpad_01_dtmf);
		}
	}

	public void enableCallHomeButton(boolean bEnabled)
	{
		// The extra button appears only when the caller asks for it and the call-home feature is
		// on; in all other cases the empty placeholder takes its slot so the row keeps its layout.
		if (bEnabled && FeatureManager.useCallHomeButton())
		{
			m_ExtraButtonRight.setVisibility(VISIBLE);
			m_EmptyButton.setVisibility(GONE);
		}
		else
		{
			m_ExtraButtonRight.setVisibility(GONE);
			m_EmptyButton.setVisibility(VISIBLE);
		}
	}

	public int getKeyPadVisibility()
	{
		return this.m_KeyPad.getVisibility();
	}

	public String getStringFromTextViewInput()
	{
		return m_TextViewInput.getText().toString();
	}

	/**
	 * One module handles all twelve keys plus delete, so it must tell keys apart by the clicked
	 * view.
	 */
	public void registerKeyLogicModule(KeyLogicModule aKeyLogicModule)
	{
		m_Button1.setOnClickListener(aKeyLogicModule);
		m_Button2.setOnClickListener(aKeyLogicModule);
		m_Button3.setOnClickListener(aKeyLogicModule);

		m_Button4.setOnClickListener(aKeyLogicModule);
		m_Button5.setOnClickListener(aKeyLogicModule);
		m_Button6.setOnClickListener(aKeyLogicModule);

		m_Button7.setOnClickListener(aKeyLogicModule);
		m_Button8.setOnClickListener(aKeyLogicModule);
		m_Button9.setOnClickListener(aKeyLogicModule);

		m_Button0.setOnClickListener(aKeyLogicModule);

		m_ButtonStar.setOnClickListener(aKeyLogicModule);
		m_ButtonHash.setOnClickListener(aKeyLogicModule);
		m_ButtonDelete.setOnClickListener(aKeyLogicModule);

		// Long presses are wired only on delete, 0 and, conditionally, 1.
		m_ButtonDelete.setOnLongClickListener(aKeyLogicModule);
		// Key 1 gets a long-click handler unless the customized build flag is set and the SIP
		// voicemail number is empty.
		if (!FeatureManager.isTele2Customized() || Csettings.getSipVoicemailNumber().length() != 0)
			m_Button1.setOnLongClickListener(aKeyLogicModule);
		m_Button0.setOnLongClickListener(aKeyLogicModule);
	}

	/**
	 * Enables/Disables the show/hide button
	 * 
	 * @param baEnabled
	 */
	public void setKeyPadButtonEnabled(boolean baEnabled)
	{
		m_ButtonToggle.setEnabled(baEnabled);
	}

	/**
	 * sets the visibility of the keypad, and the header view and modifies the background of the toggle-button.
	 * 
	 * @param naVisibility
	 */
	public void setKeyPadVisibility(int naVisibility)
	{
		// A hidden keypad keeps its space in the layout
		if (naVisibility == View.GONE)
			naVisibility = View.INVISIBLE;
		// The toggled drawable marks an open keypad and the default drawable a hidden one, so the
		// icon always matches the state set below.
		if (naVisibility == View.VISIBLE)
		{
			m_ButtonToggle.setImageDrawable(m_ToggleBackgroundToggled);
		}
		else
		{
			m_ButtonToggle.setImageDrawable(m_ToggleBackgroundDefault);
		}
		// Header and keypad always share one visibility.
		this.m_KeyPad.setVisibility(naVisibility);
		this.m_KeyPad_header.setVisibility(naVisibility);

	}

	public void setPerformClickListener(View.OnClickListener aOnClickListener)
	{
		m_ButtonPerform.setOnClickListener(aOnClickListener);
	}

	/**
	 * Click listener for the call home or test call button
	 */
	private View.OnClickListener createExtraButtonRightOnClickListener()
	{
		// The feature flags are read again at click time, so the action follows the flags as they
		// are then, not as they were at setup.
		return new View.OnClickListener()
		{
			public void onClick(View aView)
			{
				if (FeatureManager.useCallHomeButton())
				{
					String sHomeNumber = Csettings.getSipNumber();
					// A null or empty SIP number makes the click a no-op.
					if (sHomeNumber != null && sHomeNumber.length() > 0)
					{
						Cphone.dialCallIfReady(getContext(), sHomeNumber,
								UniPhoneService.getInstance().getString(R.string.dialer_home_name), "", false);
					}
				}
				else if (FeatureManager.useTestCallButton())
				{
					UniPhoneLog.i("KeyPadCompound", "Perform testcall");
					// The test number comes from a string resource, not from settings.
					Cphone.dialCallIfReady(getContext(), getContext().getResources().getString(R.string.voip_test_call_number),
							getContext().getResources().getString(R.string.dialer_test_name), null, false);
				}
			}
		};
	}

	/**
	 * Displays/Hides the keypad
	 */
	private View.OnClickListener createToggleButtonOnClickListener()
	{
		return new View.OnClickListener()
		{
			public void onClick(View aView)
			{
				toggleVisible();
			}
		};
	}

	/**
	 * Because setKeyPadVisibility turns GONE into INVISIBLE, the keypad is only ever VISIBLE or
	 * INVISIBLE here, and any non-visible state opens it.
	 */
	public void toggleVisible()
	{
		if (m_KeyPad.getVisibility() == View.VISIBLE)
		{
			setKeyPadVisibility(View.GONE);
		}
		else
		{
			setKeyPadVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu)
	{
		super.onCreateContextMenu(menu);

		// Fails with ClassCastException unless the view was built with an Activity context.
		MenuInflater inflater = ((Activity) m_Context).getMenuInflater();
		inflater.inflate(R.menu.copy_paste_contextmenu, menu);
	}

	public void pasteText()
	{
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) m_Context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence pasteBuffer = clipboard.getText();
		if (pasteBuffer != null)
		{
			// Keeps only digits and '+', e.g. "+46 (0)8-123" becomes "+4608123", and replaces the
			// whole input instead of appending.
			String sClipboardText = pasteBuffer.toString().replaceAll("[^0-9+]", "");
			m_TextViewInput.setText(sClipboardText);
		}

	}

	/**
	 * gets the view IDs for the different view components
	 */
	private void getViewIds()
	{
		// Keypad
		m_KeyPad = (LinearLayout) this.findViewById(R.id.keypad);
		// Keypad header
		m_KeyPad_header = this.findViewById(R.id.keypad_header);
		// Textview
		m_TextViewInput = (FontFitTextView) this.findViewById(R.id.textview_input);
		// Toggle-keypad button
		m_ButtonToggle = (ImageButton) this.findViewById(R.id.button_add_contact);
		// These lookups cast to HapticFeedbackImageButton, so the layout must declare these ids
		// with that class.
		m_ButtonDelete = (HapticFeedbackImageButton) this.findViewById(R.id.button_delete);

		m_Button1 = (HapticFeedbackImageButton) this.findViewById(R.id.button_1);
		m_Button2 = (HapticFeedbackImageButton) this.findViewById(R.id.button_2);
		m_Button3 = (HapticFeedbackImageButton) this.findViewById(R.id.button_3);

		m_Button4 = (HapticFeedbackImageButton) this.findViewById(R.id.button_4);
		m_Button5 = (HapticFeedbackImageButton) this.findViewById(R.id.button_5);
		m_Button6 = (HapticFeedbackImageButton) this.findViewById(R.id.button_6);

		m_Button7 = (HapticFeedbackImageButton) this.findViewById(R.id.button_7);
		m_Button8 = (HapticFeedbackImageButton) this.findViewById(R.id.button_8);
		m_Button9 = (HapticFeedbackImageButton) this.findViewById(R.id.button_9);

		m_Button0 = (HapticFeedbackImageButton) this.findViewById(R.id.button_0);

		m_ButtonStar = (HapticFeedbackImageButton) this.findViewById(R.id.button_star);
		m_ButtonHash = (HapticFeedbackImageButton) this.findViewById(R.id.button_hash);
	}

	/**
	 * Depending on the feature flag, setup button for Call Home or Test Call
	 */
	private void setupExtraButtonRight()
	{
		// When both flags are on, the call-home button wins.
		if (FeatureManager.useCallHomeButton())
		{
			m_ExtraButtonRight = this.findViewById(R.id.button_call_home);
			m_ExtraButtonRight.setOnClickListener(createExtraButtonRightOnClickListener());
		}
		else if (FeatureManager.useTestCallButton())
		{
			m_ExtraButtonRight = this.findViewById(R.id.button_test_call);
			m_ExtraButtonRight.setOnClickListener(createExtraButtonRightOnClickListener());
		}
		// Looked up in every case, since enableCallHomeButton always toggles it.
		m_EmptyButton = this.findViewById(R.id.empty_button);
	}

	private void setupInputTextView(Context aContext)
	{
		((Activity) aContext).registerForContextMenu(m_TextViewInput);
	}

	/**
	 * setup the apperance and visibility for the keypad
	 * 
	 * @param aAttributesArray
	 */
	private void setupKeyPad(TypedArray aAttributesArray)
	{
		// Defaults to a hidden keypad when the XML omits the attribute; hidden here ends up as
		// INVISIBLE.
		boolean bKeyPadVisible = aAttributesArray.getBoolean(R.styleable.com_ixsarix_uniphone_KeyPadCompound_keyPadVisibleDefault, false);

		if (bKeyPadVisible)
		{
			setKeyPadVisibility(View.VISIBLE);
		}
		else
		{
			setKeyPadVisibility(View.GONE);
		}
	}

	/**
	 * sets up the image and OnClickListener for the show/hide keypad toggle button
	 * 
	 * @param aAttributesArray
	 */
	private void setupToggleButton(TypedArray aAttributesArray)
	{
		// Get the background for the toggle button
		m_ToggleBackgroundDefault = aAttributesArray.getDrawable(R.styleable.com_ixsarix_uniphone_KeyPadCompound_toggleBackgroundDefault);
		// Falls back to built-in add/minus icons when the XML gives no drawables.
		if (m_ToggleBackgroundDefault == null)
		{
			m_ToggleBackgroundDefault = getResources().getDrawable(R.drawable.ic_menu_add);
		}
		m_ToggleBackgroundToggled = aAttributesArray.getDrawable(R.styleable.com_ixsarix_uniphone_KeyPadCompound_toggleBackgroundToggled);
		if (m_ToggleBackgroundToggled == null)
		{
			m_ToggleBackgroundToggled = getResources().getDrawable(R.drawable.ic_menu_minus);
		}
		m_ButtonToggle.setOnClickListener(createToggleButtonOnClickListener());
		// Not focusable, so keyboard or trackball focus does not land on the toggle button.
		m_ButtonToggle.setFocusable(false);
	}

}
