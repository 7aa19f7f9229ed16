/*
 * Full-screen active call built on ActiveCallView with the calls_active_view layout.
 * initializeView fills in the name, number and contact image, then starts a task that redraws the
 * call duration every second until onCloseView removes it. The options menu offers handover to
 * cell or VoIP and call transfer, each shown only while Cphone or FeatureManager allows it.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.keys.KeyLogicModule;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class ActiveView extends ActiveCallView {

	  private long               m_lStartTime = 0;
	  /**
	   * The Handler is bound to the constructing thread's Looper, so the duration task runs on
	   * that thread; the same Handler both posts and removes the task.
	   */
	  private Handler            m_UpdateCallDurationHandler = new Handler();

	  public ActiveView(Context aContext,
	                    KeyLogicModule aKeyLogicModule) {
	    super(aContext, aKeyLogicModule, R.layout.calls_active_view);
	    m_ContactImage = (ImageView) findViewById(R.id.imageview_call_display_image);
	  }

       
      public void handoverToCell() {
	  	  Cphone.handover(Cphone.eHandoverModeToCell);    
      }


	  public void handoverToVoip() {
		    Cphone.handover(Cphone.eHandoverModeToVoip);
	  }
	
	  public void holdCall() {
		    Cphone.holdCall(m_CallIdCurrent);
	  }

	  public void initializeView(  CcallId aCallIdActive,
	                               CcallInfo aCallInfoActive,
	                               CcallId aCallIdOnHold,
	                               CcallInfo aCallInfoOnHold) {
		  super.initializeView(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);

		  setDisplayName(m_CallInfoCurrent.getDisplayName());
		  initializeDisplayImage();
		  
		  // The number line is blank when it equals the display name or is the VoIP test call
		  // number. Example: name "Home" with number "555" shows "555", while name "555" with
		  // number "555" shows nothing.
		  if (!m_CallInfoCurrent.getDisplayName().equals(m_CallInfoCurrent.getNumber()) &&
				  !m_CallInfoCurrent.getNumber().equals(getContext().getString(R.string.voip_test_call_number))) {
			  setNumber(m_CallInfoCurrent.getNumber());
		  } else {
			  setNumber("");
		  }
			    
		  // Start updating task
		  m_lStartTime = SystemClock.uptimeMillis();
		  m_UpdateCallDurationHandler.post(m_UpdateCallDurationTask);     
	  }
	  
	  /**
	   * removeCallbacks drops every pending post of the task, ending the one-second chain; without
	   * this call the task keeps rescheduling itself.
	   */
	  public void onCloseView() {
		    // Stop updating task
		    m_UpdateCallDurationHandler.removeCallbacks(m_UpdateCallDurationTask);
	  }


	  /**
	   * Returns false for any item other than the two handovers, leaving those items to the
	   * caller.
	   */
	  public boolean onOptionsItemSelected(MenuItem aMenuItem, Activity aActivity) {
		    boolean bSuccess = true;

		    int optionsId = aMenuItem.getItemId();

		    if (optionsId == R.id.menu_handover_to_cell) {
		      handoverToCell();
		    }
		    else if (optionsId == R.id.menu_handover_to_voip) {
		      handoverToVoip();
		    }
		    else {
		      bSuccess = false;
		    }

		    return bSuccess;
	  }

	  public boolean onPrepareOptionsMenu(Menu aMenu) {
		    // Visibility is recomputed each time the menu is prepared, so the handover items
		    // follow Cphone's current state.
		    setMenuItemVisible(aMenu, R.id.menu_handover_to_cell, Cphone.isHandoverToCellPossible());
		    setMenuItemVisible(aMenu, R.id.menu_handover_to_voip, Cphone.isHandoverToVoipPossible());
		    setMenuItemVisible(aMenu, R.id.menu_transfer_call, FeatureManager.isCallTransferEnabled());
		    return true;
	 }
  
	  // Updating call duration

	  private final Runnable m_UpdateCallDurationTask = new Runnable() {
	    public void run() {
	      // Update call duration text, then reschedule in one second
	      setCallDuration(UiUtilities.getCallDuration(m_lStartTime, m_CallInfoCurrent.getDuration()));
	  
	      // Each run schedules the next one a second after now on the uptime clock.
	      m_UpdateCallDurationHandler.postAtTime(m_UpdateCallDurationTask,
	                                             SystemClock.uptimeMillis() + 1000);
	    }
	  };
	  
}
