package com.ixsarix.uniphone.platform;

/**
 * This class contains various on/off preferences which are platform dependent.
 */
public class PlatformPreferences {
	
	/** When the value is true, it means that we can use the API of Normalizer. */
	private static final boolean sb_HasNormalizer = PlatformPreferences.findNormalizer();
	
	/**
	 * @return true when "cancel native missed call notification on cellular call end" is supported.
	 */
	public static boolean isCancelNativeMissedCallNotificationSupported() {
		boolean bResult = true;
		// The comparison is strictly greater-than. Level 8 still returns true; only level 9 and
		// above return false.
		if( PlatformInfo.getApiLevel() > PlatformInfo.API_LEVEL8_2_2 )
		{
			//Not supported above API level 8
			bResult = false;
		}
		return bResult;
	}

	/**
	 * @return true when "Call Forward" functionality is supported.
	 */
	public static boolean isCallInterceptSupported() {
		boolean bResult = true;
		// Telephony is checked first, so a device without telephony never runs the launcher query
		// inside isHtcSence.
		if( PlatformInfo.hasTelephonyFeature() == false )
		{
		    bResult = false;
		}
		else if( PlatformInfo.isHtcSence() == true )
		{
		    bResult = false;
		}
		return bResult;
	}

	/**
	 * @return true when multiple VOIP calls use is supported.
	 */
	public static boolean isMultipleVoipCallsSupported() {
		boolean bResult = true;
		
		// Galaxy S is excluded only below level 8, while Galaxy 3 is excluded at every level. On a
		// Galaxy S at level 8 this returns true.
		if( (PlatformInfo.isGalaxyS() == true && PlatformInfo.hasApiLevel(PlatformInfo.API_LEVEL8_2_2) == false) ||
				PlatformInfo.isGalaxy3() == true )
		{
			//Disabled for Galaxy S below API level 8 and for Galaxy 3
			bResult = false;  
		}
		return bResult;
	}

	/**
	 * @return true when muting mic for cell call is supported.
	 */
	public static boolean isMuteMicForCellCallSupported()
	{
		boolean bResult = true;
		if( PlatformInfo.isGalaxy3() == true ||
				PlatformInfo.isGalaxyS() == true ||
					PlatformInfo.isGalaxyS2() == true )
		{
			//Disabled on Samsung Galaxy 3, S and S2
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * @return true if we can use the API of Normalizer.
	 */
	public static boolean isNormalizerSupported()
	{
		// The value is computed once, when the class is initialised, so the class lookup happens
		// at most once per process.
		return PlatformPreferences.sb_HasNormalizer;
	}
	
	/**
	 * @return true when rejected call is shown as answered in the OS logs.
	 */
	public static boolean isRejectedCallShownAsAnswered() {
		boolean bResult = true;
		if( PlatformInfo.isHtcSence() == true )
		{
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * @return true when speaker use for VOIP call is supported.
	 */
	public static boolean isSpeakerForVoipCallSupported() {
		boolean bResult = true;
		if( PlatformInfo.isGalaxy3() == true || (PlatformInfo.isGalaxyS() == true) )
		{
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * @return true when tone before VOIP audio is needed. This happens in order 
	 *         to wake up the RTP audio device. This applies to Galaxy 3.
	 */
	public static boolean isToneBeforeVoipAudioNeeded()
	{
		boolean bResult = false;
		if( PlatformInfo.isGalaxy3() == true )
		{
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * @return true when VCC service is supported (it allows us to move media from cellular call to VOIP one).
	 */
	public static boolean isVccServiceSupported()
	{
		boolean bResult = true;
		// Either condition alone disables VCC. Both checks run from the Build values on every
		// call.
		if( PlatformInfo.isSemcDelta() == true || PlatformInfo.isGalaxyS2() == true )
		{
			//Disabled both on SEMC "Delta" boards and on Galaxy S2.
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * @return true when it is allowed to have an VOIP call on hold while a cellular call is active.
	 */
	public static boolean isVoipCallOnHoldSupportedDuringCellCall()
	{
		boolean bResult = true;
		// This is false on any of the three devices, at every API level.
		if( PlatformInfo.isGalaxy3() == true || PlatformInfo.isGalaxyGio() == true || PlatformInfo.isSemcDelta() == true )
		{
			bResult = false;
		}
		return bResult;
	}

	/**
	 * @return true when audiotrack should be used (rather that media player) to set volume to advanced 
	 * arbitrary levels not known to OS; If this method returns false, it means that another mechanism
	 * is used.
	 */
	public static boolean useAudioTrackVolume()
	{
		boolean bResult = false;
		// This is true only on Galaxy S; every other device uses the other volume mechanism.
		if( PlatformInfo.isGalaxyS() == true )
		{
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * This method examines if we can use the API of java.text.Normalizer class.
	 * @return false if ClassNotFoundException is thrown because this class is not supported in the current JRE,
	 *         otherwise - true.
	 */
	private static boolean findNormalizer()
	{
		boolean bResult = false;
		try
		{
			// Looking the class up by name lets this class load even where Normalizer is absent.
			// Only ClassNotFoundException is caught; a LinkageError from the lookup still
			// propagates.
			Class.forName("java.text.Normalizer");
			bResult = true;
		}
		catch(ClassNotFoundException E)
		{
			bResult = false;
		}
		return bResult;
	}
}
