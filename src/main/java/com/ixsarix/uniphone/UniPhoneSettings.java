/*
 * Holds the string keys that name the app's settings and the integer codes that some of those
 * settings take, all as static final constants with no methods and no mutable state. Most setting
 * keys follow a path style built with underscores: a screen key ends in _screen, a category key
 * names a group, and each item key repeats its category string and adds a suffix, e.g.
 * settings_sip_nat plus _stun gives settings_sip_nat_stun. A second block of keys without the
 * settings_ prefix covers values such as signal levels, network quality thresholds, volumes and
 * provisioning data. Each group of int codes starts at 0 and reuses the same small numbers as the
 * other groups, so a code only has meaning next to the key it belongs to. In the SRTP group the
 * automatic value is 3 and is declared ahead of 0 to 2.
 */
package com.ixsarix.uniphone;

/**
 * Every field is a String or int literal marked static final, so each is a compile-time constant
 * that javac copies into the classes that use it; after changing a value here, those classes must
 * be recompiled or they keep the old text or number.
 */
public class UniPhoneSettings {
    /**
     * Package-private, so only classes in com.ixsarix.uniphone can reach this tag; its text
     * matches the class name.
     */
    static final String LOG_TAG = "UniPhoneSettings";

    /**
     * Category keys name a group rather than a single value; the item keys under this one all
     * start with settings_misc_general, e.g. settings_misc_general_autostart.
     */
    public static final String KEY_SETTINGS_MISC_GENERAL_CATEGORY = "settings_misc_general";
    public static final String KEY_SETTINGS_MISC_GENERAL_AUTOSTART = "settings_misc_general_autostart";
    /**
     * The two DNS server entries use separate keys that differ only in the trailing 1 or 2, so
     * each server slot is read and written on its own.
     */
    public static final String KEY_SETTINGS_MISC_GENERAL_DNSSERVER1 = "settings_misc_general_dns_server_1";
    public static final String KEY_SETTINGS_MISC_GENERAL_DNSSERVER2 = "settings_misc_general_dns_server_2";

    /**
     * The contacts and messages categories that follow both start with settings_layout_, the same
     * prefix as this screen key.
     */
    public static final String KEY_SETTINGS_LAYOUT_SCREEN = "settings_layout_screen";
    public static final String KEY_SETTINGS_LAYOUT_CONTACTS_CATEGORY = "settings_layout_contacts";
    public static final String KEY_SETTINGS_LAYOUT_CONTACTS_SORTING = "settings_layout_contacts_sorting";
    public static final String KEY_SETTINGS_LAYOUT_CONTACTS_GROUP_OFFLINE = "settings_layout_contacts_group_offline";

    public static final String KEY_SETTINGS_LAYOUT_MESSAGES_CATEGORY = "settings_layout_messages";
    public static final String KEY_SETTINGS_LAYOUT_MESSAGES_TIMESTAMPS = "settings_layout_messages_timestamps";

    /**
     * The credentials, servers, NAT, XCAP and advanced categories below all start with
     * settings_sip_, so every key of this screen shares that prefix.
     */
    public static final String KEY_SETTINGS_SIP_SCREEN = "settings_sip_screen";
    public static final String KEY_SETTINGS_SIP_CREDENTIALS_CATEGORY = "settings_sip_credentials";
    public static final String KEY_SETTINGS_SIP_CREDENTIALS_USER_NAME = "settings_sip_credentials_user_name";
    public static final String KEY_SETTINGS_SIP_CREDENTIALS_AUTHENTICATION = "settings_sip_credentials_authentication";
    /**
     * The SIP password key is separate from the NAT/TURN and XCAP password keys further down; each
     * service keeps its own user name and password pair.
     */
    public static final String KEY_SETTINGS_SIP_CREDENTIALS_PASSWORD = "settings_sip_credentials_password";

