/*
 * Builds Intents for other screens to start: an email composer, a contact picker and the call log.
 * For the call log, FeatureManager decides between the app's own activities and the system viewer.
 */
package com.ixsarix.uniphone;

import android.content.Intent;
import android.provider.ContactsContract;

import com.ixsarix.uniphone.calllog.CallLogActivity;

public class IntentUtilities {
	
	public static final int NO_REQUEST_CODE = 0;
	
	public static Intent getSendEmailIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The "message/rfc822" type limits the chooser to apps that handle email. The recipient
		// extra is set to an empty array.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
		return intent;
	}
	
	public static Intent getContactIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		return intent;
	}
	
	public static Intent getCallLogIntent() {
		Intent intent = new Intent();
		if (FeatureManager.useInternalCallLog()) {
			// The internal paths build the component from UniPhoneService's application context,
			// so the service instance must already exist. In tab mode, the LaunchCallLog extra
			// tells the tab activity to open the call log.
			if (FeatureManager.isTabUi()) {
				intent.setClass(UniPhoneService.getInstance().getApplicationContext(), UniPhoneTabActivity.class);
				intent.putExtra("LaunchCallLog", 1);
				intent.setAction(UniPhoneService.class.getPackage().getName());
			} else {
				intent.setClass(UniPhoneService.getInstance().getApplicationContext(), CallLogActivity.class);
			}
		} else {
			// This branch asks the system for any activity that views the call log content type.
			intent.setAction(Intent.ACTION_VIEW);
			intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE); 
		}
		return intent;
	}
	
}
