/*
 * Maps a phone number string to a Contact for display. Both public lookups first call
 * getSpecialNumberContacts, which turns a withheld number, a voicemail number, the user's own SIP
 * number or the test call number into a contact that carries only a name from string resources.
 * Otherwise they query the contacts provider, take the lookup key of the first matching row and
 * build a Contact from an ACTION_PICK intent carrying that lookup URI. A null result means nothing
 * matched. Both lookups get their Context from the running UniPhoneService instance.
 */
package com.ixsarix.uniphone.phone.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wrappers.Contact;

/**
 * Look up contacts with UniPhone specifics
 */
public class ContactsLookup 
{
	private static final String LOG_TAG = "ContactsLookup";
    
	/*
	 * Get the contact for an _exact_ phone number
	 */
	public static Contact getContactFromExactNumber(String asPhoneNumber)
    {
    	UniPhoneLog.i(LOG_TAG, "getContactFromExactNumber");
    	
    	Contact contact = getSpecialNumberContacts(asPhoneNumber);
    	
    	if(contact == null)
    	{
    		// Normal handling
    		
			Context context = UniPhoneService.getInstance().getApplicationContext();
	        final ContentResolver contentResolver = context.getContentResolver();
	
	        final Cursor contactLookup = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                new String[] { "lookup" }, 
	                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { asPhoneNumber }, null);
	
	        // When several contacts share the number, only the first row of the cursor is used.
	        if (contactLookup.getCount() > 0) 
	        {
	            contactLookup.moveToFirst();
	            Intent contactIntent = new Intent(Intent.ACTION_PICK);
			contactIntent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" +  contactLookup.getString(contactLookup.getColumnIndex("lookup"))));
	            contact = new Contact(context, contactIntent);
	        } 
	        contactLookup.close();
    	}
    	
    	return contact;
    }
    
    /**
     * Unlike the exact lookup, the provider's phone lookup filter does the number matching here,
     * so stored numbers written in a different format can still match.
     */
    public static Contact getContactFromPartialNumber(String asPartialPhoneNumber)
    {
    	UniPhoneLog.i(LOG_TAG, "getContactFromPartialNumber");
    	
    	Contact contact = getSpecialNumberContacts(asPartialPhoneNumber);
    	
    	if(contact == null && asPartialPhoneNumber.length() > 0)
    	{
    		// Normal handling
    		
	    	Context context = UniPhoneService.getInstance().getApplicationContext();
	        // Uri.encode keeps characters such as '+', '#' or spaces intact as a single path
	        // segment of the filter URI.
	        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(asPartialPhoneNumber));
	        final ContentResolver contentResolver = context.getContentResolver();
	
	        final Cursor contactLookup = contentResolver.query(uri,
	                new String[] { "lookup" }, null, null, null);
	
	        if (contactLookup.getCount() > 0) 
	        {
	            contactLookup.moveToFirst();
	            Intent contactIntent = new Intent(Intent.ACTION_PICK);
		    UniPhoneLog.i(LOG_TAG, contactLookup.getString(contactLookup.getColumnIndexOrThrow("lookup")));
	            contactIntent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" +  contactLookup.getString(contactLookup.getColumnIndexOrThrow("lookup"))));
	            contact = new Contact(context, contactIntent);
	        } 
	        contactLookup.close();
    	}
    	
    	return contact;
    }
    
    /**
     * Checks run in order: an empty string or "-1" means no caller ID and gives the withheld name.
     * Next comes a match with either the SIP or the telephony voicemail number, then the user's
     * SIP number, then the test call number. Each case builds a Contact whose only non-empty
     * argument is the resource name; any other input returns null.
     */
    private static Contact getSpecialNumberContacts(String saNumber)
    {
    	Contact contact = null;
    	
    	if (saNumber.length() == 0 || saNumber.equals("-1"))
    	{
    		// No CallerID was downloaded
    		    		
    		String sName = UniPhoneService.getInstance().getResources().getString(R.string.incoming_view_withheld_name);
    		contact = new Contact("", sName, "", "");
    	}
    	else if (saNumber.equals(Csettings.getSipVoicemailNumber()) || saNumber.equals(UniPhoneService.getInstance().getTelephonyManager().getVoiceMailNumber()))
    	{
			// Voice mail number?
		   	 
			String sName = UniPhoneService.getInstance().getResources().getString(R.string.dialer_voicemail_name);
			contact = new Contact("", sName, "", "");
    	}
    	else if(saNumber.length() > 0 && saNumber.equals(Csettings.getSipNumber())){
			String sName = UniPhoneService.getInstance().getResources().getString(R.string.dialer_home_name);
			contact = new Contact("", sName, "", "");
    	}
    	else if(saNumber.length() > 0 && saNumber.equals(UniPhoneService.getInstance().getString(R.string.voip_test_call_number))){
			String sName = UniPhoneService.getInstance().getResources().getString(R.string.dialer_test_name);
			contact = new Contact("", sName, "", "");
    	}
    	
    	return contact;
    }
}
