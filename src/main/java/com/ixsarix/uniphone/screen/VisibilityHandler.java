package com.ixsarix.uniphone.screen;

import android.content.Intent;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniPhoneTabActivity;
import com.ixsarix.uniphone.phone.PhoneViewInterface;

/**
 * Tracks which activities are visible as a bit set, and brings the app to the front or sends it
 * back around automatic events.
 */
public class VisibilityHandler
{
	private static final String LOG_TAG = "VisibilityHandler";
	/**
	 * Each activity owns one bit so several can be marked visible at once. A new constant must
	 * take the next unused power of two.
	 */
	private static final int NOT_VISIBLE                 		= 0x0;
	public static final int PHONE_VIEW_ACTIVITY         		= 0x1;
	public static final int BUDDY_LIST_ACTIVITY         		= 0x2;
	public static final int CHAT_ACTIVITY               		= 0x4;
	public static final int QUERY_DIALING_LINE_ACTIVITY 		= 0x8;
	public static final int HELP_ACTIVITY   			= 0x10;
	public static final int USER_PREFERENCES_ACTIVITY 	= 0x20;
	public static final int CONFIG_WIZARD_ONE			= 0x40;
	public static final int CONFIG_WIZARD_TWO  			= 0x80;
	public static final int CONFIG_WIZARD_THREE 		= 0x100;
	public static final int INTERNAL_CALL_LOG_ACTIVITY 	= 0x200;
	public static final int INTERNAL_CALL_LOG_DETAILS_ACTIVITY   = 0x400;
	public static final int INTERNAL_CONTACT_BOOK_ACTIVITY	      = 0x800;
	public static final int INTERNAL_CONTACT_DETAILS_ACTIVITY   = 0x1000;
	public static final int MENU_MORE_ACTIVITY   		= 0x2000;
	public static final int MENU_MORE_INFO_ACTIVITY 	= 0x4000;
	public static final int MENU_MORE_RINGTONE_ACTIVITY         = 0x8000;
	public static final int MENU_MORE_SETTINGS_ACTIVITY         = 0x10000;
	public static final int MENU_MORE_SHARE_ACTIVITY         	= 0x20000;
	public static final int MENU_MORE_DEBUG_ACTIVITY         	= 0x40000;

	/**
	 * State that stores which activities, if any, are currently visible.
	 */
	private static int s_nUniPhoneActivitiesVisibilityState = 0;

	/**
	 * State variable that stores whether UniPhone was brought to the front
	 * automatically and should be sent back to the background later
	 */
	private boolean m_bSendUniPhoneToBackground = false;

	/**
	 * UniPhone service
	 */
	private UniPhoneService m_Service = null;

	/**
	 * UniPhone tabs view instance
	 */
	private UniPhoneTabActivity m_TabActivity = null;

	/**
	 * UniPhone phone view instance
	 */
	private PhoneViewInterface m_PhoneView = null;

	/**
	 * @return true if any of the UniPhone Activities is visible.
	 * Otherwise false.
	 */
	public static boolean isUniPhoneInForeground()
	{
		boolean bResult = false;

		// The query dialing line activity on its own does not count as foreground. For example,
		// 0x8 gives false and 0x9 gives true.
		if (s_nUniPhoneActivitiesVisibilityState != NOT_VISIBLE &&
			s_nUniPhoneActivitiesVisibilityState != QUERY_DIALING_LINE_ACTIVITY)
		{
			bResult = true;
		}

		return bResult;
	}


	/**
	 * Set visibility state.
	 */
	public static void setActivityIsInForeground(int naActivity, boolean baIsInForeground)
	{
		UniPhoneLog.v(LOG_TAG, "Setting visibility state: " + baIsInForeground + " for activity: " + naActivity);
		if (baIsInForeground)
		{
			// Setting and clearing act on single bits. For example, clearing CHAT_ACTIVITY (0x4)
			// from 0x5 leaves 0x1, and clearing it again changes nothing.
			s_nUniPhoneActivitiesVisibilityState |= naActivity;
		}
		else
		{
			s_nUniPhoneActivitiesVisibilityState &= ~naActivity;
		}

		UniPhoneLog.v(LOG_TAG, "Visibility state is now: " + Integer.toBinaryString(s_nUniPhoneActivitiesVisibilityState));
	}



