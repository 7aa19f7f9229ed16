/*
 * Preference that only swaps in a one-line layout; binding adds nothing beyond the base class.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.ixsarix.uniphone.R;

public class OneLinePreferenceScreen extends Preference
{

	public OneLinePreferenceScreen(Context aContext, AttributeSet aAttrs, int aDefStyle)
	{
		super(aContext, aAttrs, aDefStyle);
		setLayoutResource(R.layout.oneline_preference_screen);
	}

	public OneLinePreferenceScreen(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);
		setLayoutResource(R.layout.oneline_preference_screen);
	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
	}
}
