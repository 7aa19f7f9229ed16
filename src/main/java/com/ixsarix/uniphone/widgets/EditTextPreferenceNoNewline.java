/*
 * Text setting that strips line feeds before saving and reads its value straight from shared
 * preferences, giving an empty string when the key is unset.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextPreferenceNoNewline extends EditTextPreference
{

	public EditTextPreferenceNoNewline(Context AContext)
	{
		super(AContext);
	}

	public EditTextPreferenceNoNewline(Context AContext, AttributeSet AAttrs)
	{
		super(AContext, AAttrs);
	}

	public EditTextPreferenceNoNewline(Context AContext, AttributeSet AAttrs, int ADefStyle)
	{
		super(AContext, AAttrs, ADefStyle);
	}

	@Override
	public String getText()
	{
		return this.getSharedPreferences().getString(this.getKey(), "");
	}
	
	@Override
	public void setText(String AText)
	{
		// Only "\n" is removed, so "ab\ncd" becomes "abcd".
		String LTempString = AText.replace("\n", "");
		super.setText(LTempString);
	}
}
