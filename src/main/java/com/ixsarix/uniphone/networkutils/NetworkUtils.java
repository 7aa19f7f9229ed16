package com.ixsarix.uniphone.networkutils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixsarix.uniphone.WifiStateReceiver;
import com.ixsarix.uniphone.wrappers.DnsServers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Static helpers for reading the device's address, Wi-Fi name, DNS servers and connection state.
 */
public class NetworkUtils {
	private static final String UNKNOWN_IP_ADDRESS = "0.0.0.0";
	private static final String SYSTEM_PROPERTY_SECONDARY_DNS = "net.dns2";
	private static final String SYSTEM_PROPERTY_PRIMARY_DNS = "net.dns1";
	private static final String SYSTEM_PROPERTY_GET = "getprop ";
	
	
	/**
     * Returns a human readable ip.
     *
     * @return human readable IP.
     */
    public static String getCurrentIpAddress(){
    	String addr = "";

		try {
			// The outer loop does not stop after a match. The result is the first non-loopback
			// IPv4 address of the last interface that has one.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String adress = inetAddress.getHostAddress();

					// Only want IPv4
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(adress)) {						
							addr = inetAddress.getHostAddress();
							
							// Stop scanning this interface's addresses
							break;						
					}
				}
			}
		} catch (SocketException ex) {
			// do nothing
		}

		// An unassigned address is reported as "". So is the case where nothing was found or the
		// interfaces could not be listed.
		if(addr.equals(UNKNOWN_IP_ADDRESS)){
			addr = "";
		}
		return addr;
    }

    
    /**
     * Returns current network SSID.
     *
     * @return SSID for current network.
     */
	public static String getCurrentNetworkName() {
		return WifiStateReceiver.getCurrentSsid();
	}
    
	/**
	 * Gets the secondary and primary DNS
	 * 
	 * @return {@link DnsServers}
	 */
	public static DnsServers getDnsServers() {
		// Read SystemProperty to get dns.
		//
		String primaryDns = getSystemProp(SYSTEM_PROPERTY_PRIMARY_DNS);
		String secondaryDns = getSystemProp(SYSTEM_PROPERTY_SECONDARY_DNS);
		
		// With no secondary DNS, both entries hold the primary. The primary itself may be null or
		// "" if getprop failed or printed nothing.
		if (secondaryDns == null || secondaryDns.equals("")) {
			secondaryDns = primaryDns;
		}
		
		DnsServers dnsServers = new DnsServers(primaryDns, secondaryDns);
		return dnsServers;
	}

	/**
	 * Checks the mobile data status of the NetworkInfo
	 * @param aNetInfo
	 * @return true if mobile data is connected.
	 */
	public static boolean isMobileDataConnectionOk(NetworkInfo aNetInfo) {
		boolean bResult = false;

		// Only TYPE_MOBILE counts as mobile data. A null aNetInfo throws NullPointerException.
		switch (aNetInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			bResult = true;
			break;
		case ConnectivityManager.TYPE_WIFI:
			bResult = false;
			break;
		default:
			bResult = false;
			break;
		}

		// A mobile network that is not yet CONNECTED is reported as not OK.
		if (bResult) {
			if (aNetInfo.getState() == NetworkInfo.State.CONNECTED) {
				aNetInfo.getSubtype();
			} else {
				bResult = false;
			}
		}
		return bResult;
	}
	
	/**
	 * Checks the wifi status of the NetworkInfo
	 * @param aNetInfo
	 * @return true if the wifi is connected.
	 */
	public static boolean isWifiConnectionOk(NetworkInfo aNetInfo){
		boolean bReturn = false;


		// Requires both TYPE_WIFI and the CONNECTED state. A connecting Wi-Fi returns false.
		if(aNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
			if(aNetInfo.getState() == NetworkInfo.State.CONNECTED){
				bReturn = true;
			}
		}
		return bReturn;
	}
	
	/**
	 * Retrieves information from the system properties.
	 * @param saProp, The property to retrieve.
	 * @return the value of the property as a string.
	 */
	private static String getSystemProp(String saProp) {
	 	String sLine = null;
	 	Process p = null;
	 	BufferedReader br = null;
	 	try {
	 		// Runs the getprop shell command and reads its standard output.
	 		p = Runtime.getRuntime().exec(SYSTEM_PROPERTY_GET + saProp);
	 		InputStream in = p.getInputStream();
	 		InputStreamReader isr = new InputStreamReader(in);
	 		br = new BufferedReader(isr);
	 		// Only the first line is kept. It is null when getprop prints nothing or when the
	 		// command fails.
	 		sLine = br.readLine();
	 	}catch(Exception ex) {
	 		sLine = null;
	 	} finally {
	 		if (br != null) {
	 			try {
	 				br.close();
	 			} catch (Exception ex) {
	 				// ignore
	 			}
	 		}
	 		if (p != null) {
	 			p.destroy();
	 		}
	 	}
	 	return sLine;
	} 
}
