package com.ixsarix.uniphone.rcs;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ixsarix.uniphone.IntentUtilities;
import com.ixsarix.uniphone.NotificationContent;
import com.ixsarix.uniphone.NotificationUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniPhoneTabActivity;
import com.ixsarix.uniphone.chat.ChatActivity;
import com.ixsarix.uniphone.chat.ChatConversationPersister;
import com.ixsarix.uniphone.chat.ChatListItem;
import com.ixsarix.uniphone.chat.ChatListItemFull;
import com.ixsarix.uniphone.chat.ChatListItemText;
import com.ixsarix.uniphone.event.UniPhoneEvent;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyPresence;
import com.ixsarix.uniphone.wrappers.CbuddyVector;
import com.ixsarix.uniphone.wrappers.CchatSession;
import com.ixsarix.uniphone.wrappers.CinstantMessage;

import java.util.List;

/**
 * Runs UniPhoneEvent messages and passes them on to whichever buddy list and chat activity are
 * registered. Either may be null at any time, so every callback is guarded.
 */
public class RcsViewEventHandler extends Handler{
	public final static String			INVITE_SHOW_ACCEPT_DIALOG_KEY = "ShowAcceptInviteDialog";
	public final static int 			CALL_STATE_NOT_READY = 0;
	private static final String 		LOG_TAG = "RcsViewEventHandler";
	
	private UniPhoneService			m_Service;
	private BuddyListInterface			m_BuddyList;
	private ChatActivityInterface		m_ChatActivity;
	
	/**
	 * Default constructor.
	 */
	public RcsViewEventHandler() {
		m_Service = null;
		m_BuddyList = null;
		m_ChatActivity = null;
	}
	
	/**
	 * Handle an incoming buddy invitation
	 * 
	 * @param aInvitation invitation buddy object
	 * @return true if the invitation was handled
	 */
	public boolean handleOnBuddyInvite(Cbuddy aInvitation) {
		boolean bReturn = false;
		// Any non-null invitation counts as handled, even when no buddy list is registered.
		if ( null != aInvitation) {
			bReturn = true;
		
			// add invitation to list
			UniPhoneLog.d(LOG_TAG, "get incoming invitation message");
			if (m_BuddyList != null)
			{
				UniPhoneLog.d(LOG_TAG, "add invitation to list");
				m_BuddyList.addIncomingInvite(aInvitation);
			}
			
			// The invitation is stored here whether or not a buddy list view is attached.
			InviteList.getInstance().add(aInvitation);	

			//Set a pop up notification for new invitation 
			UniPhoneLog.d(LOG_TAG, "get pop up invitation notification");		
			setIncomingInviteNotification(aInvitation);		
		}
		return bReturn;
	}
	
	/**
	 * Handle the result of a buddy invitation
	 * 
	 * @param naSuccess invitation result
	 * @param aInvited invited buddy
	 */
	public boolean handleOnBuddyInvited(int naSuccess, Cbuddy aInvited) {
		boolean bReturn = false;
		if ((null != aInvited) && (m_BuddyList != null)) {
			bReturn = m_BuddyList.onBuddyInvited(aInvited, naSuccess);			
		}
		return bReturn;
	}
	
	/**
	 * Handle a received buddy vector
	 * 
	 * @param aBuddyVector buddy vector
	 */
	public boolean handleOnGetBuddies(CbuddyVector aBuddyVector) {
		boolean bReturn = false;
		if ((null != aBuddyVector) && (m_BuddyList != null)) {
			bReturn = m_BuddyList.onGetBuddies(aBuddyVector);
		} 
		return bReturn;
	}
	
	/**
	 * Handle on presence event
	 * 
	 * @param aBuddy buddy object has presence information
	 */
	public boolean handleOnBuddyPresence(Cbuddy aBuddy) {
		boolean bReturn = false;
		if (aBuddy != null) {
			if (m_BuddyList != null) {
				m_BuddyList.onBuddyPresence(aBuddy);
			}
			if (m_ChatActivity != null) {
				m_ChatActivity.onBuddyPresence(aBuddy);
			}
			
			// Reports true for any non-null buddy, whether or not a listener was notified.
			bReturn = true;
		}
		return bReturn;
	}
	
	/**
	 * Handle an accepted invitation
	 * 
	 * @param aBuddyInvitation buddy who accepted the invitation
	 */
	public boolean handleOnInviteAccepted(Cbuddy aBuddyInvitation) {
		boolean bReturn = false;
		if (aBuddyInvitation != null && m_BuddyList != null) {
			bReturn = m_BuddyList.onInviteAccepted(aBuddyInvitation);
		}
		return bReturn;
	}
	
