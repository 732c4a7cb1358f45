package com.quasavo.zixi.zixisdkcore;

public class ZixiLogCallback {
	/**
	 * Logging callback for the Zixi SDK API.
	 */
	public interface IZixiLogCallback {
		/**
		 * Implement this function to receive log messages from the Zixi SDK.
		 */
		void onMessage(int tag, String message);
	}
	
	static {
		// setLogCallback is native and binds to this library once the class loads.
		System.loadLibrary("jwrapper");
	}
	
	public static native void setLogCallback(int logLevel, IZixiLogCallback logCallback);

}
