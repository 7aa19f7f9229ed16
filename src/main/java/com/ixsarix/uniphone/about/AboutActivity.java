/*
 * Shows the about screen by filling its one text view with the about template, formatted with the
 * app name, version and build date.
 */
package com.ixsarix.uniphone.about;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.R;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate( aSavedInstanceState );
		
		setContentView( R.layout.about_activity );
		
		TextView aboutTextView = (TextView) findViewById( R.id.about_activity_text );
		
		String sDialogText = getString( R.string.about_dialog_text );
		// The template takes three arguments in this order; a fourth placeholder in the resource
		// would make String.format throw.
		String sFormatedDialogText = String.format( sDialogText, getString( R.string.app_name ), BuildInfoUtils.getAppVersion(), BuildInfoUtils.getAppBuildDate() );
		
		aboutTextView.setText( sFormatedDialogText );

	}
}
