/*
 * Holds one text label and one image view together.
 */
package com.ixsarix.uniphone.widgets;

import android.widget.ImageView;
import android.widget.TextView;

public class InviteViewHolder
{	
	public TextView text;
	public ImageView image;
}
