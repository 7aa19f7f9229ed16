package com.ixsarix.uniphone.rcs;

import com.ixsarix.uniphone.wrappers.Cbuddy;

import java.util.ArrayList;

/**
 * This class maintains the invite list.
 */
public class InviteList 
{
	//----------------------------------------------------------------------------------------------
	// Member variables
	//----------------------------------------------------------------------------------------------
    
	/** The instance of the invite list. */
	private static InviteList s_Instance = null;
	
    /** Application invite list. */
    private ArrayList<Cbuddy> m_InviteList = new ArrayList<Cbuddy>();
    
    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------
    
    /**
     * @return the singleton instance of InviteList class.
     */
    public static InviteList getInstance()
    {
    	// Lazy creation is not synchronised, so there is a single instance only when this is
    	// called from one thread.
    	if( s_Instance == null )
    	{
    		s_Instance = new InviteList();
    	}
    	return s_Instance;
    }
    
    /**
     * Adds an invite to the application's invite list.
     * @param aInvite the invite to add.
     */
    public void add(Cbuddy aInvite) 
    {
        m_InviteList.add(aInvite);
    }
    
    /**
     * Retrieves the invite list.
     * @return the invite list.
     */
    public ArrayList<Cbuddy> get()
    {
        // This returns the live list, not a copy, so changes made by callers affect the stored
        // invites.
        return m_InviteList;
    }
    
	/**
	 * Removes a current invite from the application's invite list.
	 * @param aInvite the invite to remove from the list.
	 * @return true if the invite was removed, false otherwise.
	 */
    public boolean remove(Cbuddy aInvite)
    {
        boolean bRemoved = false;
        for(Cbuddy theInvite : m_InviteList)
        {
            // Matching uses Cbuddy.equals, and only the first match is removed.
            if( theInvite.equals(aInvite) == true)
            {
                // Breaking out right after the removal means the for-each iterator is never
                // advanced over the changed list, which would throw
                // ConcurrentModificationException.
                m_InviteList.remove(theInvite);
                bRemoved = true;
                break;
            }
        }
        return bRemoved;
    }
}
