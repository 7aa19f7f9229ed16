/*
 * Looks up a contact by partial phone number; when none is found, it returns a contact of empty
 * strings, so the result is never null.
 */
package com.ixsarix.uniphone.jni;

import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.wrappers.Contact;

public class Ccontacts {
    public static Contact getContact(String number)
    {
        Contact contact = ContactsLookup.getContactFromPartialNumber(number);         
        if (contact == null)
        {
        	String sName = "";
        	contact = new Contact("", sName,"","");
        }

        return contact;
    }
}
