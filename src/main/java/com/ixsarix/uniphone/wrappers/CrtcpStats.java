package com.ixsarix.uniphone.wrappers;

/**
 * Receive and send RTCP statistics. The fields are final, so each update needs a new object.
 */
public class CrtcpStats
{
	public final int	m_nRxJitterMax;
	public final int	m_nRxPackets;
	public final int	m_nRxLostPackets;

	public final int	m_nTxJitterMax;
	public final int	m_nTxPackets;
	public final int	m_nTxLostPackets;

	public CrtcpStats()
	{
		this( 0, 0, 0, 0, 0, 0 );
	}

	/**
	 * Takes the receive values first, then the send values, each as jitter max, packets, lost
	 * packets.
	 */
	public CrtcpStats( int saRxJitterMax, int saRxPackets, int saRxLostPackets, int saTxJitterMax, int saTxPackets, int saTxLostPackets )
	{
		this.m_nRxJitterMax = saRxJitterMax;
		this.m_nRxPackets = saRxPackets;
		this.m_nRxLostPackets = saRxLostPackets;
		
		this.m_nTxJitterMax = saTxJitterMax;
		this.m_nTxPackets = saTxPackets;
		this.m_nTxLostPackets = saTxLostPackets;
	}
}
