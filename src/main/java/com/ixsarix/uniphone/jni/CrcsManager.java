package com.ixsarix.uniphone.jni;

import android.os.Handler;
import android.os.Message;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.database.BuddyStorage;
import com.ixsarix.uniphone.event.RcsViewEvent;
import com.ixsarix.uniphone.rcs.RcsViewEventHandler;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyInfo;
import com.ixsarix.uniphone.wrappers.CbuddyPresence;
import com.ixsarix.uniphone.wrappers.CbuddyVector;
import com.ixsarix.uniphone.wrappers.CchatSession;
import com.ixsarix.uniphone.wrappers.CinstantMessage;

/**
 * This class is used by the RCS manager to communicate with the RCS-e client.
 */
public class CrcsManager {
	
	/**
	 * The log tag for this application
	 */
	private static final String LOG_TAG = "CrcsManager";
	
	private static final boolean TEST_INSTANT_MESSAGING = false;

	/**
	 * If this manager passes events to an RCS view, the handler that will receive the event is stored here.
	 * 
	 */
	private static Handler s_Handler = null;
	
	/**
	 * This message will be posted to the message queue of the handler so the event will be handled by the thread of the handler.
	 * Add the {@link RcsViewEvent} to the obj field of the message. 
	 */
	public static final int MSG_STATUS_RCS_EVENT = 0;
	
	/**
	 * Initialize the RCS manager with a handler for passing the events to the RCS view to which the event should be passed.
	 * 
	 * @param aHandler the handler of the RCS view
	 */
	public void initialize(Handler aHandler)
	{
		// The handler is static, so the most recent call replaces it for every caller and for all
		// the static callbacks below.
		s_Handler = aHandler;
	}
	
	public static boolean onBuddyAccepted(Cbuddy aBuddy, int naRcsManagerResult)
	{
		UniPhoneLog.e(LOG_TAG, "onBuddyAccepted NOT IMPLEMENTED");
		return true;
	}

	public static boolean onBuddyAddedToChat(Cbuddy aBuddy, CchatSession aChatSession)
	{
		UniPhoneLog.e(LOG_TAG, "onBuddyAddedToChat NOT IMPLEMENTED");
		return true;
	}

	public static boolean onBuddyBlocked(Cbuddy aBuddy, int naRcsManagerResult)
	{
		UniPhoneLog.e(LOG_TAG, "onBuddyBlocked NOT IMPLEMENTED");
		return true;
	}

	public static boolean onBuddyInfo(Cbuddy aBuddy)
	{
		UniPhoneLog.e(LOG_TAG, "onBuddyInfo NOT IMPLEMENTED");
		return true;
	}

