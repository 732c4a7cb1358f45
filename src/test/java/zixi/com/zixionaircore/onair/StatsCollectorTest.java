package zixi.com.zixionaircore.onair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zixi.com.stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {

    /** The next post of the given event; other tests' apps post to the same stand-in. */
    private static JsonObject nextPost(String videoId) throws InterruptedException {
        JsonObject post;
        do
            post = StandIns.stats.nextPost(10000);
        while (post != null && !(post.has("yt-video-id") && videoId.equals(post.get("yt-video-id").getAsString())));
        return post;
    }

    /**
     * Sample i carries 1000 * i as its byte count, so sample 12 must post bytes 12000; rtt 40 and
     * protocol "Zixi" are the same in every sample.
     */
    private static StatsCollector.ApplicationStatistics sample(int i) {
        return new StatsCollector.ApplicationStatistics(
                1000 * i, 2000000, 0, false, 0, 0, 5, 40, 3000000, 0, "Zixi", "127.0.0.1", i, 0, 0, 30 * i, 30 * i);
    }

    /** A server that answers a post with no body (204): the collector goes on to send the next batch. */
    @Test
    public void keepsSendingAfterAReplyWithoutABody() throws Exception {
        StandIns.start();
        BlockingQueue<Integer> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress() for the
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/android", ex -> {
            posts.add(ex.getRequestBody().readAllBytes().length);
            // A length of -1 sends the 204 with no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        // The previous port is kept so the finally block can put it back for later tests.
        String port = System.getProperty("onair.stats.port");
        System.setProperty("onair.stats.port", "" + server.getAddress().getPort());
        // The property is set to the local server's port before the collector is built and
        // started.
        StatsCollector collector = new StatsCollector(true);
        try {
            collector.start("http://youtube.com/watch?v=broadcast-2");
            // Two batches of ten samples each; the second poll succeeds only if the collector kept
            // posting after the empty reply to the first.
            for (int batch = 0; batch < 2; batch++) {
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(50);
                    collector.add(sample(i));
                }
                // poll returns null after 10 seconds with no post, which fails the assertion for
                // that batch.
                assertNotNull("batch " + batch, posts.poll(10, TimeUnit.SECONDS));
            }
        } finally {
            collector.stop();
            System.setProperty("onair.stats.port", port);
            server.stop(0);
        }
    }

    /**
     * As BackFragment drives it in Youtube mode: start with the event URL, one sample per tick,
     * stop at disconnect. Ten samples go as one post, stop() posts the rest.
     */
    @Test
    public void samplesReachTheStatsServerInBatches() throws Exception {
        StandIns.start();
        StatsCollector collector = new StatsCollector(true);
        collector.start("http://youtube.com/watch?v=broadcast-1");
        JsonObject first = null;
        // Thirteen samples: i = 0..9 fill the first post and i = 10..12 stay queued until stop().
        for (int i = 0; i < 13; i++) {
            Thread.sleep(100);
            StatsCollector.ApplicationStatistics stats = sample(i);
            // Every sample reports 7 viewers, which the last assertion reads back.
            stats.youtubeViewers = 7;
            collector.add(stats);
            if (i == 9) {
                // The tenth sample sends a batch; BackFragment's next sample comes a second later.
                first = nextPost("http://youtube.com/watch?v=broadcast-1");
            }
        }
        collector.stop();
        JsonObject rest = nextPost("http://youtube.com/watch?v=broadcast-1");
        assertNotNull(first);
        assertNotNull(rest);
        assertEquals("http://youtube.com/watch?v=broadcast-1", first.get("yt-video-id").getAsString());
        assertEquals(10, first.getAsJsonArray("statistics").size());
        JsonArray last = rest.getAsJsonArray("statistics");
        assertEquals(3, last.size());
        // Index 2 of the remainder is sample 12, hence bytes 12000.
        JsonObject sample = last.get(2).getAsJsonObject();
        assertEquals(12000, sample.get("bytes").getAsLong());
        assertEquals(7, sample.get("viewers").getAsInt());
        assertEquals(40, sample.get("rtt").getAsInt());
        assertEquals("Zixi", sample.get("protocol").getAsString());
    }
}
