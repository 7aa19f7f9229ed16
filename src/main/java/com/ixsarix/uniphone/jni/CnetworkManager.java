/*
 * Tracks which bearers are up (Wi-Fi, mobile data or both) as a single static state machine, and
 * reports network availability and SSID data to the native engine through onNetworkConnect and
 * onSsid. Bearer events enter through callOnNetworkConnect, which dispatches to one handler per
 * event; each handler moves s_nNetworkState and decides whether the engine must hear about it.
 * lockToBearer pins the current IP address and switches to a LOCK_TO_BEARER variant of the state
 * until unlocked. Every engine report is gated by the notification flag, the connection-enabled
 * flag and, for mobile data, the PPP flag, all kept in shared static fields.
 */
package com.ixsarix.uniphone.jni;

import android.os.Handler;
import android.os.SystemClock;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.WifiStateReceiver;
import com.ixsarix.uniphone.networkutils.NetworkUtils;
import com.ixsarix.uniphone.wrappers.Crssi;
import com.ixsarix.uniphone.wrappers.DnsServers;

public class CnetworkManager {
	private static final String LOG_TAG = "CnetworkManager";

	/**
	 * Results of getConnectionStatus, derived from s_nNetworkState and, in the combined locked
	 * state, from s_nLockedNetworkType.
	 */
	public static final int eConnectionStatusUnknown = 0;
	public static final int eConnectionStatusDisconnected = 1;
	public static final int eConnectionStatusConnectedWifi = 2;
	public static final int eConnectionStatusConnectedMobileData = 3;

	/**
	 * Event codes accepted by callOnNetworkConnect; any other value leaves the state unchanged,
	 * though the before and after states are still logged.
	 */
	public static final int WIFI_DISCONNECTED_EVENT = 3;
	public static final int WIFI_CONNECTED_EVENT = 2;
	public static final int GSM_DISCONNECTED_EVENT = 1;
	public static final int GSM_CONNECTED_EVENT = 0;

	/**
	 * Values of s_nNetworkState; the LOCK_TO_BEARER variants are the states used while
	 * lockToBearer(true) is in effect.
	 */
	public static final int STATE_NO_CONNECTION = 0;
	public static final int STATE_WIFI_CONNECTED = 1;
	public static final int STATE_WIFI_CONNECTED_LOCK_TO_BEARER = 2;
	public static final int STATE_GSM_CONNECTED = 3;
	public static final int STATE_GSM_CONNECTED_LOCK_TO_BEARER = 4;
	public static final int STATE_WIFI_GSM_CONNECTED = 5;
	public static final int STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER = 6;

	/**
	 * Which bearer a lock applies to; set by handleLockToBearerEvent and reset to NOT_LOCKED at
	 * the end of an unlock.
	 */
	private static final int LOCKED_TO_GSM_NETWORK = 0;
	private static final int LOCKED_TO_WIFI_NETWORK = 1;
	private static final int NOT_LOCKED = -1;

	/**
	 * Milliseconds between retries of the Wi-Fi connected handling while no IP address is
	 * available yet.
	 */
	private static final int WAIT_FOR_WIFI_IP_ADDRESS_DELAY = 2000;

	private static final String EMPTY = "";

	/**
	 * When false, GSM-only states are reported to the engine as unavailable, and getIpAddress
	 * returns an empty string in STATE_GSM_CONNECTED.
	 */
	private static boolean s_bEnablePppConnection = false;

	/**
	 * When false, notifyAboutNetworkConnection reports failure and getIpAddress returns empty
	 * unless its caller overrides the check.
	 */
	private static boolean s_bIsConnectionEnabled = true;

	/**
	 * Gate for onNetworkConnect and onSsid; the state machine keeps tracking bearers while this is
	 * off, so enabling it later reports the current state.
	 */
	private static boolean s_bEnableConnectNotifications = false;

	private static boolean s_bLockedToBearer = false;

	/**
	 * Address captured when the lock is taken; getIpAddress returns it while locked even if the
	 * bearer changes, and it is set to null on unlock.
	 */
	private static String s_sLockedIpAddress;

	private static int s_nNetworkState = STATE_NO_CONNECTION;
	private static int s_nLockedNetworkType = NOT_LOCKED;