    public static final String KEY_SETTINGS_SIP_SERVERS_CATEGORY = "settings_sip_servers";
    public static final String KEY_SETTINGS_SIP_SERVERS_PROXY = "settings_sip_servers_proxy";
    public static final String KEY_SETTINGS_SIP_SERVERS_OUTBOUND_PROXY = "settings_sip_servers_outbound_proxy";

    public static final String KEY_SETTINGS_SIP_NAT_CATEGORY = "settings_sip_nat";
    public static final String KEY_SETTINGS_SIP_NAT_STUN = "settings_sip_nat_stun";
    public static final String KEY_SETTINGS_SIP_NAT_USE_ICE = "settings_sip_nat_use_ice";
    /**
     * TURN uses its own server, user name and password keys, independent of the SIP credentials
     * above.
     */
    public static final String KEY_SETTINGS_SIP_NAT_TURN_SERVER = "settings_sip_nat_turn_server";
    public static final String KEY_SETTINGS_SIP_NAT_TURN_USERNAME = "settings_sip_nat_turn_username";
    public static final String KEY_SETTINGS_SIP_NAT_TURN_PASSWORD = "settings_sip_nat_turn_password";

    public static final String KEY_SETTINGS_SIP_XCAP_CATEGORY = "settings_sip_xcap";
    public static final String KEY_SETTINGS_SIP_XCAP_SERVER = "settings_sip_xcap_server";
    public static final String KEY_SETTINGS_SIP_XCAP_USER_NAME = "settings_sip_xcap_user_name";
    public static final String KEY_SETTINGS_SIP_XCAP_PASSWORD = "settings_sip_xcap_password";

    public static final String KEY_SETTINGS_SIP_ADVANCED_CATEGORY = "settings_sip_advanced";
    /**
     * The transport mode, DTMF mode, SRTP use and audio codec settings each have an int code group
     * declared further down in this class.
     */
    public static final String KEY_SETTINGS_SIP_ADVANCED_TRANSPORT_MODE = "settings_sip_advanced_transport_mode";
    public static final String KEY_SETTINGS_SIP_ADVANCED_BLOCK_CALLER_ID = "settings_sip_advanced_block_caller_id";
    public static final String KEY_SETTINGS_SIP_ADVANCED_DTMF_MODE = "settings_sip_advanced_dtmf_mode";
    public static final String KEY_SETTINGS_SIP_ADVANCED_TRANSPORT_SRTP_USE = "settings_sip_advanced_transport_srtp_use";
    public static final String KEY_SETTINGS_SIP_ADVANCED_TRANSPORT_SSL_METHOD = "settings_sip_advanced_transport_ssl_method";
    public static final String KEY_SETTINGS_SIP_ADVANCED_SIP_DISPLAY_NAME = "settings_sip_advanced_sip_display_name";
    public static final String KEY_SETTINGS_SIP_ADVANCED_AUDIO_CODEC = "settings_sip_advanced_audio_codec";
    public static final String KEY_SETTINGS_SIP_ADVANCED_HOME_COUNTRY = "settings_sip_advanced_home_country";
    public static final String KEY_SETTINGS_SIP_ADVANCED_VOICEMAIL_NUMBER = "settings_sip_advanced_voicemail_number";
    public static final String KEY_SETTINGS_SIP_ADVANCED_TLS_VERIFY_SERVER = "settings_sip_advanced_tls_verify_server";
    public static final String KEY_SETTINGS_SIP_ADVANCED_SIP_TIMEOUT = "settings_sip_advanced_sip_timeout";
    public static final String KEY_SETTINGS_SIP_ADVANCED_USE_IN_HOME_COUNTRY = "settings_sip_advanced_use_in_home_country";
    public static final String KEY_SETTINGS_SIP_ADVANCED_ALLOWED_TO_LOGIN = "settings_sip_advanced_allowed_to_login";
    public static final String KEY_SETTINGS_SIP_ADVANCED_ALLOW_3G_SIP = "settings_sip_advanced_allow_3g_sip";
    public static final String KEY_SETTINGS_SIP_ADVANCED_ALLOW_CALL_WITHOUT_REGISTRATION = "settings_sip_advanced_allow_call_without_registration";
    /**
     * The string value leaves out the word show that the constant name contains, so any code that
     * works with the raw text must use settings_sip_advanced_network_provider_not_enabled_dialog
     * exactly as written.
     */
    public static final String KEY_SETTINGS_SIP_ADVANCED_SHOW_NETWORK_PROVIDER_NOT_ENABLED_DIALOG = "settings_sip_advanced_network_provider_not_enabled_dialog";

