package zixi.com.youtubeonair;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.youtube.model.LiveBroadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import zixi.com.stubs.StandIns;
import zixi.com.stubs.YouTubeServer;
import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.fragments.LiveFragment;
import zixi.com.zixionaircore.onair.fragments.WaitingForYoutubeFragment;
import zixi.com.zixionaircore.onair.fragments.YoutubeEventsSelectorFragment;
import zixi.com.zixionaircore.onair.fragments.YoutubeSettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static zixi.com.youtubeonair.AppHarness.waitFor;

/** The YouTube jobs from the live screen, against the YouTube stand-in; one account each. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeJobsTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        AppHarness.prepare();
        AppHarness.addEncoders();
        AppHarness.saveSettings(0);
        mController = AppHarness.launch();
        mActivity = mController.get();
        // The preview up and the camera's resolution known, which the shutter needs.
        AppHarness.showPreview(mActivity);
        waitFor("camera", () -> !text(R.id.live_status_stream_resolution).isEmpty());
    }

    @After
    public void tearDown() throws InterruptedException {
        AppHarness.close(mController);
        assertEquals(0, ExitTrap.exits);
    }

    /** An account the device does not hold is refused, so the shutter asks again; a Google account signs in. */
    @Test
    public void signsInWithAGoogleAccountOnly() throws Exception {
        assertEquals("No YouTube account", text(R.id.live_user_signed_in));
        ShadowActivity shadow = shadowOf(mActivity);
        waitFor("account picker", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.AUTH_USER_REQUEST_CODE, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "stranger@example.com"));

        click(R.id.live_toggle_connection);
        AppHarness.signIn(mActivity, "ann@example.com");
        waitFor("signed in", () -> "Signed in as ann@example.com".equals(text(R.id.live_user_signed_in)));
    }

    /** The shutter with no event lists the account's upcoming events; picking one moves on to share it. */
    @Test
    public void picksAnExistingEvent() throws Exception {
        String id = AppHarness.seedEvent("bob@example.com", "Garden tour", "480p");
        AppHarness.signIn(mActivity, "bob@example.com");
        click(R.id.live_toggle_connection);
        waitFor("event list", () -> list() != null && list().getCount() == 1);
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("Garden tour", text(row, R.id.item_yt_event_name));
        assertEquals("480p", text(row, R.id.item_yt_event_quality));

        shadowOf(list()).performItemClick(0);
        assertEquals("http://www.youtube.com/watch?v=" + id, sharedText(share()));
        assertNull(fragment(YoutubeEventsSelectorFragment.class));
    }

    /** For an event whose stream has no format: the stream is set to the camera's height and the picked broadcast kept. */
    @Test
    public void picksAnEventWithoutAFormat() throws Exception {
        String id = AppHarness.seedEvent("jo@example.com", "Studio session", null);
        AppHarness.signIn(mActivity, "jo@example.com");
        click(R.id.live_toggle_connection);
        waitFor("event list", () -> list() != null && list().getCount() == 1);
        shadowOf(list()).performItemClick(0);
        assertEquals("http://www.youtube.com/watch?v=" + id, sharedText(share()));
        assertEquals(1, AppHarness.youtube("jo@example.com").liveBroadcasts().list("id").setBroadcastStatus("all").execute().getItems().size());
        String stream = event("jo@example.com", "Studio session").getContentDetails().getBoundStreamId();
        assertEquals(mActivity.onRequestCameraResolution().height + "p", AppHarness.youtube("jo@example.com").liveStreams().list("cdn")
                .setId(stream).execute().getItems().get(0).getCdn().getFormat());
    }

    /**
     * "New", an empty name refused, then name and Public; Create shows the steps, a step
     * YouTube fails is retried, and the event ends up bound on YouTube.
     */
    @Test
    public void createsAnEvent() throws Exception {
        AppHarness.seedEvent("cy@example.com", "Old show", "480p");
        AppHarness.signIn(mActivity, "cy@example.com");
        View dialog = newEventDialog();
        click(dialog, R.id.ytsettings_save);
        assertEquals("Event name must contain between 1 and 100 chars", ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment(YoutubeSettingsFragment.class));

        ((EditText) dialog.findViewById(R.id.ytsettings_event_name)).setText("Morning show");
        click(dialog, R.id.yt_settings_event_public);
        // YouTube is out for a moment: the first step fails and is retried 5 s later.
        int port = StandIns.youtube.getPort();
        StandIns.youtube.stop();
        View waiting;
        try {
            click(dialog, R.id.ytsettings_save);
            waitFor("failed step", () -> waiting() != null && "Failed to generate live stream".equals(text(waiting(), R.id.waiting_youtube_ex)));
            waiting = waiting();
            assertEquals("Step 1 of 7 Creating YouTube event", text(waiting, R.id.waiting_youtube_message));
        } finally {
            StandIns.youtube = new YouTubeServer(port, System.getProperty("onair.youtube.host") + ":" + StandIns.ingest.port());
        }

        share();
        assertEquals("Step 5 of 7 Event is up", text(waiting, R.id.waiting_youtube_message));
        assertEquals("", text(waiting, R.id.waiting_youtube_ex));
        LiveBroadcast event = event("cy@example.com", "Morning show");
        assertEquals("public", event.getStatus().getPrivacyStatus());
        assertEquals("ready", event.getStatus().getLifeCycleStatus());
        assertNotNull(event.getContentDetails().getBoundStreamId());
    }

    /** YouTube refusing the account shows the step, its message and the app's help; Back ends the wait. */
    @Test
    public void waitsForYoutube() throws Exception {
        View waiting = refusedEvent("dan@example.com", "Night show");
        assertEquals("Step 1 of 7 Creating YouTube event", text(waiting, R.id.waiting_youtube_message));
        assertEquals(" The user is not enabled for live streaming.", text(waiting, R.id.waiting_youtube_ex));

        click(waiting, R.id.waiting_youtube_back);
        waitFor("wait over", () -> waiting() == null && "Disconnected".equals(text(R.id.live_status_connectivity_text)));
        assertNull(event("dan@example.com", "Night show"));
    }

    /**
     * Connected to a picked event, it goes testing then live on YouTube and the waiting dialog
     * closes (on the UI thread: closed from YouTube's thread, its pending show crashed). goLive
     * takes a new event there.
     */
    @Test
    public void goesLiveAfterConnecting() throws Exception {
        AppHarness.seedEvent("eve@example.com", "Choir rehearsal, week 3", "480p");
        AppHarness.signIn(mActivity, "eve@example.com");
        click(R.id.live_toggle_connection);
        waitFor("event list", () -> list() != null && list().getCount() == 1);
        shadowOf(list()).performItemClick(0);
        shadowOf(mActivity).receiveResult(share(), Activity.RESULT_CANCELED, null);
        waitFor("live", () -> "live".equals(event("eve@example.com", "Choir rehearsal, week 3").getStatus().getLifeCycleStatus()));
        waitFor("waiting dialog closed", () -> waiting() == null);
    }

    /** While live, the live screen shows the count live_stats gives. */
    @Test
    public void showsTheViewers() throws Exception {
        goLive("fay@example.com", "Quiz night");
        StandIns.youtube.setViewers(17);
        waitFor("viewers", () -> "Live event: Quiz night, 17 viewers".equals(text(R.id.live_youtube_stats)));
    }

    /** The YouTube button's delete dialog completes a live event and deletes one that never went live. */
    @Test
    public void endsEvents() throws Exception {
        goLive("gus@example.com", "Match day");
        click(R.id.live_toggle_connection);
        waitFor("stopped", () -> mActivity.findViewById(R.id.live_show_youtube_settings).isEnabled());
        deleteEvent("Match day");
        assertEquals("complete", event("gus@example.com", "Match day").getStatus().getLifeCycleStatus());

        View dialog = newEventDialog();
        ((EditText) dialog.findViewById(R.id.ytsettings_event_name)).setText("Rehearsal");
        click(dialog, R.id.ytsettings_save);
        share();
        click(waiting(), R.id.waiting_youtube_back);
        waitFor("wait over", () -> mActivity.findViewById(R.id.live_show_youtube_settings).isEnabled());
        deleteEvent("Rehearsal");
        assertNull(event("gus@example.com", "Rehearsal"));
    }

    /** A waiting dialog closed before its posted show runs, then asked for again, is shown once. */
    @Test
    public void showsTheWaitingDialogOnceAfterAQuickClose() throws Exception {
        LiveFragment live = fragment(LiveFragment.class);
        live.showWaitingDialog("Creating event");
        live.closeWaitingDialog();
        live.showWaitingDialog("Starting stream");
        AppHarness.idle();
        assertNotNull(waiting());
    }

    /** Deleting an event YouTube refused at step 1 clears it, and the shutter then goes on as with no event. */
    @Test
    public void endsAnEventThatNeverReachedYoutube() throws Exception {
        click(refusedEvent("ida@example.com", "Kwame's Market Tour"), R.id.waiting_youtube_back);
        waitFor("wait over", () -> mActivity.findViewById(R.id.live_show_youtube_settings).isEnabled());
        deleteEvent("Kwame's Market Tour");

        // The first tap after YouTube's refusal only resets the status (the app's user-monkey flag).
        click(R.id.live_toggle_connection);
        click(R.id.live_toggle_connection);
        waitFor("event list", () -> list() != null);
        assertNotEquals("Waiting for youtube to close event", ShadowToast.getTextOfLatestToast());
        click(fragment(YoutubeEventsSelectorFragment.class).getView(), R.id.youtube_events_back);
        waitFor("selector closed", () -> list() == null);
    }

    /** After binding, the share chooser carries the watch URL and Back from it connects; later the share icon opens it too. */
    @Test
    public void sharesTheWatchUrl() throws Exception {
        AppHarness.signIn(mActivity, "hal@example.com");
        String url = AppHarness.createEvent(mActivity, "Open day");
        LiveBroadcast event = event("hal@example.com", "Open day");
        assertEquals("http://www.youtube.com/watch?v=" + event.getId(), url);
        String stream = AppHarness.youtube("hal@example.com").liveStreams().list("cdn").setId(event.getContentDetails().getBoundStreamId())
                .execute().getItems().get(0).getCdn().getIngestionInfo().getStreamName();
        waitFor("connected", () -> StandIns.ingest.bytes(stream) > 0);
        waitFor("live", () -> "live".equals(event("hal@example.com", "Open day").getStatus().getLifeCycleStatus()));

        click(R.id.live_toggle_connection);
        waitFor("stopped", () -> mActivity.findViewById(R.id.live_share_youtube_url).isEnabled());
        click(R.id.live_share_youtube_url);
        assertEquals(url, sharedText(share()));
    }

    /** For a new event: signed in, created, Back from sharing it; YouTube has it live and "Stream is up" ends the waiting dialog. */
    private void goLive(String account, String name) throws Exception {
        AppHarness.signIn(mActivity, account);
        AppHarness.createEvent(mActivity, name);
        WaitingForYoutubeFragment waiting = fragment(WaitingForYoutubeFragment.class);
        TextView message = (TextView) waiting.getView().findViewById(R.id.waiting_youtube_message);
        waitFor("live", () -> "live".equals(event(account, name).getStatus().getLifeCycleStatus()) && !waiting.isAdded());
        assertEquals("Stream is up", message.getText().toString());
    }

    /** Shutter with no event: "New" once the selector lists the account's events (with none the app goes on by itself). */
    private View newEventDialog() throws InterruptedException {
        click(R.id.live_toggle_connection);
        waitFor("event list", () -> fragment(YoutubeSettingsFragment.class) != null || list() != null && list().getCount() > 0);
        if (fragment(YoutubeSettingsFragment.class) == null)
            click(fragment(YoutubeEventsSelectorFragment.class).getView(), R.id.youtube_events_new);
        AppHarness.idle();
        return fragment(YoutubeSettingsFragment.class).getView();
    }

    /**
     * For an account YouTube does not let stream live: a new event so named fails at step 1.
     * Returns the waiting dialog's view once it shows the refusal.
     */
    private View refusedEvent(String account, String name) throws Exception {
        AppHarness.seedEvent(account, "Old show", "480p");
        StandIns.youtube.disableLiveStreaming(account);
        AppHarness.signIn(mActivity, account);
        View dialog = newEventDialog();
        ((EditText) dialog.findViewById(R.id.ytsettings_event_name)).setText(name);
        AppHarness.idle();
        // YouTube answers once the waiting dialog is up, as over a network (the stand-in serves one
        // request at a time under its lock); the dialog drops texts sent before its view exists.
        synchronized (StandIns.youtube) {
            click(dialog, R.id.ytsettings_save);
            waitFor("waiting dialog", () -> waiting() != null);
        }
        View waiting = waiting();
        waitFor("not enabled", () -> waiting.findViewById(R.id.waiting_youtube_monkey).getVisibility() == View.VISIBLE);
        return waiting;
    }

    /** YouTube button, Yes in "Delete Event <name>?": the event leaves the live screen, share and YouTube buttons turn off. */
    private void deleteEvent(String name) throws InterruptedException {
        waitFor("event shown", () -> text(R.id.live_youtube_stats).startsWith("Live event: " + name + ","));
        click(R.id.live_show_youtube_settings);
        AppHarness.idle();
        View dialog = fragment(YoutubeSettingsFragment.class).getView();
        assertEquals("Delete Event " + name + "?", text(dialog, R.id.delete_event_caption));
        click(dialog, R.id.delete_event_yes);
        waitFor("no event", () -> "No event".equals(text(R.id.live_youtube_stats)));
        assertNull(fragment(YoutubeSettingsFragment.class));
        assertFalse(mActivity.findViewById(R.id.live_share_youtube_url).isEnabled());
        assertFalse(mActivity.findViewById(R.id.live_show_youtube_settings).isEnabled());
    }

    /** Waits for the share chooser (request code 2). */
    private Intent share() throws InterruptedException {
        ShadowActivity shadow = shadowOf(mActivity);
        waitFor("share chooser", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        return chooser.intent;
    }

    private static String sharedText(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The app's dialog of that type while it is added (they share one tag). */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : mActivity.getFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded())
                return type.cast(f);
        return null;
    }

    private View waiting() {
        WaitingForYoutubeFragment waiting = fragment(WaitingForYoutubeFragment.class);
        return waiting == null ? null : waiting.getView();
    }

    private ListView list() {
        YoutubeEventsSelectorFragment selector = fragment(YoutubeEventsSelectorFragment.class);
        return selector == null ? null : (ListView) selector.getView().findViewById(R.id.youtube_events_list);
    }

    private String text(int id) {
        return text(mActivity.findViewById(id).getRootView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        click(mActivity.findViewById(id).getRootView(), id);
    }

    /** A tap: the view must be shown and enabled. */
    private static void click(View root, int id) {
        shadowOf((View) root.findViewById(id)).checkedPerformClick();
    }

    /** The account's broadcast with that title, as YouTube has it now, or null. */
    private static LiveBroadcast event(String account, String title) {
        try {
            for (LiveBroadcast b : AppHarness.youtube(account).liveBroadcasts().list("id,snippet,status,contentDetails")
                    .setBroadcastStatus("all").execute().getItems())
                if (title.equals(b.getSnippet().getTitle()))
                    return b;
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
