package com.ixsarix.uniphone.phone.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.widgets.ContactLogSingleNumberViewHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

/**
 * Cursor adapter over contacts that have a phone number, sorted case-insensitively by display
 * name. Rows are inflated and filled directly in getView.
 */
public class ContactBookAdapter extends CursorAdapter {

	private static final String LOG_TAG = "ContactBookAdapter";

	/* Cursor parameters */
	private final Uri m_CursorUri;
	private final String[] m_CursorProjection;
	private final String m_CursorSelection;
	private final String m_CursorSort;
	private Drawable m_ContactInfoDrawable = null;

	private Context m_Context;

	private static final String SQL_WHERE = " = ?";

	private static final String HAS_NUMBER_TRUE = "1";
	private ContentObserver m_ContactChangeObserver;

	public ContactBookAdapter(Context aContext) {
		super(aContext, null);
		m_CursorUri = ContactsContract.Contacts.CONTENT_URI;
		m_CursorProjection = new String[] { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME };
		// With SQL_WHERE this becomes "<IN_VISIBLE_GROUP> = '1' AND <HAS_PHONE_NUMBER> = ?", and
		// HAS_NUMBER_TRUE ("1") is bound as the argument.
		m_CursorSelection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1' AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + SQL_WHERE;
		m_CursorSort = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";
		m_ContactChangeObserver = new ChangeObserver();
		m_Context = aContext;

		if (FeatureManager.isTele2Customized()) {
			m_ContactInfoDrawable = m_Context.getResources().getDrawable(R.drawable.default_contact_picture);
		} else {
			m_ContactInfoDrawable = m_Context.getResources().getDrawable(R.drawable.contact_default_small);
		}

		// Set up default adapter query and filter provider
		ContentResolver contentResolver = m_Context.getContentResolver();
		Cursor cursor = getDefaultCursor();
		// With notifyForDescendants true, a change under any single contact URI also triggers the
		// observer.
		contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, m_ContactChangeObserver);

