/*
 * Java face of the jwrapper native library. Most methods pass straight to native code with a long
 * handle. The connect family instead starts a new thread, runs a blocking native connect there,
 * then reports the result code through ZixiSdkEvents.onZixiConnect. The caller's long[] return_ptr
 * goes to the native connect and then, unchanged, to onZixiConnect, so whatever native code wrote
 * into it is visible once the callback fires. The thread-starting overloads return 0 at once, so
 * the real outcome is only known from the callback's errorCode.
 */
package com.quasavo.zixi.zixisdkcore;

import android.util.Log;

/**
 * The entry interface for the Zixi Android SDK API.
 */
public class ZixiSdk {
	public static final int ZIXI_BX_STATS_ARR_SIZE = 16;
	public static final int ZIXI_BX_STATS_IP_ARR_SIZE = 16;
    public static final int ZIXI_BOND_STATS_ARR_SIZE = 3;
	private static final String LOG_TAG = "ZixiFeederSdk";

    static {
		// Loads libjwrapper when the class is first initialized, before any native method here can
		// run. If the library cannot be found, class initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("jwrapper");
	}

	/**
	 * Connect using the zixi server on a background thread. Implement the callbacks in {@link ZixiSdkEvents}. You will be notified when zixiConnect is finished in onZixiConnect.
	 * @param settings the parameters used to make the connection
	 * @param eventHandler receives the connect result and encoder bitrate notifications
	 * @param enableEncoderFeedback should the encoder get updates from the server about the bandwidth that the encoder can use.
	 * @return always 0
	 */
	public static int zixiConnect(final long[] return_ptr, final ZixiConnectionSettings settings, final ZixiSdkEvents eventHandler, final boolean enableEncoderFeedback) {
		(new Thread(new Runnable() {
			
			// Runs on the new thread, so the blocking native connect never holds up the caller.
			@Override
			public void run() {
				Log.e(LOG_TAG, "Connect thread -> zixiConnect");
				// The plain connect sends no local NICs (null, bondingType 0) and no RTMP output:
				// the three RTMP strings are null and the five RTMP numbers are -1.
				int res = zixiConnect(return_ptr, settings.userName, settings.password,
						settings.encodingType, settings.fastConnect, settings.maxBitrate,
						settings.maxLatencyMs, settings.port, settings.streamId,
						settings.hostName, settings.reconnect, settings.useCompression,
						settings.fecOverhead, settings.contentAwareFec, settings.fecBlockMs,
						settings.limit, settings.latencyMode, settings.smoothingLatency,
						settings.timeout, null, 0, null, null, null, -1, -1, -1, -1, -1,
						enableEncoderFeedback, eventHandler);
				Log.e(LOG_TAG, "Connect thread <- zixiConnect");
				// The callback fires for any res, failures included. With a null handler the
				// result is only logged.
				if (eventHandler != null) {
					Log.e(LOG_TAG, "Connect thread <- calling callback");
					// settings is the caller's object, not a copy, and its fields are read on this
					// thread. A change made after start may therefore reach the native call, and
					// the callback gets that same object.
					eventHandler.onZixiConnect(return_ptr, settings, res, false);
				}
				else {
					Log.e(LOG_TAG, "Connect thread <- calling callback but its NULL");
				}
			}
		})).start();
		Log.e(LOG_TAG, "Started connect thread");
		// Returns before the connection exists; 0 only means the thread was started.
		return 0;
	}

