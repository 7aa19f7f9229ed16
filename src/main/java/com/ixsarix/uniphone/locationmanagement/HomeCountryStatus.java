package com.ixsarix.uniphone.locationmanagement;

/**
 * 
 * @brief Used to describe the Home Country status of the user location
 *
 */
public enum HomeCountryStatus {
	HOME(0),
	ROAMING(1),
	/**
	 * ROAMING and FETCHING_UPDATE share code 1, so code 1 always maps back to ROAMING.
	 */
	FETCHING_UPDATE(1),
	UNKNOWN(2);
	
	private int code;

	HomeCountryStatus(int c) {
		code = c;
	}

    /**
     * 
     * @return the numeric code of the enum 
     */
	public int getCode() {
		return code;
	}
	
	public static HomeCountryStatus getHomeCountryStatusFromCode(int anCode) {
		HomeCountryStatus ret;
		switch (anCode) {
		case 0:
			ret = HOME;
			break;
		case 1:
			ret = ROAMING;
			break;
		case 2:
			ret = UNKNOWN;
			break;
		// Any unrecognised code maps to UNKNOWN.
		default:
			ret = UNKNOWN;
			break;
		}
		return ret;
	}
}
