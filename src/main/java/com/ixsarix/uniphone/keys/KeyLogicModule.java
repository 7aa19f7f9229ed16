package com.ixsarix.uniphone.keys;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.PhoneViewActivity;
import com.ixsarix.uniphone.widgets.KeyPadCompound;

/**
 * Acts as a Controller that handles the logic for the View level of Uniphone.
 */
public class KeyLogicModule implements View.OnClickListener, View.OnLongClickListener
{
	private static final String LOG_TAG = "KeyLogicModule";
	/**
	 * Index into m_KeyContentList. Position 0 holds the key's own content; position 1 exists only
	 * for key 0, where it holds "+".
	 */
	private static final int NORMAL_CLICK_POSITION = 0;
	private static final int LONG_CLICK_POSITION = 1;
	private PhoneViewActivity m_UniPhoneCalls = null;
	private GenericKey m_ClickedKey = null;
	private KeyPadCompound m_KeyPadCompound = null;
	
	/**
	 * Compared against KeyEvent.getNumber(), which yields the character code; for example '2' is
	 * 50.
	 */
	private static final int ASCII_CODE_PLUS = 43;
	private static final int ASCII_CODE_STAR = 42;
	private static final int ASCII_CODE_HASH = 35;
	private static final int ASCII_CODE_0 = 48;
	private static final int ASCII_CODE_1 = 49;
	private static final int ASCII_CODE_2 = 50;
	private static final int ASCII_CODE_3 = 51;
	private static final int ASCII_CODE_4 = 52;
	private static final int ASCII_CODE_5 = 53;
	private static final int ASCII_CODE_6 = 54;
	private static final int ASCII_CODE_7 = 55;
	private static final int ASCII_CODE_8 = 56;
	private static final int ASCII_CODE_9 = 57;
	private static final String PLUS = "+";
    
	/**
	 * Create a KeyLogicModule to handle the logic of the keypad.
	 * @param aUniPhoneCalls
	 */
	public KeyLogicModule(PhoneViewActivity aUniPhoneCalls)
    {
    	m_UniPhoneCalls = aUniPhoneCalls;
    }
    
