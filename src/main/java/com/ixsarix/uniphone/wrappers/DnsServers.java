package com.ixsarix.uniphone.wrappers;

/**
 * DNS 1 & 2 wrapper
 */
public class DnsServers
{
	/**
	 * DNS 1
	 */
	private String	m_sDns1;

	/**
	 * DNS 2
	 */
	private String	m_sDns2;

	/**
	 * Constructor
	 */
	public DnsServers()
	{

	}

	/**
	 * Constructor
	 * 
	 * @param saDns1
	 *            DNS 1
	 * @param saDns2
	 *            DNS 2
	 */
	public DnsServers( String saDns1, String saDns2 )
	{
		// Both addresses are stored as given, null included.
		m_sDns1 = saDns1;
		m_sDns2 = saDns2;
	}
}
