package com.ixsarix.uniphone.wrappers;

/**
 * A wrapper for an instant message
 */
public class CinstantMessage
{
	/**
	 * The buddy to send a message to/received from
	 */
	private Cbuddy				m_Buddy;

	/**
	 * The chat session where the message is (or is about to be) sent
	 */
	private CchatSession		m_ChatSession;

	/**
	 * The message to send
	 */
	private String				m_sMessage;

	/**
	 * Is the message content type PLAIN/TEXT or HTML/TEXT
	 */
	private boolean				m_bPlainText;

	/**
	 * Constructor
	 */
	public CinstantMessage()
	{
	}

	/**
	 * Constructor
	 * 
	 * @param aBuddy
	 *            The buddy to send the message to
	 * @param aChatSession
	 *            The chat session where the message is (or is about to be) sent
	 * @param aMessage
	 *            The message to send
	 * @param baPlainText
	 *            Is the message content type PLAIN/TEXT or HTML/TEXT
	 */
	public CinstantMessage( Cbuddy aBuddy, CchatSession aChatSession, String aMessage, boolean baPlainText )
	{
		// References are stored as passed, so later changes to the buddy or session objects are
		// seen through this message.
		m_Buddy = aBuddy;
		m_ChatSession = aChatSession;
		m_sMessage = aMessage;
		m_bPlainText = baPlainText;
	}

	/**
	 * @return The buddy to send a message to/received from
	 */
	public Cbuddy getBuddy()
	{
		return m_Buddy;
	}

	/**
	 * @return The chat session where the message is (or is about to be) sent
	 */
	public CchatSession getChatSession()
	{
		return m_ChatSession;
	}

	/**
	 * @return The message to send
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
		// False after the no-argument constructor, which means HTML. That constructor also leaves
		// the buddy, session and message null.
		return m_bPlainText;
	}
}
