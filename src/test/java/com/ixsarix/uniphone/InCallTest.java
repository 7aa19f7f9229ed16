/*
 * Drives whole calls through the phone screen. EnginePeer injects engine events such as incoming
 * calls, remote answers and hangups, RTCP reports and registrar refusals, and it reports each
 * call's state. The tests act as a user would, with slides, clicks, keys, menu items and headset
 * broadcasts. Every test calls start first, which fills m_Tabs and m_Phone for the helpers. Each
 * action is followed by idle so queued main-looper work runs, and waitFor polls in real time for
 * work on the app's own threads.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ixsarix.uniphone.AppHost.app;
import static com.ixsarix.uniphone.AppHost.idle;
import static com.ixsarix.uniphone.AppHost.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.jni.CcallInfoManager;
import com.ixsarix.uniphone.jni.CcellPhone;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.phone.ActiveView;
import com.ixsarix.uniphone.phone.IdleView;
import com.ixsarix.uniphone.phone.IncomingMultiView;
import com.ixsarix.uniphone.phone.IncomingView;
import com.ixsarix.uniphone.phone.MultiView;
import com.ixsarix.uniphone.phone.OnHoldView;
import com.ixsarix.uniphone.phone.PhoneViewActivity;
import com.ixsarix.uniphone.phone.QueryDialingLineActivity;
import com.ixsarix.uniphone.phone.TransferView;
import com.ixsarix.uniphone.stubs.EnginePeer;
import com.ixsarix.uniphone.widgets.AnswerRejectSliderT2;
import com.ixsarix.uniphone.wizard.provisioning.WizardActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    @Rule public final AppHost.Flags flags = new AppHost.Flags();

    private UniPhoneTabActivity m_Tabs;
    private PhoneViewActivity m_Phone;
    /**
     * Holds every MediaPlayer the app creates, collected by the listener set in start, so
     * ringtonePlays can ask whether any of them is playing.
     */
    private final List<MediaPlayer> m_Players = new ArrayList<>();

    @Test
    public void incomingCallRingsAndIsAnsweredOrRejectedWithTheSlider() {
        start();
        int call = ring("5551235");
        slide(false);                                         // red onto green
        assertTrue(screen() instanceof IdleView);
        call = ring("5551234");
        shows("Incoming call\n5551234");
        int keyguard = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Masking with both bits and comparing against both means each flag must be set, not just
        // one.
        assertEquals(keyguard, m_Tabs.getWindow().getAttributes().flags & keyguard);   // shown over the lock screen
        // The ringtone starts on the app's own thread, hence the real-time wait.
        waitFor(this::ringtonePlays);
        View slider = slider();
        drag(slider, 20, slider.getWidth() / 2);              // let go half-way: still ringing
        // The half-way release leaves the call at 5, the value it had while ringing.
        assertEquals(5, state(call));
        slide(true);                                          // green onto red
        assertEquals(3, state(call));
        assertTrue(screen() instanceof ActiveView);
        waitFor(() -> !ringtonePlays());
        click(R.id.button_end_call);
        assertEquals(0, state(call));
        // The answered call is logged with type 0; the missed call in the next test is logged with
        // 1.
        assertEquals(0, loggedCallType("5551234"));
    }

    @Test
    public void unansweredCallIsCountedAndLoggedAsMissed() {
        start();
        int call = ring("5551236");
        EnginePeer.remoteHangup(call);
        idle();
        // A hangup before answering counts one missed call and raises notification 4.
        assertEquals(1, CcallInfoManager.getNrOfMissedCalls());
        assertEquals(1, loggedCallType("5551236"));
        assertNotNull(AppHost.notification(4));
    }

    @Test
    public void vibratesInVibrateModeAndAVolumeKeySilencesIt() {
        start();
        // In vibrate mode the phone vibrates and plays no ringtone.
        audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        int call = ring("5551237");
        Vibrator vibrator = app().getSystemService(Vibrator.class);
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertFalse(ringtonePlays());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        waitFor(() -> shadowOf(vibrator).isCancelled());
        key(KeyEvent.KEYCODE_BACK);                           // swallowed: the call still waits
        assertTrue(screen() instanceof IncomingView);
        assertEquals(5, state(call));
    }

    @Test
    public void secondCallHoldsTheFirstAndIsAnswered() {
        start();
        int first = answered("5550001");
        int second = ring("5550002");
        assertTrue(screen() instanceof IncomingMultiView);
        shows("5550002");
        // The waiting call is announced with the call-waiting tone, the first tone played in this
        // test.
        assertEquals(ToneGenerator.TONE_SUP_CALL_WAITING, ShadowToneGenerator.getPlayedTones().get(0).type());
        // This holds the active call (4) and answers the new one (3), leaving both on the
        // multi-call screen.
        click(R.id.hold_answer_button);
        assertEquals(4, state(first));
        assertEquals(3, state(second));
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
        // The stored voice-call volume is one step above the stream volume read before the key
        // press; -1 would mean nothing was stored.
        assertEquals(volume + 1, prefs().getInt("voip_volume", -1));
        // 5.5 s of main-looper time puts the call timer at 00:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        shows("00:05");
        click(R.id.button_dialpad_toggle);
        click(R.id.button_1);
        click(R.id.button_hash);
        // The dialpad digits reach the engine as DTMF in the order pressed.
        assertEquals("1#", EnginePeer.dtmfReceived(call));
        // The pause toggle holds the call and switches to the hold screen, and pressing it again
        // resumes the call.
        click(R.id.button_pause_toggle);
        assertEquals(4, state(call));
        assertTrue(screen() instanceof OnHoldView);
        click(R.id.button_pause_toggle);
        assertEquals(3, state(call));
        click(R.id.button_end_call);
        assertEquals(0, state(call));
    }

    @Test
    public void qualityIndicatorFollowsRtcpAndBeepsOnADrop() {
        start();
        int call = answered("5550021");
        // The arguments are jitter, packets received and packets lost, first for receiving and
        // then for sending, as in quality below.
        EnginePeer.rtcpStats(call, 10000, 100, 0, 10000, 100, 0);
        idle();
        shows(str(R.string.quality_indicator_high));
        // Here the drop is reported four times, whereas qualityThresholdsOfEachDirection sets
        // nqi_time_serie_length to 1 so that each report is judged alone.
        for (int i = 0; i < 4; i++) {
            EnginePeer.rtcpStats(call, 10000, 90, 10, 10000, 100, 0);   // 10 % lost
        }
        idle();
        shows(str(R.string.quality_indicator_low));
        // The drop to low plays one notification sound on the call.
        assertEquals(1, EnginePeer.notificationSounds(call));
    }

    @Test
    public void handoverItemsFollowTheEngine() {
        flags.set("us_bDualModeEnabled", true);
        start();
        answered("5550031");
        // Dual mode alone does not offer handover to the cell line.
        assertFalse(menuItem(R.id.menu_handover_to_cell).isVisible());
        flags.set("us_bVccEnabled", true);
        prefs().edit().putBoolean("settings_vcc_vcc_use_settings", true).commit();
        // With VCC on, its settings in use and the cell line in service, handover to the cell line
        // is offered and handover to VoIP is not.
        cellLine();
        assertFalse(menuItem(R.id.menu_handover_to_voip).isVisible());
        choose(R.id.menu_handover_to_cell);
        shows(str(R.string.active_view_call_state_handover_to_cs));
    }

    @Test
    public void blindTransferToATypedNumber() {
        start();
        int call = answered("5550041");
        // Choosing transfer opens the transfer screen, and the typed number 78 is the target.
        choose(R.id.menu_transfer_call);
        assertTrue(screen() instanceof TransferView);
        click(R.id.button_7);
        click(R.id.button_8);
        click(R.id.button_perform);
        // After the blind transfer the call ends here, and a toast names the transferred number.
        assertEquals(0, state(call));
        assertEquals("5550041 " + str(R.string.transfer_view_call_has_been_transferred), ShadowToast.getTextOfLatestToast());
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
        // The test expects the engine to give the next call the following number.
        int second = held + 1;
        // The dialled call rings, is answered by the far end and joins the held one on the
        // multi-call screen.
        AppHost.ringing(second);
        EnginePeer.remoteAnswer(second);
        idle();
        assertTrue(screen() instanceof MultiView);
        assertEquals(4, state(held));

        EnginePeer.remoteHangup(second);                        // and one picked from the contacts
        idle();
        // With the internal call log off, the contacts menu item starts an activity for a result.
        flags.set("us_bUseInternalCallLog", false);
        String key = HostContacts.add("Anna", null, "5550052");
        choose(R.id.menu_contacts);
        // The embedded phone activity starts activities through its parent, so the request is read
        // from the tab activity's shadow.
        ShadowActivity.IntentForResult pick = ((ShadowActivity) Shadow.extract(m_Tabs)).getNextStartedActivityForResult();
        // The result goes straight to the phone activity, carrying the contact's lookup URI as a
        // contact picker would return it.
        shadowOf(m_Phone).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key)));
        // Picking the contact places the next call, and the phone screen shows the contact's name.
        AppHost.ringing(second + 1);
        shows("Anna");
    }

    @Test
    public void twoCallsAreSwappedAndConnected() {
        start();
        int first = answered("5550061");
        int second = ring("5550062");
        click(R.id.hold_answer_button);
        // Tapping the held call's info swaps the two calls: the first becomes active and the
        // second held.
        click(R.id.call_info_view_2);                          // the held call
        assertEquals(3, state(first));
        assertEquals(4, state(second));
        // Connecting the two calls ends both here.
        choose(R.id.menu_transfer_calls);
        assertEquals(0, state(first));
        assertEquals(0, state(second));
    }

    @Test
    public void headsetHookAnswersResumesAndEnds() {
        start();
        int call = ring("5550071");
        // The first press answers the ringing call. After the pause toggle holds the call, the
        // next press resumes it and the last one ends it.
        hook();
        assertEquals(3, state(call));
        click(R.id.button_pause_toggle);
        hook();
        assertEquals(3, state(call));
        hook();
        assertEquals(0, state(call));
    }

    @Test
    public void tele2SliderAnswersAndRejects() {
        start();
        // Customization 3 swaps in the AnswerRejectSliderT2 slider.
        flags.set("us_nCustomization", 3);
        int call = ring("5550081");
        assertTrue(slider() instanceof AnswerRejectSliderT2);
        slide(true);                                           // accept image to the right
        assertEquals(3, state(call));
        click(R.id.button_end_call);
        call = ring("5550082");
        slide(false);                                          // reject image to the left
        assertEquals(0, state(call));
    }

    @Test
    public void dualModeLogOutAndInFromThePhoneMenu() {
        start();
        flags.set("us_bDualModeEnabled", true);
        // Log in is hidden while the VoIP phone is ready, and logging out and back in toggles
        // isVoipPhoneReady.
        assertFalse(menuItem(R.id.menu_log_in).isVisible());
        choose(R.id.menu_log_out);
        assertFalse(Cphone.isVoipPhoneReady());
        choose(R.id.menu_log_in);
        assertTrue(Cphone.isVoipPhoneReady());
    }

    @Test
    public void tele2AccountErrorResetsTheAccount() {
        start();
        flags.set("us_nCustomization", 3);
        // Under customization 3, a refusal with 401 shows a dialog. Confirming it clears the proxy
        // and password and starts the wizard with ACTION 0.
        EnginePeer.registrarRefuses(401);
        idle();
        AppHost.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", prefs().getString("settings_sip_servers_proxy", null));
        assertEquals("", prefs().getString("settings_sip_credentials_password", null));
        Intent wizard = started(WizardActivity.class.getName());
        assertEquals(0, wizard.getIntExtra("ACTION", -1));
        WizardActivity screen = Robolectric.buildActivity(WizardActivity.class, wizard).setup().get();
        idle();
        // The wizard's result for Back on its first screen is passed on to the phone activity.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(m_Phone).receiveResult(wizard, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(m_Phone.isFinishing());                      // Back on the wizard's welcome closes the app
    }

    /** Counts the calls ended through TelecomManager, which Robolectric only answers. */
    @Implements(android.telecom.TelecomManager.class)
    public static class EndedCalls extends ShadowTelecomManager {
        /**
         * The counter is static, so it outlives a single test;
         * dualModeCellCallsGoThroughThePlatform resets it before use.
         */
        static int s_nEnded;

        @Override
        @Implementation
        public boolean endCall() {
            s_nEnded++;
            return true;
        }
    }

    @Test
    @Config(shadows = EndedCalls.class)
    public void dualModeCellCallsGoThroughThePlatform() {
        EndedCalls.s_nEnded = 0;
        flags.set("us_bDualModeEnabled", true);
        start();
        ShadowTelephonyManager platform = cellLine();
        // The platform reports a ringing cellular call, which is shown with the cellular incoming
        // text and the number.
        platform.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550091");
        idle();
        shows(str(R.string.incoming_view_call_state_cs_incoming) + "\n5550091");
        slide(true);                                           // the engine asks the platform to answer
        // That request is an activity started with Intent.ACTION_ANSWER.
        assertNotNull(started(Intent.ACTION_ANSWER));
        platform.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550091");
        idle();
        shows(str(R.string.active_view_call_state_cs_active));
        click(R.id.button_end_call);                           // ... and to end the call
        // The end request reaches TelecomManager.endCall once, as EndedCalls counts, and waitFor
        // allows for the app's own thread.
        waitFor(() -> EndedCalls.s_nEnded == 1);
        platform.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        idle();
        assertTrue(screen() instanceof IdleView);
        click(R.id.button_5);
        click(R.id.button_perform_call);
        // With dual mode on, dialling first asks which line to use, and picking the cellular line
        // ends in a platform call intent for tel:5.
        ActivityController<QueryDialingLineActivity> line = Robolectric.buildActivity(
                QueryDialingLineActivity.class, started(QueryDialingLineActivity.class.getName())).setup();
        line.get().findViewById(R.id.query_dialing_line_cs_button).performClick();
        // Runs the line-choice screen down through its lifecycle once the choice is made.
        line.pause().stop().destroy();
        assertEquals("tel:5", started(Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void cellCallAskedForDuringACellCallLeavesItActive() {
        flags.set("us_bDualModeEnabled", true);
        start();
        cellLine().setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550091");
        idle();
        CcellPhone.makeCall("5550092");
        // Six seconds of looper time pass, yet the cellular phone is still not idle while the
        // first cellular call is active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(CcellPhone.isIdle());
    }

    @Test
    public void headsetCommandOfEachState() {
        start();
        UniPhoneService service = UniPhoneService.getInstance();
        KeyEvent hookDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.handleHeadsetButton(hookDown));                 // idle: not consumed
        int call = ring("5550101");
        // The hook key's release and a media-next press are not consumed, and they leave the
        // incoming call at 5.
        assertFalse(service.handleHeadsetButton(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertFalse(service.handleHeadsetButton(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals(5, state(call));
        slide(false);
        click(R.id.button_5);
        click(R.id.button_perform_call);
        // Dialling 5 makes the next call number, which is made to ring.
        AppHost.ringing(call + 1);
        assertTrue(service.handleHeadsetButton(hookDown));                  // ringing: ends it
        assertEquals(0, state(call + 1));
    }

    @Test
    public void incomingMultiViewChoices() {
        start();
        int first = answered("5550111");
        int second = ring("5550112");
        click(R.id.release_answer_button);                     // release and answer
        assertEquals(0, state(first));
        assertEquals(3, state(second));
        int third = ring("5550113");
        // Ignore ends the new call and keeps the active one on screen.
        click(R.id.ignore_button);
        assertEquals(0, state(third));
        assertTrue(screen() instanceof ActiveView);
        // With several VoIP calls off, the release-and-answer button is gone and hold-and-answer
        // no longer holds.
        flags.set("us_bMultipleVoipCallsEnabled", false);
        int fourth = ring("5550114");
        assertEquals(View.GONE, screen().findViewById(R.id.release_answer_button).getVisibility());
        click(R.id.hold_answer_button);                        // now ends the active call
        assertEquals(0, state(second));
        assertEquals(3, state(fourth));
    }

    @Test
    public void qualityThresholdsOfEachDirection() {
        // A series of one report lets each report decide the indicator alone.
        prefs().edit().putInt("nqi_time_serie_length", 1).commit();
        start();
        int call = answered("5550121");
        String high = str(R.string.quality_indicator_high), normal = str(R.string.quality_indicator_normal);
        String low = str(R.string.quality_indicator_low);
        // Each pair brackets a limit. Receive jitter 50000 stays high but 51000 is normal; 2 %
        // receive loss stays high, 3 % send loss is normal and 6 % receive loss is low; send
        // jitter 101000 is low.
        assertEquals(high, quality(call, 50000, 98, 2, 0, 100, 0));    // jitter ms and loss % at mid
        assertEquals(normal, quality(call, 51000, 100, 0, 0, 100, 0));
        assertEquals(normal, quality(call, 0, 100, 0, 0, 97, 3));
        assertEquals(low, quality(call, 0, 94, 6, 0, 100, 0));
        assertEquals(high, quality(call, 0, 100, 0, 0, 100, 0));
        assertEquals(low, quality(call, 0, 100, 0, 101000, 100, 0));
        assertEquals(1, EnginePeer.notificationSounds(call));   // one beep per 10 s
        // A good report in between brings the indicator back to high before the empty report.
        quality(call, 0, 100, 0, 0, 100, 0);
        assertEquals(low, quality(call, 0, 0, 0, 0, 100, 0));           // no packets
    }

    /**
     * Sends one report, lets the screen update and returns the indicator's text.
     */
    private String quality(int call, int rxJitter, int rxPackets, int rxLost, int txJitter, int txPackets, int txLost) {
        EnginePeer.rtcpStats(call, rxJitter, rxPackets, rxLost, txJitter, txPackets, txLost);
        idle();
        return ((TextView) screen().findViewById(R.id.quality_indicator_text)).getText().toString();
    }

    /** A phone with its ringer up and a 3 s ringtone; the app started. */
    private void start() {
        // Ring volume 5 keeps the ringer audible, every media source reports 3000 ms, and each
        // created player is collected for ringtonePlays.
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> m_Players.add(player));
        AppHost.sipAccount("1001");
        AppHost.startService();
        m_Tabs = AppHost.launch().get();
        // The phone activity is the tab activity's current embedded one, started through HostTabs.
        m_Phone = (PhoneViewActivity) m_Tabs.getLocalActivityManager().getCurrentActivity();
    }

    private static AudioManager audio() {
        return app().getSystemService(AudioManager.class);
    }

    /** The phone's cellular line comes into service. */
    private static ShadowTelephonyManager cellLine() {
        // Puts the cellular line in service and idles so listeners see the change, and returns the
        // shadow so tests can set call states.
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        ShadowTelephonyManager platform = shadowOf(app().getSystemService(TelephonyManager.class));
        platform.setServiceState(inService);
        idle();
        return platform;
    }

    private static String str(int id) {
        return app().getString(id);
    }

    private View screen() {
        return m_Phone.getViewFlipper().getCurrentView();
    }

    private void shows(String part) {
        // The whole screen text is the failure message, so a miss shows what was on screen.
        String text = AppHost.screenText(screen());
        assertTrue(text, text.contains(part));
    }

    /**
     * The tests expect these values: 5 after a call rings, 3 after answering or resuming, 4 after
     * holding and 0 after ending.
     */
    private static int state(int call) {
        return EnginePeer.callState(call);
    }

    private boolean ringtonePlays() {
        return m_Players.stream().anyMatch(MediaPlayer::isPlaying);
    }

    private int ring(String number) {
        // Returns the call number that EnginePeer gave the incoming call.
        int call = EnginePeer.incomingCall(number);
        idle();
        return call;
    }

    private int answered(String number) {
        int call = ring(number);
        slide(true);
        return call;
    }

    private void slide(boolean answer) {
        // Answering drags left to right and rejecting right to left; with width 400, answer goes
        // from 20 to 390 and reject from 380 to 10.
        int width = slider().getWidth();
        drag(slider(), answer ? 20 : width - 20, answer ? width - 10 : 10);
    }

    /** The slider, once the display has drawn the screen. */
    private View slider() {
        View root = m_Tabs.getWindow().getDecorView();
        // Drawing the whole window into an off-screen bitmap runs the draw pass before the slider
        // is looked up.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return screen().findViewById(R.id.answer_reject_slider);
    }

    /** A finger on the view at fromX, moved in 8 px steps to toX and lifted. */
    private static void drag(View view, int fromX, int toX) {
        // Steps are clamped to 8 px either way. For example, 20 to 36 sends DOWN at 20, MOVE at 28
        // and 36, then UP at 36, and equal ends send just DOWN and UP.
        for (int x = fromX, action = MotionEvent.ACTION_DOWN; ; x += Math.max(-8, Math.min(8, toX - x))) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2, 0));
            if (action == MotionEvent.ACTION_UP) {
                break;
            }
            action = x == toX ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
        }
        idle();
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test.
        assertTrue(screen().findViewById(id).performClick());
        idle();
    }

    private void key(int code) {
        // Both halves of the key press go to the phone activity, as a device sends them.
        m_Phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        m_Phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private MenuItem menuItem(int id) {
        // A fresh menu is created and prepared on each call, so visibility follows the current
        // flags and call state.
        Menu menu = new RoboMenu(m_Phone);
        m_Phone.onCreateOptionsMenu(menu);
        m_Phone.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void choose(int id) {
        MenuItem item = menuItem(id);
        // The item must be shown, and its selection must be handled.
        assertTrue(item.isVisible());
        assertTrue(m_Phone.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        idle();
    }

    /** The headset's hook button, as Android sends it: an ordered MEDIA_BUTTON broadcast. */
    private static void hook() {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        app().sendOrderedBroadcast(press, null);
        idle();
    }

    private static int loggedCallType(String number) {
        // Takes the newest row for the number, by the highest _id, and the assert fails when none
        // exists.
        try (Cursor row = CallLogDatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(
                "SELECT calltype FROM call_log WHERE number = ? ORDER BY _id DESC", new String[] {number})) {
            assertTrue(row.moveToFirst());
            return row.getInt(0);
        }
    }

    /** The next activity the app starts with this class or action, passing over others. */
    private static Intent started(String classOrAction) {
        // A one-slot array lets the lambda keep the intent it read. Each poll takes the next
        // started intent, so intents that do not match are passed over and dropped.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
                && (classOrAction.equals(next[0].getAction()) || String.valueOf(next[0].getComponent()).contains(classOrAction)));
        return next[0];
    }

    /** Waits (in real time) for the app's own threads: ringtone, vibration, dialling. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Makes up to 100 polls 20 ms apart, about 2 s, before failing with "timed out".
            assertTrue("timed out", i < 100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
