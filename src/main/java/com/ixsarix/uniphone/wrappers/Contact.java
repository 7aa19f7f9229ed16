/*
 * Holds one address-book contact: ids, name, ringtone, a list of labelled phone numbers and three
 * indexes into that list for the default number, the number currently shown and the number used
 * for text messages. A contact is either built from values already known or read from the Android
 * contacts provider. When it is read from the provider, the contact row at an intent's data URI is
 * read first, and then its phone rows are queried by contact id. Number lookups match either
 * loosely through PhoneNumberUtils.compare or by prefix, and the shown-number setters move the
 * current index to the first match. Opening the photo stream also records whether a photo exists.
 */
package com.ixsarix.uniphone.wrappers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

import java.io.InputStream;
import java.util.ArrayList;

// @formatter:off
public class Contact
{
	private static String LOG_TAG = "Contact";
	/**
	 * Default for m_bIsKnown in each constructor that does not take an explicit flag.
	 */
	public static final boolean	CONTACT_IS_UNKNOWN							= false;

	public static final int		DEFAULT_NUMBER_POSITION						= 0;
	/**
	 * Tri-state photo flag: UNKNOWN until getContactImageInputStream has run for a contact with an
	 * id, then TRUE or FALSE.
	 */
	public static final int		HAS_IMAGE_UNKNOWN							= 0;
	public static final int		HAS_IMAGE_TRUE								= 1;
	public static final int		HAS_IMAGE_FALSE								= 2;
	
	/**
	 * Value of the provider's HAS_PHONE_NUMBER column that means the contact has at least one
	 * number; phone rows are queried only in that case.
	 */
	private static final int	HAS_PHONE_NUMBERS							= 1;
	/**
	 * The -1 sentinels mark an unset call type, contact id and last-contact time.
	 */
	public static final int		NO_CALL_TYPE								= -1;
	public static final int		NO_CONTACT_ID								= -1;
	public static final int		NO_LAST_CONTACT								= -1;
	public static final String	NO_NAMETYPE									= "";
	public static final String	NO_RINGTONE									= "";

	private String				m_sLookupKey;
	private String				m_sName;
	private String				m_sNameType;
	private String				m_sRingTone;

	/**
	 * Null after the no-argument and four-string constructors until numbers are read or supplied;
	 * supplied lists are kept as the same object.
	 */
	private ArrayList<PhoneNumber> m_numbers;

	/**
	 * Indexes into m_numbers; each starts at 0, which refers to the first number.
	 */
	private int					m_nDefaultNumberPosition;
	private int				 	m_nCurrentNumberPosition;
	private int					m_nDefaultTextMessageNumberPosition;

	private long				m_lContactId;
	private long				m_lLastContact;
	
	private boolean				m_bIsKnown;

	private int					m_nHasImage;
	private int					m_nLastCallType;

	public Contact()
	{
		m_lContactId = NO_CONTACT_ID;
		m_lLastContact = NO_LAST_CONTACT;

		m_sLookupKey = "";
		m_sName = "";
		m_sNameType = NO_NAMETYPE;
		m_sRingTone = NO_RINGTONE;

		m_nDefaultNumberPosition = DEFAULT_NUMBER_POSITION;
		m_nCurrentNumberPosition = DEFAULT_NUMBER_POSITION;
		m_nDefaultTextMessageNumberPosition = DEFAULT_NUMBER_POSITION;
		
		m_bIsKnown = CONTACT_IS_UNKNOWN;
		
		m_nHasImage = HAS_IMAGE_UNKNOWN;
		m_nLastCallType = NO_CALL_TYPE;
	}

