package com.ixsarix.uniphone.chat;

import java.io.Serializable;

/**
 * Base for chat rows. It is Serializable because the whole list is written with
 * ObjectOutputStream, and the unread flag is saved along with the text.
 */
public class ChatListItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private boolean m_bUnread = false;
	private String m_sText;
	
	public ChatListItem(String saText)
	{
		m_sText = saText;
	}
	
	/**
	 * Returns the text related to this chat item
	 * @return
	 */
	public String getText()
	{
		return m_sText;
	}
	
	public boolean isUnread()
	{
		return m_bUnread;
	}
	
	/**
	 * Set the chat text 
	 * @param saText
	 */
	public void setText(String saText)
	{
		m_sText = saText;
	}
	
	public void setUnread(boolean baUnread)
	{
		m_bUnread = baUnread;
	}
}
