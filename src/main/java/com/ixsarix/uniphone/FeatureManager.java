/*
 * Loads build-time feature flags, a log level and a customization code from Android resources into
 * static fields, and exposes them through static getters. initialize reads every value once and
 * also sets the debug-build flag from the package's FLAG_DEBUGGABLE bit. Most getters first call
 * checkInitialized with their own id, which only logs an error, so a query made before initialize
 * still returns the field's default. A few getters combine flags: they AND a resource value with a
 * PlatformPreferences check or with dual mode. The customization code is mapped through
 * eCustomization each time it is queried.
 */
package com.ixsarix.uniphone;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.ixsarix.uniphone.platform.PlatformPreferences;

/**
 * Reads the feature flags of the build from the resources and exposes them as static getters.
 * {@link #initialize(Context)} has to be called before the flags are queried.
 */
public class FeatureManager {
    private static String LOG_TAG = "FeatureManager";

    /**
     * Every flag starts false and keeps that value until initialize copies the matching resource,
     * so getters called earlier return false.
     */
    private static boolean us_bAutomaticReinitializeEnabled = false;
    private static boolean us_bCallInterceptEnabled = false;
    private static boolean us_bCallRoutingEnabled = false;
    private static boolean us_bCallTransferEnabled = false;
    private static boolean us_bDualModeEnabled = false;
    private static boolean us_bMultipleVoipCallsEnabled = false;
    private static boolean us_bExitEnabled = false;
    private static boolean us_bFileLogEnabled = false;
    private static boolean us_bHotspotEnabled = false;
    private static boolean us_bIceSettingEnabled = false;
    private static boolean us_bInviteFriendsEnabled = false;
    private static boolean us_bLayoutSettingsEnabled = false;
    private static boolean us_bNotificationsSettingsEnabled = false;
    private static boolean us_bRcsEnabled = false;
    private static boolean s_bSignalStrengthChangesEnabled = false;
    private static boolean us_bTermsEnabled = false;
    private static boolean us_bTurnSettingsEnabled = false;
    private static boolean us_bUseCallHomeButton = false;
    private static boolean us_bUseTestCallButton = false;
    private static boolean us_bUseConfigurationWizard = false;
    private static boolean us_bUseInternalCallLog = false;
    private static boolean us_bUseContactButtonInInternalCallLog = false;
    private static boolean us_bUseContactBookFilters = false;
    private static boolean us_bUseNativeScreenBlanker = false;
    private static boolean us_bUseProvisioningWizard = false;
    private static boolean us_bIsCallingWithoutRegistrationEnabled = false;
    private static boolean us_bUseSecureStorageforPasswords = false;
    private static boolean us_bUseInHomeCountry = false;
    private static boolean us_bVccEnabled = false;
    private static boolean us_bViewContactImageInCall = false;
    private static boolean us_bStopServiceIfVoipIsDisabled = false;
    private static boolean s_bAlwaysListenForTelephonyServiceState = false;

    /**
     * Holds -1 until initialize reads the log_level integer resource.
     */
    private static int us_nLogLevel = -1;
    /**
     * Comes from the package's FLAG_DEBUGGABLE bit, not from a resource.
     */
    private static boolean us_bIsDebugBuild = false;
    private static boolean us_bIsDebugMenu = false;
    private static boolean us_bUseG729 = false;
    private static boolean us_bUseOpenSSL = false;
    private static boolean us_bIsNqiBeepEnabled = false;

    /**
     * Set only at the very end of a completed first initialize; it blocks repeat initialization
     * and decides whether checkInitialized logs.
     */
    private static boolean us_bInitialized = false;

    /**
     * Raw code from the customization resource; it stays 0 before initialize, which the enum maps
     * to IXSARIX_UNIPHONE.
     */
    private static int us_nCustomization = 0;

    private static boolean s_bIsTabUi = false;

    public static boolean alwaysListenForTelephonyServiceState() {
        checkInitialized(0);
        return s_bAlwaysListenForTelephonyServiceState;
    }

