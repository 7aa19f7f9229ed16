/*
 * Holds a buddy's presence note and numeric presence status, and serializes them into an Android
 * Parcel as one string followed by one int. Cbuddy embeds it after CbuddyInfo in its own parcel.
 * Cbuddy's getPresenceNote and getPresenceStatus read through to this object. The no-argument
 * constructor starts with an empty note and a status of 1.
 */
package com.ixsarix.uniphone.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsarix.uniphone.UniPhoneLog;

public class CbuddyPresence implements Parcelable
{
	private static final String LOG_TAG = "CbuddyPresence";

	// Public static members
    public static final Parcelable.Creator<CbuddyPresence> CREATOR =
            new Parcelable.Creator<CbuddyPresence>()
            {
                // Lets a CbuddyPresence also be unparceled on its own through the Parcel
                // constructor.
                public CbuddyPresence createFromParcel(Parcel source)
                {
                    return new CbuddyPresence(source);
                }

                public CbuddyPresence[] newArray(int size)
                {
                    return new CbuddyPresence[size];
                }
            };		
	
	private String m_sNote;                                                                                                                                                               
	/**
	 * Status values are not range-checked; any int passed to the constructor or setter is stored.
	 */
	private int m_nPresenceStatus;
	
	
	// Constructors
	public CbuddyPresence() 
    {
		m_sNote = "";                                                                                                                                                               
		// The default status is 1 rather than the int default of 0.
		m_nPresenceStatus = 1;
    }
	
	
	// Constructor called when using Parcelable. The global parse order as written in writeToParcel needs to be used here.
	public CbuddyPresence(Parcel aSource)
	{
		// The order must match writeToParcel, string then int; reading the int first would misread
		// every later field.
		m_sNote = aSource.readString();
		m_nPresenceStatus = aSource.readInt();
	}

	public CbuddyPresence(String saNote, int naPresenceStatus)
	{
        m_sNote = saNote;
        m_nPresenceStatus = naPresenceStatus;
    }

	
	// Public methods
	public String getPresenceNote()
	{
		return m_sNote;
	}
	
	public int getPresenceStatus()
	{
		return m_nPresenceStatus;
	}
	
	public void setPresenceNote(String saNote)
	{
		m_sNote = saNote;
    }

	public void setPresenceStatus(int naStatus)
	{
		m_nPresenceStatus = naStatus;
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
		
		// Inside a Cbuddy parcel these two values are the last ones written, after CbuddyInfo's
		// three strings.
		aDest.writeString(m_sNote);
		aDest.writeInt(m_nPresenceStatus);

	}


}
