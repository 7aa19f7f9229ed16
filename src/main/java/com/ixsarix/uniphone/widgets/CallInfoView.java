/*
 * Shows one call as a horizontal row with a name or number, an optional status line, a contact
 * picture and a running duration label. initialize fills the text, stores the call id and info,
 * finds the child views and starts a task on a Handler that refreshes the duration about once a
 * second. setIsActive switches between a green background with a full-colour picture and a grey
 * background with a greyscale picture. It needs initialize to have run first, because it uses the
 * picture view found there. recycle stops the repeating task and restores the picture's colours,
 * and a click on the row goes to the registered listener with the stored id and info.
 */
package com.ixsarix.uniphone.widgets;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;
import com.ixsarix.uniphone.wrappers.CcallId;
import com.ixsarix.uniphone.wrappers.CcallInfo;

public class CallInfoView extends LinearLayout
{
	private TextView						m_CallDurationTextView					= null;
	private CcallId							m_CallId								= null;
	private CcallInfo						m_CallInfo								= null;
	private CallInfoViewOnClickListener		m_CallInfoOnClickListener				= null;
	private ImageView				m_ContactImageImageView					= null;
	private Context					m_Context								= null;
	private static final int			NO_COLOUR								= 0;
	private static final int			FULL_COLOUR								= 1;
	private static ColorMatrixColorFilter s_GreyFilter 						= null;
	private static ColorMatrixColorFilter s_RestoreFilter					= null;

	/**
	 * Builds both filters once for all instances: saturation 0 gives the greyscale filter for
	 * inactive calls, and saturation 1 gives the unchanged colours for active ones.
	 */
	static
	{
		ColorMatrix LMatrix = new ColorMatrix();
		LMatrix.setSaturation(NO_COLOUR);
		s_GreyFilter = new ColorMatrixColorFilter(LMatrix);
		LMatrix.setSaturation(FULL_COLOUR);
		s_RestoreFilter= new ColorMatrixColorFilter(LMatrix);
	}
	
	private long					m_lStartTime							= 0;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the view.
	 */
	private Handler					m_UpdateCallDurationHandler				= new Handler();

	public CallInfoView(Context AContext, AttributeSet AAttrs)
	{
		super(AContext, AAttrs);

		this.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams LLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(LLayout);

		LayoutInflater LInflater = LayoutInflater.from(AContext);
		// Attaching to this view makes the layout's widgets its children, so the findViewById
		// calls in initialize and setContactInfo can reach them.
		LInflater.inflate(R.layout.call_info_view, this, true);
		m_Context = AContext; 

		this.setOnClickListener(m_ClickListener);
	}

	public void initialize(CcallId ACallId, CcallInfo ACallInfo, boolean AIsActive)
	{
		this.initialize(ACallId, ACallInfo, null, AIsActive);
	}
	
	public void initialize(CcallId ACallId, CcallInfo ACallInfo, String AStatus, boolean AIsActive)
	{
		setContactInfo(ACallInfo, AStatus);
		m_CallId = ACallId;
		m_CallInfo = ACallInfo;

		m_CallDurationTextView = (TextView)this.findViewById(R.id.call_info_call_length);

		// Records the start on the uptime clock; each tick passes it, with the call's own duration
		// value, to UiUtilities to form the label.
		m_lStartTime = SystemClock.uptimeMillis();
		m_UpdateCallDurationHandler.post(m_UpdateCallDurationTask);

		m_ContactImageImageView = (ImageView)this.findViewById(R.id.contact_image);
		initializeContactImage();
		setIsActive(AIsActive);
	}

	public void recycle()
	{
		if (m_ContactImageImageView != null)
			m_ContactImageImageView.setColorFilter(s_RestoreFilter);
		// Removes every queued run of the duration task, which ends the once-a-second chain.
		m_UpdateCallDurationHandler.removeCallbacks(m_UpdateCallDurationTask);
	}

	public void setCallInfoViewOnClickListener(CallInfoViewOnClickListener ACallInfoViewOnClickListener)
	{
		m_CallInfoOnClickListener = ACallInfoViewOnClickListener;
	}

	public void setIsActive(boolean AIsActive)
	{
		if (AIsActive)
		{
			this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_green));
			m_ContactImageImageView.setColorFilter(s_RestoreFilter);
		}
		else
		{
			this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_grey));
			m_ContactImageImageView.setColorFilter(s_GreyFilter);
		}
	}

	private void forwardClickEvent()
	{
		if (m_CallInfoOnClickListener != null)
		{
			m_CallInfoOnClickListener.onClick(m_CallId, m_CallInfo);
		}
	}

	private void initializeContactImage()
	{
		UiUtilities.setContactImage(m_Context, m_ContactImageImageView, m_CallInfo.getNumber());
	}

	private final View.OnClickListener m_ClickListener = new View.OnClickListener()
	{
		public void onClick(View AView)
		{
			CallInfoView.this.forwardClickEvent();
		}
	};

	private void setCallDuration(String CallDuration)
	{
		m_CallDurationTextView.setText(CallDuration);
	}

	/**
	 * With a name, the top line shows it and the bottom shows the status, or the number when there
	 * is no status. With an empty name, the number moves to the top and the bottom shows the
	 * status or stays blank; for example, an empty name with status null leaves the bottom empty.
	 */
	private void setContactInfo(CcallInfo ACallInfo, String AStatus)
	{
		TextView LTopTextView = (TextView)this.findViewById(R.id.call_info_top_text_view);
		TextView LBottomTextView = (TextView)this.findViewById(R.id.call_info_bottom_text_view);

		if (ACallInfo.getName().length() > 0)
		{
			LTopTextView.setText(ACallInfo.getName());

			if (AStatus == null)
			{
				LBottomTextView.setText(ACallInfo.getNumber());
			}
			else
			{
				LBottomTextView.setText(AStatus);
			}
		}
		else
		{
			LTopTextView.setText(ACallInfo.getNumber());
			if (AStatus == null)
			{
				LBottomTextView.setText("");
			}
			else
			{
				LBottomTextView.setText(AStatus);
			}
		}
	}

	private final Runnable m_UpdateCallDurationTask = new Runnable()
	{
		public void run()
		{
			CallInfoView.this.setCallDuration(UiUtilities.getCallDuration(m_lStartTime, m_CallInfo.getDuration()));
			// Reschedules itself one second after each run, so the label keeps updating until
			// recycle removes it.
			m_UpdateCallDurationHandler.postAtTime(m_UpdateCallDurationTask, SystemClock.uptimeMillis() + 1000);
		};
	};
}
