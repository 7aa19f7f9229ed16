/*
 * A chat row that holds only message text, with no sender details.
 */
package com.ixsarix.uniphone.chat;

public class ChatListItemText extends ChatListItem
{
	
	private static final long serialVersionUID = 1L;

	public ChatListItemText(String saText)
	{
		super(saText);
	}

}
