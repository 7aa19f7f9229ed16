/*
 * Represents one call log entry: number, name, name type, a type code, and start and end times as
 * longs. The no-argument constructor gives empty strings, times of 0 and type
 * CALL_LOG_TYPE_UNKNOWN. Number, name and name type have setters. The type can be changed through
 * the int overload of getType.
 */
package com.ixsarix.uniphone.wrappers;

public class CcallLogItem
{
	/**
	 * Here 0 means incoming and 3 means unknown, while CcallInfo uses 0 for unknown and 1 for
	 * incoming.
	 */
	public static final int CALL_LOG_TYPE_INCOMMING = 0;
	public static final int CALL_LOG_TYPE_MISSED = 1;
	public static final int CALL_LOG_TYPE_OUTGOING = 2;
	public static final int CALL_LOG_TYPE_UNKNOWN = 3;
	
	private String m_sNumber;
	private String m_sName;
	private String m_sNameType;
	private int m_nCallLogItemType;
	private long m_nStartTime;
	private long m_nEndTime;
	
	// Constructors
	public CcallLogItem()
	{
		m_sNumber = "";
		m_sName = "";
		m_sNameType = "";
		// The default is UNKNOWN (3) rather than 0, because 0 means incoming in this class.
		m_nCallLogItemType = CALL_LOG_TYPE_UNKNOWN;
		m_nStartTime = 0;
		m_nEndTime = 0;
	}

	public CcallLogItem(String saNumber, String saName, String saNameType, int naCallLogItemType, long laStartTime, long laEndTime)
	{
		m_sNumber = saNumber;
		m_sName = saName;
		m_sNameType = saNameType;
		m_nCallLogItemType = naCallLogItemType;
		// Start and end times are stored as given, with no check of their order.
		m_nStartTime = laStartTime;
		m_nEndTime = laEndTime;
	}
	
	
	// Public methods
	public long getEndTime()
	{
		return m_nEndTime;
	}

	public String getName()
	{
		return m_sName;
	}

	public String getNameType()
	{
		return m_sNameType;
	}

	public String getNumber()
	{
		return m_sNumber;
	}

	public long getStartTime()
	{
		return m_nStartTime;
	}

	public int getType()
	{
		return m_nCallLogItemType;
	}
	
	/**
	 * This int overload overwrites the stored type with naType and returns nothing.
	 */
	public void getType(int naType)
	{
		m_nCallLogItemType = naType;
	}
	
	public void setName(String saName)
	{
		m_sName = saName;
	}
	
	public void setNameType(String saNameType)
	{
		m_sNameType = saNameType;
	}
	
	public void setNumber(String saNumber)
	{
		m_sNumber = saNumber;
	}
	
}