	/**
	 * Reads the contact referenced by the intent's data URI, together with its phone numbers. Leaves the contact empty if the query fails.
	 */
	public Contact( Context aContext, Intent aIntent )
	{
		this();

		ContentResolver cr = aContext.getContentResolver();
		Cursor cur = cr.query( aIntent.getData(), null, null, null, null );

		if (cur == null)
		{
			UniPhoneLog.d( LOG_TAG, "No contact found, returning empty contact!" );
		}
		else
		{
			// Only the first row is used; with no row the contact keeps the empty defaults from
			// this().
			if (cur.moveToNext())
			{
				//Get basic information
				String contactId = cur.getString( cur.getColumnIndex( Contacts._ID ) );
				// The id is also kept as text, because the phone query below is filtered on it.
				m_lContactId = Long.parseLong( contactId );
				m_sName = cur.getString( cur.getColumnIndexOrThrow( Contacts.DISPLAY_NAME ) );
				m_sLookupKey = cur.getString( cur.getColumnIndexOrThrow( Contacts.LOOKUP_KEY ) );

				// Without numbers m_numbers stays null, and getNumbers then returns null.
				if (cur.getInt( cur.getColumnIndex( Contacts.HAS_PHONE_NUMBER ) ) == HAS_PHONE_NUMBERS)
				{
					m_numbers = new ArrayList<PhoneNumber>();
					// Selects the phone rows whose CONTACT_ID equals this contact's id, in the
					// order the provider returns them.
					Cursor phonesCur = cr.query( Phone.CONTENT_URI, null, Phone.CONTACT_ID + 
					                 " = " + contactId, null, null );

					//Get phone numbers
					while (phonesCur.moveToNext())
					{
						// Each row becomes a PhoneNumber whose label comes from
						// Phone.getTypeLabel, with the app's "other" text passed as the label for
						// custom types.
						m_numbers.add( new PhoneNumber( (String) Phone.getTypeLabel( aContext.getResources(), phonesCur.getInt( phonesCur.getColumnIndex( Phone.TYPE ) ), aContext.getText( R.string.contact_number_type_other )), phonesCur.getString( phonesCur.getColumnIndex( Phone.NUMBER ) ) ) );

						//Remember the position of the mobile number for messaging purposes
						if( phonesCur.getInt( phonesCur.getColumnIndex( Phone.TYPE ) )==Phone.TYPE_MOBILE )
						{
							// The last mobile row wins: for rows home, mobile, mobile the position
							// becomes 2, and with no mobile row it stays 0.
							m_nDefaultTextMessageNumberPosition = m_numbers.size()-1;
						}
					}
					phonesCur.close();
				}
			}
			cur.close();
		}
	}

	/**
	 * Builds a contact from stored text fields only; it has no id and a null number list, and is
	 * not marked known.
	 */
	public Contact( String saLookupKey, String saName, String saNameType, String saRingTone )
	{
		m_lContactId = NO_CONTACT_ID;
		m_lLastContact = NO_LAST_CONTACT;

		m_sLookupKey = saLookupKey;
		m_sName = saName;
		m_sNameType = saNameType;
		m_sRingTone = saRingTone;

		m_nDefaultNumberPosition = DEFAULT_NUMBER_POSITION;
		m_nCurrentNumberPosition = DEFAULT_NUMBER_POSITION;
		m_nDefaultTextMessageNumberPosition = DEFAULT_NUMBER_POSITION;
		
		m_bIsKnown = CONTACT_IS_UNKNOWN;
		
		m_nHasImage = HAS_IMAGE_UNKNOWN;
		m_nLastCallType = NO_CALL_TYPE;
	}

	/**
	 * Takes every stored value; the shown number still starts at position 0, not at the given
	 * default position.
	 */
	public Contact( String saLookupKey, String saName, String saNameType, String saRingTone, ArrayList<PhoneNumber> aNumbers, int naDefaultNumberPosition, long laContactId, long laLastContacted, int naLastContactType, boolean baIsKnown )
	{
		m_lContactId = laContactId;
		m_lLastContact = laLastContacted;

		m_sLookupKey = saLookupKey;
		m_sName = saName;
		m_sNameType = saNameType;
		m_sRingTone = saRingTone;

		m_numbers = aNumbers;

		m_nDefaultNumberPosition = naDefaultNumberPosition;
		m_nCurrentNumberPosition = DEFAULT_NUMBER_POSITION;
		// will be assigned when parsing number labels during contact reading
		m_nDefaultTextMessageNumberPosition = DEFAULT_NUMBER_POSITION;
		
		m_bIsKnown = baIsKnown;
		
		m_nHasImage = HAS_IMAGE_UNKNOWN;
		m_nLastCallType = naLastContactType;
	}
	
	/**
	 * Same as the constructor above, but the last-contact time and last call type are set to their
	 * -1 sentinels.
	 */
	public Contact( String saLookupKey, String saName, String saNameType, String saRingTone, ArrayList<PhoneNumber> aNumbers, int naDefaultNumberPosition, long laContactId, boolean baIsKnown )
	{
		m_lContactId = laContactId;
		m_lLastContact = NO_LAST_CONTACT;

		m_sLookupKey = saLookupKey;
		m_sName = saName;
		m_sNameType = saNameType;
		m_sRingTone = saRingTone;

		m_numbers = aNumbers;

		m_nDefaultNumberPosition = naDefaultNumberPosition;
		m_nCurrentNumberPosition = DEFAULT_NUMBER_POSITION;
		// will be assigned when parsing number labels during contact reading
		m_nDefaultTextMessageNumberPosition = DEFAULT_NUMBER_POSITION;
		
		m_bIsKnown = baIsKnown;
		
		m_nHasImage = HAS_IMAGE_UNKNOWN;
		m_nLastCallType = NO_CALL_TYPE;
	}
	
