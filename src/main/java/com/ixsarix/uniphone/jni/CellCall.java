package com.ixsarix.uniphone.jni;

import com.ixsarix.uniphone.wrappers.CcellPhoneCallId;

/**
 * State of the one cell call that CcellPhone tracks; the same instance is reused for every call.
 */
public class CellCall {

	private CcellPhoneCallId m_CellPhoneCallId;
	private boolean m_bOutgoing;
	private int m_nCallState;
	private String m_sNumber;
	
	public CellCall()
	{
		// Starts idle and outgoing, so CcellPhone.isIdle treats a fresh instance as having no
		// call.
		m_CellPhoneCallId = new CcellPhoneCallId();
		m_bOutgoing = true;
		m_nCallState = CcellPhone.eCellPhoneCallStateIdle;
	}
	
	/**
	 * Get the call ID
	 */
	public CcellPhoneCallId getCallId() 
	{
		return m_CellPhoneCallId;
	}
	
	
	/**
	 * Get the call state 
	 */	
	public int getCallState()
	{
		return m_nCallState;
	}


	/**
	 * Get the number
	 */
	public String getNumber() 
	{
		return m_sNumber;
	}

	
	/**
	 * Checks if this cell call has the same call ID
	 */	
	public boolean hasCallId(CcellPhoneCallId ACellPhoneCallId)
	{
		return m_CellPhoneCallId.isEqual(ACellPhoneCallId);
	}
	
	
	/**
	 * Check whether the call is in active state or not
	 */	
	public boolean isActive()
	{
		return (m_nCallState == CcellPhone.eCellPhoneCallStateActive);
	}
	
	
	/**
	 * Check whether the call is in dialing state or not
	 */	
	public boolean isDialing()
	{
		return (m_nCallState == CcellPhone.eCellPhoneCallStateDialing);
	}	
	
	
	/**
	 * Check whether the call is in idle state or not
	 */	
	public boolean isIdle()
	{
		return (m_nCallState == CcellPhone.eCellPhoneCallStateIdle);
	}	
	

	/**
	 * Check whether the call is in incoming state or not
	 */	
	public boolean isIncoming()
	{
		return (m_nCallState == CcellPhone.eCellPhoneCallStateIncoming);
	}	

	/**
	 * Check whether the call is outgoing or not
	 */	
	public boolean isOutgoing()
	{
		return m_bOutgoing;
	}	

	
	/**
	 * Set the cell phone call ID
	 */	
	public void setCallId(CcellPhoneCallId ACellPhoneCallId)
	{
		m_CellPhoneCallId = ACellPhoneCallId;
	}	
	
	
	/**
	 * Set the call state; incoming marks the call as not outgoing, idle resets it to outgoing
	 */	
	public void setCallState(int ACallState)
	{
		m_nCallState = ACallState;
		
		// Other states leave the direction unchanged, so an incoming call that becomes active
		// still reports as not outgoing.
		if (isIncoming())
			m_bOutgoing = false;
		else if (isIdle())
			m_bOutgoing = true;
	}	

	/**
	 * Set the cell phone number
	 */	
	public void setNumber(String ANumber)
	{
		m_sNumber = ANumber;
	}
}
