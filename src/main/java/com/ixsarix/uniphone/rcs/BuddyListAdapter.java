package com.ixsarix.uniphone.rcs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.widgets.BuddyViewHolder;
import com.ixsarix.uniphone.widgets.InviteViewHolder;
import com.ixsarix.uniphone.wrappers.Cbuddy;
import com.ixsarix.uniphone.wrappers.CbuddyVector;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents each row in the buddy list.
 * Each row is an object of type BuddyListViewItem.
 */
public class BuddyListAdapter extends BaseAdapter
{
    //----------------------------------------------------------------------------------------------
    //Constants
    //----------------------------------------------------------------------------------------------
    
    /** The value of constant NOT_FOUND is used when a value was not found. */
    public static final int NOT_FOUND = -1;

    /** Representing the "buddy" array position. */
    public static final int NORMAL_BUDDY_TYPE = 0;

    /** Representing the incoming invititation location. */
    public static final int INCOMING_INVITATION_TYPE = 1;

    /** Representing the active chat location. */
    public static final int ACTIVE_CHAT_TYPE = 2;

    /** Representing the highlight buddy array position. */
    public static final int HIGHLIGHT_BUDDY_TYPE = 3;

    /** Top position constant above the Buddy list. */
    private static final int LIST_TOP_POSITION = 0;

    //----------------------------------------------------------------------------------------------
    //Internal variables
    //----------------------------------------------------------------------------------------------
    
    /** The buddy list Activity. */
    private BuddyList m_BuddyList = null;
    
    /** The number of different view types (initialized to four). */
    private int m_nItemTypeCountMax = 4;
    
    /** The holder of the buddies, chat activities and pending invitations. */
    private List<BuddyListViewItem> m_ItemList = new ArrayList<BuddyListViewItem>();

    //----------------------------------------------------------------------------------------------
    //Public methods
    //----------------------------------------------------------------------------------------------

    /**
     * Constructor of the class.
     * 
     * @param[in] aBuddyList - the buddy list Activity.
     */
    public BuddyListAdapter(BuddyList aBuddyList)
    {
        // The activity serves both as the Context for inflating layouts and loading resources, and
        // as the target of row click callbacks.
        m_BuddyList = aBuddyList;
    }
    
    /**
     * Adds a buddy list to the adapter.
     * 
     * @param[in] aBuddiesList - the buddy list.
     */
    public void addBuddiesList(CbuddyVector aBuddiesList)
    {
        // New items are appended after the existing ones. Duplicate SIP addresses are not checked.
        for(int nIndex = 0; nIndex < aBuddiesList.size(); ++nIndex)
        {
            //Creates a new BuddyListViewItem
            BuddyListViewItem theItem = new BuddyListViewItem();
            theItem.setItemType(NORMAL_BUDDY_TYPE);
            Cbuddy theBuddy = aBuddiesList.get(nIndex);
            theItem.setItemData(theBuddy);            
            
            //Adds this buddy to the list
            m_ItemList.add(theItem);
        }
        
        // Only this method notifies the view. addBuddy, the remove methods, setBuddyList and
        // updateBuddy leave notifyDataSetChanged to the caller.
        notifyDataSetChanged();
    }
    
    /**
     * Adds a buddy to the adapter.
     * 
     * @param[in] aBuddy - the buddy.
     */
    public void addBuddy(Cbuddy aBuddy)
    {
        //Creates a new BuddyListViewItem
        BuddyListViewItem theItem = new BuddyListViewItem();
        // There is no duplicate check, and no notification; the caller must call
        // notifyDataSetChanged.
        theItem.setItemType(NORMAL_BUDDY_TYPE);
        theItem.setItemData(aBuddy);
        
        //Adds this buddy to the list
        m_ItemList.add(theItem);
    }

    /**
     * Adds a new invite to the list.
     * 
     * @param[in] aInvitation - the buddy to be added.
     * 
     * @return true if the buddy has been added to the list.
     */
    public boolean addIncomingInviteItem(Cbuddy aInvitation)
    {
        boolean bResult = true;
        
        //Create a new ViewItem object, containing the incoming invitation data
        BuddyListViewItem theItem = new BuddyListViewItem();
        // Invitations are inserted at index 0, so the newest one shows first and every existing
        // position shifts down by one. This always returns true.
        theItem.setItemType(INCOMING_INVITATION_TYPE);
        theItem.setItemData(aInvitation);        
        
        //Insert this data as the first entry in the items list
        m_ItemList.add(LIST_TOP_POSITION, theItem);
        
        return bResult;
    }
    
