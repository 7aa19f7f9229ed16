/*
 * Robolectric tests drive the app from start-up through the phone screen to outgoing calls, then
 * check single rules: key handling, dial refusals, the dialing-line query and the mapping from
 * call state to view. Most tests go through open(...), which keeps the tab activity and its phone
 * activity in fields that the helpers below act on with taps, keys, menus and preference writes.
 * EnginePeer calls act for the far end and the registrar. Results are read from the flipper's
 * view, screen text, toasts, notifications, started intents and the call-log database. Flags are
 * set through the rule before open, so the app starts with them.
 */
package com.ixsarix.uniphone;

import static com.ixsarix.uniphone.AppHost.*;
import static com.ixsarix.uniphone.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.FrameLayout;

import com.ixsarix.uniphone.calllog.*;
import com.ixsarix.uniphone.conf.wizard.*;
import com.ixsarix.uniphone.jni.*;
import com.ixsarix.uniphone.menu_more.MenuMoreActivity;
import com.ixsarix.uniphone.phone.*;
import com.ixsarix.uniphone.stubs.EnginePeer;
import com.ixsarix.uniphone.wrappers.*;

import com.google.common.collect.Iterables;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Start-up and the phone up to an outgoing call, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * Tests call flags.set on this rule before opening the app.
     */
    @Rule public final AppHost.Flags flags = new AppHost.Flags();
    /**
     * Set by open; every helper that reads tabs or phone must run after open.
     */
    private UniPhoneTabActivity tabs;
    private PhoneViewActivity phone;

    /**
     * Keeps both activities, because menu pickers report to the tabs while results are delivered
     * to the phone activity.
     */
    private void open(String account) {
        tabs = Start.open(account);
        phone = phone(tabs);
    }

    private void screenHas(String text) {
        String screen = screenText(tabs);
        assertTrue(screen, screen.contains(text));
    }

    /**
     * Calls idle() before reading the flipper and compares exact classes, so a subclass of the
     * expected view would fail.
     */
    private void shows(Class<?> view) {
        idle();
        assertEquals(view, phone.getViewFlipper().getCurrentView().getClass());
    }

    /**
     * Types the number, taps call and then calls ringing(1); 1 is the call id that the later
     * EnginePeer calls in these tests use.
     */
    private void dial(String number) throws InterruptedException {
        type(phone, number);
        click(phone, R.id.button_perform_call);
        ringing(1);
    }

    /**
     * Sends a down and then an up event for the same code, as a hard key press would, and ignores
     * both return values.
     */
    private void key(int code) {
        phone.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        phone.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Selects the item of the phone screen's options menu, which must be shown. */
    private void menu(int id) {
        // The menu is created and then prepared, so the visibility check sees the prepared state
        // before the item is selected.
        Menu menu = new RoboMenu(phone);
        phone.onCreateOptionsMenu(menu);
        phone.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(id).isVisible());
        phone.onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /**
     * Compares only the component class name of the intent that started() returns.
     */
    private static void starts(Class<?> activity) {
        assertEquals(activity.getName(), started().getComponent().getClassName());
    }

    /**
     * Reads from the tab activity's shadow, while tests deliver the result to the phone activity
     * through callOnActivityResult.
     */
    private ShadowActivity.IntentForResult picker() {
        return ((ShadowActivity) Shadow.extract(tabs)).getNextStartedActivityForResult();
    }

    /**
     * Tests use id 3 for the line-status notification and id 6 for the registration error.
     */
    private static String ticker(int id) {
        return notification(id).tickerText.toString();
    }

    private static void pref(String key, Object value) {
        // Booleans go to putBoolean and any other value is cast to String, so other types throw
        // ClassCastException; commit writes before the next step reads.
        SharedPreferences.Editor edit = prefs().edit();
        (value instanceof Boolean ? edit.putBoolean(key, (Boolean) value) : edit.putString(key, (String) value)).commit();
    }

    /** The system dialer places a call. */
    private static void outgoingCall(String number) {
        // The number travels as the ordered broadcast's initial result data, with RESULT_OK as the
        // initial code, which is where ACTION_NEW_OUTGOING_CALL receivers read it.
        app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, null, null,
                Activity.RESULT_OK, number, null);
        idle();
    }

    /** The engine logs an outgoing call just ended (the log outlives a test: the newest row). */
    private static void logCall(String number) {
        // Start and end are in seconds, one minute apart, and come from the current time so this
        // row is the newest.
        long now = System.currentTimeMillis() / 1000;
        CcallLogDatabase.addItem(new CcallLogItem(number, "", "", 2, now, now + 60));
    }

    @Test // as the missed-call notification opens it
    public void callLogIntentOpensTheCallLogTab() {
        host("1001");
        Intent intent = IntentUtilities.getCallLogIntent();
        // Here the tab activity is built directly from the call-log intent rather than through
        // open.
        UniPhoneTabActivity activity = Robolectric.buildActivity(UniPhoneTabActivity.class, intent).setup().get();
        assertEquals(UniPhoneTabActivity.CALL_LOG_TAB_POSITION, activity.getTabHost().getCurrentTab());
    }

    @Test
    public void freshInstallOpensTheConfigurationWizard() {
        // The step is held by a static setter, so it is reset before open(null) runs with no
        // account.
        ConfigurationWizardActivity.setCurrentWizardStep(WizardHandler.WizardStep.NOT_STARTED); // new process
        open(null);
        starts(ConfigurationWizardActivity.class);
    }

    @Test
    public void lineStatusIsReported() {
        open("1001");
        assertEquals("UniPhone is online", ticker(3));
        // Id 3 is both the ticker checked above and the service's foreground notification.
        assertEquals(3, shadowOf(UniPhoneService.getInstance()).getLastForegroundNotificationId());
        shows(IdleView.class);
    }

    @Test
    public void registrationFailureIsReported() {
        open("1001");
        // A 401 refusal gives the credentials toast, an error notification with id 6 and the line
        // ticker turning offline.
        assertTrue(EnginePeer.registrarRefuses(401));
        idle();
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong user name or password.", ticker(6));
        assertEquals("UniPhone is offline", ticker(3));
    }

    @Test
    public void lastUnbindStopsTheServiceWhenVoipIsOff() {
        UniPhoneService service = startService();
        Intent intent = new Intent(service, UniPhoneService.class);
        // The first unbind leaves the service running; only after is_voip_enabled is written false
        // does the same call stop it.
        service.onUnbind(intent); // host: the last client unbinds
        assertFalse(shadowOf(service).isStoppedBySelf());
        pref("is_voip_enabled", false);
        service.onUnbind(intent);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void changedSettingsReachTheEngine() {
        open(null);
        sipAccount("1001");
        // The account is set after opening, so the engine is not ready at once; it becomes ready
        // only after the main looper advances two seconds.
        assertFalse(Cphone.isVoipPhoneReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Cphone.isVoipPhoneReady());
        assertEquals("UniPhone is online", ticker(3));
    }

    @Test // also the engine's call: dialled, ringing, active when the far end answers
    public void dialsAKnownContact() throws Exception {
        open("1001");
        // The contact is added after opening; typing its number shows the name and the Call label
        // under the input.
        HostContacts.add("Anna", null, "5551234");
        type(phone, "5551234");
        screenHas("5551234\nAnna\nCall\n");
        click(phone, R.id.button_perform_call);
        ringing(1);
        shows(DialingView.class);
        screenHas("Outgoing call\nAnna\n5551234\n");
        // Once the far end answers, callState(1) reads 3 and the flipper moves from DialingView to
        // ActiveView.
        assertTrue(EnginePeer.remoteAnswer(1));
        assertEquals(3, EnginePeer.callState(1));
        shows(ActiveView.class);
        screenHas("On call\nAnna\n5551234\n");
    }

    @Test
    public void callKeyRecallsTheLastNumber() {
        open("1001");
        logCall("5550001");
        // With an empty input, the call button places no call: it fills the input with the number
        // from logCall, and call 1 stays in state 0.
        click(phone, R.id.button_perform_call);
        assertEquals("5550001", input(phone));
        assertEquals(0, EnginePeer.callState(1));
    }

    @Test
    public void typesAndEditsTheNumber() {
        open("1001");
        // Trace: 12*# loses its last character to delete and becomes 12*; a long press on 0
        // appends +, giving 12*+.
        type(phone, "12*#");
        click(phone, R.id.button_delete);
        view(phone, R.id.button_0).performLongClick();
        assertEquals("12*+", input(phone));
        // A long press on delete clears the whole input.
        view(phone, R.id.button_delete).performLongClick();
        assertEquals("", input(phone));
        // Pasting keeps only + and digits, so +1 (555) 010-99 becomes +155501099.
        phone.getSystemService(android.text.ClipboardManager.class).setText("+1 (555) 010-99");
        phone.onContextItemSelected(new RoboMenuItem(R.id.menu_paste));
        assertEquals("+155501099", input(phone));
    }

    @Test
    public void longPressOneCallsVoicemail() throws Exception {
        open("1001");
        view(phone, R.id.button_1).performLongClick();
        // Without a voicemail preference the long press only shows a toast; once the preference is
        // 500, the same press dials 500, labelled Voicemail.
        assertEquals("No voicemail number is set.", ShadowToast.getTextOfLatestToast());
        pref("settings_sip_advanced_voicemail_number", "500");
        view(phone, R.id.button_1).performLongClick();
        ringing(1);
        screenHas("Outgoing call\nVoicemail\n500\n");
    }

    @Test
    public void longPressOneWithoutAnyVoicemailNumberSaysSo() throws Exception {
        // With us_bDualModeEnabled on and no voicemail preference written, the long press still
        // only shows the toast.
        flags.set("us_bDualModeEnabled", true);
        open("1001");
        view(phone, R.id.button_1).performLongClick();
        assertEquals("No voicemail number is set.", ShadowToast.getTextOfLatestToast());
    }

    @Test // call_home_button
    public void callHomeButtonCallsTheOwnNumber() throws Exception {
        flags.set("us_bUseCallHomeButton", true);
        open("1001");
        // The button dials the account's own number 1001, labelled Home.
        click(phone, R.id.button_call_home);
        ringing(1);
        screenHas("Outgoing call\nHome\n1001\n");
    }

    @Test
    public void testCallButtonCallsTheUnloggedTestNumber() throws Exception {
        open("1001");
        // The last dialed number is read before the test call and compared after it ends, so the
        // test call must leave it unchanged.
        String last = CallLogDatabaseMethods.getLastDialedNumber();
        click(phone, R.id.button_test_call);
        ringing(1);
        screenHas("Outgoing call\nTest call\n");
        click(phone, R.id.button_end_call);
        assertEquals(last, CallLogDatabaseMethods.getLastDialedNumber());
    }

    @Test
    public void addsTheTypedNumberAsAContact() {
        open("1001");
        HostContacts.add("Anna", null, "5551234");
        type(phone, "777");
        click(phone, R.id.button_add_contact);
        // With 777 typed, add-contact starts an insert whose phone extra is 777; once the input
        // matches Anna's stored number, the button is disabled.
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("777", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        view(phone, R.id.button_delete).performLongClick();
        type(phone, "5551234");
        assertFalse(view(phone, R.id.button_add_contact).isEnabled());
    }

    @Test // internal_calllog off
    public void togglesTheKeypad() throws Exception {
        flags.set("us_bUseInternalCallLog", false);
        open("1001");
        View keypad = view(phone, R.id.keypad);
        // With the internal call log off, this button toggles the keypad between INVISIBLE and
        // VISIBLE, and Back hides it when it is visible.
        click(phone, R.id.button_add_contact);
        assertEquals(View.INVISIBLE, keypad.getVisibility());
        click(phone, R.id.button_add_contact);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, keypad.getVisibility());
    }

    @Test // no tabs, system contacts
    public void callsAContactPickedFromThePhoneMenu() throws Exception {
        flags.set("s_bIsTabUi", false);
        flags.set("us_bUseInternalCallLog", false);
        open("1001");
        String key = HostContacts.add("Anna", null, "5551234");
        // With tabs off, the contacts item starts an ACTION_PICK for a result.
        menu(R.id.menu_contacts);
        ShadowActivity.IntentForResult pick = picker();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri anna = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
        String bob = HostContacts.add("Bob", null);                 // no number: a pop-up says so
        // Bob has no number, so his lookup URI only raises the no-number toast; Anna's URI then
        // dials her number.
        shadowOf(phone).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, bob)));
        assertEquals(app().getString(R.string.multiple_number_select_dialog_no_number), ShadowToast.getTextOfLatestToast());
        shadowOf(phone).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(anna));
        ringing(1);
        screenHas("Outgoing call\nAnna\n5551234\n");
    }

    @Test // no tabs
    public void callsANumberPickedFromTheCallLog() throws Exception {
        flags.set("s_bIsTabUi", false);
        open("1001");
        logCall("5550001");
        menu(R.id.menu_call_log);
        ShadowActivity.IntentForResult pick = picker();
        // The pick intent runs a real CallLogActivity; tapping row 0, which holds the number from
        // logCall, sets the result that is passed back to the phone activity.
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class, pick.intent).setup().get();
        shadowOf(log.getListView()).performItemClick(0);
        shadowOf(phone).callOnActivityResult(pick.requestCode, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
        ringing(1);
        screenHas("Outgoing call\n5550001\n");
    }

    @Test // no tabs
    public void opensMoreFromThePhoneMenu() throws Exception {
        flags.set("s_bIsTabUi", false);
        open("1001");
        // menu() asserts that the More item is visible before selecting it.
        menu(R.id.menu_more);
        starts(MenuMoreActivity.class);
    }

    @Test // also the engine's call end: idle with a call-log row
    public void followsAnOutgoingCallToItsEnd() throws Exception {
        open("1001");
        dial("5551234");
        // The speaker button switches the engine's loudspeaker on.
        click(phone, R.id.button_speaker_toggle);
        assertTrue(Cphone.isLoudSpeakerOn());
        // Volume starts at 6 on stream 0, so one volume-up press stores 7 under voip_volume.
        phone.getSystemService(android.media.AudioManager.class).setStreamVolume(0, 6, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(7, prefs().getInt("voip_volume", 0));
        // Ending call 1 returns its state to 0 and the screen to IdleView, and records 5551234 as
        // the last dialed number.
        click(phone, R.id.button_end_call);
        assertEquals(0, EnginePeer.callState(1));
        shows(IdleView.class);
        assertEquals("5551234", CallLogDatabaseMethods.getLastDialedNumber());
    }

    @Test // "yes" on the query answers VoIP to the waiting engine
    public void interceptedCallAsksForTheLine() throws Exception {
        host("1001");
        // With interception and the routing query on and the cell network in service, the
        // broadcast raises QueryDialingLineActivity; answering yes shows the number and places
        // call 1.
        pref("is_intercept_enabled", true);
        pref("settings_misc_routing_query_dialling", true);
        ServiceState cell = new ServiceState();
        cell.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(app().getSystemService(TelephonyManager.class)).setServiceState(cell);
        outgoingCall("5551234");
        ActivityController<QueryDialingLineActivity> query = answerQuery(R.id.query_on_intercept_yes_button);
        assertTrue(screenText(query.get()).contains("5551234"));
        ringing(1);
        // Restores a default ServiceState after the call.
        shadowOf(app().getSystemService(TelephonyManager.class)).setServiceState(new ServiceState());
    }

    @Test
    public void callFailureIsReported() throws Exception {
        open("1001");
        dial("5551234");
        // A remote hangup while dialing gives the busy toast, and the last tone played lasts five
        // seconds.
        assertTrue(EnginePeer.remoteHangup(1));
        shows(IdleView.class);
        assertEquals("The number is busy.", ShadowToast.getTextOfLatestToast());
        assertEquals(Duration.ofSeconds(5), Iterables.getLast(ShadowToneGenerator.getPlayedTones()).duration());
    }

    @Test
    public void ongoingCallNotification() throws Exception {
        open("1001");
        HostContacts.add("Anna", null, "5551234");
        dial("5551234");
        EnginePeer.remoteAnswer(1);
        idle();
        // Notification 5 is the ongoing call. Its custom view is inflated into a FrameLayout to
        // read its text, which goes from On call to On hold after the pause toggle.
        Notification call = notification(5);
        assertEquals(Notification.FLAG_ONGOING_EVENT, call.flags);
        String text = screenText(call.contentView.apply(phone, new FrameLayout(phone)));
        assertTrue(text, text.startsWith("Anna\nOn call\n"));
        click(phone, R.id.button_pause_toggle);
        text = screenText(notification(5).contentView.apply(phone, new FrameLayout(phone)));
        assertTrue(text, text.startsWith("Anna\nOn hold\n"));
        click(phone, R.id.button_end_call);
        // The notification is gone once the call ends.
        assertNull(notification(5));
    }

    @Test // also the engine's keepInForeground
    public void bringsTheAppToTheFrontForACall() throws Exception {
        host("1001");
        pref("is_intercept_enabled", true);
        outgoingCall("5551234");
        ringing(1);
        // opened returns the tab activity that the intercepted call brought up, showing call 1 as
        // outgoing.
        ActivityController<UniPhoneTabActivity> shown = opened(UniPhoneTabActivity.class);
        assertTrue(screenText(shown.get()).contains("Outgoing call\n5551234\n"));
        EnginePeer.remoteHangup(1);
        idle();
        ShadowActivity task = Shadow.extract(shown.get());
        // After the hangup the task has been moved to the back.
        assertTrue(task.isTaskMovedToBack());
        shown.get().getTabHost().setCurrentTab(1);              // the call log was last shown
        shown.pause().stop(); // host: the task went back
        // An incoming call while the activity is stopped starts it with
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT; only that bit of the flags is compared.
        int call = EnginePeer.incomingCall("5559876");
        idle();
        assertEquals(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, started().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        ReflectionHelpers.setField(task, "isTaskMovedToBack", false); // host: the task came to the front
        shown.restart().start().resume();
        EnginePeer.remoteHangup(call);
        idle();
        // When the brought-forward call ends, the task goes to the back again.
        assertTrue(task.isTaskMovedToBack());
        shown.pause().stop();
        // With the activity stopped, keepInForeground(true) starts the tab activity.
        CphoneView.keepInForeground(true);
        idle();
        starts(UniPhoneTabActivity.class);
    }

    @Test
    public void emergencyNumberBypassesVoip() {
        open("1001");
        type(phone, "112");
        // 112 goes to the system dialer as ACTION_DIAL with a tel URI, and no engine call is made.
        click(phone, R.id.button_perform_call);
        Intent dialer = started();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:112", dialer.getDataString());
        assertEquals(0, EnginePeer.callState(1));
    }

    // ---- rules ----------------------------------------------------------------------------------

    @Test // KeyLogicModule: hard keys type and delete, others pass; long-press 1 types "1" after input
    public void keyLogicModuleKeys() {
        open("1001");
        // Trace: 5, *, #, + and 0 are typed, then DEL removes the 0, leaving 5*#+.
        for (int code : new int[] {KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND,
                KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_DEL}) {
            key(code);
        }
        // A letter key is not handled, so onKeyUp returns false.
        assertFalse(phone.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // A long press on 1 after existing input appends 1, giving 5*#+1.
        view(phone, R.id.button_1).performLongClick();
        assertEquals("5*#+1", input(phone));
    }

    @Test // Cphone.dialCallIfReady: refused during a mobile call or unregistered, unless allowed
    public void dialCallIfReadyBranches() throws Exception {
        open("1001");
        ShadowTelephonyManager cell = shadowOf(app().getSystemService(TelephonyManager.class));
        // An off-hook cell state refuses the call with the mobile-call toast.
        cell.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0701");
        type(phone, "5551234");
        click(phone, R.id.button_perform_call);
        assertEquals("UniPhone is not available during a mobile call.", ShadowToast.getTextOfLatestToast());
        cell.setCallState(TelephonyManager.CALL_STATE_IDLE, "0701");
        // With the cell line idle but registration refused, the tap gives the not-available toast
        // and call 1 stays in state 0.
        EnginePeer.registrarRefuses(401);
        idle();
        click(phone, R.id.button_perform_call);
        assertEquals("UniPhone is currently not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, EnginePeer.callState(1));
        // Allowing calls without registration lets the same tap dial.
        pref("settings_sip_advanced_allow_call_without_registration", true);
        click(phone, R.id.button_perform_call);
        ringing(1);
    }

    @Test // UniPhoneService.queryDialingLine: 1 VoIP unless asked; yes 1, no 0, left -1
    public void queryDialingLineResults() throws Exception {
        UniPhoneService service = host("1001");
        // When not asked, the result is 1 and no screen is started; when asked, yes gives 1, no
        // gives 0, and leaving without an answer gives -1.
        assertEquals(1, query(service, false, 0));
        assertNull(started());
        assertEquals(1, query(service, true, R.id.query_on_intercept_yes_button));
        assertEquals(0, query(service, true, R.id.query_on_intercept_no_button));
        assertEquals(-1, query(service, true, 0));
    }

    /** The engine asks on its worker thread; the user answers on the screen (button 0: leaves it). */
    private static int query(UniPhoneService service, boolean asked, int button) throws Exception {
        service.enableQueryDialingLineForThisCall(asked);
        // queryDialingLine runs on its own thread so this thread can answer the screen; get throws
        // TimeoutException if no result arrives within 5 seconds.
        FutureTask<Integer> engine = new FutureTask<>(() -> service.queryDialingLine("5551234", ""));
        new Thread(engine).start();
        if (asked) {
            answerQuery(button);
        }
        return engine.get(5, TimeUnit.SECONDS);
    }

    private static ActivityController<QueryDialingLineActivity> answerQuery(int button) throws InterruptedException {
        Intent intent = null;
        // Polls started() up to 250 times, sleeping 20 ms after each check, about 5 seconds in
        // all, because the query screen may be started from another thread.
        for (int i = 0; i < 250 && intent == null; i++, Thread.sleep(20)) {
            intent = started();
        }
        ActivityController<QueryDialingLineActivity> query = Robolectric.buildActivity(QueryDialingLineActivity.class, intent).setup();
        // Button 0 means no tap; the screen is paused either way, and the unanswered case yields
        // -1.
        if (button != 0) {
            query.get().findViewById(button).performClick();
        }
        return query.pause();
    }

    @Test // PhoneViewEventHandler: each engine call state selects its view (a cell call none here)
    public void callStatesSelectTheirViews() {
        open("1001");
        // Each CphoneView setter is called directly; no and none are default-constructed values
        // passed where no other call is given.
        CcallId a = new CcallId(1, false, true, true), b = new CcallId(2, false, true, true), no = new CcallId();
        CcallInfo i = new CcallInfo("Anna", 3, "Anna", "", "5551234", "", 0), none = new CcallInfo();
        CphoneView.setCallDialing(a, i, no, none);
        shows(DialingView.class);
        CphoneView.setCallActive(a, i, no, none);
        shows(ActiveView.class);
        // Passing b with i as a second call switches to MultiView.
        CphoneView.setCallActive(a, i, b, i);
        shows(MultiView.class);
        CphoneView.setCallOnHold(a, i, no, none);
        shows(OnHoldView.class);
        CphoneView.setCallTransfer(a, i, no, none);
        shows(TransferView.class);
        // An incoming b while a exists selects IncomingMultiView, and setCallsIdle goes back to
        // IdleView.
        CphoneView.setCallIncoming(b, i, a, i, no, none);
        shows(IncomingMultiView.class);
        CphoneView.setCallsIdle(false, true);
        shows(IdleView.class);
        CphoneView.setCallIncoming(a, i, no, none, no, none);
        shows(IncomingView.class);
        // Per the test's note, this id with a true first flag is a cell call, which selects no
        // view, so IdleView stays.
        CphoneView.setCallRinging(new CcallId(3, true, true, false), i, no, none);
        shows(IdleView.class);
    }
}
