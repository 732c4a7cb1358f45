/*
 * Runs a YouTube live event for a streaming host through the YouTube Data API: Google sign-in,
 * creating or adopting a broadcast and its ingest stream, binding them, moving the broadcast to
 * testing and live, polling a viewer count, and ending it. Public methods post messages to
 * InternalHandler on a private Looper thread, where the matching handle method runs, and results
 * return through the YouTubeEvents callbacks. The expected order is start, authUser, authResult,
 * onNewYoutubeChannelData, then generateBroadcast or transit, and finally terminateBroadcast. One
 * CurrentYoutubeEventData record, advanced through YoutubeEventState, holds the event and is read
 * by getters on other threads.
 */
package zixi.com.zixionaircore.onair;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.MonitorStreamInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zixi.com.zixionaircore.onair.fragments.YoutubeSettingsFragment;

/**
 * Runnable so that start can hand it to a new Thread; run turns that thread into the looper every
 * handle method executes on, so the network calls and the retry sleeps in those methods run off
 * the caller's thread.
 */
public class YouTubeHandler implements Runnable {

    /**
     * One upcoming broadcast offered to the user by handleListEvents, carrying the API objects so
     * that handleUserSelectedEvent can adopt it without fetching them again.
     */
    public static class YoutubeEvent {
        public String name;
        public String id;
        /**
         * Height parsed from the bound stream's CDN format: -1 when the format is null or empty,
         * the number before a trailing p otherwise, and left at the int default 0 for any other
         * text.
         */
        public int format;
        public boolean isResulotionSupported;
        public boolean isPublic;

        public IngestionInfo ingestionInfo;
        public LiveBroadcast liveBroadcast;
        public LiveStream liveStream;

        /**
         * Example: "1080p" drops its last character and parses "1080", so format becomes 1080.
         * Text that does not end in p leaves format untouched, and a prefix that is not a number
         * makes Integer.parseInt throw NumberFormatException out of the constructor.
         */
        private void fillFromYoutubeFormat(String youtubeFormat) {
            if (youtubeFormat == null || youtubeFormat.isEmpty()) {
                format = -1;
                return;
            }

            if (youtubeFormat.endsWith("p")) {
                format = Integer.parseInt(youtubeFormat.substring(0, youtubeFormat.length() - 1));
            }
        }

        /**
         * The format is parsed first; ingestionInfo, liveBroadcast and liveStream are filled in by
         * the caller after construction.
         */
        public YoutubeEvent(String id, String name, String ytFormat) {
            fillFromYoutubeFormat(ytFormat);
            this.id = id;
            this.name = name;
        }

    }

    /**
     * Callbacks to the host. The handle methods call them on the looper thread, not the Android
     * main thread, so a host that touches views from them has to post that work to its own thread.
     */
    public interface YouTubeEvents {
        /**
         * Asks the host to start an activity for a result; the host must pass the outcome back
         * through authResult so that handleAuthResult can continue.
         */
        void requestLaunchIntent(Intent intent, int request);
        void onAuthSucceeded(String userName);
        void onGotLiveStreamRtmp(String rtmpAddr, String backupAddr, String streamId, int resolution);
        void onTerminatingEvent();
        void onYoutubeTerminated();
        /**
         * Every call in this class passes -1 as hide_interval.
         */
        void onSetYoutubeStatus(int color, String status, int hide_interval);
        void onSetYoutubeStatusEx(String status);
        void onTurnOffYoutubeStatusEx();
        void onGotYoutubeStatistics(int viewers);
        void onUserMonkey();
        void onNotifyYoutubeUp();
        void onUserNotEnabledYoutubeLiveStreaming();
        /**
         * Read by handleTransit when it has to finish setup itself, as the height for the CDN
         * format of the new stream.
         */
        int getSelectedResolutionHeight();
        /**
         * Receives null, never an empty list, when listing failed or no upcoming broadcast had a
         * stream with CDN settings.
         */
        void onGotLiveEvents(ArrayList<YoutubeEvent> events);
    }


    /**
     * Request code handleAuthUser gives the account picker; the host passes it back to authResult,
     * though handleAuthResult acts only on the status and the Intent.
     */
    public static final int AUTH_USER_REQUEST_CODE = 1000;
    /**
     * Request code for the consent screen launched when getToken throws
     * UserRecoverableAuthException.
     */
    private static final int AUTH_USER_AUTHORIZED_CODE = 1;
    /**
     * Account types the picker offers, limited to Google accounts.
     */
    private static final String[] USERS = new String[]{
            "com.google"
    };
    private static final String GOOGLE_APP_NAME = "MishaotKishoim";
    private static final String GOOGLE_USERS_STR = "com.google";
    /**
     * Compared, ignoring case, with the server's error message when the live stream insert fails;
     * a match stops setup and tells the host the account cannot stream live.
     */
    private static final String MSG_USER_NOT_ENABLED = "the user is not enabled for live streaming.";
    /**
     * Held weakly, so the host has to stay referenced elsewhere for the callbacks to reach it.
     */
    private WeakReference<YouTubeEvents> mEventsHandler;
    private boolean mReady;
    /**
     * Monitor for the handshake between start and run.
     */
    private Object mReadyLock;
    private boolean mRunning;
    private Thread mHandlerThread;
    private WeakReference<Context> mContext;
    private InternalHandler mHandler;
    private String mUserEmail;
    private String mUserAuth;
    private String mRtmpAddr;
    private String mLiveStreamId;
    private GoogleAccountCredential mGac;
    /**
     * Set only by handleMakeBroadcast; backToForeGround calls transit only when it is true.
     */
    private boolean mStreamUp;
    /**
     * Raised by onNewYoutubeChannelData and terminateBroadcast, cleared by handleNewChannelData
     * and handleTerminate; haveSelectedStream waits on mYoutubeLock while it is true.
     */
    private boolean mWaitingForYoutube;
    private Object mYoutubeLock;
    /**
     * True while handleStartEvent or handleTransit is working; read by isWorking.
     */
    private boolean mIsBusy;
    /**
     * Set from other threads by userStopped or cheeseIt and read between steps of the retry loops.
     * handleStartEvent, handleTransit and handleMakeBroadcast clear it on entry, so an abort only
     * affects work already running.
     */
    private boolean mUserAbort;
    /**
     * Copy of the latest main status text, returned by getYoutubeStatus.
     */
    private String mLastStatus;
    /**
     * Set by terminateBroadcast on the caller's thread; the retry loops in handleTransit test it
     * and stop, which lets the queued terminate message run.
     */
    private boolean mClosingEvent;
    /**
     * Cleared by goingToBackround and set by backToForeGround; the polling loops in transiteTo
     * stop when it is false.
     */
    private boolean mAppOnline = true;
    /**
     * Last parsed viewer count; a later failed poll reports -1 to the host but leaves this value
     * as it was.
     */
    private int mLastViewres = 0;
    private boolean mPausedForShare = false;

    /**
     * Scope string for GoogleAuthUtil.getToken and the credential: the oauth2: prefix followed by
     * the upload and full YouTube scopes, separated by a space.
     */
    private static final String YOUTUBE_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.upload https://www.googleapis.com/auth/youtube";

    private static final String TAG = YouTubeHandler.class.getSimpleName().toString();

    /**
     * True only after handleTransit got the broadcast to live, since that is the only place
     * youtube_init is set.
     */
    public boolean isStreamUp() {
        return mCurrentEventData != null && mCurrentEventData.youtube_init;
    }




    /**
     * Runs the setup state machine at the given height; it needs a record from
     * onNewYoutubeChannelData first, because handleStartEvent does nothing without one.
     */
    public void generateBroadcast(int height) {
        mHandler.startEvent(height);
    }

    /**
     * Adopts a broadcast returned by requestExistsingEvents; the height is used for the CDN format
     * when the stream has none.
     */
    public void userSelectedEvent(YoutubeEvent selectedEvent, int currHeight) {
        mHandler.userSelectedEvent(selectedEvent, currHeight);
    }

    public int getCurrentViewers() {
        return mLastViewres;
    }

    /**
     * Flag the host sets before sharing and reads back through pausedForShare; returnedFromShare
     * clears it.
     */
    public void setSharing() {
        mPausedForShare = true;
    }

    public boolean pausedForShare() {
        return mPausedForShare;
    }

    public void returnedFromShare() {
        mPausedForShare = false;
    }

    /**
     * State of the single event being set up or run. handleNewChannelData and
     * handleUserSelectedEvent create it, the state methods fill it in, and handleTerminate drops
     * it.
     */
    private static class CurrentYoutubeEventData {
        /**
         * A new record starts at UNINIT with no ids, address or height, so handleStartEvent begins
         * by creating the live stream.
         */
        public CurrentYoutubeEventData(String title, boolean is_public) {
            this.is_public = is_public;
            this.title = title;
            rtmpAddr = null;
            is_youtube_live = false;
            youtube_init = false;
            videoId = null;
            broadcastId = null;
            height = 0;
            youtube_live_stream = null;
            state = YoutubeEventState.YES_UNINIT;
        }

