package com.ixsarix.uniphone;

import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.ixsarix.uniphone.phone.PhoneViewActivity;
import com.ixsarix.uniphone.stubs.EnginePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README "Start"): runs the app under Robolectric, doing the host's part only,
 * and prints what the screen shows. -Daccount=1001 writes that SIP account first (without it the
 * app starts as a fresh install); -Ddial=5551234 types the number on the keypad and calls it.
 * Its helpers are the host's part for the phone tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The device's contact book, number to name, as its contacts provider answers it. */
    static final Map<String, String> BOOK = new LinkedHashMap<>();

    private static final int[] KEYS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    @Test
    public void start() throws Exception {
        UniPhoneTabActivity tabs = open(System.getProperty("account"));
        Activity top = follow(tabs);
        print("start", top);
        String number = System.getProperty("dial", "");
        for (char c : number.toCharArray()) {
            type(phone(tabs), String.valueOf(c));
            print("key " + c, tabs);
        }
        if (!number.isEmpty()) {
            click(phone(tabs), R.id.button_perform_call);
            awaitCall(1, 2);
            print("call", tabs);
        }
    }

    /** Contacts provider, SIP account (null: none) and service, then the launcher activity. */
    static UniPhoneTabActivity open(String account) {
        host(account);
        return AppHost.launch().get();
    }

    static UniPhoneService host(String account) {
        BOOK.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        if (account != null) {
            AppHost.sipAccount(account);
        }
        return AppHost.startService();
    }

    /** Creates the activities the app has started, as Android would; returns the top one. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity top) throws ClassNotFoundException {
        for (Intent next; (next = shadowOf(AppHost.app()).getNextStartedActivity()) != null; AppHost.idle()) {
            if (next.getComponent() != null) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                top = Robolectric.buildActivity((Class<? extends Activity>) type, next).setup().get();
            }
        }
        return top;
    }

    static PhoneViewActivity phone(UniPhoneTabActivity tabs) {
        return (PhoneViewActivity) tabs.getLocalActivityManager().getActivity("tab" + tabs.getString(R.string.tab_phone));
    }

    static View view(PhoneViewActivity phone, int id) {
        return phone.getViewFlipper().getCurrentView().findViewById(id);
    }

    static void click(PhoneViewActivity phone, int id) {
        view(phone, id).performClick();
        AppHost.idle();
    }

    /** Clicks the keypad's keys for the digits, '*' and '#'. */
    static void type(PhoneViewActivity phone, String keys) {
        for (char c : keys.toCharArray()) {
            click(phone, c == '*' ? R.id.button_star : c == '#' ? R.id.button_hash : KEYS[c - '0']);
        }
    }

    static String input(PhoneViewActivity phone) {
        return ((android.widget.TextView) view(phone, R.id.textview_input)).getText().toString();
    }

    /** Waits (bounded) until the engine's worker thread has the call in that state, then runs the looper. */
    static void awaitCall(int callId, int state) throws InterruptedException {
        for (int i = 0; i < 250 && EnginePeer.callState(callId) != state; i++) {
            Thread.sleep(20);
        }
        AppHost.idle();
    }

    private static void print(String step, Activity top) {
        System.out.println("---- " + step + ": " + top.getClass().getSimpleName() + "\n"
                + AppHost.screenText(top.getWindow().getDecorView())
                + (ShadowToast.getLatestToast() == null ? "" : "(toast) " + ShadowToast.getTextOfLatestToast() + "\n"));
    }

    /** A contacts provider answering the queries the app makes, from BOOK (lookup key = number). */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] all = {"_id", "lookup", "display_name", "has_phone_number", "data1", "data2"};
            MatrixCursor rows = new MatrixCursor(projection != null ? projection : all);
            List<String> path = uri.getPathSegments();
            int id = 0;
            for (Map.Entry<String, String> contact : BOOK.entrySet()) {
                id++;
                boolean match = path.get(0).equals("data") ? (" " + selection).endsWith(" " + id)
                        : path.get(path.size() - 1).equals(contact.getKey());
                if (match) {
                    Object[] values = {id, contact.getKey(), contact.getValue(), 1, contact.getKey(), 2};
                    MatrixCursor.RowBuilder row = rows.newRow();
                    for (int i = 0; i < all.length; i++) {
                        row.add(all[i], values[i]);
                    }
                }
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
