package com.quasavo.zixi.zixisdkcore;

/**
 * These are the connection parameter for the RTMP connection.
 */
public class ZixiRtmpSettings {
	/**
	 * The zixiConnect overloads never pass userName or password; only zixiConnectRtmp reads them.
	 */
	public String streamName;
	public String rtmpUrl;
	public String userName;
	public String password;
	public String backupUrl;
	public int videoBitrate;
	public int videoWidth;
	public int videoHeight;
	public int videoFrameRate;
	public int audioSampleRate;
	
}
