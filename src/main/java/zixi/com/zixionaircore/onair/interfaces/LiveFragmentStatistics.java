/*
 * A snapshot of a live stream's bitrate, frame rate, uptime and connection status.
 */
package zixi.com.zixionaircore.onair.interfaces;

import zixi.com.zixionaircore.onair.fragments.BackFragment;

public class LiveFragmentStatistics {
    public long bitrate;
    public float fps;
    public long uptime;

    public BackFragment.ConnectionStatus connectionStatus;
}
