package com.ixsarix.uniphone.phone;

/**
 * This class is used to store information about missed calls.
 *
 */
public class MissedCallsInfo {
    
    //======================= member variables =======================//
    
    private int m_nNrOfMissedCall = 0;
    /**
     * Stays null unless exactly one missed call was found with a name or number; callers then fall
     * back to text built from the count.
     */
    private String m_sOneMissedCallDisplayName = null; // only set for one missed call
    
    //======================= public methods =======================//
    
    /**
     * Gets number of missed calls.
     * 
     * @return number of missed calls
     */
    public int getNrOfMissedCall() {
        
        return m_nNrOfMissedCall;
    }
    
    /**
     * Gets one missed call display name (name or number)
     * 
     * @return one missed call display name (name or number). 
     */
    public String getOneMissedCallDisplayName() {
        
        return m_sOneMissedCallDisplayName;
    }
    
    /**
     * Sets number of missed calls.
     * 
     * @param naNrOfMissedCall number of missed calls.
     */
    public void setNrOfMissedCall(int naNrOfMissedCall) {
        
        // Stored as given with no range check; zero means no missed calls.
        m_nNrOfMissedCall = naNrOfMissedCall;
    }
    
    /**
     * Sets one missed call display name. For the case when number
     * of missed calls is one.
     * 
     * @param saOneMissedCallDisplayName - one missed call display name (name or number).
     */
    public void setOneMissedCallDisplayName(String saOneMissedCallDisplayName) {
        
        m_sOneMissedCallDisplayName = saOneMissedCallDisplayName;
    }   
}
