/*
 * Feeds the chat ListView from a shared list of ChatListItem objects and picks a row layout by
 * subclass. A full row shows sender name, text and picture; a text-only row shows follow-up text.
 * The owner adds items to the same list and then calls notifyDataSetChanged.
 */
package com.ixsarix.uniphone.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.widgets.ChatItemFullViewHolder;
import com.ixsarix.uniphone.widgets.ChatItemTextViewHolder;

import java.util.List;

public class ChatListAdapter extends BaseAdapter
{
	//The image of the buddy used in the chat conversation, get it from file 
	private Bitmap m_BuddyImage = null;
	private Context m_Context = null;
	/**
	 * Held by reference, not copied; getCount and getView read it on each call.
	 */
	private List<ChatListItem> m_Elements = null;
	
	
	public ChatListAdapter(Context aContext, List<ChatListItem> aElements, Bitmap aBuddyImage)
	{
		m_Context = aContext;
		m_Elements = aElements;
		m_BuddyImage = aBuddyImage;
	}
	
	public Bitmap getBuddyImage()
	{
		return m_BuddyImage;
	}
	
	public void setBuddyImage(Bitmap aBuddyImage)
	{
		m_BuddyImage = aBuddyImage;
	}
	
	/**
	 * Replaces the backing list; rows change only after the caller calls notifyDataSetChanged.
	 */
	public void setListElements(List<ChatListItem> aElements)
	{
		m_Elements = aElements;
	}
	
	public int getCount() 
	{
		return m_Elements.size();
	}

	public Object getItem(int naPosition)
	{
		return m_Elements.get(naPosition);
	}

	/**
	 * The position doubles as the id, so ids shift when items are inserted before a row.
	 */
	public long getItemId(int naPosition)
	{
		return naPosition;
	}
	
	public View getView(int naPosition, View aConvertView, ViewGroup aParent) 
	{
		View result = null;
		
		if(getItem(naPosition) instanceof ChatListItemFull)
		{
			result = getChatItemFullView(naPosition, aConvertView, aParent);
		}
		else if(getItem(naPosition) instanceof ChatListItemText)
		{
			result = getChatItemTextView(naPosition, aConvertView, aParent);
		}
		
		return result;
	}
	
	private View getChatItemFullView(int naPosition, View aConvertView, ViewGroup aParent)
	{
		View result = null;
		ChatItemFullViewHolder holder;
		
		// Reuse the recycled row view if it holds the matching view holder, otherwise inflate a new one
		if(aConvertView != null && aConvertView.getTag() instanceof ChatItemFullViewHolder)
		{
			result = aConvertView;
			holder = (ChatItemFullViewHolder) result.getTag();
		}
		else
		{
			// Inflating against the parent without attaching lets the row take the parent's layout
			// params, while ListView adds the row itself.
			result = LayoutInflater.from(m_Context).inflate(R.layout.chat_list_item_full, aParent, false);
			holder = new ChatItemFullViewHolder();
			
			holder.m_Image = (ImageView) result.findViewById(R.id.contact_image);
			holder.m_Name = (TextView) result.findViewById(R.id.chat_buddy_name);
			holder.m_Text = (TextView) result.findViewById(R.id.chat_text);
			result.setTag(holder);
		}
		
		// Set the text for the item 
		ChatListItemFull item = ((ChatListItemFull)m_Elements.get(naPosition));
		
		// The sender name gets a trailing colon, e.g. "Me" shows as "Me:".
		holder.m_Name.setText(item.getName() + ":");
		holder.m_Text.setText(item.getText());
		
		// A buddy's message shows the stored buddy picture when there is one. Own messages, and
		// buddies without a picture, use the default contact drawable, which is decoded again on
		// each bind.
		if(!item.isMe())
        {
        	// TODO: get a valid default image for contacts without photo!!!
	        if (m_BuddyImage != null)
	        {
	        	holder.m_Image.setImageBitmap(m_BuddyImage);
	        }
	        else
	        {
	        	holder.m_Image.setImageBitmap(BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.default_contact_picture));
	        }
        }
        else
        {
        	holder.m_Image.setImageBitmap(BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.default_contact_picture));
        }
		
		return result;
	}
	
	private View getChatItemTextView(int naPosition, View aConvertView, ViewGroup aParent)
	{
		View result = null;
		ChatItemTextViewHolder holder;
		
		// Reuse the recycled row view if it holds the matching view holder, otherwise inflate a new one
		if(aConvertView != null && aConvertView.getTag() instanceof ChatItemTextViewHolder)
		{
			result = aConvertView;
			holder = (ChatItemTextViewHolder) result.getTag();
		}
		else
		{
			result = LayoutInflater.from(m_Context).inflate(R.layout.chat_list_item_text, aParent, false);
			holder = new ChatItemTextViewHolder();
			
			holder.m_Text = (TextView) result.findViewById(R.id.chat_text);
			result.setTag(holder);
		}
		
		// Set the text for the item 
		holder.m_Text.setText(m_Elements.get(naPosition).getText());
		
		return result;
	}
}
