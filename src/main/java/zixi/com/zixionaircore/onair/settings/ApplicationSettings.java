/*
 * Holds the streaming app's settings: the choice of output protocol and target, one
 * server-settings set per mode, and the video and USB settings. All of it is persisted in
 * SharedPreferences under prefixed keys. The enums combine the two user choices into a
 * SettingMode, whose id tags each sub-settings load and save and picks which server set is active.
 * Build an instance and call load before reading anything, so the server overrides apply last;
 * save writes back only the server set that fits the build flag and mode. A static block records
 * the native SDK version string once, when the class loads.
 */
package zixi.com.zixionaircore.onair.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quasavo.zixi.zixisdkcore.ZixiSdk;

public class ApplicationSettings {
    /**
     * Mutable build flag read by load (to fix the output target) and by save (to pick which server
     * set is written).
     */
    public static boolean IS_YOUTUBE_VERSION = false;
    private static final String TAG = ApplicationSettings.class.getSimpleName().toString();

    public static final int NO = 0;
    public static final int YES = 1;
    public static final String NO_STR = "No";

    public static final int UNINITIALIZED = -1;

    public static final int USB_AUDIO_OFF = 0;
    public static final int USB_AUDIO_ON = 1;

    protected static final String USB_AUDIO_SOURCE_ID = "ZixiOnAirUsbAudioSourcePointTwo";

    public static final int AUDIO_DEFAULT = 1;

    public static final String[] YOUTUBE_ZIXI = {"Zixi Broadcaster", "YouTube"};
    public static final String[] CAMERA_TYPE = {"Internal", "External - USB"};

    public static final String RTMP_PREFIX_SETTINGS = "RTMP";

    public static String RTMP_YOUTUBE_PREFIX_SETTINGS = "RTMPYoutube";

    public static final String[] PROTOCOLS = {"Zixi", "RTMP"};

    /**
     * Display labels paired by index with LATENCIES below, twelve entries each; index 4 is "1000
     * ms" and 1000.
     */
    public static final String[] LATENCIES_STR = {
            "100 ms",
            "200 ms",
            "300 ms",
            "500 ms",
            "1000 ms",
            "1500 ms",
            "2000 ms",
            "3000 ms",
            "4000 ms",
            "5000 ms",
            "6000 ms",
            "8000 ms"
    };

    /**
     * Paired by index with SUPPORTED_HEIGHTS and SUPPORTED_QUALITIES, five entries each; index 3
     * gives "720p 3mbps", 720 and 3000000.
     */
    public static final String[] QUALITIES_STR = {
            "240p 300kbps",
            "360p 600kbps",
            "480p 1.3mbps",
            "720p 3mbps",
            "1080p 5mbps"
    };

    /**
     * Paired by index with USB_BITRATES, seven entries each; index 2 gives "1.3mbps" and 1300000.
     */
    public static final String[] USB_CAMERA_BITRATE_STR = {
            "350kbps",
            "700kbps",
            "1.3mbps",
            "2mbps",
            "3mbps",
            "4mbps",
            "5mbps"
    };

    public static final String[] USB_AUDIO_SOURCES_STR = {
            "Internal Microphone",
            "None"
    };

    public static final String[] BONDING_SELECTION = {
            "No Bonding",
            "WiFi + LTE"
    };

    public static final int[] SUPPORTED_HEIGHTS = {
            240,
            360,
            480,
            720,
            1080
    };

    public static final int[] SUPPORTED_QUALITIES = {
            300000,
            600000,
            1300000,
            3000000,
            5000000
    };

    public static final int[] LATENCIES = {
            100,
            200,
            300,
            500,
            1000,
            1500,
            2000,
            3000,
            4000,
            5000,
            6000,
            8000
    };

    public static final int[] USB_BITRATES = {
            350000,
            700000,
            1300000,
            2000000,
            3000000,
            4000000,
            5000000,
    };

    public static final int DEFAULT_BONDING_MODE = 1;

