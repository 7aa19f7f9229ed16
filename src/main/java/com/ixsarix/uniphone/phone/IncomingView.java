/*
 * Builds the incoming-call screen from a layout and connects one answer/reject slider to the
 * native phone layer. Sliding to answer calls Cphone.answerCall with the current and active call
 * ids, and sliding to reject calls Cphone.ignoreCall with the current call id. The constructor
 * picks the slider type from a FeatureManager flag and leaves the other slider field null.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.widgets.AnswerRejectSlider;
import com.ixsarix.uniphone.widgets.AnswerRejectSliderT2;
import com.ixsarix.uniphone.widgets.OnAnswerRejectListener;

/**
 * Incoming call view.
 * Has slider to answer or reject the call.
 * 
 *
 */
public class IncomingView extends IncomingCallView {
    
//  ================================   Member variables   ================================ //
    
    private AnswerRejectSlider m_AnswerRejectSlider = null;
    /**
     * Only the field for the slider chosen in the constructor is set; the other one stays null.
     */
    private AnswerRejectSliderT2 m_AnswerRejectSliderT2 = null;
    
    //  ================================   Public interface   ================================ //
    
    /**
     * Constructor
     * 
     * @param aContext - context of the Activity
     */
    public IncomingView(Context aContext) {
        super(aContext, R.layout.calls_incoming_view);
        
        // The layout holds the plain slider; under Tele2 the T2 slider takes its place and id.
        if (FeatureManager.isTele2Customized()) {
            View slider = findViewById(R.id.answer_reject_slider);
            ViewGroup parent = (ViewGroup) slider.getParent();
            m_AnswerRejectSliderT2 = new AnswerRejectSliderT2(aContext);
            // The replacement takes the old id, so later lookups by R.id.answer_reject_slider find
            // it.
            m_AnswerRejectSliderT2.setId(R.id.answer_reject_slider);
            // Inserting at the old slider's index with its layout params keeps the same position
            // and sizing in the parent before the old view is removed.
            parent.addView(m_AnswerRejectSliderT2, parent.indexOfChild(slider), slider.getLayoutParams());
            parent.removeView(slider);
            m_AnswerRejectSliderT2.setOnAnswerRejectListener(createAnswerRejectSliderListener());
        } else {
            m_AnswerRejectSlider = (AnswerRejectSlider) findViewById(R.id.answer_reject_slider);
            m_AnswerRejectSlider.setOnAnswerRejectListener(createAnswerRejectSliderListener());
        }
        
    }
    
//  ================================   Private methods   ================================ //
    
    private OnAnswerRejectListener createAnswerRejectSliderListener() {
        // The anonymous listener reads the inherited call-id fields when the user finishes a
        // slide, not when the listener is created, so it uses whatever ids are set by then.
        return new OnAnswerRejectListener() {
            @Override
            public void onAnswer() {
                Cphone.answerCall(m_CallIdCurrent, m_CallIdActive, false);
            }
            
            @Override
            public void onReject() {
                Cphone.ignoreCall(m_CallIdCurrent);
            }
            
        };
    }
    
}
