/*
 * Listens to the default shared preferences and turns setting changes into SIP stack
 * reinitialisation, RCS user updates, VCC threshold updates, 3G connection changes and
 * home-country updates. Changes only set pending flags; when automatic reinitialise is on and a
 * SIP key changed, one delayed run of the shared ReinitializeSIPSettings task is posted, so a
 * burst of edits leads to a single reinitialise. startSettingsChange and stopSettingsChange
 * bracket a batch edit: start suspends scheduling and clears the flags, and stop runs a
 * reinitialiser straight away. If a VoIP call is active the run defers and waits for a CALLS_IDLE
 * broadcast, then runs again.
 */
package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ixsarix.uniphone.jni.ChandoverTrigger;
import com.ixsarix.uniphone.jni.CnetworkManager;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.CrcsManager;
import com.ixsarix.uniphone.jni.Csettings;

public class SettingsMonitor implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String LOG_TAG = "SettingsMonitor";
    /**
     * Default for a missing VCC level key; Integer.parseInt turns it into -1.
     */
    private static final String NO_VCC = "-1";

    private Context             m_Context;
    private SharedPreferences   m_Preferences;
    private Handler             m_ReinitializeTimer;
    private ReinitializeSIPSettings m_ReinitializeTask;
    /**
     * Pending-change flags set by onSharedPreferenceChanged, read by ReinitializeSIPSettings.run
     * and cleared by resetReinitializtionsChecks.
     */
    private boolean             m_bReinitializeWithChangedSettings = false;
    private boolean             m_bRcsUserChanged = false;
    private boolean             m_bVccLevelChanged = false;
    private boolean             m_bAutomaticReinitialize = true;
    /**
     * Stops a second delayed run from being posted while one is pending; it is cleared only when a
     * run finishes in automatic mode without waiting for calls, so a deferred run also blocks new
     * timers.
     */
    private boolean             m_bIsScheduled = false;
    /**
     * Registered only while a run is waiting for calls to go idle, and unregistered when a run
     * completes.
     */
    private PhoneViewEventReceiver  m_PhoneViewEventReceiver = null;

    /**
     * 2000 ms between the first SIP setting change and the reinitialise.
     */
    private static final long   m_nREINITIALIZE_TIME = 2*1000;

    public SettingsMonitor(Context aContext)
    {
        m_Preferences = PreferenceManager.getDefaultSharedPreferences(aContext);
        m_Preferences.registerOnSharedPreferenceChangeListener(this);

        // A Handler created this way is bound to the constructing thread's Looper, so the
        // constructor must run on a thread with a Looper and the delayed task runs on that thread.
        m_ReinitializeTimer = new Handler();
        // The shared task starts with the VoIP-enabled setting read at construction;
        // automaticallyEnableVoip changes it later.
        m_ReinitializeTask = new ReinitializeSIPSettings(Csettings.isVoipEnabled());
        m_Context = aContext;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String saKey)
    {
        UniPhoneLog.i(LOG_TAG, "onSharedPreferenceChanged: " + saKey);

        // The 3G key acts at once without any reinitialise; it is also checked again in the
        // home-country block below.
        if (saKey.equals("settings_sip_advanced_allow_3g_sip"))
        {
            handleAllow3gSettingsChanged(aSharedPreferences.getBoolean("settings_sip_advanced_allow_3g_sip", false));
        }
        else if (isSipRelatedSetting(saKey))
        {
            m_bReinitializeWithChangedSettings = true;
        }
        else if (saKey.equals("settings_vcc_vcc_service_level"))
        {
            m_bVccLevelChanged = true;
            // The chosen level is mapped to four RSSI thresholds written back as preferences right
            // away; the matching Cphone reinitialise happens later, in the run.
            int nVccVccServiceLevelValue = Integer.parseInt(aSharedPreferences.getString("settings_vcc_vcc_service_level", NO_VCC));
            switch (nVccVccServiceLevelValue)
            {
                case UniPhoneSettings.eVccServiceLevelRestrictive:
                    UniPhoneService.getInstance().setIntPreference("rssi_high_level", ChandoverTrigger.VCC_RESTRICTIVE_GOOD);
                    UniPhoneService.getInstance().setIntPreference("rssi_low_level", ChandoverTrigger.VCC_RESTRICTIVE_BAD);
                    UniPhoneService.getInstance().setIntPreference("rssi_enable_level", ChandoverTrigger.VCC_RESTRICTIVE_ENABLER);
                    UniPhoneService.getInstance().setIntPreference("rssi_disable_level", ChandoverTrigger.VCC_RESTRICTIVE_DISABLER);
                    break;
                case UniPhoneSettings.eVccServiceLevelProactive:
                    UniPhoneService.getInstance().setIntPreference("rssi_high_level", ChandoverTrigger.VCC_PROACTIVE_GOOD);
                    UniPhoneService.getInstance().setIntPreference("rssi_low_level", ChandoverTrigger.VCC_PROACTIVE_BAD);
                    UniPhoneService.getInstance().setIntPreference("rssi_enable_level", ChandoverTrigger.VCC_PROACTIVE_ENABLER);
                    UniPhoneService.getInstance().setIntPreference("rssi_disable_level", ChandoverTrigger.VCC_PROACTIVE_DISABLER);
                    break;
                case UniPhoneSettings.eVccServiceLevelSeamless:
                    UniPhoneService.getInstance().setIntPreference("rssi_high_level", ChandoverTrigger.VCC_SEAMLESS_GOOD);
                    UniPhoneService.getInstance().setIntPreference("rssi_low_level", ChandoverTrigger.VCC_SEAMLESS_BAD);
                    UniPhoneService.getInstance().setIntPreference("rssi_enable_level", ChandoverTrigger.VCC_SEAMLESS_ENABLER);
                    UniPhoneService.getInstance().setIntPreference("rssi_disable_level", ChandoverTrigger.VCC_SEAMLESS_DISABLER);
                    break;
            }
        }

        // Checked separately from the chain above, so one SIP key with RCS enabled sets both the
        // SIP flag and the RCS flag.
        if (FeatureManager.isRcsEnabled() && isXcapRelatedSetting(saKey))
        {
            m_bRcsUserChanged = true;
        }

        if (FeatureManager.useInHomeCountry())
        {
            if (saKey.equals("settings_sip_advanced_use_in_home_country") ||
                    saKey.equals("allow_on_local") ||
                    saKey.equals("allow_on_radio") ||
                    saKey.equals("settings_sip_advanced_allow_3g_sip") ||
                    saKey.equals("is_voip_login_enabled"))
            {
                UniPhoneService.getInstance().getHomeCountryHandler().useInHomeCountrySettingChanged();
            }
        }

        // Only a SIP change schedules a run; a VCC or RCS change alone waits for the next run,
        // from a later SIP change or from stopSettingsChange.
        if (FeatureManager.isAutomaticReinitializeEnabled() && m_bAutomaticReinitialize && m_bReinitializeWithChangedSettings && !m_bIsScheduled)
        {
            UniPhoneLog.d(LOG_TAG, "Schedule automatic reinitialize");
            m_ReinitializeTimer.postDelayed(m_ReinitializeTask, m_nREINITIALIZE_TIME);
            m_bIsScheduled = true;
        }
    }

    /**
     * Applies the pending flags; m_bEnableVoip decides whether VoIP is switched back on after a
     * successful SIP reinitialise.
     */
    private class ReinitializeSIPSettings implements Runnable
    {
        private boolean m_bEnableVoip = false;

        public ReinitializeSIPSettings(boolean baEnableVoip)
        {
            m_bEnableVoip = baEnableVoip;
        }

        public void enableVoip(boolean baEnableVoip)
        {
            m_bEnableVoip = baEnableVoip;
        }

        public void run()
        {
            UniPhoneLog.d(LOG_TAG, "ReinitializeSIPSettings");
            boolean bWaitForCallsIdle = false;
            if (m_bReinitializeWithChangedSettings)
            {
                // With empty SIP settings VoIP is switched off and the stack reinitialised anyway;
                // the popup is suppressed while a provisioning or configure wizard is running.
                if (Csettings.isSipSettingsEmpty())
                {
                    Cphone.enableVoip(false, Csettings.isVoipLoginEnabled());
                    Cphone.reinitialize(true);

                    if (!FeatureManager.isProvisioningWizard() && !FeatureManager.isConfigureWizard())
                    {
                        UiUtilities.popUpStringFromResources(UniPhoneService.getInstance(), R.string.settings_sip_settings_are_empty);
                    }
                }
                else
                {
                    // An active VoIP call defers only the SIP reinitialise, and only in automatic
                    // mode; stopSettingsChange sets automatic mode before its run, so it defers
                    // too.
                    if (m_bAutomaticReinitialize && Cphone.hasVoipCall())
                    {
                        bWaitForCallsIdle = true;
                    }
                    else
                    {
                        UniPhoneLog.d(LOG_TAG, "Sip settings changed - reinitializing SIP stack");
                        Cphone.reinitialize(true);

                        // Re-enable VoIP if requested
                        if (m_bEnableVoip)
                        {
                            Cphone.enableVoip(true, Csettings.isVoipLoginEnabled());
                        }
                    }
                }
            }

            // RCS and VCC changes are applied even when the SIP step is deferred; because the
            // flags are kept on deferral, they are applied again by the run that follows
            // CALLS_IDLE.
            if (m_bRcsUserChanged)
            {
                CrcsManager.onRcsUserChanged();
            }

            if (m_bVccLevelChanged)
            {
                UniPhoneLog.d(LOG_TAG, "VCC settings changed - reinitializing");
                Cphone.reinitialize(false);
            }

            // Outside automatic mode, i.e. during a batch edit, the flags and the scheduled state
            // are left as they are.
            if (m_bAutomaticReinitialize)
            {
                if (!bWaitForCallsIdle)
                {
                    UniPhoneLog.i(LOG_TAG, "Reinititialization done");
                    resetReinitializtionsChecks();
                    m_bIsScheduled = false;

                    if (m_PhoneViewEventReceiver != null)
                    {
                        m_Context.unregisterReceiver(m_PhoneViewEventReceiver);
                        m_PhoneViewEventReceiver = null;
                    }
                }
                else
                {
                    UniPhoneLog.i(LOG_TAG, "Reinititialization failed, rescheduling");
                    // Registered once; each CALLS_IDLE broadcast then starts a fresh run that
                    // retries the deferred work.
                    if (m_PhoneViewEventReceiver == null)
                    {
                        m_PhoneViewEventReceiver = new PhoneViewEventReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.ixsarix.uniphone.CALLS_IDLE");
                        m_Context.registerReceiver(m_PhoneViewEventReceiver, filter);
                    }
                }
            }
        }
    }

    private class PhoneViewEventReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null)
            {
                UniPhoneLog.v(LOG_TAG, "Received intent: " + intent.getAction());
                if (intent.getAction().equals("com.ixsarix.uniphone.CALLS_IDLE"))
                {
                    // A new task with VoIP re-enable false, so a run triggered by calls going idle
                    // never switches VoIP back on itself.
                    new ReinitializeSIPSettings(false).run();
                }
            }
        }
    }

    /**
     * Affects only the shared task posted by the timer, not the tasks created in
     * stopSettingsChange or on CALLS_IDLE.
     */
    public void automaticallyEnableVoip(boolean baEnable)
    {
        m_ReinitializeTask.enableVoip(baEnable);
    }

    /**
     * Clearing the flags drops changes made before the batch; changes made during it are collected
     * and applied when stopSettingsChange runs.
     */
    public void startSettingsChange()
    {
        UniPhoneLog.d(LOG_TAG, "startSettingsChange");
        m_bAutomaticReinitialize = false;
        resetReinitializtionsChecks();
    }

    /**
     * Runs synchronously on the caller's thread with VoIP re-enable set to true, and, when it does
     * not defer, clears m_bIsScheduled and the flags.
     */
    public void stopSettingsChange()
    {
        UniPhoneLog.d(LOG_TAG, "stopSettingsChange");
        m_bAutomaticReinitialize = true;
        ReinitializeSIPSettings reinitializer = new ReinitializeSIPSettings(true);
        reinitializer.run();
    }

    private void handleAllow3gSettingsChanged(boolean baPppAllowed)
    {
        CnetworkManager.enablePppConnection(baPppAllowed);
    }

    /**
     * The servers and nat keys are matched by prefix, the others by exact name.
     */
    private boolean isSipRelatedSetting(String saKey)
    {
        boolean bIsSipSetting = false;

        if (saKey.startsWith("settings_sip_servers")
            || saKey.equals("settings_sip_credentials_user_name")
            || saKey.equals("settings_sip_credentials_authentication")
            || saKey.equals("settings_sip_credentials_password")
            || saKey.startsWith("settings_sip_nat")
            || saKey.equals("settings_sip_advanced_audio_codec")
            || saKey.equals("settings_sip_advanced_transport_mode")
            || saKey.equals("settings_sip_advanced_transport_srtp_use")
            || saKey.equals("settings_sip_advanced_tls_verify_server"))
        {
            bIsSipSetting = true;
        }

        return bIsSipSetting;
    }

    private boolean isXcapRelatedSetting(String saKey)
    {
        boolean bIsXcapSetting = false;

        // Every SIP key also counts as an XCAP key, so a SIP change marks the RCS user as changed
        // when RCS is enabled.
        if (isSipRelatedSetting(saKey) || saKey.startsWith("settings_sip_xcap"))
        {
            bIsXcapSetting = true;
        }

        return bIsXcapSetting;
    }

    /**
     * Leaves m_bIsScheduled untouched; callers clear it themselves where needed.
     */
    private void resetReinitializtionsChecks()
    {
        m_bReinitializeWithChangedSettings = false;
        m_bRcsUserChanged = false;
        m_bVccLevelChanged = false;
    }
}
