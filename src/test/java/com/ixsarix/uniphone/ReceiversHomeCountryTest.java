/*
 * Tests the home-country rule: with it in force, login and calls are refused while the phone is in
 * the home country. The Flags rule turns it on, the home country is set to "SE" and Wi-Fi is
 * reported as connected before each test. One test follows a location fix that the geocoder places
 * abroad, which lifts the refusal and readies the phone. Two more cover the start dialog that
 * explains the option and the prompt shown when network location is off.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.stubs.EnginePeer;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** use_in_home_country is off in this build: these tests turn it on for their own run. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversHomeCountryTest {
    /**
     * The rule lets homeCountrySweden switch on a build flag for each test's run.
     */
    @Rule public final AppHost.Flags flags = new AppHost.Flags();

    @Before
    public void homeCountrySweden() {
        flags.set("us_bUseInHomeCountry", true);
        AppHost.sipAccount("1001");
        // No country chosen in the provisioning wizard yet: the messages name the list's first.
        AppHost.prefs().edit().putString("settings_sip_advanced_home_country", "SE").commit();
        // A connected Wi-Fi network is part of the state the home-country status is worked out
        // from.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static LocationManager locations() {
        return (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void mayRegisterAndCallOnlyAbroad() {
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost.startService();
        UniPhoneTabActivity activity = AppHost.launch().get();
        // finally disconnects this Wi-Fi again so the state does not carry into other tests.
        ReceiversTest.wifi(NetworkInfo.State.CONNECTED, "HomeNet");
        try {
            assertFalse(AppHost.prefs().getBoolean("settings_sip_advanced_allowed_to_login", true));
            // row 57 = 3G SIP on (this build's default), login on, network, home-country use off, at home
            assertEquals(57, AppHost.prefs().getInt("key_home_country_status", -1));
            assertFalse(Cphone.isVoipPhoneReady());
            Cphone.dialCall(activity, "5550100", "", "", false);
            AppHost.idle();
            AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("You are in Estonia. Turn on use in home country to call with UniPhone in Estonia.",
                    ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
            assertEquals(0, EnginePeer.callState(1));

            // One minute of idling runs a location poll. No fix exists yet, so the status must
            // stay unchanged.
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);             // a poll that still finds no fix
            // The geocoding service places the next network fix in Germany (Robolectric keeps the answer per Geocoder).
            Object tracker = ReflectionHelpers.getField(UniPhoneService.getInstance().getHomeCountryHandler(), "m_LocationTracker");
            Address berlin = new Address(Locale.GERMANY);
            berlin.setCountryCode("DE");
            shadowOf((Geocoder) ReflectionHelpers.getField(tracker, "m_geocoder"))
                    .setFromLocation(Collections.singletonList(berlin));
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(52.52);
            fix.setLongitude(13.40);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations()).simulateLocation(fix);
            // The next poll reads the simulated fix, which the geocoder places in Germany. The
            // status becomes 56, login is allowed and the phone becomes ready.
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);             // the next location poll
            assertEquals(56, AppHost.prefs().getInt("key_home_country_status", -1));
            assertTrue(AppHost.prefs().getBoolean("settings_sip_advanced_allowed_to_login", false));
            assertTrue(Cphone.isVoipPhoneReady());
            // The test call number is refused only without a network.
            ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With both Wi-Fi and mobile info removed there is no network, so even the test call
            // number is refused.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            Cphone.dialCall(activity, AppHost.app().getString(R.string.voip_test_call_number), "", "", false);
            AppHost.idle();
            assertEquals("UniPhone cannot make the call right now.",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            ReceiversTest.wifi(NetworkInfo.State.DISCONNECTED, "");
        }
    }

    @Test
    public void startInformsOfUseInTheHomeCountryWhileItIsOff() {
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost.startService();
        // The dialog is requested directly on the launched activity and must be showing with this
        // message.
        AppHost.launch().get().showStartInformUseInHomeCountry();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("When this is on, UniPhone is also used when you are in Estonia.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void locationProviderOffAsksOnceToTurnItOn() {
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppHost.startService();
        ActivityController<UniPhoneTabActivity> tabs = AppHost.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn on network location so that the app can tell whether you are in Estonia.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system's location source settings.
        AppHost.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", AppHost.started().getAction());

        // Coming back after that does not show the prompt again.
        tabs.pause().resume();
        AppHost.idle();
        assertFalse(dialog.isShowing());

        // Setting both preferences to true makes the next resume show the same dialog again. Its
        // negative button then turns use in the home country off.
        AppHost.prefs().edit().putBoolean("settings_sip_advanced_use_in_home_country", true)
                .putBoolean("settings_sip_advanced_network_provider_not_enabled_dialog", true).commit();
        tabs.pause().resume();
        AppHost.idle();
        assertTrue(dialog.isShowing());
        AppHost.click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(AppHost.prefs().getBoolean("settings_sip_advanced_use_in_home_country", true));
    }
}
