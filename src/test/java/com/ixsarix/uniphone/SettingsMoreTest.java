package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ixsarix.uniphone.AppHost.app;
import static com.ixsarix.uniphone.AppHost.idle;
import static com.ixsarix.uniphone.AppHost.screenText;
import static com.ixsarix.uniphone.AppHost.sipAccount;
import static com.ixsarix.uniphone.AppHost.startService;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import android.provider.ContactsContract;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Settings (jobs 65-70) and the "More" screens (jobs 71-79), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMoreTest {

    private static final String RAW = "android.resource://com.ixsarix.uniphone/raw/";
    private final Map<String, Object> m_Flags = new HashMap<>();
    private final Locale m_Locale = Locale.getDefault();
    private UniPhoneTabActivity m_Tabs;
    private ActivityController<? extends Activity> m_Last;

    @After
    public void restore() {
        for (Map.Entry<String, Object> flag : m_Flags.entrySet()) {
            ReflectionHelpers.setStaticField(FeatureManager.class, flag.getKey(), flag.getValue());
        }
        Locale.setDefault(m_Locale);
    }

    @Test
    public void sipAccountEnteredInSettingsRegistersOnLeaving() {
        startService();
        flag("us_bUseConfigurationWizard", false);
        tap(more(), "app_settings");
        UserPreferencesActivity prefs = opened(UserPreferencesActivity.class);
        ListView sip = subScreen(prefs, "settings_sip_screen");
        enter(prefs, sip, "settings_sip_servers_proxy", "sip.provider.example");
        enter(prefs, sip, "settings_sip_credentials_user_name", "2002");
        enter(prefs, sip, "settings_sip_credentials_password", "pw");
        String shown = screenText(sip);
        assertTrue(shown, shown.contains("SIP proxy\nsip.provider.example\n") && shown.contains("User name\n2002\nPassword\n******\n"));
        assertEquals("2002", Csettings.getSipUserName());
        assertFalse(Cphone.isVoipPhoneReady());
        m_Last.pause().stop();
        idle();
        assertTrue(Cphone.isVoipPhoneReady());
    }

    @Test
    public void vccServiceLevelWritesTheRssiThresholds() {
        sipAccount("1001");
        startService();
        flag("us_bUseConfigurationWizard", false);
        MenuMoreActivity more = more();
        flag("us_bDualModeEnabled", true);
        flag("us_bVccEnabled", true);
        tap(more, "app_settings");
        UserPreferencesActivity prefs = opened(UserPreferencesActivity.class);
        ListView vcc = subScreen(prefs, "settings_vcc_screen");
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
        assertTrue(activate.isChecked() && Cphone.isVoipPhoneReady());
        tap(more, "activate");
        assertFalse(activate.isChecked() || Cphone.isVoipPhoneReady() || Csettings.isVoipEnabled());
        tap(more, "activate");
        assertTrue(activate.isChecked() && Cphone.isVoipPhoneReady() && Csettings.isVoipLoginEnabled());
    }

    @Test
    public void mobileDataCheckboxStoresThe3gSetting() {
        tap(more(), "settings_sip_advanced_allow_3g_sip");
        assertFalse(Csettings.isPppEnabled());
    }

    @Test
    public void callInterceptSwitchIsStored() {
        telephony();
        tap(more(), "settings_menu");
        tap(opened(MenuMoreSettingsActivity.class), "is_intercept_enabled");
        assertTrue(Csettings.isInterceptEnabled());
    }

    @Test
    public void chosenRingtonePlaysInPreviewAndForTheNextCall() throws InterruptedException {
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable(source) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tap(more(), "ringtone");
        MenuMoreRingtoneActivity ringtones = opened(MenuMoreRingtoneActivity.class);
        assertEquals("Mallet\nPluck\nTheme\nPhone default ringtone\n", screenText(ringtones.getListView()));
        assertEquals(3, ringtones.getListView().getCheckedItemPosition());
        tapRow(ringtones.getListView(), 1);
        assertEquals("pluck", Csettings.getCurrentRingtone());
        DataSource pluck = DataSource.toDataSource(app(), Uri.parse(RAW + "pluck"));
        assertTrue(players.get(0).getDataSource().equals(pluck) && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        m_Last.pause().stop();
        players.clear();
        int call = EnginePeer.incomingCall("5551234");
        idle();
        assertTrue(players.get(0).getDataSource().equals(pluck));
        for (int i = 0; i < 50 && players.get(0).getState() != ShadowMediaPlayer.State.STARTED; i++) {
            Thread.sleep(20);
        }
        assertTrue(players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        EnginePeer.remoteHangup(call);
        idle();
    }

    @Test
    public void hubListsTheItemsOfThisBuild() {
        telephony();
        assertEquals("activate settings_sip_advanced_allow_3g_sip account ringtone settings_menu share info debug exit ",
                keys(more()));
    }

    @Test
    public void exitStopsTheServiceAndClosesTheScreens() {
        MenuMoreActivity more = more();
        tap(more, "exit");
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
        String text = "UniPhone to call cheaply from anywhere. It is available for Android and iPhone users in Estonia (Estonia).";
        tap(share, "email");
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(text));
        tap(share, "sms");
        Intent sms = started();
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
        network(true);
        tap(more, "info");
        MenuMoreInfoActivity info = opened(MenuMoreInfoActivity.class);
        tap(info, "help");
        assertEquals("http://www.vendor.example/help", page(opened(HelpActivity.class)).getLastLoadedUrl());
        network(false);
        tap(info, "terms");
        String page = page(opened(HelpActivity.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("apply when you use the service in your home country.")
                && page.contains("<a href=\"http://www.vendor.example/terms\">www.vendor.example</a>"));
    }

    @Test
    public void aboutShowsNameVersionAndBuildDate() {
        tap(more(), "info");
        tap(opened(MenuMoreInfoActivity.class), "about");
        AboutActivity about = opened(AboutActivity.class);
        assertEquals("UniPhone\nVersion 1.0.0\nBuilt 2026-12-16\n", screenText(about.getWindow().getDecorView()));
    }

    @Test
    public void debugDumpsTheSettingsToAFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(more(), "debug");
        tap(opened(MenuMoreDebugActivity.class), "dump_settings");
        File[] dumps = new File(Environment.getExternalStorageDirectory(), "UniPhone").listFiles();
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("\nsettings_sip_credentials_user_name:\t1001\n"));
    }

    @Test
    public void debugSetsTheHomeCountryAndChecksTheLocationAgain() {
        FeatureManager.initialize(app());
        flag("us_bUseInHomeCountry", true);
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MenuMoreActivity more = more();
        assertEquals("Use in Estonia", more.findPreference("settings_sip_advanced_use_in_home_country").getTitle());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        tap(more, "debug");
        MenuMoreDebugActivity debug = opened(MenuMoreDebugActivity.class);
        tap(debug, "settings_sip_advanced_home_country");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.set_homecountry)).setText("SE");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("SE", Csettings.getHomeCountry());
        m_Last.pause().resume();
        assertEquals("UNKNOWN", debug.findPreference("current_location").getSummary());
    }

    @Test
    public void debugDisallowsMobileData() {
        MenuMoreActivity more = more();
        flag("us_nCustomization", 3);
        tap(more, "debug");
        tap(opened(MenuMoreDebugActivity.class), "allow_on_radio");
        assertFalse(Csettings.isAllowOnRadio() || Csettings.isPppEnabled());
    }

    @Test
    public void infoButtonOfAMenuCheckboxExplainsIt() {
        ListView list = more().getListView();
        list.getAdapter().getView(1, null, list).findViewById(R.id.info_button).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Use mobile data", shadowOf(info).getTitle());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("When this is on, UniPhone also uses mobile data."));
    }

    // The rules those jobs rest on.

    @Test
    public void preferenceSummariesFollowTheStoredValuesAndListOrders() {
        startService();
        flag("us_bUseG729", false);
        UserPreferencesActivity prefs = open(UserPreferencesActivity.class, new Intent());
        ListView sip = subScreen(prefs, "settings_sip_screen");
        assertEquals("Out of band (RFC 2833)", prefs.findPreference("settings_sip_advanced_dtmf_mode").getSummary());
        choose(sip, "settings_sip_advanced_dtmf_mode", 1);
        assertEquals("0", Csettings.getDtmfMode() + "");
        assertEquals("In band", prefs.findPreference("settings_sip_advanced_dtmf_mode").getSummary());
        enter(prefs, sip, "settings_sip_advanced_sip_timeout", "12a");
        assertEquals("Only numbers are allowed.", ShadowToast.getTextOfLatestToast());
        enter(prefs, sip, "settings_sip_advanced_sip_timeout", "120");
        assertEquals(120, Csettings.getSipRegistrationTimeout());
        assertEquals("120", prefs.findPreference("settings_sip_advanced_sip_timeout").getSummary());
        assertEquals(8, ((ListPreference) prefs.findPreference("settings_sip_advanced_audio_codec")).getEntries().length);
    }

    @Test
    public void hubFiltersItsItemsByTheBuildFlags() {
        sipAccount("1001");
        startService();
        flag("us_bIsCallingWithoutRegistrationEnabled", true);
        flag("us_bUseConfigurationWizard", false);
        flag("us_bExitEnabled", false);
        flag("us_bInviteFriendsEnabled", false);
        flag("us_bIsDebugMenu", false);
        flag("us_bIsDebugBuild", false);
        flag("us_bCallInterceptEnabled", false);
        Csettings.setAllowOnRadio(false);
        assertEquals("incoming_calls app_settings ringtone info ", keys(open(MenuMoreActivity.class, new Intent())));
    }

    @Test
    public void helpAddressAndLanguageFollowTheCustomizationAndHomeCountry() {
        startService();
        network(true);
        assertEquals("http://www.vendor.example/faq", faqUrl());
        flag("us_nCustomization", 3);
        Csettings.setHomeCountry("LV");
        Locale.setDefault(new Locale("lv"));
        assertEquals("http://www.carrier-lv.example/redirect/carrierphone/faq/lv", faqUrl());
        Locale.setDefault(new Locale("et"));
        assertEquals("http://www.carrier-lv.example/redirect/carrierphone/faq/en", faqUrl());
        flag("us_nCustomization", 2);
        Locale.setDefault(new Locale("sv"));
        assertEquals("http://www.carrier-se.example/redirect/intl/faq/sv", faqUrl());
    }

    @Test
    public void ringtoneUrisAndTheStoredChoice() {
        startService();
        assertEquals(RAW + "pluck", RingtoneUtillity.createRingtoneUri(app(), "pluck.ogg"));
        assertEquals(RAW + "theme", RingtoneUtillity.createRingtoneUri(app(), RAW + "theme.ogg"));
        assertEquals("", RingtoneUtillity.createRingtoneUri(app(), ""));
        Csettings.setCurrentRingtone(RAW + "theme");
        assertEquals(2, open(MenuMoreRingtoneActivity.class, new Intent()).getListView().getCheckedItemPosition());
    }

    /** Starts the service with an account, launches the app and shows the More tab. */
    private MenuMoreActivity more() {
        if (!UniPhoneService.isReady() || UniPhoneService.getInstance().getApplication() != app()) {
            sipAccount("1001");
            startService();
        }
        m_Tabs = AppHost.launch().get();
        m_Tabs.getTabHost().setCurrentTab(3);
        idle();
        return (MenuMoreActivity) m_Tabs.getLocalActivityManager().getCurrentActivity();
    }

    /** Sets a FeatureManager field for this test only. */
    private void flag(String field, Object value) {
        m_Flags.putIfAbsent(field, ReflectionHelpers.getStaticField(FeatureManager.class, field));
        ReflectionHelpers.setStaticField(FeatureManager.class, field, value);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup();
        m_Last = controller;
        idle();
        return controller.get();
    }

    /** Builds the screen the app has just started, as Android would. */
    private <T extends Activity> T opened(Class<T> type) {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void tap(ListActivity screen, String key) {
        tap(screen.getListView(), key);
    }

    /** Taps the row of the preference with this key. */
    private static void tap(ListView list, String key) {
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
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
    }

    /** Opens a nested preference screen and returns its list. */
    private static ListView subScreen(PreferenceActivity screen, String key) {
        tap(screen, key);
        return (ListView) ((PreferenceScreen) screen.findPreference(key)).getDialog().findViewById(android.R.id.list);
    }

    /** Taps a text preference, types the value into its dialog and presses OK. */
    private static void enter(PreferenceActivity screen, ListView list, String key, String value) {
        tap(list, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a list preference and picks an entry of its dialog. */
    private static void choose(ListView list, String key, int entry) {
        tap(list, key);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
        idle();
    }

    private static String keys(PreferenceActivity screen) {
        StringBuilder keys = new StringBuilder();
        PreferenceScreen root = (PreferenceScreen) screen.findPreference("root");
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            keys.append(root.getPreference(i).getKey()).append(' ');
        }
        return keys.toString();
    }

    private String faqUrl() {
        Intent faq = new Intent().putExtra("internalwebpage", HelpActivity.InternalWebPage.FAQ.getCode());
        return page(open(HelpActivity.class, faq)).getLastLoadedUrl();
    }

    private static ShadowWebView page(HelpActivity help) {
        return shadowOf((WebView) help.findViewById(R.id.webview));
    }

    /** The device is a phone. */
    private static void telephony() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** Wi-Fi connected or every network down, with the type names Android reports. */
    private static void network(boolean wifi) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            boolean up = wifi && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(connectivity).setNetworkInfo(type, info);
        }
    }

    /** What the device can play: its default ringtone and the app's raw resources. */
    private static boolean playable(DataSource source) {
        if (source.equals(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI))) {
            return true;
        }
        for (String ringtone : app().getResources().getStringArray(R.array.custom_ringtones)) {
            String name = ringtone.split(",")[0];
            if (app().getResources().getIdentifier(name, "raw", "com.ixsarix.uniphone") != 0 && source.equals(
                    DataSource.toDataSource(app(), Uri.parse(RAW + name)))) {
                return true;
            }
        }
        return false;
    }

    /** The device's contacts provider, with no contacts. */
    public static class NoContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return new MatrixCursor(columns == null ? new String[] {"_id"} : columns);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