    public static final int PROTOCOL_ZIXI = 0;

    public static final int DEFAULT_YOUTUBE_AUDIO = 0;

    protected static final String HOST_NAME_SETTING = "HostNamePointTwoSetting";
    protected static final String PORT_SETTING = "PortPointTwoSetting";

    protected static final String LATENCY_ID_STRING = "LatencyIdPointTwoSetting";
    public static final String FRAME_RATE_ID = "FrameRateIdPointTwoSetting";
    protected static final String FRAME_RATE_STRING = "FrameRatePointTwoSetting";
    protected static final String FRAME_RATE_MIN_STRING = "FrameRateMinPointTwoSetting";

    protected static final String PASSWORD_STRING = "PasswordPointTwoSetting";
    protected static final String BEEN_HERE = "ZixiOnAirFirstPointTwo";
    protected static final String BEEN_HERE_NEW = "ZixiOnAirSecondPointTwo";
    protected static final String STREAM_NAME_SETTING = "StreamNamePointTwoSetting";

    protected static final String YOUTUBE_STREAM_NAME_ID = "ZixiOnAirYoutubeEventNamePointTwo";
    protected static final String YOUTUBE_PREFIX_SETTINGS = "YouTube";
    private static final String DEFAULT_YOUTUBE_HOST = "ingest.stream.example";
    private static final String DEFAULT_YOUTUBE_PASSWORD = "<YOUTUBE_INGEST_PASSWORD>";

    protected static final String QUALITY_STRING = "QualityPointTwoString";
    protected static final String ENABLE_USB_STRING = "EnableUsbPointTwoString";
    protected static final String USB_BITRATE_ID = "UsbBitrateIdPointTwoString";
    protected static final String USB_USER_SELECTED_RESOLUTION_ID = "UsbUserSelectedResolutionIdPointTwoString";
    protected static final String USB_RESOLUTION_ID = "UsbResolutionIdPointTwoString";

    protected static final String BONDING_ID = "BondingIdPointTwoSettings";

    /**
     * Resolves to 0. Used as the stored default for both the protocol and the destination ids, so
     * a missing value reads back as the first enum constant.
     */
    public static final int DEFAULT_SETTING_MODE = SettingMode.Zixi.getId();

    private static final String SELECTED_OUTPUT_DESTINATION = "SelectedOutputDestinationPointTwo";
    private static final String SELECTED_OUTPUT_PROTOCOL = "SelectedOutputProtocolPointTwo";
    protected static final String AUDIO_QUALITY = "AudioQualityIdPointTwoSetting";
    /**
     * Indexed by the NO (0) and YES (1) constants above.
     */
    public static final String YES_NO_STR[] = {"No", "Yes"};
    public static String ZIXI_CORE_VERSION;
    public static final int AUDIO_QUALITIES[] = {44100, 48000};
    public static final String AUDIO_QUALITIES_STR[] = {"44100 hz", "48000 hz"};

    static {
        // The SDK fills four version parts into this array, so it must hold at least four ints.
        // The suffix " + INFO" is appended only when zixiIsMegaLogged reports true.
        int v[] = {0,0,0,0};
        ZixiSdk.zixiGetVersion(v);
        if (ZixiSdk.zixiIsMegaLogged()) {
            ZIXI_CORE_VERSION = String.format("%d.%d.%d.%d + INFO", v[0], v[1], v[2], v[3]);
        } else {
            ZIXI_CORE_VERSION = String.format("%d.%d.%d.%d", v[0], v[1], v[2], v[3]);
        }
    }

    /**
     * Both prefixes hold the same text, so getApplicationPrefix yields "BX_" whichever way
     * IS_YOUTUBE_VERSION is set, and every key below is read and written under "BX_".
     */
    private static final String SETTINGS_PREFIX_YOUTUBE = "BX_";
    private static final String SETTINGS_PREFIX_BX = "BX_";
    public static final String BACKUP_HOST_NAME_ID = "ZixiOnAirBackupHostNamePointTwo";

