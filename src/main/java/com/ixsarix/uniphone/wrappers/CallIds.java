/*
 * Stores a number and name pair set by the two-argument constructor; the no-argument constructor
 * leaves both null.
 */
package com.ixsarix.uniphone.wrappers;

public class CallIds
{
	private String m_sNumber;
	private String m_sName;
	
	// Constructors
    public CallIds() 
    {
    }
	
    public CallIds(String saNumber, String saName) 
    {
    	m_sNumber = saNumber;
    	m_sName   = saName;
    }	
}
