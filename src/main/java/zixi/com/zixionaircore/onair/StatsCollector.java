/*
 * Queues ApplicationStatistics samples and sends them from a background thread as gzip-compressed
 * JSON, in HTTP POSTs of up to MAX_PUSH_COUNT samples each. add() enqueues and wakes the worker
 * through mThreadCond once the pending count reaches ten; stop() sets mDead, wakes the worker and
 * joins it. Each request body holds device and app identifiers, the optional video id and the
 * start time, plus a "statistics" array built by ApplicationStatistics.asJsonObject. stop() joins
 * the thread that start() created, so start() has to come first, and start() is ignored while a
 * thread exists.
 */
package zixi.com.zixionaircore.onair;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import zixi.com.zixionaircore.onair.settings.ApplicationSettings;

public class StatsCollector {

    private static final boolean USE_GZIP = true;
    /**
     * Default host and port; the onair.stats.host and onair.stats.port system properties override
     * them each time a request URL is built.
     */
    private static final String HOST = "stats.example";
    private static final short PORT = 80;
    private static final String RELATIVE = "android";
    /**
     * Both the batch size per POST and the pending count at which add() wakes the worker.
     */
    private static final int MAX_PUSH_COUNT = 10;
    private Thread mWorkThread;
    private static final String TAG = StatsCollector.class.getSimpleName().toString();
    /**
     * Queued samples not yet taken by the worker: add() increments it and the worker decrements it
     * for each sample it polls.
     */
    private int mPushCount;
    private String video_id;
    private Gson mGson;
    /**
     * Wall-clock milliseconds at the moment start() ran, sent as bxStartTs in every batch.
     */
    private long mStartTs;
    /**
     * Loop exit flag: start() clears it and stop() sets it.
     */
    private boolean mDead;
    private final boolean mIsYoutube;

