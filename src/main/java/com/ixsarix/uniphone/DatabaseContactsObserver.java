/*
 * Watches the contacts provider the same way, tagging changes CONTENT_TYPE_CONTACT. The
 * constructor registers it with the resolver, and uninitialize unregisters it and then drops all
 * listeners.
 */
package com.ixsarix.uniphone;

import android.content.ContentResolver;
import android.provider.ContactsContract;

/**
 * Database observer that listens changes to contacts table
 */
public class DatabaseContactsObserver extends DatabaseContentObserver
{
    ContentResolver m_ContentResolver = null;

	public DatabaseContactsObserver( ContentResolver aContentResolver )
	{
	    super( ContentChangeListenerInterface.CONTENT_TYPE_CONTACT );
		m_ContentResolver = aContentResolver;
        m_ContentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
	}

	@Override
	public void uninitialize()
	{
		// Unregistering before the listener list is cleared stops new notifications first.
		m_ContentResolver.unregisterContentObserver( this );
		super.uninitialize();
	}
}
