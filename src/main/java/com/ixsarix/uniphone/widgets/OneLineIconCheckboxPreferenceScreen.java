/*
 * Checkbox preference drawn with a one-line layout that can show an icon and an info button. Both
 * constructors read the icon, useIcon (default true) and useInfo (default false) from XML. At bind
 * time the icon is set or hidden. The info button opens a dialog only for preferences whose key
 * carries a known prefix, because only that case supplies a title and message; for all others it
 * is hidden.
 */
package com.ixsarix.uniphone.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixsarix.uniphone.R;

public class OneLineIconCheckboxPreferenceScreen extends CheckBoxPreference
{
	private Drawable m_Icon;
	private boolean m_UseIcon;
	/**
	 * Even when true, the info button shows only if title and message were filled in during bind.
	 */
	private boolean m_UseInfo;
	private Context m_Context;
	private String m_InfoTitle;
	private String m_InfoMessage;

	public OneLineIconCheckboxPreferenceScreen(Context aContext, AttributeSet aAttrs, int aDefStyle)
	{
		super(aContext, aAttrs, aDefStyle);
		m_Context = aContext;
		setLayoutResource(R.layout.oneline_icon_checkbox_preference_screen);

		TypedArray styleAttributes = aContext.obtainStyledAttributes(aAttrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		m_Icon = styleAttributes.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		m_UseIcon = styleAttributes.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		m_UseInfo = styleAttributes.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useInfo, false);
		styleAttributes.recycle();

	}

	public OneLineIconCheckboxPreferenceScreen(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);
		m_Context = aContext;
		setLayoutResource(R.layout.oneline_icon_checkbox_preference_screen);

		TypedArray styleAttributes = aContext.obtainStyledAttributes(aAttrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		m_Icon = styleAttributes.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		m_UseIcon = styleAttributes.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		m_UseInfo = styleAttributes.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useInfo, false);
		styleAttributes.recycle();
	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		// Without an icon attribute the layout's own image stays.
		if (imageView != null && m_Icon != null)
		{
			imageView.setImageDrawable(m_Icon);
		}
		if (imageView != null && !m_UseIcon)
		{
			imageView.setVisibility(View.GONE);
		}

		final ImageView infoButton = (ImageView) view.findViewById(R.id.info_button);
		if (infoButton != null)
		{
			// Only this key prefix gets info text; the message is formatted with the app name as
			// its argument. Once set, the fields stay filled across later binds.
			if (getKey().startsWith("settings_sip_advanced_allow_3g_sip"))
			{
				m_InfoMessage = m_Context.getString(R.string.menu_more_subsettings_allow_on_radio_info, m_Context
						.getString(R.string.app_name));
				m_InfoTitle = m_Context.getString(R.string.menu_more_subsettings_allow_on_radio_title);
			}

			if (m_UseInfo && m_InfoMessage != null && m_InfoTitle != null)
			{
				infoButton.setClickable(true);
				// The dialog is built on every click, using the preference icon when one exists
				// and a single OK button that just dismisses it.
				infoButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View aView)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
						if (m_Icon != null)
						{
							builder.setIcon(m_Icon);
						}

						builder.setMessage(m_InfoMessage);
						builder.setTitle(m_InfoTitle);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
			else
			{
				// Hidden when useInfo is off or no text was set, so most preferences show no info
				// button.
				infoButton.setVisibility(View.GONE);
			}

		}
	}
}
