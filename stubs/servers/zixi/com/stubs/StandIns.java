// Starts the stand-ins for the outside servers (ingest, YouTube Data API with live_stats,
// statistics endpoint) and points the app's address settings (system properties) at them.
package zixi.com.stubs;

import java.io.IOException;

public class StandIns {
    public static IngestServer ingest;
    public static YouTubeServer youtube;
    public static StatsServer stats;

    /** Starts the stand-ins once per JVM, before the app's classes read the settings. */
    public static synchronized void start() throws IOException {
        if (ingest != null)
            return;
        // The app's Youtube mode connects to its ingest host on port 2088 (ApplicationSettings).
        ingest = new IngestServer(2088);
        youtube = new YouTubeServer(0, "127.0.0.1:" + ingest.port());
        stats = new StatsServer(0);
        String base = "http://127.0.0.1:" + youtube.getPort();
        System.setProperty("onair.youtube.host", "127.0.0.1");
        System.setProperty("onair.youtube.root", base + "/");
        System.setProperty("onair.youtube.stats", base + "/live_stats");
        System.setProperty("onair.stats.host", "127.0.0.1");
        System.setProperty("onair.stats.port", String.valueOf(stats.getPort()));
    }
}
