package com.ixsarix.uniphone.wrappers;

/**
 * A wrapper for an instant message history item.
 */
public class CinstantMessageComHistoryItem extends CcomHistoryItem
{
	/**
	 * Is the message read or not
	 */
	private boolean	m_bIsRead;

	/**
	 * Is the message sent or received
	 */
	private boolean	m_bIsSent;

	/**
	 * Is the message content type PLAIN/TEXT or HTML/TEXT
	 */
	private boolean	m_bIsPlainText;

	/**
	 * The message
	 */
	private String	m_sMessage;

	/**
	 * The chat session id in the database
	 */
	private long	m_lChatSessionId;

	/**
	 * Constructor
	 */
	public CinstantMessageComHistoryItem()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param saFromNumber
	 *            From number
	 * @param saToNumber
	 *            To number
	 * @param laTimeStamp
	 *            The time stamp of the IM
	 */
	public CinstantMessageComHistoryItem( String saFromNumber, String saToNumber, long laTimeStamp )
	{
		super( saFromNumber, saToNumber, laTimeStamp, CcomHistoryItem.eComHistoryItemTypeInstantMessage );

		// Starts unread, received and plain text. The message stays null and the chat session id 0
		// until they are set.
		m_bIsRead = false;
		m_bIsSent = false;
		m_bIsPlainText = true;
	}

	/**
	 * Constructor
	 * 
	 * @param saFromNumber
	 *            From number
	 * @param saToNumber
	 *            To number
	 * @param laTimeStamp
	 *            The time stamp of the IM
	 * @param baIsRead
	 *            Is the message read or not
	 * @param baIsSent
	 *            Is the message sent or received
	 * @param baIsPlainText
	 *            Is the message content type PLAIN/TEXT or HTML/TEXT
	 * @param saMessage
	 *            The message
	 * @param lChatSessionId
	 *            The chat session id in the database
	 */
	public CinstantMessageComHistoryItem( String saFromNumber, String saToNumber, long laTimeStamp, boolean baIsRead, boolean baIsSent, boolean baIsPlainText, String saMessage, long lChatSessionId )
	{
		super( saFromNumber, saToNumber, laTimeStamp, CcomHistoryItem.eComHistoryItemTypeInstantMessage );

		m_bIsRead = baIsRead;
		m_bIsSent = baIsSent;
		m_bIsPlainText = baIsPlainText;
		m_sMessage = saMessage;
		m_lChatSessionId = lChatSessionId;
	}

	/**
	 * @return The chat session id in the database
	 */
	public long getChatSessionId()
	{
		// 0 for items built by the shorter constructors until setChatSessionId is called.
		return m_lChatSessionId;
	}

	/**
	 * @return The message
	 */
	public String getMessage()
	{
		return m_sMessage;
	}

	/**
	 * @return Is the message content type PLAIN/TEXT or HTML/TEXT
	 */
	public boolean isPlainText()
	{
		return m_bIsPlainText;
	}

	/**
	 * @return Is the message read or not
	 */
	public boolean isRead()
	{
		return m_bIsRead;
	}

	/**
	 * @return Is the message sent or received
	 */
	public boolean isSent()
	{
		return m_bIsSent;
	}

	/**
	 * @param laChatSessionId
	 *            A chat id collected from the database to identify the chat session
	 */
	public void setChatSessionId( long laChatSessionId )
	{
		// Replaces any id given at construction; the value is not checked.
		m_lChatSessionId = laChatSessionId;
	}

	/**
	 * @param baIsRead
	 *            Sets if the message is read or not
	 */
	public void setIsRead( boolean baIsRead )
	{
		m_bIsRead = baIsRead;
	}

	/**
	 * @param baIsSent
	 *            Sets if the message is sent or received
	 */
	public void setIsSent( boolean baIsSent )
	{
		m_bIsSent = baIsSent;
	}

	/**
	 * Sets the message to be a plain text message
	 * 
	 * @param saMessage
	 *            The message
	 */
	public void setMessage( String saMessage )
	{
		// Always resets the content type to plain text, even if the message was previously marked
		// as HTML.
		setMessage( saMessage, true );
	}

	/**
	 * @param saMessage
	 *            The message
	 * @param baIsPlainText
	 *            Is the message content type PLAIN/TEXT or HTML/TEXT
	 */
	public void setMessage( String saMessage, boolean baIsPlainText )
	{
		m_sMessage = saMessage;
		m_bIsPlainText = baIsPlainText;
	}
}
