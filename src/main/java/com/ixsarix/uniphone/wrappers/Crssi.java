package com.ixsarix.uniphone.wrappers;

/**
 * The object returns bundled values of connection RSSIs
 */
public class Crssi
{
	/**
	 * The current connected channel
	 */
	private int		m_nCurrentChannel;

	/**
	 * The current connected RSSI
	 */
	private int		m_nCurrentRssi;

	/**
	 * The highest RSSI
	 */
	private int		m_nHighestRssi;

	/**
	 * The current link speed
	 */
	private int		m_nLinkSpeed;

	/**
	 * The current connected SSID
	 */
	private String	m_sCurrentSsid;

	/**
	 * Is the interface currently connected
	 */
	private boolean	m_bConnected;

	/**
	 * Is this the UMTS interface
	 */
	private boolean	m_bUmts;

	/**
	 * Constructor
	 */
	public Crssi()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param naCurrentChannel
	 *            The current channel the interface is connected to
	 * @param naCurrentRssi
	 *            The current RSSI the interface is connected with
	 * @param naHighestRssi
	 *            The highest RSSI during this connection
	 * @param naLinkSpeed
	 *            The current link speed
	 * @param saCurrentSsid
	 *            The current connected to SSID
	 * @param baConnected
	 *            Is the interface currently connected
	 * @param baIsMobileInterface
	 *            Is this the UMTS interface
	 */
	public Crssi( int naCurrentChannel, int naCurrentRssi, int naHighestRssi, int naLinkSpeed, String saCurrentSsid, boolean baConnected, boolean baIsMobileInterface )
	{
		// All values are stored as given. The highest RSSI is not checked against the current one
		// here; the caller supplies both.
		m_nCurrentChannel = naCurrentChannel;
		m_nCurrentRssi = naCurrentRssi;
		m_nHighestRssi = naHighestRssi;
		m_nLinkSpeed = naLinkSpeed;
		m_sCurrentSsid = saCurrentSsid;
		m_bConnected = baConnected;
		m_bUmts = baIsMobileInterface;
	}

	/**
	 * @return The current channel the interface is connected to
	 */
	public int getCurrentChannel()
	{
		// Zero after the no-argument constructor. In that case the SSID getter returns null and
		// both flags return false.
		return m_nCurrentChannel;
	}

	/**
	 * @return The current RSSI the interface is connected with
	 */
	public int getCurrentRssi()
	{
		return m_nCurrentRssi;
	}

	/**
	 * @return The SSID the interface is connected to
	 */
	public String getCurrentSsid()
	{
		return m_sCurrentSsid;
	}

	/**
	 * @return The highest RSSI during this connection
	 */
	public int getHighestRssi()
	{
		return m_nHighestRssi;
	}

	/**
	 * @return The current link speed
	 */
	public int getLinkSpeed()
	{
		return m_nLinkSpeed;
	}

	/**
	 * @return is the interface currently connected
	 */
	public boolean isConnected()
	{
		return m_bConnected;
	}

	/**
	 * @return Is this the UMTS interface
	 */
	public boolean isUmts()
	{
		// Reports the baIsMobileInterface flag passed to the constructor.
		return m_bUmts;
	}
}