	/**
	 * bSucceeded carries availability; the second argument is always taken from
	 * Csettings.getAllowedToLogin().
	 */
	private static native void onNetworkConnect(boolean bSucceeded,
			boolean bCschemeRegistration);

	private static native void onSsid(Crssi aSsid);

	/**
	 * Single entry point for bearer events; all state changes caused by Wi-Fi or mobile data
	 * coming or going pass through here.
	 */
	public static void callOnNetworkConnect(int naNetworkEvent) {
		UniPhoneLog.d(LOG_TAG, "Current network state is: "
				+ translateNetworkStateToString(s_nNetworkState));

		switch (naNetworkEvent)
		{
			case GSM_CONNECTED_EVENT:
				handleGsmNetworkConnectedEvent();
				break;

			case GSM_DISCONNECTED_EVENT:
				handleGsmNetworkDisconnectedEvent();
				break;

			case WIFI_CONNECTED_EVENT:
				handleWifiNetworkConnectedEvent();
				break;

			case WIFI_DISCONNECTED_EVENT:
				handleWifiNetworkDisconnectedEvent();
				break;

			default:
				break;
		}

		UniPhoneLog.d(LOG_TAG, "New network state is: "
				+ translateNetworkStateToString(s_nNetworkState));

	}

	public static void connectNetwork() {
		notifyAboutNetworkConnection();
	}

	public static void disconnectNetwork() {
		notifyAboutNetworkDisconnected();
	}

	/**
	 * Only a real change triggers a report, so repeated calls with the same value send nothing.
	 */
	public static void enableConnection(boolean bEnable) {
		UniPhoneLog.d(LOG_TAG, "enableConnection " + bEnable);
		if (s_bIsConnectionEnabled != bEnable) {
			s_bIsConnectionEnabled = bEnable;
			notifyAboutNetworkConnection();
		}
	}

	public static void enableConnectNotifications(boolean bEnable) {
		UniPhoneLog.d(LOG_TAG, "enableConnectNotifications " + bEnable);
		// bChanged is true whenever notifications were off before the call, so a report fires only
		// on an off-to-on switch; enabling again while already on sends nothing.
		boolean bChanged = !s_bEnableConnectNotifications;
		s_bEnableConnectNotifications = bEnable;
		if (s_bEnableConnectNotifications && bChanged) {
			// Turning notifications on also re-enables the connection, so the first report
			// reflects the bearer state alone.
			s_bIsConnectionEnabled = true;
			notifyAboutNetworkConnection();
			if (s_nNetworkState != STATE_NO_CONNECTION) {
				// Sends current link speed, SSID and the Wi-Fi flag, with the first three fields
				// zero, but only when some bearer is up.
				onSsid(new Crssi(0, 0, 0, WifiStateReceiver
						.getCurrentLinkSpeed(), WifiStateReceiver
						.getCurrentSsid(), WifiStateReceiver
						.isConnectedToWifi(), false));
			}
		}
	}

	public static void enablePppConnection(boolean bEnable) {
		UniPhoneLog.d(LOG_TAG, "enablePppConnection " + bEnable);
		// A report is resent only in GSM-only states, because those are the only states whose
		// reported availability depends on this flag (see isGsmNetworkStateShouldBeReport).
		if (s_bEnablePppConnection != bEnable) {
			s_bEnablePppConnection = bEnable;
			UniPhoneService.getInstance().getTelephonyManager()
					.enableDataConnectionStateEvents(s_bEnablePppConnection);
			if (s_nNetworkState == STATE_GSM_CONNECTED
					|| s_nNetworkState == STATE_GSM_CONNECTED_LOCK_TO_BEARER) {
				notifyAboutNetworkConnection();
			}

		}
	}

