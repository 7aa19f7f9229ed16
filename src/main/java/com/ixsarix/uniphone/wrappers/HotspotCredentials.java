package com.ixsarix.uniphone.wrappers;

/**
 * The object returns bundled hotspot credentials
 */
public class HotspotCredentials
{
	/**
	 * The user name of the top level account connected to the hotspot
	 */
	private String	m_sWisprUserName;

	/**
	 * The password of the top level account connected to the hotspot
	 */
	private String	m_sWisprPassword;

	/**
	 * Constructor
	 */
	public HotspotCredentials()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param saWisprUserName
	 *            The user name of the top level account connected to the hotspot
	 * @param saWisprPassword
	 *            The password of the top level account connected to the hotspot
	 */
	public HotspotCredentials( String saWisprUserName, String saWisprPassword )
	{
		// Stored as passed, without trimming or checks. The no-argument constructor leaves both
		// fields null.
		m_sWisprUserName = saWisprUserName;
		m_sWisprPassword = saWisprPassword;
	}
}
