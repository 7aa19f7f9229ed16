/*
 * Checks the pieces the RCS screens are built on, called directly rather than through the UI.
 * These are InviteList's removal, the conversation files of ChatConversationPersister,
 * BuddyStorage lists and etags, and the foreign key from person activities to persons. It also
 * covers how incoming typing and messages are split between an open chat and stored conversations.
 * There is no shared setup, so each test that needs the engine calls startWithBuddies itself.
 */
package com.ixsarix.uniphone;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsarix.uniphone.chat.ChatActivity;
import com.ixsarix.uniphone.chat.ChatConversationPersister;
import com.ixsarix.uniphone.chat.ChatListItem;
import com.ixsarix.uniphone.chat.ChatListItemFull;
import com.ixsarix.uniphone.chat.ChatListItemText;
import com.ixsarix.uniphone.database.ActivityEnumTable;
import com.ixsarix.uniphone.database.BuddyStorage;
import com.ixsarix.uniphone.database.GenericBuddyList;
import com.ixsarix.uniphone.database.PersonActivityTable;
import com.ixsarix.uniphone.database.PersonTable;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.rcs.InviteList;
import com.ixsarix.uniphone.stubs.EnginePeer;
import com.ixsarix.uniphone.wrappers.Cbuddy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the RCS screens rest on: invite list, buddy storage, conversation files, event routing. */
@RunWith(RobolectricTestRunner.class)
public class RcsRulesTest {
    private static final String BOB = "sip:bob@sip.provider.example";
    private static final String ANN = "sip:ann@sip.provider.example";

    /**
     * Clears the singleton invite list, signs in as 1001 and starts the service. Each address is
     * then invited and accepted. One idle at the end delivers all the resulting events.
     */
    private static void startWithBuddies(String... sips) {
        InviteList.getInstance().get().clear();
        AppHost.sipAccount("1001");
        AppHost.startService();
        for (String sip : sips) {
            CrcsManager.inviteBuddy(new Cbuddy(sip, "", ""));
            EnginePeer.buddyAccepts(sip);
        }
        AppHost.idle();
    }

    /**
     * Encodes a conversation compactly: a full item gives "name:text", a text-only item "+text",
     * and unread adds "*", each followed by a space. For example, a full "Me"/"hi" and an unread
     * text "there" give "Me:hi +there* ".
     */
    private static String kinds(List<ChatListItem> conversation) {
        StringBuilder text = new StringBuilder();
        for (ChatListItem item : conversation) {
            text.append(item instanceof ChatListItemFull ? ((ChatListItemFull) item).getName() + ":" : "+")
                .append(item.getText()).append(item.isUnread() ? "*" : "").append(' ');
        }
        return text.toString();
    }

    @Test
    public void inviteListRemovesOnlyTheFirstInviteWithTheSameAddress() {
        InviteList invites = InviteList.getInstance();
        invites.get().clear();
        invites.add(new Cbuddy(BOB, "bob", "Bob"));
        invites.add(new Cbuddy(ANN, "ann", ""));
        invites.add(new Cbuddy(BOB, "bob", "Bobby"));
        // Removal matches on the address alone, since the name here differs. Only the first of the
        // two Bob entries goes, leaving Ann then "Bobby".
        assertTrue(invites.remove(new Cbuddy(BOB, "", "")));
        assertEquals(2, invites.get().size());
        assertEquals("Bobby", invites.get().get(1).getName());
        assertFalse(invites.remove(new Cbuddy("sip:cid@sip.provider.example", "", "")));
        // Cleared again because the list is shared with every other test in the process.
        invites.get().clear();
    }

    @Test
    public void conversationFilesArePerAccountAndBuddyAndKeepRowKindsAndUnreadFlags() {
        AppHost.sipAccount("1001");
        AppHost.startService();
        Context context = AppHost.app();
        List<ChatListItem> conversation = new ArrayList<>();
        conversation.add(new ChatListItemFull("Me", "hi", true));
        ChatListItem unread = new ChatListItemText("there");
        unread.setUnread(true);
        conversation.add(unread);
        // The stored file must keep each row's kind and its unread flag, which kinds() makes
        // visible.
        ChatConversationPersister.writeConversationToFile(BOB, conversation, context);
        assertEquals("Me:hi +there* ", kinds(ChatConversationPersister.readConversationFromFile(BOB, context)));
        assertTrue(ChatConversationPersister.readConversationFromFile(ANN, context).isEmpty());
        // Files are kept per signed-in account as well as per buddy, so account 1002 finds none
        // for Bob.
        AppHost.sipAccount("1002");
        assertTrue(ChatConversationPersister.readConversationFromFile(BOB, context).isEmpty());
        AppHost.sipAccount("1001");
        ChatConversationPersister.deleteConversationFile(BOB, context);
        assertTrue(ChatConversationPersister.readConversationFromFile(BOB, context).isEmpty());
    }