	public static int getConnectionStatus() {
		int nResult = eConnectionStatusUnknown;

		// Combined unlocked state reports Wi-Fi; the combined locked state follows the locked
		// bearer, so a lock taken on GSM reports mobile data; an unlisted value stays
		// eConnectionStatusUnknown.
		switch (s_nNetworkState)
		{
			case STATE_GSM_CONNECTED:
			case STATE_GSM_CONNECTED_LOCK_TO_BEARER:
				nResult = eConnectionStatusConnectedMobileData;
				break;

			case STATE_WIFI_CONNECTED:
			case STATE_WIFI_CONNECTED_LOCK_TO_BEARER:
			case STATE_WIFI_GSM_CONNECTED:
				nResult = eConnectionStatusConnectedWifi;
				break;

			case STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER:
				if (s_nLockedNetworkType == LOCKED_TO_GSM_NETWORK) {
					nResult = eConnectionStatusConnectedMobileData;
				} else {
					nResult = eConnectionStatusConnectedWifi;
				}

				break;

			case STATE_NO_CONNECTION:
				nResult = eConnectionStatusDisconnected;
				break;

			default:
				break;
		}

		return nResult;
	}

	public static DnsServers getDnsServers() {
		DnsServers aDnsServers = NetworkUtils.getDnsServers();
		return aDnsServers;
	}

	/**
	 * While locked the captured address is returned even with no bearer up; otherwise an address
	 * is fetched only when a bearer is up, and STATE_GSM_CONNECTED with PPP disabled yields an
	 * empty string.
	 */
	public static String getIpAddress(boolean bAEvenWhenConnectionDisabled) {
		UniPhoneLog.d(LOG_TAG, "getIpAddress bAEvenWhenConnectionDisabled:"
				+ bAEvenWhenConnectionDisabled);
		String strIpAddress = EMPTY;

		if (isConnectionEnabled() || bAEvenWhenConnectionDisabled) {
			if (s_bLockedToBearer) {
				strIpAddress = s_sLockedIpAddress;
			} else {
				if (s_nNetworkState != STATE_NO_CONNECTION) {
					if (s_nNetworkState == STATE_GSM_CONNECTED
							&& s_bEnablePppConnection == false) {
						strIpAddress = "";
						UniPhoneLog.d(LOG_TAG,
								"not allow to use mobile connection");
					} else {
						UniPhoneLog.d(LOG_TAG,
								"try to get ip from networkutility");
						strIpAddress = NetworkUtils.getCurrentIpAddress();
					}
				}
			}
		}

		UniPhoneLog.v(LOG_TAG, "Current IP address is: " + strIpAddress);

		return strIpAddress;
	}

	public static boolean isConnectionEnabled() {
		UniPhoneLog.d(LOG_TAG, "isConnectionEnabled() "
				+ s_bIsConnectionEnabled);
		return s_bIsConnectionEnabled;
	}

	public static boolean isConnectNotificationsEnabled() {
		UniPhoneLog.d(LOG_TAG, "isConnectNotificationsEnabled "
				+ s_bEnableConnectNotifications);
		return s_bEnableConnectNotifications;
	}

	/**
	 * Only an actual transition does anything; locking while already locked, or unlocking while
	 * unlocked, just logs.
	 */
	public static void lockToBearer(boolean bEnable) {
		UniPhoneLog.d(LOG_TAG, "Current network state is: "
				+ translateNetworkStateToString(s_nNetworkState));

		if (s_bLockedToBearer == false && bEnable == true) {
			s_bLockedToBearer = true;
			// Captured before the state changes, so later getIpAddress calls return this address
			// for the whole lock.
			s_sLockedIpAddress = NetworkUtils.getCurrentIpAddress();
			handleLockToBearerEvent();
		} else if (s_bLockedToBearer == true && bEnable == false) {
			s_bLockedToBearer = false;

			// Example: locked at one address, now another non-empty one, so the engine gets
			// disconnect then connect; an empty new address sends nothing here.
			String strOldIpAddress = s_sLockedIpAddress;
			String strNewIpAddress = NetworkUtils.getCurrentIpAddress();
			s_sLockedIpAddress = null;

			if (!strNewIpAddress.equals(EMPTY)
					&& !strNewIpAddress.equals(strOldIpAddress)) {
				notifyAboutNetworkReconnected();
			}

			// Runs after the notification, so any reconnect report above is computed from the
			// still-locked state.
			handleUnLockToBearerEvent(strNewIpAddress);

			s_nLockedNetworkType = NOT_LOCKED;
		}

		UniPhoneLog.d(LOG_TAG,
				"new network state is: "
						+ translateNetworkStateToString(s_nNetworkState));
	}