    public static final String USERNAME_ID = "ZixiOnAirUserNamePointTwo";
    /**
     * Combines protocol and target into one of four persisted modes (ids 0 to 3). Uninitialized
     * (-1) is returned for any id outside that range.
     */
    public enum SettingMode {
        Uninitialized  (UNINITIALIZED),
        Zixi    (0),
        Youtube (1),
        Rtmp    (2),
        Rtmp_Youtube(3);

        private final int mId;
        SettingMode(int id) {this.mId = id;}


        public static int ActiveModes() {
            return 2;
        }
        public static SettingMode fromId(int id) {
            return (id == Zixi.getId()) ? Zixi :
                    (id == Youtube.getId()) ? Youtube :
                            (id == Rtmp.getId()) ? Rtmp :
                                    (id == Rtmp_Youtube.getId()) ? Rtmp_Youtube :
                            Uninitialized;
        }


        /**
         * Both the Zixi and Youtube modes use the Zixi protocol. Anything else, Uninitialized
         * included, maps to Rtmp.
         */
        public OutputProtocols getProtocol() {
             return
                     (mId == Zixi.getId()) ? OutputProtocols.Zixi :
                             (mId == Youtube.getId()) ? OutputProtocols.Zixi :
                                     OutputProtocols.Rtmp;
        }

        /**
         * Two-by-two mapping: the protocol picks the row and the target picks the column. For
         * example, Rtmp with the Youtube target gives Rtmp_Youtube, and Zixi with the Youtube
         * target gives Youtube.
         */
        public static SettingMode fromOthers(OutputProtocols protocol, OutputTargets target) {
            return (protocol == OutputProtocols.Zixi) ?
                    (target == OutputTargets.Zixi) ? Zixi : Youtube :
                    (target == OutputTargets.Zixi) ? Rtmp : Rtmp_Youtube;
        }

        /**
         * The int ids go through the fromId methods, which treat any nonzero id as the second
         * constant. So fromOthers(1, 7) gives Rtmp_Youtube rather than an error.
         */
        public static SettingMode fromOthers(int protocol, int target) {
            return fromOthers(OutputProtocols.fromId(protocol),OutputTargets.fromId(target));
        }

        public int getId() {
            return mId;
        }
        public String toString() {
            return (mId == Zixi.getId()) ? "Zixi" :
                    (mId == Youtube.getId()) ? "Youtube":
                            (mId == Rtmp.getId()) ? "Rtmp":
                                    (mId == Rtmp_Youtube.getId()) ? "Rtmp-Youtube":
                            "UNINITIALIZED";
        }
    }

    public enum OutputProtocols {
        Zixi(0),
        Rtmp(1);

        private final int mId;
        OutputProtocols(int id) { mId = id;};
        public int getId() { return mId; }
        public static OutputProtocols fromId(int id) { return (id == 0) ? Zixi : Rtmp; }
    }

    public enum OutputTargets {
        Zixi(0),
        Youtube(1);

        private final int mId;
        OutputTargets(int id) { mId = id;};
        public int getId() { return mId; }
        public static OutputTargets fromId(int id) { return (id == 0) ? Zixi : Youtube; }
    }

    public static String getApplicationPrefix() {
        return IS_YOUTUBE_VERSION ? SETTINGS_PREFIX_YOUTUBE : SETTINGS_PREFIX_BX;
    }


    /**
     * Derived from mOutputProtocol and mOutputTarget whenever either setter runs. setSettingMode
     * overwrites it directly and leaves those two fields unchanged, and save persists the two
     * fields rather than the mode.
     */
    private SettingMode mSettingMode;
    private boolean mIsFirstTime;
    private UsbSettings mUsbSettings;
    private VideoSettings mVideoSettings;
    private ServerSettings mServerSettings;
    private ServerSettings mYoutubeServerSettings;
    private ServerSettings mRtmpServerSettings;
    private ServerSettings mRtmpYoutubeServerSettings;

