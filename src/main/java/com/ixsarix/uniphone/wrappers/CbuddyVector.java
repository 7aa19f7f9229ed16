/*
 * Wraps an ArrayList of Cbuddy kept in insertion order, which allows duplicates and null.
 * getBuddyList returns the list object itself, so changes made through it show in get and size.
 */
package com.ixsarix.uniphone.wrappers;

import java.util.ArrayList;

public class CbuddyVector
{
    private ArrayList<Cbuddy> m_buddyVector;

    public CbuddyVector()
    {
        m_buddyVector = new ArrayList<Cbuddy>();
    }

    
    // Public methods
    public void addBuddy(Cbuddy aBuddy)
    {
        m_buddyVector.add(aBuddy);
    }

    public Cbuddy get(int naIndex)
    {
        // An index outside 0 to size()-1 makes ArrayList.get throw IndexOutOfBoundsException.
        return m_buddyVector.get(naIndex);
    }

    public ArrayList<Cbuddy> getBuddyList()
    {
        return m_buddyVector;
    }

    public int size()
    {
        return m_buddyVector.size();
    }
}
