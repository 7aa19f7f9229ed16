package com.ixsarix.uniphone;

import com.ixsarix.uniphone.rcs.BuddyListInterface;
import com.ixsarix.uniphone.wrappers.Cbuddy;

/**
 * Connects the tab activity and the buddy list. An invitation that arrives before a buddy list is
 * registered is held here until handleCachedInvitationForBuddyList is called.
 */
public class ActivityComunicationManager
{
    // members
    private BuddyListInterface m_BuddyList          = null;
    private Cbuddy             m_CachedInvitation   = null;
    private UniPhoneTabActivity m_TabActivity       = null;

    // member functions
    /**
     * Handle cached invitation to buddy list
     */
    public boolean handleCachedInvitationForBuddyList()
    {
        boolean bResult = false;

        // Returns true whenever an invitation was held, and the held invitation is dropped
        // afterwards.
        if ( m_CachedInvitation != null )
        {
            showAcceptInviteDialogInBuddyList( m_CachedInvitation );
            m_CachedInvitation = null;
            bResult = true;
        }
        return bResult;
    }

    /**
     * Hide tab widget
     */
    public void hideTabWidget( boolean abHide )
    {
        // Before registerTabActivity this call is silently ignored.
        if ( m_TabActivity != null )
        {
            m_TabActivity.hideTabWidget( abHide );
        }
    }

    /**
     * Highlight buddy list item
     *
     * @param aBuddy Buddy object to highlight
     * @param baHighlight Highlights the item if true,
     *                    clears highlight if false
     * @return Returns true if a buddy list is registered and
     *         has been asked to update the item, false otherwise
     */
    public boolean highLightBuddyListItem( Cbuddy aBuddy, boolean baHighlight )
    {
        boolean bResult = false;

        // Highlights are not cached like invitations. With no buddy list registered, the request
        // is dropped and false is returned.
        if ( m_BuddyList != null )
        {
            m_BuddyList.highlightBuddyItem( aBuddy, baHighlight );
            bResult = true;
        }
        return bResult;
    }

    /**
     * Register buddy list to communication manager
     *
     * @param aBuddyList Interface to BuddyList
     */
    public void registerBuddyList( BuddyListInterface aBuddyList )
    {
        m_BuddyList = aBuddyList;
    }

    /**
     * Register tab activity to communication manager
     *
     * @param aTabActivity Pointer to tab activity
     */
    public void registerTabActivity( UniPhoneTabActivity aTabActivity )
    {
        m_TabActivity = aTabActivity;
    }

    /**
     * Show accept invite dialog in buddy list
     */
    public boolean showAcceptInviteDialogInBuddyList( Cbuddy aInvite )
    {
        // Returns false when the invitation is held instead of shown. Only one is held, so a newer
        // invitation replaces one still waiting.
        boolean bResult = false;

        if ( m_BuddyList != null )
        {
            m_BuddyList.showAcceptInviteDialog( aInvite );
            bResult = true;
        }
        else
        {
            // UI is not ready yet, let's cache the invitation and
            // handle it later when UI is ready
            m_CachedInvitation = aInvite;
        }
        return bResult;
    }
}
