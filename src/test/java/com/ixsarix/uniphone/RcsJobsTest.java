/*
 * Drives the buddy tab, invitation dialogs, the add-buddy screen, own presence controls, the list
 * menus and the chat screen through Robolectric. EnginePeer plays the remote side: buddy
 * acceptances, presence, messages and typing. It also reports what the engine holds for an
 * address. Each test starts from start(), which clears the shared invite list, signs in as 1001,
 * starts the service and launches the tab activity. Helpers then switch to the buddy tab, befriend
 * addresses and read the list back as text. Chat tests open ChatActivity from the intent the list
 * started, and close it with leave() so later events count as arriving while no chat is open.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixsarix.uniphone.about.AboutActivity;
import com.ixsarix.uniphone.chat.ChatActivity;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.rcs.AddBuddy;
import com.ixsarix.uniphone.rcs.BuddyList;
import com.ixsarix.uniphone.rcs.InviteList;
import com.ixsarix.uniphone.stubs.EnginePeer;
import com.ixsarix.uniphone.wrappers.Cbuddy;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buddy list tab, invitations, adding, own presence, menus, chat and its updates. */
@RunWith(RobolectricTestRunner.class)
public class RcsJobsTest {
    /**
     * With an empty name, a row shows the user part of the address ("bob"), as the expected screen
     * texts below show.
     */
    private static final String BOB = "sip:bob@sip.provider.example";
    private static final String ANN = "sip:ann@sip.provider.example";
    /**
     * Created in start(). A test that cold-starts the app from a notification replaces it with its
     * own controller.
     */
    private ActivityController<UniPhoneTabActivity> m_App;
    /**
     * Set by buddyTab(), or read straight from the tab's current activity. row() and rows() need
     * it set first.
     */
    private BuddyList m_List;
    /**
     * Set by chat(). messages(), title(), send() and leave() all read the chat through it.
     */
    private ActivityController<ChatActivity> m_Chat;

    /** The device's media provider, holding one picked image. */
    public static class Media extends ContentProvider {
        /**
         * The file path the next query returns; set before the provider is registered.
         */
        static String s_Image;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {s_Image});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() {
        // InviteList is a process-wide singleton, so an invitation left by an earlier test would
        // otherwise add a row to this test's list.
        InviteList.getInstance().get().clear();
        AppHost.sipAccount("1001");
        AppHost.startService();
        m_App = AppHost.launch();
    }

    private BuddyList buddyTab() {
        // Selecting the tab only creates its activity once the looper runs. The idle must
        // therefore come before reading the current activity.
        m_App.get().getTabHost().setCurrentTab(UniPhoneTabActivity.BUDDY_LIST_TAB_POSITION);
        AppHost.idle();
        return m_List = (BuddyList) m_App.get().getLocalActivityManager().getCurrentActivity();
    }

    private static void befriend(String sip) {
        // Inviting and then having the peer accept leaves the address as an accepted buddy, which
        // tests later check as buddyType 0.
        CrcsManager.inviteBuddy(new Cbuddy(sip, "", ""));
        EnginePeer.buddyAccepts(sip);
        AppHost.idle();
    }

    private static AlertDialog dialog() {
        // Returns whichever dialog was shown last, so it must be called after the expected dialog
        // has appeared. A kept reference can outlive newer dialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View row(int i) {
        // Indexes the list's child views, i.e. visible rows, not adapter positions. In a scrolled
        // list, row(0) is the first row on screen.
        return m_List.getListView().getChildAt(i);
    }

    private String rows() {
        // Each row's texts come out one per line, each ending in a newline, so an empty list gives
        // "".
        return AppHost.screenText(m_List.getListView());
    }

