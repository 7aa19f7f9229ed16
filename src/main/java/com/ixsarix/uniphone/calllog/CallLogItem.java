/*
 * Keeps one phone number's call-log entry as a list of individual calls plus an overall call type,
 * duration and last date, and can be passed across Parcel boundaries. The number constructor
 * records the first call; addCall appends later ones, and getNumberOfCalls counts them.
 */
package com.ixsarix.uniphone.calllog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CallLogItem implements Parcelable
{

	// little trick to make arraylist parcelable of given type
	public static final Parcelable.Creator<CallLogItem> CREATOR = new Parcelable.Creator<CallLogItem>() {
		public CallLogItem createFromParcel(Parcel in) {
			return new CallLogItem(in);
		}
 
		public CallLogItem[] newArray(int size) {
			return new CallLogItem[size];
		}
	};
	
	private final String m_number;
	private long m_duration;
	private int m_callType;
	
	private long m_lastDate;
	private List<CallLogDetailsItem> m_calls;
	
	
	/**
	 * Initialize with the number and its first call
	 * @param number
	 * @param ADate
	 * @param ADuration
	 */
	public CallLogItem(String number, long ADate, long ADuration)
	{
		m_number = number;
		m_calls = new ArrayList<CallLogDetailsItem>();
		m_calls.add( new CallLogDetailsItem( ADate, ADuration ) );
		m_duration = 0;
	}
	
	
	/**
	 * Reads an int, long, long, string and typed list in exactly the order writeToParcel writes
	 * them; changing one side alone misreads every later field.
	 */
	public CallLogItem( Parcel in )
	{
		m_calls = new ArrayList<CallLogDetailsItem>();
		m_callType = in.readInt();
		m_duration = in.readLong();
		m_lastDate = in.readLong();
		m_number = in.readString();
		// readTypedList fills the list passed to it, so m_calls must already exist here.
		in.readTypedList(m_calls, CallLogDetailsItem.CREATOR);
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt( m_callType );
		dest.writeLong( m_duration );
		dest.writeLong( m_lastDate );
		dest.writeString( m_number );
		dest.writeTypedList(m_calls);
	}
	
	public void addCall( long ADate, long ADuration)
	{
		m_calls.add( new CallLogDetailsItem( ADate, ADuration ) );
	}
	
	public List<CallLogDetailsItem> getCalls()
	{
		return m_calls;
	}

	public final int getCallType() {
		return m_callType;
	}

	public final long getDate() {
		return m_lastDate;
	}

	public final long getDuration() {
		return m_duration;
	}

	public final String getNumber() {
		return m_number;
	}
	
	public final int getNumberOfCalls()
	{
		return m_calls.size();
	}

	public void setCallType(int callType) 
	{
		m_callType = callType;
	}

	public void setDate(long date) {
		m_lastDate = date;
	}

	public void setDuration(long duration) {
		m_duration = duration;
	}


}
