/*
 * Runs the app end to end on Robolectric against the ingest and stats servers in StandIns and
 * checks broadcasting from the live screen. Each test launches through AppHarness with encoders,
 * saved settings and a preview, signs in a fresh account, and usually goes live on a new event. A
 * text watcher records every connectivity status, so waits can look for Connecting, Connected or
 * Disconnected. The ingest's per-stream counters (connections, audio frames, bytes) show what
 * actually arrived, and the @After close keeps one test's app from polling into the next.
 */
package zixi.com.youtubeonair;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import zixi.com.stubs.IngestServer;
import zixi.com.stubs.StandIns;
import zixi.com.zixionaircore.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zixi.com.youtubeonair.AppHarness.waitFor;

/** Broadcasting from the live screen: shutter, statistics, reconnects, background, screen on. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobsTest {
    private static int sAccounts;

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /** Every text the connectivity line showed, in order. */
    private final List<String> mStatuses = new ArrayList<>();
    /**
     * Watch URL of the created event; the statistics test matches its video id against posted
     * batches.
     */
    private String mWatchUrl;

    /** Leaves no live screen polling into the next test. */
    @After
    public void closeApp() throws InterruptedException {
        // Null when a test failed before launching.
        if (mController != null)
            AppHarness.close(mController);
    }

    /** Launches in a protocol mode (0 Youtube, 1 Rtmp_Youtube) with its preview up, signed in as a new account. */
    private void launchSignedIn(int protocol) throws Exception {
        // Encoders and saved settings are put in place before launch, which starts the app with
        // them.
        AppHarness.prepare();
        AppHarness.addEncoders();
        AppHarness.saveSettings(protocol);
        mController = AppHarness.launch();
        mActivity = mController.get();
        // The watcher is added before preview and sign-in so no status change is missed.
        text(R.id.live_status_connectivity_text).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { mStatuses.add(s.toString()); }
        });
        AppHarness.showPreview(mActivity);
        // A fresh account has no upcoming events, which createEvent needs to get the new event
        // dialog.
        AppHarness.signIn(mActivity, "caster" + (++sAccounts) + "@example.com");
    }

    /** Goes live on a new event; returns the stream's name at the ingest once its audio arrives. */
    private String goLive(int protocol) throws Exception {
        launchSignedIn(protocol);
        // Stream names already at the ingest, so this test's new stream can be told apart.
        Set<String> before = StandIns.ingest.streams();
        mWatchUrl = AppHarness.createEvent(mActivity, "Show");
        waitFor("Connected", () -> mStatuses.contains("Connected"));
        // Connecting must not first appear after the first Connected.
        assertTrue(mStatuses.toString(), mStatuses.indexOf("Connecting") < mStatuses.indexOf("Connected"));
        Set<String> streams = StandIns.ingest.streams();
        // Names seen are gathered into this set on each poll, minus the old ones; done once
        // exactly one new stream exists with more than ten audio frames.
        waitFor("audio at the ingest", () -> {
            streams.addAll(StandIns.ingest.streams());
            streams.removeAll(before);
            return streams.size() == 1 && StandIns.ingest.audioFrames(streams.iterator().next()) > 10;
        });
        return streams.iterator().next();
    }

    private TextView text(int id) {
        return (TextView) mActivity.findViewById(id);
    }

    private int shutterImage() {
        // Resource id the shutter's drawable was created from, telling shutter_on from
        // shutter_off.
        return shadowOf(((ImageView) mActivity.findViewById(R.id.live_toggle_connection)).getDrawable()).getCreatedFromResId();
    }

    private boolean screenKeptOn() {
        // The keep-screen-on flag marks a recording in progress, the same test AppHarness.close
        // waits on.
        return (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** For a second no new connection and audio arriving. */
    private boolean steady(String stream) {
        // Steady means the connection count is unchanged over one second and audio grew by more
        // than ten frames, e.g. 500 frames before needs over 510 after.
        long connections = StandIns.ingest.connections(stream), audio = StandIns.ingest.audioFrames(stream);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Interrupted counts as not steady, so waitFor keeps polling.
            return false;
        }
        return connections == StandIns.ingest.connections(stream) && StandIns.ingest.audioFrames(stream) > audio + 10;
    }

    /** Disconnected, recording ended, and the ingest gets nothing more. */
    private void assertStopped(String stream) throws Exception {
        // Statuses were cleared before stopping, so this Disconnected belongs to the stop.
        waitFor("recording ended", () -> mStatuses.contains("Disconnected") && !screenKeptOn());
        long audio = StandIns.ingest.audioFrames(stream);
        // No audio growth over 300 ms shows the sender has stopped.
        Thread.sleep(300);
        assertEquals(audio, StandIns.ingest.audioFrames(stream));
    }

    private void shutterOff(String stream) throws Exception {
        // Cleared so assertStopped sees only statuses from this stop.
        mStatuses.clear();
        mActivity.findViewById(R.id.live_toggle_connection).performClick();
        assertStopped(stream);
        assertEquals(R.drawable.shutter_on_button, shutterImage());
    }

    // Youtube mode
    @Test
    public void shutterBroadcastsToIngestAndKeepsScreenOn() throws Exception {
        String stream = goLive(0);
        assertEquals(R.drawable.shutter_off_button, shutterImage());
        assertTrue(screenKeptOn());
        shutterOff(stream);
        // A single connection over the whole session: no reconnect happened.
        assertEquals(1, StandIns.ingest.connections(stream));
        // ExitTrap counts System.exit calls; the app made none.
        assertEquals(0, ExitTrap.exits);
    }

    // An unreachable ingest
    @Test
    public void unreachableIngestToastsFailure() throws Exception {
        launchSignedIn(0);
        // Closing the ingest makes connecting fail; the finally block opens a new one on the same
        // host and port for later tests.
        StandIns.ingest.close();
        try {
            AppHarness.createEvent(mActivity, "Show");
            waitFor("failure toast", () -> "Failed to connect Network errors".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Disconnected", text(R.id.live_status_connectivity_text).getText().toString());
            assertEquals(R.drawable.shutter_on_button, shutterImage());
        } finally {
            StandIns.ingest = new IngestServer(System.getProperty("onair.youtube.host"), 2088);
        }
    }

    // Rtmp_Youtube mode
    @Test
    public void rtmpBroadcastReconnectsAfterSendFailure() throws Exception {
        String stream = goLive(1);
        // Dropping connections makes sending fail; the same stream name must then get a second
        // connection.
        StandIns.ingest.dropConnections();
        waitFor("reconnect", () -> StandIns.ingest.connections(stream) == 2);
        long audio = StandIns.ingest.audioFrames(stream);
        // Audio must keep rising after the reconnect, by more than ten frames.
        waitFor("audio after reconnect", () -> StandIns.ingest.audioFrames(stream) > audio + 10);
        shutterOff(stream);
        assertEquals(0, ExitTrap.exits);
    }

    @Test
    public void streamStopsInBackgroundAndResumesInFront() throws Exception {
        String stream = goLive(0);
        mStatuses.clear();
        // Going to the background must stop the stream; restart must bring it back.
        mController.pause().stop();
        assertStopped(stream);
        mController.restart();
        // Two connections: the first session plus the one made on restart.
        waitFor("resumed on start", () -> StandIns.ingest.connections(stream) == 2 && steady(stream));
        // Resuming also applies the settings saved meanwhile, which may restart the stream once more.
        mController.resume();
        // Only steadiness is checked here, since resuming may have reconnected again.
        waitFor("streaming in front", () -> steady(stream));
        assertTrue(mStatuses.toString(), mStatuses.contains("Connected"));
        shutterOff(stream);
        assertEquals(0, ExitTrap.exits);
    }

    @Test
    public void statisticsShowAndUploadWhileConnected() throws Exception {
        String stream = goLive(0);
        // The up timer leaves 00:00:00 once the stream counts as up.
        waitFor("up time", () -> !"00:00:00".contentEquals(text(R.id.live_status_up_timer).getText()));
        long bytes = StandIns.ingest.bytes(stream), t0 = System.currentTimeMillis();
        Thread.sleep(2000);
        // Bytes times 8 over milliseconds gives kbps: 250000 bytes in 2000 ms is 1000 kbps.
        long ingestKbps = (StandIns.ingest.bytes(stream) - bytes) * 8 / (System.currentTimeMillis() - t0);
        AppHarness.idle();
        String kbps = text(R.id.live_status_bitrate).getText().toString();
        assertTrue(kbps, kbps.matches("[0-9]+ kbps"));
        long shown = Long.parseLong(kbps.split(" ")[0]);
        // The shown bitrate must be within a factor of two of what the ingest measured.
        assertTrue(shown + " vs " + ingestKbps, shown > ingestKbps / 2 && shown < ingestKbps * 2);
        assertEquals("0.00 fps", text(R.id.live_status_fps).getText().toString()); // no video frames on this host
        assertTrue(text(R.id.live_status_up_timer).getText().toString().matches("00:0[0-9]:[0-5][0-9]"));
        assertEquals("Quality: 100%", text(R.id.live_status_connectivity_text).getText().toString());
        assertEquals("[640x480]", text(R.id.live_status_stream_resolution).getText().toString());

        // A batch of ten samples a second for this event, as StatsCollector posts it.
        String event = mWatchUrl.substring(mWatchUrl.indexOf("?v="));
        JsonObject post;
        // Posts for other video ids are skipped; a null post ends the loop and fails the check
        // below.
        do {
            post = StandIns.stats.nextPost(15000);
        } while (post != null && !post.get("yt-video-id").getAsString().endsWith(event));
        assertNotNull(post);
        JsonArray samples = post.getAsJsonArray("statistics");
        assertEquals(10, samples.size());
        assertEquals("Zixi", samples.get(9).getAsJsonObject().get("protocol").getAsString());
        // The byte counter must grow between the batch's first and last sample.
        assertTrue(samples.get(9).getAsJsonObject().get("bytes").getAsLong() > samples.get(0).getAsJsonObject().get("bytes").getAsLong());
        shutterOff(stream);
    }
}
