/*
 * Status icon for the header. It shows the ok or offline drawable only when calling without
 * registration is enabled and VoIP login is on, and it is invisible otherwise. It recomputes on
 * creation and whenever either of two shared-preference keys changes. If the service is not ready
 * yet, it retries every 100 ms until it is.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;

public class StatusWidget extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener
{

	private final static String LOG_TAG = "StatusWidget";
	private final Drawable m_drawable_status_ok;
	private final Drawable m_drawable_status_offline;


	public StatusWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		m_drawable_status_ok = getResources().getDrawable(R.drawable.header_status_ok);
		m_drawable_status_offline = getResources().getDrawable(R.drawable.header_status_offline);

		// In the layout editor neither the preferences nor the service are used.
		if (!isInEditMode())
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			sp.registerOnSharedPreferenceChangeListener(this);

			updatePicture();
		}


	}
	public StatusWidget(Context context)
	{
		// Delegates through the two-argument constructor to the three-argument one with defStyle
		// 0.
		this(context, null);
	}


	public StatusWidget(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Only these two keys affect the icon; other preference changes are ignored.
		if ("is_voip_login_enabled".equals(key) || "voip_is_ready".equals(key))
		{
			updatePicture();
		}
	}
	
	private void updatePicture() {
		// Retry until the service is ready
		if (!UniPhoneService.isReady()) {
			// Re-posts itself on this view every 100 ms for as long as the service reports not
			// ready; nothing here stops the loop early.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					updatePicture();
				}
			}, 100);
			return;
		}
		if (FeatureManager.isCallingWithoutRegistrationEnabled() && Csettings.isVoipLoginEnabled()) {
			setVisibility(View.VISIBLE);
			// isVoipPhoneReady picks between the ok and offline drawables.
			setImageDrawable(Cphone.isVoipPhoneReady() ? m_drawable_status_ok : m_drawable_status_offline);
			UniPhoneLog.d(LOG_TAG, "updatePicture VIS " + Cphone.isVoipPhoneReady());
		} else {
			setVisibility(View.INVISIBLE);
			UniPhoneLog.d(LOG_TAG, "updatePicture INVIS");
		}
		// postInvalidate queues a redraw.
		postInvalidate();
	}

    
}
