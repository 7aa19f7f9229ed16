/*
 * Immutable snapshot of RTCP figures for the receive and transmit directions: maximum jitter,
 * packet count and lost packets for each.
 */
package com.ixsarix.uniphone.wrappers;

public class CrtcpStats
{
	public final int	m_nRxJitterMax;
	public final int	m_nRxPackets;
	public final int	m_nRxLostPackets;

	public final int	m_nTxJitterMax;
	public final int	m_nTxPackets;
	public final int	m_nTxLostPackets;

	/**
	 * Gives all six figures as zero.
	 */
	public CrtcpStats()
	{
		this( 0, 0, 0, 0, 0, 0 );
	}

	public CrtcpStats( int naRxJitterMax, int naRxPackets, int naRxLostPackets, int naTxJitterMax, int naTxPackets, int naTxLostPackets )
	{
		this.m_nRxJitterMax = naRxJitterMax;
		this.m_nRxPackets = naRxPackets;
		this.m_nRxLostPackets = naRxLostPackets;
		
		this.m_nTxJitterMax = naTxJitterMax;
		this.m_nTxPackets = naTxPackets;
		this.m_nTxLostPackets = naTxLostPackets;
	}
}