        /**
         * Chooses public or unlisted privacy when stateGenerateBroadcast creates the broadcast.
         */
        boolean is_public;
        String title;
        String rtmpAddr;
        /**
         * Set once setup reaches BINDED in handleStartEvent.
         */
        boolean is_youtube_live;
        /**
         * Set once the broadcast reached live; isStreamUp reads it.
         */
        boolean youtube_init;
        /**
         * Broadcast id of an adopted event; handleUserSelectedEvent reports it to the host and
         * uses it in the stats address.
         */
        String videoId;
        String broadcastId;
        /**
         * Resolution the event was made for; compared by eventResolutionIs.
         */
        public int height;
        YoutubeEventState state;
        LiveBroadcast youtube_live_broadcast;
        LiveStream youtube_live_stream;
        /**
         * Source of the primary and backup RTMP addresses; set by stateReportRtmpIngestion or
         * copied from an adopted event.
         */
        IngestionInfo youtube_ingestion_info;

    }



    private HttpTransport mHttpTransport;
    private JsonFactory mJsonFucktory;
    /**
     * Plain request factory, used for the viewer count GET, separate from the authorized YouTube
     * client.
     */
    HttpRequestFactory mHttpFactory;
    /**
     * API client built by handleYoutubeCreate after sign-in; every YouTube call goes through it,
     * so those calls need authResult to have succeeded first.
     */
    private YouTube mYoutube;

    /**
     * Written on the looper thread and read by the public getters from other threads.
     */
    private CurrentYoutubeEventData mCurrentEventData;
    private CurrentYoutubeEventData mChangingEventData;

    public void userStopped() {
        mUserAbort = true;
    }

    public void unabort() {
        mUserAbort = false;
    }

    /**
     * Builds a watch address from mStreamId without waiting, unlike getYoutubeUrl; while mStreamId
     * is null the id part of the text reads null.
     */
    public String getYoutubeEventUrl() {
        return "http://youtube.com/watch?v=" + mStreamId;
    }

    /**
     * False when either side is missing. Example: a record height of 720 and a preview of height
     * 720 give true; a preview of height 1080 gives false.
     */
    public boolean eventResolutionIs(Resolution previewResolution) {
        boolean ret = false;

        if (previewResolution != null && mCurrentEventData != null) {
            if (mCurrentEventData.height == previewResolution.height) {
                ret = true;
            } else {
                ret = false;
            }
        }

        return ret;
    }


    /**
     * Requires a record, so callers check for null first. True only once the broadcast reached
     * testing or live.
     */
    private boolean canCancel() {
        return mCurrentEventData.state == YoutubeEventState.YES_TRANSITIONED_TESTING || mCurrentEventData.state == YoutubeEventState.YES_TRANSITIONED_LIVE;
    }


    /**
     * Snapshot of the record for the settings screen: privacy, a copy of the title, and isActive
     * from canCancel; null when there is no event.
     */
    public YoutubeSettingsFragment.YoutubeEventSettings getCurrentEvent() {
        YoutubeSettingsFragment.YoutubeEventSettings ret;

        if (mCurrentEventData != null) {
            ret = new YoutubeSettingsFragment.YoutubeEventSettings();
            ret.isPublic = mCurrentEventData.is_public;
            ret.isActive = canCancel() ;
            ret.name = new String(mCurrentEventData.title);
        } else {
            ret = null;
        }

        return ret;

    }

    public boolean isWorking() {
        return mIsBusy;
    }

    /**
     * Account picked at sign-in, or null before authResult succeeded.
     */
    public String getAuthedUsed() {
        return mGac != null ? mGac.getSelectedAccountName() : null;
    }

    /**
     * Same effect as userStopped: the running retry loop stops at its next abort check.
     */
    public void cheeseIt() {
        mUserAbort = true;
    }

    /**
     * Runs on the caller's thread, because InternalHandler.onStoppedStreaming dispatches directly
     * instead of queueing.
     */
    public void onStoppedStreaming() {
        mHandler.onStoppedStreaming();
    }


    public String getYoutubeStatus() {
        return mLastStatus;
    }

    public boolean closingEvent() {
        return mClosingEvent;
    }

    /**
     * The answer arrives later, on the looper thread, through onGotLiveEvents.
     */
    public void requestExistsingEvents() {
        mHandler.requestExistingEvents();
    }

    /**
     * Each state names the last setup or run step that succeeded; the state methods advance it one
     * step at a time, and the delete path of handleTerminate sets COMPLETED.
     */
    private enum YoutubeEventState {
        YES_UNINIT,
        YES_GENERATE_LIVESTREAM,
        YES_GENERATE_BROADCAST,
        YES_BIND_LIVESTREAM_TO_BROADCAST,
        YES_BINDED,
        YES_TRANSITIONED_TESTING,
        YES_TRANSITIONED_LIVE,
        YES_COMPLETED,
    };



    /**
     * Handler created on the looper thread. Each public request becomes a Message and
     * handleMessage calls the matching handle method, so requests run one at a time in arrival
     * order; a request posted during a long retry loop waits until that loop ends.
     */
    private class InternalHandler extends Handler {
        private static final int MSG_AUTH_USER = 1;
        private static final int MSG_START = 2;
        private static final int MSG_MAKE_BROADCAST = 3;
        private static final int MSG_AUTH_RESULT = 4;
        private static final int MSG_TRANSIT = 5;
        private static final int MSG_TERMINATE = 6;
        private static final int MSG_STATS = 7;
        private static final int MSG_NEW_CHANNEL_DATA = 8;
        private static final int MSG_STOPPED_STREAMING = 9;
        private static final int MSG_LIST_EVENTS = 10;
        private static final int MSG_USER_SELECTED_EVENT = 11;

        /**
         * Weak, so a queued message does not keep the outer object alive; handleMessage drops
         * messages once it is gone.
         */
        private final WeakReference<YouTubeHandler> mYoutube;

        public InternalHandler(YouTubeHandler youTubeHandler) {
            mYoutube = new WeakReference<>(youTubeHandler);
        }

        public void authUser() {
            sendMessage(obtainMessage(MSG_AUTH_USER));
        }

        /**
         * Packs the height in arg1 and the title in obj.
         */
        public void makeBroadcast(String title, int height) {
            sendMessage(obtainMessage(MSG_MAKE_BROADCAST, height, 0, title));
        }

        /**
         * arg1 carries the request code, arg2 the result status and obj the result Intent.
         */
        public void authResult(int requestCode, int requestStatus, Intent data) {
            sendMessage(obtainMessage(MSG_AUTH_RESULT, requestCode, requestStatus, data));
        }

        public void terminateBroadcast() {
            sendMessage(obtainMessage(MSG_TERMINATE));
        }

        public void transit() {
            sendMessage(obtainMessage(MSG_TRANSIT));
        }

        public void requestYoutubeStatistics() {
            sendMessage(obtainMessage(MSG_STATS));
        }

        public void onNewYoutubeChannelData(String name, boolean isPublic) {
            // isPublic travels as arg1, 1 or 0, and handleMessage decodes it with == 1.
            sendMessage(obtainMessage(MSG_NEW_CHANNEL_DATA, isPublic ? 1 : 0, 0, name));
        }

        public void startEvent(int height) {
            // The height goes in obj as a boxed Integer; handleMessage unboxes it with the (int)
            // cast.
            sendMessage(obtainMessage(MSG_START, height));
        }

        /**
         * dispatchMessage calls handleMessage directly on the calling thread instead of queueing,
         * so this request does not wait behind a running retry loop.
         */
        public void onStoppedStreaming() {
            dispatchMessage(obtainMessage(MSG_STOPPED_STREAMING));
        }

        public void requestExistingEvents() {
            sendMessage(obtainMessage(MSG_LIST_EVENTS));
        }

        public void userSelectedEvent(YoutubeEvent selectedEvent, int currentHeight) {
            // arg1 carries the current height and obj the chosen event.
            sendMessage(obtainMessage(MSG_USER_SELECTED_EVENT, currentHeight, 0, selectedEvent));
        }

        @Override
        public void handleMessage(Message msg) {
            // Fetches the outer object once; if it was collected the message is ignored.
            YouTubeHandler youtube = null;
            if (mYoutube != null  && mYoutube.get() != null) {
                youtube = mYoutube.get();
            }

            if (youtube != null) {
                switch (msg.what) {
                    case MSG_AUTH_USER:
                        youtube.handleAuthUser();
                        break;
                    case MSG_START:
                        youtube.handleStartEvent((int) msg.obj);
                        break;
                    case MSG_MAKE_BROADCAST:
                        youtube.handleMakeBroadcast((String) msg.obj, msg.arg1);
                        break;
                    case MSG_AUTH_RESULT:
                        youtube.handleAuthResult(msg.arg1, msg.arg2, (Intent) msg.obj);
                        break;
                    case MSG_TRANSIT:
                        youtube.handleTransit();
                        break;
                    case MSG_TERMINATE:
                        youtube.handleTerminate();
                        break;
                    case MSG_STATS:
                        youtube.handleRequestStatistics();
                        break;
                    case MSG_NEW_CHANNEL_DATA:
                        youtube.handleNewChannelData(msg.arg1 == 1, (String)msg.obj);
                        break;
                    case MSG_STOPPED_STREAMING:
                        youtube.handleStoppedStreaming();
                        break;
                    case MSG_LIST_EVENTS:
                        youtube.handleListEvents();
                        break;
                    case MSG_USER_SELECTED_EVENT:
                        youtube.handleUserSelectedEvent((YoutubeEvent)msg.obj, msg.arg1);
                        break;
                }
            }
        }
    }

