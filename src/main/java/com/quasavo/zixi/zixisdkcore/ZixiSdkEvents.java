package com.quasavo.zixi.zixisdkcore;

/**
 * Events of the ZixiSdk.
 */
public interface ZixiSdkEvents {

	/**
	 * This will be called when the Zixi connection succeeded or failed. If it failed you will get the error code, you can translate the code to a description with {@link ZixiErrors}.
	 * @param handle called this with the provided handle, to use for future function calls
	 * @param connectionParameters the parameters used to make the connection
	 * @param errorCode error code from the Zixi SDK
	 */
	void onZixiConnect(long[] handle, ZixiConnectionSettings connectionParameters, int errorCode, boolean forStoreAndForward);
	
	/**
	 * Receives the bandwidth updates requested with enableEncoderFeedback on zixiConnect; the
	 * bitrate comes from the server.
	 */
	public void onZixiSetEncoderBitrate(int bitrate);

}
