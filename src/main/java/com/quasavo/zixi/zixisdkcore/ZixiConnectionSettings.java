/*
 * Holds the parameters for a Zixi connection as public, mutable fields with defaults. The
 * Settings-based zixiConnect overloads read all eighteen fields on their background thread and
 * pass them to native code.
 */
package com.quasavo.zixi.zixisdkcore;

public class ZixiConnectionSettings {
	public String userName = "";
	public String password = "";
	public int encodingType = 3;
	public int fastConnect = 0;
	public int maxBitrate = 0;
	public int maxLatencyMs = 0;
	/**
	 * Declared as a short, so only ports up to 32767 fit without a cast. A larger value would be
	 * stored as a negative number.
	 */
	public short port = 2088;
	public String streamId = "";
	public String hostName = "";
	public int reconnect = 1;
	public int useCompression = 0;
	public int fecOverhead = 0;
	public int contentAwareFec = 0;
	public int fecBlockMs = 200;
	public int limit = 0;
	public int latencyMode = 0;
	public int smoothingLatency = 0;
	public int timeout = 30000;

	@Override
	public ZixiConnectionSettings clone() {
		ZixiConnectionSettings ret = new ZixiConnectionSettings();
		ret.userName = this.userName;
		ret.password = this.password;
		ret.encodingType = this.encodingType;
		ret.fastConnect = this.fastConnect;
		ret.maxBitrate = this.maxBitrate;
		ret.maxLatencyMs = this.maxLatencyMs;
		ret.port = this.port;
		ret.streamId = this.streamId;
		ret.hostName = this.hostName;
		ret.reconnect = this.reconnect;
		ret.useCompression = this.useCompression;
		ret.fecOverhead = this.fecOverhead;
		ret.contentAwareFec = this.contentAwareFec;
		ret.fecBlockMs = this.fecBlockMs;
		ret.limit = this.limit;
		ret.latencyMode = this.latencyMode;
		ret.smoothingLatency = this.smoothingLatency;
		ret.timeout = this.timeout;
		return ret;
	}
}
