/*
 * Draws a slider with a green icon resting at the left end and a red icon at the right end of a
 * shallow parabolic track, drawn as two dotted arcs. A touch down on either icon marks it pressed
 * and, through the shared Handler, starts that color's three indicator icons blinking in a
 * staggered sweep toward the other icon. Dragging moves the pressed icon along the arc. Once the
 * green icon's left edge enters the red icon's span, the listener's onAnswer fires, and the mirror
 * case fires onReject. All geometry needs the view width, so it is computed on the first onDraw;
 * touch up or cancel resets positions, timers and flags.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixsarix.uniphone.R;

public class AnswerRejectSlider extends View{
   
    
   /************************
    * Constants
    ***********************/
   private static final int TOTAL_NUMBER_INDICATORS = 6;
   /**
    * Blink timing in milliseconds: an indicator stays bright for INDICATOR_LENGTH and dark for
    * INDICATOR_PAUSE, so each one flashes once every 1150 ms.
    */
   private static final int INDICATOR_LENGTH = 150;
   private static final int INDICATOR_PAUSE = 1000;
   /**
    * Indexes into every per-indicator array: 0 to 2 are the green sweep and 3 to 5 the red one,
    * each group lit in 1, 2, 3 order.
    */
   private static final int GREEN_INDICATOR_1 = 0;
   private static final int GREEN_INDICATOR_2 = 1;
   private static final int GREEN_INDICATOR_3 = 2;
   private static final int RED_INDICATOR_1 = 3;
   private static final int RED_INDICATOR_2 = 4;
   private static final int RED_INDICATOR_3 = 5;

   
   /**
    * Start offsets after a press, 100 ms apart, so the three indicators of a group light one after
    * another and read as a sweep. Example: green 1 lights at 100 ms, dims at 250 ms and relights
    * at 1250 ms.
    */
   private static final int FIRST_INDICATOR_DELAY = 100;
   private static final int SECOND_INDICATOR_DELAY = 200;
   private static final int THIRD_INDICATOR_DELAY = 300;
  
   /**
    * Indicator alpha: full while lit, DARK_ALPHA at rest and between flashes.
    */
   private static final int BRIGHT_ALPHA = 255;
   private static final int DARK_ALPHA = 100;

   private static final float HALF_OF_DIVISOR = 2.0f;
   
   private static final int ARC_GREEN = 0x7f007f00; 
   private static final int ARC_GREY = 0x7f7f7f7f;
   private static final int ARC_RED = 0x7f7f0000;
   

   /**
    * Both are in dp and are multiplied by the display density in the constructor. MAX_ARC is how
    * much lower the arc sits at the edges than in the middle; ARC_WIDTH is the arc's offset from
    * the top and also its stroke width.
    */
   private static final float MAX_ARC = 1.0f;
   private static final float ARC_WIDTH = 1.6666667f;
   
   /**
    * Fractions of an indicator's width at which the arc is sampled for its y, so green indicators
    * follow the arc at their left quarter and red ones at three quarters.
    */
   private static final float GREEN_INDICATOR_Y_FROM_X_FACTOR = .25f;
   private static final float RED_INDICATOR_Y_FROM_X_FACTOR = .75f;
   private static final int DOUBLE_FACTOR = 2;
   
      
   /************************
    * Private members
    ***********************/
   private int[] m_IndicatorIconIds = new int[]{R.drawable.green_indicator1,
                                                R.drawable.green_indicator2,
                                                R.drawable.green_indicator3,
                                                R.drawable.red_indicator1,
                                                R.drawable.red_indicator2,
                                                R.drawable.red_indicator3};
   
   /**
    * View width in pixels, captured on the first draw and zero until then.
    */
   private int m_nWidth = 0;              
   
   private Paint m_Paint = null;
   
   private OnAnswerRejectListener m_OnAnswerRejectListener;
   
   private boolean m_bFirstDraw = true;
   
   /**
    * Set by onButtonDown for the icon under the finger and cleared by onButtonUp; they choose both
    * the draw branch and which drag handler runs.
    */
   private boolean m_bGreenDown = false;
   private boolean m_bRedDown = false;
   
   /**
    * Interleaved x,y pairs for every pixel column, filled in onFirstDraw and passed to drawPoints.
    * The bottom arc is the top arc shifted down by the green icon's height.
    */
   private float[] m_TopArcPoints;
   private float[] m_BottomArcPoints;
   
   private Drawable[] m_IndicatorIcons = new Drawable[TOTAL_NUMBER_INDICATORS]; 
   /**
    * Mirrors each indicator's current alpha, so a toggler knows which way to flip it.
    */
   private boolean[] m_bIndicatorsIsBright = new boolean[]{false, false, false,false,false,false};
   private float[] m_IndicatorsPosX = new float[TOTAL_NUMBER_INDICATORS];
   private float[] m_IndicatorsPosY = new float[TOTAL_NUMBER_INDICATORS];
   
   /**
    * Current top-left of each button icon. x follows the finger while dragging, and y is read off
    * the arc at the icon's center.
    */
   private float m_GreenPosX;
   private float m_GreenPosY;
   private float m_RedPosX;
   private float m_RedPosY;
   
   private Drawable m_GreenIcon;
   private Drawable m_RedIcon;
   
   /**
    * Arc coefficient: the scaled arc height divided by half the width squared. It stays zero until
    * the first draw.
    */
   private float m_ScalingFactor = 0.0f;
   private float m_ScaledArcWidth;
   private float m_ScaledArcHeight;
   
   /**
    * Set once an answer or reject has fired. It blocks further moves and all redraws until
    * ACTION_UP or ACTION_CANCEL.
    */
   private boolean m_bIgnoreTouchEvent = false;
   
   /**
    * Created on the constructing thread, so the blink runnables run on that thread's looper.
    */
   private Handler m_Handler = new Handler();
   
   /**
    * One fixed instance per indicator, kept so removeCallbacks in onButtonUp matches the exact
    * runnable each toggler re-posts.
    */
   private Runnable [] m_IndicatorTogglers= new Runnable[TOTAL_NUMBER_INDICATORS];
   /**
    * Posted on touch down; it schedules the three togglers of the pressed color, and green wins if
    * both flags are set.
    */
   private final Runnable m_StartIndicators = new Runnable(){

	public void run() {
		if(m_bGreenDown){
   	    m_Handler.postDelayed(m_IndicatorTogglers[GREEN_INDICATOR_1], FIRST_INDICATOR_DELAY);
   	    m_Handler.postDelayed(m_IndicatorTogglers[GREEN_INDICATOR_2], SECOND_INDICATOR_DELAY);
   	    m_Handler.postDelayed(m_IndicatorTogglers[GREEN_INDICATOR_3], THIRD_INDICATOR_DELAY);
		}
		else if(m_bRedDown){
			m_Handler.postDelayed(m_IndicatorTogglers[RED_INDICATOR_1], FIRST_INDICATOR_DELAY);
		    m_Handler.postDelayed(m_IndicatorTogglers[RED_INDICATOR_2], SECOND_INDICATOR_DELAY);
		    m_Handler.postDelayed(m_IndicatorTogglers[RED_INDICATOR_3], THIRD_INDICATOR_DELAY);

		}
	}
   };
   
   /**
    * The index is copied into a final local so the anonymous Runnable can capture it.
    */
   private Runnable createIndicatorTogglerRunnable(int naWhichIndicator){
	   final int naWhichIndicatorToUse = naWhichIndicator;
	   Runnable runnableToReturn = new Runnable(){
		   public void run() {
			   toggleIndicatorBrightness(naWhichIndicatorToUse);
		   }
	   };
      
      return runnableToReturn;
   }
   
   /**
    * Icon bounds start at 0,0, so the translation is what places the icon; save and restore keep
    * that translation from leaking into later drawing.
    */
   private void drawSweepIndicator(Canvas aCanvas, int naWhichIndicator){
      aCanvas.save();
      aCanvas.translate(m_IndicatorsPosX[naWhichIndicator], 
                        m_IndicatorsPosY[naWhichIndicator]);
      m_IndicatorIcons[naWhichIndicator].draw(aCanvas);
      aCanvas.restore();      
   }

   /**
    * Arc y at a point inside the indicator: its x plus the given fraction of its width. The
    * indicator's x must be set before this is called.
    */
   private float getIndicatorYPosition(int naIndicator, float aXOffsetFactor){
      return getYFromX(m_IndicatorsPosX[naIndicator]+ m_IndicatorIcons[naIndicator].getIntrinsicWidth()*aXOffsetFactor);
   }
   //Parabola through the arc height at both edges, lowest in the middle of the view.
   private float getYFromX(float aX){
      // Example with density 2 and width 400: arc height is 2, arc width about 3.33 and the factor
      // is 2/(200*200) = 0.00005. x = 0 gives 40000*0.00005 + 3.33 = 5.33, while x = 200 gives
      // 3.33.
      return ((halfOf(m_nWidth) - aX)*(halfOf(m_nWidth) - aX))*m_ScalingFactor+m_ScaledArcWidth;    
   }
   
   private float halfOf(float aFloat){
      return aFloat/HALF_OF_DIVISOR;
   }
   
   /**
    * Bounds at the origin let drawSweepIndicator place the icon by translation; every indicator
    * starts dim.
    */
   private void initializeIndicatorIcon(Context aContext, int naWhichIndicator){
      m_IndicatorIcons[naWhichIndicator] = aContext.getResources().
         getDrawable(m_IndicatorIconIds[naWhichIndicator]);
      m_IndicatorIcons[naWhichIndicator].setBounds(0,0, m_IndicatorIcons[naWhichIndicator].getIntrinsicWidth(), 
         m_IndicatorIcons[naWhichIndicator].getIntrinsicHeight());
      m_IndicatorIcons[naWhichIndicator].setAlpha(DARK_ALPHA);
   }
   
   
   private void initializeIndicatorPositions(){
   
      // Each x is set before its y, and indicators 1 and 3 before 2, since 2 is their midpoint.
      // Example with width 400 and 40 px icons: green lands at 100, 230, 360 (left to right), red
      // at 260, 130, 0 (right to left), each sweeping toward the opposite button.
      m_IndicatorsPosX[GREEN_INDICATOR_1] = m_nWidth/4;
      m_IndicatorsPosY[GREEN_INDICATOR_1] = getIndicatorYPosition(GREEN_INDICATOR_1, GREEN_INDICATOR_Y_FROM_X_FACTOR);
      m_IndicatorsPosX[GREEN_INDICATOR_3] = m_nWidth - m_IndicatorIcons[0].getIntrinsicWidth();
      m_IndicatorsPosY[GREEN_INDICATOR_3] = getIndicatorYPosition(GREEN_INDICATOR_3, GREEN_INDICATOR_Y_FROM_X_FACTOR);
      m_IndicatorsPosX[GREEN_INDICATOR_2] = halfOf(m_IndicatorsPosX[GREEN_INDICATOR_3]+ m_IndicatorsPosX[GREEN_INDICATOR_1]);
      m_IndicatorsPosY[GREEN_INDICATOR_2] = getIndicatorYPosition(GREEN_INDICATOR_2, GREEN_INDICATOR_Y_FROM_X_FACTOR);

      m_IndicatorsPosX[RED_INDICATOR_1] = m_nWidth - m_nWidth/4 - m_IndicatorIcons[RED_INDICATOR_1].getIntrinsicWidth();
      m_IndicatorsPosY[RED_INDICATOR_1] = getIndicatorYPosition(RED_INDICATOR_1, RED_INDICATOR_Y_FROM_X_FACTOR);
      m_IndicatorsPosX[RED_INDICATOR_3] = 0;  
      m_IndicatorsPosY[RED_INDICATOR_3] = getIndicatorYPosition(RED_INDICATOR_3, RED_INDICATOR_Y_FROM_X_FACTOR);
      m_IndicatorsPosX[RED_INDICATOR_2] = halfOf(m_IndicatorsPosX[RED_INDICATOR_1]);
      m_IndicatorsPosY[RED_INDICATOR_2] = getIndicatorYPosition(RED_INDICATOR_2, RED_INDICATOR_Y_FROM_X_FACTOR);
   }
   /**
    * Strict test of x against the span from m_GreenPosX to the green icon's intrinsic width; y is
    * not checked, so a touch anywhere in that column counts.
    */
   private boolean isWithinGreenButton(float aX){
      boolean bReturn = false;
      
      int nLeftBoundary = (int)m_GreenPosX;
      int nRightBoundary = m_GreenIcon.getIntrinsicWidth();
      if(aX > nLeftBoundary && aX < nRightBoundary){
         bReturn = true;
      }
               
      return bReturn;
   }
   
   /**
    * Strict test of x against the red icon's current horizontal span; y is ignored.
    */
   private boolean isWithinRedButton(float aX){
      boolean bReturn = false;
      int nLeftBoundary = (int)m_RedPosX;
      int nRightBoundary = nLeftBoundary + m_RedIcon.getIntrinsicWidth();
      if(aX > nLeftBoundary && aX < nRightBoundary){
         bReturn = true;
      }
      
      return bReturn;
   }
   
   /**
    * A down outside both icons sets no flag, so the moves that follow do nothing.
    */
   private void onButtonDown(float aX){
      if(isWithinGreenButton(aX)){
         m_bGreenDown = true;
         m_Handler.post(m_StartIndicators);
         
      }
      else if(isWithinRedButton(aX)){
         m_bRedDown = true;
         m_Handler.post(m_StartIndicators);
      }
                  
   }
   
   /**
    * Returns both icons to their resting ends, cancels the start runnable and every toggler, and
    * dims all indicators.
    */
   private void onButtonUp(){
      m_bGreenDown = false;
      m_bRedDown = false;
      
      m_GreenPosX = 0;
      m_GreenPosY = getYFromX(m_GreenPosX + halfOf(m_GreenIcon.getIntrinsicWidth()));
      
      m_RedPosX = m_nWidth - m_RedIcon.getIntrinsicWidth();
      m_RedPosY = getYFromX(m_RedPosX + halfOf(m_RedIcon.getIntrinsicWidth()));
      
      // Each toggler re-posts itself, so without these removals the blinking would go on after
      // release.
      m_Handler.removeCallbacks(m_StartIndicators);
      
      for(int i=0; i < TOTAL_NUMBER_INDICATORS; ++i){
         m_Handler.removeCallbacks(m_IndicatorTogglers[i]);
         m_IndicatorIcons[i].setAlpha(DARK_ALPHA);
         m_bIndicatorsIsBright[i] = false;
      }
      invalidate();
      m_bIgnoreTouchEvent = false;
   }
   /**
    * Runs once, from the first onDraw. The scaling factor must be set before any getYFromX call
    * below.
    */
   private void onFirstDraw(){
      m_nWidth = this.getWidth();       
      m_ScalingFactor =  m_ScaledArcHeight/(halfOf(m_nWidth)*halfOf(m_nWidth));
      
      m_GreenPosX = 0;
      m_GreenPosY = getYFromX(m_GreenPosX + halfOf(m_GreenIcon.getIntrinsicWidth()));
      
      m_RedPosX = m_nWidth - m_RedIcon.getIntrinsicWidth();
      m_RedPosY = getYFromX(m_RedPosX + halfOf(m_RedIcon.getIntrinsicWidth()));
      
      //Pairs are now (x,y) point.
      m_TopArcPoints = new float[m_nWidth*2];
      m_BottomArcPoints = new float[m_nWidth*2];
            
      // One point per pixel column, from 0 to width minus 1.
      for(int i=0; i < m_nWidth; ++i){
         
         m_TopArcPoints[i*2]=i;
         m_TopArcPoints[i*2+1]=getYFromX(i);
         

         m_BottomArcPoints[i*2]=i;
         m_BottomArcPoints[i*2+1]=m_TopArcPoints[i*2+1]+m_GreenIcon.getIntrinsicHeight();
         
      }
      m_Paint = new Paint();
    
      // The width is truncated, then half a pixel is added: 3.33 becomes 3.5.
      m_Paint.setStrokeWidth((int)m_ScaledArcWidth+.5f);
      m_Paint.setStrokeCap(Paint.Cap.ROUND);
      m_Paint.setStyle(Paint.Style.STROKE);
      m_Paint.setAntiAlias(true);
      // onDraw replaces this color before every drawPoints call.
      m_Paint.setColor(ARC_GREEN);
      
      // Reads m_nWidth and m_ScalingFactor, so it must stay after both are set.
      initializeIndicatorPositions();
      
      m_bFirstDraw = false;
   }
   /**
    * While green is pressed, only the green sweep and green icon are drawn; the red icon is hidden
    * until release.
    */
   private void onGreenButtonDown(Canvas aCanvas){                                     
      drawSweepIndicator(aCanvas, GREEN_INDICATOR_1);
      drawSweepIndicator(aCanvas, GREEN_INDICATOR_2);
      drawSweepIndicator(aCanvas, GREEN_INDICATOR_3);
      aCanvas.save();
      // Picks the color of the arc points that onDraw draws after this.
      m_Paint.setColor(ARC_GREEN);
      aCanvas.translate(m_GreenPosX, m_GreenPosY);
      m_GreenIcon.draw(aCanvas);
      aCanvas.restore();
   }
   
   private void onGreenButtonMove(float aX){
      // Centers the icon under the finger, with no clamp to the view.
      m_GreenPosX = aX - halfOf(m_GreenIcon.getIntrinsicWidth());
      m_GreenPosY = getYFromX(m_GreenPosX + halfOf(m_GreenIcon.getIntrinsicWidth()));
      
      // Answer fires when the green icon's left edge enters the red icon's span. The flag is set
      // first, so the invalidate below is skipped and later moves are ignored.
      if(isWithinRedButton(m_GreenPosX )){
         m_bIgnoreTouchEvent = true;
         m_OnAnswerRejectListener.onAnswer();
      }
      invalidate();
   }
   
   private void onRedButtonDown(Canvas aCanvas){
      
      drawSweepIndicator(aCanvas, RED_INDICATOR_1);
      drawSweepIndicator(aCanvas, RED_INDICATOR_2);
      drawSweepIndicator(aCanvas, RED_INDICATOR_3);
      aCanvas.save();
      m_Paint.setColor(ARC_RED);
      aCanvas.translate( m_RedPosX, m_RedPosY);
      m_RedIcon.draw(aCanvas);
      aCanvas.restore();        
   }
   
   private void onRedButtonMove(float aX){
      m_RedPosX = aX - halfOf(m_RedIcon.getIntrinsicWidth());
      
      m_RedPosY = getYFromX(m_RedPosX + halfOf(m_RedIcon.getIntrinsicWidth()));
      
      // Reject fires when the red icon's right edge enters the green icon's span.
      if(isWithinGreenButton(m_RedPosX + m_RedIcon.getIntrinsicWidth())){
         m_bIgnoreTouchEvent = true;
         m_OnAnswerRejectListener.onReject();
      }
      invalidate();
   }
   
   /**
    * Blinks by re-posting itself: bright for INDICATOR_LENGTH, then dark for INDICATOR_PAUSE,
    * repeating until onButtonUp removes the callback.
    */
   private void toggleIndicatorBrightness(int naWhichIndicator){
      if(m_bIndicatorsIsBright[naWhichIndicator]){
         m_IndicatorIcons[naWhichIndicator].setAlpha(DARK_ALPHA);
         m_bIndicatorsIsBright[naWhichIndicator] = false;
         m_Handler.postDelayed(m_IndicatorTogglers[naWhichIndicator], INDICATOR_PAUSE);          
         invalidate();
      }
      else{
         m_IndicatorIcons[naWhichIndicator].setAlpha(BRIGHT_ALPHA);
         m_bIndicatorsIsBright[naWhichIndicator] = true;
         m_Handler.postDelayed(m_IndicatorTogglers[naWhichIndicator], INDICATOR_LENGTH);
      
         invalidate();
      }
   }
   
   /**
    * Loads both button icons with origin bounds, converts the arc sizes from dp to pixels, and
    * builds one dim icon and one toggler per indicator.
    */
   public AnswerRejectSlider(Context aContext, AttributeSet aAttrs, int nDefStyle) {
      super(aContext, aAttrs, nDefStyle);
      m_GreenIcon = aContext.getResources().getDrawable(R.drawable.answer_reject_green);
      m_GreenIcon.setBounds(0,0, m_GreenIcon.getIntrinsicWidth(), m_GreenIcon.getIntrinsicHeight());
      m_RedIcon = aContext.getResources().getDrawable(R.drawable.answer_reject_red);
      m_RedIcon.setBounds(0,0, m_RedIcon.getIntrinsicWidth(), m_RedIcon.getIntrinsicHeight());

      // Example: density 1.5 gives an arc height of 1.5 px and an arc width of 2.5 px.
      m_ScaledArcHeight = MAX_ARC * aContext.getResources().getDisplayMetrics().density;
      m_ScaledArcWidth = ARC_WIDTH * aContext.getResources().getDisplayMetrics().density;
      
      for(int i=0; i < TOTAL_NUMBER_INDICATORS; ++i){
         initializeIndicatorIcon(aContext, i);
         m_IndicatorTogglers[i] = createIndicatorTogglerRunnable(i);
      }
   
   }
   
   public AnswerRejectSlider(Context aContext, AttributeSet aAttrs) {
      this(aContext, aAttrs, 0);
   }
   

   public AnswerRejectSlider(Context aContext) {
      this(aContext, null, 0);
   }
   
   /**
    * Must be set before a drag can complete, since both move handlers call it without a check.
    */
   public void setOnAnswerRejectListener(OnAnswerRejectListener aListener){
      m_OnAnswerRejectListener = aListener;
   }
   
   @Override
   public void invalidate(){
      //This is so we won't continue to process touch events
      //that shouldn't be handled.  We want to ignore touch events
      //after a reject or an answer.
      if(!m_bIgnoreTouchEvent){
         super.invalidate();
      }
   }
   @Override
   public void onDraw(Canvas aCanvas) {
     super.onDraw(aCanvas); 

     // Every field read below, m_Paint included, is set up by onFirstDraw.
     if(m_bFirstDraw){
        onFirstDraw();
     }  
     if(m_bGreenDown){
        onGreenButtonDown(aCanvas);
     }
     else if(m_bRedDown){     
        onRedButtonDown(aCanvas);
     }
     else{
        // Idle state: grey arc, with both icons at their stored positions.
        m_Paint.setColor(ARC_GREY);
        aCanvas.save();
        aCanvas.translate(m_GreenPosX, m_GreenPosY);
        m_GreenIcon.draw(aCanvas);  
        aCanvas.restore();  
        
        aCanvas.save();
        aCanvas.translate(m_RedPosX, m_RedPosY);
        m_RedIcon.draw(aCanvas);  
        aCanvas.restore();        
  
     }
     // Drawn after the icons, so the arc dots paint over them in whichever color the branch above
     // chose.
     aCanvas.drawPoints(m_TopArcPoints, m_Paint);
     aCanvas.drawPoints(m_BottomArcPoints, m_Paint);

   }
   
   @Override
   public boolean onTouchEvent(MotionEvent aMotionEvent){
      // Raw getAction() is used, so only single-pointer down, move, up and cancel match a case.
      int nAction = aMotionEvent.getAction();      
      switch(nAction){
         // Not gated by m_bIgnoreTouchEvent. Only ACTION_UP or ACTION_CANCEL clears that flag.
         case MotionEvent.ACTION_DOWN: {
            float nX = aMotionEvent.getX();
            onButtonDown(nX);
            break;
         }

         case MotionEvent.ACTION_MOVE: {
            if(!m_bIgnoreTouchEvent){
               float nX = aMotionEvent.getX();
               
               if(m_bGreenDown){
                  onGreenButtonMove(nX);
               }
               if(m_bRedDown){
                  onRedButtonMove(nX);
               }
            }
            break;
         }
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:{
            onButtonUp();
            break;
         }
         default:{
            break;
         }
         
      }
      // Returning true keeps move and up events coming, even when the down missed both icons.
      return true;
   }
   
}
