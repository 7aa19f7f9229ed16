/*
 * Button that loads a custom typeface from the app assets when the fontName attribute is set in
 * XML. The font name is turned into an asset file name by appending ".otf".
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

public class UniphoneButton extends Button
{
	private static String LOG_TAG = "UniphoneButton";
	private String m_fontName = null;

	public UniphoneButton(Context context)
	{
		// This constructor skips init, so a button made in code keeps the default typeface.
		super(context);
	}

	public UniphoneButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public UniphoneButton(Context context, AttributeSet attrs, int aDefStyle)
	{
		super(context, attrs, aDefStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		Typeface tf;
		// attrs must be non-null here, since the log line calls getAttributeCount on it.
		UniPhoneLog.d(LOG_TAG, "init " + attrs.getAttributeCount());
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.com_ixsarix_uniphone_UniphoneTextView);
		m_fontName = attributes.getString(R.styleable.com_ixsarix_uniphone_UniphoneTextView_fontName);
		attributes.recycle();
		// A missing or empty fontName keeps the default typeface.
		if (m_fontName != null && m_fontName.length() > 0)
		{
			// custom otf fonts from the assets
			tf = Typeface.createFromAsset(getContext().getAssets(), m_fontName + ".otf");
			this.setTypeface(tf);
		}
	}

}
