/*
 * Checks what FeatureManager reports for this build once the service runs, and how two of its
 * answers combine flags set through the rule.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {
    @Rule public final AppHost.Flags flags = new AppHost.Flags();

    @Test
    public void buildConfigurationAndCombinedFlags() {
        AppHost.startService();
        assertTrue(FeatureManager.isTabUi());
        assertTrue(FeatureManager.isRcsEnabled());
        assertTrue(FeatureManager.isConfigureWizard());
        assertFalse(FeatureManager.isProvisioningWizard());
        assertTrue(FeatureManager.isIxsaRixUniPhoneCustomized());
        assertEquals(3, FeatureManager.logLevel());
        // The platform must allow intercept and several VoIP calls too; it does here.
        assertTrue(FeatureManager.isCallInterceptEnabled());
        assertTrue(FeatureManager.isMultipleVoipCallsEnabled());
        // VCC and the line query for every call follow dual mode, which is off.
        flags.set("us_bVccEnabled", true);
        assertFalse(FeatureManager.isVccEnabled());
        assertFalse(FeatureManager.isQueryDialingLineForAllCallsEnabled());
        flags.set("us_bDualModeEnabled", true);
        // Adding us_bDualModeEnabled turns both answers true, so each needs the two flags
        // together.
        assertTrue(FeatureManager.isVccEnabled());
        assertTrue(FeatureManager.isQueryDialingLineForAllCallsEnabled());
    }
}
