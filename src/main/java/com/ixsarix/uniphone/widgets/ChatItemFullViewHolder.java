/*
 * Adds a name label and a picture to the chat item's text holder.
 */
package com.ixsarix.uniphone.widgets;

import android.widget.ImageView;
import android.widget.TextView;

public class ChatItemFullViewHolder extends ChatItemViewHolder
{
	public TextView		m_Name;
	public ImageView	m_Image;
}
