/*
 * Shows the device contacts that have phone numbers, through a ContactBookAdapter, with a search
 * field whose every edit is run through the adapter's filter. When the contact book filter feature
 * is on, two tabs switch between all contacts and contacts whose number starts with one of the
 * prefixes in sm_DefaultFilter; otherwise the tab bar is hidden. Tapping a contact either returns
 * its lookup URI to a caller that started this activity for a result, or opens
 * ContactDetailsActivity with the lookup key. onStart and onStop report foreground state to
 * VisibilityHandler, and onDestroy tells the adapter to unregister its observer and drop its
 * cursor.
 */
package com.ixsarix.uniphone.phone.contacts;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class ContactBookActivity extends ListActivity {

	private static final String LOG_TAG = "ContactBookActivity";
	
	private ListView m_ContactBookList;
	private EditText m_SearchField;

	private ContactBookAdapter m_ContactBookAdapter = null;

	// View and indicators for filtering
	private LinearLayout m_AllContactsTitle;
	private View m_AllContactsIndicator;

	private LinearLayout m_LandlineContactsTitle;
	private View m_LandlineContactsIndicator;

	/**
	 * Each prefix becomes a "prefix%" LIKE argument in the adapter, and the clauses are joined
	 * with OR, so a number matches if it starts with any one of them.
	 */
	private final static String[] sm_DefaultFilter = { "08", "008", "+468" };

	/**
	 * initializeViews must run first because it sets m_SearchField, and the tab views that
	 * setAllContactsList touches exist only when the filter feature is on, which is why the two
	 * start-up paths differ.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UniPhoneLog.d(LOG_TAG, "onCreate");
		
		if (FeatureManager.isTabUi()) {
			setContentView(R.layout.contact_book_activity_tabbed);
		} else {
			setContentView(R.layout.contact_book_activity);
		}

		initializeViews();
		m_SearchField.addTextChangedListener(m_TextWatcher);

		// Set listview and adapter
		m_ContactBookList = getListView();
		m_ContactBookAdapter = new ContactBookAdapter(this);
		m_ContactBookList.setAdapter(m_ContactBookAdapter);
		m_ContactBookList.setOnItemClickListener(createOnItemClickListener());

		// Hide softkeyboard unless user clicks in view
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Set filter listeners and show all contacts
		if (FeatureManager.useContactBookFilters()) {
			createFilterClickListeners();
			setAllContactsList();
		} else {
			m_ContactBookAdapter.setDefaultFilter(null, m_SearchField.getText().toString());
		}
	}

	/**
	 * Unregisters the contacts observer and closes the cursor before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		m_ContactBookAdapter.uninitialize();
		super.onDestroy();
	}

	// Create click listeners for the list filters
	private void createFilterClickListeners() {
		m_AllContactsTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setAllContactsList();
			}
		});

		m_LandlineContactsTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLandlineContactsList();
			}
		});
	}
	
	/**
	 * Without the filter feature, the tab and indicator fields stay null and the whole filter bar
	 * is hidden, so the tab methods may only run when the feature is on.
	 */
	private void initializeViews() {
		m_SearchField = (EditText) findViewById(R.id.contact_book_search);
		if (FeatureManager.useContactBookFilters()) {
			m_AllContactsTitle = (LinearLayout) findViewById(R.id.btn_contact_book_all_contacts);
			m_LandlineContactsTitle = (LinearLayout) findViewById(R.id.btn_contact_book_landline_contacts);
			m_AllContactsIndicator = findViewById(R.id.indicator_contact_book_all_contacts);
			m_LandlineContactsIndicator = findViewById(R.id.indicator_contact_book_landline_contacts);
		} else {
			findViewById(R.id.contact_book_filters).setVisibility(View.GONE);
		}
	}

	public boolean onCreateOptionsMenu(Menu aMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_book_menu, aMenu);
		return true;
	}

	/**
	 * The new-contact item opens the system contact insert screen; any other item is handled by
	 * the superclass, and its return value is passed on.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		UniPhoneLog.i(LOG_TAG, "onOptionsItemSelected");
		boolean bResult = true;
		if (item.getItemId() == R.id.menu_contact_book_new_contact) {
			UniPhoneLog.i(LOG_TAG, "Create new contact");
			
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setData(ContactsContract.Contacts.CONTENT_URI);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			startActivity(intent);
		} else {
			bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}

	private OnItemClickListener createOnItemClickListener() {
		return new OnItemClickListener() {
			// User click on contact name, show detailed screen with all data for contact
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Started for a result (the phone screen's contact pick): the tapped contact goes
				// back to the caller as the system picker's lookup URI.
				if (getCallingActivity() != null) {
					setResult(RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, m_ContactBookAdapter.getContactLookupKey(position))));
					finish();
					return;
				}
				// Not started for a result: open the details screen, passing the row's lookup key
				// under the "contactLookUpKey" extra.
				Intent intent = new Intent(ContactBookActivity.this, ContactDetailsActivity.class);
				intent.putExtra("contactLookUpKey", m_ContactBookAdapter.getContactLookupKey(position));
				startActivity(intent);
			}
		};
	}

	/**
	 * The foreground flag is set here and cleared in onStop, so it is true only while the activity
	 * is visible.
	 */
	@Override
	protected void onStart() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CONTACT_BOOK_ACTIVITY, true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.INTERNAL_CONTACT_BOOK_ACTIVITY, false);
		super.onStop();
	}

	/**
	 * Each keystroke reruns the adapter's current FilterQueryProvider, so the search always
	 * applies on top of whichever tab is selected; empty text returns that tab's unfiltered list.
	 */
	private final TextWatcher m_TextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence aText, int naStart, int naBefore, int naCount) {
			UniPhoneLog.i(LOG_TAG, "onTextChanged");
			m_ContactBookAdapter.getFilter().filter(aText);
		}

		public void beforeTextChanged(CharSequence text, int naStart, int naBefore, int naCount) {
		}

		public void afterTextChanged(Editable aEditable) {
		}
	};

	/**
	 * Passing a null prefix array makes the adapter switch back to its default all-contacts query,
	 * and the current search text is applied again, so a search survives switching tabs.
	 */
	private void setAllContactsList() {
		m_AllContactsIndicator.setVisibility(View.VISIBLE);
		m_LandlineContactsIndicator.setVisibility(View.INVISIBLE);
		m_ContactBookAdapter.setDefaultFilter(null, m_SearchField.getText().toString());
		// Force view to be repainted
		getListView().invalidate();
		getListView().invalidateViews();
	}

	/**
	 * For example, with "ann" in the search field, the adapter searches phone numbers for "ann",
	 * keeps only rows whose number starts with one of the prefixes, and shows each contact once.
	 */
	private void setLandlineContactsList() {
		m_AllContactsIndicator.setVisibility(View.INVISIBLE);
		m_LandlineContactsIndicator.setVisibility(View.VISIBLE);
		m_ContactBookAdapter.setDefaultFilter(sm_DefaultFilter, m_SearchField.getText().toString());
		// Force view to be repainted
		getListView().invalidate();
		getListView().invalidateViews();
	}
}
