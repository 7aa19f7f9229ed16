/*
 * Runs the app's top-level screen as a tab container, where each tab launches its own activity,
 * and links that screen to the long-running UniPhoneService. onCreate builds the tabs, starts the
 * service and binds to it. Once the binding connects, the activity registers itself with the
 * service, takes the service's communication manager and runs updateGUIstate, which also runs on
 * every resume. updateGUIstate picks at most one follow-up screen or dialog, in a fixed priority
 * order, and the screens it launches report back through onActivityResult, where an exit result
 * stops the service. A blank overlay can cover the screen and swallow key presses.
 */
package com.ixsarix.uniphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixsarix.uniphone.activation.RpnActivationActivity;
import com.ixsarix.uniphone.calllog.CallLogActivity;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.menu_more.MenuMoreActivity;
import com.ixsarix.uniphone.phone.PhoneViewActivity;
import com.ixsarix.uniphone.phone.contacts.ContactBookActivity;
import com.ixsarix.uniphone.rcs.BuddyList;
import com.ixsarix.uniphone.wizard.provisioning.ProvisioningWizard;
import com.ixsarix.uniphone.wizard.provisioning.VersionToLowActivity;
import com.ixsarix.uniphone.wizard.provisioning.WizardActivity;
import com.ixsarix.uniphone.wizard.provisioning.WizardLogic;
import com.ixsarix.uniphone.wrappers.Cbuddy;