    @Test
    public void buddyStorageKeepsAnAddressInOneListAndClearsRowsAndEtags() throws Exception {
        startWithBuddies();
        int black = GenericBuddyList.eRcsListTypeBlacklist, white = GenericBuddyList.eRcsListTypeWhitelist;
        int pending = GenericBuddyList.eRcsListTypePendingIncommingList;
        BuddyStorage.addBuddy(new Cbuddy(BOB, "bob", "Bob"));
        BuddyStorage.addBuddy(new Cbuddy(ANN, "ann", ""));
        BuddyStorage.appendBuddyToList(white, BOB);
        BuddyStorage.appendBuddyToList(pending, ANN);
        // An address sits in one list at a time: adding Bob to the blacklist takes him off the
        // whitelist.
        BuddyStorage.appendBuddyToList(black, BOB);
        assertEquals(0, BuddyStorage.getBuddiesFromList(white).size());
        assertEquals("Bob", BuddyStorage.getBuddiesFromList(black).get(0).getName());
        BuddyStorage.setEtagOnList(black, "e1");
        // Clearing a list deletes its buddies' rows as well and resets its etag to "".
        BuddyStorage.clearList(black);
        assertNull(BuddyStorage.getBuddyFromAddress(BOB));
        assertEquals("", BuddyStorage.getEtagOnList(black));
        BuddyStorage.setAsMyself(new Cbuddy(ANN, "ann", ""));
        assertEquals(ANN, BuddyStorage.getMyself().getSipAddress());
        BuddyStorage.setEtagOnList(pending, "e2");
        // Clearing the whole storage removes buddies such as Ann and resets every list's etag,
        // here the pending list's.
        BuddyStorage.clearBuddyStorage();
        assertNull(BuddyStorage.getBuddyFromAddress(ANN));
        assertEquals("", BuddyStorage.getEtagOnList(pending));
    }

    @Test
    public void personActivityRowsReferToTheirPersonWithForeignKeysOn() {
        // An in-memory database, with foreign keys switched on so that an activity row naming an
        // absent person would be refused.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("PRAGMA foreign_keys = ON");
        PersonTable.createTable(db);
        ActivityEnumTable.createTable(db);
        PersonActivityTable.createTable(db);
        // The person row is inserted first, so the activity row that refers to Bob is accepted;
        // the count of 1 checks that.
        db.execSQL("INSERT INTO " + PersonTable.NAME + " (" + PersonTable.PERSONID + ") VALUES (?)", new Object[] { BOB });
        db.execSQL("INSERT INTO " + PersonActivityTable.NAME + " (" + PersonActivityTable.PERSON_ID + ", "
                + PersonActivityTable.ACTIVITY + ") VALUES (?, ?)", new Object[] { BOB, 1 });
        assertEquals(1, DatabaseUtils.queryNumEntries(db, PersonActivityTable.NAME));
        db.close();
    }

    @Test
    public void incomingEventsReachOnlyTheirBuddysChatElseAreStoredUnreadUnderTheSender() {
        startWithBuddies(BOB, ANN);
        // The "com.ixsarix.uniphone.chat" extra carries the buddy the chat is opened for.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(AppHost.app(),
                ChatActivity.class).putExtra("com.ixsarix.uniphone.chat", new Cbuddy(BOB, "bob", ""))).setup();
        ((EditText) chat.get().findViewById(R.id.edit_text_out)).setText("hi");
        chat.get().findViewById(R.id.button_send).performClick();
        // Ann's typing and message must leave Bob's open chat untouched, with the same title and
        // list.
        EnginePeer.buddyTyping(ANN, true);
        EnginePeer.incomingMessage(ANN, "psst");
        AppHost.idle();
        assertEquals("bob", ((TextView) chat.get().findViewById(R.id.chat_title_name_and_address)).getText().toString());
        assertEquals("Me:\nhi\n", AppHost.screenText(chat.get().findViewById(R.id.chat_list)));
        assertEquals("psst", AppHost.notification(1).tickerText.toString());
        // With no chat open for Ann, her message is stored under her name and marked unread.
        assertEquals("ann:psst* ", kinds(ChatConversationPersister.readConversationFromFile(ANN, AppHost.app())));
        // Once Bob's chat is destroyed, his messages are appended to his stored conversation. The
        // first gets a full row under his name, the second a text row, and both are unread.
        chat.pause().stop().destroy();
        EnginePeer.incomingMessage(BOB, "yo");
        EnginePeer.incomingMessage(BOB, "again");
        AppHost.idle();
        assertEquals("Me:hi bob:yo* +again* ", kinds(ChatConversationPersister.readConversationFromFile(BOB, AppHost.app())));
    }
}
