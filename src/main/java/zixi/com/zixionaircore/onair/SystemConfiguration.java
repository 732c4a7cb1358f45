/*
 * Feature switches for the rest of the app: checks of the running Android API level, plus a fixed
 * flag that keeps audio enabled.
 */
package zixi.com.zixionaircore.onair;

import android.os.Build;

public class SystemConfiguration {
	private static final boolean DISABLE_AUDIO = false;

	public static boolean isNewAndroidVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	
	public static boolean disableAudio() {
		return DISABLE_AUDIO;
	}
	
	/**
	 * KITKAT is API level 19; JELLY_BEAN_MR2 above is 18 and JELLY_BEAN_MR1 below is 17.
	 */
	public static boolean supportsEncoderBitrateChange() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isNewButNotTooMuchAndroidVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
