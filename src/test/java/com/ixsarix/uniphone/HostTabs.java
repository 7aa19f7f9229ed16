package com.ixsarix.uniphone;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part for the tab screen. Robolectric's own TabHost, TabActivity and ActivityGroup shadows
 * keep tabs in a list and never start the tab activities, and its ActivityThread cannot launch
 * an embedded activity. These shadows (named in robolectric.properties, so every test has them)
 * let the platform's tab code run and start each tab's activity, as a device does: created,
 * started and resumed inside its parent, its window shown as the tab's content.
 */
public final class HostTabs {

    private HostTabs() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class EmbeddedActivities {
        @RealObject
        private LocalActivityManager m_Real;
        private final Map<String, Activity> m_Started = new HashMap<>();
        private Activity m_Current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity child = m_Started.get(id);
            if (child == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                controller.create();
                ReflectionHelpers.setField(controller.get(), "mParent", ReflectionHelpers.getField(m_Real, "mParent"));
                controller.start().postCreate(null).resume();
                child = controller.get();
                m_Started.put(id, child);
            }
            m_Current = child;
            return child.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return m_Started.get(id);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return m_Current;
        }
    }
}
