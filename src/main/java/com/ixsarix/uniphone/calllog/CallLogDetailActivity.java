/*
 * Shows one call-log entry in detail: the name or number, call type, date, contact image, a call
 * button, and a list of each grouped call with its time and duration. onCreate reads the
 * CallLogItem parcel and a name extra from the launching intent and decides whether the number
 * counts as a contact. populateView then fills the header, and a number of "-1" is handled as a
 * withheld caller that cannot be dialed. The m_bIsContact flag set in onCreate also decides
 * whether the options menu offers creating a new contact. onStart and onStop report this screen's
 * foreground state to VisibilityHandler.
 */
package com.ixsarix.uniphone.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Ccontacts;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallLogDetailActivity extends Activity {

    /**
     * Intent extra key under which the launcher passes the display name. The other three keys are
     * not read in this class.
     */
    public static final String CALL_LOG_DETAIL_NAME = "name";
    public static final String CALL_LOG_DETAIL_NUMBER = "phoneNumber";
    public static final String CALL_LOG_DETAIL_CALLTYPE = "callType";
    public static final String CALL_LOG_DETAIL_DATE = "date";

    private TextView m_NameView;
    private TextView m_NumberView;
    private TextView m_CalltypeView;
    private TextView m_DateView;
    private ImageView m_ImageView;
    private ListView m_List;

    private CallLogItem m_CallLogItem;

    private Button m_CallButton;

    /**
     * True for withheld numbers and for numbers that ContactsLookup matches. When true, no options
     * menu is shown.
     */
    private boolean m_bIsContact;


    /**
     * Stores a row's two text views in the view's tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView date;
        public TextView duration;
    }

    /**
     * Lists the individual calls grouped under one call-log entry. Rows are disabled, so they show
     * data but do not react to selection.
     */
    private class CallLogDetailsListAdapter extends BaseAdapter {

        private Context m_Context;
        private ArrayList<CallLogDetailsItem> m_Calls = new ArrayList<CallLogDetailsItem>();

        public CallLogDetailsListAdapter(Context aContext, ArrayList<CallLogDetailsItem> aCalls) {
            m_Context = aContext;
            m_Calls = aCalls;
        }

        @Override
        public int getCount() {
            return m_Calls.size();
        }

        @Override
        public Object getItem(int position) {
            return m_Calls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so -1 is returned for every position.
            return -1;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int aPosition, View aView, ViewGroup aParent) {

            ViewHolder holder = null;
            // New rows get a holder stored as their tag, and recycled rows take it back. This
            // relies on every row being created here.
            if (aView == null) {
                aView = android.view.View.inflate(m_Context, R.layout.call_log_detail_list_item, null);

                holder = new ViewHolder();
                holder.date = (TextView) aView.findViewById(R.id.call_log_details_item_time);
                holder.duration = (TextView) aView.findViewById(R.id.call_log_details_item_information);
                aView.setTag(holder);
            } else {
                holder = (ViewHolder) aView.getTag();
            }

            final CallLogDetailsItem callLogItem = m_Calls.get(aPosition);

            // Date
            if(DateFormat.is24HourFormat(m_Context)) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                holder.date.setText(formatter.format(new Date(callLogItem.getDate())));
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                holder.date.setText(formatter.format(new Date(callLogItem.getDate())));
            }

            // Time
            long callDuration = callLogItem.getCallDuration();
            // Duration is treated as seconds. 3725 splits into 1 hour, 2 minutes and 5 seconds and
            // shows "01:02:05", while 125 shows "02:05". Zero or negative durations show the
            // call-canceled text instead.
            if(callDuration > 0) {
                // Show in hours, minutes and seconds if more than an hour, otherwise hide hours.
                if(callDuration / 3600 > 0) {
                    holder.duration.setText(String.format("%02d:%02d:%02d", callDuration / 3600, (callDuration % 3600) / 60, (callDuration % 60)));
                } else {
                    holder.duration.setText(String.format("%02d:%02d", callDuration / 60, (callDuration % 60)));
                }
            } else {
                holder.duration.setText(R.string.call_canceled);
            }
            return aView;
        }
    }


    private void initializeViews() {
        m_NameView = (TextView) findViewById(R.id.call_log_detail_contact_name);
        m_NumberView = (TextView) findViewById(R.id.call_log_detail_contact_number);
        m_ImageView = (ImageView) findViewById(R.id.call_log_detail_contactImage);
        m_List = (ListView) findViewById(R.id.call_log_details_list);
        m_CalltypeView = (TextView) findViewById(R.id.call_log_detail_call_type);
        m_DateView = (TextView) findViewById(R.id.call_log_detail_date);
        m_CallButton = (Button) findViewById(R.id.call_log_details_call_button);

        m_List.setVerticalFadingEdgeEnabled(false);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.call_log_detail_activity);

        initializeViews();

        // The item arrives as a parcel under the "CallLogItem" key set by CallLogAdapter. If the
        // extra is missing, the next line throws.
        m_CallLogItem = (CallLogItem) getIntent().getParcelableExtra("CallLogItem");

        Bundle bundle = getIntent().getExtras();

        // A number of "-1" marks a withheld caller. It is treated as a contact so no menu appears,
        // and dialing is disabled.
        if (m_CallLogItem.getNumber().equals("-1")) {

            m_bIsContact = true;
            populateView(bundle);
            // Runs after populateView and replaces the name it set with the withheld label.
            m_NameView.setText(getString(R.string.incoming_view_withheld_name));
            // Also runs after populateView, so the button ends INVISIBLE and keeps its layout
            // space, rather than the GONE that populateView set.
            m_CallButton.setVisibility(View.INVISIBLE);

       } else {
            // Any match on a partial number counts as a known contact.
            m_bIsContact = ContactsLookup.getContactFromPartialNumber(m_CallLogItem.getNumber()) != null;

            populateView(bundle);
        }

        // The cast requires getCalls to return an ArrayList at runtime; otherwise it throws
        // ClassCastException.
        CallLogDetailsListAdapter adapter = new CallLogDetailsListAdapter(this, (ArrayList<CallLogDetailsItem>)m_CallLogItem.getCalls());
        m_List.setAdapter(adapter);
        // Returning false leaves long clicks unconsumed, so default handling can still run.
        m_List.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long clicks are not consumed.
                return false;
            }
        });

        // Call button click
        m_CallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aV) {
                // Withheld entries never dial. Others look up the contact so its name and name
                // type are passed along with the number.
                if(!m_CallLogItem.getNumber().equals("-1")) {
                    Contact contact = Ccontacts.getContact(m_CallLogItem.getNumber());
                    Cphone.dialCallIfReady(CallLogDetailActivity.this, m_CallLogItem.getNumber(), contact.getName(), contact.getNameType(), false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        boolean bResult = false;
        // Returning false shows no menu, so known contacts and withheld callers never see the
        // new-contact option.
        if (!m_bIsContact) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.calllog_detail_menu, aMenu);
            bResult = true;
        }
        return bResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean bResult = true;
        if (aItem.getItemId() == R.id.menu_calllog_detail_new_contact) {
            // Hands a tel: URI to the system contacts app, which shows the matching contact or
            // offers to create one.
            Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.fromParts("tel", m_CallLogItem.getNumber(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else {
            // Items other than the new-contact entry go to the default handling, and its result is
            // returned.
            bResult = super.onOptionsItemSelected(aItem);
        }
        return bResult;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Marks this screen as in the foreground. onStop clears the flag, so the pair brackets the
        // time the screen is visible.
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CALL_LOG_DETAILS_ACTIVITY, true);
    }


    @Override
    protected void onStop() {
        super.onStop();
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CALL_LOG_DETAILS_ACTIVITY, false);
    }

    private void populateView(Bundle aBundle) {

        String number = m_CallLogItem.getNumber();
        String name = aBundle.getString(CALL_LOG_DETAIL_NAME);
        int callType = m_CallLogItem.getCallType();
        long date = m_CallLogItem.getDate();

        // Contacts show the passed name above the number. For non-contacts, only the voicemail and
        // own SIP numbers keep the passed name; any other number moves into the name field and the
        // number line is left empty.
        if (m_bIsContact) {
            // Set name
            m_NameView.setText(name);

            // Set Number
            m_NumberView.setText(number);

        } else {
            if (number.equals(Csettings.getSipVoicemailNumber()) ||
                number.equals(Csettings.getSipNumber())) {
                m_NameView.setText(name);
                m_NumberView.setText(number);

            } else {
                m_NameView.setText(number);
                m_NumberView.setText("");
            }
        }

        // Sets the call-type label. The text color changes only under the customization flag, and
        // an unknown type leaves the label as laid out.
        switch (callType) {
        case CallLogTable.CALL_LOG_TYPE_INCOMING:
            m_CalltypeView.setText(R.string.call_log_details_call_type_incoming);
            if (FeatureManager.isPildykPhoneCustomized()) {
                m_CalltypeView.setTextColor(Color.parseColor("#FF134485"));
            }
            break;
        case CallLogTable.CALL_LOG_TYPE_MISSED:
            m_CalltypeView.setText(R.string.call_log_details_call_type_missed);
            if (FeatureManager.isPildykPhoneCustomized()) {
                m_CalltypeView.setTextColor(Color.parseColor("#f20000"));
            }
            break;
        case CallLogTable.CALL_LOG_TYPE_OUTGOING:
            m_CalltypeView.setText(R.string.call_log_details_call_type_outgoing);
            if (FeatureManager.isPildykPhoneCustomized()) {
                m_CalltypeView.setTextColor(Color.parseColor("#197F30"));
            }
            break;
        default:
            break;
        }

        // Date to string
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Only the calendar date is shown here; per-call times appear in the list rows.
        m_DateView.setText(formatter.format(new Date(date)));

        // Set the contact image if one is available.
        Contact contact = Ccontacts.getContact(number);
        // The stream is closed after decoding. A close failure is printed and otherwise ignored.
        InputStream contactImage = contact.getContactImageInputStream(this);
        if(contactImage != null) {
            m_ImageView.setImageBitmap(BitmapFactory.decodeStream(contactImage));
            try {
                contactImage.close();
            } catch (IOException aE) {
                aE.printStackTrace();
            }
        }



        // Withheld numbers hide the number line and remove the call button.
        if (number.equals("-1")) {
            m_NumberView.setVisibility(View.INVISIBLE);
            m_CallButton.setVisibility(View.GONE);
        }
    }
}