    private OutputProtocols mOutputProtocol;
    private OutputTargets mOutputTarget;

    /**
     * Recomputes the mode from the current protocol. mOutputProtocol must already be set, or the
     * mode is derived from a stale value.
     */
    public void setOutputTarget(OutputTargets target) {
        mOutputTarget = target;
        mSettingMode = SettingMode.fromOthers(mOutputProtocol, mOutputTarget);
    }

    public void setProtocol(OutputProtocols outputProtocols) {
        mOutputProtocol = outputProtocols;
        mSettingMode = SettingMode.fromOthers(mOutputProtocol, mOutputTarget);
    }

    public boolean isFirstTime() { return mIsFirstTime; }
    /**
     * Two markers decide first run. A missing or empty BEEN_HERE string means a fresh install. A
     * present BEEN_HERE with a missing or false BEEN_HERE_NEW also counts as first run, and in
     * that case the camera settings are cleared through the editor and committed at once.
     */
    public void load(SharedPreferences settings, Context ctx) {
        mIsFirstTime = settings.getString(getApplicationPrefix()
                + BEEN_HERE, "").equals("");
        if (!mIsFirstTime) {
            mIsFirstTime |= !settings.getBoolean(getApplicationPrefix()
                    + BEEN_HERE_NEW, false);
            if (mIsFirstTime) {
                SharedPreferences.Editor editor = settings.edit();
                mVideoSettings.nukeCamera(editor);
                editor.commit();
            }
         }

        // A missing protocol key falls back to 0, which is Zixi.
        mOutputProtocol = OutputProtocols.fromId(settings.getInt(getApplicationPrefix()
                + SELECTED_OUTPUT_PROTOCOL, DEFAULT_SETTING_MODE));

        // The target is never read from storage; it comes from the build flag. Because this runs
        // after the protocol is set, mSettingMode ends up combining the stored protocol with the
        // flag's target.
        setOutputTarget(IS_YOUTUBE_VERSION ? OutputTargets.Youtube : OutputTargets.Zixi);

        Log.e(TAG, "Got " + mSettingMode.toString());
        // The USB, main server and video sets always load under the Zixi mode id (0), whatever
        // mode is active. Each remaining server set loads under its own mode's id.
        mUsbSettings.load(settings, SettingMode.Zixi.getId());
        mServerSettings.load(settings, ctx,SettingMode.Zixi.getId());
        mVideoSettings.load(settings, SettingMode.Zixi.getId());

        mYoutubeServerSettings.load(settings, ctx, SettingMode.Youtube.getId());
        mRtmpServerSettings.load(settings, ctx, SettingMode.Rtmp.getId());
        mRtmpYoutubeServerSettings.load(settings, ctx, SettingMode.Rtmp_Youtube.getId());

        // Runs after every server set has loaded, so these fixed values replace anything stored
        // for the YouTube host, password and port, and for the RTMP port.
        overrideYoutubeDefaults();
        overrideRtmpDefaults();
    }

    private void overrideRtmpDefaults() {
        mRtmpServerSettings.setPort((short) 1935);
    }

    public SettingMode getSettingMode() { return mSettingMode; }
    public void setSettingMode(SettingMode mode) { mSettingMode = mode; }

    private void overrideYoutubeDefaults() {
        // The system property "onair.youtube.host" can replace the default host. Port 2088 is
        // always forced.
        mYoutubeServerSettings.setHostName(System.getProperty("onair.youtube.host", DEFAULT_YOUTUBE_HOST));
        mYoutubeServerSettings.setPassword(DEFAULT_YOUTUBE_PASSWORD);
        mYoutubeServerSettings.setPort((short) 2088);
    }

