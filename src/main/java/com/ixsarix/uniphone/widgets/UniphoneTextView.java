/*
 * Text view that, when inflated from XML outside the layout editor, reads a fontName attribute and
 * applies the .otf font of that name from the app's assets as its typeface.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;

public class UniphoneTextView extends TextView {
	private static String LOG_TAG = "UniphoneTextView";
	
	private String m_fontName = null;
	
	// CONSTRUCTORS
	public UniphoneTextView(Context context) {
		// Without an attribute set there is no font name, so the default typeface stays.
		super(context);
	}
	public UniphoneTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The font lookup runs only in the real app, never in layout editor previews.
		if (!isInEditMode()) {
            init(context, attrs);
        }
	}
	public UniphoneTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
            init(context, attrs);
        } 
	}
	
	private void init(Context context, AttributeSet attrs) {
        UniPhoneLog.d(LOG_TAG, "init "+attrs.getAttributeCount());
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.com_ixsarix_uniphone_UniphoneTextView);
		m_fontName = ta.getString(R.styleable.com_ixsarix_uniphone_UniphoneTextView_fontName);
		// The font name is copied out first, so recycling the typed array here loses nothing.
		ta.recycle();
		
		// An empty name counts as no name; "Foo" becomes the asset path Foo.otf.
		if (m_fontName != null && m_fontName.length() > 0) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), m_fontName + ".otf");
			setTypeface(tf);
		}
	}
}
