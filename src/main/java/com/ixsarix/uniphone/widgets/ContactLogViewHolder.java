/*
 * Holds the name label, picture button and call-type icon of a contact log row.
 */
package com.ixsarix.uniphone.widgets;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ContactLogViewHolder
{
	public TextView			m_ContactName;
	public ImageButton		m_ContactImage;
	public ImageView		m_CallType;
}
