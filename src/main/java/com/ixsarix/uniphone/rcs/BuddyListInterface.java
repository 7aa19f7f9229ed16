package com.ixsarix.uniphone.rcs;

import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyVector;

/**
 * This class implements the interface between the BuddyList and the RCS engine.
 */
public interface BuddyListInterface extends RcsManagerInterface
{
    /** This index value represents the onIm_InstantMessage method position in the available parameters. */
    public static int ON_IM_INSTANT_MESSAGE_POSITION = 0;
    
    /** This index value represents the onIm_IsTyping method Cbuddy position in the available parameters. */
    public static int ON_IM_TYPING_BUDDY_POSITION = 0;
    
    /** This index value represents the onIm_IsTyping method CchatSession position in the available parameters. */
    public static int ON_IM_TYPING_CHATSESSION_POSITION = 1;
    
    /** This index value represents the onIm_IsTyping method boolean value position in the available parameters. */
    public static int ON_IM_TYPING_IS_TYPING_POSITION = 2;
    
    /**
     * Add a new buddy invitation as the first item of the buddy list.
     * 
     * @param[in] aInvitation - the invitation.
     * 
     * @return true if the invite has been successfully displayed, or false otherwise.
     */
    public boolean addIncomingInvite(Cbuddy aInvitation);
    
    /**
     * Hight light the given buddy item.
     * 
     * @param[in] aBuddy - the buddy item to highlight.
     * @param[in] baHightLight - true is the item should be highlight, false to remove highlight.
     */
    public void highlightBuddyItem(Cbuddy aBuddy, boolean baHightLight);
    
    /**
     * Notification thrown on receipt of the result of the “request watcher info for own presence” operation.
     * This information indicates which applications in the network are currently looking at your presence. 
     * 
     * @param[in] aBuddies - the list of buddies that are currently watching me.
     * 
     * @return true if operation has succeeded.
     */
    public boolean onGetBuddies(CbuddyVector aBuddies);
    
    /**
     * Notification thrown when another user as invited him self.
     * 
     * @param[in] aBuddy - the buddy (or supposedly buddy) the has invited (itself).
     * @param[in] naInvitationType - invitation type - define what is the status of the invited user.
     * 
     * @return true when the notification is handled correctly.
     */
    public boolean onBuddyInvited(Cbuddy aBuddy, int naInvitationType);

    /**
     * Notification thrown from the RCS engine that the other user has accepted your invitation.
     * 
     * @param[in] aBuddy - the buddy which accepted the invitation. 
     * 
     * @return true when the notification is handled correctly.
     */
    public boolean onInviteAccepted(Cbuddy aBuddy);
    
    /**
     * Notification thrown when the user is revoked.
     * 
     * @param[in] aBuddy - the buddy to be revoked from the list.
     * 
     * @return true when the notification is handled correctly.
     */
    public boolean onBuddyRevoked(Cbuddy aBuddy);
    
    /**
     * Displays the accept invitation dialog with the given buddy.
     * 
     * @param[in] aBuddy - the buddy for which the invitation is for.
     * 
     * @return true if the accept invitation dialog has been displayed.
     */
    public boolean showAcceptInviteDialog(Cbuddy aBuddy);
}
