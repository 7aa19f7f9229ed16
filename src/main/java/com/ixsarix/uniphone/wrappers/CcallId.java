/*
 * Records a call id number and three independent flags: cell call, initialized and VoIP. All four
 * are set only by the four-argument constructor, and no setters exist. The no-argument constructor
 * leaves the id at 0 and every flag false.
 */
package com.ixsarix.uniphone.wrappers;

public class CcallId
{
	private int m_nCallId;
	private boolean m_bIsCellCallId;
	private boolean m_bIsInitialized;
	private boolean m_bIsVoipCallId;
	

	// Constructors
    public CcallId()
    {
    }

    public CcallId(int naCallId, boolean baIsCellCallId, boolean baIsInitialized, boolean baIsVoipCallId)
    {
    	m_nCallId        = naCallId;
    	m_bIsCellCallId  = baIsCellCallId;
    	m_bIsInitialized = baIsInitialized;
    	m_bIsVoipCallId  = baIsVoipCallId;
    }

    
    // Public methods
    public int getCallId()
    {
    	return m_nCallId;
    }
    
	public boolean isCellCallId()
	{
		return m_bIsCellCallId;
	}
	
	public boolean isInitialized()
	{
		return m_bIsInitialized;
	}
	
	public boolean isVoipCallId()
	{
		return m_bIsVoipCallId;
	}
}