	public long getContactId()
	{
		return m_lContactId;
	}
	
	/**
	 * Reads the contact referenced by the intent's data URI, together with its phone numbers.
	 * 
	 * @return The contact, or null if the query returned no rows
	 */
	public static Contact getContactFromDatabase( Context aContext, Intent aIntent )
	{
		// Unlike the intent constructor, this gives null instead of an empty contact when the
		// query yields no rows.
		Contact contact = null;

		ContentResolver cr = aContext.getContentResolver();
		Cursor cur = aContext.getContentResolver().query( aIntent.getData(), null, null, null, null );

		String contactId = "";
		
		if (cur.getCount() > 0)
		{
			// move to the first row
			cur.moveToNext();
			
			//Get basic information
			contact = new Contact();
			// Fields are set through setters on a fresh contact, so the no-argument defaults fill
			// everything not read here.
			contactId = cur.getString( cur.getColumnIndex( Contacts._ID ) );
			contact.setContactId( Long.parseLong( contactId ) );
			contact.setName( cur.getString( cur.getColumnIndexOrThrow( Contacts.DISPLAY_NAME ) ) );
			contact.setLookupKey( cur.getString( cur.getColumnIndexOrThrow( Contacts.LOOKUP_KEY ) ) );

			//has_phone_number == HAS_PHONE_NUMBERS
			if (cur.getInt( cur.getColumnIndex( Contacts.HAS_PHONE_NUMBER ) ) == HAS_PHONE_NUMBERS)
			{
				//Prepare list for phone numbers
				ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
				Cursor phonesCur = cr.query( Phone.CONTENT_URI, null, Phone.CONTACT_ID + 
				                 " = " + contactId, null, null );
				
				//Get phone numbers
				while (phonesCur.moveToNext())
				{
					numbers.add( new PhoneNumber( (String) Phone.getTypeLabel( aContext.getResources(), phonesCur.getInt( phonesCur.getColumnIndex( Phone.TYPE ) ), aContext.getText( R.string.contact_number_type_other )), phonesCur.getString( phonesCur.getColumnIndex( Phone.NUMBER ) ) ) );
					
					//Check for mobile type, we'll need to know is this for messaging purposes
					if( phonesCur.getInt( phonesCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE ) )==ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
					{
						//Set position in this contact at which mobile number is found
						contact.setDefaultTextMessageNumberPosition( numbers.size()-1 );
					}
				}
				phonesCur.close();
				// The list is attached only after all rows are read; a contact without numbers
				// keeps a null list.
				contact.setNumbers( numbers );
			}
		}
		cur.close();

		return contact;
	}
	
	/**
	 * Returns an open photo stream, which this method does not close, or null when there is no id
	 * or no photo. As a side effect it records the photo state that hasImage reports.
	 */
	public InputStream getContactImageInputStream( Context aContext )
	{
		InputStream inputStream = null;

		// if there is a contact
		if (getContactId() != NO_CONTACT_ID)
		{
			// build the contact Uri
			Uri uri = ContentUris.withAppendedId( Contacts.CONTENT_URI, getContactId() );
			inputStream = ContactsContract.Contacts.openContactPhotoInputStream( aContext.getContentResolver(), uri );
			
			// if there is no image
			if (inputStream == null)
			{
				m_nHasImage = HAS_IMAGE_FALSE;
			}
			// if there is image
			else
			{
				// mark it as having image
				m_nHasImage = HAS_IMAGE_TRUE;
			}
		}
		
		return inputStream;
	}

	public int getCurrentNumberPosition()
	{
		return m_nCurrentNumberPosition;
	}

	public int getDefaultNumberPosition()
	{
		return m_nDefaultNumberPosition;
	}
	
	/**
	 * 0 unless a mobile row was seen while reading from the provider or the position was set
	 * explicitly.
	 */
	public int getDefaultTextMessageNumberPosition()
	{
		return m_nDefaultTextMessageNumberPosition;
	}
	
	public int getLastCallType()
	{
		return m_nLastCallType;
	}
	
	public long getLastContact()
	{
		return m_lLastContact;
	}
	
	public String getLookupKey()
	{
		return m_sLookupKey;
	}

	public String getName()
	{
		return m_sName;
	}
	
	public String getNameType()
	{
		return m_sNameType;
	}

	public ArrayList<String> getNumbers()
	{
		// Builds a fresh list of the number strings only; labels are dropped, and changing the
		// list does not change the contact. A contact without numbers gives null.
		if (m_numbers == null)
		{
			return null;
		}
		ArrayList<String> numbers = new ArrayList<String>();

		for (PhoneNumber phoneNumber : m_numbers)
		{
			numbers.add( phoneNumber.m_sNumber );
		}

		return numbers;
	}

