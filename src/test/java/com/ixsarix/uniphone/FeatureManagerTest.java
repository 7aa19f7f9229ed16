package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {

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
        ReflectionHelpers.setStaticField(FeatureManager.class, "us_bVccEnabled", true);
        try {
            assertFalse(FeatureManager.isVccEnabled());
            assertFalse(FeatureManager.isQueryDialingLineForAllCallsEnabled());
            ReflectionHelpers.setStaticField(FeatureManager.class, "us_bDualModeEnabled", true);
            assertTrue(FeatureManager.isVccEnabled());
            assertTrue(FeatureManager.isQueryDialingLineForAllCallsEnabled());
        } finally {
            ReflectionHelpers.setStaticField(FeatureManager.class, "us_bVccEnabled", false);
            ReflectionHelpers.setStaticField(FeatureManager.class, "us_bDualModeEnabled", false);
        }
    }
}