    /**
     * Only the first call reads anything; later calls log a warning and keep the values from the
     * first call, even if a different Context is passed.
     */
    public static void initialize(Context aContext) {
        Log.d(LOG_TAG, "Initialization of featuremanager!");
        if (us_bInitialized) {
            Log.w(LOG_TAG, "Initialization of featuremanager called multiple times!");
        } else {
            Resources res = aContext.getResources();

            s_bAlwaysListenForTelephonyServiceState = res.getBoolean(R.bool.always_listen_for_telephony_service_state);
            us_bAutomaticReinitializeEnabled = res.getBoolean(R.bool.automatic_reinitialize_enabled);
            us_bUseNativeScreenBlanker =
                    res.getBoolean(R.bool.use_native_screenblanker);

            us_bRcsEnabled = res.getBoolean(R.bool.enable_rcs);
            us_bLayoutSettingsEnabled = res.getBoolean(R.bool.enable_layout_settings);
            us_bNotificationsSettingsEnabled = res.getBoolean(R.bool.enable_notification_settings);
            us_bIceSettingEnabled = res.getBoolean(R.bool.enable_ice_setting);
            us_bTurnSettingsEnabled = res.getBoolean(R.bool.enable_turn_settings);
            us_bHotspotEnabled = res.getBoolean(R.bool.enable_hotspot);
            us_bDualModeEnabled = res.getBoolean(R.bool.enable_dual_mode);
            us_bMultipleVoipCallsEnabled = res.getBoolean(R.bool.enable_multiple_voip_calls);
            us_bVccEnabled = res.getBoolean(R.bool.enable_vcc);
            us_bCallRoutingEnabled = res.getBoolean(R.bool.enable_call_routing);
            us_bCallTransferEnabled = res.getBoolean(R.bool.enable_call_transfer);
            us_bExitEnabled = res.getBoolean(R.bool.enable_exit_option);
            us_bInviteFriendsEnabled = res.getBoolean(R.bool.enable_invite_friends_option);
            us_bCallInterceptEnabled = res.getBoolean(R.bool.enable_call_intercept_option);
            us_bTermsEnabled = res.getBoolean(R.bool.enable_terms_option);
            us_bFileLogEnabled = res.getBoolean(R.bool.enable_file_log);

            // Read as a plain integer and stored without any range check.
            us_nLogLevel = res.getInteger(R.integer.log_level);
            // Asks the PackageManager about this app's own package; the result is used only for
            // its application flags.
            PackageInfo packageInfo = null;
            try {
                packageInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Reset before the check so the flag is true only when the lookup succeeded and the
            // debuggable bit is set.
            us_bIsDebugBuild = false;
            if (packageInfo != null) {
                int flags = packageInfo.applicationInfo.flags;
                // Tests a single bit of the flags field; any other bits have no effect on the
                // result.
                if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    us_bIsDebugBuild = true;
                }
            }
            us_bIsDebugMenu = res.getBoolean(R.bool.debug_menu);
            us_bUseProvisioningWizard = res.getBoolean(R.bool.prov_wiz_provisioning);
            us_bUseConfigurationWizard = res.getBoolean(R.bool.configuration_wizard);
            us_bUseInternalCallLog = res.getBoolean(R.bool.internal_calllog);
            us_bUseContactButtonInInternalCallLog =  res.getBoolean(R.bool.internal_calllog_use_contactsbutton);
            us_bUseContactBookFilters = res.getBoolean(R.bool.internal_contact_book_filters);
            us_bUseCallHomeButton = res.getBoolean(R.bool.call_home_button);
            us_bUseTestCallButton = res.getBoolean(R.bool.test_call_button);
            us_bIsCallingWithoutRegistrationEnabled = res.getBoolean(R.bool.calling_without_registration_enabled);
            us_bUseSecureStorageforPasswords = res.getBoolean(R.bool.use_secure_storage_for_passwords);
            us_bUseInHomeCountry =  res.getBoolean(R.bool.use_in_home_country);
            us_bUseG729 =  res.getBoolean(R.bool.use_g729);
            us_bUseOpenSSL =  res.getBoolean(R.bool.use_openssl);
            us_bViewContactImageInCall = res.getBoolean(R.bool.view_contact_image_in_call);
            us_bStopServiceIfVoipIsDisabled = res.getBoolean(R.bool.stop_service_if_voip_is_disabled);
            s_bSignalStrengthChangesEnabled = res.getBoolean(R.bool.signal_strength_changes_enabled);
            us_bIsNqiBeepEnabled = res.getBoolean(R.bool.nqi_beep_enabled);
            // Stored as is; getCustomizationFromCode handles out-of-range values when the code is
            // queried.
            us_nCustomization = res.getInteger(R.integer.customization);
            s_bIsTabUi = res.getBoolean(R.bool.tabui);
            // Set last, so if any resource read above throws, the flag stays false and a later
            // initialize call tries again from the start.
            us_bInitialized = true;
        }
    }

