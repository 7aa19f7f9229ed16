package com.ixsarix.uniphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.screen.ScreenController;
import com.ixsarix.uniphone.stubs.EnginePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Wake locks, keyguard and the proximity blanker during VoIP calls, and the headset's part in them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversScreenTest {

    private UniPhoneTabActivity activity;
    private Sensor proximity;

    /** A phone with a proximity sensor, the service and the tab screen. */
    private void startApp() {
        // Undo the controller of an earlier test's service, as that service's onDestroy would have.
        ScreenController earlier = ScreenController.getInstance();
        if (earlier != null) {
            earlier.uninitialize();
        }
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors()).addSensor(proximity);
        AppHost.sipAccount("1001");
        AppHost.startService();
        activity = AppHost.launch().get();
    }

    private static SensorManager sensors() {
        return (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
    }

    private void dial() throws InterruptedException {
        Cphone.dialCallIfReady(activity, "5550100", "", "", false);   // as the keypad's call button
        AppHost.ringing(1);
    }

    private void proximity(float centimetres) {
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {centimetres}).build());
    }

    private boolean blank() {
        return activity.findViewById(R.id.blank).getVisibility() == View.VISIBLE;
    }

    private static boolean held(String lock) {
        return ReflectionHelpers.<PowerManager.WakeLock>getField(ScreenController.getInstance(), lock).isHeld();
    }

    private static boolean keyguardOn() {
        KeyguardManager keyguard = (KeyguardManager) AppHost.app().getSystemService(Context.KEYGUARD_SERVICE);
        return shadowOf(keyguard.newKeyguardLock("test")).isEnabled();
    }

    private boolean swallowed(int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void screenBlanksNearTheEarDuringAVoipCall() throws Exception {
        startApp();
        dial();
        assertTrue(held("m_FullWakeLock"));
        proximity(0f);
        assertTrue(blank());
        assertTrue(swallowed(KeyEvent.KEYCODE_5));
        proximity(5f);
        assertFalse(blank());
        assertFalse(swallowed(KeyEvent.KEYCODE_5));

        EnginePeer.remoteAnswer(1);
        AppHost.idle();
        assertFalse(keyguardOn());
        proximity(0f);
        assertTrue(blank());

        EnginePeer.remoteHangup(1);
        AppHost.idle();
        assertFalse(blank());
        assertFalse(held("m_FullWakeLock"));
        assertTrue(keyguardOn());
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    private static void headset(boolean plugged) {
        AppHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        AppHost.idle();
    }

    @Test
    public void headsetStopsBlankingAndUnpluggingBringsItBack() throws Exception {
        startApp();
        dial();
        EnginePeer.remoteAnswer(1);
        AppHost.idle();
        headset(true);
        assertTrue(held("m_PartialWakeLock"));
        assertFalse(held("m_FullWakeLock"));
        proximity(0f);
        assertFalse(blank());
        headset(false);
        assertTrue(held("m_FullWakeLock"));
        proximity(0f);
        assertTrue(blank());
        EnginePeer.remoteHangup(1);
        AppHost.idle();
    }

    @Test
    public void headsetPluggedInWhileDialingStopsTheBlanking() throws Exception {
        startApp();
        dial();
        proximity(0f);
        assertTrue(blank());
        headset(true);
        assertFalse(blank());
        proximity(0f);
        assertFalse(blank());
        EnginePeer.remoteHangup(1);
        AppHost.idle();
    }

    @Test
    public void controllerFollowsCallStateHeadsetAndProximityThreshold() {
        startApp();
        ScreenController screen = ScreenController.getInstance();
        headset(true);                          // idle: nothing to change
        assertFalse(held("m_FullWakeLock") || held("m_PartialWakeLock"));
        screen.handleCallStateChange(2);        // dialing with a headset: awake, no blanking
        assertTrue(held("m_FullWakeLock"));
        proximity(0f);
        assertFalse(blank());
        headset(false);
        proximity(0.99f);
        assertTrue(blank());
        proximity(1f);
        assertFalse(blank());
        proximity(0f);
        screen.handleCallStateChange(4);        // on hold: blanking stops, the lock stays
        assertFalse(blank());
        proximity(0f);
        assertFalse(blank());
        assertTrue(held("m_FullWakeLock"));
        screen.handleCallStateChange(5);        // incoming: awake, keyguard off, no blanking
        assertFalse(keyguardOn());
        proximity(0f);
        assertFalse(blank());
        screen.handleCallStateChange(1);
        assertFalse(held("m_FullWakeLock"));
        assertTrue(keyguardOn());
    }
}
