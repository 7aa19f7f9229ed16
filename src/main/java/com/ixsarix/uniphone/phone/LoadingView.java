/*
 * Shows a spinner progress dialog over the owning Activity while the app loads, with a message
 * that includes the app name. onDisplayView and onCloseView show and dismiss the dialog. A flag
 * keeps repeated calls from showing or dismissing it twice. Pressing back in the dialog clears the
 * flag and finishes the Activity.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.ixsarix.uniphone.R;

/**
 * 
 * Provides a progress dialog that is shown while loading.
 * Pressing back closes the dialog and finishes the Activity.
 *
 */
public class LoadingView extends PhoneView {
    
//  ================================   Member variables   ================================ //

    private boolean m_bProgressDialogIsShown = false;
    /**
     * Created once in the constructor and reused for every show and dismiss.
     */
    private ProgressDialog m_ProgressDialog = null;
    
//  ================================   Public Methods   ================================ //
    
    /**
     * Constructor
     * 
     * @param aContext - context of the Activity
     */
    public LoadingView(Context aContext) {
        super(aContext, R.layout.loading_view);
        
        // The context must be an Activity; any other Context makes this cast throw.
        m_ProgressDialog = createProgressDialog( (Activity)aContext );
        
        m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The loading string is a format resource that takes the app name as its argument.
        m_ProgressDialog.setMessage( aContext.getString(R.string.loading_view_uniphone_loading,
                                                        aContext.getString(R.string.app_name)) );
    }
    
    @Override
    public void onCloseView() {
        // The flag makes closing idempotent, so a second onCloseView does nothing.
        if ( m_bProgressDialogIsShown ) {
            
            m_ProgressDialog.dismiss();
            m_bProgressDialogIsShown = false;
        }        
    }

    @Override
    public void onDisplayView() {
        if ( !m_bProgressDialogIsShown ) {
            
            m_ProgressDialog.show();
            m_bProgressDialogIsShown = true;
        }
    }
    
//  ================================   Private Methods   ================================ //
    
    private ProgressDialog createProgressDialog(final Activity aActivity) {
        
        return new ProgressDialog(aActivity) {
            
            @Override
            public boolean onKeyDown(int naKeyCode, KeyEvent aEvent) {
                
                if( naKeyCode == KeyEvent.KEYCODE_BACK ) {
                    
                    // Clearing the flag means a later onCloseView won't dismiss again, and a later
                    // onDisplayView shows the dialog anew. The default dialog key handling still
                    // runs below.
                    m_bProgressDialogIsShown = false;
                    aActivity.finish();
                }

                return super.onKeyDown(naKeyCode, aEvent);
            }
        };
    }
}
