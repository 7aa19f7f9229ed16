/*
 * Keeps VoIP registration and dialing permission in step with connectivity, local mode and whether
 * the device is in its home country. setCurrentStateRow packs settings, connectivity and the last
 * polled location status into a 6-bit row, stores it through Csettings, and the row indexes two
 * lookup tables. updateState writes the registration result back and notifies the network manager
 * only when it changes; connectivity broadcasts and location status changes both trigger it. A
 * Handler task reschedules itself to poll LocationTracker, hourly or every minute while a fetch is
 * in progress.
 */
package com.ixsarix.uniphone.locationmanagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.CnetworkManager;
import com.ixsarix.uniphone.jni.Csettings;

/**
 * The HomeCountryHandler class is responsible for maintaining global variables related
 * to the Home country location
 *
 */

public class HomeCountryHandler {
    

    private static final String LOG_TAG = "HomeCountryHandler";
    
    /**
     * Set by triggerCheckLocation, passed to the next location query, then cleared so only that
     * one query is forced.
     */
    private boolean m_bForceUpdate = false;
	private NetworkStateReceiver m_NetworkStateReceiver;
	private LocationTracker m_LocationTracker;
	private Context m_Context;
	/**
	 * Poll intervals for the location task: one hour normally, one minute while the tracker
	 * reports FETCHING_UPDATE.
	 */
	private long m_nDelayBetweenLocationChanges = 60 * 60 * 1000L;
	private long m_nShortDelayWhenFetching = 60 * 1000L;
	private Handler m_Handler;
	private Runnable m_RequestNewLocationTask;
	
	/**
	 * Starts as HOME, so the row built by the constructor's updateState, before any poll has run,
	 * uses home location bits.
	 */
	public HomeCountryStatus m_CurrentCountryStatus = HomeCountryStatus.HOME;
	
    /*
     * Both tables are indexed by the row built in setCurrentStateRow():
     * 		bit 5 PPP state
     * 		bit 4 VoIP login state
     * 		bit 3 network available (WiFi or PPP)
     * 		bit 2 local mode
     * 		bit 1 & bit 0 - location state
     * 			 00 - Roaming
     * 			 01 - Home
     * 			 10 - unknown / fetching
     * 			 11 - location provider not enabled
     */

    boolean[] dialingAllowed =  { 
    		false, false, false, false, false, false, false, false, true, false, true, true, true, true, true, true,	// PPP off, VoIP off
    		false, false, false, false, false, false, false, false, true, false, true, true, true, true, true, true,	// PPP off, VoIP on
    		false, false, false, false, false, false, false, false, true, false, true, true, true, true, true, true,	// PPP on, VoIP off
    		false, false, false, false, false, false, false, false, true, false, true, true, true, true, true, true		// PPP on, VoIP on
                            };

    /**
     * Registration matches dialing whenever VoIP login is on and is false whenever it is off; the
     * dialing table repeats one 16-entry block, so it ignores the PPP and VoIP bits. Example: VoIP
     * on, network up, local mode on, home gives 16+8+4+1 = 29, true in both tables; with local
     * mode off it is 25, false.
     */
    boolean[] registrationAllowed =  { 
    		false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,	// PPP off, VoIP off
    		false, false, false, false, false, false, false, false, true, false, true, true, true, true, true, true,	// PPP off, VoIP on
    		false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,	// PPP on, VoIP off
    		false, false, false, false, false, false, false, false, true, false, true, true, true, true, true, true		// PPP on, VoIP on
                                    };

    /**
     * The receiver is registered before the first updateState, and running the task directly both
     * polls now and starts its self-rescheduling chain.
     */
    public HomeCountryHandler(Context aContext) {
    	super();
    	m_Context = aContext;
    	m_Handler = new Handler();
    	m_LocationTracker = new LocationTracker(aContext);
    	m_RequestNewLocationTask = new RequestNewLocationTask();
        m_NetworkStateReceiver = new NetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        aContext.registerReceiver(m_NetworkStateReceiver, intentFilter);
        updateState();
        m_RequestNewLocationTask.run();
    }
    
    /**
     * Building the row also stores it, so this refreshes the value getAllowedToCall reads even
     * when the login flag is unchanged.
     */
    private void updateState() {
    	boolean bAllowedToLogin = Csettings.getAllowedToLogin();
    	boolean bUpdatedAllowedToLogin = registrationAllowed[setCurrentStateRow()];
    	if (bAllowedToLogin != bUpdatedAllowedToLogin) {
    		UniPhoneLog.i(LOG_TAG, "updateState - setAllowedToLogin");
    		Csettings.setAllowedToLogin(bUpdatedAllowedToLogin);
    		CnetworkManager.notifyAboutNetworkConnection();
    	}
    }
    
    public void useInHomeCountrySettingChanged() {
    	updateState();
    }
    
    /**
     * Shows the provider dialog again later only while the provider is reported disabled.
     */
    protected void setNetworkProviderEnabled(boolean aNetworkProviderEnabled) {
		updateState();
		Csettings.setShowLocationProviderNotEnabledDialog(!aNetworkProviderEnabled);
	}
    
    /**
     * Removing the pending callback first keeps a single polling chain, since run() posts the next
     * poll itself.
     */
    public void triggerCheckLocation() {
    	UniPhoneLog.i(LOG_TAG, "triggerCheckLocation");
    	m_Handler.removeCallbacks(m_RequestNewLocationTask);
    	m_bForceUpdate = true;
    	m_RequestNewLocationTask.run();
    }
    
