/*
 * Presents an incoming call while another call may already exist, letting the user answer, release
 * the active call and answer, or ignore. initializeView first runs the base setup and then picks
 * which buttons appear and what the answer button does, based on whether both an active and a held
 * call exist and whether multiple VoIP calls are enabled. Every button acts through Cphone on the
 * ids stored by initializeView, so it must run before any button is pressed.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class IncomingMultiView extends IncomingCallView {
	private static final int NO_ICON = 0;

	private Button m_ReleaseAnswerButton = null;
	private Button m_AnswerButton = null;
	private Button m_IgnoreButton = null;
	private CcallId m_CallIdOnHold = null;

	public IncomingMultiView(Context aContext) {
		super(aContext, R.layout.calls_incoming_multi_view);

		m_ReleaseAnswerButton = (Button) findViewById(R.id.release_answer_button);
		m_AnswerButton = (Button) findViewById(R.id.hold_answer_button);
		m_IgnoreButton = (Button) findViewById(R.id.ignore_button);
	}

	@Override
	public void initializeView(CcallId aCallIdIncoming, CcallInfo aCallInfoIncoming, CcallId aCallIdActive, CcallInfo aCallInfoActive,
			CcallId aCallIdOnHold, CcallInfo aCallInfoOnHold) {
		// Runs the base setup first so m_CallIdActive and m_CallIdCurrent are set before the
		// checks below read them.
		super.initializeView(aCallIdIncoming, aCallInfoIncoming, aCallIdActive, aCallInfoActive, aCallIdOnHold, aCallInfoOnHold);
		m_CallIdOnHold = aCallIdOnHold;

		// The answer button ends the active call when both an active and a held call exist, or
		// whenever multiple VoIP calls are disabled; e.g. one active call with multiple calls
		// enabled shows both buttons and answering keeps the active call.
		if ((m_CallIdActive.isInitialized() && m_CallIdOnHold.isInitialized()) || !FeatureManager.isMultipleVoipCallsEnabled()) {
			// if both calls are initialized we can only answer by ending the
			// first call
			m_ReleaseAnswerButton.setVisibility(View.GONE);
			m_AnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_release_and_answer, NO_ICON, NO_ICON, NO_ICON);
			m_AnswerButton.setOnClickListener(createEndActiveAnswerButtonOnClickListener());
		} else {
			// the active call may be released or put on hold to answer
			m_ReleaseAnswerButton.setOnClickListener(createReleaseAnswerButtonOnClickListener());
			m_ReleaseAnswerButton.setVisibility(View.VISIBLE);

			m_AnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_hold_and_answer, NO_ICON, NO_ICON, NO_ICON);
			m_AnswerButton.setOnClickListener(createDontEndActiveAnswerButtonOnClickListener());
		}

		m_IgnoreButton.setOnClickListener(createIgnoreButtonOnClickListener());
	}

	private OnClickListener createDontEndActiveAnswerButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Passing false answers without ending the active call.
				Cphone.answerCall(m_CallIdCurrent, m_CallIdActive, false);
			}
		};
	}

	private OnClickListener createEndActiveAnswerButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Passing true ends the active call while answering the incoming one.
				Cphone.answerCall(m_CallIdCurrent, m_CallIdActive, true);
			}
		};
	}

	private OnClickListener createIgnoreButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Rejects only the incoming call; the active and held calls are not passed.
				Cphone.ignoreCall(m_CallIdCurrent);
			}
		};
	}

	private OnClickListener createReleaseAnswerButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View aView) {
				// Same call as the end-active answer listener: true ends the active call before
				// answering.
				Cphone.answerCall(m_CallIdCurrent, m_CallIdActive, true);
			}
		};
	}
}
