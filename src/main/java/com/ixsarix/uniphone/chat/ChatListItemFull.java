package com.ixsarix.uniphone.chat;

/**
 * First line of a run from one sender. It carries the name and whether it is our own message,
 * which picks the picture.
 */
public class ChatListItemFull extends ChatListItem
{
	private static final long serialVersionUID = 1L;
	
	// name of the person sending the message 
	private String m_sName;
	// identifier for me 
	private boolean m_bIsMe;
	
	public ChatListItemFull(String saName, String saText, boolean baIsMe)
	{
		super(saText);
		m_sName = saName;
		m_bIsMe = baIsMe;
	}
	
	/**
	 * Returns true if the message is from this user
	 * @return
	 */
	public boolean isMe()
	{
		return m_bIsMe;
	}
	
	/**
	 * Returns the name of the chat data sender
	 * @return
	 */
	public String getName()
	{
		return m_sName;
	}
	
	/**
	 * Set if the message is from me
	 * @param baIsBuddyImage
	 */
	public void setIsMe(boolean baIsBuddyImage)
	{
		m_bIsMe = baIsBuddyImage;
	}
	
	/**
	 * Set the chat text sender name
	 * @param saName
	 */
	public void setName(String saName)
	{
		m_sName = saName;
	}
}
