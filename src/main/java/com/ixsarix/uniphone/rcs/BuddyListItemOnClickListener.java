package com.ixsarix.uniphone.rcs;

import android.view.ContextMenu;
import android.view.View;

/**
 * This class implements a listener on click event of a buddy item.
 */
public class BuddyListItemOnClickListener implements View.OnClickListener, View.OnCreateContextMenuListener
{
    /** The buddy item position. */
    private int m_nPosition = BuddyListAdapter.NOT_FOUND;
    
    /** The buddy list activity handler .*/
    private BuddyList m_BuddyList = null;
    
    /**
     * Constructor of the class.
     * 
     * @param[in] naPosition - the buddy item position.
     * @param[in] aBuddyList - the buddy list activity handler.
     */
    public BuddyListItemOnClickListener(int naPosition, BuddyList aBuddyList) 
    {
       // The position is fixed when the adapter binds the view. It indexes the adapter's item list
       // as it was at that moment.
       m_nPosition = naPosition;
       m_BuddyList = aBuddyList;
    }
    
    //----------------------------------------------------------------------------------------------
    //Implementation of OnClickListener
    //----------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) 
    {
        // Only the position is passed; BuddyList resolves it to an item.
        m_BuddyList.onItemClicked(m_nPosition);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenu.ContextMenuInfo aContextMenuInfo)
    {
        // A long press builds the context menu through BuddyList for the same bound position.
        m_BuddyList.onItemLongClicked(aContextMenu, m_nPosition);        
    }
}