    /**
     * Only writes an error log with the caller's id and never throws, so callers carry on with
     * whatever the field holds.
     */
    private static void checkInitialized(int aId) {
        if (!us_bInitialized) {
            Log.e(LOG_TAG, "FeatureManager used but not initialized! " + aId);
        }
    }

    public static boolean isAutomaticReinitializeEnabled() {
        checkInitialized(1);
        return us_bAutomaticReinitializeEnabled;
    }

    /**
     * True only when the resource flag is set and PlatformPreferences.isCallInterceptSupported
     * also returns true.
     */
    public static boolean isCallInterceptEnabled() {
        checkInitialized(2);
        return us_bCallInterceptEnabled && PlatformPreferences.isCallInterceptSupported();
    }

    public static boolean isCallRoutingEnabled() {
        checkInitialized(3);
        return us_bCallRoutingEnabled;
    }

    public static boolean isCallTransferEnabled() {
        checkInitialized(4);
        return us_bCallTransferEnabled;
    }

    public static boolean isDualModeEnabled() {
        checkInitialized(5);
        return us_bDualModeEnabled;
    }

    public static boolean isDebugBuild() {
        checkInitialized(6);
        return us_bIsDebugBuild;
    }

    /**
     * True when the debug_menu resource is set or the build is debuggable; when not initialized,
     * this logs twice, once for id 7 and once for id 6.
     */
    public static boolean isDebugMenu() {
        checkInitialized(7);
        return us_bIsDebugMenu || isDebugBuild();
    }

    public static boolean isExitEnabled() {
        checkInitialized(8);
        return us_bExitEnabled;
    }

    /**
     * Skips checkInitialized, so it can be read before initialize without an error log and returns
     * false then.
     */
    public static boolean isFileLogEnabled() {
        return us_bFileLogEnabled;
    }

    public static boolean isHotspotEnabled() {
        checkInitialized(10);
        return us_bHotspotEnabled;
    }

    public static boolean isIceSettingEnabled() {
        checkInitialized(11);
        return us_bIceSettingEnabled;
    }

    public static boolean isInviteFriendsEnabled() {
        checkInitialized(12);
        return us_bInviteFriendsEnabled;
    }

    public static boolean isLayoutSettingsEnabled() {
        checkInitialized(13);
        return us_bLayoutSettingsEnabled;
    }

    /**
     * Needs both the resource flag and PlatformPreferences.isMultipleVoipCallsSupported.
     */
    public static boolean isMultipleVoipCallsEnabled() {
        checkInitialized(14);
        return us_bMultipleVoipCallsEnabled && PlatformPreferences.isMultipleVoipCallsSupported();
    }

    public static boolean isNotificationSettingsEnabled() {
        checkInitialized(15);
        return us_bNotificationsSettingsEnabled;
    }

    /**
     * Returns the dual-mode flag directly; any initialization error is logged under the dual-mode
     * id.
     */
    public static boolean isQueryDialingLineForAllCallsEnabled() {
        return isDualModeEnabled();
    }

    public static boolean isRcsEnabled() {
        checkInitialized(16);
        return us_bRcsEnabled;
    }

    public static boolean isSignalStrengthChangesEnabled() {
        checkInitialized(17);
        return s_bSignalStrengthChangesEnabled;
    }

    public static boolean isTermsEnabled() {
        checkInitialized(18);
        return us_bTermsEnabled;
    }

    public static boolean isTurnSettingsEnabled() {
        checkInitialized(19);
        return us_bTurnSettingsEnabled;
    }

    /**
     * Requires dual mode as well, so a set VCC resource with dual mode off yields false.
     */
    public static boolean isVccEnabled() {
        checkInitialized(20);
        return us_bVccEnabled && isDualModeEnabled();
    }

    /**
     * No initialization check; it returns -1 until initialize has run.
     */
    public static int logLevel() {
        return us_nLogLevel;
    }

    public static boolean stopServiceIfVoipIsDisabled() {
        checkInitialized(22);
        return us_bStopServiceIfVoipIsDisabled;
    }

    public static boolean useNativeScreenBlanker() {
        checkInitialized(23);
        return us_bUseNativeScreenBlanker;
    }

    public static boolean isProvisioningWizard() {
        checkInitialized(24);
        return us_bUseProvisioningWizard;
    }

    public static boolean isConfigureWizard() {
        checkInitialized(25);
        return us_bUseConfigurationWizard;
    }

    public static boolean useInternalCallLog() {
        checkInitialized(26);
        return us_bUseInternalCallLog;
    }

