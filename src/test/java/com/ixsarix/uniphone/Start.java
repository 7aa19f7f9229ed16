package com.ixsarix.uniphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.ixsarix.uniphone.phone.PhoneViewActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README "Start"): runs the app under Robolectric, doing the host's part only,
 * and prints what the screen shows. -Daccount=1001 writes that SIP account first (without it the
 * app starts as a fresh install); -Ddial=5551234 types the number on the keypad and calls it.
 * Its helpers are the host's part for the phone tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final int[] KEYS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);  // a device's storage, for the log file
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
            AppHost.ringing(1);
            print("call", tabs);
        }
        File log = ReflectionHelpers.getStaticField(UniPhoneLog.class, "s_File");
        System.out.println("---- log file: " + log + ", " + (log == null ? 0 : log.length()) + " bytes");
    }

    /** SIP account (null: none) and service, then the launcher activity. */
    static UniPhoneTabActivity open(String account) {
        host(account);
        return AppHost.launch().get();
    }

    static UniPhoneService host(String account) {
        if (account != null) {
            AppHost.sipAccount(account);
        }
        return AppHost.startService();
    }

    /** Creates the activities the app has started, as Android would; returns the top one. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity top) throws ClassNotFoundException {
        for (Intent next; (next = AppHost.started()) != null; AppHost.idle()) {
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
        AppHost.click(view(phone, id));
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

    private static void print(String step, Activity top) {
        System.out.println("---- " + step + ": " + top.getClass().getSimpleName() + "\n"
                + AppHost.screenText(top)
                + (ShadowToast.getLatestToast() == null ? "" : "(toast) " + ShadowToast.getTextOfLatestToast() + "\n"));
    }
}