	public static boolean onBuddyInvite(Cbuddy aBuddy)
	{
		UniPhoneLog.d(LOG_TAG, "on buddy invite");
        // With no handler set, the event is dropped rather than queued, and true is still
        // returned. The same holds for every forwarding callback here.
        Handler handler = s_Handler;
        if (handler != null) {
            // The event travels in the message's obj field, so handleEvent runs later on the
            // handler's thread, not on the thread that called this callback.
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnBuddyInviteRcsViewEvent(aBuddy));
            msg.sendToTarget();
        }
		return true;
	}

	public static boolean onBuddyInvited(Cbuddy aBuddy, int naRcsManagerResult)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnBuddyInvitedRcsViewEvent(naRcsManagerResult, aBuddy));
            msg.sendToTarget();
        }
		return true;
	}

	public static boolean onBuddyPresence(Cbuddy aBuddy)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnBuddyPresenceRcsViewEvent(aBuddy));
            msg.sendToTarget();
        }
		return true;
	}

	public static boolean onBuddyRevoked(Cbuddy aBuddy, int naRcsManagerResult)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnBuddyRevokedRcsViewEvent(aBuddy));
            msg.sendToTarget();
        }
		return true;
	}

	public static boolean onGetBuddies(int naBuddyType, CbuddyVector aBuddyVector, int naResult)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnGetBuddiesRcsViewEvent(aBuddyVector));
            msg.sendToTarget();
        }
		return true;
	}
	public static boolean onInviteAccepted(Cbuddy aBuddy)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnInviteAcceptedRcsViewEvent(aBuddy));
            msg.sendToTarget();
        }
		return true;
	}

	public static boolean onInvitePending(Cbuddy aBuddy)
	{
		UniPhoneLog.e(LOG_TAG, "onInvitePending NOT IMPLEMENTED");
		return true;
	}

	public static boolean onInviteRejected(Cbuddy aBuddy)
	{
		UniPhoneLog.e(LOG_TAG, "onInviteRejected NOT IMPLEMENTED");
		return true;
	}
	public static boolean onInstantMessage(CinstantMessage aInstantMessage)
	{
		// This log is written before the handler check, so it appears even when the event itself
		// is dropped.
		UniPhoneLog.d(LOG_TAG, "onInstantMessage from name: " + aInstantMessage.getBuddy().getName() + " message:" + aInstantMessage.getMessage());
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnInstantMessageRcsViewEvent(aInstantMessage));
            msg.sendToTarget();
        }
		return true;
	}

	public static boolean onInstantMessageTyping(Cbuddy aBuddy, CchatSession aChatSession, boolean baIsTyping)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnInstantMessageTypingRcsViewEvent(aBuddy, aChatSession, baIsTyping));
            msg.sendToTarget();
            // Unlike onInstantMessage, this log is written only when a handler is set, and only
            // after the message has been posted.
            UniPhoneLog.d(LOG_TAG, "onInstantMessageTyping from name: " + aBuddy.getName() + " is typing:" + baIsTyping);
        }
        return true;
	}

	public static boolean onOwnPresence(CbuddyPresence aBuddyPresence)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnOwnPresenceRcsViewEvent(aBuddyPresence));
            msg.sendToTarget();
        }
		return true;
	}

	public static boolean onRcsManagerReady(boolean baIsReady)
	{
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnRcsManagerReadyRcsViewEvent(baIsReady));
            msg.sendToTarget();
        }
		return true;
	}

	/**
	 * onRcsUserChanged callback from native code, the purpose of this callback is to inform
	 * java side that the user has been change which means RCS buddies and data has been
	 * changed so the RCS buddy list should be clear and refresh.
	 * 
	 * @return true 
	 */
	public static boolean onRcsUserChanged()
	{
        // The storage is cleared and the buddy list requested whether or not a handler is set.
        // Clearing comes first so that nothing from the previous user is left once the new list is
        // requested, and the event is posted before the request, so that a list the engine hands
        // over at once arrives after the view has been cleared.
        BuddyStorage.clearBuddyStorage();
        Handler handler = s_Handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_STATUS_RCS_EVENT, createOnRcsUserChangedRcsViewEvent());
            msg.sendToTarget();
        }
		getBuddies();
		return true;
	}

	public static boolean onResult(int naRcsManagerResult)
	{
		UniPhoneLog.e(LOG_TAG, "onResult NOT IMPLEMENTED");
		return true;
	}
	
	public static void uninitialize()
	{
		// After this, callbacks drop their events. Messages already posted to the old handler are
		// still delivered.
		s_Handler = null;
	}
	
	// Methods for sending commands to the RCS manager
	public static native boolean acceptBuddy(Cbuddy aBuddy);
	
	public static native boolean addBuddyToChat(Cbuddy aBuddy, CchatSession aChatSession);
	
	public static native boolean blockBuddy(Cbuddy aBuddy);
	
	public static native boolean closeChatSession(CchatSession aChatSession);
	
	public static native boolean deleteBuddyFromChat(Cbuddy aBuddy, CchatSession aChatSession);
	
	public static native boolean getBlockedBuddies();
	
	/**
	 * Also called from onRcsUserChanged to reload the buddy list after the user changes.
	 */
	public static native boolean getBuddies();
	
	public static native boolean getBuddyInfo(Cbuddy aBuddy);
	
	public static native boolean getBuddyPresence(Cbuddy aBuddy);

	public static native boolean getInvitedBuddies();

	public static native CbuddyInfo getOwnInfo();

	public static native CbuddyPresence getOwnPresence();

	public static native boolean getPendingBuddies();

	public static native boolean inviteBuddy(Cbuddy aBuddy);
	
	public static native boolean revokeBuddy(Cbuddy aBuddy);

	public static native boolean sendInstantMessage(CinstantMessage aInstantMessage);
	
	public static native boolean setInstantMessageTyping(Cbuddy aBuddy, CchatSession aSession, boolean baIsTyping);

	public static native boolean setOwnInfo(CbuddyInfo aBuddyInfo);
	
	public static native boolean setOwnPresence(CbuddyPresence aBuddyPresence);

	// Factories for the events that are posted to the handler.
	
	private static RcsViewEvent createOnBuddyInviteRcsViewEvent(final Cbuddy aBuddy)
	{
		// Each factory captures its arguments in an anonymous RcsViewEvent. Those objects are used
		// later on the handler's thread, when handleEvent passes them to one method of the view's
		// RcsViewEventHandler.
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnBuddyInvite(aBuddy);
			}
		};
	}

	private static RcsViewEvent createOnBuddyInvitedRcsViewEvent(final int naRcsManagerResult, final Cbuddy aBuddy)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnBuddyInvited(naRcsManagerResult, aBuddy);
			}
		};
	}

	private static RcsViewEvent createOnBuddyPresenceRcsViewEvent(final Cbuddy aBuddy)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnBuddyPresence(aBuddy);
			}
		};
	}

	private static RcsViewEvent createOnBuddyRevokedRcsViewEvent(final Cbuddy aBuddy)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnBuddyRevoked(aBuddy);
			}
		};
	}
	
	private static RcsViewEvent createOnGetBuddiesRcsViewEvent(final CbuddyVector aBuddyVector)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnGetBuddies(aBuddyVector);
			}
		};
	}
	
	private static RcsViewEvent createOnInviteAcceptedRcsViewEvent(final Cbuddy aBuddy)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnInviteAccepted(aBuddy);
			}
		};
	}
	private static RcsViewEvent createOnInstantMessageRcsViewEvent(final CinstantMessage aInstantMessage)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnInstantMessage(aInstantMessage);
			}
		};
	}

	private static RcsViewEvent createOnInstantMessageTypingRcsViewEvent(final Cbuddy aBuddy, final CchatSession aChatSession, final boolean baIsTyping)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnInstantMessageTyping(aBuddy, aChatSession, baIsTyping);
			}
		};
	}
	private static RcsViewEvent createOnOwnPresenceRcsViewEvent(final CbuddyPresence aBuddyPresence)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnOwnPresence(aBuddyPresence);
			}
		};

	}
	
	private static RcsViewEvent createOnRcsManagerReadyRcsViewEvent(final boolean baReady)
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnRcsManagerReady(baReady);
			}
		};

	}
	
	private static RcsViewEvent createOnRcsUserChangedRcsViewEvent()
	{
		return new RcsViewEvent()
		{
			@Override
			protected void handleEvent(RcsViewEventHandler aRcsViewEventHandler)
			{
				aRcsViewEventHandler.handleOnRcsUserChanged();
			}
		};

	}
	
}