    /**
     * Only one category, messages, sits under this screen; its four item keys extend
     * settings_notifications_message.
     */
    public static final String KEY_SETTINGS_NOTIFICATIONS_SCREEN = "settings_notifications_screen";
    public static final String KEY_SETTINGS_NOTIFICATIONS_MESSAGE_CATEGORY = "settings_notifications_message";
    public static final String KEY_SETTINGS_NOTIFICATIONS_MESSAGE_SOUND = "settings_notifications_message_sound";
    public static final String KEY_SETTINGS_NOTIFICATIONS_MESSAGE_VIBRATE = "settings_notifications_message_vibrate";
    public static final String KEY_SETTINGS_NOTIFICATIONS_MESSAGE_STATUS_BAR = "settings_notifications_message_status_bar";
    public static final String KEY_SETTINGS_NOTIFICATIONS_MESSAGE_OVERRIDE = "settings_notifications_message_override";

    /**
     * The routing category holds operator routing, PBX routing, PBX number, the end-number suffix
     * and query dialling under the settings_misc_routing prefix.
     */
    public static final String KEY_SETTINGS_MISC_SCREEN = "settings_misc_screen";
    public static final String KEY_SETTINGS_MISC_ROUTING_CATEGORY = "settings_misc_routing";
    public static final String KEY_SETTINGS_MISC_ROUTING_OPERATOR_ROUTING = "settings_misc_routing_operator_routing";
    public static final String KEY_SETTINGS_MISC_ROUTING_PBX_ROUTING = "settings_misc_routing_pbx_routing";
    public static final String KEY_SETTINGS_MISC_ROUTING_END_NUMBER_WITH = "settings_misc_routing_end_number_with";
    public static final String KEY_SETTINGS_MISC_ROUTING_PBX_NUMBER = "settings_misc_routing_pbx_number";
    public static final String KEY_SETTINGS_MISC_ROUTING_QUERY_DIALLING = "settings_misc_routing_query_dialling";

    /**
     * The VCC type and service level settings have int code groups near the end of this class.
     */
    public static final String KEY_SETTINGS_VCC_SCREEN = "settings_vcc_screen";
    public static final String KEY_SETTINGS_VCC_VCC_CATEGORY = "settings_vcc_vcc";
    public static final String KEY_SETTINGS_VCC_VCC_TYPE = "settings_vcc_vcc_type";
    public static final String KEY_SETTINGS_VCC_VCC_NUMBER = "settings_vcc_vcc_number";
    public static final String KEY_SETTINGS_VCC_VCC_SERVICE_LEVEL = "settings_vcc_vcc_service_level";
    public static final String KEY_SETTINGS_VCC_VCC_USE_SETTINGS = "settings_vcc_vcc_use_settings";

    /**
     * The hotspot credentials keep an SSID next to their user name and password, all under
     * settings_hotspot_credentials.
     */
    public static final String KEY_SETTINGS_HOTSPOT_SCREEN = "settings_hotspot_screen";
    public static final String KEY_SETTINGS_HOTSPOT_CREDENTIALS_CATEGORY = "settings_hotspot_credentials";
    public static final String KEY_SETTINGS_HOTSPOT_CREDENTIALS_SSID = "settings_hotspot_credentials_ssid";
    public static final String KEY_SETTINGS_HOTSPOT_CREDENTIALS_USER_NAME = "settings_hotspot_credentials_user_name";
    public static final String KEY_SETTINGS_HOTSPOT_CREDENTIALS_PASSWORD = "settings_hotspot_credentials_password";

