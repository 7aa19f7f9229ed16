/*
 * Chat item holder that adds nothing beyond the inherited text field.
 */
package com.ixsarix.uniphone.widgets;

public class ChatItemTextViewHolder extends ChatItemViewHolder
{
}
