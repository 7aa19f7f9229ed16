package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.jni.CcallInfoManager;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.phone.ActiveView;
import com.ixsarix.uniphone.phone.IdleView;
import com.ixsarix.uniphone.phone.IncomingMultiView;
import com.ixsarix.uniphone.phone.IncomingView;
import com.ixsarix.uniphone.phone.MultiView;
import com.ixsarix.uniphone.phone.OnHoldView;
import com.ixsarix.uniphone.phone.PhoneViewActivity;
import com.ixsarix.uniphone.phone.TransferView;
import com.ixsarix.uniphone.stubs.EnginePeer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    private UniPhoneTabActivity m_Tabs;
    private PhoneViewActivity m_Phone;
    private final List<MediaPlayer> m_Players = new ArrayList<>();

    // ---- jobs --------------------------------------------------------------------------------

    @Test
    public void incomingCallRingsAndIsAnsweredWithTheSlider() {
        start();
        int call = ring("5551234");
        assertTrue(screen() instanceof IncomingView);
        assertTrue(text(), text().contains("Incoming call\n5551234"));
        waitFor(this::ringtonePlays);
        View slider = slider();
        drag(slider, 20, slider.getWidth() / 2);              // let go half-way: still ringing
        assertEquals(5, EnginePeer.callState(call));
        drag(slider, 20, slider.getWidth() - 10);             // green onto red
        assertEquals(3, EnginePeer.callState(call));
        assertTrue(screen() instanceof ActiveView);
        waitFor(() -> !ringtonePlays());
        click(R.id.button_end_call);
        assertEquals(0, EnginePeer.callState(call));
        assertEquals(0, loggedCallType("5551234"));
    }

    @Test
    public void incomingCallIsRejectedWithTheSlider() {
        start();
        int call = ring("5551235");
        View slider = slider();
        drag(slider, slider.getWidth() - 20, 10);             // red onto green
        assertEquals(0, EnginePeer.callState(call));
        assertTrue(screen() instanceof IdleView);
    }

    @Test
    public void unansweredCallIsCountedAndLoggedAsMissed() {
        start();
        int call = ring("5551236");
        EnginePeer.remoteHangup(call);
        AppHost.idle();
        assertTrue(screen() instanceof IdleView);
        assertEquals(1, CcallInfoManager.getNrOfMissedCalls());
        assertEquals(1, loggedCallType("5551236"));
        assertNotNull(shadowOf(AppHost.app().getSystemService(android.app.NotificationManager.class)).getNotification(4));
    }

    @Test
    public void vibratesInVibrateModeAndAVolumeKeySilencesIt() {
        start();
        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        int call = ring("5551237");
        Vibrator vibrator = AppHost.app().getSystemService(Vibrator.class);
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertFalse(ringtonePlays());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor(() -> shadowOf(vibrator).isCancelled());
        key(KeyEvent.KEYCODE_BACK);                           // swallowed: the call still waits
        assertTrue(screen() instanceof IncomingView);
        assertEquals(5, EnginePeer.callState(call));
    }

    @Test
    public void secondCallHoldsTheFirstAndIsAnswered() {
        start();
        int first = answered("5550001");
        int second = ring("5550002");
        assertTrue(screen() instanceof IncomingMultiView);
        assertTrue(text(), text().contains("5550002"));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.release_answer_button).getVisibility());
        click(R.id.hold_answer_button);
        assertEquals(4, EnginePeer.callState(first));
        assertEquals(3, EnginePeer.callState(second));
        assertTrue(screen() instanceof MultiView);
    }

    @Test
    public void inCallButtonsKeysAndTimer() {
        start();
        int call = answered("5550011");
        click(R.id.button_mute_toggle);
        assertTrue(Cphone.isMicMuted());
        click(R.id.button_speaker_toggle);
        assertTrue(Cphone.isLoudSpeakerOn());
        int volume = audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, AppHost.app().getSharedPreferences(
                "com.ixsarix.uniphone_preferences", Context.MODE_PRIVATE).getInt("voip_volume", -1));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5500));
        assertTrue(text(), text().contains("00:05"));
        click(R.id.button_dialpad_toggle);
        click(R.id.button_1);
        click(R.id.button_hash);
        assertEquals("1#", EnginePeer.dtmfReceived(call));
        click(R.id.button_pause_toggle);
        assertEquals(4, EnginePeer.callState(call));
        assertTrue(screen() instanceof OnHoldView);
        click(R.id.button_pause_toggle);
        assertEquals(3, EnginePeer.callState(call));
        click(R.id.button_end_call);
        assertEquals(0, EnginePeer.callState(call));
    }

    @Test
    public void qualityIndicatorFollowsRtcpAndBeepsOnADrop() {
        start();
        int call = answered("5550021");
        EnginePeer.rtcpStats(call, 10000, 100, 0, 10000, 100, 0);
        AppHost.idle();
        assertTrue(text(), text().contains(str(R.string.quality_indicator_high)));
        for (int i = 0; i < 4; i++) {
            EnginePeer.rtcpStats(call, 10000, 90, 10, 10000, 100, 0);   // 10 % lost
        }
        AppHost.idle();
        assertTrue(text(), text().contains(str(R.string.quality_indicator_low)));
        assertEquals(1, EnginePeer.notificationSounds(call));
    }

    @Test
    public void handoverItemsFollowTheEngine() {
        start();
        answered("5550031");
        assertFalse(menuItem(R.id.menu_handover_to_cell).isVisible());
        setFlag("us_bDualModeEnabled", true);
        setFlag("us_bVccEnabled", true);
        try {
            prefs().edit().putBoolean("settings_vcc_vcc_use_settings", true).commit();
            android.telephony.ServiceState inService = new android.telephony.ServiceState();
            inService.setState(android.telephony.ServiceState.STATE_IN_SERVICE);
            shadowOf(AppHost.app().getSystemService(android.telephony.TelephonyManager.class)).setServiceState(inService);
            AppHost.idle();
            assertFalse(menuItem(R.id.menu_handover_to_voip).isVisible());
            choose(R.id.menu_handover_to_cell);
            assertTrue(text(), text().contains(str(R.string.active_view_call_state_handover_to_cs)));
        } finally {
            setFlag("us_bDualModeEnabled", false);
            setFlag("us_bVccEnabled", false);
        }
    }

    @Test
    public void blindTransferToATypedNumber() {
        start();
        int call = answered("5550041");
        choose(R.id.menu_transfer_call);
        assertTrue(screen() instanceof TransferView);
        click(R.id.button_7);
        click(R.id.button_8);
        click(R.id.button_perform);
        assertEquals(0, EnginePeer.callState(call));
        assertEquals("5550041 " + str(R.string.transfer_view_call_has_been_transferred), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof IdleView);
    }

    @Test
    public void heldCallDialsASecondCall() {
        start();
        int held = answered("5550051");
        click(R.id.button_pause_toggle);
        click(R.id.button_dialpad_toggle);
        click(R.id.button_5);
        click(R.id.button_6);
        click(R.id.button_onhold_start_call);
        int second = held + 1;
        waitFor(() -> EnginePeer.callState(second) == 2);
        AppHost.idle();
        EnginePeer.remoteAnswer(second);
        AppHost.idle();
        assertTrue(screen() instanceof MultiView);
        assertEquals(4, EnginePeer.callState(held));
    }

    @Test
    public void twoCallsAreSwappedAndConnected() {
        start();
        int first = answered("5550061");
        int second = ring("5550062");
        click(R.id.hold_answer_button);
        click(R.id.call_info_view_2);                          // the held call
        assertEquals(3, EnginePeer.callState(first));
        assertEquals(4, EnginePeer.callState(second));
        choose(R.id.menu_transfer_calls);
        assertEquals(0, EnginePeer.callState(first));
        assertEquals(0, EnginePeer.callState(second));
        assertTrue(screen() instanceof IdleView);
    }

    @Test
    public void headsetHookAnswersResumesAndEnds() {
        start();
        int call = ring("5550071");
        hook();
        assertEquals(3, EnginePeer.callState(call));
        click(R.id.button_pause_toggle);
        hook();
        assertEquals(3, EnginePeer.callState(call));
        hook();
        assertEquals(0, EnginePeer.callState(call));
    }

    @Test
    public void tele2SliderAnswersAndRejects() {
        start();
        setCustomization(3);
        try {
            int call = ring("5550081");
            View slider = slider();
            assertTrue(slider instanceof com.ixsarix.uniphone.widgets.AnswerRejectSliderT2);
            drag(slider, 20, slider.getWidth() - 20);          // accept image to the right
            assertEquals(3, EnginePeer.callState(call));
            click(R.id.button_end_call);
            call = ring("5550082");
            slider = slider();
            drag(slider, slider.getWidth() - 20, 20);          // reject image to the left
            assertEquals(0, EnginePeer.callState(call));
        } finally {
            setCustomization(0);
        }
    }

    @Test
    public void dualModeLogOutAndInFromThePhoneMenu() {
        start();
        setFlag("us_bDualModeEnabled", true);
        try {
            assertFalse(menuItem(R.id.menu_log_in).isVisible());
            choose(R.id.menu_log_out);
            assertFalse(Cphone.isVoipPhoneReady());
            choose(R.id.menu_log_in);
            assertTrue(Cphone.isVoipPhoneReady());
        } finally {
            setFlag("us_bDualModeEnabled", false);
        }
    }

    @Test
    public void tele2AccountErrorResetsTheAccount() {
        prefs().edit().putString("settings_sip_servers_proxy", "sip.provider.example")
                .putString("settings_sip_credentials_password", "secret").commit();   // no user name
        start(false);
        setFlag("us_bDualModeEnabled", true);
        setCustomization(3);
        try {
            choose(R.id.menu_log_in);
            android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            assertEquals("", prefs().getString("settings_sip_servers_proxy", null));
            assertEquals("", prefs().getString("settings_sip_credentials_password", null));
            assertEquals(0, started(com.ixsarix.uniphone.wizard.provisioning.WizardActivity.class.getName())
                    .getIntExtra("ACTION", -1));
        } finally {
            setFlag("us_bDualModeEnabled", false);
            setCustomization(0);
        }
    }

    @Test
    public void dualModeCellCallsGoThroughThePlatform() {
        start();
        android.telephony.TelephonyManager platform = AppHost.app().getSystemService(android.telephony.TelephonyManager.class);
        android.telephony.ServiceState inService = new android.telephony.ServiceState();
        inService.setState(android.telephony.ServiceState.STATE_IN_SERVICE);
        shadowOf(platform).setServiceState(inService);
        setFlag("us_bDualModeEnabled", true);
        try {
            shadowOf(platform).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "5550091");
            AppHost.idle();
            assertTrue(text(), text().contains(str(R.string.incoming_view_call_state_cs_incoming) + "\n5550091"));
            View slider = slider();
            drag(slider, 20, slider.getWidth() - 10);          // the engine asks the platform to answer
            shadowOf(platform).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK, "5550091");
            AppHost.idle();
            assertTrue(text(), text().contains(str(R.string.active_view_call_state_cs_active)));
            click(R.id.button_end_call);                       // ... and to end the call
            shadowOf(platform).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE, "");
            AppHost.idle();
            assertTrue(screen() instanceof IdleView);
            click(R.id.button_5);
            click(R.id.button_perform_call);
            Class<?> query = com.ixsarix.uniphone.phone.QueryDialingLineActivity.class;
            org.robolectric.android.controller.ActivityController<?> line = Robolectric.buildActivity(
                    query.asSubclass(android.app.Activity.class), started(query.getName())).setup();
            line.get().findViewById(R.id.query_dialing_line_cs_button).performClick();
            line.pause().stop().destroy();
            assertEquals("tel:5", started(Intent.ACTION_CALL).getDataString());
        } finally {
            setFlag("us_bDualModeEnabled", false);
        }
    }

    // ---- rules -------------------------------------------------------------------------------

    @Test
    public void headsetCommandOfEachState() {
        start();
        UniPhoneService service = UniPhoneService.getInstance();
        KeyEvent hookDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.handleHeadsetButton(hookDown));                 // idle: not consumed
        int call = ring("5550101");
        assertFalse(service.handleHeadsetButton(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertFalse(service.handleHeadsetButton(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals(5, EnginePeer.callState(call));
        View slider = slider();
        drag(slider, slider.getWidth() - 20, 10);
        click(R.id.button_5);
        click(R.id.button_perform_call);
        waitFor(() -> EnginePeer.callState(call + 1) == 2);
        AppHost.idle();
        assertTrue(service.handleHeadsetButton(hookDown));                  // ringing: ends it
        assertEquals(0, EnginePeer.callState(call + 1));
    }

    @Test
    public void incomingMultiViewChoices() {
        start();
        int first = answered("5550111");
        int second = ring("5550112");
        click(R.id.release_answer_button);                     // release and answer
        assertEquals(0, EnginePeer.callState(first));
        assertEquals(3, EnginePeer.callState(second));
        int third = ring("5550113");
        click(R.id.ignore_button);
        assertEquals(0, EnginePeer.callState(third));
        assertTrue(screen() instanceof ActiveView);
        setFlag("us_bMultipleVoipCallsEnabled", false);
        try {
            int fourth = ring("5550114");
            assertEquals(View.GONE, screen().findViewById(R.id.release_answer_button).getVisibility());
            click(R.id.hold_answer_button);                    // now ends the active call
            assertEquals(0, EnginePeer.callState(second));
            assertEquals(3, EnginePeer.callState(fourth));
        } finally {
            setFlag("us_bMultipleVoipCallsEnabled", true);
        }
    }

    @Test
    public void qualityThresholdsOfEachDirection() {
        prefs().edit().putInt("nqi_time_serie_length", 1).commit();
        start();
        int call = answered("5550121");
        assertEquals(R.string.quality_indicator_high, quality(call, 50000, 98, 2, 0, 100, 0));
        assertEquals(R.string.quality_indicator_normal, quality(call, 51000, 100, 0, 0, 100, 0));
        assertEquals(R.string.quality_indicator_normal, quality(call, 0, 100, 0, 0, 97, 3));
        assertEquals(R.string.quality_indicator_low, quality(call, 0, 94, 6, 0, 100, 0));
        assertEquals(R.string.quality_indicator_high, quality(call, 0, 100, 0, 0, 100, 0));
        assertEquals(R.string.quality_indicator_low, quality(call, 0, 100, 0, 101000, 100, 0));
        assertEquals(1, EnginePeer.notificationSounds(call));  // one beep per 10 s
        quality(call, 0, 100, 0, 0, 100, 0);
        assertEquals(R.string.quality_indicator_low, quality(call, 0, 0, 0, 0, 100, 0));   // no packets
    }

    private int quality(int call, int rxJitter, int rxPackets, int rxLost, int txJitter, int txPackets, int txLost) {
        EnginePeer.rtcpStats(call, rxJitter, rxPackets, rxLost, txJitter, txPackets, txLost);
        AppHost.idle();
        String shown = ((android.widget.TextView) screen().findViewById(R.id.quality_indicator_text)).getText().toString();
        for (int id : new int[] {R.string.quality_indicator_low, R.string.quality_indicator_normal, R.string.quality_indicator_high}) {
            if (str(id).equals(shown)) {
                return id;
            }
        }
        return 0;
    }

    // ---- host --------------------------------------------------------------------------------

    /** The contacts provider of a phone with no contacts. */
    public static class NoContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return new MatrixCursor(p == null ? new String[] {"_id"} : p);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A phone with its ringer up and a ringtone that plays for 3 s, the app launched. */
    private void start() {
        start(true);
    }

    private void start(boolean account) {
        ProviderInfo contacts = new ProviderInfo();
        contacts.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(NoContacts.class).create(contacts);
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> m_Players.add(player));
        if (account) {
            AppHost.sipAccount("1001");
        }
        AppHost.startService();
        m_Tabs = AppHost.launch().get();
        m_Phone = (PhoneViewActivity) m_Tabs.getLocalActivityManager().getCurrentActivity();
    }

    private static AudioManager audio() {
        return AppHost.app().getSystemService(AudioManager.class);
    }

    private static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    private static String str(int id) {
        return AppHost.app().getString(id);
    }

    private static void setFlag(String field, boolean value) {
        org.robolectric.util.ReflectionHelpers.setStaticField(FeatureManager.class, field, value);
    }

    private static void setCustomization(int code) {
        org.robolectric.util.ReflectionHelpers.setStaticField(FeatureManager.class, "us_nCustomization", code);
    }

    private View screen() {
        return m_Phone.getViewFlipper().getCurrentView();
    }

    private String text() {
        return AppHost.screenText(screen());
    }

    private boolean ringtonePlays() {
        for (MediaPlayer player : m_Players) {
            if (player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    private int ring(String number) {
        int call = EnginePeer.incomingCall(number);
        AppHost.idle();
        return call;
    }

    private int answered(String number) {
        int call = ring(number);
        View slider = slider();
        drag(slider, 20, slider.getWidth() - 10);
        return call;
    }

    /** The slider as the screen shows it: drawn once, as the display does. */
    private View slider() {
        View root = m_Tabs.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return screen().findViewById(R.id.answer_reject_slider);
    }

    private static void drag(View view, int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        int step = toX > fromX ? 8 : -8;
        for (int x = fromX + step; step > 0 ? x < toX : x > toX; x += step) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
        AppHost.idle();
    }

    private void click(int id) {
        assertTrue(screen().findViewById(id).performClick());
        AppHost.idle();
    }

    private void key(int code) {
        m_Phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        m_Phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppHost.idle();
    }

    private MenuItem menuItem(int id) {
        Menu menu = new RoboMenu(m_Phone);
        m_Phone.onCreateOptionsMenu(menu);
        m_Phone.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void choose(int id) {
        MenuItem item = menuItem(id);
        assertTrue(item.isVisible());
        assertTrue(m_Phone.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        AppHost.idle();
    }

    /** The headset's hook button, as Android sends it: an ordered MEDIA_BUTTON broadcast. */
    private static void hook() {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        AppHost.app().sendOrderedBroadcast(press, null);
        AppHost.idle();
    }

    private static int loggedCallType(String number) {
        try (Cursor row = CallLogDatabaseHelper.getInstance(AppHost.app()).getReadableDatabase().rawQuery(
                "SELECT calltype FROM call_log WHERE number = ? ORDER BY _id DESC", new String[] {number})) {
            assertTrue(row.moveToFirst());
            return row.getInt(0);
        }
    }

    /** The next activity the app starts with this class or action (others are passed over). */
    private static Intent started(String classOrAction) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
                if (classOrAction.equals(i.getAction())
                        || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits (in real time) for the app's own threads: ringtone, vibration, dialling. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