    /**
     * Persists the protocol and target ids, then exactly one server set. With the flag on, the
     * RTMP-YouTube set is saved in Rtmp_Youtube mode and the YouTube set in every other mode. With
     * the flag off, the RTMP set is saved in Rtmp mode and the main set in every other mode. The
     * chosen set is stored under the current mode's id, so with the flag on and mode Zixi the
     * YouTube set is written under id 0.
     */
    public void save(SharedPreferences.Editor editor) {
        Log.e(TAG, "Saving " + mSettingMode.toString());
        editor.putInt(getApplicationPrefix() + SELECTED_OUTPUT_DESTINATION, mOutputTarget.getId());
        editor.putInt(getApplicationPrefix() + SELECTED_OUTPUT_PROTOCOL, mOutputProtocol.getId());

        boolean isYoutube = mSettingMode == SettingMode.Youtube;
        boolean isRtmp = mSettingMode == SettingMode.Rtmp;
        boolean isYoutubeRtmp = mSettingMode == SettingMode.Rtmp_Youtube;

        if (IS_YOUTUBE_VERSION && (!isYoutubeRtmp)) {
            mYoutubeServerSettings.save(editor, mSettingMode.getId());
        } else if (!IS_YOUTUBE_VERSION && isRtmp) {
            mRtmpServerSettings.save(editor, mSettingMode.getId());
        } else if (IS_YOUTUBE_VERSION && isYoutubeRtmp) {
            mRtmpYoutubeServerSettings.save(editor, mSettingMode.getId());
        } else if (!IS_YOUTUBE_VERSION && !isRtmp) {
            mServerSettings.save(editor, mSettingMode.getId());
        } else {
            Log.e(TAG, "Unknown error dont split single app into 2");
        }

        // When USB capture is on, only the USB settings are written and the video settings are
        // left unsaved. Otherwise the USB enabled state and the video settings are written. Both
        // paths use mode id 0 to match load.
        boolean isUsb = mUsbSettings.isUsbEnabled();
        if (isUsb) {
            mUsbSettings.save(editor, SettingMode.Zixi.getId());
        } else {
            mUsbSettings.saveEnabledState(editor, SettingMode.Zixi.getId());
            mVideoSettings.save(editor, SettingMode.Zixi.getId());
        }
        editor.commit();
    }

    /**
     * Returns the active mode's id, for example 3 for Rtmp_Youtube and -1 for Uninitialized.
     */
    private int getSelectedSettingsMode() {
        return mSettingMode.getId();
    }

    /**
     * Every sub-settings object is created here, and load relies on them being non-null. Protocol
     * and target start as Zixi, matching the default mode.
     */
    public ApplicationSettings() {
        mSettingMode = SettingMode.fromId(DEFAULT_SETTING_MODE);
        mUsbSettings = new UsbSettings();
        mVideoSettings = new VideoSettings();
        mServerSettings = new ServerSettings();
        mYoutubeServerSettings = new ServerSettings();
        mRtmpServerSettings = new ServerSettings();
        mRtmpYoutubeServerSettings = new ServerSettings();
        mOutputProtocol = OutputProtocols.Zixi;
        mOutputTarget = OutputTargets.Zixi;
    }

    /**
     * Builds new sub-settings objects from the source's through their copy constructors, so the
     * two ApplicationSettings instances hold separate sub-settings objects.
     */
    public ApplicationSettings(ApplicationSettings mApplicationSettings) {
        mSettingMode = mApplicationSettings.mSettingMode;
        mIsFirstTime = mApplicationSettings.isFirstTime();
        mUsbSettings = new UsbSettings(mApplicationSettings.mUsbSettings);
        mServerSettings = new ServerSettings(mApplicationSettings.mServerSettings);
        mVideoSettings = new VideoSettings(mApplicationSettings.mVideoSettings);
        mYoutubeServerSettings = new ServerSettings(mApplicationSettings.mYoutubeServerSettings);
        mRtmpServerSettings = new ServerSettings(mApplicationSettings.mRtmpServerSettings);
        mRtmpYoutubeServerSettings = new ServerSettings(mApplicationSettings.mRtmpYoutubeServerSettings);
        mOutputProtocol = mApplicationSettings.mOutputProtocol;
        mOutputTarget = mApplicationSettings.mOutputTarget;
    }