	/**
	 * Handle a revoked buddy
	 * 
	 * @param aBuddy buddy be delete
	 */
	public boolean handleOnBuddyRevoked(Cbuddy aBuddy) {
		boolean bReturn = false;
		if ((aBuddy != null) && (m_BuddyList != null)) {
			bReturn = m_BuddyList.onBuddyRevoked(aBuddy);
		}
		return bReturn;
	}
	
	/**
	 * Handle a change of the current RCS user
	 */
	public boolean handleOnRcsUserChanged() {
		boolean bReturn = false;
		if (m_BuddyList != null) {
			bReturn = m_BuddyList.onRcsUserChanged();
		}
		// When both listeners exist, the chat activity's result overwrites the buddy list's, so
		// the value returned comes from the last listener called.
		if (m_ChatActivity != null) {
			bReturn = m_ChatActivity.onRcsUserChanged();
		}
		return bReturn;
	}
	
	/**
	 * Handle a typing notification
	 * 
	 * @param aBuddy 
	 * @param aChatSession 
	 * @param bIsTyping   
	 */
	public boolean handleOnInstantMessageTyping(Cbuddy aBuddy, CchatSession aChatSession, boolean bIsTyping) {
		boolean bReturn = false;
		if (m_ChatActivity != null) {
			bReturn = m_ChatActivity.onInstantMessageTyping(aBuddy, aChatSession, bIsTyping);
		}
		return bReturn;
	}

	/**
	 * Handle own presence
	 * 
	 * @param aPresence 
	 */
	public boolean handleOnOwnPresence(CbuddyPresence aPresence) {
		boolean bReturn = false;
		if (aPresence != null) {
			if (m_BuddyList != null) {
				bReturn = m_BuddyList.onOwnPresence(aPresence);
			}
			// As with the user change, the chat activity's result replaces the buddy list's when
			// both are registered.
			if (m_ChatActivity != null) {
				bReturn = m_ChatActivity.onOwnPresence(aPresence);
			}
		}
		return bReturn;
	}

	/**
	 * Handle an incoming instant message
	 * 
	 * @param aInstantMessage 
	 */
	public void handleOnInstantMessage(CinstantMessage aInstantMessage) {
		boolean bReturn = false;
		if (m_ChatActivity != null) {
			bReturn = m_ChatActivity.onInstantMessage(aInstantMessage);
		}
		// The message is not consumed when no chat activity exists or it returns false. It is then
		// notified, saved as unread and highlighted in the buddy list.
		if(!bReturn)
		{
			setInstantMessageNotification(aInstantMessage);
			writeIncomingImToPersistantStorage(aInstantMessage);
			if (m_BuddyList != null) {
				m_BuddyList.highlightBuddyItem(aInstantMessage.getBuddy(), true);
			}
		}
	}
	
	/**
	 * Handle RCS manager ready state
	 * 
	 * @param baReady true if RCS manager ready, otherwise false 
	 */
	public void handleOnRcsManagerReady(boolean baReady) {
		UniPhoneLog.d(LOG_TAG, "RCS Manager is ready: " + baReady);
	}
	
	//------public functions------------
	public void setService(UniPhoneService aService) {
		m_Service = aService;
	}
	
	public void setBuddyListView(BuddyListInterface aNewBuddyList) {
		m_BuddyList = aNewBuddyList; 
	}
	
	public void setChatActivity(ChatActivityInterface aChatActivity) {
		m_ChatActivity = aChatActivity;
	}
	
