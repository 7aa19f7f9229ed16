package com.ixsarix.uniphone.keys;

import java.util.ArrayList;

/**
 * One key of the keypad: its id and the strings it enters. Entry 0 is the content of a normal
 * click; KeyLogicModule adds the content of a long click after it where a key has one.
 */
public class GenericKey
{
	public int m_nKeyId;
	public ArrayList<String> m_KeyContentList = new ArrayList<String>();

	public GenericKey(int aKeyId, String aContent)
	{
		m_nKeyId = aKeyId;
		m_KeyContentList.add(aContent);
	}
}