	/**
	 * Handles hard keyboard keys that are pressed.
	 * @param 	aKeyEvent The KeyEvent that occured.
	 * @return 	True means it handled the key, False means it did not. 
	 * @description - Uses the KeyPadCompound to add the corresponding numbers to a TextView
	 * of the input number.
	 */
	public boolean handleKeyboardKey(KeyEvent aKeyEvent) 
    {
    	boolean bResult = false;
    	if(createGenericKeyForHardKey(aKeyEvent))
    	{
    		UniPhoneLog.d(LOG_TAG, "Handle hard key, key number is: " + aKeyEvent.getNumber() + ", key code is: " + aKeyEvent.getKeyCode());
    		// Refreshes m_KeyPadCompound from the visible flipper page before it is used below.
    		getKeyPadCompound(); //Gets the current view's keypad.
    		// Id 13 is delete. Deleting does not make a hidden keypad visible; every other key
    		// does.
    		if(m_ClickedKey.m_nKeyId != 13) // not the delete key
    		{
    			m_KeyPadCompound.setKeyPadVisibility(View.VISIBLE);
    		}
    		handleNormalClickedEvent();
    		bResult = true;
    	}
    	return bResult;
    }
    /**
     * Use the KeyPadCompounet to display an input for a normal click.
     */
    public void onClick(View aView) 
    {
    	createGenericKeyForSoftKey(aView);
    	getKeyPadCompound();
        this.handleNormalClickedEvent();
    }
    /**
     * Use the KeyPadCompounet to display an input for a long click.
     */
	public boolean onLongClick(View aView) 
	{
		createGenericKeyForSoftKey(aView);
		getKeyPadCompound();
    	return this.handleLongClickedEvent(aView.getContext());
	}
	/**
	 * Has the logic to check for which button on the keypad was pushed from a KeyEvent
	 * argument and acts upon it.
	 * @param 	aKeyEvent The key event that will imply what actually occured.
	 * @return 	True if the given key is valid for this class.
	 */
    private boolean createGenericKeyForHardKey(KeyEvent aKeyEvent) 
    {
    	boolean bResult = true;
    	m_ClickedKey = null;
    	// The character code becomes the key content, so 50 gives "2". Key ids match the soft
    	// keys: 10 star, 11 hash, 12 plus, 13 delete.
    	String sNumberString = Character.toString(aKeyEvent.getNumber());
    	int nNumberAsciiCode = aKeyEvent.getNumber();
    	switch(nNumberAsciiCode)
    	{
    		case ASCII_CODE_HASH:
          		m_ClickedKey = new GenericKey(11, sNumberString);
          		break;
    		case ASCII_CODE_STAR:
    			m_ClickedKey = new GenericKey(10, sNumberString);
    			break;
    		case ASCII_CODE_PLUS:
    			m_ClickedKey = new GenericKey(12, sNumberString);
    			break;
    		case ASCII_CODE_0:
    			m_ClickedKey = new GenericKey(0, sNumberString);
    			break;
    		case ASCII_CODE_1:
    			m_ClickedKey = new GenericKey(1, sNumberString);
    			break;
    		case ASCII_CODE_2:
    			m_ClickedKey = new GenericKey(2, sNumberString);
    			break;
    		case ASCII_CODE_3:
    			m_ClickedKey = new GenericKey(3, sNumberString);
    			break;
    		case ASCII_CODE_4:
    			m_ClickedKey = new GenericKey(4, sNumberString);
    			break;
    		case ASCII_CODE_5:
    			m_ClickedKey = new GenericKey(5, sNumberString);
    			break;
       		case ASCII_CODE_6:
    			m_ClickedKey = new GenericKey(6, sNumberString);
    			break;
    		case ASCII_CODE_7:
    			m_ClickedKey = new GenericKey(7, sNumberString);
    			break;
    		case ASCII_CODE_8:
    			m_ClickedKey = new GenericKey(8, sNumberString);
    			break;
    		case ASCII_CODE_9:
    			m_ClickedKey = new GenericKey(9, sNumberString);
    			break;
    		default:
    			break;
    	}
    	// Checked after the switch, so delete wins over any number mapping. Its content is a
    	// single space and is never typed.
    	if(aKeyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL)
    	{
 			m_ClickedKey = new GenericKey(13, " ");
    	}
    	// Unmapped keys return false, so the caller can pass the event on.
    	if(m_ClickedKey == null)
    	{
    		bResult = false;
    	}

    	return bResult;
    }
	/**
	 * Has the logic to check for which button on the keypad was pushed from a onClick
	 * method and act upon it.
	 * @param aView The view that was clicked upon.
	 */
	private void createGenericKeyForSoftKey(View aView) 
	{
    	// Soft key content comes from the view's tag, which must be a String. A view id not listed
    	// here leaves m_ClickedKey as it was.
    	int buttonId = aView.getId();
		if(buttonId == R.id.button_0)
		{
			// id 0 Key Instance
			m_ClickedKey = new GenericKey(0, (String)aView.getTag());
			// set content list
			m_ClickedKey.m_KeyContentList.add(PLUS);
		}
		else if(buttonId == R.id.button_1)
		{
			// id 1 Key Instance
			m_ClickedKey = new GenericKey(1, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_2)
		{
			// id 2 Key Instance
			m_ClickedKey = new GenericKey(2, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_3)
		{
			// id 3 Key Instance
			m_ClickedKey = new GenericKey(3, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_4)
		{
			// id 4 Key Instance
			m_ClickedKey = new GenericKey(4, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_5)
		{
			// id 5 Key Instance
			m_ClickedKey = new GenericKey(5, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_6)
		{
			// id 6 Key Instance
			m_ClickedKey = new GenericKey(6, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_7)
		{
			// id 7 Key Instance
			m_ClickedKey = new GenericKey(7, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_8)
		{
			// id 8 Key Instance
			m_ClickedKey = new GenericKey(8, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_9)
		{
			// id 9 Key Instance
			m_ClickedKey = new GenericKey(9, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_delete)
		{
			// id button_delete Key Instance
			m_ClickedKey = new GenericKey(13, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_hash)
		{
			// id button_hash Key Instance
			m_ClickedKey = new GenericKey(11, (String)aView.getTag());
		}
		else if(buttonId == R.id.button_star)
		{
			// id button_star Key Instance
			m_ClickedKey = new GenericKey(10, (String)aView.getTag());
		}
	}
	
	/**
	 * Gets the KeyPadCompound for the current view, so that this class can interact
	 * with it.
	 */
	private void getKeyPadCompound() 
	{
    	//Get the current view
    	View currentView = m_UniPhoneCalls.getViewFlipper().getCurrentView();
    	//Returns the last known child with the desired id.
    	View keyPadCompound = currentView.findViewById(R.id.keypad_compound);
    	// When the current page has no keypad, the compound from an earlier call is kept, and it
    	// may still be null.
    	if(keyPadCompound != null)
    	{
    		//Casting into a KeyPadCompounet for the interactions.
    		m_KeyPadCompound = (KeyPadCompound)keyPadCompound;
    	}
    }
	
	/**
	 * Handles a context manu item click for copy and paste. Each item is from a
	 * TextView box that was long clicked upon causing the item to be shown.
	 * @param anMenuItemId The Menu Item to be handeld.
	 * @return Always false.
	 */
	public boolean handleContextMenuItemClick(int anMenuItemId)
	{
		// Always false, whichever item was clicked.
		boolean bReturn = false;
		if(anMenuItemId == R.id.menu_copy)
		{
			getKeyPadCompound();
			m_KeyPadCompound.copyText();
		}
		else if(anMenuItemId == R.id.menu_paste)
		{
			getKeyPadCompound();
			m_KeyPadCompound.pasteText();
		}
		
		
		return bReturn;
	}

	/**
	 * Handles a long clicked event logically by the key that was clicked.
	 * @param aContext The context of the clicked view.
	 * @return Always true.
	 */
	private boolean handleLongClickedEvent(final Context aContext)
	{
		boolean bResult = true;
		switch (m_ClickedKey.m_nKeyId)
		{
			case 0:
				// Only key 0 has an entry at LONG_CLICK_POSITION, so a long press on 0 types "+".
				m_KeyPadCompound.addStringToTextViewInput(m_ClickedKey.m_KeyContentList.get(LONG_CLICK_POSITION));
				break;
			case 1:
				// A long press on 1 dials voicemail only when the input is empty. Otherwise it
				// types the key's normal content.
				if(m_KeyPadCompound.getStringFromTextViewInput().length() == 0) 
				{
					// The SIP voicemail number takes precedence. The phone's own voicemail number
					// is tried only in dual mode.
					String voicemail = Csettings.getSipVoicemailNumber();
					if(voicemail.length() > 0) 
						Cphone.dialCallIfReady(aContext, voicemail, UniPhoneService.getInstance().getString(R.string.dialer_voicemail_name), "", false);					
					else if(FeatureManager.isDualModeEnabled()) 
					{
						voicemail = UniPhoneService.getInstance().getTelephonyManager().getVoiceMailNumber();
						if(voicemail != null && voicemail.length() > 0) 
							Cphone.dialCall(aContext, voicemail, UniPhoneService.getInstance().getString(R.string.dialer_voicemail_name), "", true);
						else
							UiUtilities.popUpStringFromResources(UniPhoneService.getInstance(), R.string.dialer_voicemail_number_not_set);

					} 
					else
						UiUtilities.popUpStringFromResources(UniPhoneService.getInstance(), R.string.dialer_voicemail_number_not_set);
				} 
				else
					m_KeyPadCompound.addStringToTextViewInput(m_ClickedKey.m_KeyContentList.get(NORMAL_CLICK_POSITION));

				break;
			case 13: // delete key
				// A long press on delete clears the whole input, while a normal click removes one
				// character.
				m_KeyPadCompound.clearTextViewInput();
				break;
			default:
				break;
		}
	
		
		return bResult;
	}

	/**
	 * Handles a normal click in a corresponding fashion to which key was clicked.
	 * @return Always true.
	 */
	private boolean handleNormalClickedEvent()
	{
		boolean bResult = true;
		// With no keypad on the current page, the click is ignored.
		if(m_KeyPadCompound != null)
		{
			switch ( m_ClickedKey.m_nKeyId )
			{
			case 13: // delete key
				m_KeyPadCompound.deleteCharacterFromTextViewInput();
				break;
			default:
				// Every key other than delete appends its position-0 content.
				m_KeyPadCompound.addStringToTextViewInput(m_ClickedKey.m_KeyContentList.get(NORMAL_CLICK_POSITION));
				break;
			}
		}
		return bResult;
	}
	
}
