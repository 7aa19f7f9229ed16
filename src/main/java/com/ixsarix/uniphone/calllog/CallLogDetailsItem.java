/*
 * Holds one call's start date and duration, and can be written to and read back from a Parcel as
 * two longs in a fixed order.
 */
package com.ixsarix.uniphone.calllog;

import android.os.Parcel;
import android.os.Parcelable;

public class CallLogDetailsItem implements Parcelable {

    private long m_Date;
    private long m_CallDuration;

    public CallLogDetailsItem(long aDate, long ACallDuration) {
        m_Date = aDate;
        m_CallDuration = ACallDuration;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, date first and then duration.
     * Changing one side without the other swaps the values.
     */
    public CallLogDetailsItem(Parcel in) {
        m_Date = in.readLong();
        m_CallDuration = in.readLong();
    }

    public long getDate() {
        return m_Date;
    }

    public void setDate(long aDate) {
        m_Date = aDate;
    }

    public long getCallDuration() {
        return m_CallDuration;
    }

    public void setCallDuration(long ACallDuration) {
        m_CallDuration = ACallDuration;
    }

    /**
     * Android requires this static CREATOR to rebuild items, and arrays of items, from a parcel.
     */
    public static final Parcelable.Creator<CallLogDetailsItem> CREATOR = new Parcelable.Creator<CallLogDetailsItem>() {

        @Override
        public CallLogDetailsItem createFromParcel(Parcel source) {
            return new CallLogDetailsItem(source);
        }

        @Override
        public CallLogDetailsItem[] newArray(int size) {
            return new CallLogDetailsItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(m_Date);
        dest.writeLong(m_CallDuration);
    }
}
