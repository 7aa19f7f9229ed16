/*
 * Plain setting row with an icon, read from the icon and useIcon attributes with useIcon
 * defaulting to true, as in IconCheckboxPreference. It adds no click or checkbox behaviour.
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

public class IconPreferenceScreen extends Preference
{
	private Drawable	m_Icon;
	private boolean		m_UseIcon;

	public IconPreferenceScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The drawable appears only if this layout has a view with id icon, because onBindView
		// skips a missing one.
		setLayoutResource(R.layout.icon_preference_screen);
		TypedArray LTypedArray = context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		this.m_Icon = LTypedArray.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		this.m_UseIcon = LTypedArray.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		LTypedArray.recycle();
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.icon_preference_screen);
		TypedArray LTypedArray = context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		this.m_Icon = LTypedArray.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		this.m_UseIcon = LTypedArray.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		LTypedArray.recycle();
	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
		ImageView LIcon = (ImageView) view.findViewById(R.id.icon);
		if (LIcon != null && this.m_Icon != null)
		{
			LIcon.setImageDrawable(this.m_Icon);
		}
		// With useIcon false the icon view is removed from the layout, even when a drawable was
		// supplied.
		if (LIcon != null && !this.m_UseIcon)
		{
			LIcon.setVisibility(View.GONE);
		}
	}
}
