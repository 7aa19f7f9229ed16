/*
 * Checkbox setting whose row adds an icon, an optional info button and an optional status line.
 * The constructors read the icon, useIcon (default true) and useInfo (default false) from XML
 * attributes. Each binding sets the icon, picks the info dialog's title and message from the key's
 * prefix, and shows the info button only when useInfo is set and both texts exist. Status text
 * given before the row exists is kept and applied when the row is created or bound.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Csettings;

public class IconCheckboxPreference extends CheckBoxPreference
{
	private Context		m_Context;
	private Drawable	m_Icon;
	private boolean		m_UseIcon;
	private boolean		m_UseInfo;
	private String		m_InfoMessage;
	private String		m_InfoTitle;
	private TextView	m_statusText;
	private String 		m_sStatusText		= null;

	public IconCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.m_Context = context;
		// The two-argument form uses the checkbox layout; the three-argument form below uses the
		// plain screen layout.
		setLayoutResource(R.layout.icon_preference_checkbox);
		TypedArray LTypedArray = context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		this.m_Icon = LTypedArray.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		this.m_UseIcon = LTypedArray.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		this.m_UseInfo = LTypedArray.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useInfo, false);
		// Returns the attribute array to the framework once its values have been read into fields.
		LTypedArray.recycle();
	}

	public IconCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.m_Context = context;
		setLayoutResource(R.layout.icon_preference_screen);
		TypedArray LTypedArray = context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_IconPreferenceScreen, 0, 0);
		this.m_Icon = LTypedArray.getDrawable(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_icon);
		this.m_UseIcon = LTypedArray.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useIcon, true);
		this.m_UseInfo = LTypedArray.getBoolean(R.styleable.com_ixsarix_uniphone_IconPreferenceScreen_useInfo, false);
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
		// Hiding takes priority over setting the icon: with useIcon false the view is gone even if
		// a drawable was given.
		if (LIcon != null && !this.m_UseIcon)
		{
			LIcon.setVisibility(View.GONE);
		}
		ImageView LInfoButton = (ImageView) view.findViewById(R.id.info_button);
		if (LInfoButton != null)
		{
			// Only these two key prefixes set info texts.
			if (this.getKey().startsWith("incoming_calls"))
			{
				this.m_InfoMessage = this.m_Context.getString(R.string.menu_more_incoming_calls_info, this.m_Context.getString(R.string.app_name));
				this.m_InfoTitle = this.m_Context.getString(R.string.menu_more_incoming_calls_title);
			}
			else if (this.getKey().startsWith("settings_sip_advanced_use_in_home_country"))
			{
				// The home country selection indexes in_set_home_country; with none stored yet (-1)
				// the first country is named.
				String sInSetHomeCountry = m_Context.getResources().getStringArray(R.array.in_set_home_country)[Math.max(0, Csettings.getHomeCountrySelection())];
				// The message takes both the app name and the country, while the title takes only
				// the country.
				this.m_InfoMessage = this.m_Context.getString(R.string.menu_more_subsettings_homecountry_info, this.m_Context.getString(R.string.app_name), sInSetHomeCountry);
				this.m_InfoTitle = this.m_Context.getString(R.string.menu_more_subsettings_homecountry_title, sInSetHomeCountry);
			}
			if (m_UseInfo && this.m_InfoMessage != null && this.m_InfoTitle != null)
			{
				// The dialog reads the fields when tapped, so it shows the texts from the latest
				// binding.
				LInfoButton.setClickable(true);
				
				LInfoButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View AView)
					{
						AlertDialog.Builder m_AlertDialogBuilder = new AlertDialog.Builder(m_Context);
						if (m_Icon != null)
						{
							m_AlertDialogBuilder.setIcon(m_Icon);
						}
						m_AlertDialogBuilder.setMessage(m_InfoMessage);
						m_AlertDialogBuilder.setTitle(m_InfoTitle);
						m_AlertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK only closes the dialog and changes no setting.
								dialog.dismiss();
							}
						});
						AlertDialog m_AlertDialog = m_AlertDialogBuilder.create();
						
						m_AlertDialog.show();
					}
				});
			}
			else
			{
				LInfoButton.setVisibility(View.GONE);
			}
		}
		m_statusText = (TextView)view.findViewById(R.id.icon_preference_checkbox_status);
		// Reapplies the cached status so that the bound row shows it.
		if(m_sStatusText != null)
		{
			m_statusText.setVisibility(View.VISIBLE);
			m_statusText.setText(m_sStatusText);
		}
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View LView = super.onCreateView(parent);

		// Keeps a reference so that later setStatusText calls can update the row directly.
		m_statusText = (TextView)LView.findViewById(R.id.icon_preference_checkbox_status);

		if(m_sStatusText != null)
		{
			m_statusText.setVisibility(View.VISIBLE);
			m_statusText.setText(m_sStatusText);
		}

		return LView;
	}

	public void setStatusText(String asStatusString)
	{
		// When there is no row yet, the text is only cached for onCreateView and onBindView to
		// show.
		if (m_statusText != null) 
		{
			m_statusText.setVisibility(View.VISIBLE);
			m_statusText.setText(asStatusString);
			m_sStatusText = asStatusString;
			m_statusText.invalidate();
		}
		else
		{
			m_sStatusText = asStatusString;
		}
	}

}
