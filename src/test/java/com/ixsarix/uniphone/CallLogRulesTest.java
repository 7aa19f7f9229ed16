/*
 * Checks how the call log groups and dates its rows, how the contact book's landline and
 * all-contacts filters treat a search, how the missed-call notification counts and names callers,
 * and how a contact picked in the contact book comes back to the phone screen. Each test reuses
 * CallLogContactsTest's setup and helpers (start, tap, rows, logged, search, shows, and the shared
 * s_Phone and s_Tabs screens). Each test begins from the call log that CallLogContactsTest's
 * freshCallLog prepares.
 */
package com.ixsarix.uniphone;

import static com.ixsarix.uniphone.AppHost.notification;
import static com.ixsarix.uniphone.AppHost.ringing;
import static com.ixsarix.uniphone.CallLogContactsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.CursorAdapter;

import com.ixsarix.uniphone.phone.contacts.ContactBookActivity;
import com.ixsarix.uniphone.stubs.EnginePeer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The rules the call-log and contact screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallLogRulesTest {
    /**
     * Tests switch feature flags through this rule, for example s_bIsTabUi below.
     */
    @Rule public final AppHost.Flags flags = new AppHost.Flags();

    @Before
    public void freshCallLog() {
        new CallLogContactsTest().freshCallLog();
    }

    @Test
    public void groupsOnlySameNumberTypeAndDayAndLabelsTheWeekEdge() {
        start();
        Settings.System.putString(s_Tabs.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Offsets from today are in seconds: today + 60 shows as Today 00:01 and today + 120 as
        // Today 00:02, in the 24-hour format set just above.
        long today = today();
        logged("5551234", 1, today - 8 * DAY + 3600, 0);
        logged("5551234", 1, today - 6 * DAY, 0);
        // Same number and day as the call at today + 120 but type 0 instead of 1, so it keeps a
        // row of its own; the expected text lists all four calls apart, newest first.
        logged("5551234", 0, today + 60, 5);
        logged("5551234", 1, today + 120, 0);
        // Six days back is labelled with the weekday name and eight days back with the full date;
        // that is the week edge the test name refers to.
        assertEquals("Alice Smith\nToday 00:02\nAlice Smith\nToday 00:01\nAlice Smith\n" + date("EEEE", today - 6 * DAY)
                + "\nAlice Smith\n" + date("yyyy-MM-dd", today - 8 * DAY + 3600) + "\n", rows(tap(0)));
    }

    @Test
    public void landlinePrefixesHoldUnderSearchAndAllTakesTheSearchAlong() throws Exception {
        start();
        HostContacts.add("Eve", null, "00812345/3");
        HostContacts.add("Frank", null, "+46701234/2");
        Activity book = tap(1);
        book.findViewById(R.id.btn_contact_book_landline_contacts).performClick();
        // Under the landline filter the contact with the 0081 number is listed, while the one with
        // the +46 number is not.
        assertEquals("Bob\nDave\nEve\n", rows(book));
        search(book, "d", "Dave\n");
        search(book, "a", "");
        // Switching to all contacts keeps the search text "a", so the list shown still follows
        // that search.
        book.findViewById(R.id.btn_contact_book_all_contacts).performClick();
        shows(book, "Alice Smith\n");
    }

    @Test
    public void missedCountNamesOneCallerAndRestartsOnceTheCallLogIsSeen() throws Exception {
        start();
        type("0812345");
        s_Phone.findViewById(R.id.button_perform_call).performClick();
        ringing(1);
        EnginePeer.remoteHangup(1);
        AppHost.idle();
        // The first call was dialled out, so its hangup raises no missed-call notification.
        assertNull(notification(4));
        EnginePeer.remoteHangup(EnginePeer.incomingCall("5559999"));
        AppHost.idle();
        assertEquals("Missed call from 5559999", notification(4).tickerText.toString());
        tap(0);
        // Opening the call log clears the notification.
        assertNull(notification(4));
        tap(2);
        Thread.sleep(1000); // the log orders calls by the second they began
        EnginePeer.remoteHangup(EnginePeer.incomingCall("5551234"));
        AppHost.idle();
        // The count restarted once the log was seen, so the ticker names the single new caller by
        // contact name rather than counting two.
        assertEquals("Missed call from Alice Smith", notification(4).tickerText.toString());
    }

    @Test
    public void contactPickedFromTheContactBookReturnsToThePhoneScreen() throws Exception {
        start();
        // With the tab UI off while the menu item runs, the contacts item starts the contact book
        // for a result; the flag is restored right after.
        flags.set("s_bIsTabUi", false);
        menu(s_Phone, R.id.menu_contacts);
        flags.set("s_bIsTabUi", true);
        ShadowActivity.IntentForResult pick = shadowOf(s_Phone).getNextStartedActivityForResult();
        int observers = contactObservers();
        ActivityController<ContactBookActivity> bookScreen = Robolectric.buildActivity(ContactBookActivity.class, pick.intent).setup();
        Activity book = bookScreen.get();
        shadowOf(book).setCallingActivity(s_Phone.getComponentName());
        click(list(book, android.R.id.list), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
        Cursor rows = ((CursorAdapter) list(book, android.R.id.list).getAdapter()).getCursor();
        bookScreen.pause().stop().destroy();                   // the closed screen lets go of its contacts
        assertTrue(rows.isClosed());
        // Destroying the screen also unregisters its contact observer, so the count returns to the
        // one taken before the screen opened.
        assertEquals(observers, contactObservers());
        shadowOf(s_Phone).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(book).getResultIntent());
        // The returned contact places call 1, and once it rings the phone screen shows the
        // contact's name.
        ringing(1);
        assertTrue(phoneScreen().contains("Alice Smith"));
    }

    /**
     * Counts the observers registered on the contacts URI, read from Robolectric's shadow of the
     * app's content resolver.
     */
    private static int contactObservers() {
        return shadowOf(AppHost.app().getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size();
    }
}
