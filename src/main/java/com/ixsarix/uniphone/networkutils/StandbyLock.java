/*
 * Wraps a full-mode wifi lock and a partial wake lock, both non-reference-counted, so one release
 * undoes any number of acquires. enableLock always takes the wifi lock and takes the wake lock
 * only when PPP is enabled. disableWakeLock drops the wake lock only when PPP is off, and
 * disableLock releases both.
 */
package com.ixsarix.uniphone.networkutils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.ixsarix.uniphone.jni.Csettings;

/**
 * Holds a wifi lock and, when PPP is enabled,
 * a partial wake lock.
 */
public class StandbyLock {
    private static final String UNIPHONE_WIFI_LOCK_TAG = "Uniphone-wifi-lock";
    private static final String UNIPHONE_PARTIAL_WAKE_LOCK_TAG = "Uniphone-partial-lock";
    private android.net.wifi.WifiManager.WifiLock m_wifiLock = null;
    private PowerManager.WakeLock m_wakeLock = null;

    public StandbyLock(Context AContext){
        m_wifiLock = ((WifiManager)AContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, UNIPHONE_WIFI_LOCK_TAG);
        // With counting off, repeated enableLock calls need only one release.
        m_wifiLock.setReferenceCounted(false);
        m_wakeLock = ((PowerManager)AContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, UNIPHONE_PARTIAL_WAKE_LOCK_TAG);
        m_wakeLock.setReferenceCounted(false);
    }

    public void disableLock(){
        m_wifiLock.release();
        // The isHeld check skips releasing a wake lock that is not held.
        if(m_wakeLock.isHeld()){
            m_wakeLock.release();
        }
    }

    public void disableWakeLock(){
        if(!Csettings.isPppEnabled() && m_wakeLock.isHeld()){
            m_wakeLock.release();
        }
    }

    public void enableLock(){
        m_wifiLock.acquire();
        if(Csettings.isPppEnabled()){
            enableWakeLock();
        }

    }

    /**
     * This acquires without a PPP check, unlike enableLock.
     */
    public void enableWakeLock(){
        m_wakeLock.acquire();
    }

}