		// Register adapter and filterquery
		changeCursor(cursor);
		setFilterQueryProvider(createDefaultFilterQueryProvider());
	}

	private class ChangeObserver extends ContentObserver {

		public ChangeObserver() {
			// The Handler is bound to the thread that builds the adapter, so onChange and
			// notifyDataSetChanged run on that thread.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			UniPhoneLog.i(LOG_TAG, "ChangeObserver onChange");

			// Only tells the list to redraw from the current cursor. No new query is run here.
			notifyDataSetChanged();
		}
	}

	private FilterQueryProvider createDefaultFilterQueryProvider() {
		return new FilterQueryProvider() {
			// Whenever a character is entered into the search box,
			// this method runs a query. The query is called with an uri
			// base on the filter. This method also uses the
			// class variables m_CursorProjection, m_CursorSelection, m_CursorSort.
			public Cursor runQuery(CharSequence constraint) {
				UniPhoneLog.i(LOG_TAG, "runQuery" + constraint);
				Cursor cursor;
				ContentResolver contentResolver = m_Context.getContentResolver();

				// Check if there's a search string entered
				if (constraint.length() > 0) {
					// Build the query url for filtering, using the search string
					Uri newUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, constraint.toString());
					// Update the query
					cursor = contentResolver.query(newUri, m_CursorProjection, m_CursorSelection, new String[] { HAS_NUMBER_TRUE }, m_CursorSort);

				} else {
					// Return data from the default query if the filter is empty
					cursor = getDefaultCursor();
				}
				// Goes back to changeCursor with this cursor,
				// to refresh the view with the new query.
				return cursor;
			}
		};
	}

	@Override
	public View getView(int naPosition, View aConvertView, ViewGroup aParent) {
		Cursor cursor = getCursor();
		// The shared cursor is positioned on every call, because getContactLookupKey also moves
		// it.
		cursor.moveToPosition(naPosition);

		View itemView;
		ContactLogSingleNumberViewHolder holder;

		if (aConvertView == null) {
			itemView = LayoutInflater.from(m_Context).inflate(R.layout.contact_book_item, aParent, false);

			holder = new ContactLogSingleNumberViewHolder();
			holder.m_ContactName = (TextView) itemView.findViewById(R.id.contact_name);
			holder.m_ContactImage = (ImageButton) itemView.findViewById(R.id.contact_image);
			holder.m_ContactNumber = (TextView) itemView.findViewById(R.id.contact_number);
			itemView.setTag(holder);
		} else {
			itemView = aConvertView;
			holder = (ContactLogSingleNumberViewHolder) itemView.getTag();
		}

		// Get contact info
		int column = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_ID);
		Long contactPhotoId = cursor.getLong(column);
		String contactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		Bitmap contactImage = null;
		// A PHOTO_ID of 0 skips the extra photo query, and the default drawable is shown.
		if (contactPhotoId != 0) {
			UniPhoneLog.i(LOG_TAG, contactName + " has photo! id(" + contactPhotoId + ")");
			contactImage = getContactImageBitmap(contactLookupKey);
		}

		// Set Contact image
		if (contactImage != null) {
			holder.m_ContactImage.setImageBitmap(contactImage);
		} else {
			holder.m_ContactImage.setImageDrawable(m_ContactInfoDrawable);
		}
		// The image button is kept unfocusable so that a tap on the row still reaches the list's
		// item click listener.
		holder.m_ContactImage.setFocusable(false);

		// Set name text
		holder.m_ContactName.setText(contactName);

		return itemView;
	}

	@Override
	public void bindView(View aView, Context aContext, Cursor aCursor) {

	}

	@Override
	public View newView(Context aContext, Cursor aCursor, ViewGroup aParent) {
		return null;
	}

	/**
	 * Resolves the lookup key to a contact _ID, then opens that contact's photo stream. Returns
	 * null when no contact matches, when there is no photo, or when the bitmap cannot be decoded.
	 */
	public Bitmap getContactImageBitmap(String aContactLookupKey) {

		Bitmap image = null;

		// Get the contact
		Uri contactLookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, aContactLookupKey);
		String[] cursorProjection = new String[] { ContactsContract.Contacts._ID };

		ContentResolver contentResolver = m_Context.getContentResolver();
		Cursor cursor = contentResolver.query(contactLookupUri, cursorProjection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

		// Retrieve contact image
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			Uri contactUri = ContentUris.withAppendedId(m_CursorUri, cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(UniPhoneService.getInstance().getApplicationContext().getContentResolver(), contactUri);
			if (input != null) {
				UniPhoneLog.i(LOG_TAG, "Image stream, has contact picture");
				image = BitmapFactory.decodeStream(input);
				try {
					input.close();
				} catch (IOException e) {
					UniPhoneLog.e("ContactBookListItem", "Error decoding contactimage from stream");
					e.printStackTrace();
				}
			}
		}
		// Closed on every path, including when no contact was found.
		cursor.close();
		return image;
	}

	/**
	 * Unregisters the contacts observer and closes the cursor, when the screen is destroyed.
	 */
	public void uninitialize() {
		m_Context.getContentResolver().unregisterContentObserver(m_ContactChangeObserver);
		changeCursor(null);
	}

	public String getContactLookupKey(int naPosition) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(naPosition);
		return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	}

	/**
	 * Sets the default adapter filter. this is the first adapter query. If this method is not called as first action, or after a call containing an empty filter, it will load all contacts with phone numbers. To further filter, use SearchQuery
	 * parameter
	 * 
	 * @param smDefaultFilters
	 *            An String[] containing one or many prefixes to filter on.
	 * @param saSearchQuery
	 *            The search creteria entered in the search field. This string is sent to the adapter filter query from itself
	 */
	public void setDefaultFilter(String[] smDefaultFilters, String saSearchQuery) {
		// A null or empty prefix array takes the all-contacts branch below.
		if (smDefaultFilters != null && smDefaultFilters.length > 0) {
			int i = 0;
			String[] selectionArguments = new String[smDefaultFilters.length];
			StringBuilder selectionBuilder = new StringBuilder();

			// Create sql selection string for drawing data from the default cursor query and filter queries
			for (i = 0; i < smDefaultFilters.length; i++) {
				// Example: {"08", "008"} gives the arguments {"08%", "008%"} and the text "NUMBER
				// LIKE ? OR NUMBER LIKE ? OR ".
				selectionArguments[i] = smDefaultFilters[i] + "%";
				selectionBuilder.append(CommonDataKinds.Phone.NUMBER).append(" LIKE ? OR ");
			}
			// Trim the sql WHERE-string (end + OR)
			selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
			selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
			selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);

			// Set up the uri to query for the default filter set.
			final Uri m_CursorUri = CommonDataKinds.Phone.CONTENT_URI;
			final String[] cursorProjection = new String[] { ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME,
					CommonDataKinds.Phone.NUMBER };
			// The provider below captures these finals, so every later search reuses the same
			// prefix selection.
			final String[] selectionArgsFinal = selectionArguments;
			final String selectionFinal = selectionBuilder.toString();

			// Set up the content resolver
			final ContentResolver contentResolver = m_Context.getContentResolver();
			Cursor cursor = distinctByLookupKey(contentResolver.query(m_CursorUri, cursorProjection, selectionFinal, selectionArgsFinal, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC"));

			// Update the cursor with the new filtered contact list
			changeCursor(cursor);

			// Set up the filter query when filter is not null
			setFilterQueryProvider(new FilterQueryProvider() {
				public Cursor runQuery(CharSequence query) {
					UniPhoneLog.i(LOG_TAG, "runFilterdQuery" + query);
					Cursor cursor;
					if (query.length() > 0) {
						// The prefix selection is still applied, so a search only narrows within
						// numbers that start with one of the prefixes.
						Uri newUri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, query.toString());
						UniPhoneLog.d(LOG_TAG, newUri.toString());
						UniPhoneLog.d(LOG_TAG, newUri.toString());
						cursor = distinctByLookupKey(contentResolver.query(newUri, cursorProjection, selectionFinal, selectionArgsFinal, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC"));
					} else {
						cursor = distinctByLookupKey(contentResolver.query(m_CursorUri, cursorProjection, selectionFinal, selectionArgsFinal, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC"));
					}
					return cursor;
				}
			});
			// Filter on the searchQuery string, the second step of filtering (the first one was the default filter)
			if (!TextUtils.isEmpty(saSearchQuery)) {
				getFilter().filter(saSearchQuery);
			}

		} else {// No defaultfilter found
			// Restores the all-contacts query and provider, and reapplies any search text over all
			// contacts.
			changeCursor(getDefaultCursor());
			// Reset the query and querylistener with no defaultfilter parameters, before the
			// search below runs with it.
			setFilterQueryProvider(createDefaultFilterQueryProvider());

			// Filter on possible extisting searchQuery string.
			if (saSearchQuery.length() > 0) {
				getFilter().filter(saSearchQuery);
			}
		}
	}

	private Cursor distinctByLookupKey(Cursor aCursor) {
		if (aCursor == null) {
			return null;
		}
		MatrixCursor result = new MatrixCursor(aCursor.getColumnNames());
		HashSet<String> seenKeys = new HashSet<String>();
		int keyColumn = aCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		while (aCursor.moveToNext()) {
			if (seenKeys.add(aCursor.getString(keyColumn))) {
				Object[] row = new Object[aCursor.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = aCursor.getString(i);
				}
				result.addRow(row);
			}
		}
		aCursor.close();
		return result;
	}

	/**
	 * The default query for all contacts with phone numbers
	 * 
	 * @return Query cursor.
	 */
	private Cursor getDefaultCursor() {
		UniPhoneLog.i(LOG_TAG, "getDefaultCursor");
		ContentResolver contentResolver = m_Context.getContentResolver();
		Cursor cursor = contentResolver.query(m_CursorUri, m_CursorProjection, m_CursorSelection, new String[] { HAS_NUMBER_TRUE }, m_CursorSort);
		return cursor;
	}

}
