package com.ixsarix.uniphone.wrappers;

/**
 * The object returns bundled XDM credentials
 */
public class XcapCredentials
{
	/**
	 * The user name of the top level account connected to the XCAP root
	 */
	private String	m_sXcapUserName;

	/**
	 * The password of the top level account connected to the XCAP root
	 */
	private String	m_sXcapPassword;

	/**
	 * Constructor
	 */
	public XcapCredentials()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param saXcapUserName
	 *            The user name of the top level account connected to the XCAP root
	 * @param saXcapPassword
	 *            The password of the top level account connected to the XCAP root
	 */
	public XcapCredentials( String saXcapUserName, String saXcapPassword )
	{
		// Stored as passed, without trimming or checks. The no-argument constructor leaves both
		// fields null.
		m_sXcapUserName = saXcapUserName;
		m_sXcapPassword = saXcapPassword;
	}
}