	public void bringUniPhoneToForeground(boolean baRememberPreviousVisibilityState)
	{
		UniPhoneLog.d(LOG_TAG, "bringUniPhoneToForeground: " + baRememberPreviousVisibilityState);

		// It is important to define if UniPhone was automatically
		// brought to the foreground to be able in the following calls
		// to set the send UniPhone to the background state
		boolean bUniPhoneWasAutomaticallyBroughtToForeground = false;

		// The branches are tried in order. No tab activity starts one in a new task, no phone view
		// shows the phone tab, and nothing visible brings the task to the front. Only these three
		// count as automatic.
		if (m_TabActivity == null)
		{
		    Intent intent = new Intent(m_Service, UniPhoneTabActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_Service.startActivity(intent);

			// In this case UniPhone was automatically brought to the foreground
			bUniPhoneWasAutomaticallyBroughtToForeground = true;

			UniPhoneLog.d(LOG_TAG, "create tabs view");
		}
		else if (m_PhoneView == null)
		{
			m_TabActivity.showPhoneViewActivityTab();

			// In this case UniPhone was automatically brought to the foreground
			bUniPhoneWasAutomaticallyBroughtToForeground = true;

			UniPhoneLog.d(LOG_TAG, "create phone view activity");
		}
		else if (isUniPhoneInForeground() == false)
		{
			Intent intent = new Intent(m_Service, UniPhoneTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_Service.startActivity(intent);


			// In this case UniPhone was automatically brought to the foreground
			bUniPhoneWasAutomaticallyBroughtToForeground = true;

			UniPhoneLog.d(LOG_TAG, "show uniphone");

		}
		else if ((s_nUniPhoneActivitiesVisibilityState & PHONE_VIEW_ACTIVITY) != PHONE_VIEW_ACTIVITY)
		{
			Intent intent = new Intent(m_Service, UniPhoneTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_Service.startActivity(intent);
		}

		// If sending UniPhone to the background is not already pending
		// and UniPhone was brought into the foreground automatically
		// then store this action.
		if (baRememberPreviousVisibilityState && m_bSendUniPhoneToBackground == false)
		{
			m_bSendUniPhoneToBackground = bUniPhoneWasAutomaticallyBroughtToForeground;
		}
	}


	/**
	 * Send UniPhone to the background
	 */
	public void sendUniPhoneToBackground()
	{
		if (m_TabActivity != null)
		{
			UniPhoneLog.d(LOG_TAG, "Send UniPhone to background");
			// Passing true moves the task back whichever of its activities is on top.
			m_TabActivity.moveTaskToBack(true);
		}
	}


	public void sendUniPhoneToBackgroundAccordingPreviousVisibilityState()
	{
		// The flag is reset after use, so one automatic bring-to-front yields at most one
		// send-back.
		if (m_bSendUniPhoneToBackground)
		{
			sendUniPhoneToBackground();
			m_bSendUniPhoneToBackground = false;
		}
	}


	public boolean setCurrentTab(int naNewTab)
	{
		// Stays false when no tab activity is set, and the tab is then left unchanged.
		boolean bResult = false;

		if (m_TabActivity != null)
		{
			m_TabActivity.setTabPosition(naNewTab);
			bResult = true;
		}

		return bResult;
	}


	/**
	 * Sets the phone view instance.
	 */
	public void setPhoneView(PhoneViewInterface aPhoneView)
	{
		m_PhoneView = aPhoneView;
	}


	/**
	 * Sets the service instance.
	 */
	public void setService(UniPhoneService aService)
	{
		m_Service = aService;
	}


	/**
	 * Sets the tabs view instance.
	 */
	public void setTabsView(UniPhoneTabActivity aTabsView)
	{
		m_TabActivity = aTabsView;
	}
}
