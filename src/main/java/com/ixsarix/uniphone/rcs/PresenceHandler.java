/*
 * Maps the integer presence codes declared here to a default note string and to one of the
 * platform's built-in presence drawables. Both methods are static and keep no state. Each call
 * maps a single code independently, so callers can pass any int.
 */
package com.ixsarix.uniphone.rcs;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PresenceHandler 
{
	
	/**
	 * Presence states are plain int codes, not an enum; UNKNOWN and PHONE have no case of their
	 * own in either switch below, so they fall to each default branch.
	 */
	public static final int   UNKNOWN					= 0;
	public static final int   OFFLINE 					= 1;
	public static final int   ONLINE					= 2;
	public static final int   BUSY						= 3;
	public static final int   AWAY						= 4;
	public static final int   PHONE						= 5;
	public static final int   INVISIBLE					= 6;
	
	public final static String DEFAULT_PRESENCE_STATE_MESSAGE_OFFLINE = "Offline";
	public final static String DEFAULT_PRESENCE_STATE_MESSAGE_AVAILABLE = "Available";
	
	/**
	 * Only OFFLINE and ONLINE get a note; every other code, including unknown or out-of-range
	 * values, yields the empty string.
	 */
	public static String getDefaultPresenceNote(int naPresenceState)
	{
		String sPresenceNote = "";
		
		switch(naPresenceState)
		{	
		case OFFLINE:
			sPresenceNote = DEFAULT_PRESENCE_STATE_MESSAGE_OFFLINE;
			break;
		case ONLINE:
			sPresenceNote = DEFAULT_PRESENCE_STATE_MESSAGE_AVAILABLE;
			break;
		default:
			sPresenceNote = "";
			break;
		}
			
		return sPresenceNote;
	}
	
	/**
	 * get suitable icon according to the specified presence state.
	 * 
	 * @param naPresenceState
	 * @return drawable
	 */
	public static Drawable getPresenceIcon(int naPresenceState, Context aContext)
	{
		Drawable returnDrawable = null;
		
		switch (naPresenceState) 
		{
		case OFFLINE:
			returnDrawable = aContext.getResources().getDrawable(android.R.drawable.presence_offline);
			break;
		case ONLINE:
			returnDrawable = aContext.getResources().getDrawable(android.R.drawable.presence_online);
			break;
		case BUSY:
			returnDrawable = aContext.getResources().getDrawable(android.R.drawable.presence_busy);
			break;
		case AWAY:
			returnDrawable = aContext.getResources().getDrawable(android.R.drawable.presence_away);
			break;
		case INVISIBLE:
			returnDrawable = aContext.getResources().getDrawable(android.R.drawable.presence_invisible);
			break;
		// UNKNOWN, PHONE and any unlisted code all show the offline icon, so no code is left
		// without an icon.
		default:
			returnDrawable = aContext.getResources().getDrawable(android.R.drawable.presence_offline);
			break;
		}
		
		return returnDrawable;
	}
}
