/*
 * Edits a setting that is stored as an int rather than a string. getText reads the stored int,
 * using 0 when none exists, and turns it into text. setText stores the text as an int only if it
 * is all digits and fits an int; otherwise it shows a toast and stores nothing.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;

public class EditIntegerPreference extends EditTextPreference
{
	private static final int	DEFAULT_ZERO	= 0;
	
	private Context				m_Context		= null;

	public EditIntegerPreference(Context AContext)
	{
		super(AContext);
		m_Context = AContext;
	}

	public EditIntegerPreference(Context AContext, AttributeSet AAttrs)
	{
		super(AContext, AAttrs);
		m_Context = AContext;
	}

	public EditIntegerPreference(Context AContext, AttributeSet AAttrs, int ADefStyle)
	{
		super(AContext, AAttrs, ADefStyle);
		m_Context = AContext;
	}
	
	public static final boolean containsOnlyNumbers(String str) 
	{
      // Returns false if the string is null, empty or contains anything other than digits.
		boolean LResultValue = true;
		if ((str == null) || (str.length() == 0))
		{
			LResultValue = false;
		} 
		else 
		{
			// The loop condition stops at the first non-digit, so "12a4" is rejected after
			// checking index 2; a minus sign is also a non-digit, so negative values never pass.
			for (int i = 0; (i < str.length()) && LResultValue; i++) 
			{
				if (!Character.isDigit(str.charAt(i))) 
				{
					LResultValue = false;
				}
			}
		}
		return LResultValue;
	}
	
	@Override
	public String getText()
	{
		return String.valueOf(this.getSharedPreferences().getInt(this.getKey(), DEFAULT_ZERO));
	}
	
	@Override
	public void setText(String AText)
	{
		if (containsOnlyNumbers(AText))
		{
			try
			{
				this.getSharedPreferences().edit().putInt(this.getKey(), Integer.parseInt(AText)).commit();
			}
			catch (NumberFormatException e)
			{
				// Reached when the digits overflow an int, such as "99999999999".
				UiUtilities.popUpStringFromResources(m_Context, R.string.settings_toast_only_numbers_allowed_error);
			}
		}
		else
		{
			UiUtilities.popUpStringFromResources(m_Context, R.string.settings_toast_only_numbers_allowed_error);
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean ARestoreValue, Object ADefaultValue)
	{
		if (ARestoreValue)
		{
			// Fills the edit box from the stored int, for example "0" when nothing has been saved
			// yet.
			this.getEditText().setText(this.getText());
		}
		else
		{
			super.onSetInitialValue(ARestoreValue, ADefaultValue);
		}
	}
}
