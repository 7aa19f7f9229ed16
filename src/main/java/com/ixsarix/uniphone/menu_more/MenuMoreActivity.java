/*
 * Preference-based "more" menu: it loads entries from an XML preference resource, removes those
 * that FeatureManager flags or Csettings disallow, and routes clicks to service activation calls
 * or other activities. onCreate builds the list through initializeViews. onResume adds or removes
 * the home-country and 3G SIP entries as the settings change, registers a Wi-Fi state receiver and
 * refreshes titles and status text. onStart and onStop bracket the shared-preference listener and
 * the foreground flag. Preference changes and Wi-Fi broadcasts both refresh checkbox states and
 * home-country status text through populateMenuOptions and getStatusString.
 */
package com.ixsarix.uniphone.menu_more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UserPreferencesActivity;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.widgets.IconCheckboxPreference;

public class MenuMoreActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOG_TAG = "MenuMoreActivity";

    /**
     * The key constants must match keys in the preference resource; click handling compares them
     * with startsWith, so each acts as a key prefix.
     */
    private static final String KEY_ACTIVATE = "activate";
    private static final String KEY_EXIT = "exit";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_RINGTONE = "ringtone";
    private static final String KEY_APP_SETTINGS = "app_settings";
    private static final String KEY_SETTINGS = "settings_menu";
    private static final String KEY_SHARE = "share";
    private static final String KEY_INFO = "info";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_ROOT = "root";
    private static final String KEY_INCOMING_CALLS = "incoming_calls";
    
    /**
     * One listener instance is shared by every top-level entry and branches on the clicked key.
     */
    private Preference.OnPreferenceClickListener m_PreferenceClickListener;
    private SharedPreferences m_DefaultSharedPrefs;
    
    private WifiStateListener m_WifiStateListener;
    
    private PreferenceScreen m_PreferenceRoot;    
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        UniPhoneLog.i( LOG_TAG, "onCreate" );

        if (FeatureManager.isTabUi()) {
        	setContentView( R.layout.menu_more_activity_tabbed);
        } else {
        	setContentView( R.layout.menu_more_activity );
        }
        
        // initializeViews is also called from onResume after removeAll, so it must be able to
        // rebuild the whole list from scratch.
        initializeViews();	
 	}
    
    private void initializeViews() {
        // Load the preferences from an XML resource
        addPreferencesFromResource( R.layout.menu_more_preferences );
        
        // This instance is replaced in onResume before any registration; only the instance created
        // there is registered and later unregistered.
        if (FeatureManager.useInHomeCountry()) {
        	m_WifiStateListener = new WifiStateListener();
        }
        
        m_DefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        m_PreferenceRoot = (PreferenceScreen) findPreference(KEY_ROOT);

        m_PreferenceClickListener = createPreferenceClickListener();
        
        //Set click listeners
        for (int i = 0; i < m_PreferenceRoot.getPreferenceCount(); i++) {
        	m_PreferenceRoot.getPreference(i).setOnPreferenceClickListener(m_PreferenceClickListener);
        }
        
        // Pruning runs after the listeners are attached, so a removed entry simply disappears
        // along with its listener.
        prepareMenu();
    }

	@Override
	protected void onPause() {
		super.onPause();
		
        // Pairs with the registerReceiver in onResume under the same flag; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        if (FeatureManager.useInHomeCountry()) {
        	//Stop listening to wifi changes
            unregisterReceiver(m_WifiStateListener); 
        }
  	}

	@Override
	protected void onResume() {	
		super.onResume();
		// Only one branch of this chain runs per resume. If the home-country entry is removed, the
		// 3G check waits until the next resume. The last branch handles a setting that was
		// re-enabled by clearing the screen and running initializeViews again, which reloads the
		// XML and re-prunes through prepareMenu.
		if (m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country") != null
				&& !Csettings.isAllowOnLocal())	{
			m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country"));
		} else if (m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip") != null
				&& !Csettings.isAllowOnRadio()) {
			m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip"));
		} else if ((m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip") == null && Csettings.isAllowOnRadio())
				|| (m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country") == null && Csettings.isAllowOnLocal()
						&& FeatureManager.useInHomeCountry())) { // If allow on radio or local was reenabled - refresh the preference list
			m_PreferenceRoot.removeAll();
			initializeViews();
		}

        
        if (FeatureManager.useInHomeCountry()) {
            //Start listening to wifi changes
            UniPhoneLog.i(LOG_TAG, "Start listening to WiFi changes");
        	m_WifiStateListener = new WifiStateListener();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(m_WifiStateListener, filter);
            
            // The entry may be absent, for example when prepareMenu removed it because local use
            // is not allowed.
            if (m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country") != null) {
                boolean bLocationProviderEnabled = UniPhoneService.getInstance().getHomeCountryHandler().isNetworkProviderEnabled();

            	IconCheckboxPreference useInHomeCountryPreference = ((IconCheckboxPreference) m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country"));
            	
            	// getHomeCountrySelection() indexes in_set_home_country; with none stored yet (-1)
            	// the first country is named.
            	useInHomeCountryPreference.setTitle(String.format(
            					MenuMoreActivity.this.getString( R.string.menu_more_subsettings_homecountry_title ),
            					getResources().getStringArray( R.array.in_set_home_country )[Math.max(0, Csettings.getHomeCountrySelection())]
            	));
            	
            	// With the location network provider off, the entry is greyed out and its status
            	// text explains why; once the provider is enabled, the status text is cleared.
            	useInHomeCountryPreference.setEnabled(bLocationProviderEnabled);
            	
            	if (bLocationProviderEnabled) {
                	useInHomeCountryPreference.setStatusText(null);
            	} else {
                	useInHomeCountryPreference.setStatusText( MenuMoreActivity.this.getResources().getString( R.string.menu_more_subsettings_homecountry_disabled_summary ));
            	}
            }
        }

        // Runs after any rebuild above, so checkbox states are applied to the current entries.
        populateMenuOptions();
	}

    /**
     * Keys are matched by prefix and the three checks are independent, so an is_voip_login_enabled
     * change updates both the incoming-calls checkbox and its home-country status text. The
     * listener is only registered between onStart and onStop.
     */
    public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
        
        if (aKey.startsWith("is_voip_enabled")) {
          CheckBoxPreference activatePreference = (CheckBoxPreference) findPreference(KEY_ACTIVATE);

          if (activatePreference != null) {
        	  activatePreference.setChecked(Csettings.isVoipEnabled());
          }
        }
        

        if (aKey.startsWith("is_voip_login_enabled")) {
            CheckBoxPreference incomingCallsPreference = (CheckBoxPreference) findPreference(KEY_INCOMING_CALLS);

            if (incomingCallsPreference != null) {
            	incomingCallsPreference.setChecked(Csettings.isVoipLoginEnabled());
            }
          }
        
        if (FeatureManager.useInHomeCountry() && (aKey.startsWith("key_home_country_status") || aKey.startsWith("voip_is_ready") || aKey.startsWith("is_voip_login_enabled"))) {
        	UniPhoneLog.i(LOG_TAG,"Preference changed: "  + aKey);
            
            int HomeCountryStatus = Csettings.getHomeCountryStatus();
            IconCheckboxPreference incomingCallsPreference = (IconCheckboxPreference) findPreference(KEY_INCOMING_CALLS);

            if (incomingCallsPreference != null) {
            	String statusString = getStatusString(HomeCountryStatus);
            	incomingCallsPreference.setStatusText(statusString);
            }
        }
        
    }

	/**
	 * The home-country status number indexes the success array when VoIP is ready and the fail
	 * array otherwise, so it must lie within both arrays. Success strings are formatted with the
	 * app name; fail strings get the app name and the selected home country's name.
	 */
	private String getStatusString(int HomeCountryStatus) {
		UniPhoneLog.i(LOG_TAG, "Current row:" + HomeCountryStatus + " voipPhoneReady:" + Csettings.getVoipIsReady());
		
		String statusString;
		if (Csettings.getVoipIsReady()) {
			statusString = String.format(getResources().getStringArray(R.array.home_country_registration_success)[HomeCountryStatus], getString(R.string.app_name));
		} else {
			statusString = String.format(getResources().getStringArray(R.array.home_country_registration_fail)[HomeCountryStatus],  getString(R.string.app_name), getResources().getStringArray(R.array.in_set_home_country)[Math.max(0, Csettings.getHomeCountrySelection())]);
		}
		return statusString;
	}
    
    /**
     * Which checkbox is updated follows isCallingWithoutRegistrationEnabled, mirroring
     * prepareMenu, which removed the other one. Called on every resume and on every Wi-Fi
     * broadcast.
     */
    private void populateMenuOptions() {
    	if (FeatureManager.isCallingWithoutRegistrationEnabled()) {
    		IconCheckboxPreference incomingCallsPreference = (IconCheckboxPreference) findPreference(KEY_INCOMING_CALLS);

            if (incomingCallsPreference != null) {
            	incomingCallsPreference.setChecked(Csettings.isVoipLoginEnabled());
            	
    			if (FeatureManager.useInHomeCountry()) {
    				
    				String statusString = getStatusString(Csettings.getHomeCountryStatus());
    				incomingCallsPreference.setStatusText(statusString);
    			}
            }
    	} else {
	        CheckBoxPreference activatePreference = (CheckBoxPreference) findPreference(KEY_ACTIVATE);
	
	        if (activatePreference != null) {
	        	activatePreference.setChecked(Csettings.isVoipEnabled());
	        }
    	}
    }
    
    
    /**
     * Each entry stays only when its feature flag or setting allows it; activate and incoming
     * calls exclude each other depending on isCallingWithoutRegistrationEnabled.
     */
    private void prepareMenu() {
    	if (FeatureManager.isCallingWithoutRegistrationEnabled()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_ACTIVATE));
    	} else {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_INCOMING_CALLS));
    	}
    	
    	if (!FeatureManager.isInviteFriendsEnabled()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_SHARE));
    	}
    	if (FeatureManager.isConfigureWizard() || FeatureManager.isProvisioningWizard()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_APP_SETTINGS));
    	}
    	if (!FeatureManager.isConfigureWizard()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_ACCOUNT));
    	}    	
    	if (!FeatureManager.isExitEnabled()) {
    	    m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_EXIT));
    	}
    	if (!FeatureManager.isDebugMenu()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_DEBUG));
    	}
    	// Same conditions that onResume later re-checks, so entries removed here can come back
    	// there once Csettings allows them again.
    	if (!FeatureManager.useInHomeCountry() || !Csettings.isAllowOnLocal()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_use_in_home_country"));
    	}
    	if (!Csettings.isAllowOnRadio()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip"));
    	}
    	
    	// Drops the settings submenu entry when MenuMoreSettingsActivity reports it has nothing to
    	// show.
    	if (MenuMoreSettingsActivity.isSettingsMenuEmpty()) {
    		m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference(KEY_SETTINGS));        
    	}   	

    }
	
    private Preference.OnPreferenceClickListener createPreferenceClickListener() {
	      return new Preference.OnPreferenceClickListener() {	    	  
	          
	            // Activate and incoming calls both toggle through
	            // activationEnabled/activationDisabled, but each reads a different setting to
	            // decide the direction. Keys that match no prefix, such as the SIP setting
	            // entries, take no action here. The listener returns true in every case.
	            public boolean onPreferenceClick(Preference preference) {
	            	UniPhoneLog.i(LOG_TAG , "onPreferenceClick " + preference.getTitle());

	            	if (preference.getKey().startsWith(KEY_ACTIVATE)) {
	            		if (Csettings.isVoipEnabled()) { //Disable activation
	            			UniPhoneService.getInstance().activationDisabled();
	            		} else {
	            			UniPhoneService.getInstance().activationEnabled();
	            		}
	            	} else if (preference.getKey().startsWith(KEY_INCOMING_CALLS)) {
	            		if (Csettings.isVoipLoginEnabled()) { //Disable activation
	            			UniPhoneService.getInstance().activationDisabled();
	            		} else {
	            			UniPhoneService.getInstance().activationEnabled();
	            		}
                    } else if (preference.getKey().startsWith(KEY_EXIT)) {
                    	// Stops the service, then sets CloseGUI on the instance that getInstance
                    	// still returns, and finishes this screen.
                    	Intent service = new Intent( MenuMoreActivity.this, UniPhoneService.class );
                    	stopService(service);
                    	UniPhoneService.getInstance().CloseGUI = true;
                    	finish();
	            	} else if (preference.getKey().startsWith(KEY_ACCOUNT)) {
	            		Intent intent = new Intent(MenuMoreActivity.this,ConfigurationWizardActivity.class);
	                 	// The "reinitialize" extra starts the configuration wizard over for an
	                 	// existing account.
	                 	intent.putExtra("reinitialize",true);
	                 	startActivity(intent);
	            	} else if (preference.getKey().startsWith(KEY_APP_SETTINGS)) {
	            		Intent configPreferencesIntent = new Intent();
	            		configPreferencesIntent.setClass(getApplicationContext(), UserPreferencesActivity.class);
	            		startActivityForResult(configPreferencesIntent, 1);
	            	} else if (preference.getKey().startsWith(KEY_RINGTONE)) {
	            	    	Intent intent = new Intent(MenuMoreActivity.this,MenuMoreRingtoneActivity.class);
	            	    	startActivity(intent);
	            	} else if (preference.getKey().startsWith(KEY_SETTINGS)) {
	            	    	Intent intent = new Intent(MenuMoreActivity.this,MenuMoreSettingsActivity.class);
	            	    	startActivity(intent);
                    } else if (preference.getKey().startsWith(KEY_SHARE)) {
                            Intent intent = new Intent(MenuMoreActivity.this,MenuMoreShareActivity.class);
                            startActivity(intent);
                    } else if (preference.getKey().startsWith(KEY_INFO)) {
                            Intent intent = new Intent(MenuMoreActivity.this,MenuMoreInfoActivity.class);
                            startActivity(intent);
                    } else if (preference.getKey().startsWith(KEY_DEBUG)) {
                    	Intent intent = new Intent(MenuMoreActivity.this,MenuMoreDebugActivity.class);
                        startActivity(intent);
                    }
	            	return true;
	            }	            
	        };
    }

    @Override
    protected void onStart() {
        // Registration here is paired with unregistration in onStop, so preference callbacks only
        // reach a started activity.
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_ACTIVITY, true);
        m_DefaultSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        super.onStart();
    }

    /**
     * Cleanup any remaining listeners.
     */
    @Override
    protected void onStop() {
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_ACTIVITY, false);
        m_DefaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
    
       
    /**
     * Any Wi-Fi STATE_CHANGE broadcast re-syncs the menu; the intent contents are not inspected.
     */
    private class WifiStateListener extends BroadcastReceiver
    {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                        UniPhoneLog.i(LOG_TAG, "Received wifi connection change");
                        
                        populateMenuOptions();
                        
            }

    }
}