    public static boolean useContactButtonInInternalCallLog() {
        checkInitialized(27);
        return us_bUseContactButtonInInternalCallLog;
    }

    public static boolean useContactBookFilters() {
        checkInitialized(28);
        return us_bUseContactBookFilters;
    }

    public static boolean useCallHomeButton() {
        checkInitialized(29);
        return us_bUseCallHomeButton;
    }
    
    public static boolean useInHomeCountry() {
        checkInitialized(30);
        return us_bUseInHomeCountry;
    }

    public static boolean useG729() {
        checkInitialized(31);
        return us_bUseG729;
    }

    public static boolean useOpenSSL() {
        checkInitialized(32);
        return us_bUseOpenSSL;
    }

    public static boolean useTestCallButton() {
        checkInitialized(33);
        return us_bUseTestCallButton;
    }

    public static boolean viewContactImageInCall() {
        checkInitialized(34);
        return us_bViewContactImageInCall;
    }

    public static boolean isNqiBeepEnabled() {
        checkInitialized(35);
        return us_bIsNqiBeepEnabled;
    }

    public static boolean isCallingWithoutRegistrationEnabled() {
        checkInitialized(36);
        return us_bIsCallingWithoutRegistrationEnabled;
    }
    
    public static boolean useSecureStorageforPasswords() {
        checkInitialized(37);
        return us_bUseSecureStorageforPasswords;
    }

    /**
     * Pairs each customization with the integer code used in the customization resource.
     */
    public enum eCustomization {
        IXSARIX_UNIPHONE(0),
        ZON_PHONE(1),
        TELE2_PLUS46(2),
        TELE2_PHONE(3),
        ZZ_PHONE(4),
        PILDYK_PHONE(5);

        /**
         * Stores the code given in the constant's declaration.
         */
        eCustomization(int aCode)
        {
            m_nCode = aCode;
        }

        private int m_nCode;

        /**
         * Returns the code the constant was declared with; for example, TELE2_PHONE gives 3.
         */
        public int getCode() { return m_nCode; }

        public static eCustomization getCustomizationFromCode( int aCode )
        {
            // Any code outside 0 to 5, including negatives, falls through the default label into
            // case 0. For example, 7 yields IXSARIX_UNIPHONE.
            eCustomization ret = IXSARIX_UNIPHONE;
            switch (aCode) {
                default:
                case 0:
                    ret = IXSARIX_UNIPHONE;
                    break;

                case 1:
                    ret = ZON_PHONE;
                    break;

                case 2:
                    ret = TELE2_PLUS46;
                    break;

                case 3:
                    ret = TELE2_PHONE;
                    break;

                case 4:
                    ret = ZZ_PHONE;
                    break;
                case 5:
                    ret = PILDYK_PHONE;
                    break;
            }
            return ret;
        }
    }

    /**
     * Also true for any unknown code, because the mapping falls back to this constant; for
     * example, a code of 9 yields true.
     */
    public static boolean isIxsaRixUniPhoneCustomized() {
        checkInitialized(38);
        return eCustomization.getCustomizationFromCode(us_nCustomization) == eCustomization.IXSARIX_UNIPHONE;
    }

    public static boolean isZonPhoneCustomized() {
        checkInitialized(39);
        return eCustomization.getCustomizationFromCode(us_nCustomization) == eCustomization.ZON_PHONE;
    }

    /**
     * True for codes 2 through 5; each of the four calls runs its own initialization check.
     */
    public static boolean isTele2Customized() {
        return isTele2Plus46Customized() || isTele2PhoneCustomized() || isZzPhoneCustomized() || isPildykPhoneCustomized();
    }

    public static boolean isTele2Plus46Customized() {
        checkInitialized(40);
        return eCustomization.getCustomizationFromCode(us_nCustomization) == eCustomization.TELE2_PLUS46;
    }

    public static boolean isTele2PhoneCustomized() {
        checkInitialized(41);
        return eCustomization.getCustomizationFromCode(us_nCustomization) == eCustomization.TELE2_PHONE;
    }

    public static boolean isZzPhoneCustomized() {
        checkInitialized(42);
        return eCustomization.getCustomizationFromCode(us_nCustomization) == eCustomization.ZZ_PHONE;
    }

    public static boolean isPildykPhoneCustomized() {
        checkInitialized(43);
        return eCustomization.getCustomizationFromCode(us_nCustomization) == eCustomization.PILDYK_PHONE;
    }

    public static boolean isTabUi() {
        checkInitialized(44);
        return s_bIsTabUi;
    }
}
