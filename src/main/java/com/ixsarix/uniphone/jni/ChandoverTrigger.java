/*
 * Polls Wi-Fi scans on a self-rescheduling Handler loop while started, tracks the signal of the
 * access point the phone is on, and reports it to native code. start() registers receivers for
 * scan results and for screen on/off, then posts the first scan. Each scan-results broadcast runs
 * onScanResult. That method feeds a short and a long ring buffer and sends a Crssi snapshot when
 * the short mean changes. It also fires latched threshold callbacks and call-dependent handover
 * callbacks. The call state set from outside and the screen state set by the screen receiver
 * choose the delay between scans, and all state is static.
 */
package com.ixsarix.uniphone.jni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.RssiRingBuffer;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.WifiStateReceiver;
import com.ixsarix.uniphone.wrappers.Crssi;

import java.util.List;

public class ChandoverTrigger
{

  private static final String LOG_TAG = "ChandoverTrigger";

  public static final int VCC_RESTRICTIVE_DISABLER = -86;
  public static final int VCC_PROACTIVE_DISABLER = -80;
  public static final int VCC_SEAMLESS_DISABLER = -76;

  public static final int VCC_RESTRICTIVE_BAD = -90;
  public static final int VCC_RESTRICTIVE_GOOD = -78;

  public static final int VCC_PROACTIVE_BAD = -81;
  public static final int VCC_PROACTIVE_GOOD = -76;

  public static final int VCC_SEAMLESS_BAD = -76;
  public static final int VCC_SEAMLESS_GOOD = -72;

  public static final int VCC_RESTRICTIVE_ENABLER = -80;
  public static final int VCC_PROACTIVE_ENABLER = -77;
  public static final int VCC_SEAMLESS_ENABLER = -73;

  /**
   * Latches: once the bad or good side is reported, that side is not reported again until the
   * opposite side is reported. setRssiTriggers or start clears both latches, and
   * ignoreBadRssiThreshold clears the bad one.
   */
  private static boolean s_bBadRssiThresholdWasReported = false;
  private static boolean s_bGoodRssiThresholdWasReported = false;
  private static boolean s_bIsStarted                    = false;
  /**
   * Assumed on until the first ACTION_SCREEN_OFF broadcast arrives; only updateScanInterval reads
   * it, to pick the idle interval.
   */
  private static boolean s_bIsScreenOn                   = true;

  private static boolean s_bRssiHandoverTriggerEnabled   = false;
  private static boolean s_bRssiThresholdTriggerEnabled  = false;

  private static WifiManager s_WifiManager = null;

  /**
   * Created during class initialization, so it binds to the Looper of whichever thread first loads
   * this class, and that thread must have a Looper.
   */
  private static Handler s_Handler = new Handler();

  /**
   * Values passed to setCallState and to onRssiHandoverTrigger; any other value leaves the scan
   * interval unchanged.
   */
  private static final int eCallStateNone = 0;
  private static final int eCallStateCell = 1;
  private static final int eCallStateVoip = 2;
  private static int s_nCurrentCallState = eCallStateNone;

  private static final int SLOW_SCAN_INTERVAL   = 10000; // 10 sec
  private static final int NORMAL_SCAN_INTERVAL = 1000;  // 1 sec
  private static final int FAST_SCAN_INTERVAL   = 500;   // 500 ms

  /**
   * Read each time s_PerformScan reposts itself, so a change takes effect only after the scan that
   * is already scheduled.
   */
  private static int s_nScanInterval = NORMAL_SCAN_INTERVAL;

  /**
   * These extremes make every comparison false until setRssiTriggers supplies real levels, since
   * no mean is above MAX_VALUE or below MIN_VALUE.
   */
  private static int s_nRssiHandoverGood    = Integer.MAX_VALUE;
  private static int s_nRssiHandoverBad     = Integer.MIN_VALUE;
  private static int s_nRssiThresholdGood   = Integer.MAX_VALUE;
  private static int s_nRssiThresholdBad    = Integer.MIN_VALUE;
  /**
   * Starts at MIN_VALUE so that the first computed short mean differs and triggers onRssi, unless
   * it equals MIN_VALUE.
   */
  private static int s_nLastShortRssi       = Integer.MIN_VALUE;

  private static final int CHANNEL_1_FREQUENCY = 2412;
  private static final int CHANNEL_SPACE       = 5;
  private static final int MAX_CHANNEL         = 14;

