package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.rcs.AddBuddy;
import com.ixsarix.uniphone.rcs.BuddyList;
import com.ixsarix.uniphone.rcs.InviteList;
import com.ixsarix.uniphone.stubs.EnginePeer;
import com.ixsarix.uniphone.wrappers.Cbuddy;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 55-60: the buddy list tab, invitations, adding, own presence, buddy and list menus. */
@RunWith(RobolectricTestRunner.class)
public class RcsBuddyTest {
    static final String BOB = "sip:bob@sip.provider.example";
    static final String ANN = "sip:ann@sip.provider.example";

    /** The device's content providers the tested paths query: none of contacts, one picked image. */
    public static class Provider extends ContentProvider {
        static String s_ImagePath;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if (s_ImagePath != null && u.getAuthority().equals("media")) c.addRow(new Object[] {s_ImagePath});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void noOldInvitations() {
        InviteList.getInstance().get().clear();
    }

    private static ActivityController<UniPhoneTabActivity> start() {
        AppHost.sipAccount("1001");
        AppHost.startService();
        return AppHost.launch();
    }

    static BuddyList buddies(UniPhoneTabActivity tabs) {
        tabs.getTabHost().setCurrentTab(UniPhoneTabActivity.BUDDY_LIST_TAB_POSITION);
        AppHost.idle();
        return (BuddyList) tabs.getLocalActivityManager().getCurrentActivity();
    }

    static void befriend(String sip) {
        CrcsManager.inviteBuddy(new Cbuddy(sip, "", ""));
        EnginePeer.buddyAccepts(sip);
        AppHost.idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void contextMenu(BuddyList list, int row, int itemId) {
        list.getListView().getChildAt(row).performLongClick();
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) shadowOf(dialog()).clickOnItem(i);
        }
        AppHost.idle();
    }

    static int drawableId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void buddyListShowsInvitationFirstThenBuddiesWithPresenceAndUnreadHighlighted() {
        UniPhoneTabActivity tabs = start().get();
        befriend(BOB);
        befriend(ANN);
        EnginePeer.buddyPresence(BOB, 4, "at lunch");
        EnginePeer.incomingMessage(ANN, "call me");
        EnginePeer.buddyInvites("sip:cid@sip.provider.example", "Cid");
        AppHost.idle();
        BuddyList list = buddies(tabs);
        assertEquals("Cid wants to add you as a buddy.\nbob\nat lunch\nann\nOffline\n",
                AppHost.screenText(list.getListView()));
        View bob = list.getListView().getChildAt(1);
        assertEquals(android.R.drawable.presence_away,
                drawableId(((ImageView) bob.findViewById(R.id.presence_icon)).getDrawable()));
        assertEquals(R.drawable.contact_log_item_background, drawableId(bob.getBackground()));
        assertEquals(R.drawable.buddy_item_hight_light_bachground,
                drawableId(list.getListView().getChildAt(2).getBackground()));
    }

    @Test
    public void invitationNotificationOpensTheBuddyTabWhereAcceptMakesABuddy() {
        ActivityController<UniPhoneTabActivity> app = start();
        assertTrue(EnginePeer.buddyInvites(BOB, "Bob"));
        AppHost.idle();
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        app.newIntent(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent());
        AppHost.idle();
        assertEquals(4, app.get().getTabHost().getCurrentTab());
        assertEquals("Bob wants to add you as a buddy.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(0, EnginePeer.buddyType(BOB));
        BuddyList list = (BuddyList) app.get().getLocalActivityManager().getCurrentActivity();
        assertEquals("Bob\nOffline\n", AppHost.screenText(list.getListView()));
        assertEquals(null, shadowOf(nm).getNotification(2));
    }

    @Test
    public void invitationRowCanBeIgnoredThenBlocked() {
        BuddyList list = buddies(start().get());
        EnginePeer.buddyInvites(BOB, "Bob");
        AppHost.idle();
        list.getListView().getChildAt(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("Bob wants to add you as a buddy.\n", AppHost.screenText(list.getListView()));
        assertEquals(3, EnginePeer.buddyType(BOB));
        list.getListView().getChildAt(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertEquals(0, list.getListView().getCount());
        assertEquals(1, EnginePeer.buddyType(BOB));
        assertTrue(InviteList.getInstance().get().isEmpty());
    }

    @Test
    public void addBuddyInvitesTheAddressAndListsIt() {
        BuddyList list = buddies(start().get());
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_add_buddy));
        AddBuddy add = Robolectric.buildActivity(AddBuddy.class,
                shadowOf(AppHost.app()).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.add_buddy_address)).setText(ANN);
        add.findViewById(R.id.add_buddy_commit_button).performClick();
        AppHost.idle();
        assertTrue(add.isFinishing());
        assertEquals(2, EnginePeer.buddyType(ANN));
        assertEquals("ann\nOffline\n", AppHost.screenText(list.getListView()));
        EnginePeer.buddyAccepts(ANN);
        AppHost.idle();
        assertEquals(0, EnginePeer.buddyType(ANN));
        assertEquals(1, list.getListView().getCount());
    }

