// Stands in for the statistics endpoint StatsCollector posts to: POST /android, gzipped JSON.
package zixi.com.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class StatsServer {
    private final HttpServer mServer;
    private final BlockingQueue<JsonObject> mPosts = new LinkedBlockingQueue<>();

    /**
     * Port 0 picks a free port.
     */
    public StatsServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/android", ex -> {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            mPosts.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            // Exactly "OK" with its length: the collector reads one token, and only a body read to
            // its end frees the client's single connection for the next post.
            byte[] ok = "OK".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The next post that arrived, in order, or null after the timeout.
     */
    public JsonObject nextPost(long timeoutMs) throws InterruptedException {
        return mPosts.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
