package com.ixsarix.uniphone.jni;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;

public class CrpnManager
{
	/**
	 * The tag used for logs
	 */
	private static final String LOG_TAG = "CrpnManager";

	/**
	 * The preference key for the preference used to store the validation code necessary to use the RPN service.
	 */
	public static final String VALIDATION_CODE_PREFERENCE_KEY = "validation_code_preference_key";

	/**
	 * Return the IMEI number of the mobile product.
	 * 
	 * @return the IMEI number of the mobile product.
	 */
	public static String getImei()
	{
		// UniPhoneService.getInstance() must already exist. getDeviceId needs phone-state
		// permission and can return null when the device has no telephony.
		TelephonyManager telephonyManager = ((TelephonyManager)UniPhoneService.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getDeviceId();
	}

	/**
	 * This method returns the validation code necessary to use the RPN service. If no code is stored yet,
	 * a new RPN validation is started.
	 * 
	 * @return the validation code necessary to use the RPN service.
	 */
	public static String getValidationCode()
	{
		String sValidationCode = UniPhoneService.getInstance().getStringPreference(VALIDATION_CODE_PREFERENCE_KEY, "");

		// The empty default means no code is stored, and a stored empty string counts the same.
		// The code from rpnValidate is returned without being stored; storing is done by
		// saveValidationCode.
		if (sValidationCode.length() == 0)
		{
			sValidationCode = UniPhoneService.getInstance().rpnValidate();
		}

		return sValidationCode;
	}

	public static void saveValidationCode(String saValidationCode)
	{
		UniPhoneService.getInstance().setStringPreference(VALIDATION_CODE_PREFERENCE_KEY, saValidationCode);
	}

	/**
	 * This method is called from the native code to notify that the RPN validation failed.
	 */
	public static void validationFailed()
	{
		UniPhoneLog.e(LOG_TAG, "Validation failed");
		// false reports failure to the service.
		UniPhoneService.getInstance().rpnValidationSucceeded(false);
	}

	/**
	 * This method is called to notify that the RPN validation succeeded.
	 */
	public static void validationSucceeded()
	{
		UniPhoneService.getInstance().rpnValidationSucceeded(true);
	}
}
