package com.ixsarix.uniphone.jni;

/**
 * The engine's count of missed calls not yet seen by the user.
 */
public class CcallInfoManager
{
	public static native int getNrOfMissedCalls();

	public static native void clearNrOfMissedCalls();
}
