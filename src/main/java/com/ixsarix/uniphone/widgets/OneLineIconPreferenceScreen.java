/*
 * Plain preference drawn with a one-line layout and an optional icon. Both constructors read the
 * icon and the useIcon flag (default true) from XML, and onBindView applies them: it sets the
 * drawable when one was given and hides the image view when useIcon is false.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixsarix.uniphone.R;

public class OneLineIconPreferenceScreen extends Preference
{
	private Drawable m_Icon;
	private boolean m_UseIcon;

	public OneLineIconPreferenceScreen(Context aContext, AttributeSet aAttrs, int aDefStyle)
	{
		super(aContext, aAttrs, aDefStyle);
		setLayoutResource(R.layout.oneline_icon_preference_screen);

		TypedArray styleAttributes = aContext.obtainStyledAttributes(aAttrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		m_Icon = styleAttributes.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		m_UseIcon = styleAttributes.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		styleAttributes.recycle();

	}

	public OneLineIconPreferenceScreen(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);
		setLayoutResource(R.layout.oneline_icon_preference_screen);

		TypedArray styleAttributes = aContext.obtainStyledAttributes(aAttrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		m_Icon = styleAttributes.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		m_UseIcon = styleAttributes.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		styleAttributes.recycle();
	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		// With no icon attribute the layout's image is left unchanged but still visible unless
		// useIcon is false.
		if (imageView != null && m_Icon != null)
		{
			imageView.setImageDrawable(m_Icon);
		}

		if (imageView != null && !m_UseIcon)
		{
			imageView.setVisibility(View.GONE);
		}
	}
}
