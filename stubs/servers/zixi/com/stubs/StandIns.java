// Starts the stand-ins for the outside servers (YouTube Data API with live_stats, statistics
// endpoint) for a run of the app, and prints the system properties that point the app at them.
package zixi.com.stubs;

public class StandIns {

    public static void main(String[] args) throws Exception {
        // TODO(lead): start the RTMP ingest stand-in here once stubs/servers/zixi/com/stubs/
        // IngestServer.java lands (new IngestServer(ingestPort)); until then nothing listens there.
        int ingestPort = args.length > 0 ? Integer.parseInt(args[0]) : 1935;
        YouTubeServer youtube = new YouTubeServer(0, "127.0.0.1:" + ingestPort);
        StatsServer stats = new StatsServer(0);
        String base = "http://127.0.0.1:" + youtube.getPort();
        System.out.println("-Donair.youtube.root=" + base + "/ -Donair.youtube.stats=" + base + "/live_stats"
                + " -Donair.stats.host=127.0.0.1 -Donair.stats.port=" + stats.getPort());
    }
}