    /**
     * A long click shows the row's context menu as a dialog whose adapter holds the MenuItems. The
     * loop clicks the entry whose id matches, then idles so the chosen action runs.
     */
    private void contextMenu(int row, int itemId) {
        row(row).performLongClick();
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) shadowOf(dialog()).clickOnItem(i);
        }
        AppHost.idle();
    }

    /**
     * Gives the resource id a drawable was inflated from: the image of an ImageView, otherwise the
     * view's background. Tests compare it with R.drawable ids.
     */
    private static int drawable(View view) {
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private static AddBuddy addBuddy(Intent intent, String address) {
        // The activity is returned so callers can check that a successful commit finished it.
        AddBuddy add = Robolectric.buildActivity(AddBuddy.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.add_buddy_address)).setText(address);
        AppHost.click(add.findViewById(R.id.add_buddy_commit_button));
        return add;
    }

    private ChatActivity chat(Intent intent) {
        // The controller is kept in m_Chat so leave() can drive the rest of the lifecycle.
        m_Chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        AppHost.idle();
        return m_Chat.get();
    }

    private ChatActivity tapRow(int i) {
        // Tapping a row starts ChatActivity by intent; AppHost.started() hands that intent to
        // chat().
        row(i).performClick();
        return chat(AppHost.started());
    }

    private String messages() {
        return AppHost.screenText(m_Chat.get().findViewById(R.id.chat_list));
    }

    private String title() {
        return ((TextView) m_Chat.get().findViewById(R.id.chat_title_name_and_address)).getText().toString();
    }

    private void send(String text) {
        ((EditText) m_Chat.get().findViewById(R.id.edit_text_out)).setText(text);
        AppHost.click(m_Chat.get().findViewById(R.id.button_send));
    }

    private void leave() {
        // Pausing the chat must make it finish itself, which the assert checks. Stop, destroy and
        // idle then follow, so later messages meet no open chat.
        m_Chat.pause();
        assertTrue(m_Chat.get().isFinishing());
        m_Chat.stop().destroy();
        AppHost.idle();
    }

    @Test
    public void buddyListShowsInvitationFirstThenBuddiesWithPresenceAndUnreadHighlighted() {
        // Expected order: the invitation row first, then buddies in the order they were
        // befriended. Ann has no presence, so her row says "Offline"; her unread message gives her
        // row the highlight background while Bob's keeps the normal one.
        befriend(BOB);
        befriend(ANN);
        EnginePeer.buddyPresence(BOB, 4, "at lunch");
        EnginePeer.incomingMessage(ANN, "call me");
        EnginePeer.buddyInvites("sip:cid@sip.provider.example", "Cid");
        AppHost.idle();
        buddyTab();
        assertEquals("Cid wants to add you as a buddy.\nbob\nat lunch\nann\nOffline\n", rows());
        assertEquals(android.R.drawable.presence_away, drawable(row(1).findViewById(R.id.presence_icon)));
        assertEquals(R.drawable.contact_log_item_background, drawable(row(1)));
        assertEquals(R.drawable.buddy_item_hight_light_bachground, drawable(row(2)));
    }

    @Test
    public void invitationNotificationOpensTheBuddyTabWhereAcceptMakesABuddy() {
        assertTrue(EnginePeer.buddyInvites(BOB, "Bob"));
        AppHost.idle();
        // Invitations post notification 2. Delivering its saved intent to the running app switches
        // to tab 4 and shows the invitation dialog.
        m_App.newIntent(shadowOf(AppHost.notification(2).contentIntent).getSavedIntent());
        AppHost.idle();
        assertEquals(4, m_App.get().getTabHost().getCurrentTab());
        assertEquals("Bob wants to add you as a buddy.", shadowOf(dialog()).getMessage().toString());
        AppHost.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, EnginePeer.buddyType(BOB));
        // The list activity is read again here because buddyTab() was never called in this test.
        m_List = (BuddyList) m_App.get().getLocalActivityManager().getCurrentActivity();
        // Accepting turns the invitation row into a buddy row under the inviter's name, "Bob", and
        // cancels notification 2.
        assertEquals("Bob\nOffline\n", rows());
        assertNull(AppHost.notification(2));
    }

    @Test
    public void secondInvitationNotificationOpensTheSecondBuddy() {
        EnginePeer.buddyInvites(BOB, "Bob");
        EnginePeer.buddyInvites(ANN, "Ann");
        AppHost.idle();
        // Both invitations share notification id 2, so its intent is the latest one and names Ann.
        m_App.newIntent(shadowOf(AppHost.notification(2).contentIntent).getSavedIntent());
        AppHost.idle();
        assertEquals("Ann wants to add you as a buddy.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void invitationOpeningTheAppCanBeIgnoredThenBlockedFromItsRow() {
        EnginePeer.buddyInvites(BOB, "Bob");
        AppHost.idle();
        // Cold start: the tab activity is built straight from the notification's intent rather
        // than receiving it as a new intent.
        m_App = Robolectric.buildActivity(UniPhoneTabActivity.class,
                shadowOf(AppHost.notification(2).contentIntent).getSavedIntent()).setup();
        AppHost.idle();
        m_List = (BuddyList) m_App.get().getLocalActivityManager().getCurrentActivity();
        // Declining leaves the invitation row in place, and the engine holds Bob with type 3.
        AppHost.click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Bob wants to add you as a buddy.\n", rows());
        assertEquals(3, EnginePeer.buddyType(BOB));
        // Tapping the invitation row shows the dialog again. Its neutral button blocks Bob, which
        // removes the row, gives type 1 and empties InviteList.
        row(0).performClick();
        AppHost.click(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertEquals("", rows());
        assertEquals(1, EnginePeer.buddyType(BOB));
        assertTrue(InviteList.getInstance().get().isEmpty());
    }

    @Test
    public void addBuddyInvitesTheAddressAndListsIt() {
        assertTrue(shadowOf(buddyTab()).clickMenuItem(R.id.menu_add_buddy));
        // Committing the address finishes AddBuddy. Ann is then pending with type 2, and her row
        // is listed before she answers.
        assertTrue(addBuddy(AppHost.started(), ANN).isFinishing());
        assertEquals(2, EnginePeer.buddyType(ANN));
        assertEquals("ann\nOffline\n", rows());
        EnginePeer.buddyAccepts(ANN);
        AppHost.idle();
        // Her acceptance moves her to type 0 but leaves the row text unchanged.
        assertEquals(0, EnginePeer.buddyType(ANN));
        assertEquals("ann\nOffline\n", rows());
    }

    @Test
    public void invitingAnExistingBuddyFailsWithAToastAndAddsNoRow() {
        buddyTab();
        befriend(ANN);
        // AddBuddy is built from a plain intent here, because the menu is not used.
        addBuddy(new Intent(AppHost.app(), AddBuddy.class), ANN);
        // A second invite for an existing buddy shows the failure toast, adds no duplicate row and
        // leaves her type at 0.
        assertEquals(AppHost.app().getString(R.string.add_buddy_toast_invite_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("ann\nOffline\n", rows());
        assertEquals(0, EnginePeer.buddyType(ANN));
    }

    @Test
    public void ownStatusNoteAndPictureAreSet() throws Exception {
        buddyTab().findViewById(R.id.my_status_button).performClick();
        // Item 1 of the status dialog is Offline, which the engine reports as presence status 1
        // and the button shows with the offline icon.
        shadowOf(dialog()).clickOnItem(1); // Offline
        AppHost.idle();
        assertEquals(1, CrcsManager.getOwnPresence().getPresenceStatus());
        assertEquals(android.R.drawable.presence_offline, drawable(m_List.findViewById(R.id.my_status_button)));
        EditText note = (EditText) m_List.findViewById(R.id.my_status_editoer);
        note.setText("in a meeting");
        // Pressing Done on the note field sends the note without changing the status chosen
        // before.
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idle();
        assertEquals("in a meeting", CrcsManager.getOwnPresence().getPresenceNote());
        assertEquals(1, CrcsManager.getOwnPresence().getPresenceStatus());

        File picture = new File(AppHost.app().getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 3×2 PNG is written, so a width of 3 on the button proves this very file was
            // loaded.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.s_Image = picture.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        m_List.findViewById(R.id.my_image_button).performClick();
        Intent pick = AppHost.started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's answer is a content URI under "media", so the image is found through the
        // Media provider above.
        shadowOf(m_List).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
        ImageView own = (ImageView) m_List.findViewById(R.id.my_image_button);
        assertEquals(3, ((BitmapDrawable) own.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void deleteBuddyAfterConfirming() {
        buddyTab();
        befriend(BOB);
        contextMenu(0, R.id.context_menu_delete);
        // Picking Delete only asks for confirmation: Bob stays an accepted buddy until the
        // positive button is pressed.
        assertEquals(0, EnginePeer.buddyType(BOB));
        AppHost.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // A type of -1 means the engine no longer holds the address.
        assertEquals(-1, EnginePeer.buddyType(BOB));
        assertEquals("", rows());
    }

    @Test
    public void deleteRevokesTheBuddyShownInTheConfirmation() {
        buddyTab();
        befriend(BOB);
        contextMenu(0, R.id.context_menu_delete);
        AlertDialog confirm = dialog();
        // The new invitation row is inserted above Bob's and shifts positions. Confirming must
        // still delete Bob, the buddy the dialog was opened for.
        EnginePeer.buddyInvites(ANN, "Ann");                    // its row comes first
        AppHost.idle();
        AppHost.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(-1, EnginePeer.buddyType(BOB));
    }

    @Test
    public void callBuddyDialsItOnThePhoneTab() throws Exception {
        buddyTab();
        befriend(BOB);
        // Calling from the context menu switches the tab host to the phone tab, which is checked
        // once AppHost.ringing(1) returns.
        contextMenu(0, R.id.context_menu_call);
        AppHost.ringing(1);
        assertEquals(UniPhoneTabActivity.PHONE_VIEW_TAB_POSITION, m_App.get().getTabHost().getCurrentTab());
    }

    @Test
    public void buddyListMenuReachesItsScreens() {
        // Logging out makes the phone not ready and logging in makes it ready again. Each step
        // idles so the change reaches Cphone.
        shadowOf(buddyTab()).clickMenuItem(R.id.menu_log_out);
        AppHost.idle();
        assertFalse(Cphone.isVoipPhoneReady());
        shadowOf(m_List).clickMenuItem(R.id.menu_log_in);
        AppHost.idle();
        assertTrue(Cphone.isVoipPhoneReady());
        int[] items = {R.id.menu_settings, R.id.menu_help, R.id.menu_about};
        Class<?>[] screens = {UserPreferencesActivity.class, HelpActivity.class, AboutActivity.class};
        // Items and screens pair up by index. Only the Help entry (index 1) also carries an
        // "internalwebpage" extra, which must hold the HELP code.
        for (int i = 0; i < items.length; i++) {
            shadowOf(m_List).clickMenuItem(items[i]);
            Intent screen = AppHost.started();
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            if (i == 1) assertEquals(HelpActivity.InternalWebPage.HELP.getCode(), screen.getIntExtra("internalwebpage", -1));
        }
        // Exit stops UniPhoneService and finishes the list activity.
        shadowOf(m_List).clickMenuItem(R.id.menu_exit);
        assertEquals(UniPhoneService.class.getName(),
                shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(m_List.isFinishing());
    }

    @Test
    public void chatSendsAMessageAndShowsTypingBothWays() {
        buddyTab();
        befriend(BOB);
        contextMenu(0, R.id.context_menu_open_chat);
        ChatActivity chat = chat(AppHost.started());
        assertEquals("bob", title());
        ((EditText) chat.findViewById(R.id.edit_text_out)).setText("h");
        assertTrue(EnginePeer.seesUsTyping(BOB));
        send("hello bob");
        assertEquals("hello bob", EnginePeer.lastMessageTo(BOB));
        // Our own messages appear under a "Me:" header.
        assertEquals("Me:\nhello bob\n", messages());
        assertFalse(EnginePeer.seesUsTyping(BOB));
        EnginePeer.buddyTyping(BOB, true);
        AppHost.idle();
        // While Bob types, the chat title appends the typing string to his name. A stop-typing
        // event plus presence 2 restores the plain name and shows the online icon.
        assertEquals("bob " + chat.getString(R.string.chat_buddy_is_typing), title());
        EnginePeer.buddyTyping(BOB, false);
        EnginePeer.buddyPresence(BOB, 2, "");
        AppHost.idle();
        assertEquals("bob", title());
        assertEquals(android.R.drawable.presence_online, drawable(chat.findViewById(R.id.chat_title_presence_icon)));
    }

    @Test
    public void chatHistoryIsKeptPerBuddyAndShownAgain() {
        buddyTab();
        befriend(BOB);
        befriend(ANN);
        tapRow(0);
        send("see you");
        send("at six");
        // Leaving stores the conversation. Ann's chat opens empty, and Bob's shows both messages
        // under one "Me:" header.
        leave();
        tapRow(1);
        assertEquals("ann", title());
        assertEquals("", messages());
        leave();
        tapRow(0);
        assertEquals("Me:\nsee you\nat six\n", messages());
        EnginePeer.incomingMessage(BOB, "ok");                 // a reply to the reloaded history starts under the buddy's name
        AppHost.idle();
        assertEquals("Me:\nsee you\nat six\nbob:\nok\n", messages());
    }

    @Test
    public void clearingEmptiesTheConversationForGood() {
        buddyTab();
        befriend(BOB);
        tapRow(0);
        send("typo");
        // The clear entry is the options item with id Menu.FIRST. Reopening proves the stored
        // conversation is gone too, not just the screen.
        assertTrue(shadowOf(m_Chat.get()).clickMenuItem(Menu.FIRST));
        AppHost.idle();
        assertEquals("", messages());
        leave();
        tapRow(0);
        assertEquals("", messages());
    }

    @Test
    public void messageShowsInTheOpenChatElseNotifiesMarksUnreadAndOpensTheChat() {
        buddyTab();
        befriend(BOB);
        tapRow(0);
        // With Bob's chat open, his message appears there and notification 1 is not posted.
        EnginePeer.incomingMessage(BOB, "hi there");
        AppHost.idle();
        assertEquals("bob:\nhi there\n", messages());
        assertNull(AppHost.notification(1));
        leave();
        EnginePeer.incomingMessage(BOB, "are you there?");
        AppHost.idle();
        // With no chat open, the message posts notification 1 with the text as ticker and
        // highlights Bob's row.
        Notification note = AppHost.notification(1);
        assertEquals("are you there?", note.tickerText.toString());
        assertEquals(R.drawable.buddy_item_hight_light_bachground, drawable(row(0)));
        // Opening the chat from the notification shows the earlier message and the new one, and
        // clears the row's highlight.
        chat(shadowOf(note.contentIntent).getSavedIntent());
        assertEquals("bob:\nhi there\nare you there?\n", messages());
        assertEquals(R.drawable.contact_log_item_background, drawable(row(0)));
    }

    @Test
    public void messageHighlightsItsRowInAScrolledList() {
        buddyTab();
        // Ten buddies, a to j, so that selecting position 5 scrolls the list.
        for (char c = 'a'; c <= 'j'; c++) befriend("sip:" + c + "@sip.provider.example");
        m_List.getListView().setSelection(5);
        AppHost.idle();
        // The first line of the list text names the buddy in the top visible row; a message from
        // that buddy must highlight row(0), the child on screen.
        EnginePeer.incomingMessage("sip:" + rows().split("\n")[0] + "@sip.provider.example", "hi");
        AppHost.idle();
        assertEquals(R.drawable.buddy_item_hight_light_bachground, drawable(row(0)));
    }

    @Test
    public void changingTheSipUserEmptiesTheBuddyListAndClosesTheChat() {
        buddyTab();
        befriend(BOB);
        ChatActivity chat = tapRow(0);
        ActivityController<UserPreferencesActivity> settings = Robolectric.buildActivity(UserPreferencesActivity.class).setup();
        AppHost.prefs().edit().putString("settings_sip_xcap_server", "xcap.example").commit();
        // Settings changes apply when Settings is left, so pausing and stopping it triggers them.
        // A new XCAP server closes the open chat but leaves the buddy row.
        settings.pause().stop();                                    // applied on leaving Settings
        AppHost.idle();
        assertTrue(chat.isFinishing());
        assertEquals("bob\nOffline\n", rows());                  // the engine still holds the buddy
        AppHost.prefs().edit()
                .putString("settings_sip_credentials_user_name", "1002").commit();
        // After the user-name change, a delayed step empties the list and drops Bob from the
        // engine. Idling three seconds lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", rows());
        assertEquals(-1, EnginePeer.buddyType(BOB));
    }
}
