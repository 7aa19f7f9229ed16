/*
 * Represents a contact identified by SIP address, with a display name, a user name, a CbuddyInfo
 * and a CbuddyPresence, and can be passed between Android components as a Parcelable.
 * writeToParcel writes three strings and then has the info and presence objects append their own
 * fields. The Parcel constructor reads back in that same order, so the two must change together.
 * equals and hashCode use only the SIP address, so two buddies with the same address are the same
 * HashMap key whatever their names or presence. getPresenceNote and getPresenceStatus read through
 * to the presence object.
 */
package com.ixsarix.uniphone.wrappers;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsarix.uniphone.UniPhoneLog;

public class Cbuddy implements Parcelable
{
    private static final String LOG_TAG = "Cbuddy";

    /**
     * Buddy type codes 0 to 4; no field in this class stores one.
     */
    public static final int BUDDY_TYPE_ACCEPTED = 0;
    public static final int BUDDY_TYPE_BLOCKED  = 1;
    public static final int BUDDY_TYPE_INVITED  = 2;
    public static final int BUDDY_TYPE_PENDING  = 3;
    public static final int BUDDY_TYPE_REVOKED  = 4;

    private String     m_sDisplayName;
    private String     m_sSipAddress;
    private String     m_sUserName;
    
    /**
     * These hold the objects passed in or set, not copies; a caller changing the object returned
     * by getBuddyInfo or getBuddyPresence changes this buddy too.
     */
    private CbuddyInfo m_BuddyInfo;
    private CbuddyPresence m_BuddyPresence;
    
	
	// Public static members
    public static final Parcelable.Creator<Cbuddy> CREATOR =
            new Parcelable.Creator<Cbuddy>()
            {
                // Android looks up CREATOR when unparceling and rebuilds the buddy through the
                // Parcel constructor.
                public Cbuddy createFromParcel(Parcel source)
                {
                    return new Cbuddy(source);
                }

                public Cbuddy[] newArray(int size)
                {
                    return new Cbuddy[size];
                }
            };	
	
    
	// Constructors
    public Cbuddy() 
    {
        m_sDisplayName = "";
        m_sSipAddress = "";
        m_sUserName = "";

        m_BuddyInfo = new CbuddyInfo();
        m_BuddyPresence = new CbuddyPresence();
    }

    public Cbuddy(String saSipAddress, String saUserName, String saDisplayName)
    {
        m_sDisplayName = saDisplayName;
        m_sSipAddress  = saSipAddress;
        m_sUserName    = saUserName;

        m_BuddyInfo = new CbuddyInfo();
        m_BuddyPresence = new CbuddyPresence();
    }

    /**
     * Info and presence must be non-null, because getPresenceNote, getPresenceStatus and
     * writeToParcel call methods on them.
     */
    public Cbuddy(String saSipAddress, String saUserName, String saDisplayName, CbuddyInfo ABuddyInfo, CbuddyPresence ABuddyPresence)
    {
        m_sDisplayName = saDisplayName;
        m_sSipAddress = saSipAddress;
        m_sUserName = saUserName;

        m_BuddyInfo = ABuddyInfo;
        m_BuddyPresence = ABuddyPresence;
    }
    
    
    // Constructor called when using Parcelable
    public Cbuddy(Parcel aSource)
    {
    	// The read order must match writeToParcel: display name, SIP address and user name, then
    	// the info's three strings, then the presence's string and int.
    	m_sDisplayName = aSource.readString();
        m_sSipAddress = aSource.readString();
        m_sUserName = aSource.readString();

        m_BuddyInfo = new CbuddyInfo(aSource);
        m_BuddyPresence = new CbuddyPresence(aSource);
    }


    // Public methods
    public CbuddyInfo getBuddyInfo()
    {
    	return m_BuddyInfo;
    }

    public CbuddyPresence getBuddyPresence()
    {
    	return m_BuddyPresence;
    }
    
	public String getDisplayName()
	{
		return m_sDisplayName;
	}

    public Bitmap getImage()
    {
    	// Always returns null; no image is held.
    	return null;
    }

    public String getName()
    {
        String sName;

        // Falls back to the user name when the display name is null or empty; for example, display
        // name "" with user name "u1" gives "u1".
        if (m_sDisplayName != null && !m_sDisplayName.equals(""))
        {
            sName = m_sDisplayName;
        }
        else
        {
            sName = m_sUserName;
        }

        return sName;
    }

    public String getPresenceNote()
    {
        return m_BuddyPresence.getPresenceNote();
    }

    public int getPresenceStatus()
    {
        return m_BuddyPresence.getPresenceStatus();
    }

	public String getSipAddress()
	{
		return m_sSipAddress;
	}

	public String getUserName()
	{
		return m_sUserName;
	}

	public void setBuddyInfo(CbuddyInfo ABuddyInfo)
	{
        m_BuddyInfo = ABuddyInfo;
    }

	public void setBuddyPresence(CbuddyPresence ABuddyPresence)
	{
        m_BuddyPresence = ABuddyPresence;
    }

    public void setDisplayName(String ADisplayName)
	{
		m_sDisplayName = ADisplayName;
	}

	public void setSipAddress(String saSipAddress)
	{
		m_sSipAddress = saSipAddress;
	}

    public void setUserName(String saUserName)
	{
		m_sUserName = saUserName;
	}


    // Public methods (HashMap calls equals() and hashCode() to determine whether a key already is in the HashMap
    // (when put() is called).
    public boolean equals(Object aObject)
    {
        boolean bResult;

        // Two buddies are equal when their SIP addresses match by String.equals; display name,
        // user name, info and presence are ignored.
        if (aObject instanceof Cbuddy)
        {
        	String sOtherSipAddress = ((Cbuddy)aObject).getSipAddress();
            bResult = this.m_sSipAddress.equals(sOtherSipAddress);
        }
        else
        {
            // A non-Cbuddy argument, including null, can never be this object, so Object.equals
            // returns false here.
            bResult = super.equals(aObject);
        }

        return bResult;
    }

    public int hashCode()
    {
        // Returns the SIP address hash, matching equals().
        return m_sSipAddress != null ? m_sSipAddress.hashCode() : 0;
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
		
		aDest.writeString(m_sDisplayName);
		aDest.writeString(m_sSipAddress);
		aDest.writeString(m_sUserName);
		
		// The nested objects are written inline instead of through writeParcelable, so the Parcel
		// constructor must rebuild them with their Parcel constructors in this same order.
		m_BuddyInfo.writeToParcel(aDest, naFlags);
		m_BuddyPresence.writeToParcel(aDest, naFlags);
	}
}
