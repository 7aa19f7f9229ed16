/*
 * Sets a SIP account of 1001 and starts the service through AppHost, then launches the tab
 * activity. It checks that tab index 2 is current, that the phone activity's flipper shows
 * IdleView, and that the four tab labels appear in order.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsarix.uniphone.phone.IdleView;
import com.ixsarix.uniphone.phone.PhoneViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensOnThePhoneTabWithTheIdleKeypad() {
        AppHost.sipAccount("1001");
        AppHost.startService();
        UniPhoneTabActivity activity = AppHost.launch().get();
        assertEquals(2, activity.getTabHost().getCurrentTab());
        PhoneViewActivity phone = (PhoneViewActivity) activity.getLocalActivityManager().getCurrentActivity();
        assertTrue(phone.getViewFlipper().getCurrentView() instanceof IdleView);
        String screen = AppHost.screenText(activity);
        // The whole screen text is the assertion message, so a failure shows everything that was
        // rendered.
        assertTrue(screen, screen.contains("Call log\nContacts\nPhone\nMore"));
    }
}
