// Starts the stand-ins for the outside servers (ingest, YouTube Data API with live_stats,
// statistics endpoint) and points the app's address settings (system properties) at them.
package zixi.com.stubs;

import java.io.IOException;
import java.net.BindException;

public class StandIns {
    public static IngestServer ingest;
    public static YouTubeServer youtube;
    public static StatsServer stats;

    /** Starts the stand-ins once per JVM, before the app's classes read the settings. */
    public static synchronized void start() throws IOException {
        if (ingest != null)
            return;
        // The app's Youtube mode connects to its ingest host on port 2088 (ApplicationSettings);
        // a loopback address of its own lets several runs share the machine.
        String host = null;
        for (int i = 1; ingest == null; i++) {
            try {
                host = "127.0.0." + i;
                ingest = new IngestServer(host, 2088);
            } catch (BindException e) {
                if (i == 254)
                    throw e;
            }
        }
        youtube = new YouTubeServer(0, host + ":" + ingest.port());
        stats = new StatsServer(0);
        String base = "http://127.0.0.1:" + youtube.getPort();
        System.setProperty("onair.youtube.host", host);
        System.setProperty("onair.youtube.root", base + "/");
        System.setProperty("onair.youtube.stats", base + "/live_stats");
        System.setProperty("onair.stats.host", "127.0.0.1");
        System.setProperty("onair.stats.port", String.valueOf(stats.getPort()));
    }
}
