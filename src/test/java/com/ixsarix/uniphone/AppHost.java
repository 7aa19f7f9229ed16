package com.ixsarix.uniphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for tests and the start command, as Android would: creates
 * UniPhoneService, hands its binder to bindService, starts the launcher activity and runs the
 * main looper. Never destroys the service (its onDestroy ends the process).
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes SIP settings complete enough for the engine to register. */
    public static void sipAccount(String user) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("settings_sip_servers_proxy", "sip.provider.example")
                .putString("settings_sip_credentials_user_name", user)
                .putString("settings_sip_credentials_authentication", user)
                .putString("settings_sip_credentials_password", "secret")
                .commit();
    }

    /** Creates the service on a phone (a device with telephony), as Android would. */
    public static UniPhoneService startService() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ServiceController<UniPhoneService> controller = Robolectric.buildService(UniPhoneService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app(), UniPhoneService.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), UniPhoneService.class), binder);
        idle();
        return controller.get();
    }

    public static ActivityController<UniPhoneTabActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), UniPhoneTabActivity.class);
        ActivityController<UniPhoneTabActivity> controller =
                Robolectric.buildActivity(UniPhoneTabActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible views under root, top to bottom. */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