    /** Finds a buddy in the list.
     * 
     * @param[in] saSipAddress - the SIP address of the buddy.
     * 
     * @return NOT_FOUND if the buddy was not found, otherwise we return the
     *         buddy position.
     */
    public int findBuddy(String saSipAddress)
    {
        // Only normal and highlighted rows are compared. An invitation or chat row with the same
        // SIP address is never returned.
        int nPosition = NOT_FOUND;
        
        //Iterate through all list items
        for(int nIndex = 0; nIndex < m_ItemList.size(); ++nIndex)
        {
            if( m_ItemList.get(nIndex).getItemType() == NORMAL_BUDDY_TYPE  ||
                m_ItemList.get(nIndex).getItemType() == HIGHLIGHT_BUDDY_TYPE )
            {
                Cbuddy theBuddy = (Cbuddy)m_ItemList.get(nIndex).getItemData();
                // The first match wins; a later duplicate is not reached.
                if( theBuddy.getSipAddress().equals(saSipAddress) == true )
                {
                    //Buddy found, keep its position
                    nPosition = nIndex;
                    break; //Found the buddy, get out of the loop
                }
            }
        }
        
        return nPosition;
    }
    
    /**
     * Removes the buddies list from the adapter (only normal buddy and highlighted ones are removed).
     * 
     * @return always true.
     */
    public boolean removeBuddies()
    {
        boolean bResult = true;
        
        //Iterate through all list items
        int nIndex = 0;
        // The index advances only past kept items. A removal shifts the next item into nIndex, so
        // the same index is examined again.
        while( nIndex < m_ItemList.size() )
        {
            //Check whether the current item is an incoming invitation
            if( m_ItemList.get(nIndex).getItemType() == INCOMING_INVITATION_TYPE )
            {
                //Incoming invitations are kept, move on to the next item.
                nIndex++;
            }
            else if( m_ItemList.get(nIndex).getItemType() == NORMAL_BUDDY_TYPE  ||
                     m_ItemList.get(nIndex).getItemType() == HIGHLIGHT_BUDDY_TYPE )
            {
                m_ItemList.remove(nIndex);
            }
        }
        
        return bResult;
    }
    
    /**
     * Removes a buddy from the adapter list.
     * 
     * @param[in] saSipAddress - the Sip address of the buddy to be removed.
     * 
     * @return true if this item was found and removed successfully.
     */
    public boolean removeBuddy(String saSipAddress)
    {
        boolean bResult = false;
        
        // Only the first row matching the address is removed.
        int nPosition = findBuddy(saSipAddress);
        if( nPosition != NOT_FOUND )
        {
            //Item found, remove it
            bResult = removeDataSetItem(nPosition);
        }

        return bResult;
    }
    
    /**
     * Removes an item from the data set.
     * 
     * @param[in] naPosition - the position within the data set of the item to remove
     * 
     * @return true if the position is below the size of the data set, false otherwise.
     */
    public boolean removeDataSetItem(int naPosition)
    {
        boolean bResult = false;
        
        // A position equal to or above the size returns false and leaves the list unchanged.
        if( naPosition < m_ItemList.size() )
        {
            //Remove the item from the list
            m_ItemList.remove(naPosition);
            bResult = true;
        }
        
        return bResult;
    }

    /**
     * Replaces the buddies in the adapter with the given buddy list.
     * 
     * @param[in] aBuddyList - the buddy list.
     */
    public void setBuddyList(CbuddyVector aBuddyList)
    {
        // BuddyListViewItem does not override equals, so remove(theItem) removes this exact
        // instance. Stepping nIndex back then revisits the item that slid into its slot.
        for( int nIndex = 0; nIndex < m_ItemList.size(); nIndex++)
        {
            BuddyListViewItem theItem = m_ItemList.get(nIndex);
            if( theItem.getItemType() == NORMAL_BUDDY_TYPE || theItem.getItemType() == HIGHLIGHT_BUDDY_TYPE )
            {
                m_ItemList.remove(theItem);
                nIndex--;
            }
        }
        
        // The new buddies go after the invitation and chat rows that were kept, in the vector's
        // order.
        for(int nIndex = 0; nIndex < aBuddyList.size(); ++nIndex)
        {
            //Creates a new BuddyListViewItem
            BuddyListViewItem theItem = new BuddyListViewItem();
            theItem.setItemType(NORMAL_BUDDY_TYPE);
            Cbuddy theBuddy = aBuddyList.get(nIndex);
            theItem.setItemData(theBuddy);
            
            //Adds this buddy to the list
            m_ItemList.add(theItem);
        }
    }
    