    /**
     * Same flow as the plain connect, but also forwards the RTMP stream name, URLs, video and
     * audio numbers. The RTMP userName and password are not passed on this path. A null
     * rtmpSettings throws on the background thread before the callback, so onZixiConnect is never
     * called.
     */
    public static int zixiConnect(final long[] return_ptr, final ZixiConnectionSettings settings,
                                  final ZixiSdkEvents eventHandler, final boolean enableEncoderFeedback,
                                  final ZixiRtmpSettings rtmpSettings) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, "Connect thread -> zixiConnect Bonding");
                int res = zixiConnect(return_ptr, settings.userName, settings.password,
                        settings.encodingType, settings.fastConnect, settings.maxBitrate,
                        settings.maxLatencyMs, settings.port, settings.streamId,
                        settings.hostName, settings.reconnect, settings.useCompression,
                        settings.fecOverhead, settings.contentAwareFec, settings.fecBlockMs,
                        settings.limit, settings.latencyMode, settings.smoothingLatency,
                        settings.timeout, null, 0, rtmpSettings.streamName,
                        rtmpSettings.rtmpUrl, rtmpSettings.backupUrl, rtmpSettings.videoBitrate,
                        rtmpSettings.videoWidth, rtmpSettings.videoHeight, rtmpSettings.videoFrameRate,
                        rtmpSettings.audioSampleRate, enableEncoderFeedback, eventHandler);
                Log.e(LOG_TAG, "Connect thread <- zixiConnect");
                if (eventHandler != null) {
                    Log.e(LOG_TAG, "Connect thread <- calling callback");
                    eventHandler.onZixiConnect(return_ptr, settings, res, false);
                } else {
                    Log.e(LOG_TAG, "Connect thread <- calling callback but its NULL");
                }
            }
        })).start();
        Log.e(LOG_TAG, "Started connect thread");
        return 0;
    }

    /**
     * Bonding overload: localNics and bondingType reach native code, while the RTMP arguments stay
     * null and -1 as in the plain connect.
     */
    public static int zixiConnect(final long[] return_ptr, final ZixiConnectionSettings settings,
                                  final ZixiSdkEvents eventHandler, final boolean enableEncoderFeedback,
                                  final String[] localNics, final int bondingType) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                Log.e(LOG_TAG, "Connect thread -> zixiConnect Bonding");
                int res = zixiConnect(return_ptr, settings.userName, settings.password,
                        settings.encodingType, settings.fastConnect, settings.maxBitrate,
                        settings.maxLatencyMs, settings.port, settings.streamId,
                        settings.hostName, settings.reconnect, settings.useCompression,
                        settings.fecOverhead, settings.contentAwareFec, settings.fecBlockMs,
                        settings.limit, settings.latencyMode, settings.smoothingLatency,
                        settings.timeout, localNics, bondingType, null, null, null, -1, -1, -1, -1, -1,
                        enableEncoderFeedback, eventHandler);
                Log.e(LOG_TAG, "Connect thread <- zixiConnect");
                if (eventHandler != null) {
                    Log.e(LOG_TAG, "Connect thread <- calling callback");
                    eventHandler.onZixiConnect(return_ptr, settings, res, false);
                } else {
                    Log.e(LOG_TAG, "Connect thread <- calling callback but its NULL");
                }
            }
        })).start();
        Log.e(LOG_TAG, "Started connect thread");
        return 0;
    }

    /**
     * Combines the bonding and RTMP overloads, forwarding NICs, bonding type and RTMP fields
     * together. The same non-null requirement on settings and rtmpSettings holds.
     */
    public static int zixiConnect(final long[] return_ptr, final ZixiConnectionSettings settings,
            final ZixiSdkEvents eventHandler, final boolean enableEncoderFeedback, final String[] localNics,
            final int bondingType, final ZixiRtmpSettings rtmpSettings) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, "Connect thread -> zixiConnect Bonding");
                int res = zixiConnect(return_ptr, settings.userName, settings.password,
                        settings.encodingType, settings.fastConnect, settings.maxBitrate,
                        settings.maxLatencyMs, settings.port, settings.streamId,
                        settings.hostName, settings.reconnect, settings.useCompression,
                        settings.fecOverhead, settings.contentAwareFec, settings.fecBlockMs,
                        settings.limit, settings.latencyMode, settings.smoothingLatency,
                        settings.timeout, localNics, bondingType, rtmpSettings.streamName,
                        rtmpSettings.rtmpUrl, rtmpSettings.backupUrl, rtmpSettings.videoBitrate,
                        rtmpSettings.videoWidth, rtmpSettings.videoHeight, rtmpSettings.videoFrameRate,
                        rtmpSettings.audioSampleRate, enableEncoderFeedback, eventHandler);
                Log.e(LOG_TAG, "Connect thread <- zixiConnect");
                if (eventHandler != null) {
                    Log.e(LOG_TAG, "Connect thread <- calling callback");
                    eventHandler.onZixiConnect(return_ptr, settings, res, false);
                } else {
                    Log.e(LOG_TAG, "Connect thread <- calling callback but its NULL");
                }
            }
        })).start();
        Log.e(LOG_TAG, "Started connect thread");
        return 0;
    }

    /**
     * RTMP-only connect that uses no ZixiConnectionSettings. maxBitrate comes as its own argument,
     * and unlike the other overloads the RTMP userName and password are passed.
     */
    public static int zixiConnectRtmp(final long[] return_ptr, final int maxBitrate,
            final ZixiRtmpSettings zixiRtmpSettings, final ZixiSdkEvents eventsHandler) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, "Connect thread -> zixiConnect Bonding");
                // The argument list selects the public native zixiConnectRtmp overload, not this
                // wrapper.
                int res = zixiConnectRtmp(return_ptr, zixiRtmpSettings.streamName, zixiRtmpSettings.rtmpUrl,
                        zixiRtmpSettings.userName, zixiRtmpSettings.password, zixiRtmpSettings.backupUrl,
                        maxBitrate, zixiRtmpSettings.videoBitrate, zixiRtmpSettings.videoWidth,
                        zixiRtmpSettings.videoHeight, zixiRtmpSettings.videoFrameRate,
                        zixiRtmpSettings.audioSampleRate, eventsHandler);
                Log.e(LOG_TAG, "Connect thread <- zixiConnect");
                if (eventsHandler != null) {
                    Log.e(LOG_TAG, "Connect thread <- calling callback");
                    // Passes null settings and forStoreAndForward true. A handler shared with the
                    // other connects can tell this path apart by that flag, since they all pass
                    // false.
                    eventsHandler.onZixiConnect(return_ptr, null, res, true);
                } else {
                    Log.e(LOG_TAG, "Connect thread <- calling callback but its NULL");
                }
            }
        })).start();
        Log.e(LOG_TAG, "Started rtmp connect thread");
        return 0;
    }

	/**
	 * Calls the native zixiVersion only when data has at least four slots. For example, a length-3
	 * array or null returns false and leaves the array untouched; a length-4 array returns true
	 * after native code fills it.
	 */
	public static boolean zixiGetVersion(int[] data) {
		boolean ret;
		if ((data == null) || (data.length < 4)) {
			ret = false;
		}
		else {
			ret = true;
		}
		
		if (ret) {
			zixiVersion(data);
		}
		
		return ret;
	}

	/**
	 * Opens a raw connection to host on a new thread and reports through onZixiConnect with null
	 * settings and forStoreAndForward false. It returns 0 immediately.
	 */
	public static int zixiIguruTest(final long[] out, final String host, final ZixiSdkEvents events) {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				int ret = zixiConnectRaw(out, host);
				// Either branch hands the handler the native result unchanged: 0 on success, the
				// error code otherwise. events is used without a null check, so a null handler
				// throws on the background thread after the raw connect.
				if (ret == 0) {
					events.onZixiConnect(out, null, 0, false);
				}
				else {
					events.onZixiConnect(out, null, ret, false);
				}
			}
		})).start();

		return 0;
	}

	/**
	 * The native entry points below are only declared here. Their arguments go straight to
	 * jwrapper with no Java-side checks on the handle or array sizes.
	 */
	public static native void zixiIguruTestDone(long handle);

	public static native int zixiIguruSend(long handle, byte[] buffer, int size, boolean bFrameStart,
			long pts, long dts);

	public static native int zixiFileWriteDone(long handle);

	public static native int zixiSetPpsSps(long handle, byte[] pps, byte[] sps);

    public static native int zixiSendVideoFrame(long handle, byte[] data, int length, int pts, int keyFrame);

    public static native int zixiSendAudioFrame(long handle, byte[] data, int length, int pts);

	public static native int zixiStartMuxer(long handle, int width, int height, int frameRate, boolean audio);

	public static native boolean zixiIsMegaLogged();

	public static native long zixiGetRtmpTotalBytes(long handle);

	public static native int zixiGetRtmpBitrate(long handle);

	public static native void zixiDisconnect(long handle);

	public static native int zixiGetRtmpDrops(long handle);

	public static native int zixiDisconnectRtmp(long handle);

	public static native int zixiGetRtmpRemoteIp(long handle, byte[] data);

	public static native int checkFileTransfer(long[] handleLong);

	public static native int zixiFileTransfer(String fileName);

	public static native int zixiGetStatistics(long handle, int[] statsInt, byte[] statsIpAddresses);

    public static native int zixiGetBondedConnectionBitrate(long handle, int connectionIndex, long[] bitrateBytes);
	
	/**
	 * Private native connect that every Settings-based zixiConnect overload funnels into.
	 * Arguments are matched by position, so limit feeds limitBandwidthGuard, fecBlockMs feeds
	 * blockMs, hostName feeds hostIp and audioSampleRate feeds audioFrequency.
	 */
	private static native int zixiConnect(long[] return_ptr, String userName, String password,
			int encodingType, int fastConnect, int maxBitrate, int maxLatencyMs, short port,
			String streamId, String hostIp, int reconnect, int useCompression, int fecOverhead,
			int contentAwareFec, int blockMs, int limitBandwidthGuard, int latencyMode,
			int smoothingLatency, int timeout, String[] localNics, int bondingType,
            String streamName, String rtmpUrl, String backupUrl,
			int videoBitrate, int videoWidth, int videoHeight,
			int frameRate, int audioFrequency, boolean enableEncoderFeedback, ZixiSdkEvents eventHandler);

	/**
	 * Called only from zixiIguruTest.
	 */
	private static native int zixiConnectRaw(long[] return_ptr, String host);

	/**
	 * Called only through zixiGetVersion, which guarantees a non-null array of at least four ints.
	 */
	private static native void zixiVersion(int[] data);

	public static native int zixiConnectRtmp(long[] return_ptr, String streamName, String rtmpUrl,
			String userName, String password, String backupUrl, int maxBitrate, int videoBitrate,
			int videoWidth, int videoHeight, int frameRate, int audioSampleRate, ZixiSdkEvents eventsHandler);

	private static native int zixiConnectStoreAndForward(long[] return_ptr);

	public static native int checkStoreAndForwardStatus(long handle, long[] return_ptr);
	
	public static native int zixiYv12toYuv420sp(int width, int height, byte[] y, byte[] uv);
	
	public static native int zixiYv12toYvu420sp(int width, int height, byte[] y, byte[] uv);
	
	public static native int zixiYv12toYuv420spKobyS4(int width, int height, byte[] y, byte[] uv);

	public static native int zixiYv12toYuv420spSGS5(int width, int height, byte[] y, byte[] uv);

    /**
     * Takes the same localNics and bondingType pair that the bonding connect overloads pass, along
     * with a ptr.
     */
    public static native int zixiUpdateNics(long ptr,String[] localNics, int bondingType);
}
