/*
 * Wraps one native clock handle that the first set creates and terminate destroys. get returns -1
 * until a value has been put, and again after reset or terminate.
 */
package com.quasavo.zixi.zixisdkcore;

public class ZixiClock {
	private static final String LOG_TAG = ZixiClock.class.getSimpleName().toString();
	private static final boolean DEBUG_CLOCK = false;

	private long mHandle = 0;
	private boolean mInit = false;

	public int get() {
		int result;

		if (mHandle != 0 && mInit) {
			result = ZixiSdkUtils.clockGet(mHandle);
		}
		else {
			result = -1;
		}

		return result;
	}

	public void set(int pts) {
		if (mHandle == 0) {
			mHandle = ZixiSdkUtils.clockCreate();
		}

		ZixiSdkUtils.clockPut(mHandle, pts);

		mInit = true;
	}

	public void reset() {
		if (mHandle != 0) {
			ZixiSdkUtils.clockReset(mHandle);
			mInit = false;
		}
	}

	public void terminate() {
		if (mHandle != 0) {
			ZixiSdkUtils.clockDestroy(mHandle);
			// Zeroing the handle lets a later set create a fresh native clock.
			mHandle = 0;
		}

		mInit = false;
	}
}