	/**
	 * Compares each number with dashes and spaces removed but returns it as stored: for "555-12
	 * 34" and prefix "55512" it returns "555-12 34". Gives null when nothing matches, and needs a
	 * non-null number list.
	 */
	public String getNumberStartingWith( String saStartingDigits )
	{
		String numberToShow = null;

		for (int i = 0; i < m_numbers.size(); i++)
		{
			if (m_numbers.get( i ).m_sNumber.replace( "-", "" ).replace( " ", "" ).startsWith( saStartingDigits ))
			{
				numberToShow = m_numbers.get( i ).m_sNumber;
				break;
			}
		}

		return numberToShow;
	}
	
	public ArrayList<PhoneNumber> getPhoneNumbers()
	{
		return m_numbers;
	}
	
	public String getRingTone()
	{
		return m_sRingTone;
	}

	public int hasImage()
	{
		return m_nHasImage;
	}

	/**
	 * Loose match through PhoneNumberUtils.compare, so differently formatted forms of the same
	 * number count as equal; the loop stops at the first hit.
	 */
	public boolean hasNumber( String saNumber )
	{
		boolean hasNumber = false;

		for (int i = 0; i < m_numbers.size() && !hasNumber; i++)
		{
			if (PhoneNumberUtils.compare( m_numbers.get( i ).m_sNumber, saNumber ))
			{
				hasNumber = true;
			}
		}

		return hasNumber;
	}
	
	/**
	 * Unlike getNumberStartingWith, the stored number is not stripped first, so "555-1234" does
	 * not match the prefix "5551".
	 */
	public boolean hasNumberWithPrefix( String saNumber )
	{
		boolean hasNumber = false;

		for (int i = 0; i < m_numbers.size() && !hasNumber; i++)
		{
			if (m_numbers.get( i ).m_sNumber.startsWith( saNumber ))
			{
				hasNumber = true;
			}
		}

		return hasNumber;
	}
	
	public boolean isKnown()
	{
		return m_bIsKnown;
	}

	public void setContactId( long laContactId )
	{
		m_lContactId = laContactId;
	}

	/**
	 * Moves the shown index back to the default position after setShownNumberPosition has changed
	 * it.
	 */
	public void setDefaultShownNumber()
	{
		m_nCurrentNumberPosition = m_nDefaultNumberPosition;
	}
	
	public void setDefaultTextMessageNumberPosition( int anDefaultTextMessageNumberPosition )
	{
		m_nDefaultTextMessageNumberPosition = anDefaultTextMessageNumberPosition;
	}
	
	public void setIsKnown( boolean baIsKnown )
	{
		m_bIsKnown = baIsKnown;
	}
	
	public void setLastCallType( int naLastCallType )
	{
		m_nLastCallType = naLastCallType;
	}
	
	public void setLastContact( long laLastContacted )
	{
		m_lLastContact = laLastContacted;
	}

	public void setLookupKey( String saLookupKey )
	{
		m_sLookupKey = saLookupKey;
	}
	
	public void setName( String saName )
	{
		m_sName = saName;
	}
	
	public void setNameType( String saNameType )
	{
		m_sNameType = saNameType;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to that list show through getPhoneNumbers.
	 */
	public void setNumbers( ArrayList<PhoneNumber> aNumbers )
	{
		m_numbers = aNumbers;
	}
	
	public void setRingTone( String saRingTone )
	{
		m_sRingTone = saRingTone;
	}

	/**
	 * Moves the shown index to the first number that matches loosely; when none matches it returns
	 * false and leaves the index unchanged.
	 */
	public boolean setShownNumberPosition( String saShownNumber )
	{
		boolean bSuccess = false;

		for (int i = 0; i < m_numbers.size(); i++)
		{
			if ( PhoneNumberUtils.compare( m_numbers.get( i ).m_sNumber, saShownNumber ) )
			{
				m_nCurrentNumberPosition = i;
				bSuccess = true;
				break;
			}
		}

		return bSuccess;
	}

	/**
	 * Same as above, but matches by prefix after removing dashes and spaces, as
	 * getNumberStartingWith does.
	 */
	public boolean setShownNumberPositionStartingWith( String saStartingDigits )
	{
		boolean bSuccess = false;

		for (int i = 0; i < m_numbers.size(); i++)
		{
			if (m_numbers.get( i ).m_sNumber.replace( "-", "" ).replace( " ", "" ).startsWith( saStartingDigits ) )
			{
				m_nCurrentNumberPosition = i;
				bSuccess = true;
				break;
			}
		}

		return bSuccess;
	}
}
