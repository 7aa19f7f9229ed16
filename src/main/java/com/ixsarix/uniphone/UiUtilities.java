package com.ixsarix.uniphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixsarix.uniphone.phone.IdleView;
import com.ixsarix.uniphone.phone.PickUpContactPhoneView;
import com.ixsarix.uniphone.phone.TransferView;
import com.ixsarix.uniphone.phone.contacts.ContactsLookup;
import com.ixsarix.uniphone.wrappers.Contact;

import java.io.InputStream;

/**
 * Container for commonly used methods and variables
 * 
 */
public class UiUtilities
{

	// notification usage ids
	public static final int SIP_MESSAGE_NOTIFICATION_ID = 1;

	public static final int INCOMING_INVITE_NOTIFICATION_ID = 2;
	public static final int CALL_STATUS_NOTIFICATION_ID = 3;
	public static final int MISSED_CALLS_NOTIFICATION_ID = 4; 
	public static final int CALL_ACTIVE_NOTIFICATION_ID = 5;
	public static final int REGISTRATION_ERROR_NOTIFICATION_ID = 6; 

	// shared string characters

	public static final String DASH = "-";
	public static final String UNDERSCORE = "_";
	public static final String COLON = ":";
	public static final String MINUS = "-";
	public static final String SLASH = "/";
	public static final String RIGHT_PARENTHESIS = ")";
	public static final String LEFT_PARENTHESIS = "(";
	public static final String QUESTION_MARK = "?";
	public static final String SPACE = " ";
	public static final String NEWLINE = "\n";
	public static final String LINEFEED = "\n";
	public static final String EQUALS = "=";
	public static final String LESS_THAN = "<";
	public static final String GREATER_THAN = ">";

	// clock context
	private static final int NUMBER_OF_CLOCK_DIGITS = 2;
	private static final int NO_HOURS = 0;
	private static final int SECONDS_IN_AN_HOUR = 3600; 
	private static final int SECONDS_IN_A_MINUTE = 60;
	public static final int SECOND_IN_MILLSECONDS = 1000; //1 second = 1000 milliseconds
	private static final String CLOCK_FORMAT = "%s:%s:%s";
	private static final String CLOCK_FORMAT_NO_HOURS = "%s:%s";
	private static final String CLOCK_ENTITY_FORMAT = "%%0%dd";


	/** Constants for logging and debugging */
	private static final String LOG_TAG = "UiUtilities";


	/**
	 * Get the current call duration.
	 * @param laStartTime The start time of the call.
	 * @param naOffsetCallDuration Seconds to add to the elapsed time.
	 * @return Formatted time string in MM:SS format, or HH:MM:SS if at least one hour has passed
	 */
	public static String getCallDuration(long laStartTime, int naOffsetCallDuration)
	{
		long lStartTime = laStartTime;
		long lCurrentTime = SystemClock.uptimeMillis();
		// Elapsed whole seconds, truncated. The offset is converted to milliseconds before
		// dividing. laStartTime must come from SystemClock.uptimeMillis() for the difference to
		// make sense. Example: start 10000, now 75500, offset 5 gives (65500 + 5000) / 1000 = 70
		// s, shown as "01:10".
		long lElapsedTimeSeconds = (lCurrentTime - lStartTime + naOffsetCallDuration * SECOND_IN_MILLSECONDS ) / SECOND_IN_MILLSECONDS;

		//format string
		String lClockEntityFormat = String.format(CLOCK_ENTITY_FORMAT, NUMBER_OF_CLOCK_DIGITS);
		String lSeconds = String.format(lClockEntityFormat, lElapsedTimeSeconds % SECONDS_IN_A_MINUTE);
		// Minutes within the current hour. Example: 3725 s gives 3725 % 3600 = 125, and 125 / 60 =
		// 2, shown as "02".
		String lMinutes = String.format(lClockEntityFormat, lElapsedTimeSeconds % SECONDS_IN_AN_HOUR / SECONDS_IN_A_MINUTE);

		String lDurationString = "";
		// Hours are never wrapped, so past 99 hours the field grows beyond two digits. Example:
		// 3725 s gives "01:02:05".
		long lHours = lElapsedTimeSeconds / SECONDS_IN_AN_HOUR;
		if(lHours == NO_HOURS)
		{
			//don't include hours
			lDurationString = String.format(CLOCK_FORMAT_NO_HOURS, lMinutes,lSeconds);
		}
		else
		{
			String lHoursString = String.format(lClockEntityFormat, lHours);
			lDurationString = String.format(CLOCK_FORMAT, lHoursString, lMinutes,lSeconds);
		}

		return lDurationString;
	}

