/*
 * Shared base for call screens. It holds the current call id and info, the contact name, number
 * and image views, and a network quality indicator. setMediaRtcpStats turns each RTCP report into
 * a level from 0 (low) to 2 (high) and smooths it over a window of recent reports. It redraws the
 * indicator, and may beep, only when the smoothed level changes. The indicator views start null
 * here and must be set by a subclass, as ActiveCallView.initializeView does; while they are null,
 * updateNqiIcon does nothing.
 */
package com.ixsarix.uniphone.phone;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;
import com.ixsarix.uniphone.wrappers.CrtcpStats;

import java.util.ArrayList;
import java.util.Date;

public abstract class CallView extends PhoneView {

	protected TextView  m_ContactName = null;
	protected TextView  m_ContactNumber = null;
	protected ImageView m_ContactImage = null;
	protected Context   m_Context = null;
	private   ImageButton  m_KeyPadCallHome = null;
	private   ImageButton  m_KeyPadAddContact = null;
	private   LinearLayout m_KeyPadToggler = null;
	
	// Id of currently active call
	protected CcallId   m_CallIdCurrent = null;
	protected CcallInfo m_CallInfoCurrent = null;
	/**
	 * A loss or jitter value above the low threshold rates 0, and one above the mid threshold
	 * rates 1; they are checked in that order, and anything else rates 2.
	 */
	private int m_lossLowTreshold = 0;
	private int m_lossMidTreshold = 0;
	private int m_jitterLowTreshold = 0;
	private int m_jitterMidTreshold = 0;
	/**
	 * -1 is never a computed level, so the first report always redraws the icon.
	 */
	private int m_lastNqi_level = -1;
	/**
	 * The constructor replaces this with Csettings.getNqiTimeSerieLength().
	 */
	private int m_nqiSerieMaxLength = 1;

	protected ImageView m_nqiIconView = null;
	protected TextView  m_nqiTextView = null;
	private ArrayList<Integer> m_qualityValues = null;		
	private Date m_timePlayedLastSignal = null; // used to delay alert sound
	
	public CallView(  Context aContext,
						  int naViewId ) {
		super(aContext, naViewId);
		m_Context = aContext;
		m_ContactName = (TextView) findViewById(R.id.textview_call_display_name);
		m_ContactNumber = (TextView) findViewById(R.id.textview_call_number);
		m_ContactImage = (ImageView) findViewById(R.id.imageview_call_display_image);
		m_KeyPadToggler = (LinearLayout) findViewById(R.id.keypad_toggler);
		m_KeyPadCallHome = (ImageButton) findViewById(R.id.button_call_home);
		m_KeyPadAddContact = (ImageButton) findViewById(R.id.button_add_contact);
		m_lossLowTreshold = Csettings.getNqiPacketLossLowTreshold();
		m_lossMidTreshold = Csettings.getNqiPacketLossMidTreshold();
		m_jitterLowTreshold = Csettings.getNqiPacketJitterLowTreshold();
		m_jitterMidTreshold = Csettings.getNqiPacketJitterMidTreshold();
		m_nqiSerieMaxLength = Csettings.getNqiTimeSerieLength();
		m_qualityValues = new ArrayList<Integer>();
	}

	public void keypadHideExtra(){
		m_KeyPadCallHome.setVisibility(View.GONE);
		m_KeyPadAddContact.setVisibility(View.GONE);
	}
	
	/**
	 * Needs m_CallInfoCurrent set, because the image is looked up by the call's number; with the
	 * feature off, background resource 0 removes the view's background.
	 */
	protected void initializeDisplayImage() {
		if ( m_ContactImage != null ) {
			if ( FeatureManager.viewContactImageInCall() == true ) {
				// fetch contact's image using a contactsutility
				UiUtilities.setContactImage(m_Context, m_ContactImage, m_CallInfoCurrent.getNumber());		
			} else {
				// reset contact image to default
				m_ContactImage.setBackgroundResource(0);
			}
		}
	}

	public void setDisplayName(String saDisplayName) {
		if ( m_ContactName != null )
			m_ContactName.setText(saDisplayName);
	}

	protected void setNumber(String saNumber) {
		if ( m_ContactNumber != null )
			m_ContactNumber.setText(saNumber);
	}

