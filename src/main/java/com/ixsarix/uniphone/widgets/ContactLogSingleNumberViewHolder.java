/*
 * Contact log holder that adds one text view for the number.
 */
package com.ixsarix.uniphone.widgets;

import android.widget.TextView;

public class ContactLogSingleNumberViewHolder extends ContactLogViewHolder
{
	public TextView m_ContactNumber;
}