	/**
	 * Pop up a dialog with the icon, title, message and buttons described by the dialog content.
	 * 
	 * @param aDialogContent the content of the dialog, including the context to pop up from.
	 * @return true if a dialog is successfully popped up
	 */
	public static boolean popUpDialog(DialogContent aDialogContent)
	{
		// Stays false only when the context is null. In that case no dialog is built or shown.
		boolean lbCorrectInitialization = false;

		Context lContext = aDialogContent.getContext();

		if(lContext != null)
		{
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(lContext);
			lbCorrectInitialization = true;

			// An icon id of -1 means no icon is set.
			if(aDialogContent.getIconId() != -1)
			{
				lBuilder.setIcon(aDialogContent.getIconId()); 
			}

			if(aDialogContent.getTitle() != null)
			{
				//set the dialog title
				lBuilder.setTitle(aDialogContent.getTitle());
			}

			if(aDialogContent.getMessage() != null)
			{
				//set the dialog message
				lBuilder.setMessage(aDialogContent.getMessage());
			}

			// Button labels always come from fixed string resources. Only the listeners vary with
			// the content.
			if(aDialogContent.isNegativeButton())
			{
				//set negative  button
				lBuilder.setNegativeButton(R.string.dialog_negative_button, aDialogContent.getNegativeButtonListener()); 
			}

			if(aDialogContent.isNeutralButton())
			{
				//set neutral button
				lBuilder.setNeutralButton(R.string.dialog_neutral_button, aDialogContent.getNeutralButtonListener()); 
			}

			if(aDialogContent.isPositiveButton())
			{
				//set the positive button listener
				lBuilder.setPositiveButton(R.string.dialog_positive_button, aDialogContent.getPositiveButtonListener());
			}

			AlertDialog lDialog = lBuilder.create();
			lDialog.show();
		}

		return lbCorrectInitialization;
	}


	/**
	 * The listener that handles the click of the number in the list.
	 * @param aView The valid phone number view.
	 * @param saNumbers The numbers shown in the list.
	 * @return The new dialog on click listener.
	 */
	private static DialogInterface.OnClickListener createDialogOnClickListener(final PickUpContactPhoneView aView, final String[] saNumbers)
	{
		return (  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the index of the tapped row. It lines up with saNumbers because the
				// same array is passed to setItems.
				aView.handleSelectedNumber(saNumbers[which]);
			}  
		}  );
	}

	/**
	 * Create a dialog to show the user when they have selected a contact with multiple numbers and they must pick one.
	 * @param aContact The contact to work with.
	 * @param aContext The context to pop the dialog up from.
	 * @param aView The valid phone number view.
	 */
	public static void popUpMultiNumberSelectionDialog(Contact aContact, Context aContext, PickUpContactPhoneView aView)
	{
		//setup the dialog properties
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(aContext);
		// Stays null when the view is neither a TransferView nor an IdleView, and the dialog is
		// then shown without a title.
		String lTitle = null;
		if(aView instanceof TransferView)
		{
			lTitle = aContext.getResources().getString(R.string.multiple_number_select_dialog_title_transfer_number);  
		}
		else if(aView instanceof IdleView)
		{
			lTitle = aContext.getResources().getString(R.string.multiple_number_select_dialog_title_call_number);  
		}

		lBuilder.setTitle(lTitle);

		//add the list of numbers
		String[] lNumbers = aContact.getNumbers().toArray(new String[aContact.getNumbers().size()]);
		lBuilder.setItems(lNumbers, createDialogOnClickListener(aView, lNumbers));

		AlertDialog lDialog = lBuilder.create();
		lDialog.show();

	}

	/**
	 * Pop up a toast dialog.
	 * @param aContext The context to pop the dialog up from.
	 * @param naResStringId The resource id of the string to display in the toast dialog.
	 */
	public static void popUpStringFromResources(Context aContext, int naResStringId)
	{
		// A null context silently shows nothing.
		if(aContext != null)
		{
			Toast.makeText(aContext, naResStringId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the contact image from the phone number.
	 * @param saContactNumber The number associated with the active view.
	 * @param aImageView The image to set the contact picture into.
	 */
	public static void setContactImage(Context aContext, ImageView aImageView, String saContactNumber)
	{
		boolean lbSuccessfulImage = false;

		//get the contact and check the image
		Contact lContact = ContactsLookup.getContactFromPartialNumber(saContactNumber);
		if(lContact != null)
		{
			InputStream lImageStream = lContact.getContactImageInputStream(aContext);
			if(lImageStream != null)
			{
				//load the specific individual image
				aImageView.setImageBitmap(BitmapFactory.decodeStream(lImageStream));
				lbSuccessfulImage = true;

				//close the input stream 
				try
				{
					// The stream is closed only after decoding has finished reading it.
					lImageStream.close();
				}
				catch(Exception e)
				{
					// A failed close is only logged. The image already set is kept.
					UniPhoneLog.e(LOG_TAG, e.toString());
				}
			}
		}

		// The default picture covers both a missing contact and a contact without an image stream.
		if(lbSuccessfulImage == false)
		{
			//if we didn't get the contact image, load the default picture
			aImageView.setImageResource(R.drawable.default_contact_picture);  
		}
	}

}
