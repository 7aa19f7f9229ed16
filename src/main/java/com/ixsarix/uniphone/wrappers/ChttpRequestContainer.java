/*
 * Gathers the parts of an HTTP request: URI, body data, user and password, plus a list of Apache
 * BasicHeader headers added one at a time. Headers keep insertion order, and duplicates are kept.
 * getHeaders returns the list object itself, so callers see later additions. Only the
 * four-argument constructor creates the header list; the no-argument constructor leaves every
 * field null.
 */
package com.ixsarix.uniphone.wrappers;

import java.util.ArrayList;

import org.apache.http.message.BasicHeader;

public class ChttpRequestContainer 
{
	private ArrayList<BasicHeader> m_headers;
	private String m_sData;
	private String m_sPassword;
	private String m_sUri;
	private String m_sUser;

	public ChttpRequestContainer() 
	{
	}

	public ChttpRequestContainer(String saUri, String saData, String saUser, String saPassword) 
	{
        m_headers = new ArrayList<BasicHeader>();
        m_sData = saData;
        m_sPassword = saPassword;
        m_sUri = saUri;
        m_sUser = saUser;
	}

	public void addHeader(String sHeaderName, String sHeaderValue)
	{
        // Each call appends a new header even when one with the same name exists, so a name can
        // appear more than once.
        BasicHeader newHeader = new BasicHeader(sHeaderName, sHeaderValue);
        m_headers.add(newHeader);
	}
	
	public String getData()
	{
		return m_sData;
	}

	public ArrayList<BasicHeader> getHeaders() 
	{
		return m_headers;
	}
	
	public String getPassword() 
	{
		return m_sPassword;
	}
	
	public String getUri() 
	{
		return m_sUri;
	}
	
	public String getUser() 
	{
		return m_sUser;
	}
	
}