	public void setMediaRtcpStats(CcallId aCallId, CrtcpStats aRtcpStats) {
		UniPhoneLog.i("View", "setMediaRtcpStats");
		int rx_jitter_quality = 0;
		int tx_jitter_quality = 0;
		int tx_loss_quality = 0;
		int rx_loss_quality = 0;

		try {
			// Loss is lost packets as a percentage of received plus lost. Example: 5 lost and 95
			// received gives 5*100/100 = 5.
			double rx_loss = ((aRtcpStats.m_nRxLostPackets*100)/(aRtcpStats.m_nRxPackets + aRtcpStats.m_nRxLostPackets));
			if (rx_loss > m_lossLowTreshold) {
				rx_loss_quality = 0;
			}
			else {
				if (rx_loss > m_lossMidTreshold) {
					rx_loss_quality = 1;
				}
				else {
					rx_loss_quality = 2;
				}
			}
			// Max jitter is divided by 1000 before it is compared with the jitter thresholds.
			double rx_jitter = (aRtcpStats.m_nRxJitterMax/1000);
			if (rx_jitter > m_jitterLowTreshold) {
				rx_jitter_quality = 0;
			}
			else {
				if (rx_jitter > m_jitterMidTreshold) {
					rx_jitter_quality = 1;
				}
				else {
					rx_jitter_quality = 2;
				}
			}
			double tx_loss = ((aRtcpStats.m_nTxLostPackets*100)/(aRtcpStats.m_nTxPackets + aRtcpStats.m_nTxLostPackets));
			if (tx_loss > m_lossLowTreshold) {
				tx_loss_quality = 0;
			}
			else {
				if (tx_loss > m_lossMidTreshold) {
					tx_loss_quality = 1;
				}
				else {
					tx_loss_quality = 2;
				}
			}

			double tx_jitter = (aRtcpStats.m_nTxJitterMax/1000);
			if (tx_jitter > m_jitterLowTreshold) {
				tx_jitter_quality = 0;
			}
			else {
				if (tx_jitter > m_jitterMidTreshold) {
					tx_jitter_quality = 1;
				}
				else {
					tx_jitter_quality = 2;
				}
			}

		}
		catch ( Exception e ) {
			// a failed evaluation counts as lowest quality
			rx_loss_quality = 0;
		}

		// Take lowest value of all four to evaluate
		int q = Math.min(Math.min(tx_jitter_quality, rx_jitter_quality),
						 Math.min(tx_loss_quality, rx_loss_quality));

		// The lowest rating wins: rx loss 2, rx jitter 1, tx loss 2 and tx jitter 2 combine to 1.
		// Because every rating starts at 0, an exception anywhere in the try block makes this 0.
		// The smoothed level, not the raw one, drives the icon.
		addQualityLevelToTimeSeries(q);
		q = getQualityLevelFromTimeSeries();

		// Icon and beep react only to changes, so a steady low level is handled once when it is
		// reached, not on every report.
		if (m_lastNqi_level != q) {
			updateNqiIcon(q);
			m_lastNqi_level = q;
			playBeepIfNeeded(q);
		}
	}

	private void playBeepIfNeeded(int aNqiLevel) {
		// Beeps only at level 0 and at most once per 10 seconds of wall-clock time; the first low
		// level always beeps.
		if (FeatureManager.isNqiBeepEnabled() && (aNqiLevel == 0)) {
			Date currentTime = new Date(System.currentTimeMillis());
			if ((m_timePlayedLastSignal == null) ||
					((m_timePlayedLastSignal != null) &&
							((currentTime.getTime() - m_timePlayedLastSignal.getTime()) > 10 * 1000))) {
				Cphone.playNotificationSound(m_CallIdCurrent);
				m_timePlayedLastSignal = currentTime;
			}
		}
	}

	private void updateNqiIcon(int aNqiLevel) {
		if (m_nqiIconView != null) {
			m_nqiIconView.setVisibility(View.VISIBLE);
			// Any level outside 0 to 2 is drawn as high. The text view is used without a null
			// check, relying on it being set together with the icon view.
			switch(aNqiLevel) {
			case 0: { // Low quality
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_red);
				m_nqiTextView.setText(R.string.quality_indicator_low);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_red));
				break;
			}
			case 1: { // Intermediate quality
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_yellow);
				m_nqiTextView.setText(R.string.quality_indicator_normal);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_yellow));
				break;
			}
			case 2: { // High quality
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_green);
				m_nqiTextView.setText(R.string.quality_indicator_high);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_green));
				break;
			}
			default: {
				m_nqiIconView.setImageResource(R.drawable.status_networkquality_green);
				m_nqiTextView.setText(R.string.quality_indicator_high);
				m_nqiTextView.setTextColor(getResources().getColor(R.color.quality_indicator_green));
			}
			}
		}
	}

	/**
	 * Averages the window and rounds to the nearest level, with halves rounding up: [2, 1] gives
	 * 1.5 and level 2, and [2, 2, 0] gives 1.33 and level 1. An empty window reads as 0, although
	 * a value is always added just before this runs.
	 */
	private int getQualityLevelFromTimeSeries() {
		float quality_sum = 0;
		int count = 0;

		for (int value : m_qualityValues)
		{
			quality_sum += value;
			count++;
		}

		if (count == 0) {
			return 0;
		}
		else {
			return Math.round(quality_sum/count);
		}

	}

	/**
	 * The newest value goes in at index 0, and once the window is full the last (oldest) one is
	 * dropped first. Example: with length 3, [1, 2, 2] plus a new 0 becomes [0, 1, 2].
	 */
	private void addQualityLevelToTimeSeries(int aQualityValue) {
		if (m_qualityValues.size() >= m_nqiSerieMaxLength) {
			m_qualityValues.remove(m_qualityValues.size() - 1);
		}
		m_qualityValues.add(0, aQualityValue);
	}
}
