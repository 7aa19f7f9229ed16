package com.ixsarix.uniphone.locationmanagement;

/**
 * 
 * @brief Used to describe the type of network connection we currently have
 */
public enum ConnectionType {

	/**
	 * Numeric codes returned by getCode(). NONE is 0 and means no connection.
	 */
	NONE(0),
	MOBILE_GPRS(1),
	MOBILE_EDGE(2),
	MOBILE_3G(3),
	MOBILE_4G(4),
	WIFI(5);
	
	private int code;
	
	ConnectionType(int c) {
		code = c;
	}
	
	public int getCode() {
		return code;
	}
}
