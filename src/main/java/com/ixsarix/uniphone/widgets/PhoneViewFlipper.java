/*
 * ViewFlipper whose children are addressed by caller-chosen integer keys instead of positions.
 * Each view added through addView(int, View) has its child index recorded, and the lookup methods
 * translate a key back to that index.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import com.ixsarix.uniphone.UniPhoneLog;

import java.util.HashMap;

public class PhoneViewFlipper extends ViewFlipper
{
	private static final String LOG_TAG = "PhoneViewFlipper";
	/**
	 * Maps each key to the child index it had when it was added.
	 */
	private HashMap<Integer, Integer> m_ViewsIndex = new HashMap<Integer, Integer>();

	/**
	 * @param context
	 * @param attrs
	 */
	public PhoneViewFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void addView(int naViewKey, View aChild)
	{
		super.addView(aChild);
		// The new child is appended last, so its index is count minus one, e.g. the third view
		// gets index 2. Adding a key twice overwrites the mapping, and the earlier child stays in
		// the flipper.
		m_ViewsIndex.put(naViewKey, super.getChildCount() - 1);
	}

	public View getViewAt(int naViewKey)
	{
		// The key must have been added first: an unknown key makes map.get return null, and
		// unboxing it throws NullPointerException. isViewCreated checks for this.
		return super.getChildAt(m_ViewsIndex.get(naViewKey));
	}

	public boolean isViewCreated(int naViewKey)
	{
		return (m_ViewsIndex.get(naViewKey) != null);
	}

	public void setDisplayedView(int naViewKey)
	{
		super.setDisplayedChild(m_ViewsIndex.get(naViewKey));
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// An IllegalArgumentException from the base detach is caught and flipping is stopped
		// instead of letting the exception propagate.
		try
		{
			super.onDetachedFromWindow();
		}
		catch (final IllegalArgumentException e)
		{
			// Stop the flipping from the viewflipper
			this.stopFlipping();
			UniPhoneLog.d(LOG_TAG, "Stopped a viewFlipper crash");
		}

	}

}
