/*
 * Tracks the device's Wi-Fi connection in static fields that any code can read through the static
 * getters, and reports connect and disconnect events to CnetworkManager. The constructor registers
 * this receiver for both the network-state and the Wi-Fi-state broadcasts, and unregister stops
 * both. On each broadcast, onReceive copies SSID, BSSID and link speed from WifiManager or clears
 * them. It then compares the SSID with the value held before the update and reports any change.
 */
package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixsarix.uniphone.jni.CnetworkManager;
import com.ixsarix.uniphone.wrappers.Crssi;

public class WifiStateReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "WifiStateReceiver";


	/**
	 * Link speed stored whenever Wi-Fi is not connected.
	 */
	public static final int UNKOWN = 0;
	
	
	/**
	 * These fields are static, so every instance writes to the same set of values and the last
	 * broadcast handled wins.
	 */
	private static boolean s_bIsConnectedToWifi = false;
	private static int s_nCurrentLinkSpeed = UNKOWN;
	private static String s_sCurrentSsid = "";
	private static String s_sCurrentBssid = "";
	
	private WifiManager m_WifiManager;
	private Context m_Context;
	public static String getCurrentBssid() {
		return s_sCurrentBssid;
	}

	public static int getCurrentLinkSpeed() {
		return s_nCurrentLinkSpeed;
	}

	public static String getCurrentSsid() {
		return s_sCurrentSsid;
	}

	public static boolean isConnectedToWifi() {
		return s_bIsConnectedToWifi;
	}

	private void setConnectedToWifi(boolean abIsConnectedToWifi) {
		WifiStateReceiver.s_bIsConnectedToWifi = abIsConnectedToWifi;
	}

	private void setCurrentBssid(String asBssid) {
		// A null value is stored as "", so the equals comparisons in onReceive never see null.
		if (asBssid == null)
			WifiStateReceiver.s_sCurrentBssid = "";
		else
			WifiStateReceiver.s_sCurrentBssid = asBssid;
	}

	private void setCurrentLinkSpeed(int anLinkSpeed) {
		WifiStateReceiver.s_nCurrentLinkSpeed = anLinkSpeed;
	}

	private void setCurrentSsid(String asSsid) {
		if (asSsid == null)
			WifiStateReceiver.s_sCurrentSsid = "";
		else
			WifiStateReceiver.s_sCurrentSsid = asSsid;
	}



	public WifiStateReceiver(Context aContext) {
		super();
		// These literals are the action values that onReceive matches as
		// NETWORK_STATE_CHANGED_ACTION and WIFI_STATE_CHANGED_ACTION.
		aContext.registerReceiver(this,	new IntentFilter("android.net.wifi.STATE_CHANGE"));
		aContext.registerReceiver(this,	new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
		m_WifiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		m_Context = aContext;
	}

	public void unregister() {
		// One call removes the receiver from both filters registered in the constructor.
		m_Context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		UniPhoneLog.d(LOG_TAG, "onReceive()");

		if (aIntent == null) {
			return;
		}

		if (aIntent.getAction() == null) {
			return;
		}

		// Captured before any update, so the checks at the end can detect a change made by this
		// broadcast.
		String sPreviousSsid = getCurrentSsid();
		String sPreviousBssid = getCurrentBssid();

		String sAction = aIntent.getAction();

		if (sAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo) aIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			switch (networkInfo.getState()) {
			case CONNECTING:
				UniPhoneLog.d(LOG_TAG, "WIFI network state CONNECTING");
				break;
			case CONNECTED:
				UniPhoneLog.d(LOG_TAG, "WIFI network state CONNECTED");
				UniPhoneLog.d(LOG_TAG, m_WifiManager.getConnectionInfo().toString());
				setConnectedToWifi(true);
				
				// The event fires before SSID, BSSID and speed are stored, so any code reached
				// from it still sees the previous values through the getters.
				CnetworkManager.callOnNetworkConnect(CnetworkManager.WIFI_CONNECTED_EVENT);
				
				setCurrentSsid(m_WifiManager.getConnectionInfo().getSSID());
				setCurrentBssid(m_WifiManager.getConnectionInfo().getBSSID());
				setCurrentLinkSpeed(m_WifiManager.getConnectionInfo().getLinkSpeed());			
				break;
			case DISCONNECTED:
				UniPhoneLog.d(LOG_TAG, "WIFI network state DISCONNECTED");
				
				setConnectedToWifi(false);
				CnetworkManager.callOnNetworkConnect(CnetworkManager.WIFI_DISCONNECTED_EVENT);
				
				setCurrentSsid("");
				setCurrentBssid("");
				setCurrentLinkSpeed(UNKOWN);				
				break;
			case DISCONNECTING:
				UniPhoneLog.d(LOG_TAG, "WIFI network state DISCONNECTING");
				break;
			case SUSPENDED:
				UniPhoneLog.d(LOG_TAG, "WIFI network state SUSPENDED");
				break;
			default:
				UniPhoneLog.d(LOG_TAG, "WIFI network state UNKNOWN");
				break;
			}
		} else if (sAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// With the -1 default, no case matches and nothing changes.
			int nWifiState = aIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
			switch (nWifiState) {
			case WifiManager.WIFI_STATE_DISABLING:
				UniPhoneLog.d(LOG_TAG, "WIFI_STATE_DISABLING");
				break;
			case WifiManager.WIFI_STATE_DISABLED:
				UniPhoneLog.d(LOG_TAG, "WIFI_STATE_DISABLED");
				
				setConnectedToWifi(false);
				// Same reset as DISCONNECTED: report Wi-Fi disconnected and clear the stored
				// network details.
				CnetworkManager.callOnNetworkConnect(CnetworkManager.WIFI_DISCONNECTED_EVENT);

				setCurrentSsid("");
				setCurrentBssid("");
				setCurrentLinkSpeed(UNKOWN);				
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				UniPhoneLog.d(LOG_TAG, "WIFI_STATE_ENABLING");
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				UniPhoneLog.d(LOG_TAG, "WIFI_STATE_ENABLED");
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				UniPhoneLog.d(LOG_TAG, "WIFI_STATE_UNKNOWN");
				break;
			}
		} 

		// notify about a changed SSID
		if (!sPreviousSsid.equals(getCurrentSsid())){
			UniPhoneLog.d(LOG_TAG, "SSID has changed");
			// A Wi-Fi loss such as "Home" to "" reports the empty SSID with connected false.
			// Reconnecting to the same SSID reports nothing, and neither do states that leave the
			// fields unchanged, such as CONNECTING.
			Crssi rssi =  new Crssi(0,0,0,getCurrentLinkSpeed(),getCurrentSsid(),isConnectedToWifi(),false);
			CnetworkManager.notifyAboutSsid(rssi);
			

		}
		// A BSSID change is only logged.
		if (!sPreviousBssid.equals(getCurrentBssid())){
			UniPhoneLog.d(LOG_TAG, "BSSID has changed");

		}
		
	}
}
