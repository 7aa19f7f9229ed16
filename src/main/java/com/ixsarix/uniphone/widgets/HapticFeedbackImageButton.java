/*
 * Image button that never takes focus and vibrates on touch-down, except for keys whose tag marks
 * them as DTMF while DTMF playback is on. A click asks KeyDTMFPlayback to play the tag's tone
 * before the normal click handling. DTMF-tagged keys skip the system click sound.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.ixsarix.uniphone.keys.KeyDTMFPlayback;

public class HapticFeedbackImageButton extends ImageButton
{

	public HapticFeedbackImageButton(Context AContext)
	{
		super(AContext);
		this.setFocusable(false);
	}

	public HapticFeedbackImageButton(Context AContext, AttributeSet AAttrs)
	{
		super(AContext, AAttrs);
		this.setFocusable(false);
	}

	public HapticFeedbackImageButton(Context AContext, AttributeSet AAttrs, int ADefStyle)
	{
		super(AContext, AAttrs, ADefStyle);
		this.setFocusable(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent AEvent) 
	{
		if (AEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (KeyDTMFPlayback.instance().isDTMFEnabled() && KeyDTMFPlayback.instance().isDTMF(this.getTag()))
			{
				return super.onTouchEvent(AEvent);
			}
			// The flag makes it vibrate even when the view's own haptic setting is off.
			this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		}
		return super.onTouchEvent(AEvent);
	}
	
	@Override
	public boolean performClick()
	{
		KeyDTMFPlayback.instance().playDTMFifAvailiable(this.getTag());
		return super.performClick();
	}
	
	@Override
	public void playSoundEffect(int SoundConstant)
	{
		// Unlike the touch check, this ignores whether DTMF is enabled.
		if (!KeyDTMFPlayback.instance().isDTMF(this.getTag()))
		{
			super.playSoundEffect(SoundConstant);
		}
	}
}
