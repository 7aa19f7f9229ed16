package com.ixsarix.uniphone.rcs;

/**
 * This class represents each item in the buddy list.
 * Each row is an object of type BuddyListViewItem.
 */
public class BuddyListViewItem 
{
    /** The item type. */
    private int m_nItemType = BuddyListAdapter.NORMAL_BUDDY_TYPE;
    
    /** The data of the item, depending on its type. */
    private Object m_ItemData = null;

    //----------------------------------------------------------------------------------------------
    //Public methods
    //----------------------------------------------------------------------------------------------
    
    /**
     * Get the item data depending on the item type.
     * 
     * @return the item data. 
     */
    public Object getItemData()
    {
        return m_ItemData;
    }
    
    /**
     * Get the object type. 
     * 
     * @return - The integer value representing the item type.
     */
    public int getItemType()
    {
        // The type defaults to NORMAL_BUDDY_TYPE when setItemType is never called.
        return m_nItemType;
    }
    
    /**
     * Set the item data, depending on the item type.
     * 
     * @param[in] aItemData - The item data. 
     */
    public void setItemData(Object aItemData)
    {
        // The data is stored untyped. The adapter casts it to Cbuddy for buddy and invitation
        // rows, so those rows must hold a Cbuddy.
        m_ItemData = aItemData;
    }
    
    /**
     * Set the object type.
     * 
     * @param[in] naItemType - type of the object that this instance represents.
     */
    public void setItemType(int naItemType)
    {
        // There is no range check, yet the adapter uses this value as its view type. It must be
        // one of the BuddyListAdapter type constants.
        m_nItemType = naItemType;
    }
}
