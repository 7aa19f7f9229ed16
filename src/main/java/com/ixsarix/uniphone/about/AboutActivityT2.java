/*
 * Shows the second about screen with the app name, a version line and a terms link. The version
 * line formats a resource template with the version and a date. A tap on the terms text opens
 * HelpActivity on the terms page.
 */
package com.ixsarix.uniphone.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.HelpActivity;
import com.ixsarix.uniphone.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivityT2 extends Activity {

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate( aSavedInstanceState );

		setContentView( R.layout.about_activity_t2 );

		TextView aboutTextViewText = (TextView) findViewById( R.id.about_activity_text );
		aboutTextViewText.setText(R.string.app_name);

		TextView aboutTextViewVersion = (TextView) findViewById( R.id.about_activity_version );
		String sDialogVersion = this.getString( R.string.about_dialog_version);
		String version = BuildInfoUtils.getAppVersion();
		String date = BuildInfoUtils.getAppBuildDate();
		// Debug builds show today's date, formatted as year-month-day, in place of the build date.
		if(FeatureManager.isDebugBuild())
		{
			Date today = new Date(System.currentTimeMillis());
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
			date = formater.format(today);
		}
		String sFormatedDialogText = String.format( sDialogVersion, version, date);
		aboutTextViewVersion.setText( sFormatedDialogText );
		
		//make textview for terms and conditions html
		TextView termsAndConditions  = (TextView) findViewById( R.id.about_activity_terms_and_conditions );
		// The anchor only makes the text look like a link. No link handling is set on the view, so
		// the click listener below decides what opens.
		String htmlString = "<a href=\"http://emptyLink\">" + getString(R.string.about_dialog_terms) + "</a>";
		termsAndConditions.setText( Html.fromHtml(htmlString) );
		termsAndConditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show terms
				Intent intent = new Intent(AboutActivityT2.this, HelpActivity.class);
				// Tells HelpActivity which internal page to show, using the TERMS page code.
				intent.putExtra("internalwebpage", HelpActivity.InternalWebPage.TERMS.getCode());
				AboutActivityT2.this.startActivity(intent);
			}
		});

	}
}