public class UniPhoneTabActivity extends TabActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
	 * stay distinct from each other.
	 */
	private static final int WELCOME_ACTIVITY_RESULT = 1;
	private static final int WIZARD_ACTIVITY_RESULT = 2;
    private static final int VERSION_TO_LOW_ACTIVITY_RESULT = 3;	
	/**
	 * Tab indices follow the order in which onCreate adds tabs, so they only hold in the tab UI.
	 * The buddy index 4 exists only when RCS is enabled.
	 */
	public static final int CALL_LOG_TAB_POSITION = 0;
	public static final int PHONE_VIEW_TAB_POSITION = 2;
	public static final int BUDDY_LIST_TAB_POSITION = 4;
	private static final String RCS_VIEW_TAB_NAME = "Rcs";
	private static final String LOG_TAG = "UniPhoneTabActivity";

	/**
	 * Both service references are null until the binding connects and again after it disconnects,
	 * so every use checks m_UniPhoneService first.
	 */
	private ActivityComunicationManager m_ActivityCommunicationManager = null;
	private int m_nCurrentTabPosition = PHONE_VIEW_TAB_POSITION;
	private TabHost m_TabHost = null;
	private UniPhoneService m_UniPhoneService = null;

	/**
	 * The value only changes in setTabPosition, onCreate, initializeBuddyListTab and onPause, so
	 * between pauses it can lag behind a tab the user tapped.
	 */
	public int getCurrentTabPosition() {	    
		return m_nCurrentTabPosition;
	}

	/**
	 * Does nothing unless the tab UI is on. GONE also removes the widget's space from the layout,
	 * unlike INVISIBLE.
	 */
	public void hideTabWidget(boolean baHide) {
			if (FeatureManager.isTabUi()){
			getTabWidget().setVisibility(baHide ? View.GONE : View.VISIBLE);
			}
	}

	/**
	 * The field is stored before the switch, so getCurrentTabPosition reports the new tab at once.
	 */
	public void setTabPosition(int naTabPosition) {
		m_nCurrentTabPosition = naTabPosition;
		m_TabHost.setCurrentTab(naTabPosition);	
        UniPhoneLog.d(LOG_TAG, "set tab Position " + naTabPosition);
	}

	public void showPhoneViewActivityTab() {
		setTabPosition(PHONE_VIEW_TAB_POSITION);
	}


	/**
	 * Wizard results that are OK or CANCELED return early, so they never reach the superclass. All
	 * other results, including unknown request codes, fall through to super.onActivityResult.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case WELCOME_ACTIVITY_RESULT: {
	        // The screen closes only on a cancel that came back with an intent. A bare cancel with
	        // null data leaves the tabs open.
	        if (resultCode == Activity.RESULT_CANCELED) { 
	            if (data != null) {
	                finish();
	            }
	        }
	        break;
	    }
	    case WIZARD_ACTIVITY_RESULT: {
	        if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) 
	        { 
	    		// Among the results that are neither OK nor CANCELED, only RESULT_EXIT_APP ends
	    		// the app; the rest are only passed on.
	    		if (resultCode == WizardActivity.RESULT_EXIT_APP ) {
			    	appExit() ;
	        	}  
	    		break;
	        }
	        // OK and CANCELED are handled here without passing them on
	        return;
	    }
	    case VERSION_TO_LOW_ACTIVITY_RESULT: {
	        // Any other result leaves the screen open, and the next onResume runs the version
	        // check again, so the screen returns while the version still fails.
	        if (resultCode == WizardActivity.RESULT_EXIT_APP ) {
	        	appExit() ;
	        }	
	        break;
	    }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the service's CloseGUI flag before stopping it. updateGUIstate finishes any tab screen
	 * that sees the flag and clears it.
	 */
	private void appExit() {
        UniPhoneService.getInstance().CloseGUI = true;
        
    	Intent stopUniPhoneServiceIntent = new Intent(UniPhoneTabActivity.this, UniPhoneService.class);
    	stopService(stopUniPhoneServiceIntent);        	
    	finish();
	}

	private ServiceConnection m_Connection = new ServiceConnection(){

		// The binder is ignored; the running service is reached through its singleton.
		// updateGUIstate runs here because an onResume that came before the connection found
		// m_UniPhoneService null and did nothing.
		public void onServiceConnected(ComponentName aClassName, IBinder aService) {
			m_UniPhoneService = UniPhoneService.getInstance();
			m_UniPhoneService.registerTabsView(UniPhoneTabActivity.this);
			m_ActivityCommunicationManager = m_UniPhoneService.getActivityCommunicationManager();
			m_UniPhoneService.verifyVoip();
			updateGUIstate();
		}

		// Clearing both references makes updateGUIstate and the invite handling in onNewIntent
		// skip their work until the service reconnects.
		public void onServiceDisconnected(ComponentName aClassName) {
			m_UniPhoneService = null;
			m_ActivityCommunicationManager = null;
		}
	};

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		
		// Must come before any FeatureManager query, and the layout and tab choices below depend
		// on those queries.
		FeatureManager.initialize(this);

		UniPhoneLog.d("UniPhoneTabActivity", "UniPhoneTabActivity onCreate");

		// Hide the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (FeatureManager.isTabUi()) {
			setContentView(R.layout.uniphone_tabview_activity);
		} else {
			setContentView(R.layout.uniphone_tabview_activity);
		}		
					
		// Restored by onPause/onResume across pauses; a fresh create starts on the phone tab
		// unless the intent asks for the call log.
		this.m_nCurrentTabPosition = PHONE_VIEW_TAB_POSITION;
		m_TabHost = getTabHost();

		// Navigation bar only shown in Tab UI
		if (FeatureManager.isTabUi()) {
			// Insertion order sets the indices: call log 0, contacts 1, phone 2, more 3, buddies 4 (RCS).
			addTab(getResources().getString(R.string.tab_calllog),R.drawable.tab_calllog, CallLogActivity.class);
			addTab(getResources().getString(R.string.tab_contacts), R.drawable.tab_contacts, ContactBookActivity.class);
			addTab(getResources().getString(R.string.tab_phone),R.drawable.tab_keypad, PhoneViewActivity.class);
			addTab(getResources().getString(R.string.tab_more),R.drawable.tab_more, MenuMoreActivity.class);
			// Added after the four fixed tabs, so the buddy tab takes index 4.
			if (FeatureManager.isRcsEnabled())
				initializeBuddyListTab();
			
		    // Bundle.getInt yields 0 for a missing key, so only a positive LaunchCallLog picks the
		    // call log. Because this runs after initializeBuddyListTab, a call-log request wins
		    // over a pending invite: with both present the start tab is 0.
		    Bundle bundle = this.getIntent().getExtras();
		    if (bundle != null)
		    {
		    	int i = bundle.getInt("LaunchCallLog");
			    if (i > 0) 
			    	m_nCurrentTabPosition = CALL_LOG_TAB_POSITION;
		    }
		}
		else
		{
			// In this mode Phone is the only tab, at index 0.
			addTab("Phone",R.drawable.tab_keypad, PhoneViewActivity.class);
			hideTabWidget(true);

		}
		
		// start service
		startServices();
		// Started first so the service outlives the binding. The binding goes through the
		// application context, which is why onDestroy must unbind through getApplication() as
		// well.
		Intent bindServiceIntent = new Intent(this, UniPhoneService.class);
		this.getApplication().bindService(bindServiceIntent, m_Connection, BIND_AUTO_CREATE);
		
		// Applied only after every tab exists, so the chosen index can refer to any of them.
		m_TabHost.setCurrentTab(m_nCurrentTabPosition);
	}

	@Override
	protected void onDestroy() {	
		// Passing null means the service no longer points at this activity once it is destroyed.
		if (m_UniPhoneService != null) {
			m_UniPhoneService.registerTabsView(null);
		}	
		getApplication().unbindService(m_Connection);
		
		super.onDestroy();
	}

	// called if activity is 'reopened' from background
	@Override
	protected void onNewIntent(Intent intent) {
		
		if (FeatureManager.isTabUi()){
	        Cbuddy buddy = intent.getParcelableExtra( "ShowAcceptInviteDialog" );
	        if (buddy != null) {
				// An invite that arrives before the service connects is dropped, and the tab does
				// not change.
				if (m_UniPhoneService != null) {  //only show this dialog if the service is connected
		    		this.m_TabHost.setCurrentTab(BUDDY_LIST_TAB_POSITION);
					m_ActivityCommunicationManager.showAcceptInviteDialogInBuddyList(buddy);
				}
	        }
	        else {
			    // getIntExtra returns 0 when the extra is absent, so the tab stays as it is. These
			    // switches do not update m_nCurrentTabPosition; onPause reads the tab back.
			    int i = intent.getIntExtra("LaunchCallLog", 0);
			    if (i > 0) 
			    	m_TabHost.setCurrentTab(CALL_LOG_TAB_POSITION);
	        }
		}
		
		
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Reads the actual tab, so it also captures taps that never went through setTabPosition.
		m_nCurrentTabPosition = m_TabHost.getCurrentTab();
		// Remember layout, if we come back
	}
	
	public void showStartInformUseInHomeCountry() {

		// showDialog builds the dialog through onCreateDialog on first use and reuses it
		// afterwards, so the country name is fixed the first time the dialog appears.
		if (FeatureManager.useInHomeCountry() && !Csettings.isLocalEnabled()) {
			UniPhoneLog.i("UniPhoneTabActivity", "showStartInformUseInHomeCountry - showDialog");
			showDialog(sm_nUSE_IN_HOME_COUNTRY_DIALOG);
		}
	}
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int sm_nUSE_IN_HOME_COUNTRY_DIALOG = 4711;
	private static final int sm_nNETWORK_PROVIDER_NOT_ENABLED_DIALOG = 4712;
	

	@Override
	protected Dialog onCreateDialog(int id) {
		UniPhoneLog.i("UniPhoneTabActivity", "onCreateDialog" + id);
		Dialog a_retVal = null;
		switch (id) {
		// Math.max clamps a negative selection, such as -1, to the first array entry, so the array
		// index is never negative.
		case sm_nUSE_IN_HOME_COUNTRY_DIALOG:
			// Tells, as the setting's own info does, what turning on use in the home country does.
			String sHomeCountry = getResources().getStringArray(R.array.in_set_home_country)[Math.max(0, Csettings.getHomeCountrySelection())];
			a_retVal = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.menu_more_subsettings_homecountry_title, sHomeCountry))
					.setMessage(getString(R.string.menu_more_subsettings_homecountry_info, getString(R.string.app_name), sHomeCountry))
					.setPositiveButton(android.R.string.ok, null)
					.create();
			break;
		case sm_nNETWORK_PROVIDER_NOT_ENABLED_DIALOG:
			// Requested from updateGUIstate while the service is connected. A restore after the
			// screen is recreated comes before the service connects, so the running service is
			// reached through its instance; without one, no dialog.
			if (UniPhoneService.getInstance() != null) {
				a_retVal = UniPhoneService.getInstance().getHomeCountryHandler()
						.createNetworkProviderNotEnabledDialog(this);
			}
			break;
		// Ids not handled here go to the superclass.
		default:
			a_retVal = super.onCreateDialog(id);
			break;
		}
		// Can be null for the network provider dialog when no service instance exists.
		return a_retVal;
	}	

	@Override
	protected void onResume() {
		UniPhoneLog.i("UniPhoneTabActivity", "On Resume (TabActivity");	
		// Runs before super.onResume. It does nothing until the service is bound, which is why the
		// connection callback runs it again.
		updateGUIstate();
		super.onResume();
	}
	
	/**
	 * The else-if chain takes at most one action per call. For example, with the provisioning
	 * wizard on and empty SIP settings, the wizard opens with REGISTER_ACTION, and the version
	 * check is not reached on that pass.
	 */
	private void updateGUIstate() {
		if (m_UniPhoneService != null) {			
			if ( UniPhoneService.getInstance().CloseGUI){
				// The flag is cleared before finishing, so the next tab screen that connects
				// starts normally.
				UniPhoneService.getInstance().CloseGUI = false;
		        finish();
			}
			else if (m_UniPhoneService.isRpnValidating()) {
				Intent intent = new Intent(UniPhoneTabActivity.this, RpnActivationActivity.class);	    		
	    		startActivity(intent);
			}
			else if (FeatureManager.isProvisioningWizard() && UniPhoneService.getInstance().getWizard().isRunning()) {
				Intent aIntent = new Intent(this, WizardActivity.class);
				// This runs on every resume and connect, so SINGLE_TOP reuses a wizard that is
				// already on top instead of stacking a second one.
				aIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(aIntent,
										WIZARD_ACTIVITY_RESULT);

			}
			else if (FeatureManager.isProvisioningWizard() && Csettings.isSipSettingsEmpty()) {
				// if empty settings, start wizard
				Intent aIntent = new Intent(this, WizardActivity.class);
				aIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				aIntent.putExtra("ACTION", WizardLogic.REGISTER_ACTION);
				startActivityForResult(aIntent, WIZARD_ACTIVITY_RESULT);
			}  
			else if (FeatureManager.isConfigureWizard() && 
					(ConfigurationWizardActivity.getCurrentWizardStep() != WizardHandler.WizardStep.WIZARD_COMPLETED_STEP) 
					&& (ConfigurationWizardActivity.getCurrentWizardTestState() != WizardHandler.WizardTestState.PERFORMING_TESTCALL)) {
				// Opens unless the wizard is completed or a test call is in progress. Its result
				// comes back under WELCOME_ACTIVITY_RESULT.
				Intent a_Intent = new Intent(this, ConfigurationWizardActivity.class);
				startActivityForResult(a_Intent, WELCOME_ACTIVITY_RESULT);
			}  			
			else if (FeatureManager.isProvisioningWizard() && !Csettings.isForcedAppVersion()) {
				// Runs only when the app version is not forced. The version screen opens when the
				// provisioned version reads "unkown" or when currentVersionGreater returns false
				// for the pair.
				UniPhoneLog.i(LOG_TAG, "Current version: " + BuildInfoUtils.getAppVersion()  + "\t Provisioned version: " + Csettings.getProvisionedAppVersion());
				// Current version should be greater than provisioned version
				if (Csettings.getProvisionedAppVersion().equals("unkown") || 
					!ProvisioningWizard.currentVersionGreater(BuildInfoUtils.getAppVersion(), Csettings.getProvisionedAppVersion())) {
					Intent a_Intent = new Intent(this, VersionToLowActivity.class);
					startActivityForResult(a_Intent, VERSION_TO_LOW_ACTIVITY_RESULT);
				}
			}
			else
			{
				// Only reached when none of the branches above applied. The handler is checked for
				// null before it is asked anything.
				if (FeatureManager.useInHomeCountry() && m_UniPhoneService.getHomeCountryHandler() != null && m_UniPhoneService.getHomeCountryHandler().showNetworkProviderNotEnabledDialog()) {
					UniPhoneLog.i("UniPhoneTabActivity", "Networkprovider not enabled");
					this.showDialog(UniPhoneTabActivity.sm_nNETWORK_PROVIDER_NOT_ENABLED_DIALOG);
				}
					
			}
		}
	}

	/**
	 * Copies an invite buddy from the launching intent into the BuddyList intent and selects this
	 * tab. onCreate may later override that choice with the call log.
	 */
	private void initializeBuddyListTab() {
		Intent a_Intent = new Intent(this, BuddyList.class);
		
		Parcelable buddy = getIntent().getParcelableExtra( "ShowAcceptInviteDialog" );	
		if (buddy != null) {
			UniPhoneLog.d("UniPhoneTabActivity", "Show accept invitation dialog in buddy list activity");
			a_Intent.putExtra("ShowAcceptInviteDialog", buddy);
			m_nCurrentTabPosition = BUDDY_LIST_TAB_POSITION;
        }

		// Uses a plain indicator with an empty label and an icon, not the inflated layout that
		// addTab uses.
		m_TabHost.addTab(
		 	     m_TabHost.newTabSpec(RCS_VIEW_TAB_NAME)
		 	 	 .setIndicator("", getResources().getDrawable(R.drawable.ic_menu_allfriends))
		 	     .setContent(a_Intent)
		 	                   );
	}
	

	private void startServices() {
		//Start Uniphone Service
    	Intent startUniPhoneServiceIntent = new Intent(this, UniPhoneService.class);
		startService(startUniPhoneServiceIntent);
		UniPhoneLog.d("UniPhoneTabActivity", "UniPhoneService started");

		
	}
	
	/**
	 * The tag is "tab" plus the label, so two tabs with the same label share a tag.
	 */
	private void addTab(String labelId, int drawableId, Class<?> c) 
    { 
		TabHost tabHost = getTabHost();  
		
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = tabHost.newTabSpec("tab"+labelId);

		// setting Title and Icon for the Tab
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
	        TextView title = (TextView) tabIndicator.findViewById(R.id.title); 
	        title.setText(labelId); 
	        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon); 
	        icon.setImageResource(drawableId); 
       
		// The indicator was inflated with the tab widget as parent but not attached, so addTab can
		// add the view itself.
		spec.setIndicator(tabIndicator);
		spec.setContent(intent); 

		tabHost.addTab(spec);
    }

	/**
	 * The two window flags are swapped as a pair, so only one of FULLSCREEN and
	 * FORCE_NOT_FULLSCREEN is set at any time.
	 */
	public void setScreenblanker(boolean enable){
		findViewById(R.id.blank).setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	// while the screen is blanked, swallow all keys except the volume keys
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true marks the key as handled, so no view and no superclass handling sees it.
		// While the overlay is hidden, every key is dispatched normally.
		return findViewById(R.id.blank).getVisibility() == View.VISIBLE && (event.getKeyCode()!=KeyEvent.KEYCODE_VOLUME_DOWN && event.getKeyCode()!=KeyEvent.KEYCODE_VOLUME_UP) ?	true: super.dispatchKeyEvent(event);
	}
}
