// Stands in for the YouTube Data API v3 (live broadcasts and live streams under /youtube/v3/) and
// the live_stats viewer count, kept in memory per channel owner.
package zixi.com.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class YouTubeServer {
    /**
     * The sign-in stand-in's tokens read "stub-<n>-<account name>"; the account owns the channel.
     */
    private static final String TOKEN_PREFIX = "Bearer stub-";
    private static final String API = "/youtube/v3/";
    /**
     * Transitions allowed as "from>to"; asking for the current state is redundant.
     */
    private static final List<String> TRANSITIONS = Arrays.asList("ready>testing", "testing>live", "live>complete");

    private static class ApiError extends Exception {
        final int mCode;
        final String mReason;

        ApiError(int code, String reason, String message) {
            super(message);
            mCode = code;
            mReason = reason;
        }
    }

    private final HttpServer mServer;
    private final String mIngest;
    private final Map<String, JsonObject> mBroadcasts = new LinkedHashMap<>();
    private final Map<String, JsonObject> mStreams = new LinkedHashMap<>();
    private final Set<String> mNotEnabled = new HashSet<>();
    private final Random mRandom = new Random();
    private int mNextId;
    private volatile int mViewers;

    /**
     * New streams get the ingestion address "rtmp://" + ingestHostPort. Port 0 picks a free port.
     */
    public YouTubeServer(int port, String ingestHostPort) throws IOException {
        mIngest = ingestHostPort;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(API, ex -> {
            try {
                String body = api(ex);
                send(ex, body == null ? 204 : 200, body);
            } catch (ApiError e) {
                JsonObject item = new JsonObject();
                item.addProperty("domain", "youtube.api");
                item.addProperty("reason", e.mReason);
                item.addProperty("message", e.getMessage());
                JsonArray errors = new JsonArray();
                errors.add(item);
                JsonObject error = new JsonObject();
                error.add("errors", errors);
                error.addProperty("code", e.mCode);
                error.addProperty("message", e.getMessage());
                JsonObject body = new JsonObject();
                body.add("error", error);
                send(ex, e.mCode, body.toString());
            }
        });
        mServer.createContext("/live_stats", ex -> {
            boolean known;
            synchronized (this) {
                known = mBroadcasts.containsKey(query(ex).get("v"));
            }
            send(ex, known ? 200 : 404, known ? String.valueOf(mViewers) : null);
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
     * The live_stats count for every known broadcast.
     */
    public void setViewers(int viewers) {
        mViewers = viewers;
    }

    /**
     * The account's stream inserts are refused from now on.
     */
    public synchronized void disableLiveStreaming(String account) {
        mNotEnabled.add(account);
    }

    /**
     * Answers one API request with the JSON body, or null for 204.
     */
    private synchronized String api(HttpExchange ex) throws ApiError, IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int dash = auth == null || !auth.startsWith(TOKEN_PREFIX) ? -1 : auth.indexOf('-', TOKEN_PREFIX.length());
        if (dash < 0) {
            throw new ApiError(401, "authError", "Invalid Credentials");
        }
        String owner = auth.substring(dash + 1);
        Map<String, String> q = query(ex);
        String part = q.get("part");
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(API.length());
        if (part == null && !call.startsWith("DELETE")) {
            throw new ApiError(400, "required", "Required parameter: part");
        }
        switch (call) {
            case "GET liveBroadcasts":
                return list(mBroadcasts, "youtube#liveBroadcastListResponse", owner, q);
            case "GET liveStreams":
                return list(mStreams, "youtube#liveStreamListResponse", owner, q);
            case "POST liveBroadcasts": {
                JsonObject b = insert(body(ex), "youtube#liveBroadcast", owner, mBroadcasts);
                child(b, "contentDetails");
                setLifeCycle(b, "created");
                return parts(b, part).toString();
            }
            case "POST liveStreams": {
                if (mNotEnabled.contains(owner)) {
                    throw new ApiError(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
                }
                JsonObject s = insert(body(ex), "youtube#liveStream", owner, mStreams);
                JsonObject info = new JsonObject();
                info.addProperty("ingestionAddress", "rtmp://" + mIngest);
                info.addProperty("streamName", String.format("%04x-%04x-%04x-%04x", mRandom.nextInt(0x10000),
                        mRandom.nextInt(0x10000), mRandom.nextInt(0x10000), mRandom.nextInt(0x10000)));
                child(s, "cdn").add("ingestionInfo", info);
                return parts(s, part).toString();
            }
            case "PUT liveStreams": {
                JsonObject in = body(ex);
                JsonElement id = in.get("id");
                JsonObject s = own(mStreams, id == null ? null : id.getAsString(), owner, "liveStreamNotFound");
                // The listed parts are replaced; ingestion info and owner are read-only.
                JsonElement info = child(s, "cdn").get("ingestionInfo");
                for (String p : part.split(",")) {
                    if (in.has(p)) {
                        s.add(p, in.get(p));
                    }
                }
                child(s, "cdn").add("ingestionInfo", info);
                child(s, "snippet").addProperty("channelId", owner);
                return parts(s, part).toString();
            }
            case "POST liveBroadcasts/bind": {
                JsonObject b = own(mBroadcasts, q.get("id"), owner, "liveBroadcastNotFound");
                own(mStreams, q.get("streamId"), owner, "liveStreamNotFound");
                child(b, "contentDetails").addProperty("boundStreamId", q.get("streamId"));
                if (lifeCycle(b).equals("created")) {
                    setLifeCycle(b, "ready");
                }
                return parts(b, part).toString();
            }
            case "POST liveBroadcasts/transition": {
                JsonObject b = own(mBroadcasts, q.get("id"), owner, "liveBroadcastNotFound");
                String to = q.get("broadcastStatus");
                if (lifeCycle(b).equals(to)) {
                    throw new ApiError(403, "redundantTransition", "Redundant transition");
                }
                if (!TRANSITIONS.contains(lifeCycle(b) + ">" + to)) {
                    throw new ApiError(403, "invalidTransition", "Invalid transition");
                }
                setLifeCycle(b, to);
                return parts(b, part).toString();
            }
            case "DELETE liveBroadcasts":
                own(mBroadcasts, q.get("id"), owner, "liveBroadcastNotFound");
                mBroadcasts.remove(q.get("id"));
                return null;
        }
        throw new ApiError(404, "notFound", "Not Found");
    }

    /**
     * The owner's resources, narrowed by id (comma list) and broadcastStatus, at most maxResults
     * (5 unless given).
     */
    private String list(Map<String, JsonObject> all, String kind, String owner, Map<String, String> q) {
        List<String> ids = q.containsKey("id") ? Arrays.asList(q.get("id").split(",")) : null;
        String status = q.get("broadcastStatus");
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
        JsonArray items = new JsonArray();
        for (JsonObject r : all.values()) {
            if (items.size() < max && owner.equals(child(r, "snippet").get("channelId").getAsString())
                    && (ids == null || ids.contains(r.get("id").getAsString()))
                    && (status == null || status.equals("all") || status.equals(statusOf(lifeCycle(r))))) {
                items.add(parts(r, q.get("part")));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("kind", kind);
        out.add("items", items);
        return out.toString();
    }

    private static String statusOf(String lifeCycle) {
        return lifeCycle.equals("live") ? "active" : lifeCycle.equals("complete") ? "completed" : "upcoming";
    }

    private JsonObject insert(JsonObject r, String kind, String owner, Map<String, JsonObject> all) {
        String id = (kind.endsWith("Stream") ? "stream-" : "broadcast-") + (++mNextId);
        r.addProperty("kind", kind);
        r.addProperty("id", id);
        child(r, "snippet").addProperty("channelId", owner);
        all.put(id, r);
        return r;
    }

    private static JsonObject own(Map<String, JsonObject> all, String id, String owner, String reason) throws ApiError {
        JsonObject r = all.get(id);
        if (r == null || !owner.equals(child(r, "snippet").get("channelId").getAsString())) {
            throw new ApiError(404, reason, "Not found: " + id);
        }
        return r;
    }

    private static String lifeCycle(JsonObject b) {
        return child(b, "status").get("lifeCycleStatus").getAsString();
    }

    private static void setLifeCycle(JsonObject b, String lifeCycle) {
        child(b, "status").addProperty("lifeCycleStatus", lifeCycle);
        child(b, "status").addProperty("recordingStatus",
                lifeCycle.equals("live") ? "recording" : lifeCycle.equals("complete") ? "recorded" : "notRecording");
    }

    /**
     * kind, id and the requested parts of a resource.
     */
    private static JsonObject parts(JsonObject r, String part) {
        JsonObject out = new JsonObject();
        out.add("kind", r.get("kind"));
        out.add("id", r.get("id"));
        for (String p : part.split(",")) {
            if (r.has(p)) {
                out.add(p, r.get(p));
            }
        }
        return out;
    }

    private static JsonObject child(JsonObject o, String name) {
        if (!o.has(name)) {
            o.add(name, new JsonObject());
        }
        return o.getAsJsonObject(name);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body != null && body.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
