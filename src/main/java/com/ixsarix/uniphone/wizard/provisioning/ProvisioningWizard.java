/*
 * Java side of a native provisioning layer. Instances call the native start, register, terminate
 * and unregister methods. The native layer calls back into the static response and reportSettings
 * methods with integer result codes or a settings text. The two-argument constructor stores the UI
 * callback and context in static fields, so the wizard created last receives all later results,
 * and results arriving before any such wizard are only logged. The too-low-version and
 * settings-received codes also update stored app-version flags, and each settings report is
 * written with all shared preferences to a timestamped file.
 */
package com.ixsarix.uniphone.wizard.provisioning;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniPhoneTabActivity;
import com.ixsarix.uniphone.jni.Csettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class ProvisioningWizard {

	private static final String LOG_TAG = "ProvisioningWizard";
	
	/**
	 * Shared by every instance and the static callbacks; only the two-argument constructor sets
	 * it.
	 */
	private static ProvisioningCallbackJavaInterface m_t2Interface=null;
	private static Context m_context;
	public static String settingsReport = null; // can be accessed from the java logic classes to 
	                                          // be able to dump this information to text-file

	private native boolean registerProduct		(String asSMSCode, String asOS_Version, String asUniPhone_Version, String asClientIdentification);
	/**
	 * Implemented natively; outcomes come back through the static callback methods below.
	 */
	public native boolean start					(String asClientIdentification);
	public native boolean terminateProduct		(String asClientIdentification);
	public native boolean unregisterDevice		(String asClientIdentification);
	
	
	/* ***************************************************************
	 *
	 *  JAVA CALLBACK FUNCTIONS CALLED FROM THE JNI-LAYER
	 *
	 * ***************************************************************
	 */
	
	public static boolean soapGenericResponse(int anTele2Result) {
		UniPhoneLog.d(LOG_TAG, "soapGenericResponse: " + anTele2Result);
        // A too-low client version clears the forced-version flag and opens the main tab screen;
        // NEW_TASK is needed because the start goes through the service, not an activity.
        if (anTele2Result == ProvisioningCallbackJavaInterface.TELE2_RESULT_ClientVersionToLow) {
            Csettings.setForcedAppVersion(false);

            // bring up the main screen:
            Intent i = new Intent(UniPhoneService.getInstance().getApplicationContext(), UniPhoneTabActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UniPhoneService.getInstance().startActivity(i);
        } else if (anTele2Result == ProvisioningCallbackJavaInterface.TELE2_RESULT_GetSettingsOK) {
            // settings for the current app version have been provisioned, store that version:
            Csettings.setForcedAppVersion(true);
            // Stores the version from BuildInfoUtils as the provisioned one.
            Csettings.setProvisionedAppVersion(BuildInfoUtils.getAppVersion());
        }


		// The version handling above runs even with no wizard registered; only the UI notification
		// is skipped.
		if (m_t2Interface == null) {
			UniPhoneLog.i(LOG_TAG, "soapGenericResponse but no wizzard set");
			return true;
		}
		// notify the UI that the result has arrived:
		m_t2Interface.callBack(anTele2Result);
		// Always returns true; the return value of callBack is ignored.
		return true;
	}

	public static boolean soapGetSettingsResponse(int anTele2Result) {
		UniPhoneLog.d(LOG_TAG, "soapGetSettingsResponse: " + anTele2Result);
		// Unlike soapGenericResponse, this changes no version flags and only forwards the code.
		if (m_t2Interface == null) {
			UniPhoneLog.i(LOG_TAG, "soapGetSettingsResponse but no wizzard set");
			return true;
		}
		// notify the UI that the result has arrived:
		m_t2Interface.callBack(anTele2Result);
		return true;
	}

	// callback from jni layer to be able to display settings in text format for 
	// the user (provider)
	public static void reportSettings(String asSettingsReport) {
		UniPhoneLog.d(LOG_TAG, "reportSettings: " + asSettingsReport);
		// Stored first because dumpSettings reads the static field, not a parameter.
		settingsReport=asSettingsReport;
		dumpSettings();
	}

	
	public ProvisioningWizard() {
	}
	
	/**
	 * Overwrites the shared callback and context, so a newer wizard takes over all callbacks from
	 * an older one.
	 */
	public ProvisioningWizard(ProvisioningCallbackJavaInterface t2Interface, Context context) {
		m_t2Interface = t2Interface;
		m_context = context;
	}

	
	public boolean registerProduct(String AsSMSCode) {
		// Supplies the OS release, the manifest version and a fresh random client id, which
		// differs on every call.
		return registerProduct(AsSMSCode, getPlatformVersion(), getAppVersion(), generateClientId());
	}
	
	public static String getPlatformVersion() {
    	String sResult;
  
		sResult = Build.VERSION.RELEASE;
		UniPhoneLog.d("Tele2Provisioning","getPlatformVersion: " + sResult);
		return sResult; 
	}
	
	// retrieve application version according to AndroidManifest
	public static String getAppVersion() {
		String sResult = null;
		PackageInfo pinfo;
		// Falls back to the service's application context and keeps it in the shared field for
		// later calls.
		if (m_context==null) {
			// fall back to the application context:
			m_context = UniPhoneService.getInstance().getApplicationContext();
		}
		try {
			pinfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			sResult = pinfo.versionName;		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		UniPhoneLog.d("Tele2Provisioning","getAppVersion: " + sResult);
		return sResult;
	}

	private String generateClientId() {
		final UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	/**
	 * Compares dot-separated numeric versions part by part, treating missing compare parts as 0:
	 * 2.1 vs 2.0 is true at the second part, 2.0 vs 2.1 is false there, and a non-numeric part
	 * throws NumberFormatException.
	 */
	public static boolean currentVersionGreater(String asCurrentVersion, String asCompareVersion) {
		boolean bResult = false;
		String[] sCurrent = asCurrentVersion.split("\\.");
		String[] sCompare = asCompareVersion.split("\\.");
		for (int n = 0; n < sCurrent.length; n++) {
			int nCurrent = Integer.parseInt(sCurrent[n]); 
			int nCompare = n < sCompare.length ? Integer.parseInt(sCompare[n]) : 0;
			if (nCurrent > nCompare) {
				return true;
			}
			if (nCurrent < nCompare) {
				// current major/minor/service version is lower than the compare version
				return bResult;
			}
			// Equality at the last current part ends the loop, so extra compare parts are ignored:
			// 1.2 vs 1.2.5 gives false.
			if (n == (sCurrent.length-1) && nCurrent == nCompare) {
				// current version is equal to the compare version
				return bResult;
			}
		}
		
		// Reached only when the current version splits into no parts, because the last loop pass
		// always returns.
		bResult = true;
		return bResult;
	}

	public static void dumpSettings() {
		UniPhoneLog.d("Tele2Provisioning","DumpSettings start");
		// Replaces the shared context with the service's application context before reading
		// preferences.
		m_context = UniPhoneService.getInstance().getApplicationContext();
		StringBuilder sb = new StringBuilder();
		sb.append("Provisioned settings:\n");
		if (settingsReport != null) sb.append(settingsReport);
		sb.append("\n\nAll stored settings:\n");
		SharedPreferences prefs = m_context.getSharedPreferences("com.ixsarix.uniphone_preferences", Context.MODE_PRIVATE);
		 Map<String, ?> map = prefs.getAll();
		 for(Map.Entry<String, ?> entry : map.entrySet())
		 {
		        sb.append(entry.getKey());
		        sb.append(":\t");
		        sb.append(entry.getValue().toString());
		        sb.append("\n");
		 }
		String state = Environment.getExternalStorageState();
	    // Without mounted external storage the text is built but nothing is written.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	File root = m_context.getExternalFilesDir(null);
	        File dir = new File (root, "UniPhone");
	        // Creates only the UniPhone level under the app's external files directory.
	        if(!dir.exists())dir.mkdir();
	        
	        java.util.Date date = new java.util.Date();
	        // kk gives hours 1 to 24, and the timestamp is precise to the second, so two dumps in
	        // the same second share a name and the later one overwrites the file.
	        SimpleDateFormat form = new SimpleDateFormat("yyyy_MM_dd_kk_mm_ss");
	        File dump = new File(dir, "SettingsDump"+form.format(date));
	        BufferedWriter w = null;
	        try{
	        	w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dump)));
	        	w.write(sb.toString());
	        	w.flush();
	        } catch (FileNotFoundException e) {
	        	e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
			} finally {
				// Closing in finally releases the stream even when writing failed; errors are only
				// printed.
				if (w != null) {
					try {
						w.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	    }
	}
}
