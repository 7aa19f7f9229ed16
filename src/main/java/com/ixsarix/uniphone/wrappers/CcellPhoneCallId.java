/*
 * Wraps a cell phone call id int. The no-argument constructor sets it to INVALID_CALL_ID (0).
 * isEqual compares two instances by id value.
 */
package com.ixsarix.uniphone.wrappers;

public class CcellPhoneCallId
{
	public static final int INVALID_CALL_ID = 0; 
	
	private int m_nCallId;
	
	// Constructors
	public CcellPhoneCallId()
	{
		this(INVALID_CALL_ID);
	}
	
	public CcellPhoneCallId(int naCallId)
    {
		m_nCallId = naCallId;
    }

	
	// Public methods
	public int getCallId()
    {
    	return m_nCallId;
    }

	public boolean isEqual(CcellPhoneCallId aCellPhoneCallId)
	{
		// Reads the other instance's private field directly, which is allowed within the same
		// class; the argument must not be null.
		return (m_nCallId == aCellPhoneCallId.m_nCallId);
	}
}
