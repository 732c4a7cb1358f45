/*
 * Declares the native clock functions in jwrapper, loaded when the class initializes. ZixiClock
 * drives them through one long handle.
 */
package com.quasavo.zixi.zixisdkcore;

public class ZixiSdkUtils {

	static {
		System.loadLibrary("jwrapper");
	}

	public static native long clockCreate();
	
	public static native int clockGet(long handle);
	
	public static native void clockPut(long handle, int pts);
	
	public static native void clockReset(long handle);
	
	public static native void clockDestroy(long handle);
}
