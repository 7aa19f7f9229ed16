/*
 * Screen for a client version that is too low: its button opens the link string resource through a
 * view intent, and Back finishes it with WizardActivity.RESULT_EXIT_APP as the result.
 */
package com.ixsarix.uniphone.wizard.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixsarix.uniphone.R;

public class VersionToLowActivity extends Activity {
	private static String LOG_TAG = "VersionToLowActivity";
	
	private Button m_UpdateButton;
	
	
	/** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_to_low_activity);
        
        m_UpdateButton = (Button) findViewById(R.id.update_app);
        m_UpdateButton.setOnClickListener(new View.OnClickListener() {
	 		@Override
			public void onClick(View v) {
	 			// An implicit VIEW intent lets any installed handler for the link open it.
	 			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_link)));
			    startActivity(browserIntent);
	 		}
        });
    }
    
    @Override
    public void onBackPressed() {
    	// Overrides the default back handling so the caller gets RESULT_EXIT_APP rather than a
    	// cancelled result.
    	setResult(WizardActivity.RESULT_EXIT_APP);
    	VersionToLowActivity.this.finish();
    }
}
