/*
 * Drives the app as a user would under Robolectric to check the call log tab, the contact book,
 * contact and call-log details, and the missed-call notification. Each test first calls start(),
 * which writes a SIP account, starts the service, fills the host contacts and launches the tab
 * activity, keeping it and its phone tab in static fields. Calls reach the log either directly
 * through CcallLogDatabase.addItem or as EnginePeer reports incoming and outgoing calls. The
 * screens are then laid out at a fixed size and read back as visible text.
 */
package com.ixsarix.uniphone;

import static android.view.View.MeasureSpec.*;
import static com.ixsarix.uniphone.AppHost.notification;
import static com.ixsarix.uniphone.AppHost.ringing;
import static com.ixsarix.uniphone.AppHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.*;
import android.widget.*;

import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.calllog.CallLogDetailActivity;
import com.ixsarix.uniphone.jni.CcallLogDatabase;
import com.ixsarix.uniphone.phone.PhoneViewActivity;
import com.ixsarix.uniphone.phone.contacts.ContactDetailsActivity;
import com.ixsarix.uniphone.stubs.EnginePeer;
import com.ixsarix.uniphone.wrappers.CcallLogItem;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Call log, contacts and the missed-call notification, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class CallLogContactsTest {

    /**
     * The number of seconds in a day; log times are epoch seconds, so DAY / 2 is noon relative to
     * the start of a day.
     */
    static final long DAY = 86400;
    /**
     * These are set anew by start(), and the helpers below read them, so they are valid only after
     * start() has run in the same test.
     */
    static ActivityController<UniPhoneTabActivity> s_Launched;
    static UniPhoneTabActivity s_Tabs;
    static PhoneViewActivity s_Phone;
    /**
     * Lets a test switch FeatureManager flags; the rule restores them after the test.
     */
    @Rule public final AppHost.Flags flags = new AppHost.Flags();

    @Before
    public void freshCallLog() {
        // A new process has no call-log helper yet; the singleton would keep an earlier test's file.
        ReflectionHelpers.setStaticField(CallLogDatabaseHelper.class, "mInstance", null);
    }

    /** Contacts Alice (photo), Bob and Dave (landlines), Carol (no number); the app started. */
    static void start() {
        AppHost.sipAccount("1001");
        AppHost.startService();
        // A 4x4 solid green PNG serves as Alice's photo; PNG is lossless, so the in-call screen
        // can be checked for exactly this colour.
        Bitmap green = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Contacts are added after the service starts, which installs the empty host contacts, and
        // before launch, so the first screens already see them.
        HostContacts.add("Alice Smith", png.toByteArray(), "5551234");
        HostContacts.add("Bob", null, "0812345/1");
        HostContacts.add("Dave", null, "+46812345/3");
        HostContacts.add("Carol", null);
        s_Launched = AppHost.launch();
        s_Tabs = s_Launched.get();
        // The launcher activity opens on the phone tab, whose activity holds the keypad and the
        // call screens.
        s_Phone = (PhoneViewActivity) s_Tabs.getLocalActivityManager().getCurrentActivity();
    }

    /** The engine reports a finished call; times in seconds. */
    static void logged(String number, int type, long start, long seconds) {
        // The item's end time is its start plus the duration; the two empty strings are left blank
        // for every call here.
        CcallLogDatabase.addItem(new CcallLogItem(number, "", "", type, start, start + seconds));
    }

    static long today() {
        // Returns midnight of the current local day in epoch seconds; for example, today() + 120
        // is shown as 12:02 AM.
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static String date(String pattern, long seconds) {
        // Takes seconds, not milliseconds, and formats them in the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    /** Runs a change of tab as the user or the system makes it; HostTabs pauses and resumes the tabs. */
    static Activity tab(Runnable change) {
        // The change may start activity switches that finish only once the main looper runs.
        change.run();
        AppHost.idle();
        return s_Tabs.getLocalActivityManager().getCurrentActivity();
    }

    static Activity contacts() {
        start();
        // Tab 1 holds the contact book.
        return tap(1);
    }

    static Activity tap(int index) {
        // Clicks the tab's indicator view, the same path a user's tap takes.
        return tab(() -> s_Tabs.getTabHost().getTabWidget().getChildTabViewAt(index).performClick());
    }

    static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A ListView creates its row views only during layout, so without this step getChildAt and
        // the screen text would find no rows; 480x1600 px leaves room for every row used here.
        root.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(1600, EXACTLY));
        root.layout(0, 0, 480, 1600);
        return root;
    }

    static ListView list(Activity activity, int id) {
        return layout(activity).findViewById(id);
    }

    static String rows(Activity activity) {
        // Returns each non-empty visible text on its own line, for example a name line followed by
        // a time line for each row.
        return AppHost.screenText(list(activity, android.R.id.list));
    }

    static void click(ListView list, int position) {
        // getChildAt(position) matches the adapter position only while the list is scrolled to the
        // top, as it is after layout.
        list.performItemClick(list.getChildAt(position), position, 0);
        AppHost.idle();
    }

    static void type(String number) {
        for (char digit : number.toCharArray()) {
            // Each character indexes the button table by its digit value, so '5' - '0' = 5 selects
            // button_5; only the digits 0-9 are valid.
            s_Phone.findViewById(new int[] { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 }[digit - '0']).performClick();
        }
    }

    static void menu(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // Both menu callbacks must return true and the item must be visible, or the test fails.
        assertTrue(activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu));
        MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        AppHost.idle();
    }

    static String phoneScreen() {
        // The flipper's current child is the phone screen shown at that moment, either the keypad
        // or a call view.
        return AppHost.screenText(s_Phone.getViewFlipper().getCurrentView());
    }

    static long logRows(String where) {
        // Counts rows of the call_log table that match the filter; a null filter counts all rows.
        return DatabaseUtils.queryNumEntries(CallLogDatabaseHelper.getInstance(s_Tabs).getReadableDatabase(), "call_log", where);
    }

    @Test
    public void newestFirstGroupedMissedInRedWithDayLabels() {
        start();
        long today = today();
        // Five calls are logged: an incoming call and a dialled call from older days, then two
        // missed calls (type 1) from Alice a minute apart today. Consecutive calls from the same
        // number collapse into one row that shows a count and the latest time.
        logged("5550000", 0, today - 30 * DAY, 10);
        logged("5559999", 0, today - 3 * DAY + DAY / 2, 10);
        logged("0812345", 2, today - DAY / 2, 10);
        logged("5551234", 1, today + 60, 0);
        logged("5551234", 1, today + 120, 0);
        Activity log = tap(0);
        // Labels depend on age: today shows a time, yesterday shows a word, three days back shows
        // a weekday name and thirty days back shows a full date.
        assertEquals("Alice Smith (2)\nToday 12:02 AM\nBob\nYesterday\n5559999\n" + date("EEEE", today - 3 * DAY + DAY / 2)
                + "\n5550000\n" + date("yyyy-MM-dd", today - 30 * DAY) + "\n", rows(log));
        TextView missed = log.findViewById(R.id.call_log_entry_name);
        // The first row is Alice's missed group, and a missed row shows its name in this red.
        assertEquals(0xfff20000, missed.getCurrentTextColor());
    }

    @Test
    public void missedCallsFilter() {
        start();
        logged("5551234", 1, today() + 60, 0);
        logged("0812345", 2, today() + 120, 5);
        Activity log = tap(0);
        // The filter keeps only missed calls, so the dialled call to Bob drops out.
        log.findViewById(R.id.btn_call_log_missed_calls).performClick();
        assertEquals("Alice Smith\nToday 12:01 AM\n", rows(log));
    }

    @Test
    public void topTenDialledNumbers() {
        start();
        logged("5559999", 2, today() + 300, 5);
        // Bob is dialled three times and 5559999 once, while Alice's three calls are missed; the
        // expected list has Bob first, then 5559999, and no Alice.
        for (int day = 0; day < 3; day++) {
            logged("0812345", 2, today() - day * DAY, 5);
            logged("5551234", 1, today() + day, 0);
        }
        Activity log = tap(0);
        log.findViewById(R.id.btn_call_log_top_calls).performClick();
        assertTrue(rows(log).matches("Bob\n.*\n5559999\n.*\n"));
    }

    @Test
    public void tapEntryDialsIt() throws Exception {
        start();
        logged("0812345", 2, today() + 60, 5);
        // Tapping the only row dials its number, which becomes call 1 and shows Bob's name on the
        // call screen.
        click(list(tap(0), android.R.id.list), 0);
        ringing(1);
        assertTrue(phoneScreen().contains("Bob"));
    }

    @Test
    public void detailsListEachCallThenCallOrAddContact() throws Exception {
        start();
        // Two incoming calls from Alice, of 65 s and 3725 s, are followed by a missed call from an
        // unknown number. That missed call sorts to the top as row 0, and Alice's grouped row is
        // row 1.
        logged("5551234", 0, today() + 60, 65);
        logged("5551234", 0, today() + 120, 3725);
        logged("5559999", 1, today() + 180, 0);
        ListView list = list(tap(0), android.R.id.list);
        list.getChildAt(1).findViewById(R.id.call_log_item_show_details_button).performClick();
        CallLogDetailActivity details = AppHost.opened(CallLogDetailActivity.class).get();
        String screen = AppHost.screenText(layout(details));
        // The header shows the name, the number, a Call button and the call type, which is
        // incoming for type 0.
        assertTrue(screen, screen.contains("Alice Smith\n5551234\nCall\nIncoming call\n"));
        // Details list calls newest first; durations under an hour read mm:ss (65 s is 01:05) and
        // longer ones read hh:mm:ss (3725 s is 01:02:05).
        assertTrue(screen, screen.endsWith("12:02 AM\n01:02:05\n12:01 AM\n01:05\n"));

        list.getChildAt(0).findViewById(R.id.call_log_item_show_details_button).performClick();
        // Row 0's number belongs to no contact, so its details menu offers to add one.
        menu(AppHost.opened(CallLogDetailActivity.class).get(), R.id.menu_calllog_detail_new_contact);
        Intent add = started();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT + " tel:5559999", add.getAction() + " " + add.getData());
        // details still holds Alice's screen, and its call button places the first call of the
        // test.
        details.findViewById(R.id.call_log_details_call_button).performClick();
        ringing(1);
    }

    @Test
    public void clearAfterConfirming() {
        start();
        logged("5551234", 1, today() + 60, 0);
        Activity log = tap(0);
        menu(log, R.id.menu_calllog_clear);
        // Clearing waits for the dialog's positive button; after it, both the table and the list
        // are empty.
        AppHost.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, logRows(null));
        assertEquals("", rows(log));
    }

    @Test
    public void callsRecordedAsTheEngineReportsThem() throws Exception {
        start();
        // Call 1 rings in and is hung up unanswered, so it is logged as missed (type 1).
        EnginePeer.remoteHangup(EnginePeer.incomingCall("5551234"));
        int answered = EnginePeer.incomingCall("0812345");
        AppHost.idle();
        layout(s_Tabs);
        View slider = s_Phone.getViewFlipper().getCurrentView().findViewById(R.id.answer_reject_slider);
        // Presses near the slider's left edge, then drags in 20 px steps across its full width to
        // answer call 2.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 40, 0));
        for (int x = 40; x < slider.getWidth(); x += 20) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 40, 0));
        }
        assertEquals(3, EnginePeer.callState(answered));
        EnginePeer.remoteHangup(answered);
        AppHost.idle();
        type("5559999");
        // Dialled call 3 is answered remotely and then ended, and its row is type 2.
        s_Phone.findViewById(R.id.button_perform_call).performClick();
        ringing(3);
        EnginePeer.remoteAnswer(3);
        EnginePeer.remoteHangup(3);
        AppHost.idle();
        // The test call, call 4, rings and ends but adds no row, so exactly three rows are
        // expected.
        s_Phone.findViewById(R.id.button_test_call).performClick();
        ringing(4);
        EnginePeer.remoteHangup(4);
        AppHost.idle();
        assertEquals(3, logRows(null));
        // AND binds tighter than OR, so each row must match its number together with its type.
        assertEquals(3, logRows("number = '5551234' AND calltype = 1 OR number = '0812345' AND calltype = 0"
                + " OR number = '5559999' AND calltype = 2"));
    }

    @Test
    public void systemCallLogFromThePhoneMenuWithoutTheInternalOne() {
        start();
        // The flags are changed after start() and take effect for the menu built below; with no
        // tab UI and no internal log, the menu hands off to the system call log.
        flags.set("s_bIsTabUi", false);
        flags.set("us_bUseInternalCallLog", false);
        menu(s_Phone, R.id.menu_call_log);
        Intent log = started();
        assertEquals(Intent.ACTION_VIEW + " " + CallLog.Calls.CONTENT_TYPE, log.getAction() + " " + log.getType());
    }

    @Test
    public void missedCallNotificationOpensTheCallLogWhichClearsIt() {
        start();
        EnginePeer.remoteHangup(EnginePeer.incomingCall("5551234"));
        AppHost.idle();
        // Notification id 4 carries missed calls, and a single missed call names the contact.
        assertEquals("Missed call from Alice Smith", notification(4).tickerText.toString());
        EnginePeer.remoteHangup(EnginePeer.incomingCall("5559999"));
        AppHost.idle();
        Notification missed = notification(4);
        // A second missed call updates the same notification with a count instead of a name.
        assertEquals("2 missed calls", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Delivers the notification's intent to the running tab activity as a tap on it would,
        // which selects tab 0 and clears the notification.
        tab(() -> s_Launched.newIntent(shadowOf(missed.contentIntent).getSavedIntent()));
        assertEquals(0, s_Tabs.getTabHost().getCurrentTab());
        assertNull(notification(4));
    }

    static void search(Activity book, String text, String expected) throws InterruptedException {
        ((EditText) book.findViewById(R.id.contact_book_search)).setText(text);
        shows(book, expected);
    }

    /** The search filter runs on its own thread and posts its cursor back. */
    static void shows(Activity book, String expected) throws InterruptedException {
        // Polls up to 300 times at 10 ms intervals, about 3 s, running the looper each round so
        // the posted cursor is applied.
        for (int i = 0; i < 300 && !rows(book).equals(expected); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertEquals(expected, rows(book));
    }

    @Test
    public void contactsWithNumbersAndSearch() throws Exception {
        Activity book = contacts();
        // Carol has no number and is left out of the list.
        assertEquals("Alice Smith\nBob\nDave\n", rows(book));
        // Typing "bo" finds Bob even though his name starts with a capital letter.
        search(book, "bo", "Bob\n");
    }

    @Test
    public void landlineFilter() {
        Activity book = contacts();
        book.findViewById(R.id.btn_contact_book_landline_contacts).performClick();
        assertEquals("Bob\nDave\n", rows(book));
        book.findViewById(R.id.btn_contact_book_all_contacts).performClick();
        assertEquals("Alice Smith\nBob\nDave\n", rows(book));
    }

    @Test
    public void landlineFilterListsAContactOnce() {
        Activity book = contacts();
        // Eve is added with two landline numbers after the book is open; the filter click queries
        // again, and she must appear only once.
        HostContacts.add("Eve", null, "0811111/3", "0822222/3");
        book.findViewById(R.id.btn_contact_book_landline_contacts).performClick();
        assertEquals("Bob\nDave\nEve\n", rows(book));
    }

    @Test
    public void newContact() {
        menu(contacts(), R.id.menu_contact_book_new_contact);
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
    }

    static ContactDetailsActivity aliceDetails() {
        click(list(contacts(), android.R.id.list), 0);
        return AppHost.opened(ContactDetailsActivity.class).get();
    }

    @Test
    public void detailsTapOrLongPressCallDials() throws Exception {
        ContactDetailsActivity details = aliceDetails();
        // Alice's details show her name, the number's type label and the number.
        assertEquals("Alice Smith\nMobile\n5551234\n", AppHost.screenText(layout(details)));
        ListView numbers = details.findViewById(R.id.contact_details_list);
        click(numbers, 0);
        ringing(1);
        EnginePeer.remoteHangup(1);
        AppHost.idle();
        // A long press opens the context menu as a dialog, and its first item dials call 2, since
        // call 1 was already hung up.
        numbers.showContextMenuForChild(numbers.getChildAt(0));
        ListView context = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Call", context.getAdapter().getItem(0).toString());
        context.performItemClick(null, 0, 0);
        ringing(2);
    }

    @Test
    public void editContact() {
        ContactDetailsActivity details = aliceDetails();
        menu(details, R.id.menu_contact_details_edit_contact);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Alice was the first contact added, so her contact id is 1.
        assertEquals("content://com.android.contacts/contacts/1", edit.getDataString());
    }

    @Test
    public void inviteBySms() {
        ContactDetailsActivity details = aliceDetails();
        menu(details, R.id.menu_contact_details_invite_contact);
        Intent sms = started();
        assertEquals("sms:5551234", sms.getDataString());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The SMS body is the app's invite text formatted with the app name and the two country
        // strings.
        assertEquals(details.getString(R.string.invite_contact_sms_body_supporting_ios, details.getString(R.string.app_name),
                "Estonia", "in Estonia"), sms.getStringExtra("sms_body"));
    }

    @Test
    public void nameOnKeypadAndPhotoInCallScreen() {
        start();
        type("5551234");
        // Typing a contact's full number shows that contact's name on the keypad.
        assertEquals("Alice Smith", ((TextView) s_Phone.findViewById(R.id.textview_contact_name)).getText().toString());
        EnginePeer.incomingCall("5551234");
        AppHost.idle();
        assertTrue(phoneScreen().contains("Alice Smith"));
        ImageView picture = s_Phone.getViewFlipper().getCurrentView().findViewById(R.id.imageview_call_display_image);
        // Pixel (1,1) of the shown photo keeps the exact green of the PNG added in start().
        assertEquals(0xff00ff00, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1));
    }
}