    private final Runnable mWorkRunnable = new Runnable() {

        @Override
        public void run() {

            Log.e(TAG, "Starting backthread");

            HttpParams params = new BasicHttpParams();
            // Two-second connect and read timeouts bound how long one send can hold up the loop,
            // and with it stop()'s join. The one client serves all batches and is shut down after
            // the loop.
            HttpConnectionParams.setConnectionTimeout(params, 2000);
            HttpConnectionParams.setSoTimeout(params, 2000);
            DefaultHttpClient client = new DefaultHttpClient(params);
            boolean error = false;

            // The worker sleeps until add() signals a full batch or stop() signals exit. A wake
            // from stop() still sends one more batch before mDead is checked again. mDead is
            // checked again under the lock, so a stop() just before the wait is not missed.
            while (!mDead) {
                synchronized (mThreadCond) {
                    try {
                        if (!mDead)
                            mThreadCond.wait();
                    } catch (InterruptedException e) {
                    }
                }

                if (error) {
                    Log.e(TAG, "Failed to connect, dropping some stats");
                    for (int i = 0; i < MAX_PUSH_COUNT; i++) {
                        mStats.poll();
                        mPushCount--;
                    }
                    continue;
                }

                boolean got = false;
                StringBuilder sb = new StringBuilder();
                JsonObject jsonObject = new JsonObject();
                JsonArray jsonArray = new JsonArray();

                // Header fields: the device name, an id made of the build fingerprint and serial,
                // and the core version, which gets an "OnAir " prefix unless the collector was
                // constructed for YouTube.
                jsonObject.addProperty("model", Build.DEVICE);
                jsonObject.addProperty("id", Build.FINGERPRINT + "-" + Build.SERIAL);
                if (mIsYoutube) {
                    jsonObject.addProperty("app-version", ApplicationSettings.ZIXI_CORE_VERSION);
                } else {
                    jsonObject.addProperty("app-version", "OnAir " + ApplicationSettings.ZIXI_CORE_VERSION);
                }
                // A video id is sent only when start(String) was given one; start() passes null.
                if (video_id != null)
                    jsonObject.addProperty("yt-video-id", video_id);

                jsonObject.addProperty("bxStartTs",mStartTs);

                sb.append(jsonObject.toString());

                // Takes up to ten samples. Example: with 13 queued when the worker wakes, it sends
                // 10, leaving 3 queued and mPushCount at 3; the next wake comes once add() brings
                // the count back to 10. If the queue is empty, as after a wake from stop() with
                // nothing pending, got stays false and no request is made.
                for (int i = 0; i < MAX_PUSH_COUNT; i++) {
                    ApplicationStatistics applicationStatistics = mStats.poll();
                    if (applicationStatistics == null) break;

                    jsonArray.add(applicationStatistics.asJsonObject());

                    got = true;
                    mPushCount--;
                }

                if (got) {
                    jsonObject.add("statistics",jsonArray);
                    HttpPost post;
                    try {
                        post = new HttpPost(new URI("http://" + System.getProperty("onair.stats.host", HOST) + ":" + System.getProperty("onair.stats.port", "" + PORT) + "/" + RELATIVE));
                        if (USE_GZIP) {
                            post.setHeader(new BasicHeader("Content-Encoding", "gzip"));
                            // Compresses the body using the platform default charset; the
                            // uncompressed length only sizes the buffer at first. Closing the gzip
                            // stream writes its trailer, so toByteArray must come after close.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(jsonObject.toString().length());
                            GZIPOutputStream gos = new GZIPOutputStream(baos);
                            gos.write(jsonObject.toString().getBytes());
                            gos.close();
                            baos.close();
                            post.setEntity(new ByteArrayEntity(baos.toByteArray()));
                        }
                        post.setHeader(new BasicHeader("Content-Type", "application/json"));

                        // Samples were already removed from the queue, so a request that fails
                        // with an I/O or protocol error loses that batch once its stack trace is
                        // printed.
                        HttpResponse resp = client.execute(post);
                        Log.e(TAG,"<- " + resp.getStatusLine().getStatusCode());
                        // Only the first whitespace-separated token of the response body is read,
                        // for the log; a reply without a body logs nothing.
                        if (resp.getEntity() != null) {
                            Scanner s = new Scanner(resp.getEntity().getContent());
                            if (s.hasNext())
                                Log.e(TAG, s.next());
                        }
                    } catch (URISyntaxException e) {
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after the loop sees mDead set by stop().
            client.getConnectionManager().shutdown();
            Log.e(TAG, "Backthread -> Done");
        }
    };
    private Object mThreadCond = new Object();
    private ConcurrentLinkedQueue<ApplicationStatistics> mStats = new ConcurrentLinkedQueue<ApplicationStatistics>();

    public StatsCollector(boolean isYoutube) {

        mIsYoutube = isYoutube;
    }

    public void start() {
        start(null);
    }

    public void start(String video_id) {
        // No-op while a worker thread exists. The video id, the start time and the cleared mDead
        // are written before Thread.start(), so the worker sees them.
        if (mWorkThread == null) {
            this.video_id = video_id;
            mStartTs = System.currentTimeMillis();
            mWorkThread = new Thread(mWorkRunnable);
            mDead = false;
            mWorkThread.start();
        }
    }

    public void stop() {
        // mDead is set before the notify, so the worker either sees it before waiting or is woken
        // from the wait. join then blocks the caller until the final batch, if any, is sent or
        // times out, and clearing mWorkThread lets start() run again.
        mDead = true;
        synchronized (mThreadCond) {
            mThreadCond.notify();
        }
        try {
            mWorkThread.join();
        } catch (InterruptedException e) {
        }
        mWorkThread = null;
    }

    public void add(ApplicationStatistics stats) {
        // The concurrent queue lets add() be called from any thread; notify must hold
        // mThreadCond's monitor, hence the synchronized block.
        mStats.add(stats);
        mPushCount++;
        // While the count stays at ten or more, every add() notifies again, so a wake missed while
        // the worker is busy sending is repeated by the next add.
        if (mPushCount >= MAX_PUSH_COUNT) {
            synchronized (mThreadCond) {
                mThreadCond.notify();
            }
        }
    }

    /**
     * One sample of transfer statistics. A -1 in a numeric field marks it absent, and asJsonObject
     * leaves such fields out.
     */
    public static  class ApplicationStatistics {

        public long bytes;
        public long reqVideoBitrate;
        public long unrecovered;

        public int congested;

        public long dropped;

        public long overflow;

        public int jitter;

        public int rtt;

        public int avilable_bitrate;

        public int ecc_requests;

        public int ecc_arq_packets;

        public int net_packets;

        public long frames_raw;

        public long frames_encoded;

        public int connectionNum;
        public String protocol;
        public String dest_ip;

        public int youtubeViewers;

        /**
         * Full network sample: congested becomes 1 or 0, and youtubeViewers is -1, so "viewers" is
         * never emitted for it.
         */
        public ApplicationStatistics(
                long bytes,
                int reqVideoBitrate,
                long unrecovered,
                boolean congested,
                long dropped,
                long overflow,
                int jitter,
                int rtt,
                int avilable_bitrate,
                int connectionNum,
                String protocol,
                String dest_ip,
                int net_packets,
                int ecc_arq_packets,
                int ecc_requests,
                long frames_raw,
                long frames_encoded
        ) {
            this.bytes = bytes;
            this.reqVideoBitrate = reqVideoBitrate;
            this.unrecovered = unrecovered;
            this.congested = congested ? 1 : 0;
            this.dropped = dropped;
            this.jitter = jitter;
            this.rtt = rtt;
            this.overflow = overflow;
            this.avilable_bitrate = avilable_bitrate;
            this.connectionNum = connectionNum;
            this.protocol = protocol;
            this.dest_ip = dest_ip;
            this.net_packets = net_packets;
            this.ecc_arq_packets = ecc_arq_packets;
            this.ecc_requests = ecc_requests;
            this.frames_raw = frames_raw;
            this.frames_encoded = frames_encoded;
            this.youtubeViewers = -1;

        }

        /**
         * Sample without network details: every link metric is set to -1, so its JSON carries only
         * bytes, vrate, lost, viewers, the frame counts, destIp, protocol and connectionNum.
         */
        public ApplicationStatistics(
                long bytes,
                int reqVideoBitrate,
                long unrecovered,
                int youtubeViewers,
                int connectionNum,
                String protocol,
                String destIp,
                long frames_encoded,
                long frames_raw) {
            this.bytes = bytes;
            this.youtubeViewers = youtubeViewers;
            this.reqVideoBitrate = reqVideoBitrate;
            this.unrecovered = unrecovered;
            this.connectionNum = connectionNum;
            this.protocol = protocol;
            this.dest_ip = destIp;
            this.frames_encoded = frames_encoded;
            this.frames_raw = frames_raw;
            this.congested = -1;
            this.dropped = -1;
            this.jitter = -1;
            this.rtt = -1;
            this.overflow = -1;
            this.avilable_bitrate = -1;
            this.ecc_requests = -1;
            this.ecc_arq_packets = -1;
            this.net_packets = -1;
        }

        public String toJson() {
            return asJsonObject().toString();
        }
        public JsonElement asJsonObject() {
            // Example: a sample from the second constructor with youtubeViewers 5 yields the keys
            // bytes, vrate, lost, viewers, rawFrames, encodedFrames, destIp, protocol and
            // connectionNum. A real measurement of -1 is dropped just like an absent one.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("bytes",bytes);
            jsonObject.addProperty("vrate",reqVideoBitrate);
            jsonObject.addProperty("lost", unrecovered);
            if (youtubeViewers != -1)
                jsonObject.addProperty("viewers", youtubeViewers);

            if (congested != -1)
                jsonObject.addProperty("congested",congested);

            if (dropped != -1)
                jsonObject.addProperty("dropped",dropped);

            if (jitter != -1)
                jsonObject.addProperty("jitter",jitter);

            if (rtt != -1)
                jsonObject.addProperty("rtt",rtt);

            if (overflow != -1)
                jsonObject.addProperty("overflow",overflow);


            if (avilable_bitrate != -1)
                jsonObject.addProperty("availableBitrate",avilable_bitrate);

            if (ecc_requests != -1)
                jsonObject.addProperty("eccRequests",ecc_requests);

            if (ecc_arq_packets != -1)
                jsonObject.addProperty("eccArqPackets",ecc_arq_packets);

            if (net_packets != -1)
                jsonObject.addProperty("netPackets",net_packets);

            jsonObject.addProperty("rawFrames",frames_raw);
            jsonObject.addProperty("encodedFrames",frames_encoded);
            jsonObject.addProperty("destIp",dest_ip);
            jsonObject.addProperty("protocol",protocol);
            jsonObject.addProperty("connectionNum",connectionNum);
            return jsonObject;
        }
    }
}
