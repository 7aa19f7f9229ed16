package com.ixsarix.uniphone.rcs;

import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyPresence;
import com.ixsarix.uniphone.wrappers.CinstantMessage;

/**
 * Callbacks through which the RCS layer reports chat, presence and account events to a client.
 * Each returns a boolean result.
 */
public interface RcsManagerInterface {
	/**
	 * let client know that there's an incoming chat message.
	 * 
	 * @param aInstantMessage
	 */
	public boolean onInstantMessage(CinstantMessage aInstantMessage);
	
	/**
	 * let client know that there's an incoming presence message.
	 * 
	 * @param aBuddy
	 */
	public boolean onBuddyPresence(Cbuddy aBuddy);
	
	/**
	 * let client know that there's an own presence message.
	 * 
	 * @param aPresence
	 */
	public boolean onOwnPresence(CbuddyPresence aPresence);
	
	/**
	 * let client know that the current selected RCS account changed.
	 */
	public boolean onRcsUserChanged();
}
