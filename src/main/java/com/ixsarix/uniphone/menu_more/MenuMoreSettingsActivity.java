/*
 * Shows a settings menu whose call-intercept toggle is removed when FeatureManager reports call
 * intercept disabled. The click listener only logs the key and, for that toggle, the current value
 * read from Csettings, returning true in every case. isSettingsMenuEmpty lets callers check,
 * without creating the screen, whether that toggle would remain.
 */
package com.ixsarix.uniphone.menu_more;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class MenuMoreSettingsActivity extends PreferenceActivity {
	private static final String LOG_TAG = "MenuMoreActivity";
	private Preference.OnPreferenceClickListener m_PreferenceClickListener;
	private PreferenceScreen m_PreferenceRoot;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UniPhoneLog.i(LOG_TAG, "onCreate");
		addPreferencesFromResource(R.layout.menu_more_settings);
		setContentView(R.layout.menu_more_activity);
		
		m_PreferenceRoot = (PreferenceScreen)findPreference("root");
		
		prepareMenu();
		
		m_PreferenceClickListener = createPreferenceClickListener();
		
		for(int i = 0; i < m_PreferenceRoot.getPreferenceCount(); i++){
        	m_PreferenceRoot.getPreference(i).setOnPreferenceClickListener(
        			m_PreferenceClickListener);
		}
	}
	
	private Preference.OnPreferenceClickListener createPreferenceClickListener(){
		return new Preference.OnPreferenceClickListener() {	@Override
			public boolean onPreferenceClick(Preference preference) {
				UniPhoneLog.i(LOG_TAG, "onPreferenceClick " + preference.getKey());
				if (preference.getKey().startsWith("is_intercept_enabled"))
				{
					// Only logs the value; this listener changes nothing.
					UniPhoneLog.i(LOG_TAG, "" + Csettings.isInterceptEnabled());
					
				}
				return true;
			}
		};
	}
	
	/**
	 * Starts true and ANDs in one condition per feature, so it is true exactly when call intercept
	 * is off, the same test prepareMenu uses to remove that entry.
	 */
	public static boolean isSettingsMenuEmpty(){
		boolean bReturn = true;
	
		bReturn &= !FeatureManager.isCallInterceptEnabled();
		
		return bReturn;
	}
	
	@Override
	protected void onStart() {
		// focus flag of this screen
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SETTINGS_ACTIVITY, true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SETTINGS_ACTIVITY, false);
		super.onStop();
	}
	
	private void prepareMenu(){
		// Runs before the listener loop in onCreate, so the removed entry is never wired.
		if (!FeatureManager.isCallInterceptEnabled()) {
			m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("is_intercept_enabled"));
		}
	}
}
