/*
 * Captures camera or USB video plus microphone audio, encodes both, and sends the encoded frames
 * through the Zixi SDK to a Zixi, bonded, RTMP or YouTube destination. Public methods post
 * messages to a BackFragmentHandler running on its own HandlerThread; onToggleConnection,
 * onNewSettings and the camera handlers run there. SDK, encoder, sniffer, USB and YouTube
 * callbacks arrive from other components and feed back into that handler. ZixiConnectionStuff
 * holds connection state and RecordingStuff holds pipeline state, with AtomicBoolean flags that
 * drop or delay overlapping toggles. A polling thread gathers statistics once a second while
 * connected, and UI updates go out through a weakly held IBackFragmentEvents.
 */
package zixi.com.zixionaircore.onair.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavo.zixi.zixisdkcore.ZixiConnectionSettings;
import com.quasavo.zixi.zixisdkcore.ZixiErrors;
import com.quasavo.zixi.zixisdkcore.ZixiRtmpSettings;
import com.quasavo.zixi.zixisdkcore.ZixiSdk;
import com.quasavo.zixi.zixisdkcore.ZixiSdkEvents;
import com.velnorel.onair.usb.IUsbDeviceStates;
import com.velnorel.onair.usb.UVCCamera;
import com.velnorel.onair.usb.UVCCameraFormat;
import com.velnorel.onair.usb.UsbControlBlock;
import com.velnorel.onair.usb.UsbMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.StatsCollector;
import zixi.com.zixionaircore.onair.SystemConfiguration;
import zixi.com.zixionaircore.onair.YouTubeHandler;
import zixi.com.zixionaircore.onair.camera.ICamera;
import zixi.com.zixionaircore.onair.camera.OldCamera;
import zixi.com.zixionaircore.onair.encoding.AacEncoder;
import zixi.com.zixionaircore.onair.encoding.AvcEncoder;
import zixi.com.zixionaircore.onair.encoding.IAacEncoder;
import zixi.com.zixionaircore.onair.encoding.IAvcEncoder;
import zixi.com.zixionaircore.onair.encoding.NewAvcEncoder;
import zixi.com.zixionaircore.onair.encoding.NewAvcYuvEncoder;
import zixi.com.zixionaircore.onair.net.INetworkWatcher;
import zixi.com.zixionaircore.onair.net.NetworkWatcher;
import zixi.com.zixionaircore.onair.net.NetworkWatcherL;
import zixi.com.zixionaircore.onair.recorders.AudioSniffer;
import zixi.com.zixionaircore.onair.recorders.VideoSniffer;
import zixi.com.zixionaircore.onair.settings.ApplicationSettings;
import zixi.com.zixionaircore.onair.zixi.ZixiClock;

/**
 * Implements the callback interfaces of the components it creates, so the camera, sniffers,
 * encoders, SDK, USB monitor, network watcher and YouTube handler all report back to this one
 * object. setEventsHandler must be called before onCreateView, because onCreateView dereferences
 * the events handler to build the StatsCollector.
 */
public class BackFragment extends Fragment
        implements ICamera.ICameraEvents, ZixiSdkEvents, VideoSniffer.IVideoSnifferEvents,
        AudioSniffer.IAudioSnifferEvents, IAvcEncoder.IAvcEncoderEvents, IAacEncoder.IAacEncoderEventsHandler,

        IUsbDeviceStates , INetworkWatcher.INetworkWatcherEvents, NewAvcYuvEncoder.IOnFrameRenderDone,

        YouTubeHandler.YouTubeEvents

