/*
 * Displays two calls, the current one and one on hold, each in its own CallInfoView, and offers
 * swap and transfer through Cphone. initializeView must run before the other methods, because it
 * stores the held call's id that onClick, switchCalls, transferCalls and onCloseView rely on.
 * Tapping the held call's row swaps the calls when the current call can be held; otherwise it
 * shows a popup. The options menu shows switch only when hold is possible, and shows the transfer
 * items when call transfer is enabled.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.keys.KeyLogicModule;
import com.ixsarix.uniphone.widgets.CallInfoView;
import com.ixsarix.uniphone.widgets.CallInfoViewOnClickListener;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

/**
 * Multi call view.
 * Shows the active call and the call on hold.
 * 
 *
 */
public class MultiView extends ActiveCallView implements CallInfoViewOnClickListener {
    
//  ================================   Constants   ================================ //
    
    private static final String LOG_TAG = "MultiView";
    
//  ================================   Member variables   ================================ //
    
    private CcallId m_CallIdOnHold = null;
    /**
     * Held-call id and info, stored by initializeView and null until it runs.
     */
    private CcallInfo m_CallInfoOnHold = null;
    private CallInfoView m_CallInfoView1 = null;
    private CallInfoView m_CallInfoView2 = null;
    private TextView m_textEnd = null;
    
//  ================================   Public interface   ================================ //
    
    public MultiView(Context aContext, KeyLogicModule aKeyLogicModule) {
        super(aContext, aKeyLogicModule, R.layout.calls_multi_view);
        
        if (m_textEnd != null) {
            m_textEnd.setText(R.string.onhold_view_perform_button_text_end);
        }
        
        // Row 1 shows the current call and row 2 shows the held call.
        m_CallInfoView1 = (CallInfoView)findViewById(R.id.call_info_view_1);
        m_CallInfoView2 = (CallInfoView)findViewById(R.id.call_info_view_2);
    }
    
    @Override
    public void initializeView(CcallId aCallIdActive, CcallInfo aCallInfoActive, CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {
        
        super.initializeView(aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
        
        m_CallIdOnHold = aCallIdOnHold;
        m_CallInfoOnHold = aCallInfoOnHold;
        
        // Each row is shown only when its call id is initialized. Otherwise it is set to GONE, so
        // the layout closes up the empty space.
        if (m_CallIdCurrent.isInitialized()) {
            
            m_CallInfoView1.initialize(m_CallIdCurrent, m_CallInfoCurrent, true);
            m_CallInfoView1.setVisibility(View.VISIBLE);
            m_CallInfoView1.setCallInfoViewOnClickListener(this);
        } else {
            m_CallInfoView1.setVisibility(View.GONE);
        }
        
        if (m_CallIdOnHold.isInitialized()) {
            
            m_CallInfoView2.initialize(m_CallIdOnHold, m_CallInfoOnHold, false);
            m_CallInfoView2.setVisibility(View.VISIBLE);
            m_CallInfoView2.setCallInfoViewOnClickListener(this);
        } else {
            m_CallInfoView2.setVisibility(View.GONE);
        }
        
        // INVISIBLE hides the pause toggle but keeps its space in the layout, unlike GONE.
        findViewById(R.id.button_pause_toggle).setVisibility(View.INVISIBLE);
    }
    
//  ================================   Call actions   ================================ //
    
    public void switchCalls() {
        
        // Swaps using the stored held-call id. onClick instead passes the id of the row that was
        // tapped.
        Cphone.swapCalls(m_CallIdCurrent, m_CallIdOnHold);
    }
    
    public void transferCalls() {

        Cphone.transferCalls(m_CallIdCurrent, m_CallIdOnHold);
    }

    
//  ================================   Call info view interface   ================================ //
    
    @Override
    public void onClick(CcallId aCallId, CcallInfo aCallInfo) {
        
        // Only a tap on a row other than the current call acts. For example, if the current id is
        // 3 and row 2 holds id 5, the tap checks whether hold is possible and then calls
        // swapCalls(3, 5). A tap on the current call's own row does nothing.
        if( aCallId.getCallId() != m_CallIdCurrent.getCallId() ) {

            if (Cphone.isHoldPossible(m_CallIdCurrent) == false) {
                
                UniPhoneLog.d(LOG_TAG, "Not allowed to swap calls, Active Call id is: " + m_CallIdCurrent.getCallId() + 
                                        "OnHold Call id is: " + aCallId.getCallId());
                UiUtilities.popUpStringFromResources(UniPhoneService.getInstance(), R.string.multi_view_cannot_switch_calls);
                
            } else {
                
                UniPhoneLog.d(LOG_TAG, "Swap calls, Active Call id is: " + m_CallIdCurrent.getCallId() + 
                            "OnHold Call id is: " + aCallId.getCallId());

                Cphone.swapCalls(m_CallIdCurrent, aCallId);
            }

        }
    }
    
//  ================================   PhoneView interface   ================================ //
    
    @Override
    public void onCloseView() {
        
        // Recycles only the rows initializeView set up, using the same isInitialized checks.
        if( m_CallIdCurrent.isInitialized() ) {
            
            m_CallInfoView1.recycle();
        }
        
        if( m_CallIdOnHold.isInitialized() ) {
            
            m_CallInfoView2.recycle();
        }
    }
    
    //  ================================  Option menu interface  ================================  //
    
    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem, Activity aActivity) {
        // Returns true for the two handled items and false for any other item.
        boolean bResult = true;
        
        if (aMenuItem.getItemId() == R.id.menu_switch_calls) {
            switchCalls();
        } else if (aMenuItem.getItemId() == R.id.menu_transfer_calls) {
            transferCalls();
        } else {
            bResult = false;
        }
        
        return bResult;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {
        // Visibility is recomputed each time the menu is prepared, so the switch item follows the
        // current hold state.
        setMenuItemVisible(aMenu, R.id.menu_switch_calls, Cphone.isHoldPossible(m_CallIdCurrent));
        // Both transfer items are driven by the same feature flag.
        setMenuItemVisible(aMenu, R.id.menu_transfer_calls, FeatureManager.isCallTransferEnabled());
        setMenuItemVisible(aMenu, R.id.menu_transfer_call, FeatureManager.isCallTransferEnabled());
        
        return true;
    }
    
}
