/*
 * Holds the text label shared by every chat item holder.
 */
package com.ixsarix.uniphone.widgets;

import android.widget.TextView;

public class ChatItemViewHolder
{
	public TextView		m_Text;
}
