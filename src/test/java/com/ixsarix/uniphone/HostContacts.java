/*
 * Answers the app's contact queries from an in-memory SQLite database held by the provider that
 * install set up last. query matches the URI against PATHS and picks the contacts table or the
 * phone_view join. It then builds a WHERE clause from the path and ANDs it with the caller's
 * selection. add writes a contact and its numbers through the same instance and then notifies
 * observers of the contacts URI, and the insert, update and delete entry points write nothing.
 */
package com.ixsarix.uniphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * Host part: the platform's contacts provider, which Robolectric lacks. In-memory SQLite behind the
 * ContactsContract URIs the app queries: Contacts (+ /#/photo, /lookup/*, /filter/*), Phone
 * (+ /filter/*) and PhoneLookup. AppHost.startService registers a fresh, empty one; tests fill it with
 * {@link #add}.
 */
public class HostContacts extends ContentProvider {

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each path's index is its match code, the case number in query's switch, so reordering this
     * array changes which branch answers which URI.
     */
    private static final String[] PATHS = { "contacts", "contacts/#/photo", "contacts/lookup/*", "contacts/filter/*",
        "data/phones", "data/phones/filter/*", "phone_lookup/*" };
    static {
        for (int i = 0; i < PATHS.length; i++) {
            URIS.addURI(ContactsContract.AUTHORITY, PATHS[i], i);
        }
    }
    /**
     * add writes through this instance, so install must have run before any add.
     */
    private static HostContacts s_Installed;
    private SQLiteDatabase m_Db;

    /** Registers a fresh, empty provider for this test. */
    static HostContacts install() {
        if (s_Installed != null) {
            // Closes the previous test's database before a new provider replaces it.
            s_Installed.m_Db.close();
        }
        return s_Installed = Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; each number is "number" (mobile) or "number/Phone.TYPE_*". Returns its lookup key. */
    public static String add(String name, byte[] photo, String... numbers) {
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("photo", photo);
        row.put("photo_id", photo == null ? 0 : 1);
        row.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        long id = s_Installed.m_Db.insert("contacts", null, row);
        // The lookup key is "key" plus the row id; for example, id 3 gives "key3", the same value
        // add returns.
        s_Installed.m_Db.execSQL("UPDATE contacts SET lookup = 'key' || _id WHERE _id = ?", new Object[] { id });
        for (String number : numbers) {
            // Appending "/2" supplies the default type: "5551234" splits to [5551234, 2], while
            // "00812345/3" splits to [00812345, 3, 2] and the extra part is ignored.
            String[] parts = (number + "/2").split("/");
            row = new ContentValues();
            row.put("contact_id", id);
            row.put("data1", parts[0]);
            row.put("data2", Integer.parseInt(parts[1]));
            // PhoneLookup and the phone filter match against these normalized digits.
            row.put("normalized", PhoneNumberUtils.normalizeNumber(parts[0]));
            s_Installed.m_Db.insert("phones", null, row);
        }
        // Observers registered on the contacts URI are told of the new rows.
        s_Installed.getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return "key" + id;
    }

    @Override
    public boolean onCreate() {
        m_Db = SQLiteDatabase.create(null);
        m_Db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_id INTEGER,"
                + " photo BLOB, has_phone_number INTEGER, in_visible_group INTEGER DEFAULT 1)");
        m_Db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER,"
                + " data3 TEXT, normalized TEXT)");
        // Joins each number with its contact's columns, so Phone queries can filter on and project
        // the name, lookup key and visibility.
        m_Db.execSQL("CREATE VIEW phone_view AS SELECT p.*, lookup, display_name, photo_id, has_phone_number,"
                + " in_visible_group FROM phones p JOIN contacts c ON c._id = p.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = "contacts";
        String last = uri.getLastPathSegment();
        String where;
        switch (URIS.match(uri)) {
        case 0: where = null; break;
        case 1:
            where = "photo IS NOT NULL AND _id = " + q(uri.getPathSegments().get(1));
            projection = new String[] { "photo AS data15" };
            break;
        case 2: where = "lookup = " + q(last); break;
        // Matches a name that starts with the text or has a later word starting with it; for
        // example, "sm" matches a second word "Smith" through "% sm%", since SQLite's LIKE ignores
        // ASCII case.
        case 3: where = "display_name LIKE " + q(last + "%") + " OR display_name LIKE " + q("% " + last + "%"); break;
        case 4: table = "phone_view"; where = null; break;
        // The phone filter matches a name prefix, or the text anywhere in the normalized number.
        case 5: table = "phone_view"; where = "display_name LIKE " + q(last + "%") + " OR normalized LIKE " + q("%" + last + "%"); break;
        case 6: table = "phone_view"; where = "normalized = " + q(PhoneNumberUtils.normalizeNumber(last)); break;
        default: throw new IllegalArgumentException("HostContacts does not answer " + uri);
        }
        if (where != null) {
            // Both parts are bracketed so an OR in either cannot escape the AND, as in
            // "(in_visible_group = 1) AND (lookup = 'key1')". args still bind only the caller's
            // placeholders, because the path values are inlined through q.
            selection = selection == null ? where : "(" + selection + ") AND (" + where + ")";
        }
        return m_Db.query(table, projection, selection, args, null, null, sort);
    }

    private static String q(String value) {
        return DatabaseUtils.sqlEscapeString(value);
    }

    // The app only reads contacts; what it adds goes through the system editor.
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
