/*
 * Drives the account setup wizard end to end under Robolectric. Each test starts the service,
 * launches the tab activity, and then builds the wizard from the intent the app started, as a
 * device would. The tabs, wizard and wizardIntent fields hold the live controllers and that
 * intent, so the helpers can pause the wizard or hand its result back to the tabs. The wizard's
 * step, its test state and the test-call flag are static, so firstRunWizard resets them before a
 * run and restore resets them after each test. Assertions read on-screen text, stored preferences
 * and whether the engine reports it is ready.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixsarix.uniphone.AppHost.click;
import static com.ixsarix.uniphone.AppHost.prefs;
import static com.ixsarix.uniphone.AppHost.screenText;
import static com.ixsarix.uniphone.AppHost.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixsarix.uniphone.conf.wizard.AccountDoneFragment;
import com.ixsarix.uniphone.conf.wizard.ConfigurationWizardActivity;
import com.ixsarix.uniphone.conf.wizard.WizardHandler;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.menu_more.MenuMoreActivity;
import com.ixsarix.uniphone.stubs.EnginePeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardConfigurationTest {

    /**
     * Set by each test that launches the app; backToTabs and the Back test deliver the wizard's
     * result to it.
     */
    private ActivityController<UniPhoneTabActivity> tabs;
    /**
     * The current wizard's controller, built by startedWizard; reopened pauses and stops it before
     * the next wizard is built.
     */
    private ActivityController<ConfigurationWizardActivity> wizard;
    /**
     * The intent that started the current wizard, reused as the request code carrier when results
     * go to the tabs and to build a fresh wizard in the Back test.
     */
    private Intent wizardIntent;

    @Test
    public void firstRunWizardWritesTheAccountAndRegisters() {
        ConfigurationWizardActivity screen = firstRunWizard();
        click(screen.findViewById(R.id.continue_button));
        assertTrue(screenText(screen).contains("Account details"));

        ((EditText) screen.findViewById(R.id.input_telephone_number)).setText("+1 (555) 0100");
        click(screen.findViewById(R.id.continue_button));       // no access code: refused
        // The user name is still empty, so nothing was saved while the code was missing.
        assertEquals("", prefs().getString("settings_sip_credentials_user_name", ""));

        ((EditText) screen.findViewById(R.id.input_code)).setText("4321");
        click(screen.findViewById(R.id.continue_button));
        assertEquals("sip.provider.example", prefs().getString("settings_sip_servers_proxy", ""));
        // The typed "+1 (555) 0100" is stored as "15550100", keeping only the digits, and the same
        // value serves as both user name and authentication name.
        assertEquals("15550100", prefs().getString("settings_sip_credentials_user_name", ""));
        assertEquals("15550100", prefs().getString("settings_sip_credentials_authentication", ""));
        assertEquals("4321", prefs().getString("settings_sip_credentials_password", ""));
        // Saving the account also registers it, so the engine reports ready before the done step
        // appears.
        assertTrue(Cphone.isVoipPhoneReady());
        assertTrue(screenText(screen).contains("Your account is ready"));

        // Skipping the test call finishes the wizard; after its result reaches the tabs, the tabs
        // stay open and no further activity is started, so started() returns null.
        click(screen.findViewById(R.id.skip_test_call_button));
        assertTrue(screen.isFinishing());
        backToTabs(screen);
        assertFalse(tabs.get().isFinishing());
        assertNull(started());
    }

    @Test
    public void testCallThroughTheEngineShowsItsResult() {
        ConfigurationWizardActivity screen = doneStep();
        // Call 1 rings and the peer hangs up without answering, which the wizard reports as a
        // failed test call.
        screen.findViewById(R.id.make_test_call_button).performClick();
        AppHost.ringing(1);
        EnginePeer.remoteHangup(1);                                     // the far end is busy
        // After the call the app starts the wizard again, so the result is read from the new
        // instance.
        screen = reopened();
        assertTrue(screenText(screen), screenText(screen).contains("The test call failed."));

        // The second call is answered and idle lets the answer be handled before the hang-up,
        // which turns the result into success.
        screen.findViewById(R.id.make_test_call_button).performClick();
        AppHost.ringing(2);
        EnginePeer.remoteAnswer(2);
        AppHost.idle();
        EnginePeer.remoteHangup(2);
        screen = reopened();
        assertTrue(screenText(screen), screenText(screen).contains("The test call was successful."));
    }

    @Test
    public void getCodeLinkOpensTheGetCodePage() {
        ConfigurationWizardActivity screen = firstRunWizard();
        click(screen.findViewById(R.id.continue_button));
        // The link starts HelpActivity; building it from that intent shows which address its web
        // view loads.
        screen.findViewById(R.id.link_get_code).performClick();
        Intent help = started();
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("www.vendor.example/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void accountReenteredFromMoreIsRestoredOnBack() {
        // The wizard opened from More is prefilled with this stored account, and its password
        // reads back as "secret".
        AppHost.sipAccount("1001");
        AppHost.startService();
        tabs = AppHost.launch();
        // Tab 3 holds the More menu; the loop clicks the list entry whose preference key is
        // "account", which starts the wizard.
        tabs.get().getTabHost().setCurrentTab(3);
        AppHost.idle();
        MenuMoreActivity more = (MenuMoreActivity) tabs.get().getLocalActivityManager().getCurrentActivity();
        ListView items = more.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if ("account".equals(((Preference) items.getItemAtPosition(i)).getKey())) {
                items.performItemClick(null, i, i);
            }
        }
        ConfigurationWizardActivity screen = startedWizard();
        EditText number = screen.findViewById(R.id.input_telephone_number);
        assertEquals("1001", number.getText().toString());
        assertEquals("secret", ((EditText) screen.findViewById(R.id.input_code)).getText().toString());

        number.setText("");                                            // the engine cannot register that
        click(screen.findViewById(R.id.continue_button));
        // A failed registration shows a toast and leaves the wizard open.
        assertEquals("Registration failed: check your VoIP settings.", ShadowToast.getTextOfLatestToast());
        // Backing out after the failure restores the earlier credentials and registers them again,
        // so the edit does not replace the working account.
        screen.onBackPressed();
        wizard.pause().stop().destroy();
        AppHost.idle();
        assertTrue(screen.isFinishing());
        assertEquals("1001", prefs().getString("settings_sip_credentials_user_name", ""));
        assertEquals("secret", prefs().getString("settings_sip_credentials_password", ""));
        assertTrue(Cphone.isVoipPhoneReady());
    }

    @Test
    public void backReturnsToWelcomeAndBackOnWelcomeClosesTheApp() {
        ConfigurationWizardActivity screen = firstRunWizard();
        click(screen.findViewById(R.id.continue_button));
        // Back from details returns to Welcome inside the same activity, and a Back on Welcome
        // finishes the wizard.
        screen.onBackPressed();
        AppHost.idle();
        assertFalse(screenText(screen).contains("Account details"));
        assertTrue(screenText(screen).contains("Welcome"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        ((ShadowActivity) Shadow.extract(tabs.get())).receiveResult(wizardIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(tabs.get().isFinishing());
        screen.onBackPressed();                                 // a second Back
        wizard.pause().stop();
        // The stored step is back to 0, and a new wizard built from the same intent opens at
        // Welcome.
        assertEquals(0, prefs().getInt("WIZARDSTEP", -1));
        assertTrue(screenText(Robolectric.buildActivity(ConfigurationWizardActivity.class, wizardIntent).setup().get()).contains("Welcome"));
    }

    @Test
    public void backOnAWizardRestartedAtTheDetailsStepShowsWelcome() {
        // A stored step of details makes the wizard open there; Back must still lead to Welcome
        // rather than closing the wizard.
        prefs().edit().putInt("WIZARDSTEP", WizardHandler.WizardStep.DETAILS_STEP.valueOf()).commit();
        AppHost.startService();
        tabs = AppHost.launch();
        ConfigurationWizardActivity screen = startedWizard();
        assertTrue(screenText(screen).contains("Account details"));
        screen.onBackPressed();
        AppHost.idle();
        assertTrue(screenText(screen).contains("Welcome"));
    }

    // ---- host part ---------------------------------------------------------------------------

    /** The wizard's static state is left as a fresh build has it, for the tests that follow. */
    @After
    public void restore() {
        ConfigurationWizardActivity.setCurrentWizardStep(WizardHandler.WizardStep.NOT_STARTED);
        ConfigurationWizardActivity.setCurrentWizardTestState(WizardHandler.WizardTestState.CONFIGURING);
        // Also clears the failed-call flag set by the test-call test, so it cannot change the done
        // step in later tests.
        AccountDoneFragment.m_bTestCallFailed = false;
    }

    /**
     * With no account stored, launching the app starts the wizard, which must open at Welcome.
     */
    private ConfigurationWizardActivity firstRunWizard() {
        // The wizard's step is static and outlives earlier tests in this JVM.
        ConfigurationWizardActivity.setCurrentWizardStep(WizardHandler.WizardStep.NOT_STARTED);
        ConfigurationWizardActivity.setCurrentWizardTestState(WizardHandler.WizardTestState.CONFIGURING);
        AppHost.startService();
        tabs = AppHost.launch();
        ConfigurationWizardActivity screen = startedWizard();
        assertTrue(screenText(screen).contains("Welcome"));
        return screen;
    }

    /**
     * Fills a number and an access code and continues twice, leaving the wizard on the done step
     * with the account saved.
     */
    private ConfigurationWizardActivity doneStep() {
        ConfigurationWizardActivity screen = firstRunWizard();
        click(screen.findViewById(R.id.continue_button));
        ((EditText) screen.findViewById(R.id.input_telephone_number)).setText("5550100");
        ((EditText) screen.findViewById(R.id.input_code)).setText("4321");
        click(screen.findViewById(R.id.continue_button));
        return screen;
    }

    /** The next ConfigurationWizardActivity the app started, created as Android would. */
    private ConfigurationWizardActivity startedWizard() {
        Intent started;
        do {
            started = started();
        } while (!ConfigurationWizardActivity.class.getName().equals(started.getComponent().getClassName()));
        wizardIntent = started;
        wizard = Robolectric.buildActivity(ConfigurationWizardActivity.class, started).setup();
        // Lets work the wizard posted during setup run before the caller inspects it.
        AppHost.idle();
        return wizard.get();
    }

    /** The call has ended and the app starts the wizard again on top of the one left. */
    private ConfigurationWizardActivity reopened() {
        AppHost.idle();
        // Pausing and stopping the old wizard stands in for the new one covering it.
        wizard.pause().stop();
        return startedWizard();
    }

    private void backToTabs(Activity finished) {
        ((ShadowActivity) Shadow.extract(tabs.get())).receiveResult(wizardIntent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        tabs.pause().resume();
        AppHost.idle();
    }

}
