/*
 * Asks the user how an outgoing call to a callee should be placed and reports the answer to
 * UniPhoneService. In dual mode it offers VoIP and cellular buttons; otherwise it shows a yes/no
 * intercept prompt, where yes maps to the VoIP result and no to the cellular result. The click
 * listener only stores the choice, and onPause delivers it and finishes the activity. Leaving
 * without a choice reports RESULT_CALL_CANCELED.
 */
package com.ixsarix.uniphone.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class QueryDialingLineActivity extends Activity {
	/** Callee name extra intent key. */
	public static final String CALLEE_NAME_BUNDLE_KEY = "callee_name";
	/** Callee number extra intent key. */
	public static final String CALLEE_NUMBER_BUNDLE_KEY = "callee_number";

	/** Result VoIP phone selected. */
	public static final int RESULT_VOIP_SELECTED = 0;
	/** Result CS phone selected. */
	public static final int RESULT_CS_SELECTED = RESULT_FIRST_USER;
	/** Result user cancelled call. */
	public static final int RESULT_CALL_CANCELED = -1;

	/**
	 * OnClickListener to identify key being pressed and set
	 * result parameter to VoIP or CS accordingly before finishing
	 */
	private final View.OnClickListener m_ButtonClickListener = new View.OnClickListener() {
		// Both layouts share this listener, so it checks the ids from each; any other view id
		// changes nothing.
		public void onClick(final View aView) {
			if (aView.getId() == R.id.query_dialing_line_voip_button
					|| aView.getId() == R.id.query_on_intercept_yes_button) {
				m_nResult = RESULT_VOIP_SELECTED;
				// finish leads to onPause, where the stored result is delivered.
				finish();
			}
			else if (aView.getId() == R.id.query_dialing_line_cs_button
					|| aView.getId() == R.id.query_on_intercept_no_button) {
				m_nResult = RESULT_CS_SELECTED;
				finish();
			}
		}
	};
	
	/** Result variable in case no selection was made */
	private int m_nResult = RESULT_CALL_CANCELED;

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		
		// Each creation starts as cancelled, so closing without a tap reports
		// RESULT_CALL_CANCELED.
		m_nResult = RESULT_CALL_CANCELED;
		final TextView text;
		final Button voipButton;
		final Button csButton;
		
		// The layout and its text and two button views are chosen together: the line-choice layout
		// in dual mode, the intercept layout otherwise.
		if (FeatureManager.isDualModeEnabled()) {
			setContentView(R.layout.query_dialing_line);
			text = (TextView) findViewById(R.id.query_dialing_line_text);
			voipButton = (Button) findViewById(R.id.query_dialing_line_voip_button);
			csButton = (Button) findViewById(R.id.query_dialing_line_cs_button);
		} else {
			setContentView(R.layout.query_on_intercept);
			text = (TextView) findViewById(R.id.query_on_intercept_text);
			voipButton = (Button) findViewById(R.id.query_on_intercept_yes_button);
			csButton = (Button) findViewById(R.id.query_on_intercept_no_button);
		}
		
		voipButton.setOnClickListener(m_ButtonClickListener);
		csButton.setOnClickListener(m_ButtonClickListener);
		
		String sName = getIntent().getStringExtra(CALLEE_NAME_BUNDLE_KEY);
		String sNumber = getIntent().getStringExtra(CALLEE_NUMBER_BUNDLE_KEY);
		// Missing extras become empty strings, so the formatter can compare lengths safely.
		if (sName == null) { sName = ""; }
		if (sNumber == null) { sNumber = ""; }
		
		text.setText(formatDialingLineQueryText(sName, sNumber));
	}

	@Override
	protected void onPause() {
		// Any pause, whether from a button tap or from leaving the screen, reports the current
		// result and finishes, so the query is never resumed later.
		UniPhoneService.onQueryDialingLineResult(m_nResult);
		
		finish();
		
		super.onPause();
	}
	
    @Override
    protected void onStart() {
        // VisibilityHandler tracks foreground state per activity; it is set true on start and
        // false on stop.
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.QUERY_DIALING_LINE_ACTIVITY, true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.QUERY_DIALING_LINE_ACTIVITY, false);
        super.onStop();
    }
    
	/**
	 * Format layout text
	 * 	- on device: DualMode Enabled
	 * 	- on intercept
	 * @param saName callee's name
	 * @param saNumber callee's number
	 * @return Composed string containing instruction
	 */
	private String formatDialingLineQueryText(final String saName, final String saNumber) {
		String sText;
		
		if (FeatureManager.isDualModeEnabled()) {
			sText = getString(R.string.query_dialing_line_text);
		}
		else {
			sText = getString(R.string.query_on_intercept_destination);
		}
		
		// The callee suffix depends on which parts are present: number "123" alone gives " 123", a
		// name alone gives " Name", both give " Name - 123", and neither adds nothing. The prompt
		// text, formatted with the app name, follows after a blank line.
		if(saName.length() == 0 && saNumber.length() > 0) {
			sText = sText + " " + saNumber;
		} else if(saNumber.length() == 0 && saName.length() > 0) {
			sText = sText + " " + saName;
		} else if(saName.length() > 0 && saNumber.length() > 0) {
			sText = sText + " " + saName + " - " + saNumber;
		}
		
		return sText + "\n\n" + getString(R.string.query_on_intercept_text, getString(R.string.app_name));
	}
}
