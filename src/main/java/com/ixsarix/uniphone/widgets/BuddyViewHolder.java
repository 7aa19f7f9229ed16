/*
 * Groups four public view references for one buddy entry: two images and two texts.
 */
package com.ixsarix.uniphone.widgets;

import android.widget.ImageView;
import android.widget.TextView;

public class BuddyViewHolder {
    public ImageView image;
    public TextView text;
    public TextView smallText;
    public ImageView presenceStatus;
}
