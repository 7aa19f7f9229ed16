/*
 * Holds a fixed snapshot of cell phone state: a ready flag, a signal level and the current
 * operator name. There are no setters. The no-argument constructor gives not ready, level 0 and an
 * empty operator string.
 */
package com.ixsarix.uniphone.wrappers;

public class CcellPhoneSignal
{
	private boolean m_bCellPhoneReady;
	private int     m_nSignalLevel;
	private String  m_sCurrentOperator;

	public CcellPhoneSignal()
	{
        m_bCellPhoneReady   = false;  
        m_nSignalLevel      = 0;
        m_sCurrentOperator  = "";
	}

	public CcellPhoneSignal(boolean baCellPhoneReady, int naSignalLevel, String saCurrentOperator)
	{
        m_bCellPhoneReady   = baCellPhoneReady;  
        // The signal level is stored as passed, with no range check.
        m_nSignalLevel      = naSignalLevel;
        m_sCurrentOperator  = saCurrentOperator;
	}
	
    public boolean getCellPhoneReady()
	{
		return m_bCellPhoneReady;
	}

    public String getCurrentOperator()
	{
		return m_sCurrentOperator;
	}

    public int getSignalLevel()
	{
		return m_nSignalLevel;
	}
}
