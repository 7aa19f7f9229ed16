/*
 * Shows a preference screen of invite and share targets and turns a tap on one into an outgoing
 * intent. onCreate loads the preference XML, then attaches one shared click listener to each
 * direct child of the root screen. The listener picks a branch by the prefix of the tapped
 * preference's key and builds an email chooser, an SMS view intent, or a browser view of a
 * Facebook or Twitter page. Message text comes from string resources, filled with the app name,
 * the stored home country or the SIP number, and FeatureManager customization flags choose the
 * variant. onStart and onStop report this screen's foreground state to VisibilityHandler.
 */
package com.ixsarix.uniphone.menu_more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.IntentUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class MenuMoreShareActivity extends PreferenceActivity
{
    private static final String LOG_TAG = "MenuMoreActivity";

    private static final String KEY_EMAIL = "email";
    private static final String KEY_SMS = "sms";
    private static final String KEY_FACEBOOK = "facebook";
    private static final String KEY_TWITTER = "twitter";
    /**
     * The two service URLs are only read by the second customized branch of the email and SMS
     * cases, which appends one to the body on its own line.
     */
    private static final String s_DEFAULT_SERVICE_URL = "www.service-home.example";
    private static final String s_TELE2_SERVICE_URL = "www.operator-one.example/service";
    private static final String s_DEFAULT_FACEBOOK_URL = "http://m.facebook.com";
    /**
     * The SIP number is concatenated straight after "caller_id=" with no encoding.
     */
    private static final String s_ZON_FACEBOOK_URL = "https://social.operator-two.example/phoneapp/?action=direct&caller_id=";
    private static final String s_DEFAULT_TWITTER_URL = "http://mobile.twitter.com";


    /**
     * A single listener instance is shared by every child preference and is created once in
     * onCreate.
     */
    private Preference.OnPreferenceClickListener m_PreferenceClickListener;
    private PreferenceScreen m_PreferenceRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UniPhoneLog.i(LOG_TAG, "onCreate");
        // This must run before findPreference("root"), because the lookup searches the hierarchy
        // this call inflates.
        addPreferencesFromResource(R.layout.menu_more_share);

        setContentView(R.layout.menu_more_activity);

        m_PreferenceRoot = (PreferenceScreen) findPreference("root");
        m_PreferenceClickListener = createPreferenceClickListener();
        // Only direct children of root get the listener, so a preference nested inside a category
        // under root would not react to clicks.
        for (int i = 0; i < m_PreferenceRoot.getPreferenceCount(); i++) {
            m_PreferenceRoot.getPreference(i).setOnPreferenceClickListener(m_PreferenceClickListener);
        }
    }

    private Preference.OnPreferenceClickListener createPreferenceClickListener() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UniPhoneLog.i(LOG_TAG, "onPreferenceClick " + preference.getTitle());
                Intent intent;
                // Keys are matched by prefix and tested in the order email, sms, facebook,
                // twitter, so "email_invite" also lands here and the first match wins. A key
                // matching none launches nothing.
                if(preference.getKey().startsWith(KEY_EMAIL)){
                    intent = IntentUtilities.getSendEmailIntent();
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().
                            getString(R.string.invite_friends_email_subject,
                                    getResources() .getString(R.string.app_name)));

                    // This starts as the default URL and is replaced when the first operator flag
                    // is set.
                    String sServiceUrl = s_DEFAULT_SERVICE_URL;

                    if(FeatureManager.isTele2Customized())
                        sServiceUrl = s_TELE2_SERVICE_URL;

                    // The flags are tested in order, so this branch wins even if the later flag is
                    // also true.
                    if(FeatureManager.isZonPhoneCustomized()) {
                        intent.putExtra(Intent.EXTRA_TEXT, String.format(
                                getResources().
                                        getString(R.string.invite_friends_email_body_text),
                                Csettings.getSipNumber()
                        ));
                    } else if(FeatureManager.isTele2Plus46Customized()) {
                        // One stored selection indexes both arrays. For example, selection 2 takes
                        // the third entry of each, so the two arrays must stay aligned position by
                        // position.
                        intent.putExtra(Intent.EXTRA_TEXT, getResources().
                                getString(R.string.invite_friends_email_body_text_supporting_ios,
                                        getResources() .getString(R.string.app_name),
                                        getResources() .getStringArray(R.array.wizard_country_selection)
                                                [Csettings.getHomeCountrySelection()],
                                        getResources() .getStringArray(R.array.in_set_home_country)
                                                [Csettings.getHomeCountrySelection()])
                                + "\n" + sServiceUrl);
                    }
                    else {
                        // No home country stored yet (-1): the first country is named.
                        intent.putExtra(Intent.EXTRA_TEXT, getResources().
                                getString(R.string.invite_friends_email_body_text_supporting_ios,
                                        getResources() .getString(R.string.app_name),
                                        getResources() .getStringArray(R.array.wizard_country_selection)
                                                [Math.max(0, Csettings.getHomeCountrySelection())],
                                        getResources() .getStringArray(R.array.in_set_home_country)
                                                [Math.max(0, Csettings.getHomeCountrySelection())]));
                    }
                    // The chooser shows its titled picker of mail apps on every send.
                    startActivity(Intent.createChooser(intent,
                            getResources() .getString(R.string.menu_more_subshare_email_title)));
                }else if(preference.getKey().startsWith(KEY_SMS)){
                    intent = new Intent(Intent.ACTION_VIEW);
                    // The "sms:" URI carries no recipient, so the user fills it in; the body
                    // travels in the "sms_body" extra.
                    intent.setData(Uri.parse("sms:"));


                    String sServiceUrl = s_DEFAULT_SERVICE_URL;

                    if(FeatureManager.isTele2Customized())
                        sServiceUrl = s_TELE2_SERVICE_URL;

                    if (FeatureManager.isZonPhoneCustomized()) {
                        intent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body),
                                Csettings.getSipNumber()));
                    }
                    else if(FeatureManager.isTele2Plus46Customized()) {
                    // This uses the same format arguments and appended service URL as the matching
                    // email branch, but takes its text from the SMS resource.
                    intent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body_supporting_ios),
                            getString(R.string.app_name), getResources() .getStringArray(R.array.wizard_country_selection)
                            [Csettings.getHomeCountrySelection()],
                            getResources() .getStringArray(R.array.in_set_home_country)
                                    [Csettings.getHomeCountrySelection()])
                                    + "\n" + sServiceUrl );
                    } else {
                        intent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body_supporting_ios),
                                getString(R.string.app_name), getResources() .getStringArray(R.array.wizard_country_selection)
                                        [Math.max(0, Csettings.getHomeCountrySelection())],
                                getResources() .getStringArray(R.array.in_set_home_country)
                                        [Math.max(0, Csettings.getHomeCountrySelection())]));
                    }
                    intent.setDataAndType(intent.getData(), "vnd.android-dir/mms-sms");
                    startActivity(intent);
                }else if(preference.getKey().startsWith(KEY_FACEBOOK)){
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    if (FeatureManager.isZonPhoneCustomized()) {
                        facebookIntent.setData(Uri.parse(s_ZON_FACEBOOK_URL + Csettings.getSipNumber()));
                    } else {
                        facebookIntent.setData(Uri.parse(s_DEFAULT_FACEBOOK_URL));
                    }
                    startActivity(facebookIntent);
                }else if(preference.getKey().startsWith(KEY_TWITTER)){
                    Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                    twitterIntent.setData(Uri.parse(s_DEFAULT_TWITTER_URL));
                    startActivity(twitterIntent);
                }

                // Every click is reported as handled, including keys that matched no branch.
                return true;
            }
        };
    }

    @Override
    protected void onStart() {
        // The foreground flag is set before super.onStart and cleared before super.onStop.
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SHARE_ACTIVITY, true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SHARE_ACTIVITY, false);
        super.onStop();
    }
}