    /**
     * Unlike the settings_ keys, this string is a single word with no screen or category prefix.
     */
    public static final String KEY_SELECTED_RINGTONE = "ringtone";

    /**
     * Enable, disable, low and high levels are four separate keys, so each threshold is stored and
     * changed on its own.
     */
    public static final String KEY_RSSI_ENABLE_LEVEL = "rssi_enable_level";
    public static final String KEY_RSSI_DISABLE_LEVEL = "rssi_disable_level";
    public static final String KEY_RSSI_LOW_LEVEL = "rssi_low_level";
    public static final String KEY_RSSI_HIGH_LEVEL = "rssi_high_level";
    public static final String KEY_SIP_PORT = "sip_port";

    /**
     * The constant names spell TRESHOLD, while the strings they hold spell threshold; only the
     * string value reaches code that uses these constants.
     */
    public static final String KEY_NQI_PACKET_JITTER_LOW_TRESHOLD = "nqi_packet_jitter_low_threshold";
    public static final String KEY_NQI_PACKET_JITTER_MID_TRESHOLD = "nqi_packet_jitter_mid_threshold";
    public static final String KEY_NQI_PACKET_LOSS_LOW_TRESHOLD = "nqi_packet_loss_low_threshold";
    public static final String KEY_NQI_PACKET_LOSS_MID_TRESHOLD = "nqi_packet_loss_mid_threshold";
    /**
     * The string keeps the spelling serie from the constant name.
     */
    public static final String KEY_NQI_TIME_SERIE_LENGTH = "nqi_time_serie_length";

    /**
     * Whole-feature switches start with is_ in both the constant name and the string value.
     */
    public static final String KEY_IS_VOIP_ENABLED = "is_voip_enabled";
    public static final String KEY_IS_VOIP_LOGIN_ENABLED = "is_voip_login_enabled";
    public static final String KEY_IS_EARLY_MEDIA_ENABLED = "is_early_media_enabled";

    public static final String KEY_IS_HEADSET_ENABLED = "is_headset_enabled";
    public static final String KEY_IS_INTERCEPT_ENABLED = "is_intercept_enabled";
    public static final String KEY_IS_RSSI_THRESHOLD_ENABLED = "is_rssi_threshold_enabled";
    public static final String KEY_IS_RSSI_HANDOVER_ENABLED = "is_rssi_handover_enabled";

    public static final String KEY_ALLOW_ON_RADIO = "allow_on_radio";
    public static final String KEY_ALLOW_ON_LOCAL = "allow_on_local";
    public static final String KEY_CALL_VOLUME_WITHOUT_HEADSET = "call_volume_without_headset";
    public static final String KEY_CALL_VOLUME_WITH_HEADSET = "call_volume_with_headset";
    public static final String KEY_VOIP_VOLUME = "voip_volume";

    /**
     * The constant name drops the is_ that its string value starts with.
     */
    public static final String KEY_FORCED_APP_VERSION = "is_forced_app_version";
    public static final String KEY_PROVISIONED_APP_VERSION = "provisioned_app_version";
    /**
     * These two strings begin with key_, unlike every other string in this class.
     */
    public static final String KEY_HOME_COUNTRY_STATUS = "key_home_country_status";
    public static final String KEY_HOME_COUNTRY_SELECTION = "key_home_country_selection";
    public static final String KEY_HANDOVER_SERVER = "handover_server";
    public static final String KEY_VOIP_IS_READY = "voip_is_ready";

    public static final String KEY_TELE2_PROVISIONING_CLIENT_ID = "tele2_client_id";
    public static final String KEY_TELE2_PROVISIONING_MSISDN = "tele2_msisdn";
    public static final String KEY_TELE2_PROVISIONING_PASSWORD = "tele2_password";
    /**
     * Server and client user agents are held under two distinct keys.
     */
    public static final String KEY_SIP_SERVER_USER_AGENT = "sip_server_user_agent";
    public static final String KEY_SIP_CLIENT_USER_AGENT = "sip_client_user_agent";

