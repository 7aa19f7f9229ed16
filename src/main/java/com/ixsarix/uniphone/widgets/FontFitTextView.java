/*
 * Shrinks its text so one line fits the view's width, within a size range derived from the view's
 * height. The range is recomputed and refitText runs when the width changes, and refitText also
 * runs on every non-empty text change. It steps down from the largest size until the measured text
 * fits or the smallest size is reached.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.ixsarix.uniphone.UniPhoneLog;

public class FontFitTextView extends UniphoneTextView
{
	static private String	LOG_TAG	= "FontFitTextView";

	private TextPaint		m_TextPaint;
	//The view height is divided by this amount when deducing text size
	private double 			m_HeightAvailable = 1.6;

	static private final int	FONT_SIZE_STEP	= 1;

	private int					m_MaxTextSize = 0;
	private int					m_MinTextSize = 0; // minimum text size (80% of MaxTextSize)

	public FontFitTextView(Context AContext)
	{
		super(AContext);
		initialize();
	}

	public FontFitTextView(Context AContext, AttributeSet AAttrs)
	{
		super(AContext, AAttrs);
		initialize();
	}

	public FontFitTextView(Context AContext, AttributeSet AAttrs, int ADefStyle)
	{
		super(AContext, AAttrs, ADefStyle);
		initialize();
	}

	void calculateMaxMinTextsize()
	{
		// With height 48, the divisor 1.6 gives 30 px as the largest size and 24 px as the
		// smallest; phone fields use 1.2, which gives 40 and 32.
		m_MaxTextSize = (int)((double)getHeight() / m_HeightAvailable);
		m_MinTextSize = (int)((double)m_MaxTextSize*0.8);
	}

	@Override
	protected void onSizeChanged(int AWidth, int AHeight, int AOldWidth, int AOldHeight)
	{
		super.onSizeChanged(AWidth, AHeight, AOldWidth, AOldHeight);

		// A change in height alone keeps the old size range.
		if (AWidth != AOldWidth)
		{
			calculateMaxMinTextsize();
			refitText();
		}
	}

	@Override
	protected void onTextChanged(CharSequence AText, int AStart, int ABefore, int AAfter)
	{
		//Only refit when there is some text
		if (AText.length() > 0)
		{
			refitText();
		}
	}

	private void initialize()
	{		
		m_TextPaint = new TextPaint();
		m_TextPaint.setTypeface(this.getTypeface());

		calculateMaxMinTextsize();
		
		//Phone number fields use a smaller divisor for the text size
		if (this.getInputType() == InputType.TYPE_CLASS_PHONE)
		{
			m_HeightAvailable = 1.2;
			// The divisor changes after the sizes were computed, so it first takes effect at the
			// next width change.
			this.invalidate();
		}
	}

	private void refitText()
	{
		UniPhoneLog.d(LOG_TAG, "refitText");
		String LText = this.getText().toString();
		int LAvailableWidth = getWidth() - this.getTotalPaddingLeft() - this.getTotalPaddingRight();

		if (LAvailableWidth > 0 && LText.length() > 0)
		{
			boolean LKeepTrying = true;
			float LTrySize = m_MaxTextSize; // Start from max text size
			m_TextPaint.setTextSize(LTrySize);
			// Sizes are in pixels, matching the COMPLEX_UNIT_PX call below; the loop stops at the
			// minimum even if the text still overflows.
			while (m_TextPaint.measureText(LText) > LAvailableWidth && LKeepTrying)
			{
				LTrySize -= FONT_SIZE_STEP;
				if (LTrySize <= m_MinTextSize)
				{
					LTrySize = m_MinTextSize;
					LKeepTrying = false;
				}
				m_TextPaint.setTextSize(LTrySize);
			}

			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, LTrySize);
			this.invalidate();
			UniPhoneLog.d(LOG_TAG, "refitText new size:" + LTrySize);
		}
		else
		{
			// With no width or no text, the size drops to 1 px.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, FONT_SIZE_STEP);
		}
	}
}
