package com.ixsarix.uniphone.jni;

/**
 * Hands log lines to the engine's log (UniPhoneLog, after enableLogWithCLog).
 */
public class CuniPhoneLog
{
	public static native void log(int level, String tag, String msg);
}
