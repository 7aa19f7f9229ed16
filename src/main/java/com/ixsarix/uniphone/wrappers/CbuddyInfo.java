/*
 * Holds a buddy's favorite link, group name and group id as strings, and serializes them into an
 * Android Parcel. Cbuddy writes it inline inside its own parcel, so writeToParcel and the Parcel
 * constructor must keep the same three-string order: favorite link, then group, then group id. The
 * no-argument constructor starts all three as empty strings. The three-string constructor and the
 * setters store values as given, including null.
 */
package com.ixsarix.uniphone.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsarix.uniphone.UniPhoneLog;

public class CbuddyInfo implements Parcelable
{
	private static final String LOG_TAG = "CbuddyInfo";
	
	// Public static members
    public static final Parcelable.Creator<CbuddyInfo> CREATOR =
            new Parcelable.Creator<CbuddyInfo>()
            {
                // Lets a CbuddyInfo also be unparceled on its own through the Parcel constructor.
                public CbuddyInfo createFromParcel(Parcel source)
                {
                    return new CbuddyInfo(source);
                }

                public CbuddyInfo[] newArray(int size)
                {
                    return new CbuddyInfo[size];
                }
            };		

	private String m_sFavoriteLink;
	private String m_sGroup;
	private String m_sGroupId;
	
	
	// Constructors
	public CbuddyInfo() 
    {
		m_sFavoriteLink = "";                                                                                                                                                               
		m_sGroup = "";
		m_sGroupId = "";
    }
	
	
	// Constructor called when using Parcelable. The global parse order as written in writeToParcel needs to be used here.
	public CbuddyInfo(Parcel aSource)
	{
		// Reads exactly three strings; when called from Cbuddy's parcel constructor this leaves
		// the parcel positioned at the CbuddyPresence fields.
		m_sFavoriteLink = aSource.readString();
		m_sGroup = aSource.readString();
		m_sGroupId = aSource.readString();
	}

	public CbuddyInfo(String saFavoriteLink, String saGroup, String sGroupId)
	{
        m_sFavoriteLink = saFavoriteLink;
        m_sGroup = saGroup;
        m_sGroupId = sGroupId;
    }

	
	// Public methods
	public String getFavoriteLink()
	{
		return m_sFavoriteLink;
	}
	
	public String getGroup()
	{
		return m_sGroup;
	}
	
	public String getGroupId()
	{
		return m_sGroupId;
	}
	
	public void setFavoriteLink(String saFavoriteLink)
	{
		m_sFavoriteLink = saFavoriteLink;
    }

	public void setGroup(String saGroup)
	{
		m_sGroup = saGroup;
    }

	public void setGroupId(String saGroup)
	{
		// Sets only the group id; m_sGroup is left unchanged.
		m_sGroupId = saGroup;
    }

	
	@Override
	public int describeContents()
	{
		// The parcel carries no file descriptors, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDest, int naFlags)
	{
		UniPhoneLog.v(LOG_TAG, "write to parcel");
		
		// Parcel.writeString accepts null and readString then returns null, so null fields survive
		// the round trip.
		aDest.writeString(m_sFavoriteLink);
		aDest.writeString(m_sGroup);
		aDest.writeString(m_sGroupId);
	}


}
