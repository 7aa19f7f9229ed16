package com.ixsarix.uniphone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part for the tab screen. Robolectric's own TabHost, TabActivity and ActivityGroup shadows
 * keep tabs in a list and never start the tab activities, and its ActivityThread cannot launch
 * an embedded activity. These shadows (named in robolectric.properties, so every test has them)
 * let the platform's tab code run and start each tab's activity, as a device does: created,
 * started and resumed inside its parent, its window shown as the tab's content, paused when its
 * tab is left or its parent pauses, stopped (every started one) with its parent, resumed when it
 * comes back.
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
        private final Map<String, ActivityController<? extends Activity>> m_Started = new HashMap<>();
        private ActivityController<? extends Activity> m_Current;
        private boolean m_bCurrentResumed;
        /** The parent's state: a tab chosen while it is paused or stopped waits for its resume. */
        private boolean m_bParentResumed = true;
        private boolean m_bParentStopped;
        private final Set<ActivityController<? extends Activity>> m_Stopped = new HashSet<>();

        /** Starts the tab's activity the first time; switching tabs pauses the one left and resumes the other. */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> child = m_Started.get(id);
            if (child == m_Current && child != null) {
                return child.get().getWindow();
            }
            pauseCurrent();
            if (child == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName());
                child = Robolectric.buildActivity(type, intent);
                child.create();
                Activity parent = ReflectionHelpers.getField(m_Real, "mParent");
                ReflectionHelpers.setField(child.get(), "mParent", parent);
                ((ShadowActivity) Shadow.extract(child.get())).setParent(parent); // Robolectric's getParent() reads the shadow
                ReflectionHelpers.setField(child.get(), "mEmbeddedID", id);
                child.start().postCreate(null);
                m_Started.put(id, child);
                if (m_bParentStopped && m_Stopped.add(child)) {
                    child.stop();
                }
            }
            m_Current = child;
            if (m_bParentResumed) {
                resumeCurrent();
            }
            return child.get().getWindow();
        }

        @Implementation
        protected void dispatchResume() {
            m_bParentResumed = true;
            m_bParentStopped = false;
            resumeCurrent();
        }

        private void resumeCurrent() {
            if (m_Current != null && !m_bCurrentResumed) {
                if (m_Stopped.remove(m_Current)) {
                    m_Current.restart().start();
                }
                m_Current.resume();
                m_bCurrentResumed = true;
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            m_bParentResumed = false;
            pauseCurrent();
        }

        private void pauseCurrent() {
            if (m_Current != null && m_bCurrentResumed) {
                m_Current.pause();
                m_bCurrentResumed = false;
            }
        }

        @Implementation
        protected void dispatchStop() {
            dispatchPause(false);
            m_bParentStopped = true;
            for (ActivityController<? extends Activity> child : m_Started.values()) {
                if (m_Stopped.add(child)) {
                    child.stop();
                }
            }
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> child = m_Started.get(id);
            return child == null ? null : child.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return m_Current == null ? null : m_Current.get();
        }
    }
}