    public UsbSettings getUsbSettings() { return mUsbSettings; }

    /**
     * Returns the server set for the current mode. Any mode not matched explicitly, including
     * Uninitialized, falls through to the RTMP set.
     */
    public ServerSettings  getServerSettings() {
        return (mSettingMode == (SettingMode.Zixi)) ?
                mServerSettings:
                (mSettingMode == (SettingMode.Youtube)) ?
                mYoutubeServerSettings:
                (mSettingMode == (SettingMode.Rtmp_Youtube)) ?
                mRtmpYoutubeServerSettings :
                mRtmpServerSettings;
    }
    public VideoSettings getVideoSettings() { return mVideoSettings; }

    /**
     * Writes both first-run markers, so the next load reports not-first-time without clearing the
     * camera. It also stores 0 for destination and protocol, which read back as Zixi.
     */
    public void setFirstTime(SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getApplicationPrefix() + BEEN_HERE, "1");
        editor.putBoolean(getApplicationPrefix() + BEEN_HERE_NEW, true);
        editor.putInt(getApplicationPrefix() + SELECTED_OUTPUT_DESTINATION, DEFAULT_SETTING_MODE);
        editor.putInt(getApplicationPrefix() + SELECTED_OUTPUT_PROTOCOL, DEFAULT_SETTING_MODE);
        editor.commit();
    }

    /**
     * Compares the mode, the server set active for that mode, and the USB and video settings. The
     * output protocol and target, and the inactive server sets, do not affect the result; a
     * non-ApplicationSettings argument or null yields false.
     */
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof ApplicationSettings) {
            ApplicationSettings as = (ApplicationSettings) o;
            ret = (mSettingMode == as.mSettingMode);
            ret &= (as.getServerSettings().equals(getServerSettings()));
            ret &= (as.getUsbSettings().equals(getUsbSettings()));
            ret &= (as.getVideoSettings().equals(getVideoSettings()));
        }

        return ret;
    }

    /**
     * The text always shows the main and YouTube server sets, whichever mode is active. The RTMP
     * sets are never included.
     */
    public String toString() {
        String ret = "";
        if (mServerSettings == null) {
            ret = "Server Settings null!!! ";
        } else {
            ret = "Common Settings:\n\tMode is " +  mSettingMode.toString();
            ret += mServerSettings.toString();
        }
        if (mVideoSettings == null) {
            ret += " Video Settings null!!! ";
        } else {
            ret += " ";
            ret += mVideoSettings.toString();
        }

        if (mUsbSettings == null) {
            ret += " Usb settings null!!! ";
        } else {
            ret += " ";
            ret += mUsbSettings.toString();
        }
        ret += "\nYoutube Settings:\n";
        if (mYoutubeServerSettings == null) {
            ret += "Server Settings null";
        } else {
            ret += mYoutubeServerSettings.toString();
        }

        return ret;
    }

    /**
     * Plain holder for one USB camera format. The fields are public and are filled by callers.
     */
    public static class UsbResolution {
        public int w, h, internal_format, internal_fps;
        public float fps;
        public long interval;

        public UsbResolution() {

        }

        /**
         * Copies all six fields from the given instance.
         */
        public UsbResolution(UsbResolution mUsbResolution) {
            this.w = mUsbResolution.w;
            this.h = mUsbResolution.h;
            this.fps = mUsbResolution.fps;
            this.internal_format = mUsbResolution.internal_format;
            this.internal_fps = mUsbResolution.internal_fps;
            this.interval = mUsbResolution.interval;
        }

        /**
         * Prints size and frame rate only. For example, w=1280, h=720, fps=30 gives "1280x720 @
         * 30.00 fps".
         */
        public String toString() {
            return String.format("%dx%d @ %.2f fps", w, h, fps);
        }
    }

}
