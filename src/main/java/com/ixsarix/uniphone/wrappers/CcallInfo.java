/*
 * Holds the details of one call: display name, item type, name, name type, number, ring tone and
 * duration. Values are set by a constructor and only read afterwards, since there are no setters.
 * The no-argument constructor sets every string to empty and leaves item type and duration at 0,
 * and type 0 equals eCallItemTypeUnknown.
 */
package com.ixsarix.uniphone.wrappers;

public class CcallInfo
{
	/**
	 * These item type codes differ from CcallLogItem's type codes, where 0 means incoming; values
	 * must not be copied between the two classes unmapped.
	 */
	public static final int eCallItemTypeUnknown  = 0;
    public static final int eCallItemTypeIncoming = 1;
    public static final int eCallItemTypeMissed   = 2;
    public static final int eCallItemTypeOutgoing = 3;

    private String       m_sDisplayName;
    private int          m_nDuration;
    private int          m_nItemType;
    private String       m_sName;
    private String       m_sNameType;
    private String       m_sNumber;
    private String       m_sRingTone;
	

    public CcallInfo()
	{
        m_sDisplayName = "";
        m_sName = "";
        m_sNameType = "";
        m_sNumber = "";
        m_sRingTone = "";

	}

    public CcallInfo(String saDisplayName, int naItemType, String saName, String saNameType, String saNumber, String saRingTone, int naDuration)
	{
        m_sDisplayName = saDisplayName;
        // Item type and duration are stored as passed, with no check against the codes above and
        // no range check.
        m_nItemType    = naItemType;
        m_sName        = saName;
        m_sNameType    = saNameType;
        m_sNumber      = saNumber;
        m_sRingTone    = saRingTone;
        m_nDuration    = naDuration;
	}

    
    // Public methods
    public String getDisplayName()
	{
		return m_sDisplayName;
	}

    public int getDuration()
    {
        return m_nDuration;
    }

    public int getItemType()
	{
		return m_nItemType;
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

    public String getRingTone()
	{
		return m_sRingTone;
	}
}
