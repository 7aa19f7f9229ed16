/*
 * Base class for the phone screens: a FrameLayout that inflates the given layout into itself and
 * looks up the shared call status and call timer views, plus the network name view in dual mode.
 * Subclasses override the empty lifecycle, menu, audio and key hooks. The defaults do nothing,
 * return false for keys and menu items, and return true from onPrepareOptionsMenu.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HardKeyHandler;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

abstract public class PhoneView extends FrameLayout implements HardKeyHandler {
	protected TextView m_CallTimer = null;
	protected TextView m_CallStatus = null;
	protected TextView m_Ssid = null;

	public PhoneView(final Context aContext, final int naViewId) {
        super(aContext);
		// With attachToRoot set to true, the inflated views become children of this view, so the
		// findViewById calls below find them.
		LayoutInflater.from(aContext).inflate(naViewId, this, true);

		m_CallStatus = (TextView) findViewById(R.id.textview_call_status);
		m_CallTimer = (TextView) findViewById(R.id.textview_call_timer);
		
		// The network text view is only looked up in dual mode; otherwise m_Ssid stays null and
		// setNetworkStatusText does nothing.
		if(FeatureManager.isDualModeEnabled()){
            m_Ssid = (TextView) findViewById(R.id.textview_ssid);
        }
    }
	

	public void onCloseView() {
	}

    public void onDisplayView() {

    }

	public void onLoudSpeakerEvent() {
    }

    public void onMicMuteEvent() {
    }
    
    public boolean onOptionsItemSelected(final MenuItem aMenuItem, final Activity aActivity) {
    	return false;
    }
    
    public boolean onPrepareOptionsMenu(final Menu aMenu) {
    	return true;
    }
    
    public final void setCallDuration(final String saCallDuration) {
		// These setters skip views that the layout lacks, since findViewById returns null for
		// absent ids.
		if (m_CallTimer != null) {
			m_CallTimer.setText(saCallDuration);
		}
	}
	
	public final void setCallStatus(final String saCallStatus) {
		if (m_CallStatus != null) {
			m_CallStatus.setText(saCallStatus);
		}
	}
	
	public final void setNetworkStatusText(final String saSsid){
	    if(m_Ssid != null){
            m_Ssid.setText(saSsid);
        }
	}

    @Override
    public boolean handleHardKeyDown(final int naKeyCode, final KeyEvent aKeyEvent) {
        return false;
    }
    
    @Override
    public boolean handleHardKeyUp(final int naKeyCode, final KeyEvent aKeyEvent) {
        return false;
    }


    /**
     * aMenuItemId must be an item of aMenu, because the found item is used without a null check.
     */
    protected void setMenuItemVisible(final Menu aMenu, final int aMenuItemId, final boolean baVisible) {
        final MenuItem menuItem = aMenu.findItem(aMenuItemId);
        menuItem.setVisible(baVisible);
    }
    public void setMediaRtcpStats(final CcallId aCallId, final CrtcpStats aRtcpStats){
    }
}
