/*
 * Drives the settings hub and its sub-screens under Robolectric as a user would: it taps
 * preference rows, types into edit dialogs and picks list entries, then checks what Csettings and
 * Cphone report. Most tests reach the hub through more(), which starts the service with an account
 * when none runs for this application and then shows the hub tab. Screens the app starts are built
 * by opened(), and open() builds one directly. Both keep the last controller in m_Last, so a test
 * can pause and stop that screen to run its leave-time code. The later tests cover the rules under
 * the screens: summaries, input checks, flag filtering, help addresses and ringtone URIs.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixsarix.uniphone.AppHost.app;
import static com.ixsarix.uniphone.AppHost.click;
import static com.ixsarix.uniphone.AppHost.idle;
import static com.ixsarix.uniphone.AppHost.screenText;
import static com.ixsarix.uniphone.AppHost.sipAccount;
import static com.ixsarix.uniphone.AppHost.started;
import static com.ixsarix.uniphone.AppHost.startService;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixsarix.uniphone.about.AboutActivity;
import com.ixsarix.uniphone.callalert.RingtoneUtillity;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.menu_more.MenuMoreActivity;
import com.ixsarix.uniphone.menu_more.MenuMoreDebugActivity;
import com.ixsarix.uniphone.menu_more.MenuMoreInfoActivity;
import com.ixsarix.uniphone.menu_more.MenuMoreRingtoneActivity;
import com.ixsarix.uniphone.menu_more.MenuMoreSettingsActivity;
import com.ixsarix.uniphone.menu_more.MenuMoreShareActivity;
import com.ixsarix.uniphone.stubs.EnginePeer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Settings and the "More" screens, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMoreTest {

    /**
     * Prefix of the app's raw-resource URIs; ringtone names are appended without a file extension,
     * as ringtoneUrisAndTheStoredChoice expects.
     */
    private static final String RAW = "android.resource://com.ixsarix.uniphone/raw/";
    /**
     * JUnit rule whose set method changes a build flag by name for the running test.
     */
    @Rule public final AppHost.Flags flags = new AppHost.Flags();
    /**
     * Default locale captured when the test instance is built, so restore() can put it back after
     * tests that change it.
     */
    private final Locale m_Locale = Locale.getDefault();
    /**
     * Tab activity from the last more() call; exitStopsTheServiceAndClosesTheScreens needs it to
     * pass the child's finish up.
     */
    private UniPhoneTabActivity m_Tabs;
    /**
     * Controller of the screen most recently built by open() or opened(); tests pause and stop it
     * to run that screen's leave-time code.
     */
    private ActivityController<? extends Activity> m_Last;

    @After
    public void restore() {
        // Locale.setDefault is JVM-wide, so without this a locale set by the help-address test
        // would change the text that later tests compare.
        Locale.setDefault(m_Locale);
    }

    /**
     * The service starts with no account, so the phone stays offline while the values are typed,
     * and it must register only once the settings screen is left.
     */
    @Test
    public void sipAccountEnteredInSettingsRegistersOnLeaving() {
        startService();
        // Turned off before the hub is built; with it off, the test expects the app_settings row
        // to open UserPreferencesActivity.
        flags.set("us_bUseConfigurationWizard", false);
        tap(more(), "app_settings");
        UserPreferencesActivity prefs = opened(UserPreferencesActivity.class);
        ListView sip = subScreen(prefs, "settings_sip_screen");
        enter(prefs, sip, "settings_sip_servers_proxy", "sip.provider.example");
        enter(prefs, sip, "settings_sip_credentials_user_name", "2002");
        enter(prefs, sip, "settings_sip_credentials_password", "pw");
        String shown = screenText(sip);
        // The expected text puts each row's title and summary on lines of their own; the password
        // is masked as six asterisks, while the proxy and user name appear in clear.
        assertTrue(shown, shown.contains("SIP proxy\nsip.provider.example\n") && shown.contains("User name\n2002\nPassword\n******\n"));
        assertEquals("2002", Csettings.getSipUserName());
        // The entered values are already stored, yet the phone must not register while the screen
        // is still open.
        assertFalse(Cphone.isVoipPhoneReady());
        // Pausing and stopping the settings screen triggers registration; idle() then runs the
        // queued work before the phone is checked.
        m_Last.pause().stop();
        idle();
        assertTrue(Cphone.isVoipPhoneReady());
    }

    /**
     * Picking entry 1 of the service-level list is expected to store level 2 and write the four
     * RSSI thresholds, read here in the order high, low, enable, disable.
     */
    @Test
    public void vccServiceLevelWritesTheRssiThresholds() {
        sipAccount("1001");
        startService();
        flags.set("us_bUseConfigurationWizard", false);
        MenuMoreActivity more = more();
        // The dual-mode and VCC flags are set after the hub exists and before the preferences
        // screen is built.
        flags.set("us_bDualModeEnabled", true);
        flags.set("us_bVccEnabled", true);
        tap(more, "app_settings");
        UserPreferencesActivity prefs = opened(UserPreferencesActivity.class);
        ListView vcc = subScreen(prefs, "settings_vcc_screen");
        // VCC is switched on in its own screen before the level is chosen.
        tap(vcc, "settings_vcc_vcc_use_settings");
        choose(vcc, "settings_vcc_vcc_service_level", 1);
        assertEquals("Proactive", prefs.findPreference("settings_vcc_vcc_service_level").getSummary());
        assertTrue(Csettings.isVccEnabled());
        assertEquals(2, Csettings.getVccServiceLevel());
        assertEquals("-76 -81 -77 -80", Csettings.getRssiHighLevel() + " " + Csettings.getRssiLowLevel() + " "
                + Csettings.getRssiEnableLevel() + " " + Csettings.getRssiDisableLevel());
    }

    @Test
    public void activateSwitchesVoipAtTheEngine() {
        MenuMoreActivity more = more();
        CheckBoxPreference activate = (CheckBoxPreference) more.findPreference("activate");
        // more() starts the service with account 1001, so both the checkbox and the phone are
        // expected to start on.
        assertTrue(activate.isChecked() && Cphone.isVoipPhoneReady());
        tap(more, "activate");
        // Unchecking must turn off the checkbox, the phone and the stored VoIP setting together;
        // if any one stays on, the assertion fails.
        assertFalse(activate.isChecked() || Cphone.isVoipPhoneReady() || Csettings.isVoipEnabled());
        tap(more, "activate");
        // Checking again expects the login setting to be enabled along with the checkbox and the
        // phone.
        assertTrue(activate.isChecked() && Cphone.isVoipPhoneReady() && Csettings.isVoipLoginEnabled());
    }

    @Test
    public void mobileDataCheckboxStoresThe3gSetting() {
        tap(more(), "settings_sip_advanced_allow_3g_sip");
        // One tap on the mobile-data row is expected to leave PPP off, so this row starts on in
        // this setup.
        assertFalse(Csettings.isPppEnabled());
    }

    @Test
    public void callInterceptSwitchIsStored() {
        // The intercept switch sits on the settings sub-menu, and one tap is expected to turn it
        // on.
        tap(more(), "settings_menu");
        tap(opened(MenuMoreSettingsActivity.class), "is_intercept_enabled");
        assertTrue(Csettings.isInterceptEnabled());
    }

    @Test
    public void chosenRingtonePlaysInPreviewAndForTheNextCall() throws InterruptedException {
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Robolectric's MediaPlayer needs media info for a source; playable() decides which
        // sources get a 1000 ms clip with no preparation delay, and all others get null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable(source) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created adds its shadow here, so the test can check each player's
        // source and state in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap(more(), "ringtone");
        MenuMoreRingtoneActivity ringtones = opened(MenuMoreRingtoneActivity.class);
        // Four rows in list order, with the phone default last; row 3 checked means no custom
        // ringtone is stored yet.
        assertEquals("Mallet\nPluck\nTheme\nPhone default ringtone\n", screenText(ringtones.getListView()));
        assertEquals(3, ringtones.getListView().getCheckedItemPosition());
        // Row 1 is Pluck, and its name is stored bare, without extension or URI prefix.
        tapRow(ringtones.getListView(), 1);
        assertEquals("pluck", Csettings.getCurrentRingtone());
        DataSource pluck = DataSource.toDataSource(app(), Uri.parse(RAW + "pluck"));
        // The first player created is the preview, and it must already be started on the pluck
        // resource.
        assertTrue(players.get(0).getDataSource().equals(pluck) && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // Leaving the picker and clearing the list makes index 0 below the incoming call's player.
        m_Last.pause().stop();
        players.clear();
        int call = EnginePeer.incomingCall("5551234");
        idle();
        assertTrue(players.get(0).getDataSource().equals(pluck));
        // The call's player may start on another thread, so its state is polled up to 50 times, 20
        // ms apart (about one second), before the final check.
        for (int i = 0; i < 50 && players.get(0).getState() != ShadowMediaPlayer.State.STARTED; i++) {
            Thread.sleep(20);
        }
        assertTrue(players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // Hanging up from the far end leaves no open call behind the test.
        EnginePeer.remoteHangup(call);
        idle();
    }

    @Test
    public void hubListsTheItemsOfThisBuild() {
        // Keys of the hub's top-level rows in order; with account 1001 and the flags left as they
        // are, nine rows show.
        assertEquals("activate settings_sip_advanced_allow_3g_sip account ringtone settings_menu share info debug exit ",
                keys(more()));
    }

    @Test
    public void exitStopsTheServiceAndClosesTheScreens() {
        MenuMoreActivity more = more();
        tap(more, "exit");
        // Exit must ask Android to stop UniPhoneService and must finish the hub.
        assertEquals(UniPhoneService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(more.isFinishing());
        // Android's Activity.finish hands an embedded activity's finish to its parent; Robolectric's does not.
        m_Tabs.finishFromChild(more);
        assertTrue(m_Tabs.isFinishing());
    }

    @Test
    public void inviteByMailSmsFacebookAndTwitter() {
        tap(more(), "share");
        MenuMoreShareActivity share = opened(MenuMoreShareActivity.class);
        // Every invitation text must end with this sentence, which names the stored home country.
        String text = "UniPhone to call cheaply from anywhere. It is available for Android and iPhone users in Estonia (Estonia).";
        tap(share, "email");
        // The mail intent arrives wrapped as the EXTRA_INTENT of the intent the app started.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(text));
        tap(share, "sms");
        Intent sms = started();
        // SMS uses an sms: URI with no recipient and carries the text in the sms_body extra.
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(text));
        tap(share, "facebook");
        assertEquals("http://m.facebook.com", started().getDataString());
        tap(share, "twitter");
        assertEquals("http://mobile.twitter.com", started().getDataString());
    }

    @Test
    public void helpPagesOnlineOrOfflineWithoutNetwork() {
        MenuMoreActivity more = more();
        // With Wi-Fi up, help loads the online page by URL.
        network(true);
        tap(more, "info");
        MenuMoreInfoActivity info = opened(MenuMoreInfoActivity.class);
        tap(info, "help");
        assertEquals("http://www.vendor.example/help", page(opened(HelpActivity.class)).getLastLoadedUrl());
        // With every network down, terms are expected as inline HTML that still links to the
        // online page.
        network(false);
        tap(info, "terms");
        // Offline pages go through loadDataWithBaseURL, so the test reads the data that was
        // passed, not a URL.
        String page = page(opened(HelpActivity.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("apply when you use the service in your home country.")
                && page.contains("<a href=\"http://www.vendor.example/terms\">www.vendor.example</a>"));
    }

    @Test
    public void aboutShowsNameVersionAndBuildDate() {
        tap(more(), "info");
        tap(opened(MenuMoreInfoActivity.class), "about");
        AboutActivity about = opened(AboutActivity.class);
        // Title, version and build date are expected as three separate lines.
        assertEquals("UniPhone\nVersion 1.0.0\nBuilt 2026-12-16\n", screenText(about));
    }

    @Test
    public void debugDumpsTheSettingsToAFile() throws Exception {
        // External storage must be mounted for the dump to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(more(), "debug");
        tap(opened(MenuMoreDebugActivity.class), "dump_settings");
        // The dump must go to the app's own external files folder and leave the shared folder
        // unused.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "UniPhone").exists());  // not in the shared folder
        File[] dumps = new File(app().getExternalFilesDir(null), "UniPhone").listFiles();
        // A single tap is expected to write exactly one dump file.
        assertEquals(1, dumps.length);
        // Each setting is written as key, colon, tab and value on a line of its own; here the
        // account name stored by more() is checked.
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("\nsettings_sip_credentials_user_name:\t1001\n"));
    }

    @Test
    public void debugSetsTheHomeCountryAndChecksTheLocationAgain() {
        flags.set("us_bUseInHomeCountry", true);
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MenuMoreActivity more = more();
        // With the home-country flag on, the row title names the stored home country, Estonia at
        // this point.
        assertEquals("Use in Estonia", more.findPreference("settings_sip_advanced_use_in_home_country").getTitle());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        // A network fix with the current time is fed in before the debug screen opens.
        shadowOf(locations).simulateLocation(fix);
        tap(more, "debug");
        MenuMoreDebugActivity debug = opened(MenuMoreDebugActivity.class);
        tap(debug, "settings_sip_advanced_home_country");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.set_homecountry)).setText("SE");
        // Confirming the dialog stores the typed code as the new home country.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("SE", Csettings.getHomeCountry());
        // Pausing and resuming the debug screen makes it check the location again; with the new
        // country it is expected to show UNKNOWN.
        m_Last.pause().resume();
        assertEquals("UNKNOWN", debug.findPreference("current_location").getSummary());
    }

    @Test
    public void debugDisallowsMobileData() {
        MenuMoreActivity more = more();
        // Customization 3 is set before the debug screen opens; one tap on allow_on_radio must
        // then turn off both radio use and PPP.
        flags.set("us_nCustomization", 3);
        tap(more, "debug");
        tap(opened(MenuMoreDebugActivity.class), "allow_on_radio");
        assertFalse(Csettings.isAllowOnRadio() || Csettings.isPppEnabled());
    }

    @Test
    public void infoButtonOfAMenuCheckboxExplainsIt() {
        ListView list = more().getListView();
        // Row 1 of the hub is the mobile-data checkbox; its view is built from the adapter and its
        // info button clicked directly.
        list.getAdapter().getView(1, null, list).findViewById(R.id.info_button).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Use mobile data", shadowOf(info).getTitle());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("When this is on, UniPhone also uses mobile data."));
    }

    // The rules those screens rest on.

    @Test
    public void preferenceSummariesFollowTheStoredValuesAndListOrders() {
        startService();
        // With G.729 turned off, the codec list is expected to offer eight entries.
        flags.set("us_bUseG729", false);
        UserPreferencesActivity prefs = open(UserPreferencesActivity.class, new Intent());
        ListView sip = subScreen(prefs, "settings_sip_screen");
        // The DTMF summary starts at the out-of-band mode; choosing entry 1 must store mode 0 and
        // change the summary to In band.
        assertEquals("Out of band (RFC 2833)", prefs.findPreference("settings_sip_advanced_dtmf_mode").getSummary());
        choose(sip, "settings_sip_advanced_dtmf_mode", 1);
        assertEquals("0", Csettings.getDtmfMode() + "");
        assertEquals("In band", prefs.findPreference("settings_sip_advanced_dtmf_mode").getSummary());
        // A value containing letters is refused with a toast, and the timeout is stored and
        // summarized only once a whole number is entered.
        enter(prefs, sip, "settings_sip_advanced_sip_timeout", "12a");
        assertEquals("Only numbers are allowed.", ShadowToast.getTextOfLatestToast());
        enter(prefs, sip, "settings_sip_advanced_sip_timeout", "120");
        assertEquals(120, Csettings.getSipRegistrationTimeout());
        assertEquals("120", prefs.findPreference("settings_sip_advanced_sip_timeout").getSummary());
        assertEquals(8, ((ListPreference) prefs.findPreference("settings_sip_advanced_audio_codec")).getEntries().length);
    }

    @Test
    public void aTimeoutTooLongForAnIntIsRefusedWithTheToast() {
        startService();
        UserPreferencesActivity prefs = open(UserPreferencesActivity.class, new Intent());
        ListView sip = subScreen(prefs, "settings_sip_screen");
        enter(prefs, sip, "settings_sip_advanced_sip_timeout", "120");
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it gets the same toast,
        // and the earlier 120 must remain stored.
        enter(prefs, sip, "settings_sip_advanced_sip_timeout", "99999999999");
        assertEquals("Only numbers are allowed.", ShadowToast.getTextOfLatestToast());
        assertEquals(120, Csettings.getSipRegistrationTimeout());
    }

    @Test
    public void hubFiltersItsItemsByTheBuildFlags() {
        sipAccount("1001");
        startService();
        flags.set("us_bIsCallingWithoutRegistrationEnabled", true);
        flags.set("us_bUseConfigurationWizard", false);
        flags.set("us_bExitEnabled", false);
        flags.set("us_bInviteFriendsEnabled", false);
        flags.set("us_bIsDebugMenu", false);
        flags.set("us_bIsDebugBuild", false);
        flags.set("us_bCallInterceptEnabled", false);
        // Radio use is a stored setting, not a flag; with it and these flags off, only four rows
        // are expected, activate and the mobile-data row among those dropped.
        Csettings.setAllowOnRadio(false);
        assertEquals("incoming_calls app_settings ringtone info ", keys(open(MenuMoreActivity.class, new Intent())));
    }

    @Test
    public void helpAddressAndLanguageFollowTheCustomizationAndHomeCountry() {
        startService();
        network(true);
        // Without customization the FAQ points at the default online address.
        assertEquals("http://www.vendor.example/faq", faqUrl());
        flags.set("us_nCustomization", 3);
        Csettings.setHomeCountry("LV");
        Locale.setDefault(new Locale("lv"));
        // Customization 3 with home country LV and a Latvian locale gives the Latvian page path
        // ending in lv.
        assertEquals("http://www.carrier-lv.example/redirect/carrierphone/faq/lv", faqUrl());
        Locale.setDefault(new Locale("et"));
        // Under the same customization, an Estonian locale falls back to the English page.
        assertEquals("http://www.carrier-lv.example/redirect/carrierphone/faq/en", faqUrl());
        flags.set("us_nCustomization", 2);
        Locale.setDefault(new Locale("sv"));
        // Customization 2 with a Swedish locale switches to the other carrier's intl path ending
        // in sv.
        assertEquals("http://www.carrier-se.example/redirect/intl/faq/sv", faqUrl());
    }

    @Test
    public void ringtoneUrisAndTheStoredChoice() {
        startService();
        // A bare file name and a full raw URI both become the raw URI without extension, while an
        // empty name stays empty.
        assertEquals(RAW + "pluck", RingtoneUtillity.createRingtoneUri(app(), "pluck.ogg"));
        assertEquals(RAW + "theme", RingtoneUtillity.createRingtoneUri(app(), RAW + "theme.ogg"));
        assertEquals("", RingtoneUtillity.createRingtoneUri(app(), ""));
        Csettings.setCurrentRingtone(RAW + "theme");
        // A stored full URI for theme marks row 2, Theme, as checked.
        assertEquals(2, open(MenuMoreRingtoneActivity.class, new Intent()).getListView().getCheckedItemPosition());
    }

    /** Starts the service with an account, launches the app and shows the More tab. */
    private MenuMoreActivity more() {
        // The service is started again when none is ready or when it belongs to an earlier test's
        // application, since Robolectric gives each test a new application.
        if (!UniPhoneService.isReady() || UniPhoneService.getInstance().getApplication() != app()) {
            sipAccount("1001");
            startService();
        }
        m_Tabs = AppHost.launch().get();
        // Tab 3 holds the hub; idle() lets its activity be created before it is read back as the
        // current one.
        m_Tabs.getTabHost().setCurrentTab(3);
        idle();
        return (MenuMoreActivity) m_Tabs.getLocalActivityManager().getCurrentActivity();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass points the given intent at the activity and keeps its extras, which faqUrl
        // relies on; setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup();
        m_Last = controller;
        idle();
        return controller.get();
    }

    /** Builds the screen the app has just started, as Android would. */
    private <T extends Activity> T opened(Class<T> type) {
        ActivityController<T> controller = AppHost.opened(type);
        m_Last = controller;
        return controller.get();
    }

    private static void tap(ListActivity screen, String key) {
        tap(screen.getListView(), key);
    }

    /** Taps the row of the preference with this key. */
    private static void tap(ListView list, String key) {
        // Rows are searched in adapter order and non-preference rows are skipped; the first row
        // whose key matches is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void tapRow(ListView list, int row) {
        // The clicked row's view is built from the adapter on demand, and idle() runs whatever the
        // click posted.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
    }

    /** Opens a nested preference screen and returns its list. */
    private static ListView subScreen(PreferenceActivity screen, String key) {
        tap(screen, key);
        // A nested PreferenceScreen opens as a dialog, and its list is found under
        // android.R.id.list.
        return (ListView) ((PreferenceScreen) screen.findPreference(key)).getDialog().findViewById(android.R.id.list);
    }

    /** Taps a text preference, types the value into its dialog and presses OK. */
    private static void enter(PreferenceActivity screen, ListView list, String key, String value) {
        tap(list, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(value);
        // The text goes into the preference's own EditText, and pressing OK on the latest dialog
        // commits it as the user would.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps a list preference and picks an entry of its dialog. */
    private static void choose(ListView list, String key, int entry) {
        tap(list, key);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The entry position is passed as the item id as well.
        entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
        idle();
    }

    private static String keys(PreferenceActivity screen) {
        StringBuilder keys = new StringBuilder();
        // Only direct children of the root screen are listed, so rows inside nested screens are
        // not counted.
        PreferenceScreen root = (PreferenceScreen) screen.findPreference("root");
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            keys.append(root.getPreference(i).getKey()).append(' ');
        }
        return keys.toString();
    }

    private String faqUrl() {
        // The page to show is passed as the FAQ code in the internalwebpage extra.
        Intent faq = new Intent().putExtra("internalwebpage", HelpActivity.InternalWebPage.FAQ.getCode());
        return page(open(HelpActivity.class, faq)).getLastLoadedUrl();
    }

    private static ShadowWebView page(HelpActivity help) {
        return shadowOf((WebView) help.findViewById(R.id.webview));
    }

    /** Wi-Fi connected or every network down. */
    private static void network(boolean wifi) {
        for (NetworkInfo info : app().getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            // With true, only Wi-Fi entries are marked connected; with false, every entry is
            // marked disconnected.
            shadowOf(info).setConnectionStatus(wifi && info.getType() == ConnectivityManager.TYPE_WIFI);
        }
    }

    /** What the device can play: its default ringtone and the app's raw resources. */
    private static boolean playable(DataSource source) {
        // The device default ringtone always counts as playable.
        if (source.equals(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI))) {
            return true;
        }
        for (String ringtone : app().getResources().getStringArray(R.array.custom_ringtones)) {
            // Each custom_ringtones entry starts with a resource name, which is the text before
            // its first comma.
            String name = ringtone.split(",")[0];
            // getIdentifier returns 0 for a name with no raw resource, so such entries never
            // match.
            if (app().getResources().getIdentifier(name, "raw", "com.ixsarix.uniphone") != 0 && source.equals(
                    DataSource.toDataSource(app(), Uri.parse(RAW + name)))) {
                return true;
            }
        }
        return false;
    }
}
