/*
 * Shows a debug preference screen whose entries write a settings dump to external storage, open
 * the user preferences screen, open a home-country dialog, or switch off local or radio use
 * through Csettings. onCreate inflates the preference tree and prunes entries for features that
 * are off. It then attaches one shared click listener to each top-level preference that is left,
 * and finally removes the app-settings entry unless debug mode was enabled by the user. The
 * listener dispatches on key prefix; the home-country entry goes through showDialog(3), which the
 * platform routes to onCreateDialog. onResume refreshes the current-location summary from the
 * service's home-country handler.
 */
package com.ixsarix.uniphone.menu_more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UserPreferencesActivity;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;
import com.ixsarix.uniphone.wizard.provisioning.ProvisioningWizard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MenuMoreDebugActivity extends PreferenceActivity {
	private static final String LOG_TAG = "MenuMoreActivity";

	// Preference keys
	private static final String KEY_APP_SETTINGS = "app_settings";
	/**
	 * Matched with startsWith, so any key beginning with this text triggers the dump.
	 */
	private static final String KEY_DUMP_SETTINGS = "dump_settings";
	private static final String KEY_ROOT = "root";

	/**
	 * One listener instance is shared by all top-level entries, which it tells apart by key.
	 */
	private Preference.OnPreferenceClickListener m_PreferenceClickListener;
	/**
	 * Preference with key "root" from menu_more_debug; every lookup and removal goes through it,
	 * so it must be set before prepareMenu runs.
	 */
	private PreferenceScreen m_PreferenceRoot;

	/**
	 * Writes the provisioning report and every stored preference to a new file in this app's own
	 * folder on external storage rather than the shared one. If storage is not mounted nothing
	 * is written, and write errors are only printed, so callers get no result.
	 */
	public void dumpSettings(){
		UniPhoneLog.d("Tele2Provisioning", "DumpSettings start");
		StringBuilder sb = new StringBuilder();


		sb.append("Provisioned settings:\n");
		// The report is a static field on the wizard; when it was never filled, only the heading
		// is written.
		if(ProvisioningWizard.settingsReport != null){
			sb.append(ProvisioningWizard.settingsReport);
		}
		
		sb.append("\n\nAll stored settings:\n");

		// Reads the default preference file by its explicit name and writes one "key:\tvalue" line
		// per stored entry, with each value turned into text by toString.
		final SharedPreferences prefs = getSharedPreferences("com.ixsarix.uniphone_preferences", Context.MODE_PRIVATE);
		Map<String,?> prefMap = prefs.getAll();
		for (Map.Entry<String, ?> setting : prefMap.entrySet()) {
			sb.append(setting.getKey());
			sb.append(":\t");
			sb.append(setting.getValue().toString());
			sb.append("\n");
		}

		String state = Environment.getExternalStorageState();

		// When external storage is not mounted, the built text is dropped and nothing is logged.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final File root = getExternalFilesDir(null);
			final File dir = new File(root, "UniPhone");
			// The result of mkdir is ignored; if it fails, opening the stream below throws and the
			// error is only printed.
			if (!dir.exists()) {
				dir.mkdir();
			}

			Date date = new Date();
			// The name carries the time to the second, with kk counting hours 1 to 24, so two
			// dumps in the same second share a name and the second replaces the first.
			SimpleDateFormat formater = new SimpleDateFormat("yyyy_MM_dd_kk_mm_ss");
			File dump = new File(dir, "SettingsDump"+  formater.format(date));

			BufferedWriter writer = null;
			try {

				// No charset is given, so the platform default encoding is used.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dump)));
				writer.write(sb.toString());
				writer.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the file handle even when the write throws.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UniPhoneLog.i(LOG_TAG, "onCreate");

		// The preference tree comes from a resource and the content view supplies the list that
		// shows it; both must happen before findPreference.
		addPreferencesFromResource(R.layout.menu_more_debug);
		setContentView(R.layout.menu_more_activity);

		m_PreferenceRoot = (PreferenceScreen) findPreference(KEY_ROOT);

		// Pruning runs before the listener loop, so removed entries are never wired.
		prepareMenu();
		
		m_PreferenceClickListener = createPreferenceClickListener();

		// Only direct children of root get the listener; nested preferences keep none.
		for (int i = 0; i < m_PreferenceRoot.getPreferenceCount(); i++) {
			m_PreferenceRoot.getPreference(i).setOnPreferenceClickListener(
					m_PreferenceClickListener);
		}
		
		//Dont display App settings/advanced menu if debug mode is not enabled by user.
        if (!UniPhoneService.getInstance().DebugEnabledByUser) {
            // This runs after the listener loop, so the app-settings entry was wired and is only
            // now taken out.
            m_PreferenceRoot.removePreference(m_PreferenceRoot
                    .findPreference(KEY_APP_SETTINGS));
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		UniPhoneLog.i(LOG_TAG, "createDialog");
		switch (id) {
		// Id 3 matches showDialog(3) in the click listener; the platform creates the dialog once
		// per id and reuses it, so the field is filled from the stored home country only on first
		// creation.
		case 3: // home country dialog
			AlertDialog.Builder homeCountryDialog = new AlertDialog.Builder(
					this);
			LayoutInflater factory = LayoutInflater.from(this);
			View dialogView = factory.inflate(
					R.layout.set_homecountry_dialog, null);

			final EditText homeCountry = (EditText) dialogView
					.findViewById(R.id.set_homecountry);
			homeCountry.setText(Csettings.getHomeCountry());

			homeCountryDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores the typed text as is, then triggers a location check on the
							// service's home-country handler.
							Csettings.setHomeCountry(homeCountry.getText()
									.toString());
							UniPhoneService.getInstance()
									.getHomeCountryHandler()
									.triggerCheckLocation();
							dialog.dismiss();
						}
					});
			homeCountryDialog.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			homeCountryDialog.setView(dialogView);
			return homeCountryDialog.create();

		default:
			return super.onCreateDialog(id);
		}
	}

	private Preference.OnPreferenceClickListener createPreferenceClickListener() {
		return new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				UniPhoneLog.i(LOG_TAG, "onPreferenceClick " + preference.getTitle());

				// Tests run in order and the first matching prefix wins; a key matching none does
				// nothing but the click is still reported as handled.
				if (preference.getKey().startsWith(KEY_DUMP_SETTINGS)) {
					dumpSettings();
				} else if (preference.getKey().startsWith(KEY_APP_SETTINGS)) {
					Intent launchPreferencesIntent = new Intent().setClass(
							getApplicationContext(),
							UserPreferencesActivity.class);
					startActivityForResult(launchPreferencesIntent, 1);
				} else if (preference
						.getKey()
						.startsWith("settings_sip_advanced_home_country")) {
					showDialog(3);
				}else if (preference
						.getKey()
						.startsWith("allow_on_local")) {
					// These two entries only ever set their flag to false; nothing on this screen
					// sets it back to true.
					Csettings.setLocalEnabled(false);
				}
				else if (preference
						.getKey()
						.startsWith("allow_on_radio")) {
					Csettings.setPppEnabled(false);
				}
				return true;
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// update current location summary
		if (FeatureManager.useInHomeCountry()) {
			Preference currentLocationPreference = m_PreferenceRoot
					.findPreference("current_location");
			if (currentLocationPreference != null) {
				currentLocationPreference
						.setSummary(UniPhoneService.getInstance()
								.getHomeCountryHandler().m_CurrentCountryStatus
								.name());
			}
		}

	}

	@Override
	protected void onStart() {	
		// focus flag of this screen
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_DEBUG_ACTIVITY, true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_DEBUG_ACTIVITY, false);
		super.onStop();
	}

	private void prepareMenu() {
		// hide entries of features that are not in use
		if (!FeatureManager.useInHomeCountry()) {
			// These keys are hard-coded and must match the resource as well as the checks in the
			// click listener and onResume.
			m_PreferenceRoot.removePreference(m_PreferenceRoot
					.findPreference("settings_sip_advanced_home_country"));
			m_PreferenceRoot.removePreference(m_PreferenceRoot
					.findPreference("current_location"));
		}

		// allow_on_local and allow_on_radio stay only when FeatureManager's customization flag is
		// set.
		if (!FeatureManager.isTele2Customized()) {
			m_PreferenceRoot.removePreference(m_PreferenceRoot
					.findPreference("allow_on_local"));
			m_PreferenceRoot.removePreference(m_PreferenceRoot
					.findPreference("allow_on_radio"));
		}

	}
}
