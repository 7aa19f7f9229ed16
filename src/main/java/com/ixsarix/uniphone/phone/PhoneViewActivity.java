/*
 * Shows the phone's call screens in one view flipper and switches among them as call-state
 * callbacks arrive. onCreate binds to UniPhoneService, creates the shared key logic module and
 * opens either the incoming or the loading screen. Once the service connects, this activity
 * registers itself as the service's phone view and asks Cphone to refresh the call state.
 * Callbacks such as setCallDialing, setCallActive and setCallsIdle pick a screen through
 * setCurrentView, which builds it on first use, closes the old screen, opens the new one and
 * records its id in m_nCurrentViewId. Key, menu, signal, audio and RTCP events go to the screen
 * that id names, and in configuration-wizard builds several callbacks also send state broadcasts.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.ixsarix.uniphone.ActivityComunicationManager;
import com.ixsarix.uniphone.DialogContent;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HardKeyHandler;
import com.ixsarix.uniphone.IntentUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.calllog.CallLogActivity;
import com.ixsarix.uniphone.conf.wizard.AccountDoneFragment;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CphoneView;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.keys.KeyLogicModule;
import com.ixsarix.uniphone.phone.contacts.ContactBookActivity;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.widgets.PhoneViewFlipper;
import com.ixsarix.uniphone.wizard.provisioning.WizardActivity;
import com.ixsarix.uniphone.wizard.provisioning.WizardLogic;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CcellPhoneSignal;
import com.ixsarix.uniphone.wrappers.Contact;
import com.ixsarix.uniphone.wrappers.Crssi;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

// This is the Activity for the views: IdleView, DialingView, IncomingView, ActiveView, OnHoldView, MultiView 
public class PhoneViewActivity extends Activity implements PhoneViewInterface {
	private final static String LOG_TAG = "UniPhoneCallsActivity";
	/**
	 * Request code for the contact picker. onActivityResult matches it to hand the picked contact
	 * to the displayed screen.
	 */
	public static final int PICK_UP_CONTACT = 0;
	/**
	 * Request code for the internal call log. onActivityResult matches it to dial the returned
	 * number.
	 */
	public static final int PICK_NUMBER_FROM_CALLLOG = 1;
	
    /**
     * Prefix for the broadcast action names below, so each action reads "com.ixsarix.uniphone."
     * followed by its suffix.
     */
    public static final String s_sBROADCAST_NAMESPACE = "com.ixsarix.uniphone.";
    /**
     * Sent by setVoipPhoneReady, and only in configuration-wizard builds.
     */
    public static final String s_sVOIP_PHONE_READY = s_sBROADCAST_NAMESPACE + "VOIP_PHONE_READY";
    /**
     * Sent by setCallsIdle on every call, with the "cellPhoneReady" and "voipPhoneReady" boolean
     * extras.
     */
    public static final String s_sCALLS_IDLE = s_sBROADCAST_NAMESPACE + "CALLS_IDLE";
    /**
     * Sent by setIdlePhoneStatus, only in wizard builds and only when VoIP is ready.
     */
    public static final String s_sIDLE_PHONE_STATUS = s_sBROADCAST_NAMESPACE + "IDLE_PHONE_STATUS";
    /**
     * Sent by setCallFailed in wizard builds when no test call has just been performed.
     */
    public static final String s_sCALL_FAILED = s_sBROADCAST_NAMESPACE + "CALL_FAILED";
    public static final String s_sCALL_ACTIVE = s_sBROADCAST_NAMESPACE + "CALL_ACTIVE";
    public static final String s_sCALL_DIALING = s_sBROADCAST_NAMESPACE + "CALL_DIALING";
    /**
     * Sent by setVoipRegistrationFailed in wizard builds, with the "phoneResult" and
     * "resultDetails" int extras.
     */
    public static final String s_sVOIP_REGISTRATION_FAILED=s_sBROADCAST_NAMESPACE+"VOIP_REGISTRATION_FAILED";
    
    // Views managed by this class
    public static final int LOADING_VIEW = 0x0000;
    /**
     * Each id is also the key under which createViewAndAddToFlipper stores its screen, the
     * argument given to getViewAt and setDisplayedView, and the value held in m_nCurrentViewId.
     */
    public static final int DIALING_VIEW = 0x0001;
    public static final int INCOMING_VIEW = 0x0002;
    public static final int ACTIVE_VIEW = 0x0003;
    public static final int IDLE_VIEW = 0x0004;
    public static final int ONHOLD_VIEW = 0x0005;
    public static final int INCOMING_MULTI_VIEW = 0x0006;
    public static final int MULTI_VIEW = 0x0007;
    public static final int TRANSFER_VIEW = 0x0008;
    
    /**
     * Written as the network status while the VoIP phone is not ready, which clears any earlier
     * SSID or operator text.
     */
    private static final String EMPTY_STRING ="";
    /**
     * Appended to the RSSI in debug builds. For example, an RSSI of -60 becomes "<ssid>: -60dB".
     */
    private static final String DECIBEL_ABBREVIATION = "dB"; 
    
    /**
     * -1 means no screen has been shown yet. setCurrentView uses this to skip closing an old
     * screen on its first call.
     */
    private int m_nCurrentViewId = -1; /** Current view id */
    /**
     * Holds the call screens. Each one is created on first use and then kept in the flipper for
     * reuse.
     */
    private PhoneViewFlipper m_ViewFlipper = null;
    /**
     * Null until the service connects, and cleared again on disconnect. While it is null,
     * setCurrentView leaves the tab widget as it is. This holds for the first screen chosen in
     * onCreate, because the connection is reported only after binding completes.
     */
    private ActivityComunicationManager m_ActivityCommunicationManager = null;
    /**
     * Set on connect from the service singleton, not from the binder. getOperatorName and the
     * no-media dialogs read it.
     */
    private UniPhoneService m_UniPhoneService = null;
    /**
     * Application context taken at the end of onCreate. The account-error dialog uses it to build
     * the wizard intent.
     */
    private Context m_context;
    /**
     * Request code for the provisioning wizard started from the account-error dialog. Its
     * RESULT_EXIT_APP result ends the app.
     */
    public static final int WIZARD_ACTIVITY_RESULT = 2;
    
    /**
     * On connect, takes the service singleton, registers this activity as its phone view,
     * refreshes the call state and then fetches the communication manager. On disconnect, it only
     * drops the two references and does not undo the registration; onDestroy does that.
     */
    private ServiceConnection m_Connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName aClassName, IBinder aService) {
        	// Binding is done on the current application context.
        	m_UniPhoneService = UniPhoneService.getInstance();
   			m_UniPhoneService.registerPhoneView(PhoneViewActivity.this);
        	UniPhoneLog.d(LOG_TAG, "refresh call state");
			Cphone.refreshCallState();
        	m_ActivityCommunicationManager = m_UniPhoneService.getActivityCommunicationManager();
        }
        public void onServiceDisconnected(ComponentName aClassName) {
        	m_UniPhoneService = null;
            m_ActivityCommunicationManager = null;
        }
    };
    
    /**
     * Shared by the active, idle, on-hold, multi and transfer screens. It also handles the copy
     * and paste context items.
     */
    private KeyLogicModule m_KeyLogicModule = null;
    
    /**
     * The layout must be set before the flipper is looked up. The key module must exist before any
     * screen that takes it is built. The starting screen depends on whether the launch bundle
     * flags an incoming call.
     */
    protected void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);
        UniPhoneLog.d(LOG_TAG, "UniPhoneCallsActivity onCreate");
        
        setContentView(R.layout.uniphone_calls);
        
        // Create key logic module.
        m_KeyLogicModule = new KeyLogicModule(this);
        
        m_ViewFlipper = (PhoneViewFlipper)findViewById(R.id.uniphone_calls_flipper);
        
        // Bind to service.
        Intent bindServiceIntent = new Intent(this, UniPhoneService.class);
    	// Both binding and the matching unbind in onDestroy go through the application object, so
    	// the pair must stay on the same context.
    	getApplication().bindService(bindServiceIntent, m_Connection, Context.BIND_AUTO_CREATE);
    	
    	// Get the bundle passed with the starting intent.
    	Bundle bundle = getIntent().getBundleExtra(PhoneViewActivity.class.getPackage().getName());
    	// The bundle is stored under the package name. A missing bundle or a false
    	// "GotIncomingCall" flag both lead to the loading screen.
    	if (bundle != null && bundle.getBoolean("GotIncomingCall"))
    	{
    		this.setCurrentView(INCOMING_VIEW);
    	}
    	else
    	{
    		this.setCurrentView(LOADING_VIEW);
    	}
    	
    	m_context = getApplicationContext();
	}

    @Override
    protected void onDestroy()
    {
    	// onCreate always shows one screen, so a current view exists here. It is closed before the
    	// activity unregisters from the service and unbinds.
    	PhoneView currentView = (PhoneView)m_ViewFlipper.getCurrentView();
    	currentView.onCloseView();
    	if (m_UniPhoneService != null) m_UniPhoneService.registerPhoneView(null);
    	getApplication().unbindService(this.m_Connection);
        super.onDestroy();
    }
    
    /** Called when the activity is going away, to be for example replaced with another Activity 
    (due to user interaction). It will at a later point go away also if the user closes the Application.*/
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    /** Called right before this activity is being displayed to the user.
     * Counterpart to onStop(). */
    @Override
    protected void onStart()
    {
    	// Marks this activity visible before the superclass runs; onStop clears the same flag.
    	VisibilityHandler.setActivityIsInForeground(VisibilityHandler.PHONE_VIEW_ACTIVITY,true);
    	super.onStart();
    }
    
    /** Called when the Activity is no longer visible to the user.
     * Counterpart to onStart(). */
    @Override
    protected void onStop()
    {
    	VisibilityHandler.setActivityIsInForeground(VisibilityHandler.PHONE_VIEW_ACTIVITY,false);
    	super.onStop();
    }
    
    /**
     * Returns VisibilityHandler's app-level check, not the per-activity flag that onStart and
     * onStop set.
     */
    public boolean isInForeground()
    {
    	return VisibilityHandler.isUniPhoneInForeground();
    }

    /**
     * Writes the same per-activity flag that onStart and onStop write, so the next start or stop
     * overrides it.
     */
    public void keepInForeground(boolean pbKeepInForeground)
    {
    	VisibilityHandler.setActivityIsInForeground(VisibilityHandler.PHONE_VIEW_ACTIVITY, pbKeepInForeground);
    }

    public int getCurrentViewId()
    {
    	return m_nCurrentViewId;
    }
    
    public ViewFlipper getViewFlipper()
    {
    	return m_ViewFlipper;
    }

	/**
	 * Inflates the full menu once. onPrepareOptionsMenu later decides which items each screen
	 * shows.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.calls_menu, aMenu);
	    return true;
	}
	
	/**
	 * Copy and paste are handed to the key logic module by item id and reported as handled. Every
	 * other item goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int nItemId = item.getItemId();

		boolean bReturn = false;
		
		if(nItemId == R.id.menu_copy)
		{
			m_KeyLogicModule.handleContextMenuItemClick(R.id.menu_copy);
			bReturn = true;
		}
		else if(nItemId == R.id.menu_paste)
    	{
			m_KeyLogicModule.handleContextMenuItemClick(R.id.menu_paste);
			bReturn = true;
    	}
		else
		{
			bReturn = super.onContextItemSelected(item);
		}
		return bReturn;
	}

	/**
	 * Every screen in the flipper must implement HardKeyHandler, or this cast fails. The result is
	 * true when the screen consumed the key; otherwise it is whatever the superclass returns.
	 */
	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
	{
		UniPhoneLog.d(LOG_TAG, "Key down event: key code is: " + aKeyCode + "key number is: " + aEvent.getNumber());
		boolean bResult = true;
		// Let the displayed view handle the hard key first.
		if (!((HardKeyHandler) m_ViewFlipper.getCurrentView()).handleHardKeyDown(aKeyCode, aEvent))
		{
			bResult = super.onKeyDown(aKeyCode, aEvent);
		}
		return bResult;
	}

	/**
	 * Same flow as onKeyDown, for key release, using the screen's handleHardKeyUp.
	 */
	@Override
    public boolean onKeyUp(int aKeyCode, KeyEvent aEvent)
    {
    	UniPhoneLog.d(LOG_TAG, "Key up event: key code is: " + aKeyCode + "key number is: " + aEvent.getNumber());
    	
    	boolean bResult = true;
    	
    	// Let the displayed view handle the hard key first.
    	if (!((HardKeyHandler) m_ViewFlipper.getCurrentView()).handleHardKeyUp(aKeyCode, aEvent))
    	{
    		bResult = super.onKeyUp(aKeyCode, aEvent);
    	}
	    
	    return bResult;
    }
	
	/**
	 * The displayed screen gets the first chance at the item. Only when it returns false does the
	 * activity handle contacts, call log or transfer itself; any other unhandled item returns
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem)
	{
		boolean bResult = false;
		
		// Uses the recorded id rather than the flipper's current child. setCurrentView updates
		// both together, so they name the same screen.
		View currentView = m_ViewFlipper.getViewAt(m_nCurrentViewId);
		
		bResult = ((PhoneView) currentView).onOptionsItemSelected(aMenuItem,this);
		
		if (bResult == false)
		{
	        // Handle item selection
	        if (aMenuItem.getItemId() == R.id.menu_contacts)
	        {
	        	// Both branches use PICK_UP_CONTACT, so either picker's result reaches
	        	// onActivityResult.
	        	if(FeatureManager.useInternalCallLog())
				{
					Intent myIntent = new Intent(this, ContactBookActivity.class);
		        	startActivityForResult(myIntent, PhoneViewActivity.PICK_UP_CONTACT);
				}
				else
				{
					startActivityForResult(IntentUtilities.getContactIntent(), PhoneViewActivity.PICK_UP_CONTACT);
				}
	            bResult = true;
	        }
	        
			else if (aMenuItem.getItemId() == R.id.menu_call_log)
	        {
				// Only the internal call log is started for a result. The external call-log intent
				// returns no number, so nothing gets dialed from it.
				if(FeatureManager.useInternalCallLog())
				{
					Intent myIntent = new Intent(this, CallLogActivity.class);
					startActivityForResult(myIntent, PhoneViewActivity.PICK_NUMBER_FROM_CALLLOG);
				}
				else
				{
					startActivity(IntentUtilities.getCallLogIntent());
				}
	            bResult = true;
	        }
	        
	        else if (aMenuItem.getItemId() == R.id.menu_transfer_call)
	        {
	        	// Only sets Cphone's transfer flag; no screen is switched here.
	        	Cphone.setCallTransfer(true);
	        	bResult = true;
	        }
		}
		return bResult;
	}
	
	/**
	 * Every item is hidden first, then the displayed screen re-shows the ones it wants. The
	 * screen's return value decides whether the menu is shown at all. For example, a three-item
	 * menu starts fully hidden and the idle screen may show only some of them again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu)
	{
		int itemCount = aMenu.size();
		for (int i = 0; i < itemCount; i++)
		{
			aMenu.getItem(i).setVisible(false);
		}
		
		View currentView = m_ViewFlipper.getViewAt(m_nCurrentViewId);
		return ((PhoneView)currentView).onPrepareOptionsMenu(aMenu);
	}
    
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		UniPhoneLog.d(LOG_TAG, "onActivityResult");
		// Both pick branches require RESULT_OK, so a cancelled contact pick or call-log pick does
		// nothing.
		if (aResultCode == RESULT_OK && aRequestCode == PICK_UP_CONTACT)
		{
			View currentView = m_ViewFlipper.getCurrentView();
			// A picked contact is applied only if the displayed view can take one: a view that
			// picks up contacts, or the on-hold view, which dials it as a second call.
			if (currentView instanceof PickUpContactPhoneView)
			{
				Contact pickedContact = new Contact(this, aData);
				PickUpContactPhoneView pickUpContactView = (PickUpContactPhoneView)currentView;
				pickUpContactView.handlePickUpContact(pickedContact); 
			}
			else if (currentView instanceof OnHoldView)
			{
				((OnHoldView)currentView).issueCall(new Contact(this, aData));
			}
		}
		// The returned number is looked up in Ccontacts for a display name and name type, then
		// dialed through Cphone. The picked number must have a Contact entry, because getName is
		// called on the result.
		if (aResultCode == RESULT_OK && aRequestCode == PICK_NUMBER_FROM_CALLLOG)
		{
			String number = aData.getStringExtra(CallLogActivity.CALLLOG_RESPONSE_NUMBER);
			final Contact contact = Ccontacts.getContact(number);
			Cphone.dialCallIfReady(this, number, contact.getName(), contact.getNameType(), false);
		}
		
		// Checked without requiring RESULT_OK, because the wizard reports its own RESULT_EXIT_APP
		// code.
		if (aRequestCode == WIZARD_ACTIVITY_RESULT)
		{
			// Leaving the wizard opened from the account error dialog (Back on its first step)
			// stops the service and closes the app.
			if(aResultCode == WizardActivity.RESULT_EXIT_APP)
			{
				appExit();
			}
		}
	}
	
    /**
     * Forwards to the screen named by m_nCurrentViewId. onMicMuteEvent below does the same for
     * mute.
     */
    @Override
    public void onLoudSpeakerEvent()
    {
    	UniPhoneLog.d(LOG_TAG, "onLoudSpeakerEvent");
    	View currentView = m_ViewFlipper.getViewAt(m_nCurrentViewId);
    	((PhoneView)currentView).onLoudSpeakerEvent();
    }
    
    @Override
    public void onMicMuteEvent()
    {
    	UniPhoneLog.d(LOG_TAG, "onMicMuteEvent");
    	View currentView = m_ViewFlipper.getViewAt(m_nCurrentViewId);
    	((PhoneView)currentView).onMicMuteEvent();
    }
    
    @Override
    public void onVolumeEvent()
    {

    }
    
    /**
     * Chooses the status text in three cases. If VoIP is not ready, the text is empty. If a debug
     * build is on Wi-Fi, it shows the SSID, a colon and the RSSI in dB. If a release build is on
     * Wi-Fi, it shows the SSID only. With no Wi-Fi connection in either build, it shows the cell
     * operator.
     */
    @Override
    public void onSignalLevels(Crssi aRssi, CcellPhoneSignal aCellPhoneSignal)
    {
    	PhoneView currentView = (PhoneView) m_ViewFlipper.getViewAt(m_nCurrentViewId);
    	if (!Cphone.isVoipPhoneReady())
    	{
    		currentView.setNetworkStatusText(EMPTY_STRING);
    	}
    	else if (FeatureManager.isDebugBuild())
    	{
    		if (aRssi.isConnected())
    		{
    			String sRssi = Integer.toString(aRssi.getCurrentRssi());
    			currentView.setNetworkStatusText(aRssi.getCurrentSsid() + ": " + sRssi + DECIBEL_ABBREVIATION);
    		}
    		else
    		{
    			currentView.setNetworkStatusText(aCellPhoneSignal.getCurrentOperator());
    		}
    	}
    	else
    	{
    		if (aRssi.isConnected())
    		{
    			currentView.setNetworkStatusText(aRssi.getCurrentSsid());
    		}
    		else
    		{
    			currentView.setNetworkStatusText(aCellPhoneSignal.getCurrentOperator());
    		}
    	}
    }

    /**
     * Returns the screen for the id, creating it if needed. If the id is already displayed, the
     * current screen is returned without being closed or reopened, so callers must still call
     * initializeView on it.
     */
    private PhoneView setCurrentView(int aNewViewId)
    {
    	// Creating first means getViewAt below always finds the new screen.
    	createViewAndAddToFlipper(aNewViewId);
    	PhoneView view;
    	if (aNewViewId != m_nCurrentViewId)
    	{
    		if (m_ActivityCommunicationManager != null)
    		{
    			// Hide the tab-widget except for the Loading & Idle views.
    			if ((aNewViewId == LOADING_VIEW) || (aNewViewId == IDLE_VIEW))
    			{
    				m_ActivityCommunicationManager.hideTabWidget(false);
    			}
    			else
    			{
    				m_ActivityCommunicationManager.hideTabWidget(true);
    			}
    		}
    		
    		// Skipped on the first call from onCreate, when nothing is displayed yet.
    		if (m_nCurrentViewId != -1)
    		{
            	PhoneView oldView = (PhoneView) m_ViewFlipper.getCurrentView();
    			oldView.onCloseView();
    		}
    		// The new screen is opened before the flipper shows it, and the id is recorded last.
    		view = (PhoneView) m_ViewFlipper.getViewAt(aNewViewId);
    		view.onDisplayView();
    	    m_ViewFlipper.setDisplayedView(aNewViewId);
    	    m_nCurrentViewId = aNewViewId;
    	    // The keyguard flags are set on the parent window, so they apply only when this
    	    // activity is hosted inside another one. Loading, dialing, on-hold, multi and transfer
    	    // screens leave the flags unchanged.
    	    if ((aNewViewId == INCOMING_VIEW) || (aNewViewId == INCOMING_MULTI_VIEW) || (aNewViewId == ACTIVE_VIEW))
            {
            	// Show the call over the keyguard screen and dismiss the keyguard.
            	if (getParent() != null) getParent().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            else if (aNewViewId == IDLE_VIEW)
            {
            	// Ensure default behavior of the keyguard screen.
            	if (getParent() != null) getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
    	}
    	else
    	{
    		view = (PhoneView) m_ViewFlipper.getCurrentView();
    	}
    	return view;
    }
    
    /**
     * Returns true only when a screen was built and added. An id already present in the flipper is
     * left as it is.
     */
    private boolean createViewAndAddToFlipper(int aView)
    {
    	boolean bResult = false; 
        if (m_ViewFlipper.isViewCreated(aView) == false)
        {
        	View view = null;
        	// The active, idle, on-hold, multi and transfer screens get the key logic module. The
        	// loading, dialing and both incoming screens do not.
        	switch(aView)
        	{
        		case LOADING_VIEW:
        		{
        			view = new LoadingView(this);
        			break;
        		}
        		case DIALING_VIEW:
	        	{
        			view = new DialingView(this);
        			break;
        		}
	        	case INCOMING_VIEW:
        		{
        			view = new IncomingView(this);
        			break;
        		}
	        	case ACTIVE_VIEW:
        		{
        			view = new ActiveView(this, m_KeyLogicModule);
        			break;
        		}
	        	case IDLE_VIEW:
        		{
        			view = new IdleView(this, m_KeyLogicModule);
        			break;
        		}
	        	case ONHOLD_VIEW:
        		{
	        		view = new OnHoldView(this, m_KeyLogicModule);
        			break;
        		}
	        	case INCOMING_MULTI_VIEW:
        		{
	        		view = new IncomingMultiView(this);
        			break;
        		}
	        	case MULTI_VIEW:
        		{
	        		view = new MultiView(this, m_KeyLogicModule);
        			break;
        		}
	        		
	        	case TRANSFER_VIEW:
        		{
        			view = new TransferView(this, m_KeyLogicModule);        			
        			break;
        		}	        		
        	}
        	m_ViewFlipper.addView(aView, view);
        	bResult = true;
        }
        return bResult;
    }
    
    // /////////////////////////////
	// Start of callback functions
    
    // Callback functions in the PhoneViewInterface class.

	// Function query dialing line
	@Override
	public int queryDialingLine(String aNumber, String aNameOfCaller)
	{
		// Always returns -1, whatever the number or caller name.
		return (-1);
	}

	// Funciton set status dialing 
	@Override
	public void setCallDialing(CcallId aIdDialing, CcallInfo aInfoDialing, CcallId aIdHeld, CcallInfo aInfoHeld)
	{
		DialingView dialingView;
		
		dialingView = (DialingView)setCurrentView(DIALING_VIEW);
		
		if(aIdDialing.isVoipCallId())
		{
			// Dual mode, set state "Voip Dialing"
			if (FeatureManager.isDualModeEnabled())
			{
				dialingView.setCallStatus(getString(R.string.dialing_view_call_state_voip_dialing));
			}
			// Not dual mode, set state "Outgoing call"
			else
			{
				dialingView.setCallStatus(getString(R.string.dialing_view_call_state_outgoing_call));
			}
		}
		else
		{
			dialingView.setCallStatus(getString(R.string.dialing_view_call_state_cs_dialing));
		}
		
		dialingView.initializeView(aIdDialing, aInfoDialing, aIdHeld, aInfoHeld);
  
    	UniPhoneLog.d(LOG_TAG, "setCallDialing");
		return;
	}

	// function set status ringing  
	@Override
	public void setCallRinging(CcallId aCallIdRinging, CcallInfo aInfoRinging, CcallId aCallIdOnHold, CcallInfo aInfoOnHold)
	{
		DialingView dialingView;
		
		dialingView = (DialingView)setCurrentView(DIALING_VIEW);
		
		if(aCallIdRinging.isVoipCallId())
		{
			// Dual mode, set sate "Voip Ringing"
			if (FeatureManager.isDualModeEnabled())
			{
				dialingView.setCallStatus(getString(R.string.dialing_view_call_state_voip_ringing));
			}
			// Not dual mode, set sate "Outgoing call"
			else
			{
				dialingView.setCallStatus(getString(R.string.dialing_view_call_state_outgoing_call));
			}
		}
		else
		{
			dialingView.setCallStatus(getString(R.string.dialing_view_call_state_cs_dialing));		
		}
		
		dialingView.initializeView(aCallIdRinging, aInfoRinging, aCallIdOnHold, aInfoOnHold);
  
    	UniPhoneLog.d(LOG_TAG, "setCallRinging");
		return;
	}
	
	// function set status incomming 
	@Override
	public void setCallIncoming(CcallId aCallIdIncoming, CcallInfo aInfoIncoming,
			                    CcallId aCallIdActive, CcallInfo aInfoActive,
			                    CcallId aCallIdOnHold, CcallInfo aInfoOnHold)
	{
		// An initialized active call means the incoming call arrives during another call, so the
		// multi incoming screen is used. Otherwise the single incoming screen is used.
		if(aCallIdActive.isInitialized())
		{
			IncomingMultiView incomingMultiView;		
			incomingMultiView = (IncomingMultiView)setCurrentView(INCOMING_MULTI_VIEW);
			incomingMultiView.initializeView(aCallIdIncoming, aInfoIncoming, aCallIdActive, aInfoActive, aCallIdOnHold, aInfoOnHold);
			
			if(aCallIdIncoming.isVoipCallId())
			{
				// Dual mode, set sate "Voip Incoming"
				if (FeatureManager.isDualModeEnabled())
				{
					incomingMultiView.setCallStatus(getString(R.string.incoming_view_call_state_voip_incoming));
				}
				// Not dual mode, set sate "Incoming call"
				else
				{
					incomingMultiView.setCallStatus(getString(R.string.incoming_view_call_state_incoming_call));
				}
			}
			else
			{
				incomingMultiView.setCallStatus(getString(R.string.incoming_view_call_state_cs_incoming));
			}
		}
		else
		{
			IncomingView incomingView;
			incomingView = (IncomingView)setCurrentView(INCOMING_VIEW);
			incomingView.initializeView(aCallIdIncoming, aInfoIncoming, aCallIdActive, aInfoActive, aCallIdOnHold, aInfoOnHold);
			
			// The flipper's current view here is the same IncomingView that setCurrentView just
			// returned.
			if(aCallIdIncoming.isVoipCallId())
			{
				// Dual mode, set sate "Voip Incoming"
				if (FeatureManager.isDualModeEnabled())
				{
					((IncomingView) m_ViewFlipper.getCurrentView()).setCallStatus(getString(R.string.incoming_view_call_state_voip_incoming));
				}
				// Not dual mode, set sate "Incoming call"
				else
				{
					((IncomingView) m_ViewFlipper.getCurrentView()).setCallStatus(getString(R.string.incoming_view_call_state_incoming_call));	
				}
			}
			else
			{
				((IncomingView) m_ViewFlipper.getCurrentView()).setCallStatus(getString(R.string.incoming_view_call_state_cs_incoming));
			}
		}
		return;
	}
	
	// function set status active 
	@Override
	public void setCallActive(CcallId aCallIdActive, CcallInfo aInfoActive, CcallId aCallIdOnHold, CcallInfo aInfoOnHold)
	{
    	UniPhoneLog.d(LOG_TAG, "setCallActive");
		
		// Check if initializing an Active call or Multiple.
		if (aCallIdOnHold.isInitialized() == false)
		{
			ActiveView activeView = (ActiveView)setCurrentView(ACTIVE_VIEW);
			activeView.initializeView(aCallIdActive, aInfoActive, aCallIdOnHold, aInfoOnHold);
			if(aCallIdActive.isVoipCallId())
			{
				// Dual mode, set sate "VoIP Active"
				if (FeatureManager.isDualModeEnabled())
				{
					activeView.setCallStatus(getString(R.string.active_view_call_state_voip_active));
				}
				// Not dual mode, set sate "On call"
				else
				{
					activeView.setCallStatus(getString(R.string.active_view_call_state_on_call));
				}
			}
			else
			{
				activeView.setCallStatus(getString(R.string.active_view_call_state_cs_active));
			}
		}
		else
		{
			setCallMultiple(aCallIdActive, aInfoActive, aCallIdOnHold, aInfoOnHold);
		}
		return;
	}
	
	// function set status on hold 
	@Override
	public void setCallOnHold(CcallId aCallIdOnHold1, CcallInfo aInfoOnHold1, CcallId aCallIdOnHold2, CcallInfo aInfoOnHold2)
	{
		OnHoldView onHoldView;
		
		// The status text is based only on the first held call. The second held call is passed
		// only to initializeView.
		onHoldView = (OnHoldView)setCurrentView(ONHOLD_VIEW);
		
		if(aCallIdOnHold1.isVoipCallId())
		{
			// Dual mode, set sate "VoIP On Hold"
			if (FeatureManager.isDualModeEnabled())
			{
				onHoldView.setCallStatus(getString(R.string.onhold_view_call_state_voip_onhold));
			}
			// Not dual mode, set sate "On Hold"
			else
			{
				onHoldView.setCallStatus(getString(R.string.active_view_call_state_onhold));
			}
		}
		else
		{
			onHoldView.setCallStatus(getString(R.string.onhold_view_call_state_cs_onhold));			
		}
		
		onHoldView.initializeView(aCallIdOnHold1, aInfoOnHold1, aCallIdOnHold2, aInfoOnHold2);
		
    	UniPhoneLog.d(LOG_TAG, "setCallOnHold");
		return;
	}
	
	// function set status transfering and user in number 
	@Override
	public void setCallTransferring(CcallId aCallTransferring, CcallInfo aInfoTransferring, String aNumber, CcallId aCallHeld, CcallInfo aInfoHeld)
	{
		return;
	}
	
	// function set status transfer and user info   
	@Override
	public void setCallTransfer(CcallId aCallIdTransfer, CcallInfo aInfoTransfer,
			                    CcallId aCallIdOnHold, CcallInfo aInfoOnHold)
	{
		// The transfer screen is displayed in both cases. Only a VoIP call initializes it; a
		// circuit-switched call is only logged.
		TransferView transferView = (TransferView)setCurrentView(TRANSFER_VIEW);
		if(aCallIdTransfer.isVoipCallId())
		{
			transferView.initializeView(aCallIdTransfer, aInfoTransfer);
		}
		else
		{
			UniPhoneLog.e(LOG_TAG, "can not transfer CS call");
		}
		UniPhoneLog.e(LOG_TAG, "setCallTransfer transfer");
		return;
	}
	
	// function set status idle
	@Override
	public void setCallsIdle(boolean aIsCellPhoneReady, boolean aIsVoipPhoneReady)
	{
    	// The broadcast goes out before any screen change. It carries both readiness flags.
    	UniPhoneLog.d(LOG_TAG, "setCallsIdle(" + aIsCellPhoneReady + ", " + aIsVoipPhoneReady + ")");
    	
    	// Send this to the Configuration Wizard Application.
    	Intent broadcastIntent = new Intent(s_sCALLS_IDLE);
    	broadcastIntent.putExtra("cellPhoneReady", aIsCellPhoneReady);
    	broadcastIntent.putExtra("voipPhoneReady", aIsVoipPhoneReady);
    	sendBroadcast(broadcastIntent);
    	
    	// Test call performed-code
    	if (FeatureManager.isConfigureWizard())
    	{
	    	// Moves a running wizard test call to TESTCALL_PERFORMED and brings the wizard back.
	    	// setCallFailed checks this state to record a test-call failure instead of
	    	// broadcasting.
	    	if (ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.PERFORMING_TESTCALL)
	    	{
	    		UniPhoneLog.d(LOG_TAG, "testCall performed");
	    		ConfigurationWizardActivity.setCurrentWizardTestState(WizardHandler.WizardTestState.TESTCALL_PERFORMED);
	    		Intent testCallPerformedIntent = new Intent(getApplicationContext(), ConfigurationWizardActivity.class);
	    		startActivity(testCallPerformedIntent);
	    	}
    	}
    	
		IdleView idleView = (IdleView)setCurrentView(IDLE_VIEW);
		
		// With VoIP ready, shows the VoIP provider string. With only the cell phone ready, shows
		// the cell operator. With neither ready, the name is null.
		String operatorName = getOperatorName(aIsCellPhoneReady, aIsVoipPhoneReady);
		idleView.setOperatorName(operatorName);
		idleView.setCallButtonEnabled(true);
		return;
	}
	
	// function set status cell phone ready
	@Override
	public void setCellPhoneReady(boolean aIsReady)
	{
		return;
	}
	
	// function set status voip phone ready only for the test activity
	@Override
	public void setVoipPhoneReady(boolean aIsReady)
	{
		// Broadcasts only in configuration-wizard builds; otherwise it does nothing.
		if (FeatureManager.isConfigureWizard())
		{
			// Send this to the Configuration Wizard Application.
	    	sendBroadcast(new Intent(s_sVOIP_PHONE_READY));
		}
		return;
	}
	
	/**
	 * Passing false twice gives a null operator name. The call button is disabled only in dual
	 * mode; otherwise it keeps its previous state.
	 */
	@Override
	public void setCallsNotReady()
	{	
    	IdleView idleView = (IdleView)setCurrentView(IDLE_VIEW);
		String operatorName = getOperatorName(false, false);
		idleView.setOperatorName(operatorName);
		if (FeatureManager.isDualModeEnabled())
		{
			idleView.setCallButtonEnabled(false);
		}
	}
	
	/**
	 * Shows the no-media dialog only when this customization flag is set. The message changes when
	 * the failed number equals the configured test-call number string.
	 */
	@Override
	public void setNoMediaError(CcallId aIdFailed, CcallInfo aInfoFailed)
	{
		// Media error for tele2
		if (FeatureManager.isTele2Customized())
		{

			DialogContent dialogContent = new DialogContent(this);
			if (aInfoFailed.getNumber().equals(m_UniPhoneService.getApplicationContext().getString(R.string.voip_test_call_number)))
			{
				dialogContent.setMessage(getString(R.string.call_error_no_media_test_call));
			}
			else
			{
				dialogContent.setMessage(getString(R.string.call_error_no_media_normal_call));
			}

			dialogContent.setNeutralButton(true);		
			UiUtilities.popUpDialog(dialogContent);	
		}
	}
	
	// function set status spcify if the test call failed
	public void setCallFailed(CcallId aIdFailed, CcallInfo aInfoFailed, int aFailedResult, int aFailedDetails)
	{
		if (FeatureManager.isConfigureWizard()) // Configuration Wizard Application?
		{
			// Send this to the Configuration Wizard Application.
			if (ConfigurationWizardActivity.getCurrentWizardTestState() == WizardHandler.WizardTestState.TESTCALL_PERFORMED)
	    	{
				UniPhoneLog.d(LOG_TAG, "Test call failed!");
				AccountDoneFragment.m_bTestCallFailed = true;
	    	}
			else
			{
				sendBroadcast(new Intent(s_sCALL_FAILED));
			}
		}
	}	
	
	// function showing a dialog for media errors of a failed call
	@Override
	public void setCallFailed2(CcallId aIdFailed, CcallInfo aInfoFailed, int aPhoneResult, int aDetailedError)
	{
		// Show dialog for media error
		if (aPhoneResult == CphoneView.PHONE_RES_SERVICE_UNAVAILABLE || aPhoneResult == CphoneView.PHONE_RES_TIMEOUT)
		{
			DialogContent dialogContent = new DialogContent(this);

			if (aInfoFailed.getNumber().equals(m_UniPhoneService.getApplicationContext().getString(R.string.voip_test_call_number)))
			{
				dialogContent.setMessage(getString(R.string.call_error_no_media_test_call));
			}
			else
			{
				dialogContent.setMessage(getString(R.string.call_error_no_media_normal_call));
			}

			dialogContent.setNeutralButton(true);		
			UiUtilities.popUpDialog(dialogContent);	
		}
	}
	
	/**
	 * Cancel just closes the dialog. Continue clears the SIP proxy, user and password, then opens
	 * the provisioning wizard in register mode with WIZARD_ACTIVITY_RESULT as the request code.
	 */
	private void showAccountErrorDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.registration_error_dialog_text));

        dialog.setNegativeButton(R.string.registration_error_dialog_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                return;                
            }
        });

        dialog.setPositiveButton(R.string.registration_error_dialog_continue, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {       	
            	// Reset Voip settings
            	Csettings.setSipProxy("");
            	Csettings.setSipUser("");
            	Csettings.setSipPassword("");
            	
            	// Start wizard
            	Intent myIntent = new Intent(m_context,WizardActivity.class);
            	// SINGLE_TOP reuses a wizard instance already at the top instead of stacking a new
            	// one.
            	myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			 	myIntent.putExtra("ACTION", WizardLogic.REGISTER_ACTION);
				// The result comes back as WIZARD_ACTIVITY_RESULT, where RESULT_EXIT_APP exits the
				// app.
				startActivityForResult(myIntent, WIZARD_ACTIVITY_RESULT);
            }
        });

        dialog.show();
	}
	
	@Override
	public void setVoipRegistrationStatus(int aPhoneResult, int aDetailedError)
	{
		return;
	}
	
	// function set status voip registration failed
	// if the Configuration Wizard Application then send a broadcast
	@Override
	public void setVoipRegistrationFailed(int aFailedResult, int aFailedDetails)
	{
		if (FeatureManager.isConfigureWizard())
		{
			// Send this to the Configuration Wizard Application.
			Intent voipRegistrationFailed = new Intent(s_sVOIP_REGISTRATION_FAILED);
			voipRegistrationFailed.putExtra("phoneResult", aFailedResult);
			voipRegistrationFailed.putExtra("resultDetails", aFailedDetails);
			sendBroadcast(voipRegistrationFailed);
		}
	}
	
	@Override
	public void setVoipRegistrationFailed2(int aFailedResult, int aFailedDetails)
	{
		 if(aFailedResult == CphoneView.PHONE_RES_BAD_VOIP_SETTINGS)
		 {
			 // Show notifiction dialog
			 showAccountErrorDialog();
		 }
	}
	
	// function set status mic mute and loudspeaker on off 
	@Override
	public void setAudioState(int aState)
	{
		return;
	}
	
	@Override
	public void setWlanIp(String aIp)
	{
	}
	
	// function set status if in call  
	@Override
	public void setCallStatus(Object aCallState, int aNewState )
	{
		return;
	}
		
	// function dial cell phone call
	@Override
	public void dialCellPhoneCall(String aBNumber)
	{
		return;
	}
	
	// function answer call
	@Override
	public void answerCellPhoneCall()
	{
		return;
	}

	// function end call
	@Override
	public void endCellPhoneCall()
	{		
		return;
	}
	
	// function call pre dial 
	@Override
	public void setCallPreDial( boolean aMode, CcallInfo aCallInfo )
	{
		return;
	}
	
	// enable or disable the handover
	@Override
	public void enableHandover(boolean aVoIPHandoverEnabled, boolean aGSMHandoverEnable)
	{
		return;
	}
	
	// hand over initiated 
	@Override
	public void setHandoverInitiated(boolean aInitiatedHandoverToGsm)
	{

		ActiveView activeView = (ActiveView) m_ViewFlipper.getViewAt(ACTIVE_VIEW);
		if(aInitiatedHandoverToGsm)
		{
			activeView.setCallStatus(getString(R.string.active_view_call_state_handover_to_cs));
		}
		else
		{
			activeView.setCallStatus(getString(R.string.active_view_call_state_handover_to_voip));
		}
		
		return;
	}
	
	@Override
	public void setInputModeNotReady()
	{
		return;
	}			
	
	@Override
	public void setInputModeDial(CcallId aCallId1)
	{
		return;
	}
	
	@Override
	public void setInputModePreDial(CcallId aCall1, CcallId aCall2)
	{
		return;
	}
	
	@Override
	public void setInputModeSwap()
	{
		return;
	}
	
	@Override
	public void setInputModeAnswer(CcallId aCallId1, CcallId aCallId2, CcallId aCallId3)
	{
		return;
	}
		
	@Override
	public void setInputModeEnd(CcallId aCallId1, boolean aMultiCall)
	{
		return;
	}
	
	@Override
	public void setInputModeTransfer(CcallId aTransferCallId, CcallId aOtherCallId)
	{
		return;
	}
	
    /**
     * Works like setCallsIdle but without the test-call handling. The broadcast is sent only in
     * wizard builds and only when VoIP is ready.
     */
    @Override
    public void setIdlePhoneStatus(boolean aCellPhoneReady, boolean aVoipPhoneReady)
    {
    	UniPhoneLog.d(LOG_TAG, "setIdlePhoneStatus(" + aCellPhoneReady + ", " + aVoipPhoneReady + ")");
    	if (FeatureManager.isConfigureWizard())
    	{
    		if(aVoipPhoneReady==true)
    		{
    			// Send this to the Configuration Wizard Application.
    			Intent idlePhoneStatusIntent = new Intent(s_sIDLE_PHONE_STATUS);
    			idlePhoneStatusIntent.putExtra("cellPhoneReady", aCellPhoneReady);
    			idlePhoneStatusIntent.putExtra("voipPhoneReady", aVoipPhoneReady);
    			sendBroadcast(idlePhoneStatusIntent);
    		}
    	}
    	
		IdleView idleView = (IdleView)setCurrentView(IDLE_VIEW);
		
		String operatorName = getOperatorName(aCellPhoneReady, aVoipPhoneReady);
		idleView.setOperatorName(operatorName);
		idleView.setCallButtonEnabled(true);
    }
    
    /**
     * VoIP readiness wins. For example, (true, true) and (false, true) both give the VoIP provider
     * string, (true, false) gives the telephony operator, and (false, false) gives null.
     */
    private String getOperatorName(boolean aCellPhoneReady, boolean aVoipPhoneReady)
    {
    	String operatorName= null;
    	if (aVoipPhoneReady)
    	{
    		operatorName = getString(R.string.idle_view_voip_service_provider_name);
    	}
    	else if (aCellPhoneReady)
    	{
    		operatorName= m_UniPhoneService.getTelephonyManager().getCurrentOperator();
    	}
		return operatorName;  		
    }
	
    /**
     * Called only from setCallActive when a held call exists next to the active one.
     */
    private void setCallMultiple(CcallId aCallIdActive, CcallInfo aInfoActive, CcallId aCallIdOnHold, CcallInfo aInfoOnHold)
	{
		MultiView multiView = (MultiView)setCurrentView(MULTI_VIEW);
		multiView.initializeView(aCallIdActive, aInfoActive, aCallIdOnHold, aInfoOnHold);
		return;
	}

	/**
	 * Forwards RTCP statistics to whichever screen is displayed, whatever call id they belong to.
	 */
	@Override
	public void setMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats)
	{
    	UniPhoneLog.d(LOG_TAG, "setMediaRtcpStats");
    	View currentView = m_ViewFlipper.getViewAt(m_nCurrentViewId);
    	((PhoneView)currentView).setMediaRtcpStats(aCallId, aRtcpStats);
		return;
	}
   
    /**
     * Stops the service, sets CloseGUI on the service singleton, then finishes this activity.
     */
    private void appExit()
    {		    
		Intent myIntent = new Intent(this, UniPhoneService.class);
		stopService(myIntent);
		
		// Flag the GUI as closed.
		UniPhoneService uniPhoneService = UniPhoneService.getInstance();
		uniPhoneService.CloseGUI = true;	
		
		finish();
    }
    
	// End of callback functions
    
	// dummy function
    public void emptyFunction(View aView)
    {
    	return;
    }
}
