/*
 * Holds one streaming server profile (host, port, channel name, password, latency and bonding ids,
 * and optional stream name, user name and backup host) and reads or writes it in
 * SharedPreferences. load and save build the same key prefix from the mode id: the application
 * prefix, plus a mode-specific suffix for the Youtube, Rtmp and Rtmp_Youtube modes. Each mode
 * therefore keeps its own profile in the same preferences file. The copy constructor and equals
 * let callers compare an edited copy against the stored profile.
 */
package zixi.com.zixionaircore.onair.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import zixi.com.zixionaircore.onair.net.NetworkWatcher;

public class ServerSettings {

    private String mChannelName;
    private String mHostName;
    private short mPort;
    private String mPassword;
    /**
     * Index into ApplicationSettings.LATENCIES; -1 means no latency chosen, which getLatencyMs
     * maps to 2000 ms and getWhatMissingStr reports as missing.
     */
    private int mLatencyId;
    private int mBondingId;
    //For youtube-rtmp config
    private String mStreamName;
    private String mUserName;
    private String mBackupHost;

    public ServerSettings() {
        mChannelName = "";
        mHostName = "";
        mPort = 2088;
        mPassword = "";
        mLatencyId = 2;
        mBondingId = 0;
        mStreamName = "";
        // The user name and backup host start as null rather than empty, because save removes
        // their keys when they are null and load then reads null back.
        mUserName = null;
        mBackupHost = null;
    }

    /**
     * Copies every field.
     */
    public ServerSettings(final ServerSettings o) {
        // The string fields are dereferenced here, so channel name, host name, password and stream
        // name must be non-null on the source.
        mChannelName = new String(o.mChannelName);
        mHostName = new String(o.mHostName);
        mPassword = new String(o.mPassword);
        mLatencyId = o.mLatencyId;
        mPort = o.mPort;
        mBondingId = o.mBondingId;
        mStreamName = new String(o.mStreamName);
        if(o.mUserName != null) {
            mUserName = new String(o.mUserName);
        }
        else {
            mUserName = null;
        }

        if(o.mBackupHost != null) {
            mBackupHost = new String(o.mBackupHost);
        }
        else {
            mBackupHost = null;
        }
    }

    /**
     * Any mode id other than the three listed falls back to the bare application prefix with port
     * 2088. The Rtmp and Rtmp_Youtube modes default to port 1935 instead.
     */
    public void load(SharedPreferences settings, Context ctx, int configMode) {
        String configPrefix = ApplicationSettings.getApplicationPrefix();
        short defPort = 2088;
        if(configMode == ApplicationSettings.SettingMode.Youtube.getId()) {
            configPrefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.YOUTUBE_PREFIX_SETTINGS;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp.getId()) {
            configPrefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_PREFIX_SETTINGS;
            defPort = 1935;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp_Youtube.getId()) {
            configPrefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_YOUTUBE_PREFIX_SETTINGS;
            defPort = 1935;
        }
        mHostName = settings.getString(configPrefix + ApplicationSettings.HOST_NAME_SETTING, "");
        mChannelName = settings.getString(configPrefix + ApplicationSettings.STREAM_NAME_SETTING, "");
        // Preferences hold the port as an int; save widens the short with putInt, so the cast here
        // returns the same value on reload.
        mPort = (short) settings.getInt(configPrefix + ApplicationSettings.PORT_SETTING, defPort);
        mPassword = settings.getString(configPrefix + ApplicationSettings.PASSWORD_STRING, "");
        // The default latency id on first load is 6, not the constructor's 2, so a profile that
        // was never saved gets 6.
        mLatencyId = settings.getInt(configPrefix + ApplicationSettings.LATENCY_ID_STRING, 6);
        // Devices that NetworkWatcher reports as supported default to
        // ApplicationSettings.DEFAULT_BONDING_MODE; the rest default to 0. A stored value wins in
        // both cases.
        if(NetworkWatcher.isDeviceSupported(ctx)) {
            mBondingId = settings.getInt(configPrefix + ApplicationSettings.BONDING_ID, ApplicationSettings.DEFAULT_BONDING_MODE);
        }
        else {
            mBondingId = settings.getInt(configPrefix + ApplicationSettings.BONDING_ID, 0);
        }

        mBackupHost = settings.getString(configPrefix + ApplicationSettings.BACKUP_HOST_NAME_ID, null);
        mUserName = settings.getString(configPrefix + ApplicationSettings.USERNAME_ID, null);
        // When nothing is stored, the stream name falls back to a fixed default, so after load it
        // is never null.
        mStreamName = settings.getString(configPrefix + ApplicationSettings.YOUTUBE_STREAM_NAME_ID, "ZixiOnAir");
    }