	/**
	 * Success needs a bearer up, the connection enabled and no GSM-only state with PPP off;
	 * otherwise failure is sent, so every call yields one callback while notifications are on.
	 */
	public static void notifyAboutNetworkConnection() {
		UniPhoneLog.d(LOG_TAG, "notifyAboutNetworkConnection");
		if (isConnectNotificationsEnabled()) {
			if (s_nNetworkState != STATE_NO_CONNECTION
					&& isConnectionEnabled()
					&& isGsmNetworkStateShouldBeReport()) {
				UniPhoneLog
						.d(LOG_TAG, "Current network state is: "
								+ translateNetworkStateToString(s_nNetworkState));
				UniPhoneLog
						.d(LOG_TAG,
								"notifyAboutNetworkConnection, Network available, sending event to engine");
				onNetworkConnect(true, Csettings.getAllowedToLogin());
			} else {
				UniPhoneLog
						.d(LOG_TAG,
								"notifyAboutNetworkConnection, Network NOT available/allowed");
				onNetworkConnect(false, Csettings.getAllowedToLogin());
			}
		}
	}

	public static void notifyAboutNetworkDisconnected() {
		if (isConnectNotificationsEnabled()) {
			onNetworkConnect(false, Csettings.getAllowedToLogin());
		}
	}

	/**
	 * Disconnect first, then a fresh connect result, so the engine rebinds to whichever bearer the
	 * current state implies.
	 */
	public static void notifyAboutNetworkReconnected() {
		notifyAboutNetworkDisconnected();
		notifyAboutNetworkConnection();
	}

	public static void notifyAboutSsid(Crssi aRssi) {
		if (isConnectNotificationsEnabled()) {
			onSsid(aRssi);
		}
	}

	/**
	 * Only NO_CONNECTION to GSM reports; adding GSM under Wi-Fi changes the state silently since
	 * Wi-Fi stays the reported bearer, and states that already include GSM are ignored.
	 */
	private static void handleGsmNetworkConnectedEvent() {
		UniPhoneLog.d(LOG_TAG, "Get GSM network connected event");

		switch (s_nNetworkState)
		{
			case STATE_NO_CONNECTION:
				s_nNetworkState = STATE_GSM_CONNECTED;
				notifyAboutNetworkConnection();
				break;

			case STATE_WIFI_CONNECTED:
				s_nNetworkState = STATE_WIFI_GSM_CONNECTED;
				break;

			case STATE_WIFI_CONNECTED_LOCK_TO_BEARER:
				s_nNetworkState = STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER;
				break;

			default:
				break;

		}
	}

