/*
 * Shows one contact's name, photo and phone numbers, and lets the user call a number, invite it by
 * SMS or edit the contact. onCreate only stores the lookup key from the launching intent and binds
 * the views. onResume reloads the contact from the contacts provider every time, fills the header
 * and builds the number list adapter, or finishes the activity if the contact cannot be loaded.
 * The options and context menu handlers read m_Contact and m_adapter, so they rely on that reload
 * having succeeded. onStart and onStop report this screen's foreground state to VisibilityHandler.
 */
package com.ixsarix.uniphone.phone.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarix.uniphone.DialogContent;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wrappers.Contact;
import com.ixsarix.uniphone.wrappers.PhoneNumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactDetailsActivity extends Activity
{
	/**
	 * Service link used by the invite SMS; it is only appended to the body in the second
	 * customization branch of sendInviteSMS, and the next constant replaces it under one
	 * customization.
	 */
	private static final String s_DEFAULT_SERVICE_URL = "www.vendor.example";
	private static final String s_TELE2_SERVICE_URL = "www.carrier.example/service";
	private static String LOG_TAG = "ContactDetailsActivity";

	/**
	 * Contact lookup key taken from the "contactLookUpKey" intent extra; onResume turns it into a
	 * lookup URI each time the screen resumes.
	 */
	private String m_contactLookupKey;
	private TextView m_NameView;
	private ImageView m_ImageView;
	private ListView m_Numberlist;

	/**
	 * Replaced on every onResume, so menu actions always act on the most recently loaded copy of
	 * the contact.
	 */
	private Contact m_Contact;
	/**
	 * Recreated on every onResume; both the tap listener and the context menu map a list position
	 * to a PhoneNumber through it.
	 */
	private ContactDetailsAdapter m_adapter;
	/**
	 * Must run after setContentView in onCreate, because findViewById only finds views in the
	 * inflated layout.
	 */
	private void initializeViews()
	{
		m_NameView = (TextView) findViewById(R.id.contact_detail_contact_name);
		m_ImageView = (ImageView) findViewById(R.id.contact_detail_contactImage);
		m_Numberlist = (ListView) findViewById( R.id.contact_details_list );
	}

	/**
	 * Long-press actions on a number row; the menu info position indexes the adapter's phone
	 * number list. Invite opens the SMS app for that number, call dials it with the contact's
	 * name, and any other item goes to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    PhoneNumber tmp= (PhoneNumber) m_adapter.getItem(info.position);

	    boolean bResult = true;

	    if(item.getItemId() == R.id.menu_contact_details_invite_contact)
	    {
	    	sendInviteSMS(tmp.m_sNumber);
	    }
	    else if(item.getItemId() == R.id.menu_contact_details_call_contact)
	    {
	    	Cphone.dialCallIfReady(this, tmp.m_sNumber, m_Contact.getName(), m_Contact.getNameType(), false);
	    } else {
	    	bResult = super.onContextItemSelected(item);
	    }
	    return bResult;
	}

	/**
	 * The contact itself is not loaded here but in onResume, so edits made in the contacts app
	 * show up when the user comes back.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details_view);

		m_contactLookupKey = getIntent().getStringExtra("contactLookUpKey");
		UniPhoneLog.i(LOG_TAG, m_contactLookupKey);

		initializeViews();
    }

	/**
	 * Uses the same feature check as the options menu, so the invite entry is hidden in both menus
	 * or in neither.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contact_details_contextmenu, menu);

	    if(! FeatureManager.isInviteFriendsEnabled()){
	    	menu.findItem(R.id.menu_contact_details_invite_contact).setVisible(false);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_details_menu, menu);
		if(! FeatureManager.isInviteFriendsEnabled()){
			menu.findItem(R.id.menu_contact_details_invite_contact).setVisible(false);
		}

		// Must return true for the menu to be displayed.
		return true;
	}

	/**
	 * Edit opens the system contact editor, invite sends an SMS invite, and every other item is
	 * passed to the superclass.
	 */
	public boolean onOptionsItemSelected( android.view.MenuItem item )
	{
		boolean bResult = true;
		if (item.getItemId() == R.id.menu_contact_details_edit_contact)
		{
			Intent editContactIntent = new Intent(android.content.Intent.ACTION_EDIT);
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, m_Contact.getLookupKey());
			// Resolves the stored lookup key to the contact's current URI; if the contact no
			// longer resolves, res is null and no editor is started.
			Uri res = ContactsContract.Contacts.lookupContact(getContentResolver(), lookupUri);
			editContactIntent.setData(res);
			editContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			editContactIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			if (res != null) startActivityForResult(editContactIntent, 4711);
		}
		else if(item.getItemId() == R.id.menu_contact_details_invite_contact)
		{
			// SMS invites need telephony; devices without it get an informational dialog instead.
			if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
			{
				// A single number is used directly, several numbers open a picker, and a contact
				// with no numbers only logs a warning.
				if(m_Contact.getPhoneNumbers().size() == 1)
				{
					//get number, open sms activity
					sendInviteSMS(m_Contact.getPhoneNumbers().get(0).m_sNumber);
				}
				else if(m_Contact.getPhoneNumbers().size() > 1)
				{
					// let the user pick one of the numbers
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.contact_details_select_number));

					// The picker rows are the number strings in the same order as the contact's
					// phone number list.
					ListView modeList = new ListView(this);
					String[] stringArray = new String[m_Contact.getPhoneNumbers().size()];
					int i = 0;
					for(PhoneNumber pn : m_Contact.getPhoneNumbers())
					{
						stringArray[i] = pn.m_sNumber;
						i++;
					}
					ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_list_item_1,  android.R.id.text1, stringArray);
					modeList.setAdapter(modeAdapter);
					builder.setView(modeList);
					final Dialog dialog = builder.create();
					modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id)
						{
							// The tapped row's own text is used as the number, so the SMS goes to
							// exactly the string that was shown.
							String number = ((TextView)view.findViewById(android.R.id.text1)).getText().toString();
							sendInviteSMS(number);

							// The picker is closed after the SMS app has been launched.
							dialog.dismiss();
						}
					});

					dialog.show();
				}
				else
				{
					UniPhoneLog.w(LOG_TAG, "No number on contact to invite!");
				}
			}
			else
			{
				//device has no sms feature
            	DialogContent dialogContent = new DialogContent(this);
            	dialogContent.setMessage(this.getString(R.string.invite_contact_device_cant_send_sms));
            	dialogContent.setNeutralButton(true);
            	UiUtilities.popUpDialog(dialogContent);
			}
		} else {
			bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}

	/**
	 * Opens the SMS app with an invite body that depends on the build's customization. The home
	 * country selection indexes two string arrays at the same position, so both arrays must have
	 * the same order and cover that index; with no selection stored (-1) the first entry is used.
	 */
	private void sendInviteSMS(String asTextMessageNumber)
	{
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);

		// The sms: URI carries the recipient; the same number is also put in the "address" extra
		// further down.
		sendIntent.setData(Uri.parse("sms:" + asTextMessageNumber));
		String sServiceUrl = s_DEFAULT_SERVICE_URL;
		 if(FeatureManager.isTele2Customized()){
			 sServiceUrl= s_TELE2_SERVICE_URL;
		 }

		// This customization's body is formatted with the user's own SIP number, not with the app
		// name and country.
		if(FeatureManager.isZonPhoneCustomized())
		{
			sendIntent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body), Csettings.getSipNumber()));
		}
    	else if(FeatureManager.isTele2Plus46Customized())
    	{
    		sendIntent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body_supporting_ios),getString(R.string.app_name),
    				getResources().getStringArray( R.array.wizard_country_selection )[Csettings.getHomeCountrySelection()],
    				getResources().getStringArray( R.array.in_set_home_country )[Csettings.getHomeCountrySelection()])
    				+ "\n" +
    				sServiceUrl);
    	}
		else
		{
			sendIntent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body_supporting_ios),getString(R.string.app_name),
					getResources().getStringArray( R.array.wizard_country_selection )[Math.max(0, Csettings.getHomeCountrySelection())],
					getResources().getStringArray( R.array.in_set_home_country )[Math.max(0, Csettings.getHomeCountrySelection())]));
		}

		sendIntent.putExtra("address", asTextMessageNumber);
		// setDataAndType is needed because setType alone would clear the sms: data URI; re-reading
		// getData keeps the URI set above.
		sendIntent.setDataAndType(sendIntent.getData(), "vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}

	/**
	 * Reloads the contact on every resume; the lookup URI is wrapped in an ACTION_PICK intent
	 * because that is the form Contact.getContactFromDatabase is called with here.
	 */
	protected void onResume()
	{
		super.onResume();

		Intent contactIntent = new Intent(Intent.ACTION_PICK);

		contactIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, m_contactLookupKey));

		m_Contact = Contact.getContactFromDatabase(this, contactIntent);
		// On a failed load there is nothing to show, so the screen logs a warning and closes
		// instead of leaving a blank view.
		if(m_Contact != null)
		{
			populateView();
			m_adapter = new ContactDetailsAdapter(this, m_Contact.getPhoneNumbers());
			m_Numberlist.setAdapter(m_adapter);
			m_Numberlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id)
				{
					// A plain tap dials the number directly, the same way the context menu's call
					// action does.
					PhoneNumber tmp= (PhoneNumber) m_adapter.getItem(position);

					Cphone.dialCallIfReady(ContactDetailsActivity.this, tmp.m_sNumber, m_Contact.getName(), m_Contact.getNameType(), false);
				}
			});

			// Enables the long-press menu handled by onCreateContextMenu and
			// onContextItemSelected.
			registerForContextMenu( m_Numberlist );
		} else {
			UniPhoneLog.w(LOG_TAG, "Error loading contact!");
			finish();
		}
	}

	/**
	 * Marks this screen as being in the foreground; onStop clears the same flag, so the two calls
	 * always come in pairs.
	 */
	protected void onStart(){
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CONTACT_DETAILS_ACTIVITY, true);
		super.onStart();
	}

	protected void onStop(){
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CONTACT_DETAILS_ACTIVITY, false);
		super.onStop();
	}

	/**
	 * Sets the name, then the photo when the contact has one; without a stream the image view
	 * keeps whatever the layout shows by default.
	 */
	private void populateView()
	{
		m_NameView.setText(m_Contact.getName());
		InputStream stream = m_Contact.getContactImageInputStream(this);
		if(stream != null)
		{
			m_ImageView.setImageBitmap(BitmapFactory.decodeStream(stream));
			try
			{
				// The stream is closed only after decoding has finished; a failure to close is
				// just printed and the photo stays displayed.
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Row adapter over the contact's phone numbers. It keeps the list it is given rather than
	 * copying it, counts a null list as zero rows and returns -1 as the id of every row.
	 */
	private class ContactDetailsAdapter extends BaseAdapter
	{
		private ArrayList<PhoneNumber> m_PhoneNumbers = new ArrayList<PhoneNumber>();
		private Context m_Context;

		public ContactDetailsAdapter(Context context, ArrayList<PhoneNumber> phoneNumbers)
		{
			m_Context = context;
			m_PhoneNumbers = phoneNumbers;
		}

		@Override
		public int getCount() {
			int nSize = 0;
			if(m_PhoneNumbers != null)
				nSize = m_PhoneNumbers.size();
			return nSize;
		}

		@Override
		public Object getItem(int position) {
			return m_PhoneNumbers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return -1L;
		}

		/**
		 * Reuses recycled row views and caches their two text views in a ViewHolder tag, so
		 * findViewById only runs when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			View view = convertView;
			ViewHolder viewHolder;

			if(view == null)
			{
				view = View.inflate(m_Context, R.layout.contact_details_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.numberLabel = (TextView) view.findViewById(R.id.contact_details_list_item_number_label);
				viewHolder.number= (TextView) view.findViewById(R.id.contact_details_list_item_number);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.numberLabel.setText(m_PhoneNumbers.get(position).m_sTypeLabel);
			viewHolder.number.setText(m_PhoneNumbers.get(position).m_sNumber);
			return view;
		}
	}

	/**
	 * Holds a row's label and number views between getView calls.
	 */
	public static class ViewHolder{
		public TextView numberLabel;
		public TextView number;
	}
}
