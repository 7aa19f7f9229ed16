/*
 * Checks that starting the service brings the engine's VoIP phone up only when a SIP account was
 * written first through AppHost, and leaves it offline when none was.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsarix.uniphone.jni.Cphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void registersWithCompleteSipSettings() {
        AppHost.sipAccount("1001");
        AppHost.startService();
        assertTrue(Cphone.isVoipPhoneReady());
    }

    @Test
    public void staysOfflineWithEmptySipSettings() {
        AppHost.startService();
        assertFalse(Cphone.isVoipPhoneReady());
    }
}