    public boolean haveUser() {
        return mRunning && mGac != null;
    }

    /**
     * Ingestion info is present from BINDED on, which the address getters rely on; callers check
     * the record for null first.
     */
    private boolean haveYoutubeRtmp() {
        return mCurrentEventData.state == YoutubeEventState.YES_BINDED || mCurrentEventData.state == YoutubeEventState.YES_TRANSITIONED_TESTING || mCurrentEventData.state == YoutubeEventState.YES_TRANSITIONED_LIVE;
    }


    /**
     * Backup ingestion address, or null before binding or without a record.
     */
    public String getYoutubeBackupRtmp() {
        return mCurrentEventData != null && haveYoutubeRtmp() ? mCurrentEventData.youtube_ingestion_info.getBackupIngestionAddress() : null;

    }

    /**
     * Primary ingestion address and stream name joined by a slash: address A with stream name N
     * gives "A/N"; null before binding.
     */
    public String getYoutubeRtmp() {
        return mCurrentEventData != null && haveYoutubeRtmp() ? mCurrentEventData.youtube_ingestion_info.getIngestionAddress() + "/" + mCurrentEventData.youtube_ingestion_info.getStreamName() : null;
    }

    /**
     * Same state test as haveYoutubeRtmp, applied to a given record.
     */
    private boolean haveYouTubeStreamUp(CurrentYoutubeEventData event) {
        boolean ret = false;

        if (event.state == YoutubeEventState.YES_BINDED || event.state == YoutubeEventState.YES_TRANSITIONED_TESTING  || event.state == YoutubeEventState.YES_TRANSITIONED_LIVE) {
            ret = true;
        }

        return ret;
    }

    public boolean haveYouTubeStreamUp() {
        return mCurrentEventData != null && haveYouTubeStreamUp(mCurrentEventData);
    }

    /**
     * Queues handleTransit, which completes setup if needed and then takes the broadcast to
     * testing and live.
     */
    public void transit() {
        mHandler.transit();
    }



    /**
     * The flags are set before queueing: mClosingEvent makes a running handleTransit leave its
     * retry loops so the queued terminate can run, and mWaitingForYoutube makes haveSelectedStream
     * wait until handleTerminate clears it and notifies.
     */
    public void terminateBroadcast() {
        synchronized (mYoutubeLock) {
            mWaitingForYoutube = true;
            mClosingEvent = true;

        }
        mHandler.terminateBroadcast();
    }

    /**
     * Blocks the caller, polling every 10 ms, until mStreamId is set. The wait is entered only
     * once the state is past GENERATE_LIVESTREAM, and stateGenerateBroadcast and
     * handleUserSelectedEvent both store the id before moving the state there.
     */
    public String getYoutubeUrl() {
        String s;

        if (mCurrentEventData != null && haveBroadcastUrl()) {
            while (mStreamId == null) {
                try {
                    Thread.sleep(10, 0);
                } catch (InterruptedException e) {

                }
            }

            s = "http://www.youtube.com/watch?v=" + mStreamId;
        } else {
            s = null;
        }

        return s;
    }

    private boolean haveBroadcastUrl() {
        return mCurrentEventData.state != YoutubeEventState.YES_UNINIT && mCurrentEventData.state != YoutubeEventState.YES_GENERATE_LIVESTREAM;
    }

    /**
     * Id of the current broadcast, used in watch addresses and the stats query; set by
     * stateGenerateBroadcast, handleUserSelectedEvent, handleTransit and handleMakeBroadcast.
     */
    private String mStreamId;

