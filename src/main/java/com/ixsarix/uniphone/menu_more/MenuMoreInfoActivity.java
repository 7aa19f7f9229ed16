/*
 * Shows an info menu whose entries open help pages or an about screen. onCreate inflates the
 * preference tree and attaches one shared listener to each top-level preference. The listener
 * picks a target by key prefix. Four prefixes open HelpActivity with an extra naming the internal
 * page to load. The about entry opens one of two about activities depending on a FeatureManager
 * flag. onStart and onStop report the screen's visibility to VisibilityHandler.
 */
package com.ixsarix.uniphone.menu_more;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HelpActivity;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.about.AboutActivity;
import com.ixsarix.uniphone.about.AboutActivityT2;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class MenuMoreInfoActivity extends PreferenceActivity {
	private static final String LOG_TAG = "MenuMoreActivity";
	
	private Preference.OnPreferenceClickListener m_PreferenceClickListener;
	private PreferenceScreen m_PreferenceRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UniPhoneLog.i(LOG_TAG, "onCreate");
		
        addPreferencesFromResource(R.layout.menu_more_info);
        setContentView(R.layout.menu_more_activity);
        
        // Root of menu_more_info; only its direct children get the listener.
        m_PreferenceRoot = (PreferenceScreen)findPreference("root");
        
        m_PreferenceClickListener = createPreferenceClickListener();
        
        for(int i = 0; i < m_PreferenceRoot.getPreferenceCount(); i++){
        		m_PreferenceRoot.getPreference(i).setOnPreferenceClickListener(m_PreferenceClickListener);
        }
	}
	
	private Preference.OnPreferenceClickListener createPreferenceClickListener(){
		return new Preference.OnPreferenceClickListener() {	@Override
			public boolean onPreferenceClick(Preference preference) {
				UniPhoneLog.i(LOG_TAG, "onPreferenceClick " + preference.getTitle());
				Intent intent;
				
				// Prefix checks run in order; a key that starts with none of them does nothing and
				// is still reported as handled.
				if(preference.getKey().startsWith("help")){
					intent = new Intent(MenuMoreInfoActivity.this, HelpActivity.class);
					// The four help branches differ only in the page code put under the
					// "internalwebpage" extra, which HelpActivity reads to choose its page.
					intent.putExtra("internalwebpage", HelpActivity.InternalWebPage.HELP.getCode());
					startActivity(intent);
				}else if(preference.getKey().startsWith("faq")){
					intent = new Intent(MenuMoreInfoActivity.this, HelpActivity.class);
					intent.putExtra("internalwebpage", HelpActivity.InternalWebPage.FAQ.getCode());
					startActivity(intent);
				}else if(preference.getKey().startsWith("feedback")){
					intent = new Intent(MenuMoreInfoActivity.this, HelpActivity.class);
					intent.putExtra("internalwebpage", HelpActivity.InternalWebPage.FEEDBACK.getCode());
					startActivity(intent);
				}else if(preference.getKey().startsWith("terms")){
					intent = new Intent(MenuMoreInfoActivity.this, HelpActivity.class);
					intent.putExtra("internalwebpage", HelpActivity.InternalWebPage.TERMS.getCode());
					startActivity(intent);
				}else if(preference.getKey().startsWith("about")){
					// When FeatureManager's customization flag is set, AboutActivityT2 opens
					// instead of AboutActivity.
					if (FeatureManager.isTele2Customized()) {
						intent = new Intent(MenuMoreInfoActivity.this, AboutActivityT2.class);
						startActivity(intent);
					}else {
						intent = new Intent(MenuMoreInfoActivity.this, AboutActivity.class);
						startActivity(intent);
					}
				}
		         
				return true;
			}
		};
	}
	
	@Override
	protected void onStart() {	
		// focus flag of this screen
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_INFO_ACTIVITY, true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_INFO_ACTIVITY, false);
		super.onStop();
	}
	
}