	private static void handleGsmNetworkDisconnectedEvent() {
		UniPhoneLog.d(LOG_TAG, "Get GSM network disconnected event");

		switch (s_nNetworkState)
		{
			// In the GSM locked state the state is kept but a report is still sent; with PPP off
			// it reports unavailable, with PPP on it reports available because the state still
			// reads as connected.
			case STATE_GSM_CONNECTED:
				s_nNetworkState = STATE_NO_CONNECTION;
				notifyAboutNetworkConnection();
				break;

			case STATE_GSM_CONNECTED_LOCK_TO_BEARER:
				notifyAboutNetworkConnection();
				break;

			case STATE_WIFI_GSM_CONNECTED:
				s_nNetworkState = STATE_WIFI_CONNECTED;
				notifyAboutNetworkConnection();
				break;

			// Drops to the Wi-Fi locked state only when the telephony manager reports
			// registration; otherwise the state stays as it was.
			case STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER: {
				if (UniPhoneService.getInstance().getTelephonyManager()
						.isRegistered() == true)
					s_nNetworkState = STATE_WIFI_CONNECTED_LOCK_TO_BEARER;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Maps each unlocked state to its locked variant; any other state is left as it is.
	 */
	private static void handleLockToBearerEvent() {
		UniPhoneLog.d(LOG_TAG, "Lock to bearer");

		switch (s_nNetworkState)
		{
			case STATE_WIFI_CONNECTED:
				s_nNetworkState = STATE_WIFI_CONNECTED_LOCK_TO_BEARER;
				break;

			case STATE_GSM_CONNECTED:
				s_nNetworkState = STATE_GSM_CONNECTED_LOCK_TO_BEARER;
				break;

			case STATE_WIFI_GSM_CONNECTED:
				s_nNetworkState = STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER;
				break;

			default:
				break;
		}

		// Only the GSM locked state records GSM; every other result, including no connection,
		// records Wi-Fi, e.g. the combined state locks as Wi-Fi and getConnectionStatus keeps
		// reporting Wi-Fi.
		if (s_nNetworkState == STATE_GSM_CONNECTED_LOCK_TO_BEARER) {
			s_nLockedNetworkType = LOCKED_TO_GSM_NETWORK;
		} else {
			s_nLockedNetworkType = LOCKED_TO_WIFI_NETWORK;
		}

	}

	/**
	 * Reverse of the lock mapping; the GSM locked state falls to NO_CONNECTION when no address is
	 * available now. No engine report is sent from here.
	 */
	private static void handleUnLockToBearerEvent(String strnewIpAddress) {
		UniPhoneLog.d(LOG_TAG, "Unlock bearer");

		switch (s_nNetworkState)
		{
			case STATE_WIFI_CONNECTED_LOCK_TO_BEARER:
				s_nNetworkState = STATE_WIFI_CONNECTED;
				break;

			case STATE_GSM_CONNECTED_LOCK_TO_BEARER: {
				if (strnewIpAddress.equals(EMPTY)) {
					s_nNetworkState = STATE_NO_CONNECTION;
					UniPhoneLog.d(LOG_TAG, "post timer, system time is: "
							+ SystemClock.uptimeMillis());
				}

				else {
					s_nNetworkState = STATE_GSM_CONNECTED;
				}
				break;
			}
			case STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER:
				s_nNetworkState = STATE_WIFI_GSM_CONNECTED;
				break;

			default:
				break;
		}
	}

	/**
	 * Created lazily on first retry with the calling thread's Looper; a single runnable instance
	 * is kept so removeCallbacks can cancel a pending retry.
	 */
	private static Handler s_NetworkManagerHandler = null;
	private static HandleWifiNetworkConnectedEventRunnable s_HandleWifiNetworkConnectedEventRunnable = null;

	private static class HandleWifiNetworkConnectedEventRunnable implements
			Runnable {
		@Override
		public void run() {
			handleWifiNetworkConnectedEvent();
		}
	}

	private static void handleWifiNetworkConnectedEvent() {
		UniPhoneLog.d(LOG_TAG, "Get WIFI network connected event");

		// Cancels any pending retry so a real event and a queued retry do not both run.
		if (s_NetworkManagerHandler != null
				&& s_HandleWifiNetworkConnectedEventRunnable != null) {
			s_NetworkManagerHandler
					.removeCallbacks(s_HandleWifiNetworkConnectedEventRunnable);
		}

		switch (s_nNetworkState)
		{
			case STATE_NO_CONNECTION: {
				// Wi-Fi counts as connected only once an address exists; the retry re-runs this
				// method, so it polls every 2000 ms while the state is NO_CONNECTION and no
				// address is found.
				String SsIp = NetworkUtils.getCurrentIpAddress();

				if (!SsIp.equals(EMPTY)) {
					s_nNetworkState = STATE_WIFI_CONNECTED;
					notifyAboutNetworkConnection();
				} else {
					// No IP address yet, retry after a delay
					if (s_NetworkManagerHandler == null)
						s_NetworkManagerHandler = new Handler();
					if (s_HandleWifiNetworkConnectedEventRunnable == null)
						s_HandleWifiNetworkConnectedEventRunnable = new HandleWifiNetworkConnectedEventRunnable();

					s_NetworkManagerHandler
							.postDelayed(s_HandleWifiNetworkConnectedEventRunnable,
									WAIT_FOR_WIFI_IP_ADDRESS_DELAY);
				}
				break;
			}

			// Wi-Fi joins an active GSM link: the engine gets disconnect then connect so it moves
			// over.
			case STATE_GSM_CONNECTED:
				s_nNetworkState = STATE_WIFI_GSM_CONNECTED;
				notifyAboutNetworkReconnected();
				break;

			case STATE_GSM_CONNECTED_LOCK_TO_BEARER:
				s_nNetworkState = STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER;
				break;

			default:
				break;
		}
	}

	private static void handleWifiNetworkDisconnectedEvent() {
		UniPhoneLog.d(LOG_TAG, "Get WIFI network disconnect event");

		switch (s_nNetworkState)
		{
			case STATE_WIFI_CONNECTED:
				s_nNetworkState = STATE_NO_CONNECTION;
				notifyAboutNetworkConnection();
				break;

			case STATE_WIFI_CONNECTED_LOCK_TO_BEARER: {
				// Locked to GSM: the state moves to GSM locked without a report; locked to Wi-Fi:
				// the locked bearer is gone, so no connection is reported.
				if (s_nLockedNetworkType == LOCKED_TO_GSM_NETWORK) {
					s_nNetworkState = STATE_GSM_CONNECTED_LOCK_TO_BEARER;
				} else {
					if (s_nLockedNetworkType == LOCKED_TO_WIFI_NETWORK) {
						s_nNetworkState = STATE_NO_CONNECTION;
						notifyAboutNetworkConnection();
					}
				}
				break;
			}
			// GSM remains, so the engine is told to reconnect over it.
			case STATE_WIFI_GSM_CONNECTED:
				s_nNetworkState = STATE_GSM_CONNECTED;
				notifyAboutNetworkReconnected();
				break;

			case STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER: {
				// Same rule as the Wi-Fi locked case, except that losing a Wi-Fi lock leaves plain
				// GSM and triggers a reconnect.
				if (s_nLockedNetworkType == LOCKED_TO_GSM_NETWORK) {
					s_nNetworkState = STATE_GSM_CONNECTED_LOCK_TO_BEARER;
				} else {
					if (s_nLockedNetworkType == LOCKED_TO_WIFI_NETWORK) {
						s_nNetworkState = STATE_GSM_CONNECTED;
						notifyAboutNetworkReconnected();
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * False only for the two GSM-only states with PPP disabled; every state involving Wi-Fi
	 * returns true.
	 */
	private static boolean isGsmNetworkStateShouldBeReport() {
		boolean bResult = true;
		UniPhoneLog.d(LOG_TAG,
				"Network state is:"
						+ translateNetworkStateToString(s_nNetworkState));
		if ((s_nNetworkState == STATE_GSM_CONNECTED || s_nNetworkState == STATE_GSM_CONNECTED_LOCK_TO_BEARER)
				&& !s_bEnablePppConnection) {
			bResult = false;
		}
		UniPhoneLog.d(LOG_TAG,
				"Leave function isGsmNetworkStateShouldBeReport, result is: "
						+ bResult);
		return bResult;
	}

	/**
	 * Log text such as "3, STATE_GSM_CONNECTED"; an unlisted value gives "STATE_UNKNOWN".
	 */
	private static String translateNetworkStateToString(int nState) {
		String strState = Integer.toString(nState) + ", ";

		switch (nState)
		{
			case STATE_NO_CONNECTION:
				strState += "STATE_NO_CONNECTION";
				break;

			case STATE_WIFI_CONNECTED:
				strState += "STATE_WIFI_CONNECTED";
				break;

			case STATE_WIFI_CONNECTED_LOCK_TO_BEARER:
				strState += "STATE_WIFI_CONNECTED_LOCK_TO_BEARER";
				break;

			case STATE_GSM_CONNECTED:
				strState += "STATE_GSM_CONNECTED";
				break;

			case STATE_GSM_CONNECTED_LOCK_TO_BEARER:
				strState += "STATE_GSM_CONNECTED_LOCK_TO_BEARER";
				break;

			case STATE_WIFI_GSM_CONNECTED:
				strState += "STATE_WIFI_GSM_CONNECTED";
				break;

			case STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER:
				strState += "STATE_WIFI_GSM_CONNECTED_LOCK_TO_BEARER";
				break;

			default:
				strState += "STATE_UNKNOWN";
				break;
		}

		return strState;
	}
}
