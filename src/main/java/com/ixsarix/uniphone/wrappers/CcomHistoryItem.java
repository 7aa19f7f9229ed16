/*
 * One entry in a communication history: sender and receiver identity strings, a timestamp, and a
 * type code from 0 to 4. The type is set only by the four-argument constructor, because it has no
 * setter. The no-argument constructor leaves both ids null, the timestamp at 0 and the type at 0.
 * Type 0 equals eComHistoryItemTypeCall, not eComHistoryItemTypeUnknown.
 */
package com.ixsarix.uniphone.wrappers;

public class CcomHistoryItem 
{
	public static final int eComHistoryItemTypeCall = 0;
    public static final int eComHistoryItemTypeFileTransfer = 1;
	public static final int eComHistoryItemTypeInstantMessage = 2;
	public static final int eComHistoryItemTypePresenceInfo = 3;
	public static final int eComHistoryItemTypeUnknown = 4;
	
	
	private String m_sFromId;	// A string with identity information
	private String m_sToId;		// A string with identity information
	private long m_lTimestamp;
	private int m_nComHistoryItemType;
	
	public CcomHistoryItem() 
	{
	}

	public CcomHistoryItem(String saFromId, String saToId, long laTimestamp, int naComHistoryItemType) 
	{
        m_sFromId = saFromId;
        m_sToId = saToId;
        m_lTimestamp = laTimestamp;
        // The type is stored as passed, with no check against the five codes above.
        m_nComHistoryItemType = naComHistoryItemType;
	}

	public int getComHistoryItemType() 
	{
		return m_nComHistoryItemType;
	}

	public String getFromId() 
	{
		return m_sFromId;
	}

	public long getTimestamp() 
	{
		return m_lTimestamp;
	}
	
	public String getToId() 
	{
		return m_sToId;
	}
	
	public void setFromId(String saFromId) 
	{
		m_sFromId = saFromId;
	}

	public void setTimestamp(long laTimestamp) 
	{
		m_lTimestamp = laTimestamp;
	}
	
	public void setToId(String saToId) 
	{
		m_sToId = saToId;
	}

}
