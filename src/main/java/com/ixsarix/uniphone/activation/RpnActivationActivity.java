/*
 * Lets the user type an RPN validation code and hands it to UniPhoneService when the validate
 * button is pressed. The activity registers itself with the service on each resume and clears that
 * registration in onDestroy. While it is registered, the service can call rpnValidationFailed to
 * show a failure popup. The back key opens the home screen instead of closing this one.
 */
package com.ixsarix.uniphone.activation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneService;

/**
 * Our custom RPN validation activity class.
 */
public class RpnActivationActivity extends Activity
{
	// The text to validate from the user;
	private EditText m_EditText = null;

	// Click listener for the "Validate" button.
	private final View.OnClickListener m_ButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View aView )
		{
			if ( aView.getId() == R.id.rpn_validate_button )
			{
				// The text is passed as typed, so an empty field sends an empty string.
				UniPhoneService.onReturnRpnValidationCode( m_EditText.getText().toString() );
			}
		}
	};

	@Override
	public boolean onKeyDown( int naKeyCode, KeyEvent aKeyEvent )
	{
		boolean bHandled = true;

		switch( naKeyCode )
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Returning true below consumes the back key, so the activity is not finished; it
				// only goes behind the home screen.
				Intent homeIntent = new Intent( Intent.ACTION_MAIN );
				homeIntent.addCategory( Intent.CATEGORY_HOME );
				startActivity( homeIntent );
				break;
			}

			default:
			{
				// Other keys return false so the platform's default handling still runs.
				bHandled = false;
				break;
			}
		}

		return bHandled;
	}

	// Runnable for showing the toaster when the RPN validation failed.
	private final Runnable m_ValidationFailedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			UiUtilities.popUpStringFromResources( RpnActivationActivity.this, R.string.rpn_validation_failed );
		}
	};

	public void rpnValidationFailed()
	{
		// May be called from any thread; the popup is posted to the UI thread because toasts must
		// be shown there.
		runOnUiThread( m_ValidationFailedRunnable );
	}

	@Override
	protected void onCreate( Bundle aSavedInstanceState )
	{
		super.onCreate( aSavedInstanceState );

		setContentView(R.layout.rpn_validate_activity);
		
		m_EditText = (EditText) findViewById( R.id.rpn_validate_text_edit );
		
		Button button = (Button) findViewById( R.id.rpn_validate_button );
		button.setOnClickListener( m_ButtonClickListener );
	}

	@Override
	protected void onDestroy()
	{
		UniPhoneService.getInstance().registerRpnValidationActivity( null );
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		UniPhoneService.getInstance().registerRpnValidationActivity( this );
		super.onResume();
	}
}
