package com.ixsarix.uniphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.uniphone.calllog.CallLogDatabaseHelper;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.stubs.EnginePeer;

import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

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

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Writes SIP settings complete enough for the engine to register. */
    public static void sipAccount(String user) {
        prefs().edit()
                .putString("settings_sip_servers_proxy", "sip.provider.example")
                .putString("settings_sip_credentials_user_name", user)
                .putString("settings_sip_credentials_authentication", user)
                .putString("settings_sip_credentials_password", "secret")
                .commit();
    }

    /**
     * Creates the service on a phone (a device with telephony, a contacts provider, here an empty
     * {@link HostContacts}, and networks named as a device names them), as Android would.
     */
    public static UniPhoneService startService() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        HostContacts.install();
        for (NetworkInfo info : app().getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
        }
        // Each test is a new process with its own files: the call log helper of an earlier test
        // would still hold that test's database open.
        ReflectionHelpers.setStaticField(CallLogDatabaseHelper.class, "mInstance", null);
        // ... and no screen of it is visible yet (earlier tests' screens were never stopped).
        ReflectionHelpers.setStaticField(VisibilityHandler.class, "s_nUniPhoneActivitiesVisibilityState", 0);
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

    /** Clicks the view as the user would and runs the looper. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** The next activity the app has started (null: none). */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Creates the activity the app has just started, which must be of this type, as Android would. */
    public static <T extends Activity> ActivityController<T> opened(Class<T> type) {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The app's notification with this id (null: none shown). */
    public static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Waits (up to 5 s) for the stand-in's worker thread to ring the dialled call, runs the looper, asserts it rings. */
    public static void ringing(int call) {
        for (int i = 0; i < 250 && EnginePeer.callState(call) != 2; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertEquals(2, EnginePeer.callState(call));
    }

    /**
     * FeatureManager flags set as another build has them, for one test: a test class holds
     * {@code @Rule public final AppHost.Flags flags = new AppHost.Flags();}, set() initialises the
     * FeatureManager first (a later initialize keeps the value) and the rule restores them after the test.
     */
    public static final class Flags extends ExternalResource {
        private final Map<String, Object> m_Old = new HashMap<>();

        public void set(String field, Object value) {
            FeatureManager.initialize(app());
            m_Old.putIfAbsent(field, ReflectionHelpers.getStaticField(FeatureManager.class, field));
            ReflectionHelpers.setStaticField(FeatureManager.class, field, value);
        }

        @Override
        protected void after() {
            m_Old.forEach((field, value) -> ReflectionHelpers.setStaticField(FeatureManager.class, field, value));
        }
    }

    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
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