    /**
     * Update an existing buddy in the list.
     * 
     * @param[in] saOldSipAddress - the SIP of the buddy we want to updte.
     * @param[in] aNewBuddy - the new buddy data. 
     * 
     * @return - true if the buddy was found, false if not found.
     */
    public boolean updateBuddy(String saOldSipAddress, Cbuddy aNewBuddy)
    {
        boolean bResult = false;
        
        //Find out whether this buddy exists in the list
        int nOldBuddyPosition = findBuddy(saOldSipAddress);
        if( nOldBuddyPosition != NOT_FOUND )
        {
            //Old buddy was found, change the information
            BuddyListViewItem oldView = m_ItemList.get(nOldBuddyPosition);
            // The row keeps its position and type, including HIGHLIGHT_BUDDY_TYPE; only its data
            // is replaced.
            oldView.setItemData(aNewBuddy);
            bResult = true;
        }
        
        return bResult;
    }
    
    //----------------------------------------------------------------------------------------------
    //Implemntation of BaseAdapter
    //----------------------------------------------------------------------------------------------
    
    /** {@inheritDoc} */
    @Override
    public int getCount() 
    {
        return m_ItemList.size();
    }

    /** {@inheritDoc} */
    @Override
    public Object getItem(int naPosition) 
    {
        return m_ItemList.get(naPosition);
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId(int naPosition) 
    {
        // The id is the position, so ids change whenever items are inserted or removed.
        return naPosition;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemViewType(int naPosition) 
    {
        // The item type doubles as the view type. It must stay between 0 and getViewTypeCount() -
        // 1, which is 0 to 3 with four types.
        return m_ItemList.get(naPosition).getItemType();
    }

    /** {@inheritDoc} */
    @Override
    public int getViewTypeCount() 
    {
        // This must exceed the largest type constant, 3, because ListView uses view types as
        // indexes into its recycle bins.
        return m_nItemTypeCountMax;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(int naPosition, View aConvertView, ViewGroup aParent) 
    {
        View theConvertedView = null;
        
        // Rows of any other type, including ACTIVE_CHAT_TYPE, get no view from this switch.
        switch( getItemViewType(naPosition) )
        {
            case NORMAL_BUDDY_TYPE :
                theConvertedView = createBuddyItemView(naPosition, aConvertView, aParent);
                // The background is set on every bind, for normal and highlighted rows alike, so a
                // reused view never keeps an earlier background.
                highLightView(theConvertedView, false);
                break;

            case INCOMING_INVITATION_TYPE :
                theConvertedView = createIncomingInviteItemView(naPosition, aConvertView, aParent);
                break;

            case HIGHLIGHT_BUDDY_TYPE :
                theConvertedView = createBuddyItemView(naPosition, aConvertView, aParent);
                highLightView(theConvertedView, true);
                break;
                
            default:
              break;
        }
        if( theConvertedView != null )
        {
            // A new listener is made on each bind because it captures the position at bind time.
            // The list must be redrawn after items move, or clicks go to stale positions.
            BuddyListItemOnClickListener theItemClickedListener = new BuddyListItemOnClickListener(
                                                                       naPosition, m_BuddyList);
            theConvertedView.setOnClickListener(theItemClickedListener);
            theConvertedView.setOnCreateContextMenuListener(theItemClickedListener);
        }        
        
        return theConvertedView;
    }
    
    //----------------------------------------------------------------------------------------------
    //Private methods
    //----------------------------------------------------------------------------------------------

    /**
     * Creates a new view for the item name specified by the naPosition name.
     * 
     * @param[in] naPosition - the position name in the list.
     * @param[in] aConvertView - the old view to reuse (if possible).
     * @param[in] aParent - the parent that this view will eventually be attached to.
     * 
     * @return a view corresponding to the data at the specified position.
     */
    private View createBuddyItemView(int naPosition, View aConvertView, ViewGroup aParent)
    {
        View theConvertedView = null;
        BuddyViewHolder theBuddyViewHolder = null;
        
        // Freshly inflated views carry a BuddyViewHolder in their tag. Normal and highlighted rows
        // both come through this method, so a recycled view of either type already has that
        // holder.
        if( aConvertView == null )
        {
            theConvertedView = LayoutInflater.from(m_BuddyList).inflate(R.layout.buddy_list_item, 
                                                                        aParent, false);
            theBuddyViewHolder = new BuddyViewHolder();
            theBuddyViewHolder.text = (TextView)theConvertedView.findViewById(R.id.buddy_name);
            theBuddyViewHolder.smallText = (TextView)theConvertedView.findViewById(R.id.buddy_address);
            theBuddyViewHolder.image = (ImageView)theConvertedView.findViewById(R.id.contact_image);
            theBuddyViewHolder.presenceStatus = (ImageView)theConvertedView.findViewById(R.id.presence_icon);
            theConvertedView.setTag(theBuddyViewHolder);
        }
        else
        {
            //The old view was available, reuse it
           theConvertedView = aConvertView;
           theBuddyViewHolder = (BuddyViewHolder)theConvertedView.getTag();
        }

        Cbuddy theBuddy = (Cbuddy)m_ItemList.get(naPosition).getItemData();
        theBuddyViewHolder.text.setText(theBuddy.getName());
        
        // A null or empty presence note falls back to the default note for the buddy's presence
        // status.
        if( theBuddy.getPresenceNote() == null || theBuddy.getPresenceNote().length() == 0 )
        {
            theBuddyViewHolder.smallText.setText(PresenceHandler.getDefaultPresenceNote(theBuddy.getPresenceStatus()));
        }
        else
        {
            theBuddyViewHolder.smallText.setText(theBuddy.getPresenceNote());
        }
        
        Bitmap theBuddyImage = theBuddy.getImage();
        // Without an image, the default picture is decoded again on every bind.
        if( theBuddyImage == null )
        {
            theBuddyViewHolder.image.setImageBitmap(BitmapFactory.decodeResource(m_BuddyList.getResources(), 
                                                         R.drawable.default_contact_picture));
        }
        else
        {
            theBuddyViewHolder.image.setImageBitmap(theBuddyImage);
        }
        
        int aPresenceState = theBuddy.getPresenceStatus();
        theBuddyViewHolder.presenceStatus.setImageDrawable(PresenceHandler.getPresenceIcon(aPresenceState, m_BuddyList));
        
        return theConvertedView;
    }
    
    /**
     * Creates a new view for the incoming invite name specified by the naPosition name.
     * 
     * @param[in] naPosition - the invite position.
     * @param[in] aConvertView - the old view to reuse (if possible).
     * @param[in] aParent - the parent that this view will eventually be attached to.
     * 
     * @return a view corresponding to the data at the specified position.
     */
    private View createIncomingInviteItemView(int naPosition, View aConvertView, ViewGroup aParent) 
    {
        View theConvertedView = null;
        InviteViewHolder theInviteViewHolder = null;
        
        if( aConvertView == null )
        {
            //Inflate the incoming invite item layout
            theConvertedView = LayoutInflater.from(m_BuddyList).inflate(
                                   R.layout.buddy_list_incoming_invite_item, aParent, false);
            theInviteViewHolder = new InviteViewHolder();
            theInviteViewHolder.image = (ImageView)theConvertedView.findViewById(R.id.contact_image);
            theInviteViewHolder.text = (TextView)theConvertedView.findViewById(R.id.buddy_list_incoming_invite_text);
            theConvertedView.setTag(theInviteViewHolder);
        }
        else
        {
            //The old view was available, reuse it
            theConvertedView = aConvertView;
            theInviteViewHolder = (InviteViewHolder)theConvertedView.getTag();
        }
        
        //Set the buddy picture
        Bitmap theBitmap = BitmapFactory.decodeResource(m_BuddyList.getResources(), 
                              R.drawable.default_contact_picture);
        // Invitation rows always show the default picture, whatever the invitation holds.
        theInviteViewHolder.image.setImageBitmap(theBitmap);
        Cbuddy theInvitation = (Cbuddy)m_ItemList.get(naPosition).getItemData();
        // The text is the name, a space, then the localised invitation text.
        theInviteViewHolder.text.setText(theInvitation.getName() + " " + 
            m_BuddyList.getResources().getString(R.string.notification_incoming_invite_text));
        
        return theConvertedView;
    }
    
    /**
     * Set the background to highlight view.
     * 
     * @param[in] aView -  the item holder view.
     * @param[in] baHighlight -  true to set the highlight background, false for normal one.
     */
    private View highLightView(View aView, boolean baHighlight)
    {
        //Obtain the picture for the highlight background
        int nDrawableId = 0;
        if( baHighlight == true )
        {
            nDrawableId = R.drawable.buddy_item_hight_light_bachground;           
        }
        else
        {
            nDrawableId = R.drawable.contact_log_item_background;           
        }
        
        // The view is returned so callers can chain; a null view is passed through unchanged.
        Drawable theBackgroundDrawable = m_BuddyList.getResources().getDrawable(nDrawableId);
        
        //Set the highlight background
        if( aView != null )
        {
            aView.setBackgroundDrawable(theBackgroundDrawable);
        }
        
        return aView;
    }
}
