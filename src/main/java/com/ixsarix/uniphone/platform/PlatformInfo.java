package com.ixsarix.uniphone.platform;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

import java.util.List;

/**
 * This class contains various platform specific info.
 */
public class PlatformInfo 
{
	//----------------------------------------------------------------------------------------------
	// Public constants
	//----------------------------------------------------------------------------------------------
	
	/** Android 1.0 API level. */
	public static final int API_LEVEL1_1_0 = 1;
	
	/** Android 1.1 API level. */
	public static final int API_LEVEL2_1_1 = 2;
	
	/** Android 1.5 API level. */
	public static final int API_LEVEL3_1_5 = 3;

	/** Android 1.6 API level. */
	public static final int API_LEVEL4_1_6 = 4;

	/** Android 2.0 API level. */
	public static final int API_LEVEL5_2_0 = 5;

	/** Android 2.0.1 API level. */
	public static final int API_LEVEL6_2_0_1 = 6;

	/** Android 2.1 API level. */
	public static final int API_LEVEL7_2_1 = 7;

	/** Android 2.2 API level. */
	public static final int API_LEVEL8_2_2 = 8;

	/** Android 2.3 API level. */
	public static final int API_LEVEL9_2_3 = 9;

	/** Android 2.3.3 API level. */
	public static final int API_LEVEL10_2_3_3 = 10;

	/** Android 3.0 API level. */
	public static final int API_LEVEL11_3_0 = 11;
	
	/** Android 3.1 API level. */
	public static final int API_LEVEL12_3_1 = 12;

	/** Android 3.2 API level. */
	public static final int API_LEVEL13_3_2 = 13;

	/** Android 4.0 API level. */
	public static final int API_LEVEL14_4_0 = 14;

	/** Android 4.0.3 API level. */
	public static final int API_LEVEL15_4_0_3 = 15;
	
	/** The API level of the current Android development version. */
	public static final int API_LEVEL_CUR_DEVELOPMENT = 10000;
	
	/** The name of the "ContactsActivity" implementation in Galaxy S 
	 * - this is a hidden class which we start directly. */           
	public static final String GALAXY_S_CONTACT_CLASS_NAME = "com.sec.android.app.contacts.PhoneBookTopMenuActivity";
	
	//----------------------------------------------------------------------------------------------
	// Private constants
	//----------------------------------------------------------------------------------------------
	
	/** The manufacturer name in HTC devices. */
	private static final String HTC_MANUFACTURER_NAME = "HTC";  
	
	/** The package name of the dialer in Android devices with HTC Sense. */           
	private static final String HTC_DIALER_PACKAGE_NAME = "com.android.htcdialer";
	
	/** The name of the Samsung's Galaxy S device. */
	private static final String GALAXY_S_DEVICE_NAME = "GT-I9000";
	
	/** The name of the Samsung's Galaxy S2 device. */
	private static final String GALAXY_S2_DEVICE_NAME = "GT-I9100";
	
	/** The name of the Samsung's Galaxy 3 device. */
	private static final String GALAXY_3_DEVICE_NAME = "GT-I5800";
	
	/** The name of the Samsung's Galaxy Gio device. */
	private static final String GALAXY_GIO_DEVICE_NAME = "GT-S5660";
	
	/** The name of the HTC Wildfire device. */
	private static final String HTC_WILDFIRE_DEVICE_NAME = "buzz";
	
	/** The name of the SEMC (SONY ERICSSON) XPERIA "Delta" board name. */
	private static final String SEMC_DELTA_BOARD_NAME = "delta";
	
	/** The manufacturer name in ZTE devices. */
	private static final String ZTE_MANUFACTURER_NAME = "ZTE";
	
	/** The model name of the ZTE Blade. */
	private static final String ZTE_BLADE_DEVICE_NAME = "BLADE";
	
	/** No flags for the package manager queries. */
    private static final int NO_FLAGS = 0;

	/** This TAG is used for logging messages. */
	private static final String LOG_TAG = "PlatformInfo";

	//----------------------------------------------------------------------------------------------
	// Public methods
	//----------------------------------------------------------------------------------------------
	