    /**
     * The prefix is built the same way as in load, so a save followed by a load with the same mode
     * id round-trips every field.
     */
    public void save(SharedPreferences.Editor editor, int configMode) {
        String configPrefix = ApplicationSettings.getApplicationPrefix();
        if(configMode == ApplicationSettings.SettingMode.Youtube.getId()) {
            configPrefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.YOUTUBE_PREFIX_SETTINGS;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp.getId()){
            configPrefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_PREFIX_SETTINGS;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp_Youtube.getId()) {
            configPrefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_YOUTUBE_PREFIX_SETTINGS;
        }

        editor.putString(configPrefix + ApplicationSettings.HOST_NAME_SETTING, mHostName);
        editor.putString(configPrefix + ApplicationSettings.STREAM_NAME_SETTING, mChannelName);
        editor.putInt(configPrefix + ApplicationSettings.PORT_SETTING, mPort);
        editor.putString(configPrefix + ApplicationSettings.PASSWORD_STRING, mPassword);
        editor.putInt(configPrefix + ApplicationSettings.LATENCY_ID_STRING, mLatencyId);
        editor.putInt(configPrefix + ApplicationSettings.BONDING_ID, mBondingId);
        editor.putString(configPrefix + ApplicationSettings.YOUTUBE_STREAM_NAME_ID, mStreamName);
        // A null backup host or user name deletes the key instead of writing it, so load sees it
        // as missing and restores null rather than a stale value.
        if(mBackupHost != null) {
            editor.putString(configPrefix + ApplicationSettings.BACKUP_HOST_NAME_ID, mBackupHost);
        }
        else {
            editor.remove(configPrefix + ApplicationSettings.BACKUP_HOST_NAME_ID);
        }
        if(mUserName != null) {
            editor.putString(configPrefix + ApplicationSettings.USERNAME_ID, mUserName);
        }
        else {
            editor.remove(configPrefix + ApplicationSettings.USERNAME_ID);
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if(o instanceof ServerSettings){
            ServerSettings s = (ServerSettings)o;
            // Channel and host names are compared with equals on the other object's values, so
            // these must be non-null there. Password and user name go through TextUtils.equals,
            // which accepts null on either side.
            if((s.getChannelName().equals(getChannelName())) &&
               (s.getHostName().equals(getHostName())) &&
               (s.getLatencyId() == getLatencyId()) &&
                (TextUtils.equals(s.getPassword(), getPassword())) &&
               (s.getPort() == getPort()) &&
               (s.getBondingId() == getBondingId()) &&
               (TextUtils.equals(s.getUserName(), getUserName()))){
                ret = true;
            }
            else {
                ret = false;
            }

            // Stream name and backup host each follow the same three-way rule. When both are null
            // the earlier result stands. When only one is null the result is false. When both are
            // set, their equality is ANDed into the result.
            if((s.getStreamName() != null) && (getStreamName()) != null){
                ret &= s.getStreamName().equals(getStreamName());
            }
            else if((s.getStreamName() != null) && (getStreamName()) == null) {
                ret = false;
            }
            else if((getStreamName() != null) && (s.getStreamName()) == null) {
                ret = false;
            }

            if((s.getBackupHost() != null) && (getBackupHost()) != null){
                ret &= s.getBackupHost().equals(getBackupHost());
            }
            else if((s.getBackupHost() != null) && (getBackupHost()) == null) {
                ret = false;
            }
            else if((getBackupHost() != null) && (s.getBackupHost()) == null) {
                ret = false;
            }
        }

        return ret;
    }

    public int getBondingId() {
        return mBondingId;
    }

    public void setBondingId(int id) {
        mBondingId = id;
    }

    public void setLatency(int id) {
        mLatencyId = id;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setPort(short port) {
        mPort = port;
    }

    public int getLatencyId() {
        return mLatencyId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getPassword() {
        return mPassword;
    }

    public short getPort() {
        return mPort;
    }

    /**
     * Example: id -1 gives 2000. Id 3 gives LATENCIES[3], so any other id must be a valid index
     * into that table.
     */
    public int getLatencyMs() {
        return mLatencyId == -1 ? 2000 : ApplicationSettings.LATENCIES[mLatencyId];
    }

    @Override
    public String toString() {
        // The password is masked with one asterisk per character, so "abc" prints as "***".
        String ret = "Host: " + mHostName + "\n" + "Port " + String.format("%d", mPort) + "\n" + "Password ";

        for (int i = 0; i < mPassword.length();i ++) {
            ret += "*";
        }

        ret += "\n" + "Channel Name " + mChannelName + "\n" +
                "Latency Id " + mLatencyId + "\n" + "Bonding Id" + mBondingId;

        return ret;
    }

    /**
     * Builds a list of the required fields that are empty. Each entry keeps a trailing ", ". An
     * empty host with latency -1 gives "Hostname, Latency, ", and a complete profile gives "".
     */
    public String getWhatMissingStr() {
        String missing = "";
        if(mHostName == null || mHostName.isEmpty()) {
            missing += "Hostname, ";
        }

        if(mChannelName == null || mChannelName.isEmpty()) {
            missing += "Channel Name, ";
        }

        if(getLatencyId() == -1) {
            missing += "Latency, ";
        }


        return missing;
    }

    public String getStreamName() {
        return mStreamName;
    }

    public void setStreamName(String streamName) {
        mStreamName = streamName;
    }

    public String getBackupHost() {
        return mBackupHost;
    }

    public void setBackupHost(String host) {
        mBackupHost = host;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }
}
