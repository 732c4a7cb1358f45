package zixi.com.zixionaircore.onair;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zixi.com.stubs.YouTubeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives YouTubeHandler the way BackFragment does, against the YouTube stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeHandlerTest {
    private static final String ACCOUNT = "tester@example.com";

    private YouTubeServer mServer;
    private Events mEvents = new Events();
    private YouTubeHandler mYoutube;

    /**
     * Queues the callbacks as text; keeps the last intent and event list.
     */
    private static class Events implements YouTubeHandler.YouTubeEvents {
        final BlockingQueue<String> mCalls = new LinkedBlockingQueue<>();
        volatile Intent mIntent;
        volatile ArrayList<YouTubeHandler.YoutubeEvent> mLiveEvents;

        /**
         * Waits for a callback starting with the given text, skipping others.
         */
        String await(String call) throws InterruptedException {
            String s;
            do {
                s = mCalls.poll(20, TimeUnit.SECONDS);
                if (s == null) {
                    fail("no " + call);
                }
            } while (!s.startsWith(call));
            return s;
        }

        public void requestLaunchIntent(Intent intent, int request) { mIntent = intent; mCalls.add("requestLaunchIntent " + request); }
        public void onAuthSucceeded(String userName) { mCalls.add("onAuthSucceeded " + userName); }
        public void onGotLiveStreamRtmp(String rtmpAddr, String backupAddr, String streamId, int resolution) { mCalls.add("onGotLiveStreamRtmp " + rtmpAddr + " " + resolution); }
        public void onTerminatingEvent() { }
        public void onYoutubeTerminated() { }
        public void onSetYoutubeStatus(int color, String status, int e) { }
        public void onSetYoutubeStatusEx(String status) { mCalls.add("onSetYoutubeStatusEx " + status); }
        public void onTurnOffYoutubeStatusEx() { }
        public void onGotYoutubeStatistics(int viewers) { mCalls.add("onGotYoutubeStatistics " + viewers); }
        public void onUserMonkey() { mCalls.add("onUserMonkey"); }
        public void onNotifyYoutubeUp() { mCalls.add("onNotifyYoutubeUp"); }
        public void onUserNotEnabledYoutubeLiveStreaming() { }
        public int getSelectedResolutionHeight() { return 720; }
        public void onGotLiveEvents(ArrayList<YouTubeHandler.YoutubeEvent> events) { mLiveEvents = events; mCalls.add("onGotLiveEvents"); }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new YouTubeServer(0, "127.0.0.1:1935");
        System.setProperty("onair.youtube.root", "http://127.0.0.1:" + mServer.getPort() + "/");
        System.setProperty("onair.youtube.stats", "http://127.0.0.1:" + mServer.getPort() + "/live_stats");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        mYoutube = new YouTubeHandler(activity, mEvents);
        mYoutube.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The account picker's answer, as BackFragment.onActivityResult hands it on.
     */
    private void signIn(String account) {
        mYoutube.authResult(YouTubeHandler.AUTH_USER_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    @Test
    public void createsListsSelectsAndRunsAnEvent() throws Exception {
        mYoutube.authUser();
        mEvents.await("requestLaunchIntent " + YouTubeHandler.AUTH_USER_REQUEST_CODE);
        assertNotNull(mEvents.mIntent);
        signIn(ACCOUNT);
        mEvents.await("onAuthSucceeded " + ACCOUNT);
        assertEquals(ACCOUNT, mYoutube.getAuthedUsed());

        // New event: stream, broadcast, bind, ingestion address.
        mYoutube.onNewYoutubeChannelData("Morning show", true);
        assertTrue(mYoutube.haveSelectedStream());
        mYoutube.generateBroadcast(720);
        mEvents.await("onGotLiveStreamRtmp rtmp://127.0.0.1:1935/");
        assertTrue(mYoutube.haveYouTubeStreamUp());
        String rtmp = mYoutube.getYoutubeRtmp();
        assertTrue(rtmp, rtmp.matches("rtmp://127\\.0\\.0\\.1:1935/[0-9a-f-]+"));

        // The upcoming event is listed with its stream's format, and chosen.
        mYoutube.requestExistsingEvents();
        mEvents.await("onGotLiveEvents");
        assertEquals(1, mEvents.mLiveEvents.size());
        YouTubeHandler.YoutubeEvent event = mEvents.mLiveEvents.get(0);
        assertEquals("Morning show", event.name);
        assertEquals(720, event.format);
        mYoutube.userSelectedEvent(event, 720);
        mEvents.await("onGotLiveStreamRtmp");
        assertEquals(rtmp, mYoutube.getYoutubeRtmp());

        // Connected: testing, then live; viewers; completed.
        mYoutube.transit();
        mEvents.await("onNotifyYoutubeUp");
        mServer.setViewers(42);
        mYoutube.requestYoutubeStatistics();
        mEvents.await("onGotYoutubeStatistics 42");
        mYoutube.terminateBroadcast();
        assertFalse(mYoutube.haveSelectedStream());
        mYoutube.requestExistsingEvents();
        mEvents.await("onGotLiveEvents");
        assertNull(mEvents.mLiveEvents);
    }

    @Test
    public void refusesUnknownAccountsAndUsersNotEnabled() throws Exception {
        signIn("stranger@example.com");
        mYoutube.onNewYoutubeChannelData("Evening show", false);
        assertTrue(mYoutube.haveSelectedStream());
        assertNull(mYoutube.getAuthedUsed());

        mServer.disableLiveStreaming(ACCOUNT);
        signIn(ACCOUNT);
        mEvents.await("onAuthSucceeded " + ACCOUNT);
        mYoutube.generateBroadcast(720);
        mEvents.await("onUserMonkey");
        assertEquals("onSetYoutubeStatusEx  The user is not enabled for live streaming.", mEvents.await("onSetYoutubeStatusEx"));
        assertFalse(mYoutube.haveYouTubeStreamUp());
    }
}