{
    /**
     * Contract with the hosting screen. It is held through a WeakReference, so most calls here
     * first check that get() is not null. Some calls, mostly in the YouTube relays, dereference it
     * directly and assume the host is still alive.
     */
    public interface IBackFragmentEvents
    {
        void onRecordingStarted();
        void onHaveCameraResolutions(ArrayList<Resolution> resolutions, List<int[]> fpses);
        void onCameraResolutionChanged(Resolution res);
        void onCameraFpsChanged(int fps);
        void onCameraNewFrame();
        void onHaveSurfaceTexture(SurfaceTexture st);
        /**
         * Supplies the preferences that onUserSelectedYoutubeEvent writes the changed video
         * settings into, when a selected event forces a new resolution.
         */
        SharedPreferences getSharedPrefs();
        /**
         * On new Android versions onConnectedToZixi runs RecordingStuff.initialize through this
         * call, so that EGL14.eglGetCurrentContext() returns the GL thread's context for the
         * encoder.
         */
        void runOnGlThread(Runnable runnable);
        void onHaveInternalEncoder(NewAvcEncoder newEncoder);
        void onHaveExternalEncoder(NewAvcYuvEncoder external);
        void onSetToggleCameraButtonEnabled(boolean b);
        void onFailedToConnectToCamera();
        void requestSettingsScreen();
        void notifyLostEncoder();
        void notifyStatusChanged(ConnectionStatus status);
        void onFailedToConnect( String s);
        void onUsbCamera();
        void onUsbDeviceNotConnected();
        void onUsbFrame( byte[] frame );
        void onUsbDeviceBusy();
        void onRecordingEnded();

        void onHaveUsbCameraResolutions(ArrayList<ApplicationSettings.UsbResolution> resolutions);

        void onUsbRenderDone();

        void onSetQuality( int quality , int percent, ConnectionStatus status );

        void onRecordingAndUsbDeviceDC();

        void onRequestRestart();

        /**
         * Checked before a built-in-camera toggle and before the automatic reconnect in
         * onActivityStarted. A false result leads to requestSettingsScreen rather than a connect.
         */
        boolean haveMinimumConnectionSettings();

        void setNetworkState( boolean wifi , boolean cell, boolean bonding );

        void requestLaunchIntent(Intent i , int code );

        void onAuthSucceeded(String authedWith);

        void onGotLiveStreamRtmp( String rtmp , String youtubeId , int height );

        void onSetYoutubeStatus( int color , String status , int hide );

        void onGeneratingYoutubeStream();

        void onYoutubeStreamTerminated();

        void onFailedGetYoutubeData();

        void onGotYoutubeStatistics( int viewers );

        boolean isYoutubeVersion();

        void onGotYoutubeLiveEvents(ArrayList<YouTubeHandler.YoutubeEvent> results);

        void onWaitingForYoutubeClose();

        void onSetYoutubeStatusEx(String format);

        void onTurnOffYoutubeStatusEx();

        void onNotifyYoutubeUp();

        void onToggleShareSettingsButton( boolean on );

        void onOpenShare();

        public void onSelectYoutubeEvent();

        void onToggleYoutubeSettingsButton(boolean b);

        void onHideCancelYoutubeEvent();

        void onShowCancelYoutubeEvent();

        void onUserMonkey();


        void onShowSettings();
    }
    public static final String TAG = BackFragment.class.getSimpleName().toString();

    /**
     * Tracks two independent readiness facts, camera connected and preview texture set, plus
     * whether a connect was already requested. Preview can start only when both facts hold.
     * setTexture and setCameraConnected each return true only if the other fact is already in
     * place, so whichever arrives second is the one that starts preview.
     */
    private static class AndroidCameraIsShit
    {
        private static final String TAG = AndroidCameraIsShit.class.getSimpleName().toString();
        private SurfaceTexture mPreviewTexture;
        private boolean mCameraIsConnected;
        private boolean mPreviewTextureIsValid;
        private boolean mRequestedCameraConnect;

        public AndroidCameraIsShit()
        {
            mPreviewTexture = null;
            mCameraIsConnected = false;
            mPreviewTextureIsValid = false;
            mRequestedCameraConnect = false;
        }

        public boolean requestedCamera()
        {
            Log.e(TAG , "requestedCamera -> " + ( mRequestedCameraConnect || mCameraIsConnected ));
            return ( mRequestedCameraConnect || mCameraIsConnected );
        }

        /**
         * Works as a one-shot claim. It returns false, and records the request, only on the first
         * call after construction or after cameraDced. For example, connectToCamera followed by
         * onRequestCameraPreview issues a single mCamera.connect, because the second call sees
         * true.
         */
        public boolean cameraConnectRequeted()
        {
            boolean ret = true;
            if ( mRequestedCameraConnect == false )
            {
                Log.e(TAG , "cameraConnectRequeted -> False");
                ret = false;
                mRequestedCameraConnect = true;
            }
            else
                Log.e(TAG , "cameraConnectRequeted -> True");
            return ret;
        }

        public void invalidateTexture()
        {
            Log.e(TAG , "invalidateTexture");
            mPreviewTextureIsValid = false;
            mPreviewTexture = null;
        }

        /**
         * Keeps the texture and reports true only when the camera is already connected. With the
         * camera still connecting it returns false, and setCameraConnected later returns true
         * instead.
         */
        public boolean setTexture( SurfaceTexture texture )
        {
            mPreviewTexture = texture;
            mPreviewTextureIsValid = true;

            Log.e(TAG , "setTexture -> " + ( mPreviewTextureIsValid && mCameraIsConnected));

            return mPreviewTextureIsValid && mCameraIsConnected;
        }

        public boolean setCameraConnected()
        {
            mCameraIsConnected = true;

            Log.e(TAG , "setCameraConnected -> " + ( mCameraIsConnected && mPreviewTextureIsValid));
            return mCameraIsConnected && mPreviewTextureIsValid;
        }

        /**
         * Clears the connected and requested flags but keeps the texture. The next connect request
         * is then honoured, and preview can restart once the camera reconnects. invalidateTexture
         * is called separately where the surface itself goes away.
         */
        public void cameraDced()
        {
            Log.e(TAG , "cameraDced");
            mCameraIsConnected = false;
            mRequestedCameraConnect = false;
        }

        public boolean canPreview()
        {
            Log.e(TAG , "canPreview -> " + (  mCameraIsConnected && mPreviewTextureIsValid));

            return ( mCameraIsConnected && mPreviewTextureIsValid );
        }

        public SurfaceTexture getPreview() { return ( mPreviewTexture ); }

        public boolean haveSetTexture()
        {
            return ( mPreviewTextureIsValid );
        }

    }
    private AndroidCameraIsShit mAndroidCameraIsShit = new AndroidCameraIsShit();
    /**
     * Held while a camera connect or camera toggle is in flight. handleConnectedToCamera and
     * onDisconnected clear it, and onToggleCamera re-posts itself while it is set.
     */
    private AtomicBoolean mCameraChanging;

    private SurfaceTexture                                  mPreviewSurface;
    private WeakReference<IBackFragmentEvents>              mEventsHandler;
    private ApplicationSettings                             mCurrentSettings;
    private ICamera                                         mCamera;
    private CameraType                                      mCurrentCameraType;

    private StatsCollector                                  mStatsCollector;

    private INetworkWatcher                                 mNetworkWatcher ;


    /**
     * onToggleCamera cycles between CT_BACK and CT_FRONT and maps any other value, including
     * CT_USB, to CT_BACK.
     */
    public enum CameraType
    {
        CT_FRONT,
        CT_BACK,
        CT_USB
    }


    /**
     * BAD_CONNECTION is never stored in mStatus by this class. getCurrentConnectionStatus derives
     * it from CONNECTED together with the badConnection statistic. DISCONNECTING is written
     * directly in onToggleConnection without a status notification.
     */
    public enum ConnectionStatus
    {
        PREPARING_YOUTUBE,
        ACCESSING_CURRENT_EVENTS,
        CONNECTED,
        DISCONNECTED,
        CONNECTING,
        DISCONNECTING,
        BAD_CONNECTION
    }


    /**
     * Connection state shared by the handler thread, SDK callbacks and the statistics thread. Its
     * fields are plain, apart from mIsConnectionChanging, which serialises connect and disconnect
     * work.
     */
    protected static class ZixiConnectionStuff
    {
        public long mLastReconnectTime = 0;
        public boolean mIsUserMonkey = false;
        /**
         * Zero until onZixiConnect succeeds, and reset to zero after disconnect. The RTMP
         * statistics reads skip the SDK calls while it is zero.
         */
        public long         mZixiHandle = 0;
        public int          mConnectionNum = 0;
        /**
         * Number of bindable network addresses passed at connect time or on a NIC update, or 1
         * with no network watcher. A count above 1 makes the statistics thread read two bonded
         * links separately.
         */
        public int mLinkCount = 0;
        public boolean mConnectionIsRtmpOut = false;
        /**
         * Loop condition for the statistics thread. onToggleConnection clears it before joining
         * that thread, so the loop ends within one sleep period.
         */
        public boolean                     mReadStatistics;
        public ConnectionStatus             mStatus = ConnectionStatus.DISCONNECTED;
        /**
         * Set when the activity stops while streaming, so that onActivityStarted or the next
         * onNewSettings restarts the connection. userToggleConnection and
         * onUserNotEnabledYoutubeLiveStreaming clear it so a deliberate stop is not undone.
         */
        public boolean                      mNeedReconnect = false;
        /**
         * Lock for onToggleConnection. It is taken with getAndSet(true), and a toggle that finds
         * it held is logged and dropped. The release paths are the disconnected, failed and
         * connected handlers, the YouTube early returns, and a non-zero connect result.
         */
        public AtomicBoolean                mIsConnectionChanging = new AtomicBoolean(false);
    }

    private ZixiConnectionStuff  mZixiConnectionStuff;
    private Thread mBroadcasterStatisticsThread;

    private boolean mWaitingForShare = false;

    /**
     * Owns the capture and encoding pipeline for one broadcast. initialize builds it and terminate
     * tears it down. Both are guarded by recordingStateChange, so a call that overlaps another
     * returns without doing anything rather than waiting.
     */
    protected static class RecordingStuff
    {
        public AtomicBoolean recordingStateChange = new AtomicBoolean(false);
        /**
         * Set by the first failed frame send so that only one automaticReconnect is scheduled.
         * toggleConnection consumes it, and a successful onZixiConnect clears it. While it is set,
         * a failed onZixiConnect retries instead of reporting the failure.
         */
        public AtomicBoolean restarting = new AtomicBoolean(false);
        public VideoSniffer videoSniffer = null;
        public AudioSniffer audioSniffer =null;
        public IAvcEncoder avcEncoder = null;
        public IAacEncoder aacEncoder = null;
        public RecordingStatistics recordingStatistics = new RecordingStatistics();
        /**
         * Shared media clock in 90000-per-second ticks. onRawAudioFrame advances it from the audio
         * byte count. When there is no microphone audio, the statistics thread sets it instead.
         * Video timestamps are read from it through onGetNewVideoPts and getClockTimestamp.
         */
        public ZixiClock deathClock = new ZixiClock();

        protected static class RecordingStatistics
        {
            public int rawAudioFrames = 0;
            public long rawAudioBytes = 0;
            public float fps = 0;
            public int rawVideoFrames = 0;
            public long startTime = 0;
            public long startTicks = 0;
            public int encodedVideoFrames = 0;
            public int encodedAudioFrames = 0;
            public long bitrate = 0;
            public long wifiBitrate = 0;
            public long cellBitrate = 0;
            public boolean badConnection = false;


            /**
             * Zeroes every counter and stamps startTime with wall-clock milliseconds.
             * getCurrentUpTime subtracts startTime, so uptime counts from the start of recording,
             * not from the connect request.
             */
            public void start()
            {
                startTicks = 0;
                rawAudioBytes = 0;
                fps = 0;
                badConnection = false;
                bitrate = 0;
                rawAudioFrames = 0;
                rawVideoFrames = 0;
                encodedVideoFrames = 0;
                encodedAudioFrames = 0;
                cellBitrate = 0;
                wifiBitrate = 0;
                startTime = System.currentTimeMillis();
            }

        }

        /**
         * Builds the pipeline in dependency order: statistics collector, clock reset, SDK muxer,
         * sniffers, encoders, statistics reset, and finally the camera recording toggle. context
         * is null on the older-Android path and is the GL thread's EGL context on the newer one.
         */
        public void initialize( BackFragment backFragment , EGLContext context)
        {
            if ( recordingStateChange.getAndSet(true) == false )
            {
                // In both YouTube modes the collector is started with the event URL from the
                // YouTube handler; other modes start it without one.
                if ( backFragment.getCurrentSettingMode() == ApplicationSettings.SettingMode.Youtube
                        || backFragment.getCurrentSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                    backFragment.mStatsCollector.start(backFragment.getYTEventUrl());
                else
                    backFragment.mStatsCollector.start();

                deathClock.reset();
                // The muxer is started on the current connection handle before any encoder exists,
                // so it is ready before the first encoded frame is sent.
                ZixiSdk.zixiStartMuxer(backFragment.mZixiConnectionStuff.mZixiHandle, 40, 66, 131072, false);

                // On older Android a VideoSniffer receives raw byte frames from the camera. On
                // newer versions no sniffer is created, and the encoder is fed from GL instead, so
                // videoSniffer stays null.
                if (backFragment.mCurrentSettings.getUsbSettings().isUsbEnabled() == false) {
                    if (SystemConfiguration.isNewAndroidVersion() == false) {
                        Log.e(TAG, "Start recording @ " + backFragment.mCurrentSettings.getVideoSettings().getSelectedResolution().toString());
                        long frameRate = backFragment.mCurrentSettings.getVideoSettings().getTheSelectedFrameRate();
                        // The selected frame rate is capped at 30 * 100000 = 3,000,000 before
                        // being handed to the sniffer.
                        if (frameRate > 30 * 100000)
                            frameRate = 30 * 100000;

                        videoSniffer = new VideoSniffer(backFragment,
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedResolution().height,
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedResolution().width,
                                frameRate);
                    }
                }
                else {
                    if (SystemConfiguration.isNewAndroidVersion() == false) {
                        videoSniffer = new VideoSniffer(backFragment,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().height,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().width,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedInterval());
                    }
                }

                // A microphone AudioSniffer is created only when audio is not disabled and either
                // USB is off or the USB audio source id is 0. In every other case audioSniffer and
                // aacEncoder stay null, and no audio clock updates come from here.
                if ( SystemConfiguration.disableAudio() == false )
                {
                    Log.e(TAG, "Starting audio recording @ " + backFragment.mCurrentSettings.getVideoSettings().getAudioSampleRate() );
                    if ( ( backFragment.mCurrentSettings.getUsbSettings().isUsbEnabled() == false ) ||
                         ( backFragment.mCurrentSettings.getUsbSettings().getAudioSourceId() == 0 ) )
                     audioSniffer = new AudioSniffer( backFragment ,
                             backFragment.mCurrentSettings.getVideoSettings().getAudioSampleRate() ,
                             1 ,
                             2
                                             );
                }

                if ( videoSniffer != null )
                    videoSniffer.start();

                if ( audioSniffer != null )
                    audioSniffer.start();

                IAvcEncoder.AvcEncoderParameters parameters ;
                boolean useYuv = false;

                if ( backFragment.mCurrentSettings.getUsbSettings().isUsbEnabled() == false ) {
                    long frameRate = backFragment.mCurrentSettings.getVideoSettings().getFrameRateMax();
                    // The maximum frame rate is capped at 30000. Dividing by 1000 gives the whole
                    // frame rate handed to the encoder, and 100 * frameRate is passed as well. For
                    // example, 30000 gives 30 and 3,000,000, and 24000 gives 24 and 2,400,000.
                    if (frameRate > 30 * 1000)
                        frameRate = 30 * 1000;

                    if (SystemConfiguration.isNewAndroidVersion() == true) {
                        parameters = new IAvcEncoder.AvcEncoderParameters(
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedResolution().width,
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedResolution().height,
                                (int) (frameRate / 1000),
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedBitrate(),
                                12,
                                100 * frameRate,
                                context
                        );
                    } else {
                        // The byte-buffer encoder also needs the camera preview format and the
                        // camera's maximum resolution, taken from mCamera. The built-in camera
                        // must therefore exist on this path.
                        parameters = new IAvcEncoder.AvcEncoderParameters(
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedResolution().width,
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedResolution().height,
                                (int) (frameRate / 1000),
                                backFragment.mCurrentSettings.getVideoSettings().getSelectedBitrate(),
                                12,
                                backFragment.mCamera.getPreviewFormat(),
                                backFragment.mCamera.getMaxResolution().width,
                                backFragment.mCamera.getMaxResolution().height,
                                100 * frameRate
                        );
                    }
                }
                else
                {
                    // USB paths take fps, bitrate and interval straight from the USB settings
                    // without the 30000 cap. useYuv marks the input as YUV frames for the encoder.
                    if ( SystemConfiguration.isNewAndroidVersion() == false ) {
                        parameters = new IAvcEncoder.AvcEncoderParameters(
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().width,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().height,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedFps(),
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedBitrate(),
                                12,
                                13294765,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().width,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().height,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedInterval()

                        );
                    }
                    else
                    {
                        parameters = new IAvcEncoder.AvcEncoderParameters(
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().width,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedResolution().height,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedFps(),
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedBitrate(),
                                12,
                                backFragment.mCurrentSettings.getUsbSettings().getSelectedInterval(),
                                context
                        );
                    }
                    useYuv = true;
                }

                // Encoder choice: AvcEncoder on older Android, NewAvcYuvEncoder for USB on newer
                // Android (this fragment also receives its render-done callback), and
                // NewAvcEncoder for the built-in camera on newer Android.
                if ( SystemConfiguration.isNewAndroidVersion() == false )
                    avcEncoder = new AvcEncoder( backFragment , parameters , useYuv);
                else {
                    if (backFragment.mCurrentSettings.getUsbSettings().isUsbEnabled() == true)
                        avcEncoder = new NewAvcYuvEncoder(backFragment, parameters, deathClock, backFragment);
                    else
                        avcEncoder = new NewAvcEncoder(backFragment, parameters, deathClock);
                }

                avcEncoder.initialize();

                // The AAC encoder exists only when an AudioSniffer was created. Its 128000 matches
                // the amount added to the connection's maxBitrate in onToggleConnection.
                if ( audioSniffer != null )
                {
                    IAacEncoder.AacEncoderParameters aacParams = new IAacEncoder.AacEncoderParameters(
                            backFragment.mCurrentSettings.getVideoSettings().getAudioSampleRate(),
                            128000,
                            1,
                            2
                    );
                    aacEncoder = new AacEncoder( backFragment , aacParams );
                    aacEncoder.initialize();
                }

                recordingStatistics.start();
                // The built-in camera's recording toggle is flipped only after both encoders
                // exist. onToggleConnection flips it back before terminate. USB capture has no
                // such toggle.
                if ( backFragment.mCurrentSettings.getUsbSettings().isUsbEnabled() == false )
                    backFragment.mCamera.toggleRecording();

                recordingStateChange.set(false);
            }
        }

        /**
         * Tears down in producer-first order: sniffers stop before the encoders they feed, and the
         * clock stops last. avcEncoder is dereferenced without a check, so terminate expects a
         * completed initialize.
         */
        void terminate()
        {
            Log.e(TAG, "terminate started");
            if ( recordingStateChange.getAndSet(true) == false )
            {
                if ( videoSniffer != null )
                {
                    Log.e(TAG, "video sniffer");
                    videoSniffer.end();
                    videoSniffer = null;
                    Log.e(TAG, "video sniffer done");
                }
                if ( SystemConfiguration.disableAudio() == false && audioSniffer != null )
                {
                    Log.e(TAG, "audio sniffer");
                    audioSniffer.end();
                    audioSniffer = null;
                    Log.e(TAG, "audio sniffer done");
                }
                Log.e(TAG, "avc encoder");
                avcEncoder.terminate();
                avcEncoder = null;
                Log.e(TAG,"avc encoder done");
                if ( SystemConfiguration.disableAudio() == false && aacEncoder != null )
                {
                    Log.e(TAG , "aac encoder");
                    aacEncoder.terminate();
                    aacEncoder = null;
                    Log.e(TAG,"aac encoder done");
                }
                // The clock is terminated but the object is kept. initialize calls
                // deathClock.reset on the next broadcast.
                deathClock.terminate();

                recordingStateChange.set(false);
            }

            Log.e(TAG, "terminate done");
        }




    }

    /**
     * With turnOn, the camera is created lazily and connected only if this call wins the connect
     * claim. Preview then starts on the texture already recorded, or on mPreviewSurface after
     * handing it to the camera. With turnOn false, mCamera is disconnected and must already exist.
     */
    public void onRequestCameraPreview(boolean turnOn )
    {
        Log.e(TAG, "onRequestCameraPreview " + turnOn);
        if ( turnOn == true )
        {
            if ( mCamera == null )
                mCamera = new OldCamera(this);

            if (mAndroidCameraIsShit.cameraConnectRequeted() == false)
                mCamera.connect(mCurrentCameraType);

            if ( mAndroidCameraIsShit.haveSetTexture() == true )
                mCamera.startPreview();
            else
            if ( mPreviewSurface != null )
            {
                mCamera.setCameraPreview(mPreviewSurface);
                mCamera.startPreview();
            }
        }
        else
        {
            mAndroidCameraIsShit.cameraDced();
            mCamera.disconnect();
        }
    }

    private RecordingStuff mRecordingStuff ;
    private AtomicBoolean mRecordingUp;

    /**
     * The USB camera is replaced in onConnect and set to null on detach or disconnect. The monitor
     * is created only when the first settings enable USB.
     */
    protected static class UsbStuff
    {
        public UVCCamera camera;
        public UsbMonitor monitor;
    }

    private boolean mIsFirstTime = false;
    private UsbStuff mUsbStuff;

    /**
     * Runs fragment work on the HandlerThread looper. It holds the fragment weakly, and
     * handleMessage drops a message if the fragment is gone. As an inner class it also reads
     * mZixiConnectionStuff directly in toggleConnection.
     */
    private class BackFragmentHandler extends Handler
    {

        private final WeakReference<BackFragment> mFragmentRef;
        private static final int MSG_NEW_SETTINGS = 2;
        private static final int MSG_DISCONNECTED_ZIXI = 7;
        private static final int MSG_FAILED_CONNECTING_TO_ZIXI = 6;
        private static final int MSG_CONNECTED_TO_ZIXI = 5;
        private static final int MSG_TOGGLE_CONNECTION = 4;
        private static final int MSG_DISCONNECT_CAMERA = 3;
        private static final int MSG_CONNECT_CAMERA = 1;
        private static final int MSG_TOGGLE_CAMERA = 8;
        private static final int MSG_NETWORK_CHANGED = 9;
        private static final int MSG_CONNECTED_TO_CAMERA = 10;


        public BackFragmentHandler(BackFragment backFragment, Looper looper)
        {
            super(looper);
            mFragmentRef = new WeakReference<>(backFragment);
        }

        public void connectToCamera( CameraType ct )
        {
            sendMessage(obtainMessage(MSG_CONNECT_CAMERA  , ct ));
        }

        /**
         * dispatchMessage calls handleMessage immediately on the caller's thread. onNewSettings
         * therefore runs synchronously here rather than on the handler thread.
         */
        public void newSettings( ApplicationSettings newSettings )
        {
            Log.e(TAG, "newSettings");
            printCurrentStack();

            dispatchMessage(obtainMessage(MSG_NEW_SETTINGS , newSettings));
        }

        public void connectedToZixi()
        {
            sendMessage(obtainMessage(MSG_CONNECTED_TO_ZIXI));
        }


        public void disconnectCamera()
        {
            sendMessage(obtainMessage(MSG_DISCONNECT_CAMERA));
        }

        /**
         * When onUserMonkey has flagged the connection, the next toggle only clears the flag and
         * reports DISCONNECTED. Otherwise runOnThisThread selects a synchronous dispatch or a
         * queued send. The reconnect code pairs them: a synchronous call tears down, then a queued
         * call reconnects after it.
         */
        public void toggleConnection( boolean runOnThisThread , boolean fromUser )
        {
            Log.e(TAG, "toggleConnection -> onThisThread?" + ( runOnThisThread ? "yes" : "no" )  + " fromUser?" + ( fromUser ? "yes" : "no"));
            printCurrentStack();

            if ( mZixiConnectionStuff.mIsUserMonkey == true )
            {
                mZixiConnectionStuff.mIsUserMonkey = false;
                changeStatus(ConnectionStatus.DISCONNECTED);
            }
            else
            {
                if (runOnThisThread == true) {
                    dispatchMessage(obtainMessage(MSG_TOGGLE_CONNECTION, fromUser));
                } else
                    sendMessage(obtainMessage(MSG_TOGGLE_CONNECTION, fromUser));
            }
        }

        public void failedToConnectToZixi(int result)
        {
            sendMessage(obtainMessage(MSG_FAILED_CONNECTING_TO_ZIXI , result ));
        }

        public void disconnectedFromZixi()
        {
            sendMessage(obtainMessage(MSG_DISCONNECTED_ZIXI));
        }

        public void toggleCamera()
        {
            sendMessage(obtainMessage(MSG_TOGGLE_CAMERA));
        }

        public void networkChanged()
        {
            sendMessage(obtainMessage(MSG_NETWORK_CHANGED));
        }

        public void onConnectedToCamera()
        {
            sendMessage(obtainMessage(MSG_CONNECTED_TO_CAMERA));

        }

        /**
         * The obj casts match what each sender stores: CameraType for connect, ApplicationSettings
         * for settings, Integer for a failure code, and Boolean fromUser for a toggle. A message
         * sent without the matching obj would fail to unbox here.
         */
        @Override
        public void handleMessage(Message msg)
        {
            if (mFragmentRef != null && mFragmentRef.get() != null) {
                BackFragment backFragment = mFragmentRef.get();
                switch (msg.what) {
                    case MSG_TOGGLE_CAMERA:
                        backFragment.onToggleCamera();
                    break;

                    case MSG_NETWORK_CHANGED:
                        backFragment.handleNetworkChanged();
                    break;

                    case MSG_NEW_SETTINGS:
                        backFragment.onNewSettings((ApplicationSettings)msg.obj);
                        break;

                    case MSG_CONNECT_CAMERA:
                        backFragment.onConnectCamera( (CameraType) msg.obj );
                        break;
                    case MSG_DISCONNECT_CAMERA:
                        backFragment.onDisconnectCamera();
                        break;

                    case MSG_CONNECTED_TO_ZIXI:
                        backFragment.onConnectedToZixi();
                        break;

                    case MSG_FAILED_CONNECTING_TO_ZIXI:
                        backFragment.onFailedConnectingToZixi( (Integer) msg.obj);
                        break;

                    case MSG_TOGGLE_CONNECTION:
                        backFragment.onToggleConnection( ( Boolean ) msg.obj );
                        break;

                    case MSG_DISCONNECTED_ZIXI:
                        backFragment.onDisconnectedFromZixi();
                        break;

                    case MSG_CONNECTED_TO_CAMERA:
                        backFragment.handleConnectedToCamera();
                        break;
                }
            }
        }
    }

    private void printCurrentStack()
    {

    }


    private BackFragmentHandler                             mHandler;
    private HandlerThread                                   mHandlerThread;

    /**
     * Runs after the camera reports connected. It publishes the available resolutions and frame
     * rates and releases mCameraChanging. If settings select a resolution, it tells the UI and
     * either starts preview (preview down) or reapplies resolution and frame rate (preview already
     * up).
     */
    private void handleConnectedToCamera()
    {
        if ( mCamera != null )
        {
            ArrayList<Resolution> resolutions = mCamera.getAviliableResolutions();
            List<int[]> fpses = mCamera.getAviliableFps();
            if ( mEventsHandler != null && mEventsHandler.get() != null )
                mEventsHandler.get().onHaveCameraResolutions(resolutions, fpses);

            mCameraChanging.set(false);

            if ( mCurrentSettings != null )
            {
                if ( mCurrentSettings.getVideoSettings() != null )
                {
                    if ( mCurrentSettings.getVideoSettings().getSelectedResolution() != null )
                    {
                        if ( mCamera.isConnected() && mCamera.isPreviewUp() == false ) {
                            mEventsHandler.get().onCameraResolutionChanged(mCurrentSettings.getVideoSettings().getSelectedResolution());
                            if (mCamera.isPreviewUp())
                            {
                                mCamera.selectPreviewResolution(mCurrentSettings.getVideoSettings().getSelectedResolution());
                                mCamera.selectPreviewFrameRate(mCurrentSettings.getVideoSettings().getSelectedFrameRate());
                            }
                            mCamera.startPreview();
                        }
                        else if ( mCamera.isConnected() == true )
                        {
                            Log.e(TAG , "Replacing resolution to -> " + mCurrentSettings.getVideoSettings().getSelectedResolution().toString() );
                            mEventsHandler.get().onCameraResolutionChanged(mCurrentSettings.getVideoSettings().getSelectedResolution());
                            if ( mCamera.isPreviewUp() )
                            {
                                mCamera.selectPreviewResolution(mCurrentSettings.getVideoSettings().getSelectedResolution());
                                mCamera.selectPreviewFrameRate(mCurrentSettings.getVideoSettings().getSelectedFrameRate());
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * While recording in a mode other than Rtmp and Rtmp_Youtube with bonding on, the current
     * bindable addresses are pushed to the SDK and mLinkCount is updated. In every case with a
     * watcher, the UI then gets the Wi-Fi, cellular and bonding state.
     */
    private void handleNetworkChanged()
    {
        Log.e(TAG, "Nic # handleNetworkChanged start");
        if ( mRecordingUp.get() == true && mCurrentSettings.getSettingMode() != ApplicationSettings.SettingMode.Rtmp &&
                mCurrentSettings.getSettingMode() != ApplicationSettings.SettingMode.Rtmp_Youtube)
        {
            int bonding_type = mCurrentSettings.getServerSettings().getBondingId();

            if (bonding_type != 0 )
            {
                if ( mNetworkWatcher != null )
                {
                    ArrayList<String> ips = mNetworkWatcher.getBindableAddresses();
                    String[] devices = new String[ips.size()];
                    ips.toArray(devices);

                    ZixiSdk.zixiUpdateNics(mZixiConnectionStuff.mZixiHandle, devices, 2);
                    mZixiConnectionStuff.mLinkCount = devices.length;

                    Log.e(TAG , "Nic # -> to native " + devices.length);
                }
            }
        }

        if ( mNetworkWatcher != null )
        {
            boolean wifi = mNetworkWatcher.isWifiUp();
            boolean cell = mNetworkWatcher.isCellularUp();

            if (mEventsHandler != null && mEventsHandler.get() != null)
                mEventsHandler.get().setNetworkState(wifi, cell, ((mCurrentSettings.getServerSettings().getBondingId() != 0) ? true : false));
        }
        Log.e(TAG , "Nic # handleNetworkChanged done");
    }

    /**
     * Guarded by mCameraChanging. The current camera is disconnected and the type flips between
     * back and front, so the following branch always reconnects a built-in camera. If the
     * resolution differs from the values read before reconnecting, a connected stream is restarted
     * by two toggles.
     */
    private void onToggleCamera() {
        if ( mCameraChanging.getAndSet(true) == false )
        {
            mAndroidCameraIsShit.cameraDced();
            mCamera.disconnect();
            if ( mCurrentCameraType == CameraType.CT_BACK )
            {
                mCurrentCameraType = CameraType.CT_FRONT;
            }
            else
            if ( mCurrentCameraType == CameraType.CT_FRONT )
            {
                if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == true )
                {
                }
                mCurrentCameraType = CameraType.CT_BACK;
            }
            else
                mCurrentCameraType = CameraType.CT_BACK;

            if ( mCurrentCameraType != CameraType.CT_USB )
            {

                int prev_width = 0 , prev_height = 0;

                mCamera.connect(mCurrentCameraType);

                try
                {
                    // Blocks the handler thread for 300 ms after connect, before resolution and
                    // frame rate are applied. Other queued messages wait behind it.
                    Thread.sleep(300, 0);
                }
                catch ( InterruptedException e1)
                {

                }
                if ( mCurrentSettings.getVideoSettings().getSelectedResolution() != null )
                {
                    prev_width = mCurrentSettings.getVideoSettings().getSelectedResolution().width;
                    prev_height = mCurrentSettings.getVideoSettings().getSelectedResolution().height;
                }

                mCamera.selectPreviewFrameRate(mCurrentSettings.getVideoSettings().getSelectedFrameRate());
                mCamera.selectPreviewResolution(mCurrentSettings.getVideoSettings().getSelectedResolution());
                Log.e(TAG, "StartPreview -> Toggle");
                mCamera.startPreview();

                if ( mEventsHandler != null && mEventsHandler.get() != null )
                    mEventsHandler.get().onCameraResolutionChanged(mCurrentSettings.getVideoSettings().getSelectedResolution());

                if ( ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED
                        || mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTING) &&
                        ( mCurrentSettings.getVideoSettings().getSelectedResolution().height != prev_height
                        || mCurrentSettings.getVideoSettings().getSelectedResolution().width != prev_width ) )
                {
                    Log.e(TAG , "onToggleCamera -> double toggleConnection");
                    toggleConnection();
                    toggleConnection();
                }
            }
        }
        else
        {
            Log.e(TAG, "onToggleCamrea -> camera changing, repost");
            // A toggle that arrives while a camera change is in flight is retried every 200 ms
            // until mCameraChanging is released.
            mHandler.postDelayed( new Runnable()
            {
                public void run()
                {
                    mHandler.toggleCamera();
                }
            } , 200 );
        }
    }

    /**
     * Queued at the end of a teardown, and also by onUserCanceledWait. It reports DISCONNECTED,
     * releases the connection lock, and in YouTube modes re-enables the share settings button.
     */
    private void onDisconnectedFromZixi()
    {
        changeStatus(ConnectionStatus.DISCONNECTED);
        mZixiConnectionStuff.mIsConnectionChanging.set(false);
        if ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
               || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
            mEventsHandler.get().onToggleShareSettingsButton(true);
    }


    /**
     * Stores the status before notifying the UI, so a listener reading getCurrentConnectionStatus
     * sees the new value.
     */
    private void changeStatus( ConnectionStatus newStatus )
    {
        mZixiConnectionStuff.mStatus = newStatus;
        if ( mEventsHandler != null && mEventsHandler.get() != null )
             mEventsHandler.get().notifyStatusChanged(newStatus);
    }

    /**
     * Reports the SDK error text to the UI after clearing the status and releasing the lock, so
     * the user can toggle again at once.
     */
    private void onFailedConnectingToZixi(int result) {

        Log.e(TAG , "Failed connecting to zixi " + ZixiErrors.getDescriptionFromId(result));
        changeStatus(ConnectionStatus.DISCONNECTED);
        mZixiConnectionStuff.mIsConnectionChanging.set(false);
        if ( mEventsHandler != null && mEventsHandler.get() != null )
            mEventsHandler.get().onFailedToConnect( ZixiErrors.getDescriptionFromId(result) );
    }

    /**
     * The lock release and mRecordingUp = true come after the pipeline is built. Frame callbacks
     * check mRecordingUp before touching sniffers and encoders, so they see nothing half-built.
     * Both paths then start the statistics thread and, in YouTube modes with a user, move the
     * broadcast on.
     */
    private void onConnectedToZixi()
    {
        Log.e(TAG , "Connected to zixi");
        changeStatus(ConnectionStatus.CONNECTED);
        mZixiConnectionStuff.mNeedReconnect = false;
        mZixiConnectionStuff.mLastReconnectTime = 0;

        if (SystemConfiguration.isNewAndroidVersion() == false )
        {
            mRecordingStuff.initialize(this, null );
            mEventsHandler.get().onRecordingStarted();
            mZixiConnectionStuff.mReadStatistics = true;
            mBroadcasterStatisticsThread = new Thread(mBroadcasterStatisticsReader);
            mBroadcasterStatisticsThread.start();
            mZixiConnectionStuff.mIsConnectionChanging.set(false);
            mRecordingUp.set(true);
            if ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                && mYoutubeHandler.haveUser() == true )
                mYoutubeHandler.transit();
        }
        else
        {
            mEventsHandler.get().runOnGlThread( new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void run() {

                    // Runs on the GL thread so the new encoder shares that thread's EGL context.
                    // The casts below match the encoder class that initialize picks for USB and
                    // non-USB on new Android.
                    mRecordingStuff.initialize(BackFragment.this, EGL14.eglGetCurrentContext());
                    if ( mCurrentSettings.getUsbSettings().isUsbEnabled() )
                        mEventsHandler.get().onHaveExternalEncoder((NewAvcYuvEncoder) mRecordingStuff.avcEncoder);
                    else
                    mEventsHandler.get().onHaveInternalEncoder( (NewAvcEncoder) mRecordingStuff.avcEncoder);
                    mEventsHandler.get().onRecordingStarted();
                    mZixiConnectionStuff.mReadStatistics = true;
                    mBroadcasterStatisticsThread = new Thread(mBroadcasterStatisticsReader);
                    mBroadcasterStatisticsThread.start();
                    mZixiConnectionStuff.mIsConnectionChanging.set(false);
                    mRecordingUp.set(true);
                    if ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                            || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                            && mYoutubeHandler.haveUser() == true )
                        mYoutubeHandler.transit();
                }
            } );

        }
    }

    /**
     * The first reconnect runs as soon as the handler gets to it. Later ones are spaced by elapsed
     * time. For example, a failure 1200 ms after the last attempt gives a delta below 3000, so the
     * attempt is posted 3000 ms later. Each attempt stamps the time, tears down synchronously,
     * then queues a fresh connect.
     */
    private void automaticReconnect()
    {
        if ( mZixiConnectionStuff.mLastReconnectTime == 0 ) {
            Log.e(TAG, "First reconnect");
            mZixiConnectionStuff.mLastReconnectTime = System.currentTimeMillis();

            mHandler.post( new Runnable()
            {
                public void run()
                {
                    mZixiConnectionStuff.mLastReconnectTime = System.currentTimeMillis();
                    mHandler.toggleConnection( true , false );
                    mHandler.toggleConnection( false , false );
                }
            });
        }
        else {
            long delta = System.currentTimeMillis() - mZixiConnectionStuff.mLastReconnectTime;
            if ( delta < 3000 ) {
                Log.e(TAG,  "delta < 3000");
                mHandler.postDelayed( new Runnable() {
                    public void run() {
                        Log.e(TAG,  "delta < 3000 -> Posted");
                        mZixiConnectionStuff.mLastReconnectTime = System.currentTimeMillis();
                        mHandler.toggleConnection(true, false);
                        mHandler.toggleConnection(false, false);
                    }
                }, 3000);
            }
            else
            {
                Log.e(TAG, "delta > 3000 ");
                mHandler.post( new Runnable() {
                    public void run() {
                        Log.e(TAG , "delta > 3000 -> Posted");
                        mZixiConnectionStuff.mLastReconnectTime = System.currentTimeMillis();
                        mHandler.toggleConnection(true, false);
                        mHandler.toggleConnection(false, false);
                    }
                } );
            }
        }
    }


    /**
     * Entry point for every connect and disconnect on the handler thread. USB mode without an
     * opened camera or a selected resolution only reports that the device is missing. Requesting
     * the settings screen below does not return; the checks after it still run.
     */
    private void onToggleConnection(boolean fromUser)
    {
        if ( mCurrentSettings.getUsbSettings().isUsbEnabled() && ( mUsbStuff.camera == null || mCurrentSettings.getUsbSettings().getSelectedResolution() == null ) )
        {
            if ( mEventsHandler != null && mEventsHandler.get() != null )
                mEventsHandler.get().onUsbDeviceNotConnected();
        }
        else {
            if ( mEventsHandler != null && mEventsHandler.get() != null )
            {
                if ( mEventsHandler.get().haveMinimumConnectionSettings() == false )
                {
                    Log.e(TAG , "NoMinimum 1");

                    mEventsHandler.get().requestSettingsScreen();
                }
            }

            // In YouTube modes with no authenticated user, authentication is started instead of a
            // connection, and the lock is not taken.
            if ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                && mYoutubeHandler.getAuthedUsed() == null
                )
                mYoutubeHandler.authUser();
            else
            if (mZixiConnectionStuff.mIsConnectionChanging.getAndSet(true) == false) {
                Log.e(TAG, "onToggleConnection");

                // Teardown order: status DISCONNECTING, a YouTube stop unless a reconnect is
                // pending, camera recording off, mRecordingUp false, statistics thread joined,
                // encoder loss announced, pipeline terminated, SDK disconnected by connection
                // type, handle cleared. The queued disconnected message then releases the lock and
                // reports DISCONNECTED.
                if (mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED || mZixiConnectionStuff.mStatus == ConnectionStatus.DISCONNECTING)
                {
                    mZixiConnectionStuff.mStatus = ConnectionStatus.DISCONNECTING;
                    Log.e(TAG, "onToggleConnection from Connected");
                    if ((mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                            || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                    && mYoutubeHandler.haveUser() == true && mZixiConnectionStuff.mNeedReconnect == false)
                    {
                        mYoutubeHandler.onStoppedStreaming();
                    }
                    Log.e(TAG  , "onToggleConnection -> youtube is off");

                    if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == false  )
                        mCamera.toggleRecording();

                    // Cleared before terminate, so that camera, USB and audio callbacks stop
                    // handing data to the sniffers and encoders being destroyed.
                    mRecordingUp.set(false);
                    mZixiConnectionStuff.mReadStatistics = false;
                    if (mBroadcasterStatisticsThread != null) {
                        try {
                            // Blocks the handler thread until the statistics loop notices
                            // mReadStatistics is false, up to one of its 1000 ms sleeps.
                            mBroadcasterStatisticsThread.join();
                        } catch (InterruptedException e) {
                        }
                        mBroadcasterStatisticsThread = null;
                    }
                    mEventsHandler.get().notifyLostEncoder();
                    mRecordingStuff.terminate();
                    mEventsHandler.get().onRecordingEnded();
                    mStatsCollector.stop();
                    if ( mZixiConnectionStuff.mConnectionIsRtmpOut )
                        ZixiSdk.zixiDisconnectRtmp(mZixiConnectionStuff.mZixiHandle);
                    else
                        ZixiSdk.zixiDisconnect(mZixiConnectionStuff.mZixiHandle);

                    mZixiConnectionStuff.mZixiHandle = 0;

                    Log.e(TAG  , "disconnectedFromZixi");
                    mHandler.disconnectedFromZixi();
                } else if (mZixiConnectionStuff.mStatus == ConnectionStatus.DISCONNECTED
                    || mZixiConnectionStuff.mStatus == ConnectionStatus.PREPARING_YOUTUBE || mZixiConnectionStuff.mStatus == ConnectionStatus.ACCESSING_CURRENT_EVENTS) {

                    boolean youtubeCheese = false;
                    mYoutubeHandler.haveUser();
                    mCurrentSettings.getSettingMode();

                    Log.e(TAG  , "onToggleConnection from Disconnected");

                    mYoutubeHandler.unabort();

                    if ( youtubeCheese == true )
                    {
                        changeStatus(ConnectionStatus.DISCONNECTED);
                        mZixiConnectionStuff.mIsConnectionChanging.set(false);
                    }
                    else
                    {
                        // When the YouTube handler is still closing a previous event, the connect
                        // is abandoned with the lock released, and the UI is told it must wait.
                        if ( mYoutubeHandler != null && mYoutubeHandler.closingEvent() == true )
                        {
                            mZixiConnectionStuff.mIsConnectionChanging.set(false);
                            mEventsHandler.get().onWaitingForYoutubeClose();
                        }
                        else {



                        // YouTube gating has three outcomes. With a selected stream not yet up,
                        // PREPARING_YOUTUBE is reported and a broadcast is generated at the
                        // current height. With no selected stream, the UI is asked to pick an
                        // event. A second toggle while ACCESSING_CURRENT_EVENTS cancels. Each
                        // outcome releases the lock and returns before any SDK connect.
                        if ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                                || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube)
                                && mYoutubeHandler.haveUser() == true )
                        {
                            boolean haveStreamUp = mYoutubeHandler.haveSelectedStream();
                            if (mYoutubeHandler.haveSelectedStream() == true
                                    && mYoutubeHandler.haveYouTubeStreamUp() == false) {
                                changeStatus(ConnectionStatus.PREPARING_YOUTUBE);
                                mEventsHandler.get().onToggleYoutubeSettingsButton( false);

                                Resolution broadcastResolution = null;
                                if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == true )
                                    broadcastResolution = mCurrentSettings.getUsbSettings().getSelectedResolution();
                                else
                                    broadcastResolution = mCurrentSettings.getVideoSettings().getSelectedResolution();

                                // Without a resolution a broadcast cannot be sized, so the lock is
                                // released and settings are requested.
                                if ( broadcastResolution == null ) {
                                        Log.e(TAG, "no broadcastResolution!");
                                    mZixiConnectionStuff.mIsConnectionChanging.set(false);
                                    mEventsHandler.get().requestSettingsScreen();
                                    return;
                                }
                                else
                                    mYoutubeHandler.generateBroadcast(broadcastResolution.height);
                                mZixiConnectionStuff.mIsConnectionChanging.set(false);
                                return;
                            } else if ( mYoutubeHandler.haveSelectedStream() == false
                                    && mZixiConnectionStuff.mStatus != ConnectionStatus.ACCESSING_CURRENT_EVENTS )
                            {
                                mConnectPausedForYoutubeInfo = true;
                                changeStatus(ConnectionStatus.ACCESSING_CURRENT_EVENTS);
                                mZixiConnectionStuff.mIsConnectionChanging.set(false);
                                mEventsHandler.get().onSelectYoutubeEvent();
                                return;
                            }
                            else if ( mYoutubeHandler.haveSelectedStream() == false
                                    && mZixiConnectionStuff.mStatus == ConnectionStatus.ACCESSING_CURRENT_EVENTS )
                            {
                                //cancel
                                mZixiConnectionStuff.mIsConnectionChanging.set(false);
                                changeStatus(ConnectionStatus.DISCONNECTED);
                                return;
                            }
                        }
                        Log.e(TAG  , "onToggleConnection -> youtube up");

                        int result = 0;

                        long ret[] = new long[1];
                        String devices[] = null;
                        int bonding_type = 0;
                        if ( mNetworkWatcher != null )
                        {
                        }

                            // Without a network watcher, devices stays null, the link count is 1,
                            // and the plain connect overloads below are used.
                            if (mNetworkWatcher != null) {
                                ArrayList<String> ips = mNetworkWatcher.getBindableAddresses();
                                devices = new String[ips.size()];
                                ips.toArray(devices);

                                bonding_type = mCurrentSettings.getServerSettings().getBondingId();
                                mZixiConnectionStuff.mLinkCount = devices.length;
                                int nicNum = 1;
                                for (String s : devices)
                                    Log.e(TAG, "Nic # " + (nicNum++) + " -> " + s);

                                Log.e(TAG, "Bonding type is " + bonding_type);
                            } else
                                mZixiConnectionStuff.mLinkCount = 1;

                            // Builds the SDK settings. SDK reconnect is 0. Latency is 8000 ms in
                            // YouTube modes and configured otherwise. maxBitrate is the video
                            // bitrate plus 128000, so 2,000,000 becomes 2,128,000. The user name
                            // is the device model.
                            ZixiConnectionSettings settings = new ZixiConnectionSettings();
                            settings.reconnect = 0;
                            settings.streamId = mCurrentSettings.getServerSettings().getChannelName();
                            settings.hostName = mCurrentSettings.getServerSettings().getHostName();
                            if ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                                    || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                                    settings.maxLatencyMs = 8000;
                            else
                                settings.maxLatencyMs = mCurrentSettings.getServerSettings().getLatencyMs();
                            if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == false )
                                settings.maxBitrate = mCurrentSettings.getVideoSettings().getSelectedBitrate() + 128000;
                            else
                                settings.maxBitrate = mCurrentSettings.getUsbSettings().getSelectedBitrate() + 128000;
                            settings.port = mCurrentSettings.getServerSettings().getPort();
                            settings.userName = android.os.Build.MODEL;
                            settings.password = mCurrentSettings.getServerSettings().getPassword();
                            boolean encoderFeedback = mCurrentSettings.getVideoSettings().encoderFeedback();

                            // Only plain Rtmp mode starts out as RTMP output. Rtmp_Youtube sets
                            // the flag later, just before its direct RTMP connect, so teardown
                            // picks the matching disconnect.
                            mZixiConnectionStuff.mConnectionIsRtmpOut = ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp ) ? true : false );

                            if ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                                    || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                                    && mYoutubeHandler.haveUser() == true ) {


                                    // The YouTube ingest URL is split at its last slash: the tail
                                    // becomes the stream name and the head the base URL, whose
                                    // "a." host prefix is replaced with "core.". The URL must
                                    // contain a slash, because with none substring(0, -1) throws.
                                    String srtmp_url = mYoutubeHandler.getYoutubeRtmp();

                                    Log.e(TAG, "RTMP -> " + srtmp_url );

                                    int last_slash = srtmp_url.lastIndexOf("/");

                                    String stream_name = srtmp_url.substring(last_slash + 1 , srtmp_url.length() );
                                    String ytmp_url = srtmp_url.substring(0, last_slash);

                                    ytmp_url = ytmp_url.replace("rtmp://a." , "rtmp://core.");
                                    settings.streamId = mYoutubeHandler.getAuthedUsed();
                                    ZixiRtmpSettings rtmpSettings = new ZixiRtmpSettings();

                                    rtmpSettings.audioSampleRate = mCurrentSettings.getVideoSettings().getAudioSampleRate();
                                    rtmpSettings.backupUrl = mYoutubeHandler.getYoutubeBackupRtmp();
                                    rtmpSettings.rtmpUrl = ytmp_url;
                                    rtmpSettings.streamName = stream_name;
                                    rtmpSettings.userName = null;
                                    rtmpSettings.password = null;
                                    // The YouTube RTMP settings use a fixed 30 frames per second,
                                    // whatever frame rate the camera is set to.
                                    rtmpSettings.videoFrameRate = 30;
                                    if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == false ) {
                                        rtmpSettings.videoHeight = mCurrentSettings.getVideoSettings().getSelectedResolution().height;
                                        rtmpSettings.videoWidth = mCurrentSettings.getVideoSettings().getSelectedResolution().width;
                                        rtmpSettings.videoBitrate = mCurrentSettings.getVideoSettings().getSelectedBitrate();
                                    }
                                    else {
                                        rtmpSettings.videoHeight = mCurrentSettings.getUsbSettings().getSelectedResolution().height;
                                        rtmpSettings.videoWidth = mCurrentSettings.getUsbSettings().getSelectedResolution().width;
                                        rtmpSettings.videoBitrate = mCurrentSettings.getUsbSettings().getSelectedBitrate();
                                    }
                                    // Youtube mode connects through Zixi and passes the RTMP
                                    // settings along, bonding over all addresses when there are
                                    // any. Unlike the plain Zixi path, it passes bonding_type
                                    // without remapping it. Rtmp_Youtube connects straight to RTMP
                                    // with the same settings.
                                    if ( mCurrentSettings.getSettingMode()
                                            != ApplicationSettings.SettingMode.Rtmp_Youtube ) {
                                        if (devices != null && devices.length > 0) {
                                            result = ZixiSdk.zixiConnect(ret, settings, this, encoderFeedback, devices, bonding_type, rtmpSettings);
                                        } else
                                            result = ZixiSdk.zixiConnect(ret, settings, this, encoderFeedback, rtmpSettings);
                                    }
                                    else
                                    {
                                        mZixiConnectionStuff.mConnectionIsRtmpOut = true;
                                        result = ZixiSdk.zixiConnectRtmp(ret, settings.maxBitrate, rtmpSettings, this);
                                    }
                                }
                                else {

                                // RTMP settings come from the server settings. An empty user name
                                // or password becomes null. Host and backup host get port 1935
                                // appended, and the built-in camera frame rate is divided by 1000,
                                // so 30000 gives 30.
                                if ( mZixiConnectionStuff.mConnectionIsRtmpOut )
                                {
                                    ZixiRtmpSettings rtmpSettings = new ZixiRtmpSettings();
                                    if ( mCurrentSettings.getServerSettings().getPassword() != null
                                            && !mCurrentSettings.getServerSettings().getPassword().isEmpty() )
                                        rtmpSettings.password = mCurrentSettings.getServerSettings().getPassword();
                                    else
                                        rtmpSettings.password = null;
                                    if ( mCurrentSettings.getServerSettings().getUserName() != null
                                            && !mCurrentSettings.getServerSettings().getUserName().isEmpty() )
                                        rtmpSettings.userName = mCurrentSettings.getServerSettings().getUserName();
                                    else
                                        rtmpSettings.userName = null;

                                    rtmpSettings.audioSampleRate = mCurrentSettings.getVideoSettings().getAudioSampleRate();
                                    if ( mCurrentSettings.getServerSettings().getBackupHost() != null
                                            && !mCurrentSettings.getServerSettings().getBackupHost().isEmpty() )
                                        rtmpSettings.backupUrl = "rtmp://" + mCurrentSettings.getServerSettings().getBackupHost() + ":1935" ;
                                    else
                                        rtmpSettings.backupUrl = null;
                                    rtmpSettings.rtmpUrl = "rtmp://" + mCurrentSettings.getServerSettings().getHostName() + ":1935";
                                    rtmpSettings.streamName = mCurrentSettings.getServerSettings().getChannelName();

                                    if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == false )
                                    {
                                        rtmpSettings.videoBitrate = mCurrentSettings.getVideoSettings().getSelectedBitrate();
                                        rtmpSettings.videoFrameRate = (int)( mCurrentSettings.getVideoSettings().getTheSelectedFrameRate() / 1000 );
                                        rtmpSettings.videoHeight = mCurrentSettings.getVideoSettings().getSelectedResolution().height;
                                        rtmpSettings.videoWidth = mCurrentSettings.getVideoSettings().getSelectedResolution().width;
                                    }
                                    else
                                    {
                                        rtmpSettings.videoHeight = mCurrentSettings.getUsbSettings().getSelectedResolution().height;
                                        rtmpSettings.videoWidth = mCurrentSettings.getUsbSettings().getSelectedResolution().width;
                                        rtmpSettings.videoBitrate = mCurrentSettings.getUsbSettings().getSelectedBitrate();
                                        rtmpSettings.videoFrameRate = mCurrentSettings.getUsbSettings().getSelectedFps();

                                    }

                                    result = ZixiSdk.zixiConnectRtmp(ret, settings.maxBitrate, rtmpSettings, this);
                                }
                                else
                                if ( devices != null && devices.length > 0 ) {
                                    // For a bonded Zixi connect a bonding id of 1 is sent to the
                                    // SDK as 2; other ids pass through unchanged.
                                    if ( bonding_type  == 1 )
                                        bonding_type = 2;
                                    result = ZixiSdk.zixiConnect(ret, settings, this, encoderFeedback, devices, bonding_type);
                                    } else
                                        result = ZixiSdk.zixiConnect(ret, settings, this, encoderFeedback);
                            }

                        // On a zero result the status becomes CONNECTING and the lock stays held
                        // until onZixiConnect's outcome arrives as a connected or failed message.
                        // Any other result only releases the lock, with no status change or UI
                        // notice.
                        if ( result == 0 ) {
                            changeStatus(ConnectionStatus.CONNECTING);
                        }
                        else
                            mZixiConnectionStuff.mIsConnectionChanging.set(false);
                    }
                    }
                }
                else {
                    Log.e(TAG, "onToggleConnection -> BAD! LOCKED");
                }
            }
        }
    }

    /**
     * Set when a connect stops to ask the user for a YouTube event. onNewYoutubeChannel clears it
     * and resumes the connect.
     */
    private boolean mConnectPausedForYoutubeInfo = false;


    public void setEventsHandler(IBackFragmentEvents events)
    {
        mEventsHandler = new WeakReference<>(events);
    }


    /**
     * Only the first request since the last camera disconnect queues a connect; repeats are
     * ignored until cameraDced resets the claim.
     */
    public void connectToCamera( CameraType ct )
    {
        if ( mAndroidCameraIsShit.cameraConnectRequeted() == false )
            mHandler.connectToCamera(ct);
    }

    public void disconnectCamera()
    {
        mHandler.disconnectCamera();
    }

    public void toggleFlash()
    {
        if ( mCamera != null )
            mCamera.toggleFlash();
    }

    public void onScreenOrientationChanged(int angle)
    {

    }

    /**
     * Clearing mNeedReconnect first makes a user stop final, so neither returning to the
     * foreground nor new settings restarts the stream.
     */
    public void userToggleConnection()
    {
        Log.e(TAG , "userToggleConnection removing need reconnect");
        mZixiConnectionStuff.mNeedReconnect = false;
        toggleConnection();
    }

    /**
     * If a restart triggered by a failed send is pending, this call only consumes the restarting
     * flag and returns, and the toggle is dropped. Otherwise the settings are validated, and a
     * valid toggle is queued to the handler thread with fromUser true.
     */
    public void toggleConnection() {
        if (mRecordingStuff.restarting.getAndSet(false) == false )
        {
            boolean shouldStart = false;
            // With no settings or no selected camera resolution (USB checks its own below), the
            // settings screen is requested. Only when no events handler is reachable does the
            // toggle go ahead anyway.
            if ( mCurrentSettings != null && mCurrentSettings.getVideoSettings() != null
                    && ( mCurrentSettings.getUsbSettings().isUsbEnabled() || mCurrentSettings.getVideoSettings().getSelectedResolution() != null ) )
            {
                // USB needs a channel name (not required in YouTube modes), a host (not required
                // in Rtmp_Youtube), a bitrate id other than -1 and a user-selected resolution. For
                // example, Rtmp_Youtube with empty host and channel passes, while plain Zixi with
                // an empty channel opens settings.
                if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == true )
                {
                    boolean nochannel = ( mCurrentSettings.getServerSettings().getChannelName().compareTo("") == 0 ? true : false );
                    if ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                            || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                        nochannel = false;

                    boolean nohost = ( mCurrentSettings.getServerSettings().getHostName().compareTo("") == 0 ? true : false );
                    if ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                        nohost = false;

                    if ( nochannel == true || nohost == true || mCurrentSettings.getUsbSettings().getBitrateId() == -1 || mCurrentSettings.getUsbSettings().userSelectedResolution() == false ) {

                        mEventsHandler.get().requestSettingsScreen();
                    }
                    else
                        shouldStart = true;
                }
                else {

                    if ( mEventsHandler.get().haveMinimumConnectionSettings() == false )
                    {
                        Log.e(TAG , "noMinimum2");
                        mEventsHandler.get().requestSettingsScreen();
                    }
                    else
                        shouldStart = true;
                }
            } else
            if (mEventsHandler != null && mEventsHandler.get() != null)
                mEventsHandler.get().requestSettingsScreen();
            else
                shouldStart = true;

            if (shouldStart == true)
                mHandler.toggleConnection(false, true);
        }
    }

    /**
     * Set in onGotLiveStreamRtmp and cleared in onYoutubeTerminated. onNewSettings compares its
     * height with a new resolution to decide whether the live event must end.
     */
    private YoutubeStreamData mNowStreamingEvent;

    private static class YoutubeStreamData
    {
        String rtmpUrl;
        String youtubeId;
        int    height;
    }

    /**
     * A texture name of -1 drops the surface. Any other name is wrapped in a new SurfaceTexture,
     * and for the built-in camera preview is restarted on it, with resolution and frame rate
     * reapplied when both are set. The UI then receives the surface and, if they were applied, the
     * resolution and the second element of the frame-rate array.
     */
    public void setCameraPreview(int texture)
    {
        if ( texture == -1 )
        {
            mPreviewSurface = null;
            return;
        }

        Log.e(TAG , "setCameraPreview -> " + texture );
        mPreviewSurface = new SurfaceTexture( texture );
        boolean hadInfo = false;
        if ( mCurrentSettings != null && mCurrentSettings.getUsbSettings().isUsbEnabled() == false )
        {
            if (mCamera != null) {
                if (mCamera.isConnected() == true)
                    Log.e(TAG, "Camera connected");
                else
                    mCamera.connect(mCurrentCameraType);

                mCamera.stopPreview();
                mCamera.setCameraPreview(mPreviewSurface);
                if (mCurrentSettings != null) {
                    if ( mCurrentSettings.getVideoSettings().getSelectedFrameRate() != null &&
                            mCurrentSettings.getVideoSettings().getSelectedResolution() != null) {
                        mCamera.selectPreviewFrameRate(mCurrentSettings.getVideoSettings().getSelectedFrameRate());
                        mCamera.selectPreviewResolution(mCurrentSettings.getVideoSettings().getSelectedResolution());
                        hadInfo = true;
                    }
                }
                Log.e(TAG, "Start preview new tex");
                mCamera.startPreview();

            }
            if (mEventsHandler != null && mEventsHandler.get() != null) {
                if (mPreviewSurface != null) {
                    Log.e(TAG, "updating preview surface");
                    mEventsHandler.get().onHaveSurfaceTexture(mPreviewSurface);
                } else
                    Log.e(TAG, "previewSurface null");

                if (hadInfo == true) {
                    mEventsHandler.get().onCameraResolutionChanged(mCurrentSettings.getVideoSettings().getSelectedResolution());
                    mEventsHandler.get().onCameraFpsChanged(mCurrentSettings.getVideoSettings().getSelectedFrameRate()[1]);
                }
            }
        }
        else
            Log.e(TAG , "current settings null! ");
    }

    /**
     * Runs onNewSettings synchronously on the calling thread, through the handler's
     * dispatchMessage.
     */
    public void newSettings( ApplicationSettings settings )
    {
        mHandler.newSettings( settings );
    }

    /**
     * Kept across configuration changes and returns no view. It builds the handler thread, the
     * connection and recording state, and the YouTube handler. The camera is created only if
     * absent. A network watcher is made only on a supported device running Lollipop or later;
     * otherwise features that need it see null.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setRetainInstance(true);

        mStatsCollector = new StatsCollector( mEventsHandler.get().isYoutubeVersion() );
        mConnectPausedForYoutubeInfo = false;

        mHandlerThread = new HandlerThread( TAG );
        mHandlerThread.start();
        mHandler = new BackFragmentHandler( this , mHandlerThread.getLooper() );

        if ( mCamera == null )
        {
            mCamera = new OldCamera( this );
            mCurrentCameraType = CameraType.CT_BACK;
        }

        mRecordingUp = new AtomicBoolean(false);
        mZixiConnectionStuff = new ZixiConnectionStuff();
        mRecordingStuff = new RecordingStuff();
        mCameraChanging = new AtomicBoolean(false);
        mUsbStuff = new UsbStuff();

        if ( NetworkWatcher.isDeviceSupported( getActivity() ) ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                mNetworkWatcher = new NetworkWatcherL(getActivity(), this);
            else
                mNetworkWatcher = null;
        }

        mYoutubeHandler = new YouTubeHandler( getActivity() , this );
        mYoutubeHandler.start();

        return ( null );
    }

    @Override
    public void onDestroy() {
        // The camera thread ends with the fragment that made the camera.
        if ( mCamera != null )
            mCamera.release();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mYoutubeHandler.authResult( requestCode , resultCode , data );
    }

    public void toggleCamera() {
        mHandler.toggleCamera();
    }

    /**
     * Takes mCameraChanging. A disconnected camera is claimed and connected, and the flag stays
     * held until the camera's onConnected or onDisconnected callback. An already connected camera
     * releases the flag at once and starts preview if a texture was recorded.
     */
    private void onConnectCamera(CameraType ct)
    {
        Log.e(TAG , "onConnectCamera");
        if ( mCameraChanging.getAndSet(true) == false ) {
            if (mCamera.isConnected() == false) {
                Log.e(TAG , "Not connected");
                mAndroidCameraIsShit.cameraConnectRequeted();
                mCamera.connect(ct);
            }
            else {
                Log.e(TAG , "Connected");
                mCameraChanging.set(false);
                if ( mAndroidCameraIsShit.setCameraConnected() == true )
                {
                    mCamera.setCameraPreview(mAndroidCameraIsShit.getPreview());
                    mCamera.startPreview();
                }
            }
        }
    }

    private void onDisconnectCamera()
    {
        Log.e(TAG , "onDisconnectCamera");

        mAndroidCameraIsShit.cameraDced();
        if ( mCamera != null && mCameraChanging.getAndSet(true) == false )
        {
        }
    }

    /**
     * In YouTube modes with an authenticated user, the camera is reconnected on resume. This reads
     * mCurrentSettings, so settings must have arrived before the first resume.
     */
    @Override
    public void onResume() {

        super.onResume();
        Log.e(TAG , "onResume");
        if ( mNetworkWatcher != null )
            mNetworkWatcher.onResume();

        if ( mCurrentSettings != null && mCurrentSettings.getUsbSettings().isUsbEnabled() == false )
        {
        }

        if ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
        && mCamera != null
        && mYoutubeHandler.haveUser() == true )
        {
            mCamera.connect( mCurrentCameraType );
        }

    }

    /**
     * The preview texture does not survive a stop, so it is invalidated along with the camera
     * state. After a restart, preview waits for a new texture.
     */
    @Override
    public void onStop()
    {
        mAndroidCameraIsShit.invalidateTexture();
        mAndroidCameraIsShit.cameraDced();
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.e(TAG , "onPause");
        if ( mNetworkWatcher != null )
            mNetworkWatcher.onPause();

        super.onPause();
    }

    /**
     * The first settings are adopted directly, starting YouTube auth or the USB monitor, or
     * applying the preview. Later settings are compared with the current ones: a USB on/off switch
     * or a USB resolution change asks the host to restart, and server or video changes while
     * connected reconnect. Every path ends by storing a copy of newSettings.
     */
    private void onNewSettings(ApplicationSettings newSettings)
    {
        Log.e(TAG  , "onNewSettings");

        if ( mCurrentSettings == null )
        {
            Log.e(TAG , newSettings.toString());

            mCurrentSettings = newSettings;
            if ( mCurrentSettings.getSettingMode() ==  ApplicationSettings.SettingMode.Youtube
            || mCurrentSettings.getSettingMode() ==  ApplicationSettings.SettingMode.Rtmp_Youtube )
                mYoutubeHandler.authUser();

            if (mCurrentSettings.getUsbSettings().isUsbEnabled() == true)
            {
                mEventsHandler.get().onUsbCamera();
                if ( getActivity() != null ) {
                    mUsbStuff.monitor = new UsbMonitor(getActivity(), this);
                    mUsbStuff.monitor.onResume();
                }
            }
            else
            {
                Resolution resolution = mCurrentSettings.getVideoSettings().getSelectedResolution();
                if (mCamera != null && resolution != null && mCurrentSettings.getVideoSettings().getSelectedFrameRate() != null) {
                    mCamera.stopPreview();
                    mCamera.selectPreviewResolution(resolution);
                    mCamera.selectPreviewFrameRate(mCurrentSettings.getVideoSettings().getSelectedFrameRate());
                    Log.e(TAG, "Start preview #1");
                    mCamera.startPreview();
                    if (mEventsHandler != null && mEventsHandler.get() != null) {
                        mEventsHandler.get().onCameraResolutionChanged(resolution);
                        mEventsHandler.get().onCameraFpsChanged(mCurrentSettings.getVideoSettings().getSelectedFrameRate()[1]);
                    }
                }
            }
        }
        else {

            if ( mCurrentSettings.getSettingMode() != ApplicationSettings.SettingMode.Youtube
                    && mCurrentSettings.getSettingMode() != ApplicationSettings.SettingMode.Rtmp_Youtube
                && ( newSettings.getSettingMode()            ==  ApplicationSettings.SettingMode.Youtube
                    || newSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube ))
                mYoutubeHandler.authUser();

            // Switching between USB and built-in camera cannot be done in place. The monitor is
            // paused, a live stream is torn down synchronously, retention is turned off, and the
            // host is asked to restart.
            if ( (   mCurrentSettings.getUsbSettings().isUsbEnabled() == true
                && newSettings.getUsbSettings().isUsbEnabled() == false ) ||
                    (    mCurrentSettings.getUsbSettings().isUsbEnabled() == false
                            && newSettings.getUsbSettings().isUsbEnabled() == true ))
            {
                // switching between usb mode and non usb.
                if ( mUsbStuff.monitor != null )
                    mUsbStuff.monitor.onPause();

                if ( mRecordingUp.get() == true ) {
                    mHandler.toggleConnection(true, false);
                }

                setRetainInstance(false);
                if ( mEventsHandler != null && mEventsHandler.get() != null )
                    mEventsHandler.get().onRequestRestart();
            }
            else
            if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == true )
            {
                Log.e(TAG, "onNewSetting + usb enabled");

                // A USB resolution change stops a live stream, destroys the camera and pauses the
                // monitor on a separate thread, waits 100 ms, and then asks for a restart.
                if ( mCurrentSettings.getUsbSettings().getResolutionId() != newSettings.getUsbSettings().getResolutionId() )
                {
                    if ( mRecordingUp.get() == true )
                    {
                        Log.e(TAG , "onNewSettings -> usbResolution changed -> toggle connection");
                        toggleConnection();
                    }
                    new Thread(new Runnable() {
                        public void run() {
                            Log.e(TAG, "Resolution changed");
                            if (mUsbStuff.camera != null) {
                                Log.e(TAG, "Destroy camera");
                                mUsbStuff.camera.destroy();
                            }
                            if (mUsbStuff.monitor != null) {
                                mUsbStuff.monitor.onPause();
                                Log.e(TAG, "Shutdown monitor");
                            }
                        }
                    }).start();
                    try {
                        Thread.sleep(100, 0);
                    } catch (InterruptedException e) {

                    }

                    setRetainInstance(false);

                    if ( mRecordingUp.get() == true ) {
                        mHandler.toggleConnection(true, false);
                    }
                    if ( mEventsHandler != null && mEventsHandler.get() != null )
                        mEventsHandler.get().onRequestRestart();
                }
                else
                {

                    // A server change while connected or connecting is stored first, so that the
                    // queued reconnect in the toggle pair uses the new server settings.
                    if (mCurrentSettings.getServerSettings().equals(newSettings.getServerSettings()) == false
                            && (mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED ||
                                mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTING ))
                    {
                        mCurrentSettings = newSettings;
                        mHandler.toggleConnection( true , false );
                        mHandler.toggleConnection( false , false );
                        if ( mEventsHandler != null && mEventsHandler.get() != null )
                            mEventsHandler.get().onCameraResolutionChanged( mCurrentSettings.getUsbSettings().getSelectedResolution() );
                    }
                    else {
                        mCurrentSettings = newSettings;
                        if ( mEventsHandler != null && mEventsHandler.get() != null )
                            mEventsHandler.get().onCameraResolutionChanged(mCurrentSettings.getUsbSettings().getSelectedResolution());
                    }
                }
            }
            else
            if ( !( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED
                  || mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTING ))
            {
                // While not connected, a video change only restarts preview. A live YouTube event
                // is ended when the new height differs from the event's: an event at 720 with a
                // new 1080 resolution is ended, a new 720 keeps it, and an unknown resolution ends
                // it. Coming back from share, the handler is told the user has returned.
                if ( mCurrentSettings.getVideoSettings().equals( newSettings.getVideoSettings() ) == false && mCamera != null ) {
                    mCamera.stopPreview();
                    Resolution resolution = null;
                    if ( newSettings.getVideoSettings().getSelectedResolution() != null
                    && newSettings.getVideoSettings().getSelectedFrameRate() != null )
                    {
                        resolution = newSettings.getVideoSettings().getSelectedResolution();
                        mCamera.selectPreviewResolution(newSettings.getVideoSettings().getSelectedResolution());
                        mCamera.selectPreviewFrameRate(newSettings.getVideoSettings().getSelectedFrameRate());
                    }
                    Log.e(TAG  , "Start preview #3");
                    mCamera.startPreview();

                    if ( mYoutubeHandler != null && mYoutubeHandler.haveUser() == true
                            && mYoutubeHandler.haveYouTubeStreamUp() == true
                    && mYoutubeHandler.pausedForShare() == false )   // killing youtube event.
                    {
                        if (resolution != null && mNowStreamingEvent != null ) {
                            if (mNowStreamingEvent.height != resolution.height) {
                                mYoutubeHandler.terminateBroadcast();
                                Log.e(TAG , "Killing event -> resolution changed");

                            }
                            else
                            {
                                Log.e(TAG , "Continuing event");
                            }

                        }
                        else
                        {
                            mYoutubeHandler.terminateBroadcast();
                            Log.e(TAG , "Killing event -> resolution unknown");
                        }
                    }
                    else
                    if ( mYoutubeHandler != null && mYoutubeHandler.pausedForShare() == true )
                        mYoutubeHandler.returnedFromShare();


                    if ( mEventsHandler != null && mEventsHandler.get() != null) {
                        mEventsHandler.get().onCameraResolutionChanged(newSettings.getVideoSettings().getSelectedResolution());
                    }
                }
            }
            else
            {
                // While connected or connecting, a video change restarts preview and forces a
                // reconnect. So does a server change. Otherwise the settings are only stored.
                boolean needReconnect = false;
                if ( mCurrentSettings.getVideoSettings().equals( newSettings.getVideoSettings() ) == false ) {
                    mCamera.stopPreview();
                    mCamera.selectPreviewResolution(newSettings.getVideoSettings().getSelectedResolution());
                    mCamera.selectPreviewFrameRate(newSettings.getVideoSettings().getSelectedFrameRate());
                    Log.e(TAG  , "Start preview #2");
                    mCamera.startPreview();

                    if ( mEventsHandler != null && mEventsHandler.get() != null)
                        mEventsHandler.get().onCameraResolutionChanged(newSettings.getVideoSettings().getSelectedResolution());

                    needReconnect = true;
                }

                if ( needReconnect == true || mCurrentSettings.getServerSettings().equals(newSettings.getServerSettings()) == false )  // connected so we may need to reconnect
                {
                    mCurrentSettings = newSettings;
                    mHandler.toggleConnection( true , false );
                    mHandler.toggleConnection( false , false );
                }
                else
                mCurrentSettings = newSettings;

            }
        }

        // Replaces whatever was assigned above with a copy, so later edits made through the
        // caller's object do not reach this fragment. A reconnect pending from a background stop
        // is started here.
        mCurrentSettings = new ApplicationSettings( newSettings );
        if ( mZixiConnectionStuff.mNeedReconnect == true )
        {
            Log.e(TAG , "onNewSetting -> needReconnect toggleConnection");
            toggleConnection();
            mYoutubeHandler.backToForeGround();
        }

    }

    /**
     * Camera-connected callback: handleConnectedToCamera is queued to the handler thread, and the
     * toggle button is re-enabled at once.
     */
    @Override
    public void onConnected() {
        if ( mHandler != null )
            mHandler.onConnectedToCamera();

        if ( mEventsHandler != null && mEventsHandler.get() != null)
            mEventsHandler.get().onSetToggleCameraButtonEnabled(true);
    }

    @Override
    public void onDisconnected() {

        mCameraChanging.set(false);
    }

    /**
     * Returns true only while recording, after the frame has been handed to the video sniffer.
     * While not recording the frame is not used here.
     */
    @Override
    public boolean onCameraFrameReady(byte[] frame) {
        boolean ret = false;
        if ( mRecordingUp.get() == true )
        {
            mRecordingStuff.videoSniffer.onNewFrame(frame);
            ret = true;
        }
        return ( ret );
    }

    @Override
    public void onRequestRender() {
        if ( mEventsHandler != null && mEventsHandler.get() != null)
            mEventsHandler.get().onCameraNewFrame();
    }

    @Override
    public void onConnectCameraFailed() {
        if ( mEventsHandler != null && mEventsHandler.get() != null )
        {
            mEventsHandler.get().onFailedToConnectToCamera();
            mEventsHandler.get().onSetToggleCameraButtonEnabled(true);
        }
    }

    public long getCurrentBitrate()
    {
        return ( mRecordingStuff.recordingStatistics.bitrate );
    }

    /**
     * Reports BAD_CONNECTION only while CONNECTED and after the statistics thread has seen recent
     * unrecovered loss; otherwise it returns the stored status.
     */
    public ConnectionStatus getCurrentConnectionStatus()
    {
        return ( ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED  && mRecordingStuff.recordingStatistics.badConnection == true )
                ? ConnectionStatus.BAD_CONNECTION :  mZixiConnectionStuff.mStatus ) ;
    }

    public float getCurrentEncodingFps()
    {
        return ( mRecordingStuff.recordingStatistics.fps );
    }

    /**
     * Zero unless CONNECTED. Otherwise it is the milliseconds since recordingStatistics.start ran
     * in initialize.
     */
    public long getCurrentUpTime()
    {
        return ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED ? System.currentTimeMillis() - mRecordingStuff.recordingStatistics.startTime : 0 );
    }

    /**
     * Gives a processed frame buffer back to its source, the built-in camera or the USB camera,
     * depending on the current USB setting.
     */
    @Override
    public void onDoneWithRawFrame(byte[] data) {
        if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == false )
            mCamera.callbackBuffer(data);
        else
            mUsbStuff.camera.returnBuffer(data);
    }

    /**
     * Counts the raw frame for statistics and hands it to the video encoder. This expects the
     * encoder built by initialize to still exist.
     */
    @Override
    public void onRawFrameReady(byte[] data, int width, int height, long timestamp) {

        mRecordingStuff.recordingStatistics.rawVideoFrames++;

        mRecordingStuff.avcEncoder.offerEncoder(data, width, height, timestamp);
    }

    /**
     * Video timestamps come from the same clock the audio drives, so both streams share one
     * timeline.
     */
    @Override
    public long onGetNewVideoPts() {
        return ( mRecordingStuff.deathClock.get() );
    }

    @Override
    public void onRawAudioFrame(byte[] data, int offset, int length) {

        if ( mRecordingUp.get() )
        {
            mRecordingStuff.recordingStatistics.rawAudioFrames++;
            mRecordingStuff.recordingStatistics.rawAudioBytes += length;

            // Turns the running count of raw audio bytes into a 90 kHz timestamp. The bytes are
            // halved into two-byte units, multiplied by 90000, and divided on the next line by
            // getAudioSampleRate(). That is the same value given to the AudioSniffer and to
            // rtmpSettings.audioSampleRate. For example, 88200 bytes at 44100 gives 44100 * 90000
            // / 44100 = 90000 ticks, one second. The product is kept in a long, so it does not
            // overflow at this step.
            long usTime = (mRecordingStuff.recordingStatistics.rawAudioBytes / 2) * 90000;
            // getAudioSampleRate() must not be zero here, because integer division by zero throws
            // ArithmeticException on the audio callback thread.
            usTime /= mCurrentSettings.getVideoSettings().getAudioSampleRate();
            mRecordingStuff.deathClock.set((int) (usTime));
            mRecordingStuff.aacEncoder.offerEncoder(data, offset, length);
        }
    }

    @Override
    public void onSpsPpsReady(byte[] sps, byte[] pps)
    {
        if ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED )
            ZixiSdk.zixiSetPpsSps( mZixiConnectionStuff.mZixiHandle , sps , pps);
    }

    /**
     * Encoded video is sent only while CONNECTED and is otherwise dropped. The first send
     * returning -1 schedules one automatic reconnect; further failures are absorbed by the
     * restarting flag until that reconnect runs.
     */
    @Override
    public void onVideoFrame(byte[] outData, int length, int currPts, int dts) {
        if ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED )
        {
            if ( ZixiSdk.zixiSendVideoFrame( mZixiConnectionStuff.mZixiHandle , outData, length, currPts, dts) == -1 ) {
                Log.e(TAG, "ZixiSdk.zixiSendVideoFrame -> returned -1");
                if ( mRecordingStuff.restarting.getAndSet(true) == false )
                    automaticReconnect();
            }
            mRecordingStuff.recordingStatistics.encodedVideoFrames++;
        }
    }

    /**
     * The encoder's timestamp queue goes to whichever camera is active. For USB it is delivered
     * only if a USB camera is open.
     */
    @Override
    public void onHavePtsQueue(ConcurrentLinkedQueue<Long> queue , long ptsTime)
    {
        Log.e(TAG , "onHavePtsQueue " + ( queue == null ? "null" : queue.hashCode() ));
        if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == false ) {
            Log.e(TAG, "mCamera -> setPtsQueue");
            mCamera.setPtsQueue(queue, ptsTime);
        }
        else
        {
            if ( mUsbStuff.camera != null )
                mUsbStuff.camera.setPtsQueue(queue, ptsTime);
        }
    }

    /**
     * The new bitrate as a share of the old one is mapped to four levels and a percentage. For
     * example, 1,500,000 against 4,000,000 is 0.375, which gives level 2 and 37 percent. Ratios
     * below 0.25 give 1, and 0.75 or more gives 4.
     */
    @Override
    public void onSetBitrate(int old, int newBitrate ) {
        Log.e(TAG  , "onSetBitrate");

        float thridian = ( (float) newBitrate / (float) old);

        int thridian_final = 1;
        if ( thridian < 0.25f)
            thridian_final = 1;
        else
        if ( thridian < 0.5f )
            thridian_final = 2;
        else
        if ( thridian < 0.75f )
            thridian_final = 3;
        else
            thridian_final = 4;

        thridian *= 100;

                mEventsHandler.get().onSetQuality( thridian_final , (int)( thridian ), mZixiConnectionStuff.mStatus );
        Log.e(TAG , "onSetBitrate - done");
    }

    /**
     * Returns -1 when the clock is missing; otherwise the current clock ticks, read by the USB
     * capture callback.
     */
    @Override
    public int getClockTimestamp()
    {
        int ret = -1;
        if ( mRecordingStuff.deathClock != null )
            ret = mRecordingStuff.deathClock.get();

        return ( ret );
    }

    /**
     * Same send-and-reconnect rule as video. Only the presentation timestamp is passed to the SDK,
     * and dts is not used.
     */
    @Override
    public void onAudioEncoded(byte[] outData, int length, int currPts, int dts) {

        if ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED )
        {
            int res = ZixiSdk.zixiSendAudioFrame(mZixiConnectionStuff.mZixiHandle, outData, length, currPts);
            if ( res == -1 ) {
                Log.e(TAG, "ZixiSdk.zixiSendAudioFrame -> -1");
                if ( mRecordingStuff.restarting.getAndSet(true) == false )
                    automaticReconnect();
            }
            mRecordingStuff.recordingStatistics.encodedAudioFrames++;
        }
    }

    @Override
    public SurfaceTexture requestSurfaceTexture() {
        return ( mPreviewSurface );
    }

    /**
     * On success the handle is stored, the restarting flag cleared, and the connected message
     * queued. With bonding outside RTMP, a NIC update follows 1000 ms later, after recording is
     * up. A failure during a restart retries, immediately if more than 1000 ms have passed since
     * the last try and otherwise after 1000 ms. Any other failure is reported.
     */
    @Override
    public void onZixiConnect(long[] handles , ZixiConnectionSettings settings,  int result , boolean rtmp) {
        Log.e(TAG , "onZixiConnect " + result);
        if ( result == 0 )
        {
            mZixiConnectionStuff.mZixiHandle =  handles[0];
            mRecordingStuff.restarting.set(false);

            mHandler.connectedToZixi();

            if ( rtmp == false && mCurrentSettings.getServerSettings().getBondingId() != 0 )
            mHandler.postDelayed( new Runnable()
            {
                public void run()
                {
                    Log.e(TAG , "nics # onConnected -> networkChanged");
                    mHandler.networkChanged();
                }
            }, 1000 );
        }
        else
        {
            if ( mRecordingStuff.restarting.get() == true )
            {
                mZixiConnectionStuff.mIsConnectionChanging.set(false);
                changeStatus(BackFragment.ConnectionStatus.DISCONNECTED);
                if ( System.currentTimeMillis() - mZixiConnectionStuff.mLastReconnectTime > 1000 )
                {
                    mZixiConnectionStuff.mLastReconnectTime = System.currentTimeMillis();
                    mHandler.toggleConnection(false, false);
                }
                else
                    mHandler.postDelayed( new Runnable() {
                        public void run() {
                            mZixiConnectionStuff.mLastReconnectTime = System.currentTimeMillis();
                            mHandler.toggleConnection(false, false);
                        }
                    }, 1000);
            }
            else
                mHandler.failedToConnectToZixi(result);
        }
    }

    /**
     * Bitrate requests from the SDK go to the current video encoder and are ignored when no
     * encoder exists.
     */
    @Override
    public void onZixiSetEncoderBitrate(int desiredBitrate) {
        if ( mRecordingStuff != null ) {
            if (mRecordingStuff.avcEncoder != null )
            {
                mRecordingStuff.avcEncoder.setEncoderBitrate( desiredBitrate );
            }
        }
    }


    /**
     * data must hold at least two entries. It receives the Wi-Fi and cellular bitrates last
     * computed by the statistics thread.
     */
    public void fillNicsBitrate(long[] data)
    {
        data[0] = mRecordingStuff.recordingStatistics.wifiBitrate;
        data[1] = mRecordingStuff.recordingStatistics.cellBitrate;
    }


    /**
     * The monitor is created only when USB is enabled, and permission is requested here; the
     * camera opens in onConnect once granted.
     */
    @Override
    public void onAttach(UsbDevice usbDevice) {
        mUsbStuff.monitor.requestPermission( usbDevice );
    }

    @Override
    public void onDetach(UsbDevice usbDevice) {
        if (mUsbStuff.camera != null )
        {
            mUsbStuff.camera.stopCapture( 1 );
            mUsbStuff.camera.close();
            mUsbStuff.camera.destroy();
            mUsbStuff.camera = null;
        }
    }

    /**
     * With permission, any previous camera is destroyed and a new one is opened on its own thread.
     * Opening and format queries therefore stay off the caller's thread, and
     * updateUsbCameraSettings runs on that new thread.
     */
    @Override
    public void onConnect(UsbDevice usbDevice, final UsbControlBlock ucb) {

        if ( mUsbStuff.monitor.hasPermession( usbDevice ) ) {
            if (mUsbStuff.camera != null)
                mUsbStuff.camera.destroy();
            mUsbStuff.camera = new UVCCamera();
            new Thread(new Runnable() {
                public void run() {
                    if (mUsbStuff.camera.open(ucb)) {
                        ArrayList<UVCCameraFormat> formats = mUsbStuff.camera.getFormatStrings();

                        updateUsbCameraSettings( formats );
                    }
                }
            }).start();
        }
    }

    /**
     * Flattens every format and frame-rate pair into one list. internal_fps is the frame-rate
     * index within its format. For example, formats with 3 and 2 rates give 5 entries with
     * internal_fps 0, 1, 2, 0, 1. The USB resolution id indexes this list, so it must be below its
     * size.
     */
    private void updateUsbCameraSettings(ArrayList<UVCCameraFormat> formats)
    {
        ArrayList<ApplicationSettings.UsbResolution> usb_resolutions = new ArrayList<>();
        for ( UVCCameraFormat format : formats )
        {
            int j = 0;
            for ( UVCCameraFormat.FrameRate frameRate : format.getFrameRates() )
            {
                ApplicationSettings.UsbResolution r = new ApplicationSettings.UsbResolution();
                r.w = format.getWidth();
                r.h = format.getHeight();
                r.fps = frameRate.fps;
                r.interval = frameRate.interval;
                r.internal_format = format.getInternalId();
                r.internal_fps = j;
                j++;
                usb_resolutions.add(r);
            }

        }

        mEventsHandler.get().onHaveUsbCameraResolutions( usb_resolutions );
        mCurrentSettings.getUsbSettings().onHaveUsbCameraResolutions( usb_resolutions );

        // Capture starts only once the user has chosen a resolution. Otherwise the list is
        // published and the camera waits until settings change.
        if ( mCurrentSettings.getUsbSettings().userSelectedResolution() == true ) {
            Log.e(TAG , "USB INIT");
            mEventsHandler.get().onCameraResolutionChanged( new Resolution(mCurrentSettings.getUsbSettings().getSelectedResolution()));
            mEventsHandler.get().onCameraFpsChanged( mCurrentSettings.getUsbSettings().getSelectedFps());
            mUsbStuff.camera.selectStream(usb_resolutions.get(mCurrentSettings.getUsbSettings().getResolutionId()).internal_format,
                    usb_resolutions.get(mCurrentSettings.getUsbSettings().getResolutionId()).internal_fps);

            // While recording on older Android, each frame goes to the sniffer and its buffer
            // comes back later through onDoneWithRawFrame. In every other case the UI gets the
            // frame and the buffer is returned at once, so the camera does not run out of buffers.
            mUsbStuff.camera.setCaptureCallback(new UVCCamera.IUVCCameraEvents() {
                @Override
                public void onFrameReady(byte[] frame) {
                    // Counts every delivered USB frame. The statistics thread copies it into
                    // sentBytes.
                    ++mLastRendered;
                    if ( mRecordingUp.get() == true )
                    {
                        mEventsHandler.get().onUsbFrame(frame);
                        if ( SystemConfiguration.isNewAndroidVersion() == false ) {
                            mRecordingStuff.videoSniffer.onNewFrame(frame);
                        }
                        else
                            mUsbStuff.camera.returnBuffer( frame );
                    }
                    else
                    {
                        mEventsHandler.get().onUsbFrame(frame);
                        mUsbStuff.camera.returnBuffer( frame );
                    }
                }

                @Override
                public void onDeviceBusy() {
                    if ( mEventsHandler != null && mEventsHandler.get() != null )
                        mEventsHandler.get().onUsbDeviceBusy();
                }

                @Override
                public long getClockTimestamp() {

                    return ( BackFragment.this.getClockTimestamp() );
                }
            });
            mUsbStuff.camera.startCapture();
        }
        else
            Log.e(TAG, "USB NOT INIT");
    }

    /**
     * A USB camera unplugged while recording stops the stream and tells the UI, before the camera
     * is closed and destroyed.
     */
    @Override
    public void onDisconnect(UsbDevice usbDevice) {
        if ( mRecordingUp.get() == true )
        {
            Log.e(TAG , "onUsbDeviceDC -> toggleConnection");
            toggleConnection();
            if ( mEventsHandler != null && mEventsHandler.get() != null )
                mEventsHandler.get().onRecordingAndUsbDeviceDC();
        }
        if (mUsbStuff.camera != null )
        {
            mUsbStuff.camera.close();
            mUsbStuff.camera.destroy();
            mUsbStuff.camera = null;
        }
    }

    @Override
    public void onCancel(UsbDevice usbDevice) {

    }

    private long mLastRendered;

    /**
     * Returns the USB or built-in resolution depending on the USB setting, or null before any
     * settings have arrived.
     */
    public Resolution onRequestCameraResolution() {
        if ( mCurrentSettings != null )
        {
            if (mCurrentSettings.getUsbSettings().isUsbEnabled() == true)
                return mCurrentSettings.getUsbSettings().getSelectedResolution();
            else
                return mCurrentSettings.getVideoSettings().getSelectedResolution();
        }
        return ( null );
    }

    @Override
    public void onNetworkChanged() {
        mHandler.networkChanged();

    }

    /**
     * Returns null when the host name is empty; the host name itself must not be null here.
     */
    @Override
    public String onGetHost() {

        if ( ( mCurrentSettings != null ) && ( mCurrentSettings.getServerSettings() != null ) && !( mCurrentSettings.getServerSettings().getHostName().isEmpty() ) )
            return ( mCurrentSettings.getServerSettings().getHostName() );
        else
            return ( null );
    }

    public boolean requestWifiState() {
        return mNetworkWatcher != null ? mNetworkWatcher.isWifiUp() : false;
    }

    public boolean requestCellState() {
        return mNetworkWatcher != null ? mNetworkWatcher.isCellularUp() : false;
    }

    /**
     * The camera is released and the texture invalidated. A live or connecting stream is stopped
     * with mNeedReconnect set, so onActivityStarted can restart it.
     */
    public void onActivityStopped() {

        Log.e(TAG, "onActivityStopped");
        mAndroidCameraIsShit.invalidateTexture();
        mAndroidCameraIsShit.cameraDced();
        if (mCamera != null)
            mCamera.disconnect();
        if (mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED || mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTING) {
            Log.e(TAG , "onActivityStopped -> DC -> toggleConnection marking RC");
            mZixiConnectionStuff.mNeedReconnect = true;
            toggleConnection();
            mYoutubeHandler.goingToBackround();
        }
    }

    /**
     * Restarts a stream stopped by onActivityStopped, but only if the host still reports the
     * minimum connection settings.
     */
    public void onActivityStarted()
    {
        Log.e(TAG , "onActivityStarted");
        if ( mCamera == null )
        {
        }

        if ( mZixiConnectionStuff.mNeedReconnect == true )
        {
            Log.e(TAG , "onActivityStarted -> RC");
            if ( mEventsHandler != null && mEventsHandler.get() != null && mEventsHandler.get().haveMinimumConnectionSettings() == true ) {
                Log.e(TAG , "onActivityStarted have minimum -> toggleConnection");
                toggleConnection();
                mYoutubeHandler.backToForeGround();
            }
            else
                Log.e(TAG , "onActivityStarted no minimum");
        }
    }

    /**
     * Polls SDK statistics about once a second for as long as the status stays CONNECTED and
     * reading is enabled. It fills bitrate, fps, bad-connection and bonded-link values in
     * RecordingStatistics and feeds the StatsCollector.
     */
    private final Runnable mBroadcasterStatisticsReader = new Runnable()
    {
        public void run()
        {
            int[] streamStats = new int[ZixiSdk.ZIXI_BX_STATS_ARR_SIZE];
            long notRecoveredLost = 0;
            long lastLostSeen = 0;
            long lastLostSeenTs = System.currentTimeMillis();
            long lastEncodedFrames = 0;
            long lastMeasuredTs = 0;
            long sentBytes = 0;
            long nowSentBytes = 0;
            long nowEpoch = 0;

            boolean bonding_enabled = false;
            byte[] host_ip_bx = new byte[ZixiSdk.ZIXI_BX_STATS_IP_ARR_SIZE];
            long[] bx = new long[ZixiSdk.ZIXI_BOND_STATS_ARR_SIZE];
            String ip = null;
            while (mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED && mZixiConnectionStuff.mReadStatistics ) {

                if ( mZixiConnectionStuff.mConnectionIsRtmpOut == true )
                {
                    if ( mZixiConnectionStuff.mZixiHandle != 0 )
                    {
                        notRecoveredLost = ZixiSdk.zixiGetRtmpDrops(mZixiConnectionStuff.mZixiHandle);
                    }
                }
                else {
                    if ( INetworkWatcher.isDeviceSupported(getActivity()) && mCurrentSettings.getServerSettings().getBondingId() > 0 )
                        bonding_enabled = true;
                    else
                        bonding_enabled = false;

                    // The host address arrives as bytes ending at the first zero byte; only the
                    // bytes before it form the string.
                    ZixiSdk.zixiGetStatistics(mZixiConnectionStuff.mZixiHandle, streamStats, host_ip_bx);

                    int str_len = 0;
                    for (int i = 0; i < ZixiSdk.ZIXI_BX_STATS_IP_ARR_SIZE; i++) {
                        if (host_ip_bx[i] != 0)
                            ++str_len;
                        else
                            break;
                    }

                    ip = new String(host_ip_bx, 0 , str_len);
                    // Negative bitrate values from the SDK are stored as 0.
                    mRecordingStuff.recordingStatistics.bitrate = ( streamStats[0] > 0 ? streamStats[0] : 0 );
                }
                long nowTs = System.currentTimeMillis();

                // The first pass only records baselines, so no fps or statistics entry is produced
                // until a second sample gives an interval.
                if ( lastMeasuredTs == 0 )
                {
                    lastEncodedFrames = mRecordingStuff.recordingStatistics.encodedVideoFrames;
                    sentBytes = mLastRendered;
                    nowEpoch = streamStats[7];
                    lastMeasuredTs = System.currentTimeMillis();
                }
                else
                {

                    // Without microphone audio the clock has no audio driver. Here it is set from
                    // the elapsed interval multiplied by 90.
                    if ( SystemConfiguration.disableAudio() == true ||
                            ( mCurrentSettings.getUsbSettings().isUsbEnabled() == true
                                    && mCurrentSettings.getUsbSettings().getAudioSourceId() == 1 ) )
                        mRecordingStuff.deathClock.set((int) ((nowTs - lastMeasuredTs) * 90));

                    // Encoded frames per second over the last interval. For example, 29 new frames
                    // over 1000 ms gives 29.0, and 15 frames over 500 ms gives 30.0.
                    mRecordingStuff.recordingStatistics.fps = ( (float) ( mRecordingStuff.recordingStatistics.encodedVideoFrames - lastEncodedFrames) / (float) ( nowTs - lastMeasuredTs ))*1000.0f;
                    lastEncodedFrames = mRecordingStuff.recordingStatistics.encodedVideoFrames;

                    nowSentBytes = streamStats[7];


                        int viewers = -1;

                        // viewers stays -1 unless the viewer count is read for the current YouTube mode.
                        if ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube )
                            viewers = mYoutubeHandler.getCurrentViewers();

                        int br = 0;
                        if ( mRecordingStuff != null && mRecordingStuff.avcEncoder != null )
                            br = mRecordingStuff.avcEncoder.getCurrentBitrate();
                        else
                            br = 0;

                        if ( mZixiConnectionStuff.mConnectionIsRtmpOut == false ) {
                            notRecoveredLost = streamStats[2];
                            StatsCollector.ApplicationStatistics appStats = new StatsCollector.ApplicationStatistics(
                                    nowSentBytes,
                                    br,
                                    notRecoveredLost,
                                    streamStats[10] == 1 ? true : false,
                                    streamStats[5],
                                    streamStats[11],
                                    streamStats[9],
                                    streamStats[12],
                                    streamStats[13],
                                    mZixiConnectionStuff.mConnectionNum,
                                    "Zixi",
                                    ip,
                                    streamStats[1] ,
                                    streamStats[14],
                                    streamStats[15],
                                    mRecordingStuff.recordingStatistics.rawVideoFrames,
                                    mRecordingStuff.recordingStatistics.encodedVideoFrames
                            );

                            if ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube )
                                appStats.youtubeViewers = viewers;
                            mStatsCollector.add(appStats);

                            // Unrecovered loss latches the bad-connection flag, which clears only
                            // after 5000 ms with no rise. For example, a count going from 3 to 5
                            // sets it, and it stays set until five seconds pass at 5.
                            if ( notRecoveredLost > lastLostSeen )
                            {
                                lastLostSeen = notRecoveredLost;
                                lastLostSeenTs = nowTs;
                                mRecordingStuff.recordingStatistics.badConnection = true;
                            }
                            else
                            {
                                if ( nowTs - lastLostSeenTs > 5000 )
                                    mRecordingStuff.recordingStatistics.badConnection = false;
                            }

                            if (mCurrentSettings.getUsbSettings().isUsbEnabled() == true)
                                sentBytes = mLastRendered;


                            // With two or more links, link 0 is reported as Wi-Fi and link 1 as
                            // cellular. With one link its bitrate goes to Wi-Fi when Wi-Fi is up
                            // and to cellular otherwise.
                            if (bonding_enabled == true) {
                                ZixiSdk.zixiGetBondedConnectionBitrate(mZixiConnectionStuff.mZixiHandle, 0, bx);
                                if ( mZixiConnectionStuff.mLinkCount > 1 ) {
                                    mRecordingStuff.recordingStatistics.wifiBitrate = bx[0];

                                    ZixiSdk.zixiGetBondedConnectionBitrate(mZixiConnectionStuff.mZixiHandle, 1, bx);

                                    mRecordingStuff.recordingStatistics.cellBitrate = bx[0];
                                }
                                else
                                {
                                    if ( mNetworkWatcher != null && mNetworkWatcher.isWifiUp() == true ) {
                                        mRecordingStuff.recordingStatistics.wifiBitrate = bx[0];
                                        mRecordingStuff.recordingStatistics.cellBitrate = 0;
                                    }
                                    else {
                                        mRecordingStuff.recordingStatistics.cellBitrate = bx[0];
                                        mRecordingStuff.recordingStatistics.wifiBitrate = 0;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // RTMP statistics are read only while a handle exists. A bitrate of -1
                            // leaves the previous value in place.
                            if ( mZixiConnectionStuff.mZixiHandle != 0 ) {
                                int bitrate = ZixiSdk.zixiGetRtmpBitrate( mZixiConnectionStuff.mZixiHandle );
                                if ( bitrate != -1 )
                                    mRecordingStuff.recordingStatistics.bitrate = bitrate;

                                nowSentBytes = ZixiSdk.zixiGetRtmpTotalBytes( mZixiConnectionStuff.mZixiHandle );
                            }

                            if ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                                viewers = mYoutubeHandler.getCurrentViewers();

                            mStatsCollector.add(new StatsCollector.ApplicationStatistics(
                                    nowSentBytes,
                                    br,
                                    notRecoveredLost,
                                    viewers,
                                    mZixiConnectionStuff.mConnectionNum,
                                    "Rtmp",
                                    ip,
                                    mRecordingStuff.recordingStatistics.encodedVideoFrames,
                                    mRecordingStuff.recordingStatistics.rawVideoFrames
                                    ));

                            if ( notRecoveredLost > lastLostSeen )
                            {
                                lastLostSeen = notRecoveredLost;
                                lastLostSeenTs = nowTs;
                                mRecordingStuff.recordingStatistics.badConnection = true;
                            }
                            else
                            {
                                if ( nowTs - lastLostSeenTs > 5000 )
                                    mRecordingStuff.recordingStatistics.badConnection = false;
                            }
                        }
                }

                // Stamped on every pass, including the first, so the next fps interval measures
                // from this sample.
                lastMeasuredTs = nowTs;

                try
                {
                    Thread.sleep( 1000 , 0 );
                }
                catch ( InterruptedException e)
                {

                }
            }
        }
    };


    long hacks = 0;

    /**
     * Relays the USB encoder's render-done callback to the UI.
     */
    @Override
    public void onFrameRenderDone() {

        if ( mEventsHandler != null && mEventsHandler.get() != null )
            mEventsHandler.get().onUsbRenderDone();
    }

    // stuff from youtube
    private YouTubeHandler mYoutubeHandler;
    @Override
    public void requestLaunchIntent(Intent in, int code)
    {
        mEventsHandler.get().requestLaunchIntent(in, code);
    }

    @Override
    public void onAuthSucceeded(String youtubeUserId) {
        mEventsHandler.get().onAuthSucceeded( youtubeUserId );
    }

    /**
     * Records the event's ingest URL, id and height for later resolution checks, then continues
     * the connect flow through gotYoutube.
     */
    @Override
    public void onGotLiveStreamRtmp(String rtmp, String backup, String youtubeId, int height)
    {
        mEventsHandler.get().onGotLiveStreamRtmp( rtmp, youtubeId, height );
        mNowStreamingEvent = new YoutubeStreamData();
        mNowStreamingEvent.rtmpUrl = rtmp;
        mNowStreamingEvent.youtubeId = youtubeId;
        mNowStreamingEvent.height = height;
        gotYoutube();
    }

    @Override
    public void onYoutubeTerminated() {

        mNowStreamingEvent = null;
        mEventsHandler.get().onYoutubeStreamTerminated();
    }

    @Override
    public void onSetYoutubeStatus(int color, String status, int hide_interval) {
        mEventsHandler.get().onSetYoutubeStatus(color, status, hide_interval);
    }

    @Override
    public void onGotYoutubeStatistics(int viewers_count) {
        mEventsHandler.get().onGotYoutubeStatistics(viewers_count);
    }

    @Override
    public int getSelectedResolutionHeight()
    {
        return ( mCurrentSettings.getUsbSettings().isUsbEnabled() ? mCurrentSettings.getUsbSettings().getSelectedResolution().height : mCurrentSettings.getVideoSettings().getSelectedResolution().height );
    }

    @Override
    public void onSetYoutubeStatusEx(String line) {
        mEventsHandler.get().onSetYoutubeStatusEx( line );
    }

    @Override
    public void onTurnOffYoutubeStatusEx() {
        mEventsHandler.get().onTurnOffYoutubeStatusEx();
    }

    @Override
    public void onNotifyYoutubeUp() {
        mEventsHandler.get().onNotifyYoutubeUp();
    }

    /**
     * YouTube refused live streaming, so any pending reconnect is cancelled and the connection
     * lock released.
     */
    @Override
    public void onUserNotEnabledYoutubeLiveStreaming() {
        mZixiConnectionStuff.mNeedReconnect = false;
        changeStatus(ConnectionStatus.DISCONNECTED);
        mZixiConnectionStuff.mIsConnectionChanging.set(false);
    }

    /**
     * With no ingest URL, the broadcast is ended and the connect abandoned. Otherwise the share
     * screen is opened once; mWaitingForShare stops repeats, and returnedFromShare resumes the
     * connect.
     */
    public void gotYoutube()
    {
        Log.e(TAG , "gotYouTube event");
        String rtmp = mYoutubeHandler.getYoutubeRtmp();
        if ( rtmp == null )
        {
            mYoutubeHandler.terminateBroadcast();
            mEventsHandler.get().onFailedGetYoutubeData();
            changeStatus(ConnectionStatus.DISCONNECTED);
            mZixiConnectionStuff.mIsConnectionChanging.set(false);
        }
        else
        {
            if ( mWaitingForShare == false )
            {
                mWaitingForShare = true;
                mEventsHandler.get().onOpenShare();
            }
        }
    }

    public String getBroadcastUrl() {
        if ( ( mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Youtube
                || mCurrentSettings.getSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube )
                && mYoutubeHandler.haveUser() == true && mYoutubeHandler.haveYouTubeStreamUp() == true )
            return ( mYoutubeHandler.getYoutubeUrl() );

        return ( null );
    }

    public boolean onRequestYoutubeStatistics() {
        return ( mYoutubeHandler.requestYoutubeStatistics() );
    }

    public void onRequestYoutubeLogin() {
        mYoutubeHandler.authUser();
    }

    /**
     * Resumes the connect paused for sharing. Without a pending share this does nothing.
     */
    public void returnedFromShare() {

        if ( mWaitingForShare == true )
        {
            Log.e(TAG ,"returnedFrom share and waiting for share -> toggleConnection");
            mWaitingForShare = false;
            toggleConnection();
        }
    }

    /**
     * Passes the chosen event name and visibility to the YouTube handler. If a connect was paused
     * for this, status becomes PREPARING_YOUTUBE and a user toggle restarts it.
     */
    public void onNewYoutubeChannel(YoutubeSettingsFragment.YoutubeEventSettings settings) {
        mYoutubeHandler.onNewYoutubeChannelData( settings.name, settings.isPublic );

        if ( mConnectPausedForYoutubeInfo == true )
        {
            mConnectPausedForYoutubeInfo  = false;
            changeStatus(ConnectionStatus.PREPARING_YOUTUBE);
            userToggleConnection();
        }
    }

    @Override
    public void onGotLiveEvents(ArrayList<YouTubeHandler.YoutubeEvent> results) {

        if ( results != null )
        {
            for (YouTubeHandler.YoutubeEvent event : results) {
                // A format of -1 counts as supported at any resolution. A USB camera supports the
                // height it is set to.
                if ( event.format != -1 ) {
                    event.isResulotionSupported = mCurrentSettings.getUsbSettings().isUsbEnabled() ? event.format == getSelectedResolutionHeight() : mCurrentSettings.getVideoSettings().isHeightSupported(event.format);
                } else
                    event.isResulotionSupported = true;
            }
        }
        mEventsHandler.get().onGotYoutubeLiveEvents( results );
    }

    public YoutubeSettingsFragment.YoutubeEventSettings getCurrentYoutubeEvent() {
        return ( mYoutubeHandler.getCurrentEvent() );
    }

    public void onTerminateYoutubeEvent() {
        mYoutubeHandler.terminateBroadcast();
    }

    @Override
    public void onTerminatingEvent() {
        if ( mEventsHandler != null && mEventsHandler.get() != null )
            mEventsHandler.get().onHideCancelYoutubeEvent();
    }

    /**
     * The YouTube wait is stopped. A stream not yet connected is reset through the disconnected
     * message, and a connected one is toggled off.
     */
    public void onUserCanceledWait()
    {
        mYoutubeHandler.userStopped();
        if ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTING
                || mZixiConnectionStuff.mStatus == ConnectionStatus.PREPARING_YOUTUBE
            || mZixiConnectionStuff.mStatus == ConnectionStatus.ACCESSING_CURRENT_EVENTS )
            mHandler.disconnectedFromZixi();
        else
        if ( mZixiConnectionStuff.mStatus == ConnectionStatus.CONNECTED )
        {
            Log.e(TAG , "onUserCanceledWait -> toggleConnection");
            toggleConnection();
        }

    }

    public int getThridianPrecent() {
        int percent = 0;
        if (mRecordingStuff != null && mRecordingStuff.avcEncoder != null )
            percent = mRecordingStuff.avcEncoder.getThridianPrecent();

        return ( percent );
    }

    public String getYoutubeStatus() {
        return ( mYoutubeHandler != null ? mYoutubeHandler.getYoutubeStatus() : null );
    }

    public void setFirstTime()
    {
        mIsFirstTime = true;

        if ( mCamera == null )
        {
            mCamera = new OldCamera(this);
            mCamera.connect(CameraType.CT_BACK);
            mCurrentCameraType = CameraType.CT_BACK;
            mAndroidCameraIsShit.cameraConnectRequeted();
        }

    }

    public int getThridian() {
        int ret = 0;
        if ( mRecordingStuff != null && mRecordingStuff.avcEncoder != null )
            ret = mRecordingStuff.avcEncoder.getThridian();

        return ( ret );
    }

    public void requestExistingYoutubeEvents() {
        if ( mYoutubeHandler != null )
            mYoutubeHandler.requestExistsingEvents();
    }

    @Override
    public void onUserMonkey() {
        mZixiConnectionStuff.mIsUserMonkey = true;
        mEventsHandler.get().onUserMonkey();
    }

    private String getYTEventUrl()
    {
        return (  mYoutubeHandler.getYoutubeEventUrl() );
    }

    public void onSharing() {
        mYoutubeHandler.setSharing();
    }

    /**
     * For the built-in camera, an event whose height differs from the current resolution switches
     * the camera to that height and saves the settings. The event is then selected at the
     * resulting height. USB uses its selected height, or 360 when none is chosen.
     */
    public void onUserSelectedYoutubeEvent(YouTubeHandler.YoutubeEvent selectedEvent)
    {
        Log.e(TAG , "onUserSelectedYoutubeEvent");
        if ( mYoutubeHandler != null )
        {
            if ( mCurrentSettings.getUsbSettings().isUsbEnabled() == false ) {
                if ( selectedEvent.format != mCurrentSettings.getVideoSettings().getSelectedResolution().height )
                {
                    mCurrentSettings.getVideoSettings().selectResolution( selectedEvent.format );

                    SharedPreferences sharedPreferences = mEventsHandler.get().getSharedPrefs();
                    SharedPreferences.Editor prefs = sharedPreferences.edit();
                    mCurrentSettings.save(prefs);
                    prefs.commit();

                    mEventsHandler.get().onCameraResolutionChanged( mCurrentSettings.getVideoSettings().getSelectedResolution() );
                    mCamera.selectPreviewResolution( mCurrentSettings.getVideoSettings().getSelectedResolution() );
                }

                mYoutubeHandler.userSelectedEvent(selectedEvent,
                        mCurrentSettings.getVideoSettings().getSelectedResolution().height);
            }
            else
            {
                if (mCurrentSettings.getUsbSettings().userSelectedResolution()) {
                    mYoutubeHandler.userSelectedEvent(selectedEvent,
                            mCurrentSettings.getUsbSettings().getSelectedResolution().height);
                } else
                    mYoutubeHandler.userSelectedEvent(selectedEvent, 360);
            }
        }
    }

    /**
     * Closing the event picker resets status to DISCONNECTED and releases the lock taken for that
     * connect.
     */
    public void onUserCanceledEventsSelector()
    {
        changeStatus(ConnectionStatus.DISCONNECTED);
        mZixiConnectionStuff.mIsConnectionChanging.set(false);
    }

    /**
     * Before any settings arrive, the mode is reported as Zixi.
     */
    public ApplicationSettings.SettingMode getCurrentSettingMode()
    {
        return ( ( mCurrentSettings == null ) ? ApplicationSettings.SettingMode.Zixi : mCurrentSettings.getSettingMode() );
    }

    /**
     * Returns an empty string when there is no YouTube handler or no current event.
     */
    public String getYTEventName() {
        String ret = "";
        if ( mYoutubeHandler != null )
            if ( mYoutubeHandler.getCurrentEvent() != null )
                ret = mYoutubeHandler.getCurrentEvent().name;
            else
                ret = "";

        return ( ret );
    }

    /**
     * True only when settings exist and the bonding id is non-zero.
     */
    public boolean isBondingUp() {
        return ( ( mCurrentSettings != null && mCurrentSettings.getServerSettings() != null && mCurrentSettings.getServerSettings().getBondingId() != 0 ) ? true : false );
    }

    public String getAuthedUsed() {
        return ( mYoutubeHandler.getAuthedUsed() );
    }
}
