/*
 * Reads and writes the app's persisted settings through static accessors, each bound to one fixed
 * preference key with a fallback taken from app resources, a literal, or a feature flag. Almost
 * every value goes through the service singleton's typed get/set preference methods; the SIP and
 * account passwords instead go to SecureSharedPreferences when a FeatureManager flag is on and the
 * platform API level is high enough, and each password's getter and setter test that same
 * condition. Several getters combine a stored value with FeatureManager flags or with other
 * settings here, such as VCC, local and radio use, and login permission. The allow-on-local and
 * allow-on-radio setters also clear the flags that depend on them. Some numeric settings are
 * stored as decimal strings and parsed on read, so their setters write strings to match.
 */
package com.ixsarix.uniphone.jni;

import android.content.res.Resources;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.storage.SecureSharedPreferences;
import com.ixsarix.uniphone.wrappers.AudioCodecContainer;
import com.ixsarix.uniphone.wrappers.HotspotCredentials;
import com.ixsarix.uniphone.wrappers.XcapCredentials;

import java.io.File;

/**
 * Every member is static and the only fields are two constants, so all mutable state lives in
 * preference storage; any caller sees whatever was last written under a key, and a getter with
 * nothing stored falls back to its default on every call.
 */
public class Csettings {

    /**
     * Captured once, when the class is first initialized, from the service singleton, so that
     * instance must already be available the first time any member of Csettings is touched; most
     * getters below take their fallback default from this object rather than asking the service
     * each time.
     */
    private static final Resources m_UniPhoneResources = UniPhoneService
            .getInstance().getResources();
    private static final String LOG_TAG = "Csettings";

    /**
     * get preference if UniPhone is allowed to login. Always true unless the
     * in-home-country feature is used.
     */
    public static boolean getAllowedToLogin() {
        UniPhoneLog.d(LOG_TAG, "getAllowedToLogin");
        boolean bReturn = true;
        // Login is allowed unless the in-home-country feature is on; only then is the stored flag,
        // or its resource default, read. With the feature off the preference is never consulted,
        // so a value written by setAllowedToLogin has no effect until the feature is turned on.
        if (FeatureManager.useInHomeCountry()) {
            bReturn = UniPhoneService
                    .getInstance()
                    .getBooleanPreference(
                            "settings_sip_advanced_allowed_to_login",
                            m_UniPhoneResources
                                    .getBoolean(R.bool.settings_sip_advanced_allowed_to_login_default));
        }
        return bReturn;
    }

    /**
     * returns the app version.
     */

    public static String getClientAppVersion() {
        // Reports the version of the running build, as opposed to getProvisionedAppVersion, which
        // returns whatever provisioning last stored.
        return BuildInfoUtils.getAppVersion();
    }

