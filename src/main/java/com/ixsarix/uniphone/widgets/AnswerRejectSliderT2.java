/*
 * Draws a two-icon slider with one icon at the left edge and one at the right, both scaled to the
 * view height in onSizeChanged. A touch down on either icon records the start x. Each move sets
 * m_dx to the finger's offset, and onDraw shows that icon's selected image shifted by m_dx, with
 * an extender filling the track behind it. When the drag passes getMaxDrag, the offset is capped
 * and onAnswer (left) or onReject (right) fires once. Touch up or cancel resets every field.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixsarix.uniphone.R;

public class AnswerRejectSliderT2 extends View{
   private final Context m_context;
	/**
	 * Each side has a normal image, a selected image shown while dragging, and an extender
	 * stretched behind the dragged icon.
	 */
	private static final int res_left_normal = R.drawable.slider_accept;
	private static final int res_right_normal = R.drawable.slider_reject;
	private static final int res_left_selected = R.drawable.slider_accept_selected;
	private static final int res_right_selected = R.drawable.slider_reject_selected;
	
	private static final int res_left_extender = R.drawable.slider_accept_extender;
	private static final int res_right_extender = R.drawable.slider_reject_extender;
   /************************
    * Private members
    ***********************/
   
   private OnAnswerRejectListener m_OnAnswerRejectListener;
   /**
    * m_dx is the finger's x offset from m_down, the x of the touch down; a positive value means a
    * drag to the right.
    */
   private int m_dx = 0;
   private int m_down = 0;
        
   
   /**
    * Set by ACTION_DOWN for the icon under the finger and cleared only by ACTION_UP or
    * ACTION_CANCEL.
    */
   private boolean m_bLeftDown = false;
   private boolean m_bRightDown = false;
   private final Drawable m_LeftNormal;
   private final Drawable m_RightNormal;
   private final Drawable m_LeftSelected;
   private final Drawable m_RightSelected;
   private final Drawable m_LeftExtender;
   private final Drawable m_RightExtender;
   
   /**
    * Set once the drag hits its limit and the listener has fired; it blocks moves, but not
    * redraws, so the capped position is still drawn.
    */
   private boolean m_bIgnoreTouchEvent = false;
   

   public AnswerRejectSliderT2(Context aContext, AttributeSet aAttrs, int nDefStyle) {
      super(aContext, aAttrs, nDefStyle);
      
      m_context = aContext;
      
		this.setBackgroundColor(Color.TRANSPARENT);
		
		
	    // Bounds are left unset here: onSizeChanged sizes the normal and selected icons, and
	    // drawExtender sizes the extenders on each draw.
	    m_LeftNormal = m_context.getResources().getDrawable(res_left_normal);
	    m_RightNormal = m_context.getResources().getDrawable(res_right_normal);
	    m_LeftSelected = m_context.getResources().getDrawable(res_left_selected);
	    m_RightSelected = m_context.getResources().getDrawable(res_right_selected);
	    m_LeftExtender = m_context.getResources().getDrawable(res_left_extender);
	    m_RightExtender = m_context.getResources().getDrawable(res_right_extender);
      
      }
   
   public AnswerRejectSliderT2(Context aContext, AttributeSet aAttrs) {
      this(aContext, aAttrs, 0);
   }
   

   public AnswerRejectSliderT2(Context aContext) {
      this(aContext, null, 0);
   }
   
   public void setOnAnswerRejectListener(OnAnswerRejectListener aListener){
      m_OnAnswerRejectListener = aListener;
   }
   
   
   @Override
   public void onDraw(Canvas aCanvas) {
     super.onDraw(aCanvas);     
     if(m_bLeftDown){     
        
        drawExtender(aCanvas, true);
        
        // Only the selected icon is shifted; save and restore keep the normal icon drawn after it
        // in place.
        aCanvas.save();
		//draw selected
        aCanvas.translate(m_dx, 0);
        m_LeftSelected.draw(aCanvas);
        aCanvas.restore();
        
        //draw right normal
        m_RightNormal.draw(aCanvas);
        
     }
     else if(m_bRightDown){
        //draw extender
        drawExtender(aCanvas, false);

        //draw left normal
        m_LeftNormal.draw(aCanvas);
        
        //draw right selected
        aCanvas.save();
        aCanvas.translate(m_dx, 0);
        m_RightSelected.draw(aCanvas);
        aCanvas.restore();
     
     }
     else{
        //default state, draw standard
        m_RightNormal.draw(aCanvas);
        m_LeftNormal.draw(aCanvas);
     }
   }
   
   private void drawExtender(Canvas aCanvas, boolean left){
	   
	   if(left){
		   // The left extender runs from 0 to the moved selected icon's left edge. Example: a 160
		   // px normal icon with a 120 px selected icon puts the selected left edge at 40, so m_dx
		   // 50 gives a 90 px extender. Dragging back past the start can make the size
		   // non-positive, and then nothing is drawn.
		   int extendersize = m_dx + m_LeftSelected.getBounds().left;
		   if(extendersize > 0){
			   m_LeftExtender.setBounds(0,0, extendersize, this.getHeight());
			   m_LeftExtender.draw(aCanvas);
		   }
	   }
	   else{
		   // Mirror case: m_dx is negative when dragging left, so this is the gap from the moved
		   // icon's right edge to the view's right edge, drawn against that edge.
		   int extendersize = -m_dx - m_RightSelected.getBounds().right + this.getWidth();
		   if(extendersize > 0){
			   m_RightExtender.setBounds(this.getWidth()-extendersize,0, this.getWidth(), this.getHeight());
			   m_RightExtender.draw(aCanvas);
		   }
		   
	   }
   }
   
   @Override
   public boolean onTouchEvent(MotionEvent aMotionEvent){
      int nAction = aMotionEvent.getAction();      
      switch(nAction){
         case MotionEvent.ACTION_DOWN: {
        	 
            int nX = (int)aMotionEvent.getX();
            // Only x is tested. A down between the two icons sets neither flag, so its moves
            // change m_dx but nothing drawn uses it.
            if(nX < m_LeftNormal.getBounds().right){
            	m_bLeftDown = true;
            	m_dx = 0;
            	m_down = nX;
            	this.invalidate();
            }
            else if(nX > m_RightNormal.getBounds().left){
            	m_bRightDown = true;
            	m_dx = 0;
            	m_down = nX;
            	this.invalidate();
            }
            break;
         }

         case MotionEvent.ACTION_MOVE: {
            if(!m_bIgnoreTouchEvent){
               float nX = aMotionEvent.getX();
               
               // Once the drag reaches getMaxDrag it is capped and the listener fires once. The
               // flag then blocks moves until ACTION_UP or ACTION_CANCEL. The listener must be set before this
               // point.
               m_dx = (int)(nX - m_down);
               // Example: width 480 with a 160 px left normal icon gives a limit of 480 - 160 -
               // 160 = 160, so a 200 px drag is cut to 160 and answers.
               if(m_bLeftDown && m_dx > getMaxDrag()){
            	      m_dx = getMaxDrag();
            	      m_bIgnoreTouchEvent = true;
            	      m_OnAnswerRejectListener.onAnswer();
               }
               // The right side reuses the same limit, negated, because it drags left.
               if(m_bRightDown && m_dx < 0-getMaxDrag()){
       			m_dx = 0-getMaxDrag();
    	      		m_bIgnoreTouchEvent = true;
    	      		m_OnAnswerRejectListener.onReject();
            	   }
                this.invalidate();
            }
            break;
         }
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:{
        	 m_down = m_dx = 0;
        	m_bLeftDown = m_bRightDown = false;
        	m_bIgnoreTouchEvent = false;
        	this.invalidate();
            break;
         }
         default:{
            break;
         }
         
      }
      // Always claims the gesture so its later events keep arriving.
      return true;
   }
   
   
   /**
    * setIconLeftSelected makes the selected right edge equal the left normal width, so this is the
    * width minus twice the left icon's width.
    */
   private int getMaxDrag(){
	   
	   return this.getWidth() - m_LeftNormal.getBounds().width() - m_LeftSelected.getBounds().right;
   }
   
   /**
    * Scales to height h, keeping the intrinsic aspect ratio. Example: a 100x50 image in an 80 px
    * tall view gets width 160, anchored at x 0.
    */
   private void setIconLeftBounds(int w, int h) {
       Drawable d = m_LeftNormal;
       float f = (float) d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
       int iw = (int)(h*f);
       d.setBounds(0, 0, iw, h);        
   }
   
   /**
    * Same scaling, anchored to the right edge w.
    */
   private void setIconRightBounds(int w, int h) {
       Drawable d = m_RightNormal;
       float f = (float) d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
       int iw = (int)(h*f);
       d.setBounds(w-iw, 0, w, h);    	   
   }
   /**
    * Right-aligned with the left normal icon, so a selected image narrower than the normal one
    * starts inside it.
    */
   private void setIconLeftSelected(int w, int h) {
       Drawable d = m_LeftSelected;
       float f = (float) d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
       int iw = (int)(h*f);
       
       int nw = m_LeftNormal.getBounds().width();
       d.setBounds(nw - iw, 0, nw, h);
   }
   
   /**
    * Left-aligned with the right normal icon's left edge, which is w minus its width.
    */
   private void setIconRightSelected(int w, int h) {
       Drawable d = m_RightSelected;
       float f = (float) d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();
       int iw = (int)(h*f);

       int nw = m_RightNormal.getBounds().width();
       d.setBounds(w-nw, 0, w-nw + iw, h);
   }


   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
       super.onSizeChanged(w, h, oldw, oldh);
       // Order matters: the selected bounds read the normal bounds set just before.
       setIconLeftBounds(w, h);
       setIconRightBounds(w, h);
       setIconLeftSelected(w, h);
       setIconRightSelected(w, h);
       
   }

   
}