    public boolean showNetworkProviderNotEnabledDialog() {
    	boolean bResult = false;
    	if (!isNetworkProviderEnabled() && Csettings.getShowLocationProviderNotEnabledDialog()) {
			setNetworkProviderEnabled(false);
			bResult = true;
			// Must follow setNetworkProviderEnabled(false), which sets the flag to true; clearing
			// it afterwards makes this return true once until the flag is set again.
			Csettings.setShowLocationProviderNotEnabledDialog(false);
    	}
    	return bResult;
    }
    
    public boolean isNetworkProviderEnabled() {
    	LocationManager locationManager = (LocationManager)m_Context.getSystemService(Context.LOCATION_SERVICE);
    	boolean bIsNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return bIsNetworkProviderEnabled;
    }
    
    /**
     * Function to create the dialog to warn about the network provider not enabled
     */
    public Dialog createNetworkProviderNotEnabledDialog(final Context context) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// The home country selection indexes this string array; with none stored yet (-1) the first country is named.
		builder.setMessage(String.format(context.getString(R.string.network_provider_not_enabled),context.getResources().getStringArray(R.array.in_set_home_country)[Math.max(0, Csettings.getHomeCountrySelection())]));

		// Opens the system location source settings so the network provider can be enabled.
		builder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
			}});
		
		// Cancelling turns local mode off, which sets bit 2 of the next row built to zero.
		builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Csettings.setLocalEnabled(false);
			}});
		
		return builder.create();
	}
    
    /**
     * This function check if we have a connection to internet
     **/
    public boolean gotNetwork() {
		// Wi-Fi counts on its own; any other connection counts only when radio use and PPP are
		// both enabled.
		return LocationTracker.IsConnected(m_Context) == ConnectionType.WIFI || (Csettings.isAllowOnRadio() && Csettings.isPppEnabled() && LocationTracker.IsConnected(m_Context) != ConnectionType.NONE);
    }
    
    /**
     * Example: PPP off, VoIP on, network up, local off, roaming gives 0b011000 = 24.
     */
    public int setCurrentStateRow() {
		char row = 0;
		row |= (Csettings.isAllowOnRadio() && Csettings.isPppEnabled() ? 1 : 0) << 5;// PPP state
		row |= (Csettings.isVoipLoginEnabled() ? 1 : 0) << 4;//Voip State
		row |= (gotNetwork() ? 1 : 0) << 3;//either Wifi or PPP
		row |= (Csettings.isLocalEnabled() ? 1 : 0) << 2;//localMode
		// A disabled network provider overrides the polled status with 0b11.
		if(!isNetworkProviderEnabled()) row |= 0x3; //location state
		else {
			switch (m_CurrentCountryStatus) {
			case ROAMING: {row |= 0x0; break; }
			case HOME: {row |= 0x1; break;}
			case UNKNOWN:
			case FETCHING_UPDATE: {row |= 0x2; break; }
			}
		}
		UniPhoneLog.d(LOG_TAG, "row is: " + (int) row);
		Csettings.setHomeCountryStatus(row);
		return row;
    }
    
    /**
     * Reads the row stored by the last setCurrentStateRow call, not a freshly computed one.
     */
    public boolean getAllowedToCall() {
    	UniPhoneLog.i(LOG_TAG, "getAllowedToCall");
    	return dialingAllowed[Csettings.getHomeCountryStatus()];
    }
    
	private class RequestNewLocationTask implements Runnable {
		@Override
		public void run() {
			// The returned status decides both whether state is recomputed and how soon the next
			// poll runs.
			HomeCountryStatus homeCountryStatus = m_LocationTracker.getIsInHomeCountry(m_bForceUpdate);
			m_bForceUpdate = false;
			UniPhoneLog.i(LOG_TAG, "Location: " + homeCountryStatus.name());
			// With an unchanged status, nothing is recomputed and the next poll is one hour away, or
			// one minute while the location is still being fetched.
			if (m_CurrentCountryStatus != null && m_CurrentCountryStatus == homeCountryStatus) {
				m_Handler.postDelayed(RequestNewLocationTask.this, homeCountryStatus == HomeCountryStatus.FETCHING_UPDATE
						? m_nShortDelayWhenFetching : m_nDelayBetweenLocationChanges);
			} else {
				UniPhoneLog.i(LOG_TAG, "Changing location status to: " + homeCountryStatus.name());
				switch (homeCountryStatus) {
				case ROAMING: {
					m_CurrentCountryStatus = homeCountryStatus;
					updateState();
					m_Handler.postDelayed(RequestNewLocationTask.this, m_nDelayBetweenLocationChanges);
					break;
				}
				case HOME: {
					m_CurrentCountryStatus = homeCountryStatus;
					updateState();
					m_Handler.postDelayed(RequestNewLocationTask.this, m_nDelayBetweenLocationChanges);
					break;
				}
				case UNKNOWN: {
					m_CurrentCountryStatus = HomeCountryStatus.UNKNOWN;
					updateState();
					m_Handler.postDelayed(RequestNewLocationTask.this, m_nDelayBetweenLocationChanges);
					break;
				}
				// No updateState here: the stored row keeps its previous location bits until a
				// later change or connectivity broadcast rebuilds it.
				case FETCHING_UPDATE: {
					m_CurrentCountryStatus = homeCountryStatus;
					m_Handler.postDelayed(RequestNewLocationTask.this, m_nShortDelayWhenFetching);
					break;
				}
				default:
					m_Handler.postDelayed(RequestNewLocationTask.this, m_nDelayBetweenLocationChanges);
					break;
				}
			}
		}
	}
	
	private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Any connectivity change rebuilds the row and may switch whether login is allowed.
        	updateState();
        }
    }
}
