/*
 * Holds one CchatSessionId. The default constructor creates a fresh id of 0, so getChatId returns
 * a non-null id unless setChatId is given null. getChatId returns the held object itself, so
 * calling setChatId on it changes this session's id.
 */
package com.ixsarix.uniphone.wrappers;

public class CchatSession 
{
	private CchatSessionId m_ChatId;

	public CchatSession() 
	{
		m_ChatId = new CchatSessionId();
	}
	
	public CchatSession(CchatSessionId aChatId) 
	{
		m_ChatId = aChatId;
	}
	
	public CchatSessionId getChatId()
	{
		return m_ChatId;
	}

    public void setChatId(CchatSessionId aChatId)
	{
		m_ChatId = aChatId;
	}

}