    /**
     * 
     * get the area code for number conversion
     */
    public static String getAreaCode() {
        UniPhoneLog.d(LOG_TAG, "getAreaCode");
        // Read as free text with no validation; when nothing is stored, the resource default for
        // the region code is returned on each call.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_number_conversion_region_code",
                        m_UniPhoneResources
                                .getString(R.string.settings_number_conversion_region_code_default));
    }

    /**
     * 
     * get audio codec preferences
     */
    public static AudioCodecContainer getAudioCodecs() {
        UniPhoneLog.d(LOG_TAG, "getAudioCodecs");
        // A new container is built on every call and no preference is read in this method, so
        // callers that change the returned object do not affect later calls.
        return new AudioCodecContainer();
    }

    /**
     * 
     * get volume level to set when using headset
     */

    public static int getCallVolumeWithHeadset() {
        UniPhoneLog.d(LOG_TAG, "getCallVolumeWithHeadset");
        // Paired with getCallVolumeWithoutHeadset: each reads its own int key with its own
        // resource default, so changing one stored volume leaves the other unchanged, and the
        // caller chooses which one to apply.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "call_volume_with_headset",
                        m_UniPhoneResources
                                .getInteger(R.integer.call_volume_with_headset_default));
    }

    /**
     * 
     * get volume level to set when not using headset
     */
    public static int getCallVolumeWithoutHeadset() {
        UniPhoneLog.d(LOG_TAG, "getCallVolumeWithoutHeadset");
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "call_volume_without_headset",
                        m_UniPhoneResources
                                .getInteger(R.integer.call_volume_without_headset_default));
    }

    /**
     * get value of international convert plus setting
     * 
     * @return
     */
    public static String getConvertPlusTo() {
        UniPhoneLog.d(LOG_TAG, "getConvertPlusTo");
        // Returns the stored replacement for a leading plus in number conversion, or the resource
        // default when nothing is stored; the text is returned as is, with no check of its
        // contents.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_number_conversion_convert_plus",
                        m_UniPhoneResources
                                .getString(R.string.settings_number_conversion_convert_plus_default));
    }

    /**
     * getCurrentRingtone returns the path of the current ringtone
     */
    public static String getCurrentRingtone() {
        UniPhoneLog.d(LOG_TAG,  "getCurrentRingtone");
        // The default is resolved from the service's string resource on each call, and
        // setCurrentRingtone writes the same "ringtone" key, so a stored path always wins over the
        // default.
        String defaultRingtone = UniPhoneService.getInstance().getString(R.string.custom_ringtone_default);
        String ringtone = UniPhoneService.getInstance().getStringPreference("ringtone", defaultRingtone);
        return ringtone;
    }

    public static String getDnsServer1() {
        UniPhoneLog.d(LOG_TAG, "getDnsServer1");
        // Primary and secondary DNS servers use separate keys and separate resource defaults;
        // neither getter validates the text, so an empty or malformed stored value is passed
        // straight to the caller.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_misc_general_dns_server_1",
                        m_UniPhoneResources
                                .getString(R.string.settings_misc_general_dns_server_1_default));
    }

    public static String getDnsServer2() {
        UniPhoneLog.d(LOG_TAG, "getDnsServer2");
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_misc_general_dns_server_2",
                        m_UniPhoneResources
                                .getString(R.string.settings_misc_general_dns_server_2_default));
    }

    /**
     * get the dtmf mode setting
     * 
     * @return
     */
    public static int getDtmfMode() {
        // The mode is stored as a string and parsed here; a stored or default value that is not a
        // decimal integer, including the empty string, makes parseInt throw NumberFormatException.
        // For example, a stored "1" yields 1.
        return Integer
                .parseInt(UniPhoneService
                        .getInstance()
                        .getStringPreference(
                                "settings_sip_advanced_dtmf_mode",
                                m_UniPhoneResources
                                        .getString(R.string.settings_sip_advanced_dtmf_mode_default)));
    }

    /**
     * get the external line prefix for number conversion
     */
    public static String getExternalLinePrefix() {
        UniPhoneLog.d(LOG_TAG,  "getExternalLinePrefix");
        // Unlike most getters, the fallback is the empty string literal, not a resource value, so
        // an unset prefix reads as empty.
        return UniPhoneService.getInstance().getStringPreference(
                "settings_number_conversion_external_prefix", "");
    }

    /**
     * get the last used handover server
     * 
     * @return
     */
    public static String getHandoverServer() {
        UniPhoneLog.d(LOG_TAG, "getHandoverServer");
        // Holds whatever setHandoverServer last stored under "handover_server"; before the first
        // write it reads as the empty string.
        return UniPhoneService.getInstance().getStringPreference(
                "handover_server", "");
    }

    /**
     * get home country setting
     * 
     * @return
     */
    public static String getHomeCountry() {
        UniPhoneLog.d(LOG_TAG, "getHomeCountry");
        // The same key is written directly by setHomeCountry and indirectly by
        // setHomeCountrySelection, which stores the ISO code found at the chosen index, so the
        // most recent of the two calls decides the value.
        return UniPhoneService.getInstance().getStringPreference(
                "settings_sip_advanced_home_country",
                m_UniPhoneResources
                        .getString(R.string.settings_sip_advanced_home_country_default));
    }

    public static int getHomeCountrySelection() {
        UniPhoneLog.d(LOG_TAG, "getHomeCountrySelection");

        // With no stored selection the result is -1, or 3 when the FeatureManager customization
        // checked below is on; since setHomeCountrySelection treats this value as an index into
        // its country array, a nonzero default means a preselected entry.
        int nDefaultHomeCountrySelection = -1;

        if (FeatureManager.isTele2Plus46Customized()) {
            nDefaultHomeCountrySelection = 3;
        }

        return UniPhoneService.getInstance().getIntPreference(
                "key_home_country_selection", nDefaultHomeCountrySelection);
    }

    public static int getHomeCountryStatus() {
        UniPhoneLog.d(LOG_TAG, "getHomeCountryStatus");
        // Returns -1 until setHomeCountryStatus has written the same key, so callers can tell an
        // unset status from any stored value that is not -1.
        return UniPhoneService.getInstance().getIntPreference(
                "key_home_country_status", -1);
    }

    public static int getMaxInternalNumberLength() {
        UniPhoneLog.d(LOG_TAG,  "getMaxInternalNumberLength");

        // The limit comes from an int preference with a resource default; it is returned without
        // any range check, so zero or a negative stored value reaches the caller unchanged.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "settings_number_conversion_max_num_len",
                        m_UniPhoneResources
                                .getInteger(R.integer.settings_number_conversion_max_num_len_default));

    }

    /**
     * get the national dial prefix for number conversion (e.g. '0' in most
     * EU-countries)
     */
    public static String getNationalDialPrefix() {
        UniPhoneLog.d(LOG_TAG,  "getNationalDialPrefix");
        // Read as free text with a resource default; the number-conversion getters here (area
        // code, plus replacement, external and national prefixes, maximum length) are independent
        // keys with no cross-checks between them.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_number_conversion_national_prefix",
                        m_UniPhoneResources
                                .getString(R.string.settings_number_conversion_national_prefix_default));
    }

    /**
     * get pbx anchoring replace settings
     */

    public static String getPbxAnchoringEnd() {
        UniPhoneLog.d(LOG_TAG,  "getPbxAnchoringEnd");
        // One of three PBX routing settings, alongside getPbxAnchoringNumber and
        // isPbxAnchoringEnabled; this getter returns its stored text whether or not the enabling
        // flag is on, so callers must check that flag themselves.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_misc_routing_end_number_with",
                        m_UniPhoneResources
                                .getString(R.string.settings_misc_routing_end_number_with_default));
    }

    /**
     * get phone number to route calls to when PBX anchoring is enabled
     */

    public static String getPbxAnchoringNumber() {
        UniPhoneLog.d(LOG_TAG,  "getPbxAnchoringNumber");
        // Defaults to the empty string literal, so an enabled PBX routing with no number stored
        // yields an empty number here.
        return UniPhoneService.getInstance().getStringPreference(
                "settings_misc_routing_pbx_number", "");
    }

    /**
     * get the provisioned app version.
     */

    public static String getProvisionedAppVersion() {
        UniPhoneLog.d(LOG_TAG, "getProvisionedAppVersion");
        // Returns what setProvisionedAppVersion stored, or a fixed marker string when nothing was
        // ever provisioned; it is independent of getClientAppVersion, so the two can differ.
        return UniPhoneService.getInstance().getStringPreference(
                "provisioned_app_version", "unkown");
    }

    /**
     * get rssi disable level setting
     * 
     * @return 
     */
    public static int getRssiDisableLevel() {
        UniPhoneLog.d(LOG_TAG,  "getRssiDisableLevel");
        // The four RSSI levels (disable, enable, high, low) each have their own int key and
        // resource default; no ordering between them is checked here, so any relation the caller
        // relies on, such as enable above disable, depends on the stored values.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "rssi_disable_level",
                        m_UniPhoneResources
                                .getInteger(R.integer.rssi_disable_level_default));
    }

    /**
     * get rssi enable level setting
     * 
     * @return 
     */
    public static int getRssiEnableLevel() {
        UniPhoneLog.d(LOG_TAG,  "getRssiEnableLevel");
        // Read independently of getRssiDisableLevel, so storing one level never moves the other.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "rssi_enable_level",
                        m_UniPhoneResources
                                .getInteger(R.integer.rssi_enable_level_default));
    }

    /**
     * get rssi high setting
     * 
     * @return
     */
    public static int getRssiHighLevel() {
        UniPhoneLog.d(LOG_TAG,  "getRssiHighLevel");
        // Returned as stored, or the resource default; the value is not compared with the low
        // level.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "rssi_high_level",
                        m_UniPhoneResources
                                .getInteger(R.integer.rssi_high_level_default));
    }

    /**
     * get rssi low setting
     * 
     * @return
     */
    public static int getRssiLowLevel() {
        UniPhoneLog.d(LOG_TAG,  "getRssiLowLevel");
        // Returned as stored, or the resource default; the value is not compared with the high
        // level.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "rssi_low_level",
                        m_UniPhoneResources
                                .getInteger(R.integer.rssi_low_level_default));
    }

    /*
     * GET SIP CREDENTIALS
     */

    public static String getSipAuthenticationUser() {
        // The authentication user has its own key, written by setSipAuthenticationUser, and is
        // separate from the SIP user name returned by getSipUserName.
        UniPhoneLog.d(LOG_TAG,  "getSipAuthenticationUser");
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_sip_credentials_authentication",
                        m_UniPhoneResources
                                .getString(R.string.settings_sip_sip_auth_user_default));
    }

    /**
     * @return the SIP client user agent string
     */
    public static String getSipClientUserAgent() {
        UniPhoneLog.d(LOG_TAG,  "getSipClientUserAgent");
        final String uaString;
        // Two formats are built from the same parts. With vendor "Vendor", app "Dialer", version
        // "1.2", code 34, OS "4.4" and model "Test Device", this branch gives "Vendor Dialer 1.2
        // (34); ANDROIDv4.4; Test Device" and the other gives
        // "Vendor-Dialer-1.2-34/Android-4.4_Test-Device".
        if (FeatureManager.isZonPhoneCustomized()) {
            uaString = BuildInfoUtils.getAppVendorName() + " " + BuildInfoUtils.getAppName() + " "
                    + BuildInfoUtils.getAppVersion() + " ("
                    + BuildInfoUtils.getAppVersionCode() + "); ANDROIDv"
                    + PlatformInfo.getOSVersion() + "; " + android.os.Build.MODEL;
        } else {
            // Only spaces in the device model are replaced by hyphens; spaces inside the vendor
            // name, app name or version are kept as they are.
            uaString = BuildInfoUtils.getAppVendorName() + "-" + BuildInfoUtils.getAppName() + "-"
                    + BuildInfoUtils.getAppVersion() + "-"
                    + BuildInfoUtils.getAppVersionCode()
                    + "/Android-" + PlatformInfo.getOSVersion()
                    + "_" + android.os.Build.MODEL.replace(' ', '-');
        }
        return uaString;
    }

    /**
     * get the sip number, which is the sip user name.
     * 
     * @return sipNumber
     */
    public static String getSipNumber() {
        UniPhoneLog.d(LOG_TAG,  "getSipNumber");
        // Delegates to getSipUserName, so both return the value of the same key, written by
        // setSipUser, and this call logs twice.
        String sSipNumber = getSipUserName();
        return sSipNumber;
    }

    public static String getSipOutboundProxy() {
        UniPhoneLog.d(LOG_TAG,  "getSipOutboundProxy");
        // The outbound proxy has its own key and resource default, separate from the proxy read by
        // getSipProxy.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_sip_servers_outbound_proxy",
                        m_UniPhoneResources
                                .getString(R.string.settings_sip_sip_outbound_proxy_default));
    }

    /**
     * get the sip password, from secure storage if enabled
     * 
     * @return sSipPassword
     */
    public static String getSipPassword() {
        UniPhoneLog.d(LOG_TAG,  "getSipPassword");
        String sReturn;
        // The password is read from secure storage only when the FeatureManager flag is on and the
        // API level is above PlatformInfo.API_LEVEL7_2_1; setSipPassword tests the same condition,
        // so the value is read from the store it was written to. If either condition changes
        // between a write and a read, the read looks in the other store and returns the resource
        // default.
        if ((FeatureManager.useSecureStorageforPasswords())
                && PlatformInfo.getApiLevel() > PlatformInfo.API_LEVEL7_2_1) {
            UniPhoneLog.i(LOG_TAG,  "getSipPassword SECURE");
            // A new SecureSharedPreferences is built from the application context on every call;
            // nothing is cached in this class.
            final SecureSharedPreferences prefs = new SecureSharedPreferences(
                    UniPhoneService.getInstance()
                            .getApplicationContext());
            sReturn = prefs
                    .getString(
                            "settings_sip_credentials_password",
                            m_UniPhoneResources
                                    .getString(R.string.settings_sip_sip_password_default));
        } else {
            UniPhoneLog.i(LOG_TAG,  "getSipPassword INSECURE");
            // Plain preference read under the same key and default as the secure branch, so the
            // returned value differs only by which store holds it.
            sReturn = UniPhoneService
                    .getInstance()
                    .getStringPreference(
                            "settings_sip_credentials_password",
                            m_UniPhoneResources
                                    .getString(R.string.settings_sip_sip_password_default));
        }

        return sReturn;
    }

    /**
     * get the sip port
     * 
     * @return
     */
    public static int getSipPort() {
        UniPhoneLog.d(LOG_TAG,  "getSipPort");
        // Read as an int preference with a resource default, with no range check on the port
        // number.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "sip_port",
                        m_UniPhoneResources
                                .getInteger(R.integer.sip_port_default));
    }

    public static String getSipProxy() {
        UniPhoneLog.d(LOG_TAG,  "getSipProxy");
        // Together with the SIP user name, this is one of the two values isSipSettingsEmpty tests,
        // so clearing it makes that method report empty settings.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_sip_servers_proxy",
                        m_UniPhoneResources
                                .getString(R.string.settings_sip_sip_proxy_default));
    }

    /**
     * get sip timeout setting
     * 
     * @return
     */
    public static int getSipRegistrationTimeout() {
        UniPhoneLog.d(LOG_TAG,  "getSipRegistrationTimeout");
        // Returned in whatever unit the stored int uses; setSipRegistrationTimeout writes the same
        // key.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "settings_sip_advanced_sip_timeout",
                        m_UniPhoneResources
                                .getInteger(R.integer.settings_sip_advanced_sip_timeout_default));
    }


    public static String getSipServerUserAgent() {
        UniPhoneLog.d(LOG_TAG,   "getSipServerUserAgent");
        // Unlike getSipClientUserAgent, this value is not built from build information; it is a
        // stored string with a resource default.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "sip_server_user_agent",
                        m_UniPhoneResources
                                .getString(R.string.sip_server_user_agent_default));
    }

    public static String getSipUserName() {
        UniPhoneLog.d(LOG_TAG,  "getSipUserName");
        // Written by setSipUser and read again by getSipNumber and isSipSettingsEmpty; an empty
        // stored name makes isSipSettingsEmpty return true.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_sip_credentials_user_name",
                        m_UniPhoneResources
                                .getString(R.string.settings_sip_sip_user_name_default));
    }

    /**
     * getShowLocationProviderNotEnabledDialog determines if user should be
     * shown a alertDialog when the network provider is not functional
     * 
     * @return boolean
     */
    public static boolean getShowLocationProviderNotEnabledDialog() {
        UniPhoneLog.d(LOG_TAG,  "getShowLocationProviderNotEnabledDialog");
        // Defaults to the literal true, so the dialog is shown until
        // setShowLocationProviderNotEnabledDialog stores false.
        return UniPhoneService.getInstance().getBooleanPreference(
                "settings_sip_advanced_network_provider_not_enabled_dialog",
                true);
    }

    public static String getStunServer() {
        UniPhoneLog.d(LOG_TAG, "getStunServer");
        // Defaults to the empty string literal; setStunServer writes the same key.
        return UniPhoneService.getInstance().getStringPreference(
                "settings_sip_nat_stun", "");
    }

    /**
     * getSipVoicemailNumber
     * 
     * @return the sip voicemail number
     */
    public static String getSipVoicemailNumber() {
        UniPhoneLog.d(LOG_TAG, "getSipVoicemailNumber");
        // Stored text with a resource default; the number is not put through the number-conversion
        // settings here.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_sip_advanced_voicemail_number",
                        m_UniPhoneResources
                                .getString(R.string.settings_sip_advanced_voicemail_number_default));
    }

    public static int getTransportMode() {
        // Stored as a string and parsed; setTransportMode writes the int as a decimal string, so a
        // mode of 2 is stored as "2" and read back as 2. A non-numeric stored value makes parseInt
        // throw NumberFormatException.
        return Integer
                .parseInt(UniPhoneService
                        .getInstance()
                        .getStringPreference(
                                "settings_sip_advanced_transport_mode",
                                m_UniPhoneResources
                                        .getString(R.string.settings_sip_advanced_transport_mode_default)));
    }

    public static int getTransportSRTPUse() {
        // Same string-to-int round trip as getTransportMode, with setTransportSRTPUse as the
        // matching writer.
        return Integer
                .parseInt(UniPhoneService
                        .getInstance()
                        .getStringPreference(
                                "settings_sip_advanced_transport_srtp_use",
                                m_UniPhoneResources
                                        .getString(R.string.settings_sip_advanced_transport_srtp_use_default)));
    }

    public static int getTransportSSLMethod() {
        // Same decimal-string storage and parsing as the other transport settings, with a resource
        // default used when nothing is stored.
        return Integer
                .parseInt(UniPhoneService
                        .getInstance()
                        .getStringPreference(
                                "settings_sip_advanced_transport_ssl_method",
                                m_UniPhoneResources
                                        .getString(R.string.settings_sip_advanced_transport_ssl_method_default)));
    }

    public static String getTLS_CAListPath() {
        return "";
    }

    public static String getTLS_PrivateKeyPath() {
        return "";
    }

    public static String getTLS_CertPath() {
        // use rootcert.pem from external storage if present
        final File sdRoot = Environment.getExternalStorageDirectory();
        // The path string is built by appending "/rootcert.pem" to the external storage directory;
        // existence is checked on every call, so adding or removing the file takes effect on the
        // next call, and with no file the empty string is returned.
        final File certificatePath = new File(sdRoot + "/rootcert.pem");
        if (certificatePath.exists()) {
            final String sCertPath = certificatePath.getPath();
            return sCertPath;
        }
        else {
            return "";
        }
    }

    public static String getTLS_Password() {
        return "";
    }

    public static boolean getTLS_VerifyServer() {
        // Read as a boolean with a resource default and written by setTLS_VerifyServer under the
        // same key.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_sip_advanced_tls_verify_server",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_sip_advanced_tls_verify_server_default));
    }

    /**
     * gets the ClientId from the provisioning.
     * 
     * @return String ClientId
     */
    public static String getTele2ClientId() {
        UniPhoneLog.d(LOG_TAG,  "getTele2ClientId");
        // Returns the provisioned client id stored by its setter, or the empty string when nothing
        // was provisioned.
        return UniPhoneService.getInstance().getStringPreference("tele2_client_id",
                "");
    }

    /**
     * gets the MSISDN from the provisioning.
     * 
     * @return String MSISDN
     */
    public static String getTele2Msisdn() {
        UniPhoneLog.d(LOG_TAG,  "getTele2Msisdn");
        // Besides its direct callers, this value becomes the device identifier returned by
        // getUniqueValueForSecureStorage when FeatureManager's customization flag checked there is
        // on.
        return UniPhoneService.getInstance().getStringPreference("tele2_msisdn",
                "");
    }

    /**
     * gets the password, from secure storage if enabled.
     * 
     * @return String password
     */
    public static String getTele2Password() {
        UniPhoneLog.d(LOG_TAG,  "getTele2Password");
        String sReturn;
        // Same store choice as getSipPassword: secure storage only when the FeatureManager flag is
        // on and the API level is above PlatformInfo.API_LEVEL7_2_1; both branches default to the
        // empty string.
        if ((FeatureManager.useSecureStorageforPasswords())
                && PlatformInfo.getApiLevel() > PlatformInfo.API_LEVEL7_2_1) {
            final SecureSharedPreferences prefs = new SecureSharedPreferences(
                    UniPhoneService.getInstance().getApplicationContext());
            sReturn = prefs.getString("tele2_password", "");
        } else {
            sReturn = UniPhoneService.getInstance().getStringPreference(
                    "tele2_password", "");
        }
        return sReturn;
    }

    public static String getTurnPassword() {
        return UniPhoneService.getInstance().getStringPreference(
                "settings_sip_nat_turn_password", "");
    }

    /**
     * get TURN parameters
     */
    public static String getTurnServer() {
        // The TURN server, user name and password are three independent keys, each defaulting to
        // the empty string literal rather than a resource value.
        return UniPhoneService.getInstance().getStringPreference(
                "settings_sip_nat_turn_server", "");
    }

    public static String getTurnUsername() {
        return UniPhoneService.getInstance().getStringPreference(
                "settings_sip_nat_turn_username", "");
    }

    /**
     * 
     * uniquely identifies a device using the UniPhone. Might be used for other
     * features than encryption
     */
    public static String getUniqueValueForSecureStorage() {
        UniPhoneLog.d(LOG_TAG, "getUniqueValueForSecureStorage");
        String sUniqueValue = null;
        // With the customization flag on, the identifier is the stored MSISDN, which reads as the
        // empty string when none was provisioned; otherwise the value comes from
        // CrpnManager.getImei().
        if (FeatureManager.isTele2Customized()) {
            sUniqueValue = getTele2Msisdn();
        } else {
            sUniqueValue = CrpnManager.getImei();
            // When CrpnManager.getImei() returns null, the platform's ANDROID_ID from
            // Settings.Secure is used instead; an empty string from getImei() is not null and is
            // returned as is.
            if (sUniqueValue == null) {
                sUniqueValue = Settings.Secure.getString(UniPhoneService
                        .getInstance().getApplicationContext()
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return sUniqueValue;
    }

    /**
     * retrieve VCC network settings
     * 
     * @return the VCC number
     */
    public static String getVccNumber() {
        UniPhoneLog.d(LOG_TAG,  "getVccNumber");
        // Defaults to the empty string literal; setVccNumber writes the same key.
        return UniPhoneService.getInstance().getStringPreference(
                "settings_vcc_vcc_number", "");
    }

    /**
     * get the vcc service level
     * 
     * @return
     */
    public static int getVccServiceLevel() {
        UniPhoneLog.d(LOG_TAG, "getVccServiceLevel");
        // Parsed from a decimal string with a resource default; isVccNumberEnabled treats 0 as no
        // service level, so a stored "0" makes that method return false.
        return Integer
                .parseInt(UniPhoneService
                        .getInstance()
                        .getStringPreference(
                                "settings_vcc_vcc_service_level",
                                m_UniPhoneResources
                                        .getString(R.string.settings_vcc_vcc_service_level_default)));
    }

    public static int getVccType() {
        UniPhoneLog.d(LOG_TAG,  "getVccType");
        // Stored as a string and parsed like the service level; a non-numeric stored or default
        // value makes parseInt throw NumberFormatException.
        return Integer
                .parseInt(UniPhoneService
                        .getInstance()
                        .getStringPreference(
                                "settings_vcc_vcc_type",
                                m_UniPhoneResources
                                        .getString(R.string.settings_vcc_vcc_type_default)));
    }

    /**
     * get volume level when no call is in progress
     */
    public static int getVoipVolume() {
        UniPhoneLog.d(LOG_TAG, "getVoipVolume");
        // Written by setVoipVolume under the same key; the resource default applies until the
        // first write.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "voip_volume",
                        m_UniPhoneResources.getInteger(R.integer.voip_volume_default));
    }

    public static HotspotCredentials getWisprLogin(String saSsid) {
        // Not yet supported
        UniPhoneLog.e(LOG_TAG,  "getWisprLogin not implemented - returning empty strings");
        return new HotspotCredentials("", "");
    }

    /*
     * GET XCAP CREDENTIALS
     */

    public static XcapCredentials getXcapCredentials() {
        // User name and password are read as two separate plain-preference lookups, each with its
        // own resource default, and packed into a new XcapCredentials object on each call.
        return new XcapCredentials(UniPhoneService.getInstance()
                .getStringPreference(
                        "settings_sip_xcap_user_name",
                        m_UniPhoneResources
                                .getString(R.string.settings_sip_xcap_user_name_default)),
                UniPhoneService.getInstance()
                        .getStringPreference(
                                "settings_sip_xcap_password",
                                m_UniPhoneResources
                                        .getString(R.string.settings_sip_xcap_password_default)));
    }

    /**
     * get the xcap root setting
     * 
     * @return
     */
    public static String getXcapServer() {
        // The stored key is "settings_sip_xcap_server" while the fallback comes from the XCAP root
        // resource, so an unset server reads as that root default.
        return UniPhoneService
                .getInstance()
                .getStringPreference(
                        "settings_sip_xcap_server",
                        m_UniPhoneResources
                                .getString(R.string.settings_sip_xcap_root_default));
    }

    /**
     * Indicates if Uniphone is allowed to initiate sip sessions in wifi
     * networks
     * 
     * @return boolean; true if allowed
     */

    public static boolean isAllowOnLocal() {
        UniPhoneLog.d(LOG_TAG,  "isAllowOnLocal");
        // Also applied inside isLocalEnabled, so storing false here turns local use off even if
        // the home-country flag is still true.
        return UniPhoneService.getInstance().getBooleanPreference(
                "allow_on_local",
                m_UniPhoneResources.getBoolean(R.bool.allow_on_local));
    }

    /**
     * Indicates if Uniphone is allowed to initiate sip sessions in radio
     * networks
     * 
     * @return boolean; true if allowed
     */

    public static boolean isAllowOnRadio() {
        UniPhoneLog.d(LOG_TAG, "isAllowOnRadio");
        // Applied inside isPppEnabled only when FeatureManager's customization flag checked there
        // is on; otherwise the gate works through setAllowOnRadio clearing the data flag.
        return UniPhoneService.getInstance().getBooleanPreference(
                "allow_on_radio",
                m_UniPhoneResources.getBoolean(R.bool.allow_on_radio));
    }

    public static boolean isCallerIdDeliveryBlocked() {
        UniPhoneLog.d(LOG_TAG,  "isCallerIdDeliveryBlocked");
        // Boolean with a resource default; setter-free in this class, so only external writes to
        // the key change it.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_sip_advanced_block_caller_id",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_sip_advanced_block_caller_id_default));
    }

    /**
     * isCellDialEnabled
     * 
     * @return true if dual mode is enabled or a dialing line query is enabled
     */
    public static boolean isCellDialEnabled() {
        boolean bReturn = false;
        // True when FeatureManager reports dual mode, or else when the dialing-line query
        // preference is set; the preference is not read at all when dual mode is on, because the
        // second operand of || is skipped.
        if (FeatureManager.isDualModeEnabled() || isQueryDialingLineEnabled()) {
            bReturn = true;
        }
        return bReturn;
    }

    public static boolean isEarlyMediaEnabled() {
        UniPhoneLog.d(LOG_TAG, "isEarlyMediaEnabled");
        // Boolean read with a resource default; no feature flag is combined with it.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "is_early_media_enabled",
                        m_UniPhoneResources
                                .getBoolean(R.bool.is_early_media_enabled_default));
    }

    public static boolean isForcedAppVersion() {
        UniPhoneLog.d(LOG_TAG, "isForcedAppVersion");
        // setForcedAppVersion writes the same key; with nothing stored, the resource default
        // decides.
        return UniPhoneService.getInstance().getBooleanPreference(
                "is_forced_app_version",
                m_UniPhoneResources.getBoolean(R.bool.is_forced_app_version));
    }

    /**
     * is headset enabled
     * 
     * @return true if user likes to use headset if connected
     */
    public static boolean isHeadsetEnabled() {
        UniPhoneLog.d(LOG_TAG, "isHeadsetEnabled");
        // Reports the user's preference only; whether a headset is actually connected is not
        // checked here.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "is_headset_enabled",
                        m_UniPhoneResources
                                .getBoolean(R.bool.is_headset_enabled_default));
    }

    /*
     * Check if ICE is enabled
     */
    public static boolean isIceEnabled() {
        UniPhoneLog.d(LOG_TAG, "isIceEnabled");
        // Read with a resource default and returned unchanged; no feature flag or other setting is
        // combined with it.
        boolean ret = UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_sip_nat_use_ice",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_sip_nat_use_ice_default));

        return ret;
    }

    /**
     * is intercept enabled
     * 
     * @return true if intercept feature is enabled
     */
    public static boolean isInterceptEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isInterceptEnabled");
        // setInterceptEnabled writes the same key, and the resource default applies until it does.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "is_intercept_enabled",
                        m_UniPhoneResources
                                .getBoolean(R.bool.is_intercept_enabled_default));
    }

    /**
     * Indicates if Uniphone is intended to use inside home country.
     * 
     * @return boolean; true if enabled and allowed on local networks.
     */
    public static boolean isLocalEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isLocalEnabled");
        // The stored home-country flag alone is not enough: it is combined with isAllowOnLocal
        // below.
        boolean bReturn = UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_sip_advanced_use_in_home_country",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_sip_advanced_use_in_home_country_default));

        // Example: a stored home-country flag of true with allow_on_local false yields false; both
        // must be true for a true result.
        bReturn = bReturn && isAllowOnLocal();

        return bReturn;
    }

    /**
     * is operator anchoring enabled
     * 
     * @return
     */
    public static boolean isOperatorAnchoringEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isOperatorAnchoringEnabled");
        // Returned as stored or from the resource default, independent of the PBX routing flag, so
        // both routing modes can read as enabled at once.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_misc_routing_operator_routing",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_misc_routing_operator_routing_default));
    }

    /**
     * is PBX anchoring enabled
     * 
     * @return
     */
    public static boolean isPbxAnchoringEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isPbxAnchoringEnabled");
        // Gate for getPbxAnchoringNumber and getPbxAnchoringEnd, which return their values
        // regardless of this flag.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_misc_routing_pbx_routing",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_misc_routing_pbx_routing_default));
    }

    /**
     * Indicates if Uniphone settings allow sip over cellular data
     * 
     * @return boolean; true if sip over cellular data is enabled.
     */
    public static boolean isPppEnabled() {
        UniPhoneLog.d(LOG_TAG, "isPPPEnabled");
        boolean bReturn = UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_sip_advanced_allow_3g_sip",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_sip_advanced_allow_3g_sip_default));
        // The allow-on-radio gate is applied on read only under this customization; without it,
        // the stored data flag is returned alone and stays false only because
        // setAllowOnRadio(false) writes false into it.
        if (FeatureManager.isTele2Customized()) {
            bReturn = bReturn && isAllowOnRadio();
        }

        return bReturn;
    }

    public static boolean isQueryDialingLineEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isQueryDialingLineEnabled");
        // Also consulted by isCellDialEnabled whenever dual mode is off.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_misc_routing_query_dialling",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_misc_routing_query_dialling_default));
    }

    /**
     * isRssiHandoverEnabled
     * 
     * @return true if a vcc service level is set and VCC is enabled
     */
    public static boolean isRssiHandoverEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isRssiHandoverEnabled");
        boolean bIsRssiHandoverEnabled = false;
        // The service level is parsed with a literal default of "0", not the resource default used
        // by getVccServiceLevel, so with nothing stored this returns false whatever that resource
        // says; a non-numeric stored value makes parseInt throw NumberFormatException.
        final int nVccServiceLevel = Integer.parseInt(UniPhoneService.getInstance()
                .getStringPreference("settings_vcc_vcc_service_level",
                        Integer.toString(0)));

        // Both a nonzero service level and isVccEnabled are required; for example, a stored level
        // of "2" with VCC disabled gives false.
        if (nVccServiceLevel != 0) {
            if (isVccEnabled()) {
                bIsRssiHandoverEnabled = true;
            }
        }
            
        return bIsRssiHandoverEnabled;
    }

    /**
     * isRssiThresholdEnabled
     * 
     * @return true if a vcc service level is set and VCC is enabled
     */
    public static boolean isRssiThresholdEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isRssiThresholdEnabled");
        boolean bIsRssiThresholdEnabled = false;
        // Reads the level exactly as isRssiHandoverEnabled does, with the same "0" fallback, so
        // the two methods always return the same result.
        final int nVccServiceLevel = Integer.parseInt(UniPhoneService.getInstance()
                .getStringPreference("settings_vcc_vcc_service_level",
                        Integer.toString(0)));

        if (nVccServiceLevel != 0 && isVccEnabled()) {
            bIsRssiThresholdEnabled = true;
        }
        return bIsRssiThresholdEnabled;
    }

    public static boolean isSipDisplayInfoEnabled() {
        UniPhoneLog.d(LOG_TAG, "isSipDisplayInfoEnabled");
        // Boolean with a resource default; it is read on each call, so a change is seen by the
        // next caller.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_sip_advanced_sip_display_name",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_sip_advanced_sip_display_name_default));
    }

    /**
     * is sip settings empty
     * 
     * @return
     */
    public static boolean isSipSettingsEmpty() {
        UniPhoneLog.d(LOG_TAG,  "isSipSettingsEmpty");
        boolean bResult = false;
        // TextUtils.isEmpty treats both null and "" as empty. The proxy is checked first and the
        // user name only when the proxy is set; for example, proxy "sip.example.org" with an empty
        // user name gives true.
        if (TextUtils.isEmpty(getSipProxy())) {
            bResult = true;
        } else if (TextUtils.isEmpty(getSipUserName())) {
            bResult = true;
        }

        return bResult;
    }

    public static boolean isVccEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isVccEnabled");
        boolean bResult = false;

        // The stored VCC preference is read only when FeatureManager reports both dual mode and
        // VCC; otherwise the result is false without consulting storage.
        if ((FeatureManager.isDualModeEnabled())
                && (FeatureManager.isVccEnabled())) {
            bResult = UniPhoneService
                    .getInstance()
                    .getBooleanPreference(
                            "settings_vcc_vcc_use_settings",
                            m_UniPhoneResources
                                    .getBoolean(R.bool.settings_vcc_vcc_use_settings_default));
        }

        return bResult;
    }

    /**
     * isVccNumberEnabled() returns true, if a vcc service level is set
     * 
     * @return true if a vcc service level is set
     */
    public static boolean isVccNumberEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isVccNumberEnabled");
        // Uses getVccServiceLevel with its resource default, while the RSSI checks use a literal
        // "0" fallback, so with nothing stored this method can return true while those return
        // false.
        return (getVccServiceLevel() != 0);
    }

    /**
     * is VOIP allowed to be used without registration?
     * 
     * @return true if VOIP is allowed to be used without registration
     */
    public static boolean isVoipDialWithoutRegistrationEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isVoipDialWithoutRegistrationEnabled");
        // Written by setVoipDialWithoutRegistration; note the resource default name differs from
        // the preference key.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "settings_sip_advanced_allow_call_without_registration",
                        m_UniPhoneResources
                                .getBoolean(R.bool.settings_sip_advanced__allow_call_without_registration_default));
    }

    /**
     * is voip enabled
     * 
     * @return true if voip is used
     */
    public static boolean isVoipEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isVoipEnabled");
        // setVoipEnabled writes this key; the resource default applies until the first write.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "is_voip_enabled",
                        m_UniPhoneResources
                                .getBoolean(R.bool.is_voip_enabled_default));
    }

    /**
     * is voip login enabled?
     * 
     * @return true if voip login is used
     */
    public static boolean isVoipLoginEnabled() {
        UniPhoneLog.d(LOG_TAG,  "isVoipLoginEnabled");
        // setVoipLoginEnabled writes this key; it is separate from is_voip_enabled, so the two can
        // differ.
        return UniPhoneService
                .getInstance()
                .getBooleanPreference(
                        "is_voip_login_enabled",
                        m_UniPhoneResources
                                .getBoolean(R.bool.is_voip_login_enabled_default));
    }

    public static void save() {
    }

    /**
     * set AllowedToLogin
     * 
     * @param baAllowedToLogin
     *            the baAllowedToLogin to set
     */
    public static void setAllowedToLogin(boolean baAllowedToLogin) {
        UniPhoneLog.d(LOG_TAG,  "setAllowedToLogin");
        // Always writes, even when the in-home-country feature is off and getAllowedToLogin
        // ignores the stored value.
        UniPhoneService
                .getInstance()
                .setBooleanPreference(
                        "settings_sip_advanced_allowed_to_login",
                        baAllowedToLogin);
    }

    /**
     * Sets up whether Uniphone is allowed to initiate sip sessions though Wifi,
     * WiMax, etc. Disallowing also disables local use.
     * 
     * @param baAllowOnLocal
     *            true if UniPhone is allowed to use local networks to initiate
     *            sip sessions.
     */

    public static void setAllowOnLocal(boolean baAllowOnLocal) {
        // Disallowing first stores false in the home-country flag, so turning local use back on
        // later does not restore the earlier flag; allowing leaves that flag as it was.
        if (!baAllowOnLocal) {
            setLocalEnabled(false);
        }

        UniPhoneLog.d(LOG_TAG,  "setAllowOnLocal");
        UniPhoneService.getInstance().setBooleanPreference("allow_on_local",
                baAllowOnLocal);
    }

    /**
     * Sets up whether Uniphone is allowed to initiate sip sessions though GSM,
     * UMTS, etc. Disallowing also disables sip over cellular data.
     * 
     * @param baAllowOnRadio
     *            true if UniPhone is allowed to use radio networks to initiate
     *            sip sessions.
     */

    public static void setAllowOnRadio(boolean baAllowOnRadio) {
        // Disallowing first stores false in the cellular-data flag, so re-allowing radio later
        // leaves data use off until setPppEnabled(true) is called.
        if (!baAllowOnRadio) {
            setPppEnabled(false);
        }
        UniPhoneLog.d(LOG_TAG,  "setAllowOnRadio");
        UniPhoneService.getInstance().setBooleanPreference("allow_on_radio",
                baAllowOnRadio);
    }

    /**
     * set autostart preference
     */
    public static void setAutostart(boolean baAutostart) {
        UniPhoneLog.d(LOG_TAG, "setAutostart");
        // Writes the autostart flag under its key with no other side effect.
        UniPhoneService.getInstance().setBooleanPreference(
                "settings_misc_general_autostart", baAutostart);
    }

    /**
     * setCurrentRingtone sets the current ringtone
     */
    public static void setCurrentRingtone(String aRingtone) {
        UniPhoneLog.d(LOG_TAG,  "setCurrentRingtone: " + aRingtone);
        // The path is logged and stored as given; null or empty input is not checked here.
        UniPhoneService.getInstance().setStringPreference("ringtone", aRingtone);
    }

    /**
     * set to true if the version provisioned cannot be the one used afterwards
     * 
     * @param bForcedAppVersion
     */
    public static void setForcedAppVersion(boolean bForcedAppVersion) {
        UniPhoneLog.d(LOG_TAG, "setForcedAppVersion");
        // Writes the key read by isForcedAppVersion.
        UniPhoneService.getInstance().setBooleanPreference(
                "is_forced_app_version", bForcedAppVersion);
    }

    /**
     * store handover server for later use
     * 
     * @param saHandoverServer
     */
    public static void setHandoverServer(String saHandoverServer) {
        UniPhoneLog.d(LOG_TAG,  "setHandoverServer");
        // Stored as given and returned by getHandoverServer until overwritten.
        UniPhoneService.getInstance().setStringPreference("handover_server",
                saHandoverServer);
    }

    /**
     * set home country setting
     * 
     * @param saHomeCountry
     */
    public static void setHomeCountry(String saHomeCountry) {
        UniPhoneLog.d(LOG_TAG,  "setHomeCountry");
        // Overwrites any ISO code previously set through setHomeCountrySelection.
        UniPhoneService.getInstance().setStringPreference(
                "settings_sip_advanced_home_country", saHomeCountry);
    }

    /**
     * this function will set the Home Country settings
     * 
     *  -> the chosen setting (for persistence) 
     *  -> the chosen countries ISO code
     *  
     * @param naHomeCountrySelection the position in the location_country_iso_values array
     */

    public static void setHomeCountrySelection(int naHomeCountrySelection) {
        UniPhoneLog.d(LOG_TAG,  "setHomeCountrySelection");
        // The index is stored first, then the ISO code at that index in the country array is
        // stored through setHomeCountry. The index must be at least 0 and below the array length;
        // the -1 default from getHomeCountrySelection is not a valid input here.
        UniPhoneService.getInstance().setIntPreference(
                "key_home_country_selection", naHomeCountrySelection);
        setHomeCountry(UniPhoneService.getInstance().getResources()
                .getStringArray(R.array.location_country_iso_values)[naHomeCountrySelection]);
    }

    /**
     * 
     * @param naHomeCountryStatus
     */
    public static void setHomeCountryStatus(int naHomeCountryStatus) {
        UniPhoneLog.d(LOG_TAG,  "setHomeCountryStatus");
        // Written under the key read by getHomeCountryStatus, where -1 is the unset default.
        UniPhoneService.getInstance().setIntPreference("key_home_country_status",
                naHomeCountryStatus);
    }

    /**
     * use this function to enable / disable intercept.
     */
    public static void setInterceptEnabled(boolean baEnabled) {
        UniPhoneLog.d(LOG_TAG,  "setInterceptEnabled");
        // Written as given and read back by isInterceptEnabled.
        UniPhoneService.getInstance().setBooleanPreference(
                "is_intercept_enabled", baEnabled);
    }

    /**
     * Set the local enabled flag. If "allow over local networks" is not allowed, this flag is
     * inhibited (set to false)
     * 
     * @param baLocalEnabled true if allowed and user requires to use it
     */
    public static void setLocalEnabled(boolean baLocalEnabled) {
        UniPhoneLog.d(LOG_TAG,  "setLocalEnabled");
        // Writes the value as given without checking isAllowOnLocal; the gate is applied when
        // reading through isLocalEnabled, and setAllowOnLocal(false) also writes false here.
        UniPhoneService
                .getInstance()
                .setBooleanPreference(
                        "settings_sip_advanced_use_in_home_country",
                        baLocalEnabled);
    }

    /**
     * Set the cellular data flag. If "allow on radio interface" is not allowed, this flag is
     * inhibited (set to false)
     * 
     * @param baPppEnabled true if allowed and user requires to use it
     */
    public static void setPppEnabled(boolean baPppEnabled) {
        UniPhoneLog.d(LOG_TAG,  "setPppEnabled");
        // Writes the value as given without checking isAllowOnRadio; the radio gate is applied on
        // read only under FeatureManager's customization, and setAllowOnRadio(false) also writes
        // false here.
        UniPhoneService.getInstance().setBooleanPreference(
                "settings_sip_advanced_allow_3g_sip", baPppEnabled);
    }

    /**
     * set the provisioned app version.
     * 
     * @param saProvisionedAppVersion
     */
    public static void setProvisionedAppVersion(String saProvisionedAppVersion) {
        UniPhoneLog.d(LOG_TAG,  "setProvisionedAppVersion");

        // Stored as given and returned by getProvisionedAppVersion; the fixed marker default no
        // longer applies after a write.
        UniPhoneService.getInstance().setStringPreference(
                "provisioned_app_version", saProvisionedAppVersion);
    }

    /**
     * setSipAuthenticationUser
     * 
     * @param saAuthenticationUser
     */
    public static void setSipAuthenticationUser(String saAuthenticationUser) {
        UniPhoneLog.d(LOG_TAG,  "setSipAuthenticationUser: " + saAuthenticationUser);
        // Logged and stored as given under the key read by getSipAuthenticationUser.
        UniPhoneService.getInstance().setStringPreference(
                "settings_sip_credentials_authentication",
                saAuthenticationUser);
    }

    /**
     * set sip outbound proxy
     * 
     * @param saSipOutboundProxy
     */
    public static void setSipOutboundProxy(String saSipOutboundProxy) {
        UniPhoneLog.d(LOG_TAG,  "setSipOutboundProxy");
        // Stored without validation and returned by getSipOutboundProxy.
        UniPhoneService.getInstance().setStringPreference(
                "settings_sip_servers_outbound_proxy", saSipOutboundProxy);
    }

    public static void setSipPassword(String saSipPassword) {
        UniPhoneLog.d(LOG_TAG,  "setSipPassword");
        // Must use the same condition as getSipPassword so that a later read looks in the store
        // written here.
        if ((FeatureManager.useSecureStorageforPasswords())
                && PlatformInfo.getApiLevel() > PlatformInfo.API_LEVEL7_2_1) {
            UniPhoneLog.i(LOG_TAG,  "setSipPassword SECURE");
            final SecureSharedPreferences prefs = new SecureSharedPreferences(
                    UniPhoneService.getInstance().getApplicationContext());
            // A new secure-preferences object is built and the edit is committed in the same call.
            prefs.edit()
                    .putString("settings_sip_credentials_password",
                            saSipPassword).commit();
        } else {
            UniPhoneLog.i(LOG_TAG,  "setSipPassword INSECURE");
            // Plain preference write under the same key the secure branch uses.
            UniPhoneService.getInstance().setStringPreference(
                    "settings_sip_credentials_password", saSipPassword);
        }
    }

    /**
     * set the sip port.
     * 
     * @param naSipPort
     */
    public static void setSipPort(int naSipPort) {
        UniPhoneLog.d(LOG_TAG,  "setSipPort");
        // Stored as an int with no range check and read by getSipPort.
        UniPhoneService.getInstance().setIntPreference("sip_port", naSipPort);
    }

    public static void setSipProxy(String saSipProxy) {
        UniPhoneLog.d(LOG_TAG,  "setSipProxy: " + saSipProxy);
        // Emptying the proxy here makes isSipSettingsEmpty return true.
        UniPhoneService.getInstance().setStringPreference(
                "settings_sip_servers_proxy", saSipProxy);
    }

    /**
     * set the sip timeout
     */
    public static void setSipRegistrationTimeout(int naSipTimeout) {
        UniPhoneLog.d(LOG_TAG, "setSipTimeout: " + naSipTimeout);
        // Stored as an int and read back by getSipRegistrationTimeout.
        UniPhoneService.getInstance().setIntPreference(
                "settings_sip_advanced_sip_timeout", naSipTimeout);
    }

    /**
     * set sip user
     * 
     * @param saSipUser
     */
    public static void setSipUser(String saSipUser) {
        UniPhoneLog.d(LOG_TAG, "setSipUser: " + saSipUser);
        // Writes the key read by getSipUserName and getSipNumber; an empty name makes
        // isSipSettingsEmpty return true.
        UniPhoneService.getInstance().setStringPreference(
                "settings_sip_credentials_user_name", saSipUser);
    }

    /**
     * set the bShowNetworkProviderNotEnabled preference
     * 
     * @param baShowNetworkProviderNotEnabledDialog
     */

    public static void setShowLocationProviderNotEnabledDialog(
            boolean baShowNetworkProviderNotEnabledDialog) {
        UniPhoneLog.d(LOG_TAG, "setShowLocationProviderNotEnabled");
        // Storing false suppresses the dialog; the getter's default is true.
        UniPhoneService
                .getInstance()
                .setBooleanPreference(
                        "settings_sip_advanced_network_provider_not_enabled_dialog",
                        baShowNetworkProviderNotEnabledDialog);
    }

    /**
     * set the stun server
     * 
     * @param saStunServer
     */
    public static void setStunServer(String saStunServer) {
        UniPhoneLog.d(LOG_TAG,  "setStunServer: " + saStunServer);
        // Stored as given and read by getStunServer.
        UniPhoneService.getInstance().setStringPreference("settings_sip_nat_stun",
                saStunServer);
    }

    /**
     * store / set the ClientId under key tele2_client_id
     * 
     * @param saTele2ClientId use
     */
    public static void setTele2ClientId(String saTele2ClientId) {
        UniPhoneLog.d(LOG_TAG,  "setTele2ClientId: " + saTele2ClientId);
        // Logged and stored as given; read back by the matching client-id getter.
        UniPhoneService.getInstance().setStringPreference("tele2_client_id",
                saTele2ClientId);
    }

    /**
     * store / set the MSISDN.
     * 
     * @param saTele2Msisdn
     */
    public static void setTele2Msisdn(String saTele2Msisdn) {
        UniPhoneLog.d(LOG_TAG,  "setTele2Msisdn: " + saTele2Msisdn);
        // Under the customization flag this also changes the identifier returned by
        // getUniqueValueForSecureStorage.
        UniPhoneService.getInstance().setStringPreference("tele2_msisdn",
                saTele2Msisdn);
    }

    /**
     * store / set the Password, in secure storage if enabled
     * 
     * @param saTele2Password
     */
    public static void setTele2Password(String saTele2Password) {
        UniPhoneLog.d(LOG_TAG,  "setTele2Password");
        // Mirrors the condition in the matching getter, so both choose the same store.
        if ((FeatureManager.useSecureStorageforPasswords())
                && PlatformInfo.getApiLevel() > PlatformInfo.API_LEVEL7_2_1) {
            final SecureSharedPreferences prefs = new SecureSharedPreferences(
                    UniPhoneService.getInstance().getApplicationContext());
            prefs.edit()
                    .putString("tele2_password", saTele2Password)
                    .commit();
        } else {
            UniPhoneService.getInstance().setStringPreference("tele2_password",
                    saTele2Password);
        }
    }

    /**
     * set the SIP transport mode
     * 
     * @param anTransportMode
     */
    public static void setTransportMode(int anTransportMode) {
        UniPhoneLog.d(LOG_TAG,  "setTransportMode: " + anTransportMode);
        // Stored as a decimal string because getTransportMode parses a string; for example 3
        // becomes "3".
        UniPhoneService.getInstance().setStringPreference(
                "settings_sip_advanced_transport_mode",
                "" + anTransportMode);
    }

    /**
     * set the SRTP use state
     * 
     * @param anTransportSRTPUse
     */
    public static void setTransportSRTPUse(int anTransportSRTPUse) {
        UniPhoneLog.d(LOG_TAG,  "setTransportSRTPUse: " + anTransportSRTPUse);
        // Stored as a decimal string for getTransportSRTPUse to parse back into an int.
        UniPhoneService.getInstance().setStringPreference(
                "settings_sip_advanced_transport_srtp_use",
                "" + anTransportSRTPUse);
    }

    public static void setTLS_VerifyServer(boolean baState) {
        // Writes the key read by getTLS_VerifyServer.
        UniPhoneService.getInstance().setBooleanPreference(
                "settings_sip_advanced_tls_verify_server", baState);
    }

    /**
     * Sets the VCC number of the provisioned user.
     * 
     * @param saVccNumber
     */
    public static void setVccNumber(String saVccNumber) {
        UniPhoneLog.d(LOG_TAG,  "setVccNumber");
        // Stored as given and read by getVccNumber.
        UniPhoneService.getInstance().setStringPreference(
                "settings_vcc_vcc_number", saVccNumber);
    }

    public static void setVoipDialWithoutRegistration(boolean baAllowMakeCalls) {
        UniPhoneLog.d(LOG_TAG,  "setVoipDialWithoutRegistration(" + baAllowMakeCalls + ")");
        // Writes the key read by isVoipDialWithoutRegistrationEnabled.
        UniPhoneService.getInstance().setBooleanPreference(
                "settings_sip_advanced_allow_call_without_registration", baAllowMakeCalls);
    }

    /**
     * is VoIP enabled
     * 
     * @param baEnabled
     */
    public static void setVoipEnabled(boolean baEnabled) {
        UniPhoneLog.d(LOG_TAG,  "setVoipEnabled");
        // Writes the key read by isVoipEnabled.
        UniPhoneService.getInstance().setBooleanPreference("is_voip_enabled",
                baEnabled);
    }

    /**
     * is VoIP enabled by login
     * 
     * @param baEnabled
     */
    public static void setVoipLoginEnabled(boolean baEnabled) {
        UniPhoneLog.d(LOG_TAG,  "setVoipLoginEnabled");
        // Writes the key read by isVoipLoginEnabled.
        UniPhoneService.getInstance().setBooleanPreference(
                "is_voip_login_enabled", baEnabled);
    }

    /**
     * set the volume to use when no call is in progress
     * 
     * @param aVoipVolume
     *            int Volume
     */
    public static void setVoipVolume(int aVoipVolume) {
        UniPhoneLog.d(LOG_TAG,  "setVoipVolume");
        // Stored as an int with no range check and read by getVoipVolume.
        UniPhoneService.getInstance().setIntPreference("voip_volume",
                aVoipVolume);
    }

    /**
     * get the NQI packet loss low treshold
     * 
     * @return
     */
    public static int getNqiPacketLossLowTreshold() {
        UniPhoneLog.d(LOG_TAG,  "getPacketLossLowTreshold");
        // The two packet-loss and two jitter thresholds each have their own int key and resource
        // default; no ordering between a low and a mid threshold is checked here.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "nqi_packet_loss_low_threshold",
                        m_UniPhoneResources
                                .getInteger(R.integer.nqi_packet_loss_low_treshold_default));
    }

    /**
     * get the NQI packet loss mid treshold
     * 
     * @return
     */
    public static int getNqiPacketLossMidTreshold() {
        UniPhoneLog.d(LOG_TAG,  "getPacketLossMidTreshold");
        // Independent of the low threshold, so storing one never changes the other.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "nqi_packet_loss_mid_threshold",
                        m_UniPhoneResources
                                .getInteger(R.integer.nqi_packet_loss_mid_treshold_default));
    }

    /**
     * get the NQI packet jitter low treshold
     * 
     * @return
     */
    public static int getNqiPacketJitterLowTreshold() {
        UniPhoneLog.d(LOG_TAG,  "getPacketJitterLowTreshold");
        // Read with its own resource default; not compared with the mid jitter threshold.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "nqi_packet_jitter_low_threshold",
                        m_UniPhoneResources
                                .getInteger(R.integer.nqi_packet_jitter_low_treshold_default));
    }

    /**
     * get the NQI packet jitter mid treshold
     * 
     * @return
     */
    public static int getNqiPacketJitterMidTreshold() {
        UniPhoneLog.d(LOG_TAG,  "getPacketJitterMidTreshold");
        // Read with its own resource default; not compared with the low jitter threshold.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "nqi_packet_jitter_mid_threshold",
                        m_UniPhoneResources
                                .getInteger(R.integer.nqi_packet_jitter_mid_treshold_default));
    }


    /**
     * get the NQI time serie length
     * 
     * @return
     */
    public static int getNqiTimeSerieLength() {
        UniPhoneLog.d(LOG_TAG,  "getNqiTimeSerieLength");
        // Returned as stored or from the resource default, with no check that the length is
        // positive.
        return UniPhoneService
                .getInstance()
                .getIntPreference(
                        "nqi_time_serie_length",
                        m_UniPhoneResources
                                .getInteger(R.integer.nqi_time_serie_length_default));
    }

    /**
     * @param ready
     */
    public static void setVoipIsReady(boolean ready) {
        UniPhoneLog.d(LOG_TAG, "setVoipIsReady(" + ready + ")");
        // Persists the ready flag so getVoipIsReady sees it across calls.
        UniPhoneService.getInstance().setBooleanPreference("voip_is_ready", ready);
    }
    
    /**
     * @return boolean
     */
    public static boolean getVoipIsReady() {
        // Defaults to false, so nothing is reported ready until setVoipIsReady(true) has been
        // called.
        return UniPhoneService.getInstance().getBooleanPreference("voip_is_ready", false);
    }    
}
