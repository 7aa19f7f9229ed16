/*
 * Tests the provisioning wizard, which registers a phone number and checks an activation code that
 * arrives by SMS, both through its screens and by calling WizardLogic directly. The flags rule
 * turns this wizard on per test, and sms feeds in the code as a broadcast built from a fixed PDU.
 * WizardLogic is a shared singleton reached through the service, so restore detaches its GUI,
 * resets it and marks it complete after each test. Further tests cover the local number filter,
 * the version-too-low screen and the version comparison.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.ixsarix.uniphone.AppHost.click;
import static com.ixsarix.uniphone.AppHost.prefs;
import static com.ixsarix.uniphone.AppHost.screenText;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.wizard.provisioning.ProvisioningWizard;
import com.ixsarix.uniphone.wizard.provisioning.VersionToLowActivity;
import com.ixsarix.uniphone.wizard.provisioning.WizardActivity;
import com.ixsarix.uniphone.wizard.provisioning.WizardLogic;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WizardProvisioningTest {

    /** SMS-DELIVER from the alphanumeric sender "Tele2", text "12345678", GSM 7-bit. */
    private static final String SMS_PDU = "000409D0D432BB2C030000211010120000000831D98C56B3DD70";
    /**
     * Through flags.set a test turns on the provisioning wizard before the app is launched.
     */
    @Rule public final AppHost.Flags flags = new AppHost.Flags();

    @Test
    public void provisioningWizardShowsTheServersRefusal() {
        AppHost.startService();
        flags.set("us_bUseProvisioningWizard", true);
        AppHost.launch();
        WizardActivity screen = AppHost.opened(WizardActivity.class).get();
        click(screen.findViewById(R.id.btn_ww_continiue));
        // The country spinner starts on Estonia, so "5123 4567" is confirmed as "+37251234567":
        // the space is dropped and 372 is prefixed.
        assertEquals("Estonia", ((Spinner) screen.findViewById(R.id.wizardCountrySpinner)).getSelectedItem());
        ((EditText) screen.findViewById(R.id.wizardPhonenumber)).setText("5123 4567");
        screen.findViewById(R.id.btn_wp_continue).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("+37251234567"));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The server's refusal is shown in a dialog and the screen stays on number entry.
        assertEquals("This product is not supported for your subscription.", latestMessage());
        assertTrue(screenText(screen).contains("Enter your mobile number"));

        sms();                                                      // the code arrives all the same
        // Because the number was refused, the code is rejected whether it arrives by SMS or is
        // typed, and no proxy is saved.
        assertEquals("The activation code is not valid.", latestMessage());
        ((EditText) screen.findViewById(R.id.wizardSMSCode)).setText("ABCD1234");
        click(screen.findViewById(R.id.btn_ws_continue));
        assertEquals("The activation code is not valid.", latestMessage());
        assertTrue(screenText(screen).contains("Enter the code from the SMS."));
        assertEquals("", prefs().getString("settings_sip_servers_proxy", ""));
    }

    @Test
    public void unregisterAndTerminateAreRefused() {
        AppHost.startService();
        WizardLogic logic = UniPhoneService.getInstance().getWizard();
        // Unregister and terminate run the same steps; each pass starts the wizard afresh for its
        // action.
        for (int action : new int[] {WizardLogic.UNREGISTER_ACTION, WizardLogic.TERMINATE_ACTION}) {
            logic.initializeWizard(AppHost.app(), action);
            // Each call answers the step it names: OK for not-initialised and welcome, then the
            // number.
            logic.wizardPerformAction(WizardLogic.WIZARD_NOTINITIALIZED, ok());
            logic.wizardPerformAction(WizardLogic.WIZARD_WELCOME, ok());
            logic.wizardPerformAction(WizardLogic.WIZARD_INPUTPHONENUMBER, Collections.singletonMap("PHONENUMBER", "37251234567"));
            AppHost.idle();
            assertEquals(WizardLogic.WIZARD_INPUTPHONENUMBER, logic.getCurrentWizardStep());
            sms();
            // The SMS moves the wizard to code entry, where the code is rejected as not valid.
            assertEquals(WizardLogic.WIZARD_INPUTSMSCODE, logic.getCurrentWizardStep());
            assertEquals("The activation code is not valid.", logic.getStepData().get("WIZERROR"));
        }
    }

    @Test
    public void versionTooLowOffersTheUpdateAndBackExits() {
        // With an account stored and this wizard on, launching starts VersionToLowActivity, whose
        // screen asks for an update.
        AppHost.sipAccount("1001");
        AppHost.startService();
        flags.set("us_bUseProvisioningWizard", true);
        ActivityController<UniPhoneTabActivity> tabs = AppHost.launch();
        Intent started = AppHost.started();
        VersionToLowActivity screen = Robolectric.buildActivity(VersionToLowActivity.class, started).setup().get();
        assertTrue(screenText(screen).contains("Update required"));
        screen.findViewById(R.id.update_app).performClick();
        // The update button opens the store link resource as an ACTION_VIEW intent.
        Intent store = AppHost.started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(screen.getString(R.string.google_play_link), store.getDataString());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        ((ShadowActivity) Shadow.extract(tabs.get())).receiveResult(started, shadowOf(screen).getResultCode(), null);
        assertTrue(tabs.get().isFinishing());
        assertEquals(UniPhoneService.class.getName(),
            shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wizardLogicChecksTheNumberLocallyAndStepsBack() throws Exception {
        AppHost.startService();
        Resources res = AppHost.app().getResources();
        Csettings.setHomeCountrySelection(0);                          // Estonia: 7 or 8 digits
        // "512-3456" keeps its 7 digits and gets 372 in front; 6 digits are too short and 9 too
        // long.
        assertEquals("3725123456", WizardLogic.filterNumber("512-3456", res));
        assertThrows(WizardLogic.PhonenumberToShortException.class, () -> WizardLogic.filterNumber("512345", res));
        assertThrows(WizardLogic.PhonenumberToLongException.class, () -> WizardLogic.filterNumber("512345678", res));
        Csettings.setHomeCountrySelection(3);                          // Sweden: trunk 0 dropped, 9 digits
        // "070-123 45 67" gives digits 0701234567, the trunk 0 is dropped and 46 prefixed, giving
        // "46701234567".
        assertEquals("46701234567", WizardLogic.filterNumber("070-123 45 67", res));

        WizardLogic logic = UniPhoneService.getInstance().getWizard();
        logic.initializeWizard(AppHost.app(), WizardLogic.REGISTER_ACTION);
        logic.wizardPerformAction(WizardLogic.WIZARD_NOTINITIALIZED, ok());
        logic.wizardPerformAction(WizardLogic.WIZARD_WELCOME, ok());
        // "0123456" fails the local check, so the step stays at number entry with the
        // invalid-number error.
        logic.wizardPerformAction(WizardLogic.WIZARD_INPUTPHONENUMBER, Collections.singletonMap("PHONENUMBER", "0123456"));
        AppHost.idle();
        assertEquals(WizardLogic.WIZARD_INPUTPHONENUMBER, logic.getCurrentWizardStep());
        assertEquals(res.getString(R.string.wizard_invalid_phonenumber), logic.getStepData().get("WIZERROR"));
        // Going back twice leads to welcome and then not-initialised, which records
        // "IncompleteExit" as the error.
        logic.wizardGoBack();
        assertEquals(WizardLogic.WIZARD_WELCOME, logic.getCurrentWizardStep());
        logic.wizardGoBack();
        assertEquals(WizardLogic.WIZARD_NOTINITIALIZED, logic.getCurrentWizardStep());
        assertEquals("IncompleteExit", logic.getStepData().get("WIZERROR"));
    }

    @Test
    public void currentVersionIsGreaterOnlyWhenAPartIsGreater() {
        // Parts are compared one by one: a larger part, or more parts after an equal prefix as in
        // "1.5.1" against "1.5", makes it greater; equal versions do not.
        assertTrue(ProvisioningWizard.currentVersionGreater("2.0", "1.5"));
        assertTrue(ProvisioningWizard.currentVersionGreater("1.5.1", "1.5"));
        assertTrue(ProvisioningWizard.currentVersionGreater("1.6", "1.5"));
        assertFalse(ProvisioningWizard.currentVersionGreater("1.5", "1.5"));
        assertFalse(ProvisioningWizard.currentVersionGreater("1.5", "1.5.1"));
        assertFalse(ProvisioningWizard.currentVersionGreater("1.4.9", "1.5"));
    }

    // ---- host part ---------------------------------------------------------------------------

    /** The static wizard is left as a fresh build has it. */
    @After
    public void restore() {
        // Detaching the GUI first keeps the reset from reaching a screen of a finished test.
        WizardLogic.getInstance().setGui(null);
        WizardLogic.getInstance().resetWizard();
        WizardLogic.getInstance().wizzardComplete();
    }

    /** The SMS arrives as Android delivers it. */
    private static void sms() {
        // Two hex characters make one byte, so the array is half the string's length and each pair
        // is parsed in base 16.
        byte[] pdu = new byte[SMS_PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(SMS_PDU.substring(2 * i, 2 * i + 2), 16);
        }
        // Carries the PDU array and the "3gpp" format in the SMS_RECEIVED broadcast; idle lets the
        // receiver handle it.
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp");
        AppHost.app().sendBroadcast(received);
        AppHost.idle();
    }

    /**
     * A fresh map holding only ACTION=OK, the answer for steps that just need confirming.
     */
    private static Map<String, String> ok() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("ACTION", "OK");
        return data;
    }

    /**
     * Message text of the newest alert dialog, where the wizard shows server and code errors.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
