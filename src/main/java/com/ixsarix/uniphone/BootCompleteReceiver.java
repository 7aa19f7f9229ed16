/*
 * Decides at boot whether to start UniPhoneService. It reads an autostart preference and a VoIP
 * preference, and whether calling without registration is enabled picks which VoIP preference key
 * is read. The service is started only when both values are true.
 */
package com.ixsarix.uniphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        // FeatureManager is initialized before anything else because the branch below asks it
        // whether calling without registration is enabled; this runs for every broadcast received,
        // matching or not.
        FeatureManager.initialize(aContext);
        UniPhoneLog.d(LOG_TAG, "onReceive");

        // Any other action, or a null context, intent or action, skips everything below, so only
        // the initialization and the log line above take effect.
        if (    (aContext != null) &&
                (aIntent != null) &&
                (aIntent.getAction() != null) &&
                (aIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) == true) )
        {
            UniPhoneLog.d(LOG_TAG, "BOOT_COMPLETE event received");
            // The boolean resource is passed as the default value for the preference lookup; the
            // VoIP lookups below follow the same pattern.
            boolean bAutoStart = UserPreferencesActivity.getBooleanPreference(
                    "settings_misc_general_autostart",
                    aContext.getResources().getBoolean(R.bool.settings_misc_general_autostart_default),
                    aContext);

            boolean bVoipEnabled;
            // CALLING WITHOUT REGISTRATION BEGIN

            if ( FeatureManager.isCallingWithoutRegistrationEnabled() == true )
            {
                bVoipEnabled = UserPreferencesActivity.getBooleanPreference(
                        "is_voip_login_enabled",
                        aContext.getResources().getBoolean(R.bool.is_voip_login_enabled_default),
                        aContext);
            }
            else
            // CALLING WITHOUT REGISTRATION END
            {
                // Get the current state of the VoIP setting
                bVoipEnabled = UserPreferencesActivity.getBooleanPreference(
                    "is_voip_enabled",
                    aContext.getResources().getBoolean(R.bool.is_voip_enabled_default),
                    aContext);
            }
            // Both flags must hold: for example, autostart true with VoIP false takes the else
            // branch and only logs.
            if (bAutoStart && bVoipEnabled)
            {
                // Start the service
                UniPhoneLog.d(LOG_TAG, "Autostart enabled, starting UniPhone");
                // An explicit intent naming the service class, started with the receiver's
                // context.
                Intent intent = new Intent(aContext, UniPhoneService.class);
                aContext.startService(intent);
            }
            else
            {
                UniPhoneLog.d(LOG_TAG, "Autostart disabled");
            }
        }
    }
}