    @Test
    public void ownStatusNoteAndPictureAreSet() throws Exception {
        BuddyList list = buddies(start().get());
        list.findViewById(R.id.my_status_button).performClick();
        shadowOf(dialog()).clickOnItem(1); // Offline
        AppHost.idle();
        assertEquals(1, CrcsManager.getOwnPresence().getPresenceStatus());
        assertEquals(android.R.drawable.presence_offline,
                drawableId(((ImageView) list.findViewById(R.id.my_status_button)).getDrawable()));
        EditText note = (EditText) list.findViewById(R.id.my_status_editoer);
        note.setText("in a meeting");
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idle();
        assertEquals("in a meeting", CrcsManager.getOwnPresence().getPresenceNote());
        assertEquals(1, CrcsManager.getOwnPresence().getPresenceStatus());

        File picture = new File(AppHost.app().getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Provider.s_ImagePath = picture.getPath();
        Robolectric.setupContentProvider(Provider.class, "media");
        list.findViewById(R.id.my_image_button).performClick();
        Intent pick = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
        Bitmap shown = ((BitmapDrawable) ((ImageView) list.findViewById(R.id.my_image_button)).getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
    }

    @Test
    public void deleteBuddyAfterConfirming() {
        BuddyList list = buddies(start().get());
        befriend(BOB);
        contextMenu(list, 0, R.id.context_menu_delete);
        assertEquals(0, EnginePeer.buddyType(BOB));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(-1, EnginePeer.buddyType(BOB));
        assertEquals(0, list.getListView().getCount());
    }

    @Test
    public void callBuddyDialsItsUserNameOnThePhoneTab() throws Exception {
        UniPhoneTabActivity tabs = start().get();
        BuddyList list = buddies(tabs);
        befriend(BOB);
        Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        contextMenu(list, 0, R.id.context_menu_call);
        for (int i = 0; i < 200 && EnginePeer.callState(1) != 2; i++) Thread.sleep(10);
        AppHost.idle();
        assertEquals(2, EnginePeer.callState(1));
        assertEquals(UniPhoneTabActivity.PHONE_VIEW_TAB_POSITION, tabs.getTabHost().getCurrentTab());
    }

    @Test
    public void buddyListMenuReachesItsScreens() {
        BuddyList list = buddies(start().get());
        shadowOf(list).clickMenuItem(R.id.menu_log_out);
        AppHost.idle();
        assertFalse(Cphone.isVoipPhoneReady());
        shadowOf(list).clickMenuItem(R.id.menu_log_in);
        AppHost.idle();
        assertTrue(Cphone.isVoipPhoneReady());
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        assertEquals(UserPreferencesActivity.class.getName(), nextScreen().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.menu_help);
        Intent help = nextScreen();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(HelpActivity.InternalWebPage.HELP.getCode(), help.getIntExtra("internalwebpage", -1));
        shadowOf(list).clickMenuItem(R.id.menu_about);
        assertEquals(com.ixsarix.uniphone.about.AboutActivity.class.getName(), nextScreen().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.menu_exit);
        assertEquals(UniPhoneService.class.getName(),
                shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    private static Intent nextScreen() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }
}
