package com.ixsarix.uniphone.jni;

public class Csound
{
	/**
	 * Whether the call drop tone is enabled. By default it is enabled.
	 */
	private static boolean s_bEnableDropTone = true;

	/**
	 * Enable or disable the call drop tone.
	 * 
	 * @param baEnable true enable the drop tone sound
	 */
	public static void enableDropTone(boolean baEnable)
	{
		// The flag is static, so the setting applies to the whole process. It keeps the default
		// true until this is called.
		s_bEnableDropTone = baEnable;
	}

	/**
	 * Enable or disable the ring tone for incoming calls.
	 * 
	 * @param baEnable true enable the ring tone sound
	 */
	public static void enableRingTone(boolean baEnable)
	{
		// Not used in UniPhone.
	}

	public static boolean isDropToneEnabled()
	{
		return s_bEnableDropTone;
	}
}
