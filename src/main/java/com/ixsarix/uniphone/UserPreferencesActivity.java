/*
 * Shows and edits the app's settings from an XML preference hierarchy, and gives the rest of the
 * app static helpers that read and write the default shared preferences. onCreate loads the
 * hierarchy, stores the preference objects it needs in fields, trims the audio codec list and, via
 * FeatureManager flags, removes screens, categories and entries. onResume fills the summaries of
 * all ten groups and then registers for changes; onSharedPreferenceChanged refreshes only the
 * group whose key prefix matches; onPause unregisters. onStart and onStop report foreground state
 * to VisibilityHandler and bracket the visit with the settings monitor's start and stop calls.
 */
package com.ixsarix.uniphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.ixsarix.uniphone.platform.PlatformPreferences;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.widgets.EditIntegerPreference;
import com.ixsarix.uniphone.widgets.EditTextPreferenceNoNewline;

/**
 * Acts as its own change listener. It is registered only between onResume and onPause, so edits
 * made while the screen is paused update no summaries until the next onResume refills them all.
 */
public class UserPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String  LOG_TAG                     = "UserPreferences";
  /**
   * Fixed mask shown as the summary of any non-empty secret, whatever its length.
   */
  private static final String  PASSWORD_STRING             = "******";
  /**
   * Default for list settings that are stored as strings; Integer.parseInt turns it into -1, which
   * then runs through the same switch as a stored value.
   */
  private static final String  UNKNOWN_ARRAY_POSITION      = "-1";
  
  /**
   * Looked up in initializeSipIds before performBranding runs, so it still holds the preference
   * object even when branding removes it from the screen.
   */
  private ListPreference m_sipAdvancedTransportSRTPUse ;

  private ListPreference        m_LayoutContactsSorting;
  private EditTextPreferenceNoNewline          m_HotspotCredentialsSsid;
  private EditTextPreferenceNoNewline          m_HotspotCredentialsUserName;
  private EditTextPreferenceNoNewline          m_HotspotCredentialsPassword;
  private EditTextPreferenceNoNewline          m_MiscRoutingPbxNumber;
  private ListPreference        m_MiscRoutingEndNumberWith;
  private EditTextPreferenceNoNewline          m_NumberConversionRegionCode;
  private EditTextPreferenceNoNewline          m_NumberConversionConvertPlus;
  private EditTextPreferenceNoNewline          m_NumberConversionNationalPrefix;
  private EditTextPreferenceNoNewline          m_NumberConversionExternalPrefix;
  private EditIntegerPreference m_NumberConversionMaxNumLen;
  private EditTextPreferenceNoNewline          m_VccVccNumber;
  private CheckBoxPreference    m_VccVccUseSetting;
  private ListPreference        m_VccVccType;
  private ListPreference        m_VccVccServiceLevel;
  private EditTextPreferenceNoNewline          m_SipServersProxy;
  private EditTextPreferenceNoNewline          m_SipServersOutboundProxy;
  private EditTextPreferenceNoNewline          m_SipCredentialsUserName;
  private EditTextPreferenceNoNewline          m_SipCredentialsPassword;
  private EditTextPreferenceNoNewline          m_SipCredentialsAuthentication;
  private EditTextPreferenceNoNewline          m_SipNatStun;
  private EditTextPreferenceNoNewline          m_SipNatTurnServer;
  private EditTextPreferenceNoNewline          m_SipNatTurnUsername;
  private EditTextPreferenceNoNewline          m_SipNatTurnPassword;
  private EditTextPreferenceNoNewline          m_SipXcapServer;
  private EditTextPreferenceNoNewline          m_SipXcapUserName;
  private EditTextPreferenceNoNewline          m_SipXcapPassword;
  private EditIntegerPreference m_SipAdvancedSipTimeout;
  private ListPreference        m_SipAdvancedDtmfMode;
  private ListPreference        m_SipAdvancedAudioCodec;
  private ListPreference        m_SipAdvancedTransportMode;
  private EditTextPreferenceNoNewline          m_SipAdvancedVoicemailNumber;

  /**
   * Reads from the app's default SharedPreferences and logs both key and value. It returns
   * baDefValue when the key is absent, while a value stored under another type makes getBoolean
   * throw ClassCastException.
   */
  public static boolean getBooleanPreference(String saKey, boolean baDefValue, Context aContext) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

    boolean bPreference = prefs.getBoolean(saKey, baDefValue);
    UniPhoneLog.d(LOG_TAG, "getPreference(" + saKey + ", " + bPreference + ")");
    return bPreference;
  }

  /**
   * Same pattern as getBooleanPreference for int values; the value read is logged too.
   */
  public static int getIntPreference(String saKey, int naDefValue, Context aContext) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

    int nPreference = prefs.getInt(saKey, naDefValue);
    UniPhoneLog.d(LOG_TAG, "getPreference(" + saKey + ", " + nPreference + ")");
    return nPreference;
  }

  /**
   * Logs only the key, so a stored value (several keys in this class hold passwords) never reaches
   * the log.
   */
  public static String getStringPreference(String saKey, String saDefValue, Context aContext) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

    String sPreference = prefs.getString(saKey, saDefValue);
    UniPhoneLog.d(LOG_TAG, "getPreference(" + saKey + ")");
    return sPreference;
  }

  /**
   * commit() writes synchronously and its boolean result is ignored. The change reaches every
   * registered listener, including this activity while it is resumed.
   */
  public static void setBooleanPreference(String saKey, boolean baValue, Context aContext) {
    UniPhoneLog.d(LOG_TAG, "setPreference(" + saKey + ", " + baValue + ")");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

    SharedPreferences.Editor spe = prefs.edit();
    spe.putBoolean(saKey, baValue);
    spe.commit();
  }

  /**
   * Int counterpart of setBooleanPreference, with the same synchronous commit.
   */
  public static void setIntPreference(String saKey, int naValue, Context aContext) {
    UniPhoneLog.d(LOG_TAG, "setPreference(" + saKey + ", " + naValue + ")");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

    SharedPreferences.Editor spe = prefs.edit();
    spe.putInt(saKey, naValue);
    spe.commit();
  }

  /**
   * String counterpart; like the getter, it logs the key but not the value.
   */
  public static void setStringPreference(String saKey, String saValue, Context aContext) {
    UniPhoneLog.d(LOG_TAG, "setPreference(" + saKey + ")");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);

    SharedPreferences.Editor spe = prefs.edit();
    spe.putString(saKey, saValue);
    spe.commit();
  }

  /**
   * Routes a changed key to the one summary method of its group by prefix. No prefix here begins
   * another, so the else-if order does not matter, and keys matching none of them, such as
   * notification settings, refresh nothing.
   */
  public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String saKey) {
    UniPhoneLog.i(LOG_TAG, "onSharedPreferenceChanged");
    
    // The VCC prefix also covers settings_vcc_vcc_use_settings, so toggling that checkbox reruns
    // setVccVccSummaries, which may clear it again.
    if (saKey.startsWith("settings_layout_contacts")) setLayoutContactsSortingSummaries();
    else if (saKey.startsWith("settings_sip_servers")) setSipServersSummaries();
    else if (saKey.startsWith("settings_sip_credentials")) setSipCredentialsSummaries();
    else if (saKey.startsWith("settings_sip_nat")) setSipNatTraversalSummaries();
    else if (saKey.startsWith("settings_sip_xcap")) setSipXcapSummaries();
    else if (saKey.startsWith("settings_sip_advanced")) setSipAdvancedSummaries();
    else if (saKey.startsWith("settings_hotspot_credentials")) setHotspotCredentialsSummaries();
    else if (saKey.startsWith("settings_number_conversion")) setNumberConversionDiallingCodesSummaries();
    else if (saKey.startsWith("settings_vcc_vcc")) setVccVccSummaries();
    else if (saKey.startsWith("settings_misc_routing")) setMiscCallRoutingSummaries();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Must run first: every findPreference call below searches the hierarchy this inflates.
    addPreferencesFromResource(R.layout.user_preferences);

    // The lookups run before performBranding, so the fields keep references even to preferences
    // that branding later detaches from the screen.
    initializeLayoutIds();
    initializeSipIds();
    initializeHotspotIds();
    initializeNumberConversionIds();
    intializeVccIds();
    initializeMiscIds();
    // Runs before branding; both steps change entry lists but touch different preferences.
    initializeAudioCodecs();
    // Removal only changes what is shown; the values already stored in SharedPreferences stay.
    performBranding();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with the registration at the end of onResume.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Summaries are filled before the listener is registered, so a write made here, such as the
    // VCC checkbox being cleared, does not call back into this activity.
    setLayoutContactsSortingSummaries();
    setSipServersSummaries();
    setSipCredentialsSummaries();
    setSipNatTraversalSummaries();
    setSipXcapSummaries();
    setSipAdvancedSummaries();
    setHotspotCredentialsSummaries();
    setNumberConversionDiallingCodesSummaries();
    setVccVccSummaries();
    setMiscCallRoutingSummaries();

    // From here on each committed change refreshes its group through onSharedPreferenceChanged.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onStart() {
    // The foreground flag is set before super.onStart and cleared before super.onStop.
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.USER_PREFERENCES_ACTIVITY, true);
    super.onStart();
    // Paired with stopSettingsChange in onStop, so the settings monitor sees one start and one
    // stop for each visible period.
    UniPhoneService.getInstance().getSettingsMonitor().startSettingsChange();
  }

  @Override
  protected void onStop() {
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.USER_PREFERENCES_ACTIVITY, false);
    super.onStop();
    UniPhoneService.getInstance().getSettingsMonitor().stopSettingsChange();
  }
  /**
   * Returns a new array holding the first len elements. For example, orig of 9 entries with len 8
   * copies indices 0 to 7. len above orig.length throws ArrayIndexOutOfBoundsException and a
   * negative len throws NegativeArraySizeException.
   */
  private CharSequence[] arrayCopyOf(CharSequence[] orig, int len){
	  CharSequence [] array = new CharSequence[len] ;
	  for (int i=0 ; i< len ; ++i){
		  array[i]=orig[i];
	  }
	  return array;
  }
  /**
   * Entries and entry values are cut by the same count, which keeps each label at the index of its
   * stored value.
   */
  private void initializeAudioCodecs() {
	  // Without G.729 the last codec entry is dropped
	  if(!FeatureManager.useG729()){
		  ListPreference listPreference = (ListPreference) findPreference("settings_sip_advanced_audio_codec");
		  CharSequence[] entries = listPreference.getEntries();
		  CharSequence[] entryValues = listPreference.getEntryValues();
		  // An empty list would give length -1 here and make arrayCopyOf throw.
		  entries    = arrayCopyOf(entries, entries.length-1);
		  entryValues= arrayCopyOf(entryValues, entryValues.length-1);
		  listPreference.setEntries(entries );
		  listPreference.setEntryValues(entryValues);
	  }
}


  /**
   * Each cast throws ClassCastException if the XML declares a different type for the key, and
   * findPreference returns null when the key is absent from the hierarchy.
   */
  private void initializeHotspotIds() {
    m_HotspotCredentialsSsid = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_hotspot_credentials_ssid");
    m_HotspotCredentialsUserName = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_hotspot_credentials_user_name");
    m_HotspotCredentialsPassword = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_hotspot_credentials_password");
  }

  /**
   * Only the sorting list of the layout screen is kept in a field.
   */
  private void initializeLayoutIds() {
    m_LayoutContactsSorting = (ListPreference) getPreferenceScreen().findPreference("settings_layout_contacts_sorting");
  }

  /**
   * Other routing entries removed in performBranding are not kept in fields.
   */
  private void initializeMiscIds() {
    m_MiscRoutingPbxNumber = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_misc_routing_pbx_number");
    m_MiscRoutingEndNumberWith = (ListPreference) getPreferenceScreen().findPreference("settings_misc_routing_end_number_with");
  }
  
  /**
   * The max length is an EditIntegerPreference, so its value is stored and read as an int.
   */
  private void initializeNumberConversionIds() {
    m_NumberConversionRegionCode = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_number_conversion_region_code");
    m_NumberConversionConvertPlus = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_number_conversion_convert_plus");
    m_NumberConversionNationalPrefix = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_number_conversion_national_prefix");
    m_NumberConversionExternalPrefix = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_number_conversion_external_prefix");
    m_NumberConversionMaxNumLen = (EditIntegerPreference) getPreferenceScreen().findPreference("settings_number_conversion_max_num_len");
  }

  /**
   * Covers the servers, credentials, NAT, XCAP and advanced groups that onSharedPreferenceChanged
   * tells apart by prefix.
   */
  private void initializeSipIds() {
    m_SipServersProxy = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_servers_proxy");
    m_SipServersOutboundProxy = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_servers_outbound_proxy");
    m_SipCredentialsUserName = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_credentials_user_name");
    m_SipCredentialsPassword = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_credentials_password");
    m_SipCredentialsAuthentication = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_credentials_authentication");
    m_SipNatStun = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_nat_stun");
    m_SipNatTurnServer = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_nat_turn_server");
    m_SipNatTurnUsername = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_nat_turn_username");
    m_SipNatTurnPassword = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_nat_turn_password");
    m_SipXcapServer = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_xcap_server");
    m_SipXcapUserName = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_xcap_user_name");
    m_SipXcapPassword = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_xcap_password");
    m_SipAdvancedSipTimeout = (EditIntegerPreference) getPreferenceScreen().findPreference("settings_sip_advanced_sip_timeout");
    m_SipAdvancedDtmfMode = (ListPreference) getPreferenceScreen().findPreference("settings_sip_advanced_dtmf_mode");
    m_SipAdvancedAudioCodec = (ListPreference) getPreferenceScreen().findPreference("settings_sip_advanced_audio_codec");
    m_SipAdvancedTransportMode = (ListPreference) getPreferenceScreen().findPreference("settings_sip_advanced_transport_mode");
    m_sipAdvancedTransportSRTPUse = (ListPreference) getPreferenceScreen().findPreference("settings_sip_advanced_transport_srtp_use");
    m_SipAdvancedVoicemailNumber = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_sip_advanced_voicemail_number");
  }

  /**
   * The checkbox found here is read and changed by setVccVccSummaries even when the VCC screen has
   * been removed.
   */
  private void intializeVccIds() {
    m_VccVccUseSetting = (CheckBoxPreference) getPreferenceScreen().findPreference("settings_vcc_vcc_use_settings");
    m_VccVccType = (ListPreference) getPreferenceScreen().findPreference("settings_vcc_vcc_type");
    m_VccVccNumber = (EditTextPreferenceNoNewline) getPreferenceScreen().findPreference("settings_vcc_vcc_number");
    m_VccVccServiceLevel = (ListPreference) getPreferenceScreen().findPreference("settings_vcc_vcc_service_level");
  }

  /**
   * Each check removes a preference from its direct parent, because removePreference only detaches
   * children of the group it is called on; findPreference on the root, by contrast, searches
   * nested screens and categories.
   */
  private void performBranding() {
    PreferenceScreen settings = getPreferenceScreen();
    PreferenceScreen sipScreen = null;
    
    if (!FeatureManager.isRcsEnabled()) {
      // The XCAP category sits inside the SIP sub-screen, so it is removed from that screen rather
      // than from the root.
      sipScreen = (PreferenceScreen)settings.findPreference("settings_sip_screen");
      sipScreen.removePreference(settings.findPreference("settings_sip_xcap"));
    }
    if (!FeatureManager.isLayoutSettingsEnabled()) 
      settings.removePreference(settings.findPreference("settings_layout_screen"));
    if (!FeatureManager.isNotificationSettingsEnabled()) 
      settings.removePreference(settings.findPreference("settings_notifications_screen"));
    if (!FeatureManager.isHotspotEnabled()) 
      settings.removePreference(settings.findPreference("settings_hotspot_screen"));
    
    // VCC options
    if (!FeatureManager.isVccEnabled()) 
      settings.removePreference(settings.findPreference("settings_vcc_screen"));
    
    // Call routing options
    PreferenceCategory callRoutingCategory = (PreferenceCategory)settings.findPreference("settings_misc_routing");
    // Query dialling stays when either call intercept or dual mode is enabled.
    if (!FeatureManager.isCallInterceptEnabled() && !FeatureManager.isDualModeEnabled()) 
      callRoutingCategory.removePreference(settings.findPreference("settings_misc_routing_query_dialling"));
    // Removes the four operator and PBX routing entries together.
    if (!FeatureManager.isCallRoutingEnabled()) {
      callRoutingCategory.removePreference(settings.findPreference("settings_misc_routing_operator_routing"));
      callRoutingCategory.removePreference(settings.findPreference("settings_misc_routing_pbx_routing"));
      callRoutingCategory.removePreference(settings.findPreference("settings_misc_routing_pbx_number"));
      callRoutingCategory.removePreference(settings.findPreference("settings_misc_routing_end_number_with"));
    }
    // True only when the two conditions above both held, so the category is emptied before it is
    // dropped; it is taken off the misc screen, and then that screen is taken off the root.
    if (!FeatureManager.isCallInterceptEnabled() && !FeatureManager.isDualModeEnabled() && !FeatureManager.isCallRoutingEnabled()) {
      PreferenceScreen miscScreen = (PreferenceScreen)settings.findPreference("settings_misc_screen");
      miscScreen.removePreference(callRoutingCategory);
      settings.removePreference(settings.findPreference("settings_misc_screen"));
    }
    
    // ICE option
    if (!FeatureManager.isIceSettingEnabled()) {
      // Only the ICE toggle goes; the STUN entry in the same category stays.
      PreferenceCategory natCategory = (PreferenceCategory)settings.findPreference("settings_sip_nat");
      natCategory.removePreference(settings.findPreference("settings_sip_nat_use_ice"));
    }
    
    // Turn server options
    if (!FeatureManager.isTurnSettingsEnabled()) {
      // Removes all three TURN entries; their fields stay set, so their summaries are still
      // written off-screen.
      PreferenceCategory natCategory = (PreferenceCategory)settings.findPreference("settings_sip_nat");
      natCategory.removePreference(settings.findPreference("settings_sip_nat_turn_server"));
      natCategory.removePreference(settings.findPreference("settings_sip_nat_turn_username"));
      natCategory.removePreference(settings.findPreference("settings_sip_nat_turn_password"));
    }
    
    // HTTPS/TLS options
    if (!FeatureManager.useOpenSSL()) {
      // Without OpenSSL the SRTP choice and TLS server verification are hidden.
      PreferenceCategory sipAdvancedCategory = (PreferenceCategory)settings.findPreference("settings_sip_advanced");
      sipAdvancedCategory.removePreference(settings.findPreference("settings_sip_advanced_transport_srtp_use"));
      sipAdvancedCategory.removePreference(settings.findPreference("settings_sip_advanced_tls_verify_server"));
      
      // Only the first two transport modes remain available
      ListPreference sipTransportModePreference = (ListPreference)settings.findPreference("settings_sip_advanced_transport_mode");
      // Assumes at least two entries. The summary switch keeps reading labels from the full
      // resource array, so a stored TLS value still gets its label even though TLS can no longer
      // be picked.
      CharSequence[] defaultEntries = sipTransportModePreference.getEntries();
      CharSequence[] defaultEntryValues = sipTransportModePreference.getEntryValues();
      // Copies into fresh arrays; entries and values are trimmed together, which keeps their
      // indices paired.
      CharSequence[] customEntries = new String[] { defaultEntries[0].toString(), defaultEntries[1].toString() };
      CharSequence[] customEntryValues = new String[] { defaultEntryValues[0].toString(), defaultEntryValues[1].toString() };
      sipTransportModePreference.setEntries(customEntries);
      sipTransportModePreference.setEntryValues(customEntryValues);
    }
    
    // Use in home country options
    if (!FeatureManager.useInHomeCountry()) {
      // Removes only the home-country toggle from the advanced category.
      PreferenceCategory sipAdvancedCategory = (PreferenceCategory)settings.findPreference("settings_sip_advanced");
      sipAdvancedCategory.removePreference(settings.findPreference("settings_sip_advanced_use_in_home_country"));
    }
  }

  /**
   * The password is masked; SSID and user name show their stored text.
   */
  private void setHotspotCredentialsSummaries() {
    setSummary(m_HotspotCredentialsSsid, "settings_hotspot_credentials_ssid");
    setSummary(m_HotspotCredentialsUserName, "settings_hotspot_credentials_user_name");
    setSecretSummary(m_HotspotCredentialsPassword, "settings_hotspot_credentials_password");
  }

  /**
   * Parses the stored string into an int and maps it to a label from the resource array, not from
   * the preference's own entries. A non-numeric stored string makes Integer.parseInt throw
   * NumberFormatException.
   */
  private void setLayoutContactsSortingSummaries() {
    int nLayoutContactsSortingValue = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_layout_contacts_sorting", UNKNOWN_ARRAY_POSITION));
    String[] layoutContactsSortingEntries = getResources().getStringArray(R.array.settings_layout_contacts_sorting_entries);
    if (m_LayoutContactsSorting != null) {
      switch (nLayoutContactsSortingValue) {
        case UniPhoneSettings.eContactsSortingName:
          m_LayoutContactsSorting.setSummary(layoutContactsSortingEntries[0]);
          break;
        case UniPhoneSettings.eContactsSortingStatus:
          m_LayoutContactsSorting.setSummary(layoutContactsSortingEntries[1]);
          break;
        default:
          m_LayoutContactsSorting.setSummary("");
          break;
      }
    }
  }

  /**
   * Shows the raw stored value of this list rather than a label looked up from an entries array.
   */
  private void setMiscCallRoutingSummaries() {
    setSummary(m_MiscRoutingPbxNumber, "settings_misc_routing_pbx_number");
    
    if (m_MiscRoutingEndNumberWith != null)
      m_MiscRoutingEndNumberWith.setSummary(getPreferenceScreen().getSharedPreferences().getString("settings_misc_routing_end_number_with", ""));
  }

  /**
   * The text fields use setSummary; the max length is an int read with a default taken from an
   * integer resource.
   */
  private void setNumberConversionDiallingCodesSummaries() {
    setSummary(m_NumberConversionRegionCode, "settings_number_conversion_region_code");
    setSummary(m_NumberConversionConvertPlus, "settings_number_conversion_convert_plus");
    setSummary(m_NumberConversionNationalPrefix, "settings_number_conversion_national_prefix");
    setSummary(m_NumberConversionExternalPrefix, "settings_number_conversion_external_prefix");
    // Unlike the fields passed to setSummary, this one is called without a null check.
    m_NumberConversionMaxNumLen.setSummary(new Integer(getPreferenceScreen().getSharedPreferences().getInt("settings_number_conversion_max_num_len", getResources().getInteger(R.integer.settings_number_conversion_max_num_len_default))).toString());
  }

  /**
   * A stored "abc" and a stored long password both yield "******"; an empty or missing value
   * yields an empty summary, so the summary reveals only whether a secret is set.
   */
  private void setSecretSummary(EditTextPreferenceNoNewline aSharedPreference, String saKey) {
    if (aSharedPreference != null) {
      String sSettingsValue = getPreferenceScreen().getSharedPreferences().getString(saKey, "");
      if (sSettingsValue.length() > 0)
        aSharedPreference.setSummary(PASSWORD_STRING);
      else
        aSharedPreference.setSummary("");
    }
  }

  private void setSipAdvancedSummaries() {
    // The timeout is stored as an int, with a default from an integer resource, and shown as its
    // decimal text.
    m_SipAdvancedSipTimeout.setSummary(new Integer(getPreferenceScreen().getSharedPreferences().getInt("settings_sip_advanced_sip_timeout", getResources().getInteger(R.integer.settings_sip_advanced_sip_timeout_default))).toString());

    // The label indices do not follow the case order: out-of-band uses entry 0, in-band entry 1
    // and SIP INFO entry 2.
    int nSipAdvancedDtmfModeValue = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_sip_advanced_dtmf_mode", UNKNOWN_ARRAY_POSITION));
    String[] sipAdvancedDtmfModeEntries = getResources().getStringArray(R.array.settings_sip_advanced_dtmf_mode_entries);
    if (m_SipAdvancedDtmfMode != null) {
      switch (nSipAdvancedDtmfModeValue) {
        case UniPhoneSettings.eDtmfModeInband:
          m_SipAdvancedDtmfMode.setSummary(sipAdvancedDtmfModeEntries[1]);
          break;
        case UniPhoneSettings.eDtmfModeOutOfBand:
          m_SipAdvancedDtmfMode.setSummary(sipAdvancedDtmfModeEntries[0]);
          break;
        case UniPhoneSettings.eDtmfModeSipInfo:
          m_SipAdvancedDtmfMode.setSummary(sipAdvancedDtmfModeEntries[2]);
          break;
        default:
          m_SipAdvancedDtmfMode.setSummary("");
          break;
      }
    }

    // Nine cases map to labels 0 to 8 in the full resource array. Because it is read from
    // resources rather than from the trimmed list, the G.729 case still finds index 8 when
    // initializeAudioCodecs has dropped that option.
    int nSipAdvancedAudioCodecValue = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_sip_advanced_audio_codec", UNKNOWN_ARRAY_POSITION));
    String[] sipAdvancedAudioCodecEntries = getResources().getStringArray(R.array.settings_sip_advanced_audio_codec_entries);
    if (m_SipAdvancedAudioCodec != null) {
      switch (nSipAdvancedAudioCodecValue) {
        case UniPhoneSettings.eAudioCodecAuto:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[0]);
          break;
        case UniPhoneSettings.eAudioCodecG711A:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[1]);
          break;
        case UniPhoneSettings.eAudioCodecG711U:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[2]);
          break;
        case UniPhoneSettings.eAudioCodecG722:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[3]);
          break;
        case UniPhoneSettings.eAudioCodecIlbc:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[4]);
          break;
        case UniPhoneSettings.eAudioCodecGsm:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[5]);
          break;
        case UniPhoneSettings.eAudioCodecSpeex8:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[6]);
          break;
        case UniPhoneSettings.eAudioCodecSpeex16:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[7]);
          break;
        case UniPhoneSettings.eAudioCodecG729:
          m_SipAdvancedAudioCodec.setSummary(sipAdvancedAudioCodecEntries[8]);
          break;
        default:
          m_SipAdvancedAudioCodec.setSummary("");
          break;
      }
    }

    // UDP, TCP and TLS map to labels 0, 1 and 2 of the full resource array.
    int nSipAdvancedTransportModeValue = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_sip_advanced_transport_mode", UNKNOWN_ARRAY_POSITION));
    String[] sipAdvancedTransportModeEntries = getResources().getStringArray(R.array.settings_sip_advanced_transport_mode_entries);
    if (m_SipAdvancedTransportMode != null) {
      switch (nSipAdvancedTransportModeValue) {
        case UniPhoneSettings.eTransportModeUdp:
          m_SipAdvancedTransportMode.setSummary(sipAdvancedTransportModeEntries[0]);
          break;
        case UniPhoneSettings.eTransportModeTcp:
          m_SipAdvancedTransportMode.setSummary(sipAdvancedTransportModeEntries[1]);
          break;
        case UniPhoneSettings.eTransportModeTls:
          m_SipAdvancedTransportMode.setSummary(sipAdvancedTransportModeEntries[2]);
          break;
        default:
          m_SipAdvancedTransportMode.setSummary("");
          break;
      }
    }
    
    // Disabled, optional and mandatory map to labels 0, 1 and 2. The field is set even when
    // branding removed the preference, so this still runs then.
    int nSipAdvancedTransportSRTPUseValue = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_sip_advanced_transport_srtp_use", UNKNOWN_ARRAY_POSITION));
    String[] sipAdvancedTransportSRTPUseEntries = getResources().getStringArray(R.array.settings_sip_advanced_transport_srtp_use_entries);
    if (m_sipAdvancedTransportSRTPUse != null) {
      switch (nSipAdvancedTransportSRTPUseValue) {
        case UniPhoneSettings.eTransportSRTPUseDisabled:
          m_sipAdvancedTransportSRTPUse.setSummary(sipAdvancedTransportSRTPUseEntries[0]);
          break;
        case UniPhoneSettings.eTransportSRTPUseOptional:
          m_sipAdvancedTransportSRTPUse.setSummary(sipAdvancedTransportSRTPUseEntries[1]);
          break;
        case UniPhoneSettings.eTransportSRTPUseMandatory:
          m_sipAdvancedTransportSRTPUse.setSummary(sipAdvancedTransportSRTPUseEntries[2]);
          break;
        default:
          m_sipAdvancedTransportSRTPUse.setSummary("");
          break;
      }
    }

    // The voicemail number is shown as stored.
    setSummary(m_SipAdvancedVoicemailNumber, "settings_sip_advanced_voicemail_number");
  }

  /**
   * User name and authentication text are shown; the password is masked.
   */
  private void setSipCredentialsSummaries() {
    setSummary(m_SipCredentialsUserName, "settings_sip_credentials_user_name");
    setSecretSummary(m_SipCredentialsPassword, "settings_sip_credentials_password");
    setSummary(m_SipCredentialsAuthentication, "settings_sip_credentials_authentication");
  }

  /**
   * The TURN password is masked; STUN, TURN server and user name show their stored text.
   */
  private void setSipNatTraversalSummaries() {
    setSummary(m_SipNatStun, "settings_sip_nat_stun");
    setSummary(m_SipNatTurnServer, "settings_sip_nat_turn_server");
    setSummary(m_SipNatTurnUsername, "settings_sip_nat_turn_username");
    setSecretSummary(m_SipNatTurnPassword, "settings_sip_nat_turn_password");
  }

  /**
   * Both proxy addresses are shown as stored.
   */
  private void setSipServersSummaries() {
    setSummary(m_SipServersProxy, "settings_sip_servers_proxy");
    setSummary(m_SipServersOutboundProxy, "settings_sip_servers_outbound_proxy");
  }

  /**
   * The XCAP password is masked; server and user name show their stored text.
   */
  private void setSipXcapSummaries() {
    setSummary(m_SipXcapServer, "settings_sip_xcap_server");
    setSummary(m_SipXcapUserName, "settings_sip_xcap_user_name");
    setSecretSummary(m_SipXcapPassword, "settings_sip_xcap_password");
  }

  /**
   * Shows the stored text itself, or an empty summary when the key is missing; a null preference
   * leaves nothing to update.
   */
  private void setSummary(EditTextPreferenceNoNewline aSharedPreference, String saKey) {
    if (aSharedPreference != null) 
      aSharedPreference.setSummary(getPreferenceScreen().getSharedPreferences().getString(saKey, ""));
  }

  /**
   * When the checkbox is on but the platform reports no VCC support, it is switched off and a
   * message pops up.
   */
  private void setVccVccSummaries() {
    if (m_VccVccUseSetting.isChecked() && !PlatformPreferences.isVccServiceSupported()) {
      // setChecked persists false. If this runs from onSharedPreferenceChanged, the write calls
      // this method again; on that pass the box is already off, so it stops after one round.
      m_VccVccUseSetting.setChecked(false);
      UiUtilities.popUpStringFromResources(this, R.string.settings_vcc_vcc_service_not_support_message);
    }

    // DMS and OM VCC types use labels 0 and 1.
    int nVccVccTypeValue = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_vcc_vcc_type", UNKNOWN_ARRAY_POSITION));
    String[] vccVccTypeEntries = getResources().getStringArray(R.array.settings_vcc_vcc_type_entries);
    if (m_VccVccType != null) {
      switch (nVccVccTypeValue) {
        case UniPhoneSettings.eVccTypeDmsVcc:
          m_VccVccType.setSummary(vccVccTypeEntries[0]);
          break;
        case UniPhoneSettings.eVccTypeOmVcc:
          m_VccVccType.setSummary(vccVccTypeEntries[1]);
          break;
        default:
          m_VccVccType.setSummary("");
          break;
      }
    }

    setSummary(m_VccVccNumber, "settings_vcc_vcc_number");

    // Service level labels run opposite to the case order: seamless is entry 0, proactive 1,
    // restrictive 2 and manual 3.
    int nVccVccServiceLevelValue = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_vcc_vcc_service_level", UNKNOWN_ARRAY_POSITION));
    String[] vccVccServiceLevelEntries = getResources().getStringArray(R.array.settings_vcc_vcc_service_level_entries);
    if (m_VccVccServiceLevel != null) {
      switch (nVccVccServiceLevelValue) {
        case UniPhoneSettings.eVccServiceLevelManual:
          m_VccVccServiceLevel.setSummary(vccVccServiceLevelEntries[3]);
          break;
        case UniPhoneSettings.eVccServiceLevelRestrictive:
          m_VccVccServiceLevel.setSummary(vccVccServiceLevelEntries[2]);
          break;
        case UniPhoneSettings.eVccServiceLevelProactive:
          m_VccVccServiceLevel.setSummary(vccVccServiceLevelEntries[1]);
          break;
        case UniPhoneSettings.eVccServiceLevelSeamless:
          m_VccVccServiceLevel.setSummary(vccVccServiceLevelEntries[0]);
          break;
        default:
          m_VccVccServiceLevel.setSummary("");
          break;
      }
    }
  }
}