  /**
   * The sizes are referenced before their declarations below. This compiles and yields 5 and 20
   * because they are constant variables that are inlined at compile time.
   */
  private static RssiRingBuffer s_RssiShortBuffer = new RssiRingBuffer(ChandoverTrigger.RSSI_SHORT_BUFFER_SIZE);
  private static RssiRingBuffer s_RssiLongBuffer = new RssiRingBuffer(ChandoverTrigger.RSSI_LONG_BUFFER_SIZE);

  private static final int RSSI_SHORT_BUFFER_SIZE = 5;
  private static final int RSSI_LONG_BUFFER_SIZE = 20;

  private static BroadcastReceiver s_ScreenOnOffReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
      // Only the two screen actions registered in start() are handled; any other intent is
      // ignored.
      if ((aIntent != null) && (aIntent.getAction() != null))
      {
        if (aIntent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
          setIsScreenOn(false);
        }
        else if (aIntent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
          setIsScreenOn(true);
        }
      }
    }
  };

  private static BroadcastReceiver s_ScanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
      // Every SCAN_RESULTS_AVAILABLE_ACTION broadcast leads to one pass of onScanResult, including
      // broadcasts for scans not started here.
      ChandoverTrigger.onScanResult();
    }
  };

  private static Runnable s_PerformScan = new Runnable() {
    @Override
    public void run()
    {
      // When Csettings.isVccEnabled() is false, the chain ends without reposting. Within this
      // class only start() posts it again, and only after a stop().
      if (Csettings.isVccEnabled())
      {
        s_WifiManager.startScan();
        s_Handler.postDelayed(s_PerformScan, s_nScanInterval);
      }
    }
  };

  static public void enableRssiHandoverTrigger(boolean baEnable) {
    UniPhoneLog.d(LOG_TAG, "enableRssiHandoverTrigger: " + baEnable);
    s_bRssiHandoverTriggerEnabled = baEnable;
  }

  static public int getCallState()
  {
    return s_nCurrentCallState;
  }

  /**
   * Once this flag is false, the latch check in onScanResult can report the bad side again on the
   * next scan whose short mean is still below the bad level, outside a VoIP call.
   */
  static public void ignoreBadRssiThreshold()
  {
    UniPhoneLog.d(LOG_TAG, "ignoreBadRssiThreshold");
    s_bBadRssiThresholdWasReported = false;
  }

  static public boolean isStarted()
  {
    UniPhoneLog.d(LOG_TAG, "isStarted");
    return s_bIsStarted;
  }

  static public void networkStateChanged(boolean baIsConnected)
  {
    // Repeated calls with the same value do nothing more, because start and stop both check
    // s_bIsStarted.
    if (baIsConnected)
    {
      UniPhoneLog.e(LOG_TAG, "Network connected, starting WiFi scanning");
      ChandoverTrigger.start();
    }
    else
    {
      UniPhoneLog.e(LOG_TAG, "Network disconnected, stopping WiFi scanning");
      ChandoverTrigger.stop();
    }
  }

  static public void setCallState(int naCallState)
  {
    // Accepts any int, but only the three eCallState values change the interval or match the VoIP
    // and cell checks in onScanResult.
    s_nCurrentCallState = naCallState;
    updateScanInterval();
  }

  static public void setRssiTriggers(boolean baEnableRssiHandoverTrigger, boolean baEnableThresholdTrigger,
                                     int naRssiHandoverLow, int naRssiHandoverHigh,
                                     int naRssiHandoverBad, int naRssiHandoverGood)
  {
    UniPhoneLog.d(LOG_TAG, "setRssiTriggers");
    UniPhoneLog.v(LOG_TAG, "s_bRssiHandoverTriggerEnabled = " + baEnableRssiHandoverTrigger
            + "\ns_bRssiThresholdTriggerEnabled = " + baEnableThresholdTrigger
            + "\ns_nRssiHandoverBad = " + naRssiHandoverBad
            + "\ns_nRssiHandoverGood = " + naRssiHandoverGood
            + "\ns_nRssiThresholdBad = " + naRssiHandoverLow
            + "\ns_nRssiThresholdGood = " + naRssiHandoverHigh);
    // The parameters map crosswise: naRssiHandoverLow and naRssiHandoverHigh become the threshold
    // bad and good levels, while naRssiHandoverBad and naRssiHandoverGood become the handover
    // levels.
    s_bRssiHandoverTriggerEnabled = baEnableRssiHandoverTrigger;
    s_bRssiThresholdTriggerEnabled = baEnableThresholdTrigger;

    s_nRssiHandoverBad = naRssiHandoverBad;
    s_nRssiHandoverGood = naRssiHandoverGood;

    s_nRssiThresholdBad = naRssiHandoverLow;
    s_nRssiThresholdGood = naRssiHandoverHigh;

    // Clearing both latches lets the new thresholds fire on the very next scan, even if the old
    // state was already reported.
    s_bGoodRssiThresholdWasReported = false;
    s_bBadRssiThresholdWasReported = false;
  }

  static public void start()
  {
    // Does nothing if already started. The first scan is posted to run right away, and later scans
    // follow at s_nScanInterval.
    if (!s_bIsStarted)
    {
      UniPhoneLog.d(LOG_TAG, "start");
      s_bIsStarted = true;
      s_WifiManager = (WifiManager) UniPhoneService.getInstance().getSystemService(Context.WIFI_SERVICE);
      UniPhoneService.getInstance().registerReceiver(s_ScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
      s_Handler.post(s_PerformScan);
      // The latches are reset here, not in stop(), so each start reports the current threshold
      // state afresh.
      s_bGoodRssiThresholdWasReported = false;
      s_bBadRssiThresholdWasReported = false;
      IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
      UniPhoneService.getInstance().registerReceiver(s_ScreenOnOffReceiver, screenIntentFilter);
      updateScanInterval();
    }
  }

  static public void stop()
  {
    // Cancels the pending scan and unregisters both receivers. s_WifiManager, the ring buffers and
    // the latches keep their values, so the averages resume from old samples after a restart.
    if (s_bIsStarted)
    {
      s_bIsStarted = false;
      UniPhoneLog.e(LOG_TAG, "stop");
      s_Handler.removeCallbacks(s_PerformScan);
      UniPhoneService.getInstance().unregisterReceiver(s_ScanReceiver);
      UniPhoneService.getInstance().unregisterReceiver(s_ScreenOnOffReceiver);
    }
  }

  /**
   * Computes (frequency - 2412) / 5 + 1, capped at 14. For example, 2437 MHz gives 6, and 5180 MHz
   * gives 554, which is capped to 14. Frequencies at or below 2407 give 0 or negative results.
   */
  private static int frequencyToChannel(int naFrequency)
  {
    int nChannel = (naFrequency - CHANNEL_1_FREQUENCY) / CHANNEL_SPACE + 1;
    if (nChannel > MAX_CHANNEL)
    {
      nChannel = MAX_CHANNEL;
    }
    return nChannel;
  }

  private static void onScanResult()
  {


    // A broadcast delivered after stop() does nothing.
    if (s_bIsStarted)
    {
      String sCurrentSsid = WifiStateReceiver.getCurrentSsid();
      String sCurrentBssid = WifiStateReceiver.getCurrentBssid();
      boolean bIsConnected = WifiStateReceiver.isConnectedToWifi();
      int nCurrentLinkSpeed = WifiStateReceiver.getCurrentLinkSpeed();

      int nCurrentChannel = 0;

      // Highest RSSI among other access points of the same SSID
      int nHighestRssi = Integer.MIN_VALUE;

      List<ScanResult> results = s_WifiManager.getScanResults();

      if (results != null)
      {

        for (ScanResult result : results)
        {
          if (FeatureManager.isDebugBuild()
              && (FeatureManager.logLevel() <= 2))
          {
            UniPhoneLog.v(LOG_TAG, "" + result.toString());
          }

          // equals is called on the current SSID and BSSID, so both must be non-null here.
          if (sCurrentSsid.equals(result.SSID))
          {
            // Only the access point the phone is on feeds the buffers and sets the channel. If it
            // is missing from this scan, the buffers keep their earlier samples and the channel
            // stays 0.
            if (sCurrentBssid.equals(result.BSSID))
            {

              // Copy values to the ring buffer
              s_RssiShortBuffer.put(result.level);
              s_RssiLongBuffer.put(result.level);

              // Update channel
              nCurrentChannel = frequencyToChannel(result.frequency);

            }
            else
            {
              // Other access points with the same SSID are tracked only by their best level;
              // nHighestRssi stays MIN_VALUE when there are none.
              if (result.level > nHighestRssi)
              {
                nHighestRssi = result.level;
              }
            }
          }
        }
      }

      // The short mean, over a buffer of 5, drives the bad-side and VoIP checks. The long mean,
      // over a buffer of 20, drives the good-side and cell checks.
      int nShortRssiMean = s_RssiShortBuffer.mean();
      int nLongRssiMean = s_RssiLongBuffer.mean();

      UniPhoneLog.d(LOG_TAG, "RSSI 20 values: " + nLongRssiMean + " RSSI 5 values: " + nShortRssiMean);

      Crssi Rssi = new Crssi(nCurrentChannel, nShortRssiMean, nHighestRssi, nCurrentLinkSpeed, sCurrentSsid, bIsConnected, false);
      // onRssi is skipped when the short mean is unchanged, so a steady signal is sent once rather
      // than on every scan; the snapshot object is built either way.
      if (nShortRssiMean != s_nLastShortRssi)
      {
        onRssi(Rssi);
      }
      s_nLastShortRssi = nShortRssiMean;

      // Only report threshold state if it's enabled
      if (s_bRssiThresholdTriggerEnabled)
      {
        // Make sure to report each threshold state only once.
        if ((!s_bBadRssiThresholdWasReported) && (getCallState() != eCallStateVoip)
            && (nShortRssiMean < s_nRssiThresholdBad))
        {
          // Bad is checked before good in the same scan, and no threshold is reported during a
          // VoIP call. Example with bad -85 and good -70: a short mean of -88 sends false once and
          // clears the good latch, and nothing more is sent while it stays low. Once the long mean
          // exceeds -70 with the short mean not below -85, true is sent.
          s_bBadRssiThresholdWasReported = true;
          s_bGoodRssiThresholdWasReported = false;
          onRssiThresholdTrigger(false);
        }
        else if ((!s_bGoodRssiThresholdWasReported) && (getCallState() != eCallStateVoip)
            && (nLongRssiMean > s_nRssiThresholdGood))
        {
          s_bGoodRssiThresholdWasReported = true;
          s_bBadRssiThresholdWasReported = false;
          onRssiThresholdTrigger(true);
        }
      }

      // Only report RSSI handover state if it's enabled
      if (s_bRssiHandoverTriggerEnabled)
      {
        // Unlike the threshold reports these have no latch, so every scan result fires the
        // callback again while its condition holds.
        if ((getCallState() == eCallStateVoip) && (nShortRssiMean < s_nRssiHandoverBad))
        {
          onRssiHandoverTrigger(eCallStateVoip);
        }
        else if ((getCallState() == eCallStateCell) && (nLongRssiMean > s_nRssiHandoverGood))
        {
          onRssiHandoverTrigger(eCallStateCell);
        }
      }
    }
  }

  private static void setIsScreenOn(boolean baIsScreenOn)
  {
    s_bIsScreenOn = baIsScreenOn;
    updateScanInterval();
  }

  private static void updateScanInterval()
  {
    // Idle with the screen off scans every 10 s, idle with the screen on and during cell calls
    // every 1 s, and during VoIP calls every 500 ms.
    switch (s_nCurrentCallState)
    {
      case eCallStateNone:
        if (s_bIsScreenOn)
        {
          s_nScanInterval = NORMAL_SCAN_INTERVAL;
        }
        else
        {
          s_nScanInterval = SLOW_SCAN_INTERVAL;
        }
        break;
      case eCallStateCell:
        s_nScanInterval = NORMAL_SCAN_INTERVAL;
        break;
      case eCallStateVoip:
        s_nScanInterval = FAST_SCAN_INTERVAL;
        break;
      default:
        break;
    }
    UniPhoneLog.d(LOG_TAG, "Updating scan interval to: " + s_nScanInterval);
  }

  /**
   * Implemented in native code through JNI. onRssiThresholdTrigger gets true for the good side and
   * false for the bad side, and onRssiHandoverTrigger gets the call state whose condition fired.
   */
  public static native void onRssi(Crssi aRssiWrapper);
  public static native void onRssiThresholdTrigger(boolean bAbove);
  public static native void onRssiHandoverTrigger(int nCallState);
}
