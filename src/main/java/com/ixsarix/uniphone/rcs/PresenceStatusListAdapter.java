/*
 * Backs a presence-status selection list with one row per CbuddyPresence. Unless the list holds
 * exactly two entries, it adds a trailing row that clears the status. getCount and getView apply
 * the same rule. Positions below the list size show that entry's note and the icon chosen by
 * PresenceHandler.getPresenceIcon. The extra position shows a string resource with no icon.
 */
package com.ixsarix.uniphone.rcs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.widgets.PresenceStatusViewHolder;
import com.ixsarix.uniphone.wrappers.CbuddyPresence;

import java.util.List;

public class PresenceStatusListAdapter extends BaseAdapter {
	// default presence status count
	public static final int DEFAULT_PRESENCE_STATUS_COUNT = 2; 
	private LayoutInflater	m_Inflater;
	private List<CbuddyPresence>        m_PresenceStatus;
	private Context			m_Context;
	
	public PresenceStatusListAdapter(Context aContext, List<CbuddyPresence> aPresenceStatus) {
		m_Inflater = LayoutInflater.from(aContext);
		m_PresenceStatus = aPresenceStatus;
		m_Context = aContext;
	}

	@Override
	public int getCount() {
		int nCount = 0;
		// Example: 2 statuses give 2 rows with no clear row; 3 give 4 rows, the last one clear; an
		// empty list gives 1 row, the clear row only.
		if (m_PresenceStatus.size() == DEFAULT_PRESENCE_STATUS_COUNT) {
			nCount = m_PresenceStatus.size();
		} else {
			nCount = m_PresenceStatus.size() + 1;
		}
		return nCount;
	}

	@Override
	public Object getItem(int naPosition) {
		// Returns the position itself rather than the CbuddyPresence at that position.
		return naPosition;
	}

	@Override
	public long getItemId(int naPosition) {
		return naPosition;
	}
	
	@Override
	public View getView(int naPosition, View aConvertView, ViewGroup aParent) {
		View view = null;
		PresenceStatusViewHolder holder;
		// Row views are recycled; the holder is stored as the view's tag so findViewById runs only
		// when a row is first inflated.
		if (aConvertView == null) {
			view = m_Inflater.inflate(R.layout.status_list_dialog_item, null);
			holder = new PresenceStatusViewHolder();
			holder.text = (TextView) view.findViewById(R.id.dialog_status_list_text);
			holder.icon = (ImageView) view.findViewById(R.id.dialog_status_list_icon);
			view.setTag(holder);		
		} else {
			view = aConvertView;
			holder = (PresenceStatusViewHolder) view.getTag();
		}
		
		if (naPosition < m_PresenceStatus.size()) {
			String sStateText = m_PresenceStatus.get(naPosition).getPresenceNote();
			holder.text.setText(sStateText);
			holder.icon.setImageDrawable(PresenceHandler.getPresenceIcon(m_PresenceStatus.get(naPosition).getPresenceStatus(), m_Context));
		} else {
			holder.text.setText(m_Context.getResources().getString(R.string.dialog_presence_status_clear));
			// Clearing the icon is needed because a recycled row may still show a presence icon
			// from an earlier position.
			holder.icon.setImageDrawable(null);
		}
		
		return view;
	}

}
