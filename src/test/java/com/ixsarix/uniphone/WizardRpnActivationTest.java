/*
 * Exercises RPN activation under Robolectric: with an account set and the service running, the
 * engine requests validation, the app opens the activation screen, a typed code is submitted, and
 * the test checks the refusal toast, the code the engine got, the cleared stored code and the
 * still-open screen.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.ixsarix.uniphone.activation.RpnActivationActivity;
import com.ixsarix.uniphone.stubs.EnginePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardRpnActivationTest {

    @Test
    public void activationCodeReachesTheEngineAndIsRefused() throws InterruptedException {
        AppHost.sipAccount("1001");
        AppHost.startService();
        AppHost.launch();
        // False here would mean a validation was already running in the engine.
        assertTrue(EnginePeer.requestRpnValidation());

        Intent started = null;
        // The engine asks for the code on a worker thread, so the started intent is polled up to
        // 200 times, 10 ms apart.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            started = AppHost.started();
        }
        assertEquals(RpnActivationActivity.class.getName(), started.getComponent().getClassName());
        RpnActivationActivity screen = Robolectric.buildActivity(RpnActivationActivity.class, started).setup().get();
        assertTrue(UniPhoneService.getInstance().isRpnValidating());

        ((EditText) screen.findViewById(R.id.rpn_validate_text_edit)).setText("R2D2");
        screen.findViewById(R.id.rpn_validate_button).performClick();
        // Idling the main looper on each pass lets the posted failure callback show its toast.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertEquals("Validation failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("R2D2", EnginePeer.lastRpnCode());
        // After a refusal the key must hold an empty string, so an absent key, which returns the
        // null default, fails this check.
        assertEquals("", AppHost.prefs().getString("validation_code_preference_key", null));
        assertFalse(screen.isFinishing());
    }
}