    /**
     * The number conversion keys form their own screen and category, with five item keys for
     * region code, national prefix, external prefix, maximum number length and plus conversion.
     */
    public static final String KEY_SETTINGS_NUMBER_CONVERSION_SCREEN = "settings_number_conversion_screen";
    public static final String KEY_SETTINGS_NUMBER_CONVERSION_CATEGORY = "settings_number_conversion";
    public static final String KEY_SETTINGS_NUMBER_CONVERSION_REGION_CODE = "settings_number_conversion_region_code";
    public static final String KEY_SETTINGS_NUMBER_CONVERSION_NATIONAL_PREFIX = "settings_number_conversion_national_prefix";
    public static final String KEY_SETTINGS_NUMBER_CONVERSION_EXTERNAL_PREFIX = "settings_number_conversion_external_prefix";
    public static final String KEY_SETTINGS_NUMBER_CONVERSION_MAX_NUM_LEN = "settings_number_conversion_max_num_len";
    public static final String KEY_SETTINGS_NUMBER_CONVERSION_CONVERT_PLUS = "settings_number_conversion_convert_plus";

    /**
     * View contacts according to their name
     */
    public static final int eContactsSortingName = 0;
    /**
     * View contacts according to their online status
     */
    public static final int eContactsSortingStatus = 1;

    /**
     * Send DTMF in band (RTP audio packets)
     */
    public static final int eDtmfModeInband = 0;
    /**
     * Send DTMF out of band as RTP events
     */
    public static final int eDtmfModeOutOfBand = 1;
    /**
     * Send DTMF using SIP INFO
     */
    public static final int eDtmfModeSipInfo = 2;

    /**
     * Automatically decide
     */
    public static final int eTransportSRTPUseAuto = 3;
    /**
     * SRTP is disabled
     */
    public static final int eTransportSRTPUseDisabled = 0;
    /**
     * Use SRTP only if the remote side offers it
     */
    public static final int eTransportSRTPUseOptional = 1;
    /**
     * SRTP is mandatory
     */
    public static final int eTransportSRTPUseMandatory = 2;

    /* Transport mode (advanced settings)*/
    /**
     * SIP over UDP
     */
    public static final int eTransportModeUdp = 0;
    /**
     * SIP over TCP
     */
    public static final int eTransportModeTcp = 1;
    /**
     * SIP over TLS
     */
    public static final int eTransportModeTls = 2;
    /**
     * SIP using all transport modes
     */
    public static final int eTransportModeAuto = 3;

    /* VCC type (VCC settings)*/
    public static final int eVccTypeDmsVcc = 0;
    /**
     * VCC type has two codes, 0 and 1.
     */
    public static final int eVccTypeOmVcc = 1;
    /* VCC service level (VCC settings)*/
    public static final int eVccServiceLevelManual = 0;
    /**
     * Service levels run from eVccServiceLevelManual at 0 through 1 and 2 to
     * eVccServiceLevelSeamless at 3, with no gaps.
     */
    public static final int eVccServiceLevelRestrictive = 1;
    public static final int eVccServiceLevelProactive = 2;
    public static final int eVccServiceLevelSeamless = 3;

    /* Audio codec*/
    public static final int eAudioCodecAuto = 0;
    /**
     * Codec codes run without gaps from eAudioCodecAuto at 0 to eAudioCodecG729 at 8, so a new
     * codec added at the end would take 9.
     */
    public static final int eAudioCodecG711A = 1;
    public static final int eAudioCodecG711U = 2;
    public static final int eAudioCodecG722 = 3;
    public static final int eAudioCodecIlbc = 4;
    public static final int eAudioCodecGsm = 5;
    /**
     * The two Speex codes differ only by the digit in their names and hold adjacent values, 6 and
     * 7.
     */
    public static final int eAudioCodecSpeex8 = 6;
    public static final int eAudioCodecSpeex16 = 7;
    /**
     * G729 holds the highest codec code, 8, and is the last constant in the class.
     */
    public static final int eAudioCodecG729 = 8;
}