    /**
     * Viewer count address: the onair.youtube.stats system property, or its default, followed by a
     * v query holding the broadcast id. handleRequestStatistics reports -1 while it is null.
     */
    GenericUrl mLiveStatsUri;
    /**
     * Returns true when a request was queued, not when a count was obtained; the count arrives
     * later through onGotYoutubeStatistics.
     */
    public boolean requestYoutubeStatistics() {


        boolean ret;

        if (mCurrentEventData != null) {
            mHandler.requestYoutubeStatistics();
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }


    /**
     * Blocks while a channel data or terminate request is pending, until the notifyAll in
     * handleNewChannelData or handleTerminate wakes it, then reports whether an event record
     * exists.
     */
    public boolean haveSelectedStream() {
        synchronized (mYoutubeLock) {
            if (mWaitingForYoutube) {
                try {
                    mYoutubeLock.wait();
                } catch (InterruptedException e) {

                }
            }
        }

        return mCurrentEventData != null;
    }

    /**
     * The wait flag is raised before the message is queued, so a haveSelectedStream call made
     * right after this returns already waits for the record.
     */
    public void onNewYoutubeChannelData(String name, boolean isPublic) {
        synchronized (mYoutubeLock) {
            mWaitingForYoutube = true;
        }
        mHandler.onNewYoutubeChannelData(name, isPublic);

    }

    /**
     * Adopts a broadcast from handleListEvents instead of creating one. The record starts at
     * BINDED holding the event's API objects, and mStreamId takes the broadcast's id.
     */
    private void handleUserSelectedEvent(YoutubeEvent event, int currentHeight) {
        Log.e(TAG, "handleUserSelectedEvent " + event.name);

        mCurrentEventData = new CurrentYoutubeEventData(event.name, event.isPublic);
        mCurrentEventData.youtube_ingestion_info = event.ingestionInfo;
        mCurrentEventData.youtube_live_broadcast = event.liveBroadcast;
        mCurrentEventData.youtube_live_stream = event.liveStream;
        if (event.ingestionInfo != null) {

            mCurrentEventData.rtmpAddr = event.ingestionInfo.getIngestionAddress();
            // Height is recorded only when ingestion info exists; otherwise it stays 0 and
            // eventResolutionIs is false for any real preview height.
            mCurrentEventData.height = currentHeight;

        }
        mCurrentEventData.videoId = event.id;
        mStreamId = mCurrentEventData.youtube_live_broadcast.getId();
        mCurrentEventData.state = YoutubeEventState.YES_BINDED;

        // Receives API error text from the steps below; this method does not pass it on to the
        // host.
        String[] err = new String[1];

        // With no known format, the bound stream's CDN is set to the current height, and then the
        // bind and ingestion steps run in order, each only after the one before it succeeded. The
        // adopted broadcast is kept. Each step moves the state forward, ending at BINDED when all
        // succeed.
        if (event.format == -1 ) {

            // A step that fails leaves the state where it stopped, for example at
            // GENERATE_LIVESTREAM when the bind fails, and no address is reported; a later transit
            // then resumes handleStartEvent from that state.
            if (stateSetLiveStreamCdn(event, currentHeight, err)
                    && stateBindLiveStreamToBroadcast(err)
                    && stateReportRtmpIngestion(err)) {
                if (mEventsHandler != null && mEventsHandler.get() != null) {

                    // The reported id is the adopted broadcast's id, and the height is the one
                    // passed in.
                    mEventsHandler.get().onGotLiveStreamRtmp(mCurrentEventData.youtube_ingestion_info.getIngestionAddress() + "/" + mCurrentEventData.youtube_ingestion_info.getStreamName(), mCurrentEventData.youtube_ingestion_info.getBackupIngestionAddress(), mCurrentEventData.videoId, mCurrentEventData.height);

                }

                try {
                    mLiveStatsUri =  new GenericUrl(new URI(System.getProperty("onair.youtube.stats", "http://youtube.com/live_stats") + "?v=" + mStreamId));
                } catch (URISyntaxException e) {

                }
            }
        } else {
            // With a known format no API call is made: the stream name and backup address are
            // taken from the listed ingestion info as they stand.
            if (mEventsHandler != null && mEventsHandler.get() != null) {
                mEventsHandler.get().onGotLiveStreamRtmp(mCurrentEventData.rtmpAddr + "/" + event.ingestionInfo.getStreamName(), event.ingestionInfo.getBackupIngestionAddress(), mCurrentEventData.videoId, mCurrentEventData.height);
            }

            try {
                // videoId here equals mStreamId, since both come from the same listed broadcast.
                mLiveStatsUri = new GenericUrl(new URI(System.getProperty("onair.youtube.stats", "http://youtube.com/live_stats") + "?v=" + mCurrentEventData.videoId));
            } catch (URISyntaxException e) {

            } catch (NumberFormatException e) {

            } catch (Exception e) {

            }
        }
    }

    /**
     * Lists at most 20 upcoming broadcasts and, for each, fetches its bound stream with the cdn
     * and snippet parts. A broadcast becomes a YoutubeEvent only when its stream came back with
     * CDN settings; an error on one stream skips that broadcast alone, while an error listing
     * broadcasts reports null.
     */
    private void handleListEvents() {
        Log.e(TAG, "handleListEvents");
        ArrayList<YoutubeEvent> results = null;

        try {
            YouTube.LiveBroadcasts.List liveBroadcasts = mYoutube.liveBroadcasts().list("id,snippet,contentDetails");
            liveBroadcasts.setMaxResults(new Long(20));
            liveBroadcasts.setBroadcastStatus("upcoming");

            liveBroadcasts.buildHttpRequest();

            LiveBroadcastListResponse liveBroadcastListResponse = liveBroadcasts.execute();

            List<LiveBroadcast> broadcasts = liveBroadcastListResponse.getItems();
            // An empty listing leaves results null.
            if (!broadcasts.isEmpty()) {
                results = new ArrayList<YoutubeEvent>();
                for (LiveBroadcast lb : broadcasts) {
                    YouTube.LiveStreams.List ls2 = mYoutube.liveStreams().list("cdn,snippet");
                    ls2.setId(lb.getContentDetails().getBoundStreamId());
                    LiveStreamListResponse result = null;
                    try {
                        result = ls2.execute();
                        if (result != null && result.size() > 0) {
                            if (result.getItems().size() > 0) {
                                if (result.getItems().get(0).getCdn() != null) {
                                    YoutubeEvent event = new YoutubeEvent(lb.getId(), lb.getSnippet().getTitle(), result.getItems().get(0).getCdn().getFormat());
                                    event.ingestionInfo = result.getItems().get(0).getCdn().getIngestionInfo();
                                    event.liveBroadcast = lb;
                                    event.liveStream = result.getItems().get(0);

                                    results.add(event);
                                }
                            }
                        }
                    } catch (GoogleJsonResponseException ex) {

                    } catch (IOException e) {

                    }
                }
            }

        } catch (GoogleJsonResponseException e) {

        } catch (IOException e) {

        }

        // An empty list becomes null, so the host only has to test for null.
        if (results != null && results.size() == 0) {
            results = null;
        }

        mEventsHandler.get().onGotLiveEvents(results);
    }

    private void handleStoppedStreaming() {
    }

    /**
     * Rewrites an adopted stream's CDN to an RTMP format built from the height, for example 720
     * gives "720p", and sends it with liveStreams.update; the response replaces the record's
     * stream. Success puts the state at GENERATE_LIVESTREAM, so the following bind and ingestion
     * steps move it back up to BINDED.
     */
    private boolean stateSetLiveStreamCdn(YoutubeEvent event, int height, String[] ex_err) {
        Log.e(TAG, "stateGenerateLiveStream started");
        boolean ret = true;
        try {
            CdnSettings cdn = new CdnSettings();
            cdn.setFormat(String.format("%dp", height));
            cdn.setIngestionType("rtmp");

            event.liveStream.setCdn(cdn);
            YouTube.LiveStreams.Update liveStreamInsert = mYoutube.liveStreams().update("snippet,cdn", event.liveStream);
            mCurrentEventData.youtube_live_stream = liveStreamInsert.execute();

            mCurrentEventData.state = YoutubeEventState.YES_GENERATE_LIVESTREAM;
            Log.e(TAG, "stateGenerateLiveStream done");
        } catch (GoogleJsonResponseException e) {
            ex_err[0] = new String(e.getDetails().getMessage());
            ret = false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to generate live stream!");
            e.printStackTrace();
            ex_err[0] = String.format("Failed to generate live stream");
            ret = false;
        }

        return ret;
    }

    /**
     * Inserts a new live stream with the CDN format for the height and stores the server's copy,
     * whose id the bind step needs.
     */
    private boolean stateGenerateLiveStream(int height, String[] ex_err) {
        Log.e(TAG, "stateGenerateLiveStream started");
        boolean ret = true;
        try {
            LiveStream ls = genererateLiveStream(height);
            YouTube.LiveStreams.Insert liveStreamInsert = mYoutube.liveStreams().insert("snippet,cdn", ls);
            mCurrentEventData.youtube_live_stream = liveStreamInsert.execute();

            mCurrentEventData.state = YoutubeEventState.YES_GENERATE_LIVESTREAM;

            Log.e(TAG, "stateGenerateLiveStream done");
        } catch (GoogleJsonResponseException e) {
            ex_err[0] = new String(e.getDetails().getMessage());
            ret = false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to generate live stream!");
            e.printStackTrace();
            ex_err[0] = String.format("Failed to generate live stream");
            ret = false;
        }

        return ret;
    }

    /**
     * Inserts a broadcast titled from the record, with the monitor stream on and privacy public or
     * unlisted per is_public. It stores the response and sets mStreamId and the stats address
     * before moving the state to GENERATE_BROADCAST.
     */
    private boolean stateGenerateBroadcast(String[] ex_err) {
        boolean retVal = true;
        LiveBroadcast ret;
        LiveBroadcastSnippet liveBroadcastSnippet;
        YouTube.LiveBroadcasts.Insert insertRequest;
        try {
            Log.e(TAG, "stateGenerateBroadcast start");
             liveBroadcastSnippet = new LiveBroadcastSnippet();
            liveBroadcastSnippet.setTitle(mCurrentEventData.title);
            // Scheduled start is the current time plus 5000 ms, five seconds ahead.
            long futureDateMillis = System.currentTimeMillis() + 5000;
            Date futureDate = new Date();
            futureDate.setTime(futureDateMillis);
            liveBroadcastSnippet.setScheduledStartTime(new DateTime(futureDate));

            LiveBroadcastContentDetails liveBroadcastContentDetails = new LiveBroadcastContentDetails();
            MonitorStreamInfo monitorStreamInfo = new MonitorStreamInfo();
            monitorStreamInfo.setEnableMonitorStream(true);
            liveBroadcastContentDetails.setMonitorStream(monitorStreamInfo);
            LiveBroadcastStatus liveBroadcastStatus = new LiveBroadcastStatus();
            liveBroadcastStatus.setPrivacyStatus(mCurrentEventData.is_public ? "public" : "unlisted");
            ret = new LiveBroadcast();
            ret.setKind("youtube#liveBroadcast");
            ret.setSnippet(liveBroadcastSnippet);
            ret.setStatus(liveBroadcastStatus);
            ret.setContentDetails(liveBroadcastContentDetails);

             insertRequest = mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", ret);
            mCurrentEventData.youtube_live_broadcast = insertRequest.execute();
            mStreamId = mCurrentEventData.youtube_live_broadcast.getId();

            try {
                // A malformed stats address leaves mLiveStatsUri as it was and does not fail this
                // step.
                mLiveStatsUri = new GenericUrl(new URI(System.getProperty("onair.youtube.stats", "http://youtube.com/live_stats") + "?v=" + mStreamId));
            } catch (URISyntaxException e) {

            }

            // The id is stored before the state moves, which the wait in getYoutubeUrl depends on.
            mCurrentEventData.state = YoutubeEventState.YES_GENERATE_BROADCAST;
            Log.e(TAG, "stateGenerateBroadcast done");
        } catch (GoogleJsonResponseException e) {
            ex_err[0] = new String(e.getDetails().getMessage());
            retVal = false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to generate broadcast");
            ex_err[0] = "Failed to generate broadcast";
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

    /**
     * Binds the record's stream to its broadcast by id; both exist by this state because the
     * earlier steps created them. The bind response replaces the stored broadcast.
     */
    private boolean stateBindLiveStreamToBroadcast(String[] ex_err) {
        boolean ret = true;

        try {
            Log.e(TAG, "stateBindLiveStreamToBroadcast start");

            YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(mCurrentEventData.youtube_live_broadcast.getId(), "id,contentDetails,status");
            liveBroadcastBind.setStreamId(mCurrentEventData.youtube_live_stream.getId());

            mCurrentEventData.youtube_live_broadcast = liveBroadcastBind.execute();

            mCurrentEventData.state = YoutubeEventState.YES_BIND_LIVESTREAM_TO_BROADCAST;
            Log.e(TAG, "stateBindLiveStreamToBroadcast done");
        } catch (GoogleJsonResponseException e) {
            ex_err[0] = new String(e.getDetails().getMessage());
            ret = false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to bind live stream to broadcast");
            ex_err[0] = "Failed to bind live stream to broadcast";
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }


    /**
     * Reads back the stream's CDN to get the ingestion info the server assigned, and only then
     * marks the record BINDED, the state from which the address getters answer.
     */
    private boolean stateReportRtmpIngestion(String[] ex_err) {
        boolean ret = true;

        try {
            Log.e(TAG, "stateReportRtmpIngestion - start");
            YouTube.LiveStreams.List liveStreamRequest = mYoutube.liveStreams().list("cdn");
            liveStreamRequest.setId(mCurrentEventData.youtube_live_stream.getId());
            LiveStreamListResponse returnedStream = liveStreamRequest.execute();

            List<LiveStream> streamList = returnedStream.getItems();
            // An empty result fails without setting error text, so the caller shows the try count
            // or an older message.
            if (streamList.isEmpty()) {
                Log.e(TAG, "stateReportRtmpIngestion - failed to get live stream info done");
                ret = false;
            } else {
                mCurrentEventData.youtube_ingestion_info = streamList.get(0).getCdn().getIngestionInfo();
                mCurrentEventData.state = YoutubeEventState.YES_BINDED;
                Log.e(TAG, "stateReportRtmpIngestion - done");
            }
        } catch (GoogleJsonResponseException e) {
            ex_err[0] = new String(e.getDetails().getMessage());
            ret = false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to get ingestion addr");
            ex_err[0] = "Failed to get ingestion addr";
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Drives the setup state machine: UNINIT to GENERATE_LIVESTREAM to GENERATE_BROADCAST to
     * BIND_LIVESTREAM_TO_BROADCAST to BINDED. Each pass tries the step for the current state. A
     * failed step stays in its state and is retried after 5 s. The loop ends at BINDED or later,
     * on user abort, or when the user is not enabled for live streaming. It does nothing when no
     * event record exists.
     */
    private void handleStartEvent(int height) {
        // Cleared first so that an abort requested before this run does not cancel it.
        mUserAbort = false;
        // Total shown in every "Step n of 7" label; steps 6 and 7 are the two transitions in
        // handleTransit.
        int step_count = 7;

        if (mCurrentEventData != null) {
            mIsBusy = true;
            // Consecutive failures of the current step, shown as " try #n" and reset to 0 after a
            // success; for example the third failure in a row shows " try #3".
            int currStep = 0;
            // Shared by all steps and not cleared between them, so the try count appears only
            // while no step has stored a message yet.
            String[] ex_err = new String[1];

            // When every call succeeds, one pass runs all blocks in order, since each block tests
            // the state the block before it just set. A failure leaves the state unchanged, so the
            // later blocks are skipped, the pass sleeps 5 s, and the next pass retries the same
            // step.
            do {

                if (mCurrentEventData.state == YoutubeEventState.YES_UNINIT && !mUserAbort) {
                    // generate live stream
                    if (mUserAbort) {
                        break;
                    }

                    mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, String.format("Step %d of %d Creating YouTube event", 1, step_count), -1);
                    mLastStatus = String.format("Step %d of %d Creating YouTube event", 1, step_count);
                    // Step 1 runs stateGenerateLiveStream; it is the only step that checks for an
                    // account not enabled for live streaming.
                    if (!stateGenerateLiveStream(height, ex_err)) {
                        currStep++;

                        if (ex_err[0] != null) {
                            // A match tells the host through onUserMonkey and the status line and
                            // leaves the loop at once, without the 5 s retry.
                            if (ex_err[0] != null && ex_err[0].compareToIgnoreCase(MSG_USER_NOT_ENABLED) == 0) {
                                mEventsHandler.get().onUserMonkey();
                                mEventsHandler.get().onSetYoutubeStatusEx(String.format(" %s", ex_err[0]));
                                break;
                            } else {
                                mEventsHandler.get().onSetYoutubeStatusEx(String.format("%s", ex_err[0]));
                            }
                        }

                        if (ex_err[0] != null && ex_err[0].compareToIgnoreCase(MSG_USER_NOT_ENABLED) == 0) {
                            mEventsHandler.get().onUserMonkey();
                            mEventsHandler.get().onUserNotEnabledYoutubeLiveStreaming();
                            break;
                        } else {

                            try {
                                Thread.sleep(5000, 0);
                            } catch (InterruptedException e) {

                            }
                        }
                    } else {
                        if (mUserAbort) {
                            break;
                        }
                        currStep = 0;
                        mEventsHandler.get().onTurnOffYoutubeStatusEx();
                    }
                }

                if (mUserAbort) {
                    break;
                }

                if (mCurrentEventData.state == YoutubeEventState.YES_GENERATE_LIVESTREAM && !mUserAbort) {
                    if (mUserAbort) {
                        break;
                    }

                    mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, String.format("Step %d of %d Creating YouTube livestream", 2, step_count), -1);
                    mLastStatus = String.format("Step %d of %d Creating YouTube livestream", 2, step_count);
                    // Step 2 runs stateGenerateBroadcast with the record's title and privacy.
                    if (!stateGenerateBroadcast(ex_err)) {
                        currStep++;

                        if (ex_err[0] == null)
                            mEventsHandler.get().onSetYoutubeStatusEx(String.format(" try #%d", currStep));
                        else
                            mEventsHandler.get().onSetYoutubeStatusEx(String.format("%s", ex_err[0]));

                        try {
                            Thread.sleep(5000, 0);
                        } catch (InterruptedException e) {

                        }
                    } else {
                        if (mUserAbort) {
                            break;
                        }

                        currStep = 0;
                        mEventsHandler.get().onTurnOffYoutubeStatusEx();

                    }
                }

                if (mUserAbort) {
                    break;
                }

                if (mCurrentEventData.state == YoutubeEventState.YES_GENERATE_BROADCAST && !mUserAbort) {
                    if (mUserAbort) {
                        break;
                    }

                    mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, String.format("Step %d of %d Binding stream to event", 3, step_count), -1);
                    mLastStatus = String.format("Step %d of %d Binding stream to event", 3, step_count);
                    // Step 3 runs stateBindLiveStreamToBroadcast on the stream and broadcast made
                    // by steps 1 and 2.
                    if (!stateBindLiveStreamToBroadcast(ex_err)) {
                        currStep++;

                        if (ex_err[0] == null)
                            mEventsHandler.get().onSetYoutubeStatusEx(String.format(" try #%d", currStep));
                        else
                            mEventsHandler.get().onSetYoutubeStatusEx(String.format("%s", ex_err[0]));

                        try {
                            Thread.sleep(5000, 0);
                        } catch (InterruptedException e) {

                        }
                    } else {
                        if (mUserAbort) {
                            break;
                        }

                        currStep = 0;
                        mEventsHandler.get().onTurnOffYoutubeStatusEx();
                    }
                }

                if (mUserAbort) {
                    break;
                }

                if (mCurrentEventData.state == YoutubeEventState.YES_BIND_LIVESTREAM_TO_BROADCAST && !mUserAbort) {
                    if (mUserAbort) {
                        break;
                    }

                    mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, String.format("Step %d of %d Getting YouTube input URL", 4, step_count), -1);
                    mLastStatus = String.format("Step %d of %d Getting YouTube input URL", 4, step_count);
                    // Step 4 runs stateReportRtmpIngestion, whose success sets BINDED.
                    if (!stateReportRtmpIngestion(ex_err)) {
                        currStep++;

                        if (ex_err[0] == null)
                            mEventsHandler.get().onSetYoutubeStatusEx(String.format(" try #%d", currStep));
                        else
                            mEventsHandler.get().onSetYoutubeStatusEx(String.format("%s", ex_err[0]));

                        try {
                            Thread.sleep(5000, 0);
                        } catch (InterruptedException e) {

                        }
                    } else {
                        if (mUserAbort) {
                            break;
                        }

                        currStep = 0;
                        mEventsHandler.get().onTurnOffYoutubeStatusEx();
                    }
                }

                if (mUserAbort) {
                    break;
                }

                // Reached in the same pass as the last success. It marks the event ready and gives
                // the host the primary address as ingestion address plus "/" plus stream name, the
                // backup address, the broadcast id and the requested height.
                if (mCurrentEventData.state == YoutubeEventState.YES_BINDED && !mUserAbort) {
                    mCurrentEventData.is_youtube_live = true;
                    mIsBusy = false;
                    mEventsHandler.get().onTurnOffYoutubeStatusEx();

                    if (!mUserAbort) {
                        if (mEventsHandler != null && mEventsHandler.get() != null) {

                            mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, String.format("Step %d of %d Event is up", 5, step_count), -1);
                            mLastStatus = String.format("Step %d of %d Event is up", 5, step_count);

                            mEventsHandler.get().onGotLiveStreamRtmp(mCurrentEventData.youtube_ingestion_info.getIngestionAddress() + "/" + mCurrentEventData.youtube_ingestion_info.getStreamName(), mCurrentEventData.youtube_ingestion_info.getBackupIngestionAddress(), mCurrentEventData.youtube_live_broadcast.getId(), height);
                        }
                    }
                }

                if (mUserAbort) {
                    Log.e(TAG, "UserAbort!");

                }
                // The states are declared in setup order, so an event already past BINDED
                // (testing, live or completed) ends the loop as BINDED does.
            } while (mCurrentEventData.state.compareTo(YoutubeEventState.YES_BINDED) < 0 && !mUserAbort);

            if (mUserAbort) {
                Log.e(TAG, "UserAbort!");

            }

            // Cleared on every exit, since each break lands after the loop; this covers abort and
            // the not-enabled case.
            mIsBusy = false;
        }
    }

    /**
     * Moves the broadcast to testing and then to live, retrying each transition every 5 s. If
     * setup is unfinished it first runs handleStartEvent synchronously on this thread with the
     * host's selected height. Both loops stop on abort or once terminateBroadcast has set
     * mClosingEvent.
     */
    private void handleTransit() {
        boolean wentLive = false;

        mUserAbort = false;

        if (mCurrentEventData != null) {

            // Any state before BINDED means setup has not finished.
            if (mCurrentEventData.state == YoutubeEventState.YES_UNINIT || mCurrentEventData.state == YoutubeEventState.YES_GENERATE_LIVESTREAM || mCurrentEventData.state == YoutubeEventState.YES_GENERATE_BROADCAST || mCurrentEventData.state == YoutubeEventState.YES_BIND_LIVESTREAM_TO_BROADCAST) {
                handleStartEvent(mEventsHandler.get().getSelectedResolutionHeight());
            }
            // A setup that was aborted or failed before the broadcast was made leaves nothing to
            // move.
            if (mCurrentEventData.youtube_live_broadcast == null) {
                return;
            }
            mIsBusy = true;
            int currStep = 0;
            String[] ex_err = new String[1];

            // youtube_live_broadcast was set by setup or by handleUserSelectedEvent.
            mStreamId = mCurrentEventData.youtube_live_broadcast.getId();

            // Runs while the broadcast is bound but not yet in testing; a success sets
            // TRANSITIONED_TESTING, which ends this loop and enters the next one in the same call.
            while (mCurrentEventData.state == YoutubeEventState.YES_BINDED && !mUserAbort && !mClosingEvent) {
                if (mEventsHandler != null && mEventsHandler.get() != null) {
                    if (mUserAbort) {
                        break;
                    }
                    mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, String.format("Step %d of %d Moving broadcast to testing mode", 6, 7), -1);
                    mLastStatus = String.format("Step %d of %d Moving broadcast to testing mode", 6, 7);
                }
                if (!stateTestStream(ex_err)) {
                    currStep++;

                    if (ex_err[0] == null) {
                        mEventsHandler.get().onSetYoutubeStatusEx(String.format(" try #%d", currStep));
                    } else {
                        // Server messages are replaced by a fixed waiting text for the status
                        // line.
                        ex_err[0] = "Waiting for YouTube";
                        mEventsHandler.get().onSetYoutubeStatusEx(String.format("%s", ex_err[0]));
                    }

                    try {
                        Thread.sleep(5000, 0);
                    } catch (InterruptedException e) {

                    }
                } else {
                    currStep = 0;
                    mEventsHandler.get().onTurnOffYoutubeStatusEx();
                }
            }

            // Only entered from TESTING; an event already LIVE skips both loops and reports
            // nothing new.
            while (mCurrentEventData.state == YoutubeEventState.YES_TRANSITIONED_TESTING && !mClosingEvent && !mUserAbort && !mUserAbort) {
                mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, String.format("Step %d of %d Moving broadcast to live mode", 7, 7), -1);
                mLastStatus = String.format("Step %d of %d Moving broadcast to live mode", 7, 7);

                if (!stateLiveSteam(ex_err)) {
                    currStep++;

                    if (ex_err[0] == null) {
                        mEventsHandler.get().onSetYoutubeStatusEx(String.format(" try #%d", currStep));
                    } else {
                        ex_err[0] = "Waiting for YouTube";
                        mEventsHandler.get().onSetYoutubeStatusEx(String.format("%s", ex_err[0]));
                    }

                    try {
                        Thread.sleep(5000, 0);
                    } catch (InterruptedException e) {

                    }
                } else {
                    wentLive = true;
                    // youtube_init is what isStreamUp reports.
                    mCurrentEventData.youtube_init = true;
                    currStep = 0;
                    mEventsHandler.get().onTurnOffYoutubeStatusEx();
                }


            }

            mIsBusy = false;

            if (mUserAbort) {
                Log.e(TAG, "UserAbort");

            }

            // The final status and onNotifyYoutubeUp are sent only when this call made the live
            // transition, not when it stopped early.
            if (wentLive) {
                mEventsHandler.get().onSetYoutubeStatus(0xFF00FF00, "Stream is up", -1);
                mLastStatus = "Stream is up";
                mEventsHandler.get().onNotifyYoutubeUp();
            }
        }
    }


    /**
     * Ends the current event on YouTube: a live broadcast is moved to complete, any other
     * broadcast is deleted. Every path then clears mWaitingForYoutube, wakes haveSelectedStream
     * and calls onYoutubeTerminated.
     */
    private void handleTerminate() {

        Log.e(TAG, "handleTerminate");
        mWaitingForYoutube = true;
        YouTube.LiveBroadcasts.Transition transitionRequest;
        if (mCurrentEventData != null && mCurrentEventData.youtube_live_broadcast != null) {
            if (mEventsHandler != null && mEventsHandler.get() != null) {
                mEventsHandler.get().onTerminatingEvent();
            }


            // Only a live broadcast is completed; if the complete call fails, the record is kept.
            if (mCurrentEventData.state == YoutubeEventState.YES_TRANSITIONED_LIVE) {
                Log.e(TAG, "handleTerminate - Starting");
                try {
                    Log.e(TAG, "stateTestStream start");
                     transitionRequest = mYoutube.liveBroadcasts().transition("complete", mCurrentEventData.youtube_live_broadcast.getId(), "status");
                    LiveBroadcast bx2 = transitionRequest.execute();
                    LiveBroadcastStatus status = bx2.getStatus();
                    String recordingStatus = status.getRecordingStatus();
                    if (mCurrentEventData == null) {
                        return;
                    }

                    mCurrentEventData.state = YoutubeEventState.YES_UNINIT;
                    mCurrentEventData = null;
                    mWaitingForYoutube = false;
                    mClosingEvent = false;

                    Log.e(TAG, "stateTestStream done");
                } catch (GoogleJsonResponseException e) {

                } catch (IOException e) {
                    Log.e(TAG, "stateTestStream error moving stream to completed");

                }
            } else {
                // Before live the broadcast is deleted instead, and the record is dropped whether
                // or not the delete succeeds.
                try {
                    Log.e(TAG, "stateTestStream start");
                    YouTube.LiveBroadcasts.Delete delReq = mYoutube.liveBroadcasts().delete(mCurrentEventData.youtube_live_broadcast.getId());

                    if (mCurrentEventData == null) {
                        return;
                    }
                    mCurrentEventData.state = YoutubeEventState.YES_COMPLETED;
                    delReq.execute();
                    mCurrentEventData = null;
                    mWaitingForYoutube = false;
                    mClosingEvent = false;
                    Log.e(TAG, "stateTestStream done");
                } catch (GoogleJsonResponseException e) {
                    mCurrentEventData = null;
                    mWaitingForYoutube = false;
                    mClosingEvent = false;
                } catch (IOException e) {
                    mCurrentEventData = null;
                    mWaitingForYoutube = false;
                    mClosingEvent = false;
                    Log.e(TAG, "stateTestStream error moving stream to completed");
                }

                // Status text changes only on this path; completing a live broadcast leaves the
                // last status as it was.
                mLastStatus = "Stream terminated";

            }
        } else {
            // No broadcast reached YouTube: the record is cleared as on the paths above.
            mCurrentEventData = null;
            mClosingEvent = false;
        }
        // unlock everyone waiting on this
        mWaitingForYoutube = false;
        synchronized (mYoutubeLock) {
            mYoutubeLock.notifyAll();
        }
        if (mEventsHandler != null && mEventsHandler.get() != null)
            mEventsHandler.get().onYoutubeTerminated();
    }

    /**
     * Asks the API to move the broadcast to live and, on success, marks the record
     * TRANSITIONED_LIVE. A failure stores the server message or a fixed text and leaves the state
     * at testing for the next try.
     */
    private boolean stateLiveSteam(String[] ex_err) {
        boolean ret = true;
         YouTube.LiveBroadcasts.Transition transitionRequest;
        LiveBroadcast bx2;
        LiveBroadcastStatus status;
        String recordingStatus;

        try {
            Log.e(TAG, "stateTestStream start");
            transitionRequest = mYoutube.liveBroadcasts().transition("live", mCurrentEventData.youtube_live_broadcast.getId(), "status");
            bx2 = transitionRequest.execute();
            status = bx2.getStatus();
            recordingStatus = status.getRecordingStatus();
            mCurrentEventData.state = YoutubeEventState.YES_TRANSITIONED_LIVE;
            Log.e(TAG, "stateTestStream done");
        } catch (GoogleJsonResponseException e) {
            ex_err[0] = new String(e.getDetails().getMessage());
            ret = false;
            Log.e(TAG, ex_err[0]);
        } catch (IOException e) {
            ex_err[0] = "stateTestStream error moving stream to live";
            Log.e(TAG, "stateTestStream error moving stream to live");
            ret = false;
        }

        return ret;
    }

    /**
     * Moves the broadcast to testing and marks the record TRANSITIONED_TESTING. A
     * GoogleJsonResponseException without details fails without setting any error text in this
     * call.
     */
    private boolean stateTestStream(String[] ex_err) {
        boolean ret = true;
        YouTube.LiveBroadcasts.Transition transitionRequest;
        LiveBroadcast bx2;
        LiveBroadcastStatus status;
        String recordingStatus;
        try {
            Log.e(TAG, "stateTestStream start");
            transitionRequest = mYoutube.liveBroadcasts().transition("testing", mCurrentEventData.youtube_live_broadcast.getId(), "status");
            bx2 = transitionRequest.execute();
            status = bx2.getStatus();
            recordingStatus = status.getRecordingStatus();
            mCurrentEventData.state = YoutubeEventState.YES_TRANSITIONED_TESTING;
            Log.e(TAG, "stateTestStream done");
        } catch (GoogleJsonResponseException e) {
            // a redundant transition means the broadcast is already in testing
            if (e.getDetails() != null && e.getDetails().getMessage() != null) {
                ex_err[0] = new String(e.getDetails().getMessage());
                if (ex_err[0].compareToIgnoreCase("Redundant transition")  == 0) {
                    mCurrentEventData.state = YoutubeEventState.YES_TRANSITIONED_TESTING;
                    return true;
                }
                Log.e(TAG, ex_err[0]);
            }
            ret = false;
        } catch (IOException e) {
            Log.e(TAG, "stateTestStream error moving stream to testing");
            ex_err[0] = "stateTestStream error moving stream to testing";
            ret = false;
        }

        return ret;
    }


    /**
     * Creates an event record only when none exists; name and privacy sent while an event exists
     * are ignored. Either way it clears the wait flag and wakes haveSelectedStream.
     */
    private void handleNewChannelData(boolean isPublic, String name) {
        if (mCurrentEventData == null) {
            mCurrentEventData = new CurrentYoutubeEventData(name, isPublic);
        }
        synchronized (mYoutubeLock) {
            mWaitingForYoutube = false;
            mYoutubeLock.notifyAll();
        }
    }

    private long lastStats = 0;

    /**
     * Fetches the viewer count with a plain GET to mLiveStatsUri and parses the body as a decimal
     * integer. It reports -1 when there is no record, the record is COMPLETED, there is no
     * address, the status is not a success or the body is empty; an I/O error or a null body
     * reports nothing.
     */
    private void handleRequestStatistics() {
        Log.e(TAG, "handleRequestStatistics");

        if (mCurrentEventData != null && mCurrentEventData.state != YoutubeEventState.YES_COMPLETED && mLiveStatsUri != null) {
            Log.e(TAG, "handleRequestStatistics -> ok 1");
            try {
                HttpRequest req = mHttpFactory.buildGetRequest(mLiveStatsUri);
                HttpResponse resp = req.execute();
                if (resp.isSuccessStatusCode()) {

                    Log.e(TAG, "handleRequestStatistics -> response ok");
                    InputStream is = resp.getContent();
                    if (is != null) {
                        Long contentLength = resp.getHeaders().getContentLength();
                        // 11, the length of "-2147483648", the longest text an int can print; a
                        // Content-Length that is missing, zero or above 11 gives a zero-size
                        // buffer.
                        int maxCountLength = String.valueOf(Integer.MIN_VALUE).length();
                        // Example: Content-Length 3 gives respSize 3 and a body "157" becomes 157;
                        // Content-Length 12 gives 0, nothing is read and -1 is reported.
                        int respSize = (contentLength != null && contentLength > 0 && contentLength <= maxCountLength) ? contentLength.intValue() : 0;

                        int offset = 0;
                        byte[] responce = new byte[respSize];
                        // read may return fewer bytes than asked, so it loops until the buffer is
                        // full or the stream ends.
                        while (offset < respSize) {
                            int ret = is.read(responce, offset, respSize - offset);
                            if (ret < 0) {

                                break;
                            }
                            offset += ret;
                        }

                        // if anything was read, the response is the viewer count

                        if (offset > 0) {

                            String viewers = new String(responce, 0, offset);
                            mLastViewres = Integer.parseInt(viewers);
                            mEventsHandler.get().onGotYoutubeStatistics(mLastViewres);
                        } else {

                            mEventsHandler.get().onGotYoutubeStatistics(-1);
                        }
                    }
                } else {
                    Log.e(TAG, "handleRequestStatistics oopsy daisy");
                    mEventsHandler.get().onGotYoutubeStatistics(-1);
                }
                // Releases the connection after a success or a non-success status.
                resp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mEventsHandler.get().onGotYoutubeStatistics(-1);
            Log.e(TAG, "handleRequestStatistics -> missing something");
        }
    }

    /**
     * Polls until the stream's health is good, live or ready, then until the broadcast's life
     * cycle shows the status that must come before the target, then requests the transition to the
     * target. Each poll after the first waits 1 s, and either loop returns false once
     * goingToBackround cleared mAppOnline.
     */
    private boolean transiteTo(String to) {
        boolean ret = true;

        // Status the broadcast must show first: ready before testing, testing before any other
        // target; for example a target of "live" waits for "testing".
        String ToStatus = to.compareTo("testing") == 0 ? "ready" : "testing";

        try {
            // Counts polls across both loops, so the second loop also sleeps before its first
            // poll.
            int iteration = 1;
            String ss;
            do {

                if (iteration > 1) {
                    try {
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException e) {

                    }
                }


                YouTube.LiveStreams.List liveStreams = mYoutube.liveStreams().list("status,id");
                liveStreams.setId(mCurrentEventData.videoId);

                LiveStreamListResponse streamz = liveStreams.execute();

                List<LiveStream> streams = streamz.getItems();
                LiveStream myStream = streams.get(0);
                String status = myStream.getStatus().getHealthStatus().getStatus();
                ss = status;
                Log.e(TAG, "iteration " + iteration + " " + status);
                iteration++;


            } while (ss.compareTo("good") != 0 && mAppOnline && ss.compareTo("live") != 0 && ss.compareTo("ready") != 0);

            if (!mAppOnline) {
                return  false;
            }


            do {
                if (iteration > 1) {
                    try {
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException e) {

                    }
                }
                YouTube.LiveBroadcasts.List broadcasts = mYoutube.liveBroadcasts().list("status,id");
                broadcasts.setId(mCurrentEventData.broadcastId);
                LiveBroadcastListResponse response = broadcasts.execute();
                List<LiveBroadcast> bxes = response.getItems();
                LiveBroadcast myBx = bxes.get(0);
                LiveBroadcastStatus status = myBx.getStatus();
                String myStatus = status.getLifeCycleStatus();
                String lx = status.getRecordingStatus();
                ss = myStatus;
                Log.e(TAG, "iteration " + iteration + " " + myStatus + " " + lx);
                iteration++;
            } while (ss.compareTo(ToStatus) != 0 && mAppOnline && ss.compareTo("live") != 0 && ss.compareTo("ready") != 0);

            if (!mAppOnline) {
                return  false;
            }

            Log.e(TAG, "Transition to testing");
            YouTube.LiveBroadcasts.Transition transitionRequest = mYoutube.liveBroadcasts().transition(to, mCurrentEventData.broadcastId, "status");
            LiveBroadcast bx2 = transitionRequest.execute();
            LiveBroadcastStatus status = bx2.getStatus();
            String s = status.getRecordingStatus();

            Log.e(TAG, "Post transition status is " + s);
        } catch (IOException e) {
            Log.e(TAG, "Post transition Crap");
            ret = false;
        }

        return ret;
    }


    /**
     * Fetches the stream's status and health for the log only; it returns false on an I/O error
     * and true otherwise.
     */
    private boolean getStreamStatus() {

        boolean ret = true;
        try {

            YouTube.LiveStreams.List liveStreams = mYoutube.liveStreams().list("status,id");
            liveStreams.setId(mCurrentEventData.videoId);

            LiveStreamListResponse streamz = liveStreams.execute();

            LiveStream myStream = streamz.getItems().get(0);
            LiveStreamStatus status = myStream.getStatus();
            Log.e(TAG, "getStreamStatus -> " + status.getStreamStatus() + " - " + status.getHealthStatus().getStatus());
        } catch (IOException e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Marks the app online again and, if handleMakeBroadcast produced a stream, queues transit.
     */
    public void backToForeGround() {
        mAppOnline = true;
        if (mStreamUp) {
            transit();
        }
    }

    /**
     * Stops the polling loops in transiteTo at their next check.
     */
    public void goingToBackround() {
        mAppOnline = false;
    }

    /**
     * The second argument reaches handleAuthResult as the status compared against
     * Activity.RESULT_OK.
     */
    public void authResult(int requestCode, int resultCode, Intent data) {
        mHandler.authResult(requestCode, resultCode, data);
    }

    /**
     * New stream description with an RTMP CDN format built from the height, for example 1080 gives
     * "1080p", and a fixed title; nothing is sent until the caller inserts it.
     */
    private LiveStream genererateLiveStream(int height) {
        CdnSettings cdn = new CdnSettings();
        cdn.setFormat(String.format("%dp", height));
        cdn.setIngestionType("rtmp");
        LiveStreamSnippet snippet = new LiveStreamSnippet();
        snippet.setTitle("ZixiYoutubeRtmp");

       LiveStream ret = new LiveStream();
        ret.setKind("youtube#livestream");
        ret.setCdn(cdn);
        ret.setSnippet(snippet);

        return ret;
    }


    /**
     * On RESULT_OK, takes the account name from the picker's Intent and fetches a token for
     * YOUTUBE_SCOPE with GoogleAuthUtil.getToken, a blocking call that may not run on the main
     * thread and here runs on the looper thread. A UserRecoverableAuthException hands the consent
     * Intent to the host; other errors are logged and leave the user signed out. Any other status
     * is ignored.
     */
    private void handleAuthResult(int requestCode, int requestStatus, Intent data) {
        if (requestStatus == Activity.RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String auth = null;
            try {
                auth = GoogleAuthUtil.getToken(
                        mContext.get(),
                        email,
                        YOUTUBE_SCOPE, null);
                // mGac is set only after getToken succeeded, so haveUser stays false when the
                // token fetch fails.
                mGac = new GoogleAccountCredential(mContext.get(), YOUTUBE_SCOPE);
                mGac.setSelectedAccountName(email);
                mUserEmail = email;
                mUserAuth = auth;
                mEventsHandler.get().onAuthSucceeded(mUserEmail);
                // onAuthSucceeded fires before the client is built, but any request the host posts
                // from it is queued behind this message, so the client exists by the time that
                // request runs.
                handleYoutubeCreate();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UserRecoverableAuthException e) {
                Intent i = e.getIntent();
                mEventsHandler.get().requestLaunchIntent(i, AUTH_USER_AUTHORIZED_CODE);
            } catch (UserRecoverableNotifiedException e) {

            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the HTTP transport, JSON factory and the YouTube client authorized by mGac. The root
     * URL comes from the onair.youtube.root system property, falling back to the library default.
     */
    private void handleYoutubeCreate()
    {
        mHttpTransport = new NetHttpTransport();
        mJsonFucktory = new JacksonFactory();
        mHttpFactory = mHttpTransport.createRequestFactory();

        YouTube.Builder builder = new YouTube.Builder(
                mHttpTransport, mJsonFucktory, mGac);
        builder.setApplicationName(GOOGLE_APP_NAME);
        builder.setRootUrl(System.getProperty("onair.youtube.root", YouTube.DEFAULT_ROOT_URL));
        mYoutube = builder.build();
    }

    /**
     * One-shot path that does not use the event record: it inserts a new stream, binds it to the
     * first upcoming broadcast or to a newly created public one, reports the ingestion address,
     * and moves the broadcast straight to testing without retries. Any API error,
     * GoogleJsonResponseException included since it extends IOException, ends in the single catch
     * and is only logged.
     */
    private void handleMakeBroadcast(String title, int height) {
        mUserAbort = false;
        Log.e(TAG, "handleMakeBroadcast");

        if (mEventsHandler != null && mEventsHandler.get() != null) {
            mEventsHandler.get().onSetYoutubeStatus(0xFFFF8000, "Generating youtube event", -1);
            mLastStatus = "Generating youtube event";
        }

        try {
            YouTube.LiveBroadcasts.List liveBroadcasts = mYoutube.liveBroadcasts().list("id,snippet,status");
            liveBroadcasts.setBroadcastStatus("upcoming");

            liveBroadcasts.buildHttpRequest();

            LiveBroadcastListResponse liveBroadcastListResponse =liveBroadcasts.execute();

            List<LiveBroadcast> broadcasts = liveBroadcastListResponse.getItems();
            if (broadcasts != null) {
                LiveStream ls = genererateLiveStream(height);
                YouTube.LiveStreams.Insert liveStreamInsert = mYoutube.liveStreams().insert("snippet,cdn", ls);
                LiveStream returnedStream = liveStreamInsert.execute();

                YouTube.LiveBroadcasts.Bind liveBroadcastBind;
                // No upcoming broadcast, so one is created with generateBroadcast.
                if (broadcasts.size() == 0) {
                    Log.e(TAG, "Generate a new one");
                    LiveBroadcast broadcast = generateBroadcast(title);

                    LiveBroadcastStatus status = broadcast.getStatus();
                    if (status != null) {
                        Log.e(TAG, "BX status -> " + status.getLifeCycleStatus() + " - " + status.getRecordingStatus());
                    } else {
                        Log.e(TAG, "BX status null!");
                    }
                    // Bind each live stream to the live broadcast.
                    liveBroadcastBind = mYoutube.liveBroadcasts().bind(broadcast.getId(), "id,contentDetails,status");
                } else {
                    LiveBroadcastStatus status = broadcasts.get(0).getStatus();
                    // The first upcoming broadcast is reused only when its status came back;
                    // otherwise a new one is made.
                    if (status != null) {

                        Log.e(TAG, "BX status -> " + status.getLifeCycleStatus() + " - " + status.getRecordingStatus());
                        liveBroadcastBind = mYoutube.liveBroadcasts().bind(broadcasts.get(0).getId(), "id,contentDetails,status");
                    } else {
                        Log.e(TAG, "BX status null!");
                        LiveBroadcast broadcast = generateBroadcast(title);
                        // Bind each live stream to the live broadcast.
                        liveBroadcastBind = mYoutube.liveBroadcasts().bind(broadcast.getId(), "id,contentDetails,status");
                    }
                }
                liveBroadcastBind.setStreamId(returnedStream.getId());

                LiveBroadcast retBx = liveBroadcastBind.execute();
                if (retBx != null) {
                    String r = getIngestionAddress( returnedStream.getId());
                    mRtmpAddr = r;
                    // mStreamUp lets backToForeGround call transit later.
                    mStreamUp = true;
                    mLiveStreamId = returnedStream.getId();

                    mStreamId = retBx.getId();
                    Log.e(TAG, "handleMakeBroadcast -> RTMP ingestion url " + r);
                    // Reports the stream id, not the broadcast id, as the third argument, and no
                    // backup address.
                    mEventsHandler.get().onGotLiveStreamRtmp(r, null, mLiveStreamId, height);
                } else {
                    Log.e(TAG, "retBx NULL! GROUND");
                }


                LiveBroadcastStatus status = retBx.getStatus();
                String rs = status.getRecordingStatus();

                // The testing transition is requested right after binding, with no health polling
                // first.
                YouTube.LiveBroadcasts.Transition transitionRequest = mYoutube.liveBroadcasts().transition("testing", retBx.getId(), "status");
                LiveBroadcast bx2 = transitionRequest.execute();
                status = bx2.getStatus();
                String s= status.getRecordingStatus();

                Log.e(TAG, "Post transition status is " + s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        Log.e(TAG, "handleMakeBroadcast done");
    }

    /**
     * Inserts a public broadcast scheduled 5 s ahead with the monitor stream off, and returns the
     * server's copy, or null on an I/O error.
     */
    private LiveBroadcast generateBroadcast(String title) {
        LiveBroadcast ret = null;

        try {
            LiveBroadcastSnippet liveBroadcastSnippet = new LiveBroadcastSnippet();
            liveBroadcastSnippet.setTitle(title);
            long futureDateMillis = System.currentTimeMillis() + 5000;
            Date futureDate = new Date();
            futureDate.setTime(futureDateMillis);
            liveBroadcastSnippet.setScheduledStartTime(new DateTime(futureDate));

            LiveBroadcastContentDetails liveBroadcastContentDetails = new LiveBroadcastContentDetails();
            MonitorStreamInfo monitorStreamInfo = new MonitorStreamInfo();
            monitorStreamInfo.setEnableMonitorStream(false);
            liveBroadcastContentDetails.setMonitorStream(monitorStreamInfo);
            LiveBroadcastStatus liveBroadcastStatus = new LiveBroadcastStatus();
            liveBroadcastStatus.setPrivacyStatus("public");
            ret = new LiveBroadcast();
            ret.setKind("youtube#liveBroadcast");
            ret.setSnippet(liveBroadcastSnippet);
            ret.setStatus(liveBroadcastStatus);
            ret.setContentDetails(liveBroadcastContentDetails);

            YouTube.LiveBroadcasts.Insert insertRequest = mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", ret);

            ret = insertRequest.execute();
        } catch (IOException e) {
            e.printStackTrace();

        }

        return ret;
    }

    /**
     * Looks up the stream's CDN and returns the ingestion address plus "/" plus the stream name,
     * or null when no stream has that id; I/O errors propagate to handleMakeBroadcast.
     */
    private String getIngestionAddress(String streamId) throws IOException {
        String ret;
        YouTube.LiveStreams.List liveStreamRequest = mYoutube.liveStreams().list("cdn");
        liveStreamRequest.setId(streamId);
        LiveStreamListResponse returnedStream = liveStreamRequest.execute();

        List<LiveStream> streamList = returnedStream.getItems();
        if (streamList.isEmpty()) {
            ret = null;
        } else {
            IngestionInfo ingestionInfo =
                    streamList.get(0).getCdn().getIngestionInfo();
            ret = ingestionInfo.getIngestionAddress() + "/" +
                    ingestionInfo.getStreamName();
        }

        return ret;
    }

    /**
     * Only stores references and creates the locks; no thread runs and mHandler stays null until
     * start. Context and host are held weakly, so the caller must keep them alive.
     */
    public YouTubeHandler(Context context, YouTubeEvents eventsHandler) {
        mContext = new WeakReference<Context>(context);
        mEventsHandler = new WeakReference<YouTubeEvents>(eventsHandler);
        mReadyLock = new Object();
        mStreamUp = false;
        mWaitingForYoutube = false;
        mYoutubeLock = new Object();
        mIsBusy = false;
        mUserAbort = false;
        mLastStatus = "";
    }

    /**
     * Launches the Google account picker with AUTH_USER_REQUEST_CODE only when no credential
     * exists; once signed in, the request does nothing.
     */
    private void handleAuthUser() {
        if (mGac == null) {
            mEventsHandler.get().requestLaunchIntent(
                    AccountPicker.newChooseAccountIntent(null, null, USERS, false, null, null, null, null),
                    AUTH_USER_REQUEST_CODE);
        }

    }

    public void makeBroadcast(String title, int height) {
        mHandler.makeBroadcast(title, height);
    }

    public void authUser() {
        mHandler.authUser();
    }

    /**
     * Starts the looper thread once and waits until run has created mHandler, so the public
     * methods that post to mHandler work as soon as start returns. The lock is held from the check
     * until wait releases it, and run must take it to notify, so the notify cannot come before the
     * wait. A second call does nothing.
     */
    public void start() {

        synchronized (mReadyLock) {
            if (!mRunning) {
                mRunning = true;
                mHandlerThread = new Thread(this);
                mHandlerThread.start();
                try {
                    mReadyLock.wait();
                } catch (InterruptedException e) {

                }
                mReady = true;
            }
        }
    }

    /**
     * Body of the looper thread: clears the event records, prepares a Looper, creates
     * InternalHandler on it, signals start, then processes messages until the Looper quits.
     */
    @Override
    public void run() {
        Log.e(TAG, "Starting");
        mCurrentEventData = null;
        mChangingEventData = null;
        Looper.prepare();
        // Handler's no-argument constructor binds to the current thread's Looper, so this has to
        // follow Looper.prepare.
        mHandler = new InternalHandler(this);

        synchronized (mReadyLock) {
            mReadyLock.notifyAll();
        }

        Looper.loop();

        Log.e(TAG + "_thread", "done");

    }
}
