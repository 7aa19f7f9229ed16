package com.ixsarix.uniphone.wrappers;

/**
 * The object returns a phone number and its type that were bundled together
 */
public class PhoneNumber
{
	/**
	 * This holds the type label for the phone number
	 */
	public String m_sTypeLabel;

	/**
	 * This holds the phone number
	 */
	public String m_sNumber;

	/**
	 * Constructor
	 */
	public PhoneNumber()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param ASTypeLabel
	 *            The type label of the number
	 * @param ASNumber
	 *            the phone number
	 */
	public PhoneNumber( String ASTypeLabel, String ASNumber )
	{
		// Contact reads and writes these public fields directly. The label comes from the contact
		// type label, and the number keeps its stored formatting.
		m_sTypeLabel = ASTypeLabel;
		m_sNumber = ASNumber;
	}
}
