/*
 * Fills call-log list rows from CallLogItem objects. Each row shows a display name resolved
 * through Ccontacts, a relative date string, a repeat count when an item groups several calls, and
 * an icon and name color chosen by call type. The constructor loads the three call-type drawables,
 * fixes the today, yesterday and one-week-ago reference dates, and reads the row layout's default
 * name color once. getView then reuses all of these for every row. When the contact-button feature
 * is on, a row's details button opens CallLogDetailActivity with the item and its resolved name.
 */
package com.ixsarix.uniphone.calllog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.wrappers.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends ArrayAdapter<CallLogItem> {

    /**
     * Evaluated once when the class is initialized, so a later change to the feature setting is
     * not seen by this adapter class.
     */
    private static final boolean s_bUseContactsButton = FeatureManager.useContactButtonInInternalCallLog();

    private final Context m_context;
    private Drawable m_CallTypeIncomingDrawable = null;
    private Drawable m_CallTypeOutgoingDrawable = null;
    private Drawable m_CallTypeMissedDrawable = null;

    private int m_NameEntryDefaultColor = 0;

    /**
     * Reference points for formatDateString. They are computed once in the constructor and never
     * refreshed, so an adapter kept alive past midnight keeps comparing against the day it was
     * built.
     */
    private Date m_CurrentDate;
    private Date m_YesterdayDate;
    private Date m_OneWeekAgoDate;

    public CallLogAdapter(Context aContext, List<CallLogItem> values) {
        super(aContext, R.layout.call_log_row_layout, values);
        m_context = aContext;

        m_CallTypeIncomingDrawable = m_context.getResources().getDrawable(R.drawable.call_type_incoming);
        m_CallTypeOutgoingDrawable = m_context.getResources().getDrawable(R.drawable.call_type_outgoing);
        m_CallTypeMissedDrawable = m_context.getResources().getDrawable(R.drawable.call_type_missed);

        m_CurrentDate = new Date(System.currentTimeMillis());

        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar is lenient by default, so a day of 0 rolls back into the previous month. On
        // March 1 this gives the last day of February, at the current time of day.
        cal.set(Calendar.DAY_OF_MONTH, currentDay - 1);
        m_YesterdayDate = cal.getTime();

        Calendar lastweekCal = Calendar.getInstance();
        int currentDayLastWeek = lastweekCal.get(Calendar.DAY_OF_MONTH);
        // Negative days roll back the same way. On the 3rd, 3 - 7 = -4 lands in the previous
        // month, exactly seven days earlier at the current time of day.
        lastweekCal.set(Calendar.DAY_OF_MONTH, currentDayLastWeek - 7);
        m_OneWeekAgoDate = lastweekCal.getTime();

        // Inflates a throwaway row only to read the layout's default name color. getView restores
        // this color on incoming and outgoing rows, because a recycled row may still be red from a
        // missed call.
        View view = android.view.View.inflate(m_context, R.layout.call_log_row_layout, null);
        TextView nameView = (TextView) view.findViewById(R.id.call_log_entry_name);
        m_NameEntryDefaultColor = nameView.getTextColors().getDefaultColor();
    }


    @Override
    public View getView(int position, View contactView, ViewGroup parent) {

        // Reuses the recycled row when the list passes one; otherwise a fresh row is inflated.
        if(contactView == null){
            contactView = android.view.View.inflate(m_context, R.layout.call_log_row_layout, null);
        }

        TextView nameView = (TextView) contactView.findViewById(R.id.call_log_entry_name);
        TextView dateView = (TextView) contactView.findViewById(R.id.call_log_entry_date);

        String number = getItem(position).getNumber();

        // Starts from the raw number and switches to the contact name only when Ccontacts finds a
        // contact for it.
        String name = number;
        Contact contact = Ccontacts.getContact(number);
        if(contact != null){
            name = contact.getName();
        }

        // If both are empty, no name is shown.
        String nameStringToDisplay = null;
        if (name.length() > 0) {
            nameStringToDisplay = name;
        } else if (number.length() > 0) {
            nameStringToDisplay = number;
        }

        long epocTime = getItem(position).getDate();
        String dateStringToDisplay = formatDateString(epocTime);

        // An item can group several calls. With 3 calls, the suffix " (3)" goes on the date when
        // the customization flag in FeatureManager is set, and on the name otherwise.
        int numberOfCalls = getItem(position).getNumberOfCalls();
        if(numberOfCalls > 1) {

            if (FeatureManager.isPildykPhoneCustomized()) {
                dateStringToDisplay += " (" + Integer.toString(numberOfCalls) + ")";
            } else {
                nameStringToDisplay += " (" + Integer.toString(numberOfCalls) + ")";
            }
        }

        nameView.setText(nameStringToDisplay);
        dateView.setText(dateStringToDisplay);

        ImageView icon = (ImageView) contactView.findViewById(R.id.call_log_entry_icon);
        int callType = getItem(position).getCallType();
        // Unknown call types get a blank icon and keep whatever name color the recycled row
        // already had.
        switch (callType) {
            case CallLogTable.CALL_LOG_TYPE_INCOMING:
                icon.setImageDrawable(m_CallTypeIncomingDrawable);
                nameView.setTextColor(m_NameEntryDefaultColor);
                break;
            case CallLogTable.CALL_LOG_TYPE_MISSED:
                icon.setImageDrawable(m_CallTypeMissedDrawable);
                nameView.setTextColor(Color.parseColor("#f20000"));
                break;
            case CallLogTable.CALL_LOG_TYPE_OUTGOING:
                icon.setImageDrawable(m_CallTypeOutgoingDrawable);
                nameView.setTextColor(m_NameEntryDefaultColor);
                break;
            default:
                icon.setImageResource(R.drawable.invisible_background);
                break;
        }

        ImageView view = (ImageView) contactView.findViewById(R.id.call_log_item_show_details_image);
        View detailsButton = contactView.findViewById(R.id.call_log_item_show_details_button);
        // The listener is attached only while the feature is on and the number is non-empty. Name
        // and position are copied into final locals so the anonymous listener can read them when
        // clicked.
        if (s_bUseContactsButton && number.length() > 0) {
            final String nameForDetailView = name;
            final int finalPosition = position;
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    Intent myIntent = new Intent(m_context, CallLogDetailActivity.class);
                    // The detail activity reads the item back with getParcelableExtra under this
                    // same key, and reads the name under CALL_LOG_DETAIL_NAME.
                    myIntent.putExtra("CallLogItem", getItem(finalPosition));
                    Bundle b = new Bundle();
                    b.putString(CallLogDetailActivity.CALL_LOG_DETAIL_NAME, nameForDetailView);
                    myIntent.putExtras(b);
                    m_context.startActivity(myIntent);
                }
            });
        }

        return contactView;
    }

    /**
     * Picks one of four forms by age. Today gives the localized today label plus the time, and
     * yesterday gives the yesterday label. Anything later than the moment seven days before
     * construction gives the weekday name, and older calls give the full year-month-day date.
     */
    private String formatDateString(long epocTime) {

        String dateString = null;
        // The day checks below compare the local-time year, month and day fields of
        // java.util.Date, so any two times on the same calendar day match regardless of the hour.
        Date callItemDate = new Date(epocTime);

        // If today
        if (callItemDate.getYear() == m_CurrentDate.getYear()
            && callItemDate.getMonth() == m_CurrentDate.getMonth()
            && callItemDate.getDate() == m_CurrentDate.getDate()) {

            // User time format preference (either 12 or 24h)
            if (DateFormat.is24HourFormat(m_context)) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                dateString = formatter.format(callItemDate);
            } else {
                // In 12-hour mode a call at 14:05 shows as "02:05 PM", with the AM/PM marker taken
                // from the default locale.
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                dateString = formatter.format(callItemDate);
            }
            dateString = m_context.getResources().getString(R.string.calllog_today) + " " + dateString;
        } else if (callItemDate.getYear() == m_YesterdayDate.getYear()
                && callItemDate.getMonth() == m_YesterdayDate.getMonth()
                && callItemDate.getDate() == m_YesterdayDate.getDate()) {

            dateString = m_context.getResources().getString(R.string.calllog_yesterday);
        } else if (callItemDate.compareTo(m_OneWeekAgoDate) > 0) {     // within the last week

            // Just the name of the day.
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
            // compareTo > 0 means strictly after the one-week-ago instant, which carries the
            // constructor's time of day. A call exactly at that instant falls through to the full
            // date.
            dateString = formatter.format(callItemDate);
            // Guards the substring split below, which needs at least one character. Longer weekday
            // names get only their first letter upper-cased, which covers locales that write day
            // names in lower case.
            if (dateString.length() <= 1) {
                dateString = dateString.toUpperCase();
            } else {
                dateString = dateString.substring(0, 1).toUpperCase() + dateString.substring(1); //uppercase first letter.
            }
        } else {
            // The date, in yyyy-MM-dd format
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            dateString = formatter.format(callItemDate);
        }

        return dateString;
    }
}