	/**
	 * @return the SDK level of the current platform.
	 */
    public static int getApiLevel()
	{
		// Reads the level of the running system, not the SDK the app was built against. Compare it
		// with the API_LEVEL constants above.
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * @return the version name of the current running Android OS
	 */
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * @param[in] AApiLevel - the SDK level to check for
	 * @return true if this SDK level or higher
	 */
	public static boolean hasApiLevel(int AApiLevel)
	{
		// The comparison is inclusive. hasApiLevel(API_LEVEL8_2_2) is true on level 8 and every
		// later level, and false on level 7 and below.
		return PlatformInfo.getApiLevel() >= AApiLevel;
	}

	/**
	 * @return true if the device has the telephony feature, false otherwise.
	 */
	public static boolean hasTelephonyFeature()
	{
		boolean bResult = false;
		// The PackageManager is reached through the UniPhoneService instance's application
		// context, so this check needs that service instance.
		if( UniPhoneService.getInstance().getApplicationContext().getPackageManager().hasSystemFeature(
		                                                             PackageManager.FEATURE_TELEPHONY) == true )
		{
			bResult = true;
		}
		return bResult;
	}

	/**
	 * @return true if this device is Samsung's Galaxy 3. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isGalaxy3()
	{
		// This is a prefix match on the upper-cased device name. A device name that extends the
		// model code, such as "GT-I5800L", also matches, and so does a lower-case "gt-i5800".
		return Build.DEVICE.toUpperCase().startsWith(GALAXY_3_DEVICE_NAME);
	}

	/**
	 * @return true if this device is Samsung's Galaxy Gio. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isGalaxyGio()
	{
		return Build.DEVICE.toUpperCase().startsWith(GALAXY_GIO_DEVICE_NAME);
	}

	/**
	 * @return true if this device is Samsung's Galaxy S. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isGalaxyS()
	{
		// "GT-I9000" is not a prefix of "GT-I9100", so the Galaxy S and Galaxy S2 checks never
		// match the same device.
		return Build.DEVICE.toUpperCase().startsWith(GALAXY_S_DEVICE_NAME);
	}
	
	/**
	 * @return true if this device is Samsung's Galaxy S2. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isGalaxyS2()
	{
		return Build.DEVICE.toUpperCase().startsWith(GALAXY_S2_DEVICE_NAME);
	}

	/**
	 * @return true if this device is an HTC device with HTC Sense. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isHtcSence()
	{
		boolean bResult = false;

		// Only HTC devices go on to the launcher query. Each call repeats that query, so cache the
		// result if it is needed often.
		if( Build.MANUFACTURER.toUpperCase().equals(HTC_MANUFACTURER_NAME) == true )
		{
			// Sense is detected by finding the HTC dialer package among the launcher activities.
			// An empty query result gives false.
			Intent theMainIntent = new Intent(Intent.ACTION_MAIN, null);
			theMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> thePkgAppsList = UniPhoneService.getInstance().getApplicationContext().getPackageManager()
			                            .queryIntentActivities(theMainIntent, NO_FLAGS);
			for(ResolveInfo theInfo : thePkgAppsList)
			{
				if( theInfo.activityInfo.packageName.equals(HTC_DIALER_PACKAGE_NAME) == true )
				{
					bResult = true;
					break;
				}
			}
		}
		
		return bResult;
	}

	/**
	 * @return true if this device is HTC Wildfire. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isHtcWildfire()
	{
		boolean bResult = false;

		// Unlike the Samsung checks, this is an exact, case-sensitive match on the whole device
		// name.
		if( Build.DEVICE.equals(HTC_WILDFIRE_DEVICE_NAME)  == true )
		{
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * @return true if this device is a SONY ERICSSON XPERIA "Delta" board. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isSemcDelta()
	{
		// This matches the board name, not the device name. The match is exact and case-sensitive.
		return Build.BOARD.equals(SEMC_DELTA_BOARD_NAME) == true;
	}
	
	/**
	 * @return true if this device is a ZTE device. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isZTE()
	{
		// The match is exact after upper-casing, so "zte" and "Zte" also count as ZTE.
		return Build.MANUFACTURER.toUpperCase().equals(ZTE_MANUFACTURER_NAME);
	}

	/**
	 * @return true if this device is a ZTE Blade device. This method returns false
	 * if another device or a general emulator is used.
	 */
	public static boolean isZTEBlade()
	{
		// Any device name that starts with "BLADE" after upper-casing matches.
		return Build.DEVICE.toUpperCase().startsWith(ZTE_BLADE_DEVICE_NAME);
	}

	//----------------------------------------------------------------------------------------------
	// Logging methods
	//----------------------------------------------------------------------------------------------
	
	/**
	 * Prints the device name and model into the log file.
	 */
	public static void logDeviceName()
	{
		UniPhoneLog.d(LOG_TAG, "Device name: " + Build.DEVICE + " and model name: " + Build.MODEL);
	}

	/**
	 * Prints the manufacturer name into the log file.
	 */
	public static void logManufacturerName()
	{
		UniPhoneLog.d(LOG_TAG, "Manufacturer name: " + Build.MANUFACTURER);
	}

	/**
	 * Prints platform specific info into the log file.
	 */
	public static void logPlatformInfo()
	{
		// The call order sets the log line order: SDK level, then manufacturer, then device.
		logSdkLevel();
		logManufacturerName();
		logDeviceName();
	}
	
	/**
	 * Prints the SDK API level of the platform into the log file.
	 */
	public static void logSdkLevel()
	{
		int SdkLevel = getApiLevel();
		String sAndroidVersion = getOSVersion();
		UniPhoneLog.d(LOG_TAG, "SDK level(version): " + SdkLevel + "(" + sAndroidVersion + ")");
	}
}