	// set instant message notification
	public void setInstantMessageNotification(CinstantMessage aInstantMessage) {
		
		Intent intent = new Intent(m_Service, ChatActivity.class);
		// add buddy information to the intent
		intent.putExtra(ChatActivity.class.getPackage().getName(), aInstantMessage.getBuddy());
		// PendingIntent matching ignores extras, and the request code is fixed. With
		// FLAG_UPDATE_CURRENT, each new message therefore replaces the buddy extra of the existing
		// intent, so the notification opens the latest sender.
		PendingIntent pendingIntent = PendingIntent.getActivity(m_Service, IntentUtilities.NO_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationContent newMessageNotification = new NotificationContent(UiUtilities.SIP_MESSAGE_NOTIFICATION_ID, m_Service.getApplicationContext());
		// set notification content
		newMessageNotification.setIntent(pendingIntent);
		newMessageNotification.setTitle(aInstantMessage.getBuddy().getName());
		newMessageNotification.setStatusBarMessage(aInstantMessage.getMessage());
		newMessageNotification.setExtendViewMessage(aInstantMessage.getMessage());
		
		// set icon
		newMessageNotification.setIconId(android.R.drawable.stat_notify_chat);
		newMessageNotification.setFlag(Notification.FLAG_AUTO_CANCEL);
		
		// show notification
		NotificationUtilities.showNotification(newMessageNotification);
	}
	
	private void setIncomingInviteNotification(Cbuddy aBuddyInvite) {
		UniPhoneLog.d(LOG_TAG, "Set notification, display name is: " + aBuddyInvite.getName() + "sip address is: "
						+ aBuddyInvite.getSipAddress());
		
		Intent intent = new Intent(m_Service, UniPhoneTabActivity.class);
		// add buddy information to the intent
		intent.putExtra(INVITE_SHOW_ACCEPT_DIALOG_KEY, aBuddyInvite);
		// PendingIntent matching compares the action. This keeps the intent from matching a
		// pending intent for the same activity that has no action.
		intent.setAction(UniPhoneService.class.getPackage().getName());
		// FLAG_ONE_SHOT lets this pending intent be sent only once. FLAG_UPDATE_CURRENT puts the
		// latest invite's buddy into an existing matching pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(m_Service, IntentUtilities.NO_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);	
		
		NotificationContent newInvite = new NotificationContent(UiUtilities.INCOMING_INVITE_NOTIFICATION_ID, m_Service.getApplicationContext());
		// set notification content
		newInvite.setIntent(pendingIntent);
		newInvite.setTitle(m_Service.getString(R.string.notification_incoming_invite_title));
		// The text reads as the SIP address, then a space, then the localized invite text.
		StringBuilder stBuilder = new StringBuilder(aBuddyInvite.getSipAddress());
		stBuilder.append(" ");
		stBuilder.append(m_Service.getString(R.string.notification_incoming_invite_text));
		newInvite.setStatusBarMessage(stBuilder.toString());
		newInvite.setExtendViewMessage(stBuilder.toString());
		// set icon
		newInvite.setIconId(R.drawable.ic_menu_start_conversation);
		newInvite.setFlag(Notification.FLAG_AUTO_CANCEL);
		
		// show notification
		NotificationUtilities.showNotification(newInvite);		
	}
	@Override
	public void handleMessage(Message aMsg)
	{
		// Only messages with what 0 that carry a UniPhoneEvent are run, and only after a service
		// is set. All others go straight to the base Handler.
		if ((m_Service != null) && (aMsg.what == CrcsManager.MSG_STATUS_RCS_EVENT) && (aMsg.obj instanceof UniPhoneEvent))
		{
			((UniPhoneEvent)aMsg.obj).doHandleEvent(this);
		}
		super.handleMessage(aMsg);
	}
	/**
	 * write incoming chat message to persistant storage
	 * 
	 * @param aMassage chat message
	 */
	private void writeIncomingImToPersistantStorage(CinstantMessage aMassage) {
		// Loads the buddy's saved conversation, keyed by SIP address, appends the incoming message
		// as unread, and writes the whole list back.
		List<ChatListItem> conversation = ChatConversationPersister
				.readConversationFromFile(aMassage.getBuddy().getSipAddress(),
						m_Service);
		// get last message
		boolean bISendLastMessge = true;

		// Scans back to the newest full item, skipping plain text items. If that item came from
		// the buddy, the new message is appended as plain text under it.
		for (int i = conversation.size() - 1; i > -1; i--) {
			if (conversation.get(i) instanceof ChatListItemFull) {
				ChatListItemFull lastFullMessage = (ChatListItemFull) conversation
						.get(i);
				if (!lastFullMessage.isMe()) {
					bISendLastMessge = false;
				}
				break;
			}
		}

		// check if need new full message or not
		ChatListItem conversationItem = null;
		// A new full item with the buddy's name is started when the newest full item is our own or
		// there is none, as in an empty conversation.
		if (bISendLastMessge) {
			conversationItem = new ChatListItemFull(aMassage.getBuddy()
					.getName(), aMassage.getMessage(), false);

		} else {
			conversationItem = new ChatListItemText(aMassage.getMessage());
		}
		conversationItem.setUnread(true);
		conversation.add(conversationItem);

		ChatConversationPersister.writeConversationToFile(aMassage.getBuddy()
				.getSipAddress(), conversation, m_Service);
	}
}
