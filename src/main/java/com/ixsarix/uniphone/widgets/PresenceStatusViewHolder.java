/*
 * Holds the icon and text views of one presence-status row.
 */
package com.ixsarix.uniphone.widgets;

import android.widget.ImageView;
import android.widget.TextView;

public class PresenceStatusViewHolder
{
	public ImageView icon;
	public TextView text;
}
