/*
 * Mutable holder for an int chat id that defaults to 0; CchatSession shares instances of it by
 * reference.
 */
package com.ixsarix.uniphone.wrappers;

public class CchatSessionId 
{
	private int m_nChatId;

	public CchatSessionId() 
	{
        m_nChatId = 0;
	}

	public CchatSessionId(int naChatId) 
	{
        m_nChatId = naChatId;
	}

    
	// Public methods
    public int getChatId()
	{
		return m_nChatId;
	}

    public void setChatId(int naChatId)
	{
        m_nChatId = naChatId;
	}

}
