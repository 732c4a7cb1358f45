/*
 * Shows the streaming settings as a non-cancelable dialog list and keeps two ApplicationSettings
 * objects: mCurrentSettings, which loadSettings reads from SharedPreferences, and mTempSettings, a
 * copy made in onCreateView that each edit changes. The active SettingMode and the USB-camera flag
 * choose one of eight static SettingsItem arrays. updateSettingsData copies values from the copy
 * into those shared rows by position, and a tap on a row opens an AlertDialog that writes the
 * choice back by item id. Save persists the copy when it differs, makes it current and passes it
 * to the host through ISettingsFragmentEvents. Camera callbacks supply frame rates and resolutions
 * and refresh the list on the UI thread.
 */
package zixi.com.zixionaircore.onair.fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.adapters.SettingsAdapter;
import zixi.com.zixionaircore.onair.adapters.SettingsItem;
import zixi.com.zixionaircore.onair.net.NetworkWatcher;
import zixi.com.zixionaircore.onair.settings.ApplicationSettings;
import zixi.com.zixionaircore.onair.settings.VideoSettings;

/**
 * Every public method except onCreateView reads mCurrentSettings without creating it, so
 * loadSettings or onCreateView must run first. The no-activity path of onHaveCameraResolutions and
 * the About row call the events handler directly, so setEventsHandler must come before them as
 * well.
 */
public class SettingsFragment extends DialogFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName().toString();

    /**
     * These are indexes into LIST_ITEMS, and each value must equal the position of its array in
     * that table. For example, SETTINGS_ZIXI_EXTERNAL is 1 and LIST_ITEMS[1] is
     * ZIXI_EXTERNAL_USB_LIST_ITEMS. Reordering either side makes activeSetItems copy another
     * mode's rows.
     */
    private static final int SETTINGS_ZIXI_INTERNAL = 0;
    private static final int SETTINGS_ZIXI_EXTERNAL = 1;
    private static final int SETTINGS_YOUTUBE_EXTERNAL = 2;
    private static final int SETTINGS_YOUTUBE_INTERNAL = 3;
    private static final int SETTINGS_RTMP_INTERNAL = 4;
    private static final int SETTINGS_RTMP_EXTERNAL = 5;
    private static final int SETTINGS_RTMP_YOUTUTBE_INTERNAL = 6;
    private static final int SETTINGS_RTMP_YOUTUTBE_EXTERNAL = 7;

    /**
     * Names the private SharedPreferences file. loadSettings and commitFirstTime read it, and
     * commitChanges and onCreateView write it. It is public, so code outside this class can open
     * the same file.
     */
    public static final String SHARED_PREF_ID = "ZixiOnAirSharedPrefPointTwo";

    /**
     * Holds the settings last loaded or saved. getSettings, haveMinimum and getWhatMissingStr read
     * it, and Save passes it to the host. After commitChanges saves, it is the very object that
     * was the working copy.
     */
    private ApplicationSettings mCurrentSettings;
    /**
     * Working copy that every dialog edit and every update method uses. onCreateView creates it
     * from mCurrentSettings, and commitChanges sets it to null after saving, which is why the UI
     * callbacks test it for null before touching rows.
     */
    private ApplicationSettings mTempSettings;

    /**
     * A weak reference, so get() can return null once the host is gone. The Back and Save handlers
     * check both the reference and its target, while onHaveCameraResolutions and the About row
     * dereference it without a check.
     */
    private WeakReference<ISettingsFragmentEvents> mEventsHandler;

    /**
     * Created in onCreateView, so posted runnables run on the thread that built the view. It is
     * null until the first onCreateView, and until then onHaveUsbCameraResolutions updates the
     * settings but not the rows.
     */
    private Handler mUiHandler;

    /**
     * Callbacks to the owning component: requests to close, the settings after Save, the
     * preferences to use when saving outside a shown dialog, and a request to show the splash when
     * the About row is tapped.
     */
    public interface ISettingsFragmentEvents {
        void onCloseSettings();

        void onHaveNewSettings(ApplicationSettings newSettings);

        /**
         * Called only by onHaveCameraResolutions when the fragment has no activity; the
         * auto-picked frame rate and resolution are committed to the preferences it returns.
         */
        SharedPreferences onGetSharedPrefs();

        void onShowSplash(boolean show);
    }


    private static final int COMMON_SETTINGS_PROTOCOL_ID = 0;
    /**
     * Rows placed ahead of every mode list. The array is empty, so COMMON_SETTINGS_COUNT is 0, the
     * static block marks nothing, and each mode list starts at index 0 of the array that
     * activeSetItems returns.
     */
    private static final SettingsItem[] COMMON_LIST_ITEMS = {
    };

    private static final int COMMON_SETTINGS_COUNT = COMMON_LIST_ITEMS.length;
    /**
     * Destination of the common rows and the base of the fixed indices in the update methods.
     * Because it is 0, items[COMMON_SETTINGS_OFFSET + 9] is simply items[9].
     */
    private final int COMMON_SETTINGS_OFFSET = 0;

    static {
        // Marks each common row so that list clicks go through the isCommonSetting branch, where
        // ids 0 and 1 set the output target and protocol, rather than the per-setting id switch.
        for (final SettingsItem settingsItem : COMMON_LIST_ITEMS) {
            settingsItem.setCommon();
        }
    }


    /**
     * The first argument is the id that createSelectionDialog switches on, so an id must mean the
     * same setting in every array; the update methods index rows by position instead. Positions
     * here: 0 Connection, 1 Protocol, 2 Host, 3 Port, 4 Channel, 5 Password, 6 Latency, 7 Bonding,
     * 8 Video, 9 Camera Source, 10 Resolution, 11 Bitrate, 12 Audio, 13 Audio Source, 14 Sampling
     * Rate, 15 About, 16 Version, 17 About row. Resolution starts with a null value list, which
     * the USB callbacks fill.
     */
    private static final SettingsItem[] ZIXI_EXTERNAL_USB_LIST_ITEMS = {
            //connection
            new SettingsItem(0, "Connection Settings"),
            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),
            new SettingsItem(1, "Host Name", "Broadcaster Address", "", SettingsItem.SettingsItemType.SIT_URL),
            new SettingsItem(2, "Port", "Port", "2088", SettingsItem.SettingsItemType.SIT_NUMERIC),
            new SettingsItem(3, "Channel Name", "Channel Name", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(4, "Password", "Password", "", SettingsItem.SettingsItemType.SIT_PASSWORD),
            new SettingsItem(5, "Latency", ApplicationSettings.LATENCIES_STR, -1, "???"),
            new SettingsItem(6, "Bonding", ApplicationSettings.BONDING_SELECTION, 0, "Bonding"),

            //video
            new SettingsItem(7, "Video Settings"),


            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),

            new SettingsItem(14, "Resolution", null, -1, "No USB camera"),
            new SettingsItem(15, "Bitrate", ApplicationSettings.USB_CAMERA_BITRATE_STR, -1, "???"),
            //audio
            new SettingsItem(10, "Audio Settings"),

            new SettingsItem(16, "Audio Source", ApplicationSettings.USB_AUDIO_SOURCES_STR, 1, ""),

            new SettingsItem(11, "Sampling Rate", ApplicationSettings.AUDIO_QUALITIES_STR, 0, "Sampling rate"),

            //about
            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "", "", SettingsItem.SettingsItemType.SIT_READ_ONLY),

    };
    /**
     * Same as the USB list up to position 9. It then continues with 10 Frame Rate, 11 Quality, 12
     * Audio, 13 Sampling Rate, 14 About, 15 Version and 16 About row. Frame Rate starts with a
     * null value list, which updateZixiSettings replaces once supported frame rates are known.
     */
    private static final SettingsItem[] ZIXI_INTERNAL_LIST_ITEMS = {

            //connection
            new SettingsItem(0, "Connection Settings"),

            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),
            new SettingsItem(1, "Host Name", "Broadcaster Address", "", SettingsItem.SettingsItemType.SIT_URL),
            new SettingsItem(2, "Port", "Port", "2088", SettingsItem.SettingsItemType.SIT_NUMERIC),
            new SettingsItem(3, "Channel Name", "Channel Name", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(4, "Password", "Password", "", SettingsItem.SettingsItemType.SIT_PASSWORD),
            new SettingsItem(5, "Latency", ApplicationSettings.LATENCIES_STR, -1, "???"),
            new SettingsItem(6, "Bonding", ApplicationSettings.BONDING_SELECTION, 0, "Bonding"),

            //video
            new SettingsItem(7, "Video Settings"),


            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),

            new SettingsItem(8, "Frame Rate", null, -1, "Connecting to camera"),
            new SettingsItem(9, "Quality", ApplicationSettings.QUALITIES_STR, -1, "???"),
            //audio
            new SettingsItem(10, "Audio Settings"),
            new SettingsItem(11, "Sampling Rate", ApplicationSettings.AUDIO_QUALITIES_STR, 0, "Sampling rate"),

            //about
            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "", "", SettingsItem.SettingsItemType.SIT_READ_ONLY),

    };

    /**
     * Has no server rows: 0 Connection, 1 Protocol, 2 Bonding, 3 Video, 4 Camera Source, 5
     * Resolution, 6 Bitrate, 7 Audio, 8 Audio Source, 9 Sampling Rate, then the three About rows.
     * When the Protocol row is left out, every position after 0 drops by one.
     */
    private static final SettingsItem[] ZIXI_YOUTUBE_EXTERNAL_LIST_ITEMS = {

            //connection
            new SettingsItem(0, "Connection Settings"),

            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),
            new SettingsItem(6, "Bonding", ApplicationSettings.BONDING_SELECTION, 0, "Bonding"),

            //video
            new SettingsItem(7, "Video Settings"),


            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),

            new SettingsItem(14, "Resolution", null, -1, "No USB camera"),
            new SettingsItem(15, "Bitrate", ApplicationSettings.USB_CAMERA_BITRATE_STR, -1, "???"),
            //audio
            new SettingsItem(10, "Audio Settings"),

            new SettingsItem(16, "Audio Source", ApplicationSettings.USB_AUDIO_SOURCES_STR, 1, ""),

            new SettingsItem(11, "Sampling Rate", ApplicationSettings.AUDIO_QUALITIES_STR, 0, "Sampling rate"),

            //about
            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "", "", SettingsItem.SettingsItemType.SIT_READ_ONLY),

    };

    /**
     * Built-in camera variant: 0 Connection, 1 Protocol, 2 Bonding, 3 Video, 4 Camera Source, 5
     * Frame Rate, 6 Quality, 7 About, 8 Version, 9 About row. It has no audio rows, and
     * updateYoutubeSettings sets no audio value in this case.
     */
    private static final SettingsItem[] ZIXI_YOUTUBE_INTERNAL_LIST_ITEMS = {
            new SettingsItem(0, "Connection Settings"),

            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),
            new SettingsItem(6, "Bonding", ApplicationSettings.BONDING_SELECTION, 0, "Bonding"),
            //video
            new SettingsItem(7, "Video Settings"),
            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),


            new SettingsItem(8, "Frame Rate", null, -1, "Connecting to camera"),
            new SettingsItem(9, "Quality", ApplicationSettings.QUALITIES_STR, -1, "???"),

            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "", "", SettingsItem.SettingsItemType.SIT_READ_ONLY),

    };

    /**
     * The Stream Name row (position 2) and the URL row (position 3) reuse ids 3 and 1, so saving
     * them writes the channel name and the host name. The list continues with 4 Username (id 20),
     * 5 Password, 6 Video, 7 Camera Source, 8 Frame Rate, 9 Quality, 10 Audio, 11 Sampling Rate
     * and the About rows.
     */
    private static final SettingsItem[] ZIXI_RTMP_INTERNAL_LIST_ITEMS = {
            new SettingsItem(0, "Connection Settings"),


            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),

            new SettingsItem(3, "Stream Name", "Stream Name", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(1, "URL", "URL", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(20, "Username", "Username", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(4, "Password", "Password", "", SettingsItem.SettingsItemType.SIT_PASSWORD),

            //video
            new SettingsItem(7, "Video Settings"),

            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),

            new SettingsItem(8, "Frame Rate", null, -1, "Connecting to camera"),
            new SettingsItem(9, "Quality", ApplicationSettings.QUALITIES_STR, -1, "???"),

            //audio
            new SettingsItem(10, "Audio Settings"),

            new SettingsItem(11, "Sampling Rate", ApplicationSettings.AUDIO_QUALITIES_STR, 0, "Sampling rate"),


            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "", "", SettingsItem.SettingsItemType.SIT_READ_ONLY),
    };
    /**
     * Positions 0 to 7 match the built-in RTMP list. The list then continues with 8 Resolution, 9
     * Bitrate, 10 Audio, 11 Audio Source, 12 Sampling Rate and the About rows. Position 8 is the
     * row that onHaveUsbCameraResolutions refreshes in Rtmp mode.
     */
    private static final SettingsItem[] ZIXI_RTMP_EXTERNAL_LIST_ITEMS = {
            new SettingsItem(0, "Connection Settings"),


            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),

            new SettingsItem(3, "Stream Name", "Stream Name", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(1, "URL", "URL", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(20, "Username", "Username", "", SettingsItem.SettingsItemType.SIT_STRING),
            new SettingsItem(4, "Password", "Password", "", SettingsItem.SettingsItemType.SIT_PASSWORD),

            //video
            new SettingsItem(7, "Video Settings"),

            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),


            new SettingsItem(14, "Resolution", null, -1, "No USB camera"),
            new SettingsItem(15, "Bitrate", ApplicationSettings.USB_CAMERA_BITRATE_STR, -1, "???"),


            //audio
            new SettingsItem(10, "Audio Settings"),

            new SettingsItem(16, "Audio Source", ApplicationSettings.USB_AUDIO_SOURCES_STR, 1, ""),


            new SettingsItem(11, "Sampling Rate", ApplicationSettings.AUDIO_QUALITIES_STR, 0, "Sampling rate"),


            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "", "", SettingsItem.SettingsItemType.SIT_READ_ONLY),
    };

    /**
     * Positions: 0 Connection, 1 Protocol, 2 Video, 3 Camera Source, 4 Quality, 5 Frame Rate, 6
     * About, 7 Version, 8 About row. Quality comes before Frame Rate here, the reverse of the
     * other built-in lists, and updateRtmpYoutubeSettings indexes it in this order.
     */
    private static final SettingsItem[] RTMP_YOUTUBE_INTERNAL_LIST_ITEMS = {

            new SettingsItem(0, "Connection Settings"),


            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),


            new SettingsItem(7, "Video Settings"),

            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),


            new SettingsItem(9, "Quality", ApplicationSettings.QUALITIES_STR, -1, "???"),

            new SettingsItem(8, "Frame Rate", null, -1, "Connecting to camera"),


            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "About", "About", SettingsItem.SettingsItemType.SIT_READ_ONLY),
    };

    /**
     * Positions: 0 Connection, 1 Protocol, 2 Video, 3 Camera Source, 4 Resolution, 5 Bitrate, 6
     * Audio, 7 Audio Source, 8 Sampling Rate, then the About rows. Position 4 is the row that
     * onHaveUsbCameraResolutions updates in Rtmp_Youtube mode.
     */
    private static final SettingsItem[] RTMP_YOUTUBE_EXTERNAL_LIST_ITEMS = {
            new SettingsItem(0, "Connection Settings"),


            new SettingsItem(21, "Protocol", ApplicationSettings.PROTOCOLS, 0, "Zixi"),

            new SettingsItem(7, "Video Settings"),
            new SettingsItem(13, "Camera Source", ApplicationSettings.CAMERA_TYPE, 0, "Camera Source"),


            new SettingsItem(14, "Resolution", null, -1, "No USB camera"),
            new SettingsItem(15, "Bitrate", ApplicationSettings.USB_CAMERA_BITRATE_STR, -1, "???"),


            //audio
            new SettingsItem(10, "Audio Settings"),

            new SettingsItem(16, "Audio Source", ApplicationSettings.USB_AUDIO_SOURCES_STR, 1, ""),


            new SettingsItem(11, "Sampling Rate", ApplicationSettings.AUDIO_QUALITIES_STR, 0, "Sampling rate"),


            new SettingsItem(17, "About"),

            new SettingsItem(18, "Version", ApplicationSettings.ZIXI_CORE_VERSION, ApplicationSettings.ZIXI_CORE_VERSION, SettingsItem.SettingsItemType.SIT_READ_ONLY),
            new SettingsItem(99, "About", "", "", SettingsItem.SettingsItemType.SIT_READ_ONLY),
    };


    /**
     * The arrays and their SettingsItem objects are static. A setValues or setSelectedId call from
     * any instance therefore changes the rows that every later list from any instance shows.
     */
    private static final SettingsItem[][] LIST_ITEMS = {
            ZIXI_INTERNAL_LIST_ITEMS,
            ZIXI_EXTERNAL_USB_LIST_ITEMS,
            ZIXI_YOUTUBE_EXTERNAL_LIST_ITEMS,
            ZIXI_YOUTUBE_INTERNAL_LIST_ITEMS,
            ZIXI_RTMP_INTERNAL_LIST_ITEMS,
            ZIXI_RTMP_EXTERNAL_LIST_ITEMS,
            RTMP_YOUTUBE_INTERNAL_LIST_ITEMS,
            RTMP_YOUTUBE_EXTERNAL_LIST_ITEMS,
    };

    // Tapping the version item ENABLE_CHEATS_MARK times reveals the protocol selection in YouTube mode
    private static boolean ENABLE_CHEATS = false;
    /**
     * Static, so taps on the Version row add up across all instances of this fragment for the life
     * of the process. ENABLE_CHEATS is static as well, and nothing in this class clears it once it
     * is set.
     */
    private static int ENABLE_CHEATS_COUNT = 0;
    /**
     * createSelectionDialog compares the tap count to this value with ==. The list is rebuilt only
     * on the tap that reaches exactly 10; later taps only raise the counter.
     */
    private int ENABLE_CHEATS_MARK = 10;
    /**
     * Chooses which list activeSetItems builds and which update method runs. It is set by
     * loadSettings, onCreateView and the protocol or target rows, and defaulted inside
     * activeSetItems while it is null.
     */
    private ApplicationSettings.SettingMode mActiveSettingMode;

    private ListView mSettingsList;
    private SettingsAdapter mAdapter;

    private TextView mBackText;
    private TextView mSaveText;

    public SettingsFragment() {

    }

    /**
     * Builds a new array on each call but fills it with the same static SettingsItem objects, so a
     * value set through activeSetItems()[n] reaches that shared row object. The mode and USB tests
     * run twice, once to size the array and once to copy. Example: Youtube mode with USB on and
     * the Protocol row left out gives 0 + 13 - 1 = 12 rows.
     */
    private final SettingsItem[] activeSetItems() {
        // A null mode, such as before loadSettings or onCreateView has run, falls back to
        // DEFAULT_SETTING_MODE. The fallback is stored, so later calls see the same mode.
        if (mActiveSettingMode == null) {
            mActiveSettingMode = ApplicationSettings.SettingMode.fromId(ApplicationSettings.DEFAULT_SETTING_MODE);
        }


        SettingsItem[] ret = null;
        if (mActiveSettingMode == ApplicationSettings.SettingMode.Zixi) {
            // The working copy decides between the USB and built-in lists, so this method needs
            // mTempSettings to be non-null.
            if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_EXTERNAL_USB_LIST_ITEMS.length];
            } else {
                ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_INTERNAL_LIST_ITEMS.length];
            }

        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Youtube) {

            if (ENABLE_CHEATS) {
                if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                    ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_YOUTUBE_EXTERNAL_LIST_ITEMS.length];
                } else {
                    ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_YOUTUBE_INTERNAL_LIST_ITEMS.length];
                }
            } else {
                // the protocol item is left out
                if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                    ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_YOUTUBE_EXTERNAL_LIST_ITEMS.length - 1];
                } else {
                    ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_YOUTUBE_INTERNAL_LIST_ITEMS.length - 1];
                }
            }


        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp) {
            if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_RTMP_EXTERNAL_LIST_ITEMS.length];
            } else {
                ret = new SettingsItem[COMMON_SETTINGS_COUNT + ZIXI_RTMP_INTERNAL_LIST_ITEMS.length];
            }
        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp_Youtube) {
            if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                ret = new SettingsItem[COMMON_SETTINGS_COUNT + RTMP_YOUTUBE_EXTERNAL_LIST_ITEMS.length];
            } else {
                ret = new SettingsItem[COMMON_SETTINGS_COUNT + RTMP_YOUTUBE_INTERNAL_LIST_ITEMS.length];
            }
        }

        //common stuff
        System.arraycopy(COMMON_LIST_ITEMS, 0, ret, COMMON_SETTINGS_OFFSET, COMMON_SETTINGS_COUNT);
        // Mode rows are copied after the common rows, starting at index COMMON_SETTINGS_COUNT,
        // which is 0 here.
        if (mActiveSettingMode == ApplicationSettings.SettingMode.Zixi) {
            if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                System.arraycopy(LIST_ITEMS[SETTINGS_ZIXI_EXTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_ZIXI_EXTERNAL].length);
            } else {
                System.arraycopy(LIST_ITEMS[SETTINGS_ZIXI_INTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_ZIXI_INTERNAL].length);
            }

        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Youtube) {
            if (ENABLE_CHEATS) {


                if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                    System.arraycopy(LIST_ITEMS[SETTINGS_YOUTUBE_EXTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_YOUTUBE_EXTERNAL].length);
                } else {
                    System.arraycopy(LIST_ITEMS[SETTINGS_YOUTUBE_INTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_YOUTUBE_INTERNAL].length);
                }
            } else {
                // keep the header, skip the protocol item
                ret[COMMON_SETTINGS_OFFSET] = LIST_ITEMS[SETTINGS_YOUTUBE_EXTERNAL][0];
                if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                    // Copies from position 2 (Bonding) onward into position 1, so length - 2 rows
                    // follow the header. For the built-in list that is 10 - 2 = 8 rows, giving 9
                    // in all and matching the 10 - 1 size chosen above. The header always comes
                    // from the USB list, whose row 0 has the same id and title as the built-in
                    // one.
                    System.arraycopy(LIST_ITEMS[SETTINGS_YOUTUBE_EXTERNAL], 2, ret, COMMON_SETTINGS_COUNT + 1, LIST_ITEMS[SETTINGS_YOUTUBE_EXTERNAL].length - 2);
                } else {
                    System.arraycopy(LIST_ITEMS[SETTINGS_YOUTUBE_INTERNAL], 2, ret, COMMON_SETTINGS_COUNT + 1, LIST_ITEMS[SETTINGS_YOUTUBE_INTERNAL].length - 2);
                }
            }
        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp) {

            if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                System.arraycopy(LIST_ITEMS[SETTINGS_RTMP_EXTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_RTMP_EXTERNAL].length);
            } else {
                System.arraycopy(LIST_ITEMS[SETTINGS_RTMP_INTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_RTMP_INTERNAL].length);
            }

        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp_Youtube) {
            if (mTempSettings.getUsbSettings().isUsbEnabled()) {
                System.arraycopy(LIST_ITEMS[SETTINGS_RTMP_YOUTUTBE_EXTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_RTMP_YOUTUTBE_EXTERNAL].length);
            } else {
                System.arraycopy(LIST_ITEMS[SETTINGS_RTMP_YOUTUTBE_INTERNAL], 0, ret, COMMON_SETTINGS_COUNT, LIST_ITEMS[SETTINGS_RTMP_YOUTUTBE_INTERNAL].length);
            }
        }

        return ret;
    }


    /**
     * Returns the mCurrentSettings object itself. The log line dereferences it first, so it must
     * not be null.
     */
    public ApplicationSettings getSettings() {

        Log.e(TAG, "getSettings " + mCurrentSettings.hashCode());
        return mCurrentSettings;
    }

    /**
     * Opens the SHARED_PREF_ID file and passes it to setFirstTime on the current settings, which
     * must already exist.
     */
    public void commitFirstTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        mCurrentSettings.setFirstTime(prefs);
    }

    /**
     * Stores the camera's frame rates and resolutions through VideoSettings' static methods, then
     * follows one of two paths. With an activity attached, runOnUiThread refreshes the rows from
     * the working copy. Without one, nothing is shown: if the resolution id or the frame-rate id
     * is still -1, best values are picked on mCurrentSettings and committed to the host's
     * preferences.
     */
    public void onHaveCameraResolutions(ArrayList<Resolution> resolutions, List<int[]> fpses) {
        VideoSettings.haveCameraFrameRates(fpses);
        VideoSettings.haveCameraQualities(resolutions);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // mTempSettings is null after Save has committed and before onCreateView, and
                    // in both cases the rows and the adapter are left untouched.
                    if (mTempSettings != null) {
                        updateSettingsData();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            // Either id at -1 triggers both picks. For example, resolution id 3 with frame-rate id
            // -1 still calls selectBestResolution as well as selectBestFrameRate.
            if (mCurrentSettings.getVideoSettings().getSelectedResolutionId() == -1 || mCurrentSettings.getVideoSettings().getSelectedFpsId() == -1) {
                mCurrentSettings.getVideoSettings().selectBestFrameRate();
                mCurrentSettings.getVideoSettings().selectBestResolution();
                // Needs a handler set by setEventsHandler whose target is still reachable. The
                // editor is written with commit(), which saves before returning.
                SharedPreferences prefs = mEventsHandler.get().onGetSharedPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                mCurrentSettings.save(editor);
                Log.e(TAG, "Commited " + mCurrentSettings.toString());
                editor.commit();
            }

        }
    }


    /**
     * Reads mCurrentSettings, not the working copy, so unsaved dialog edits do not show up. Zixi
     * mode puts the server's missing text before the camera part; the other modes report only the
     * USB or built-in camera part.
     */
    public String getWhatMissingStr() {

        String ret = "";
        if (mActiveSettingMode == ApplicationSettings.SettingMode.Zixi) {

            ret = mCurrentSettings.getServerSettings().getWhatMissingStr();
            if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {
                ret += mCurrentSettings.getUsbSettings().getWhatMissingStr();
            } else {
                ret += mCurrentSettings.getVideoSettings().getWhatMissingStr();
            }

            // Drops the last two characters only when the text is longer than two; an empty result
            // stays empty.
            if (ret.length() > 2) {
                ret = ret.substring(0, ret.length() - 2);
            }

        } else {
            if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {
                ret += mCurrentSettings.getUsbSettings().getWhatMissingStr();
            } else {
                ret += mCurrentSettings.getVideoSettings().getWhatMissingStr();
            }

            if (ret.length() > 2) {
                ret = ret.substring(0, ret.length() - 2);
            }
        }
        return ret;
    }


    /**
     * Returns false when mCurrentSettings is null or the host name or channel name is empty.
     * Otherwise a USB camera also needs a user-picked resolution and a bitrate id other than -1,
     * and the built-in camera needs quality and frame-rate ids other than -1.
     */
    private boolean haveMinimumZixiMode() {
        boolean ret = false;
        if (mCurrentSettings != null) {
            ret = !mCurrentSettings.getServerSettings().getHostName().isEmpty() && !mCurrentSettings.getServerSettings().getChannelName().isEmpty();

            if (ret) {

                if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {

                    ret &= mCurrentSettings.getUsbSettings().userSelectedResolution() &&
                            mCurrentSettings.getUsbSettings().getBitrateId() != -1;


                } else {
                    ret &= mCurrentSettings.getVideoSettings().getQualityId() != -1 &&
                            mCurrentSettings.getVideoSettings().getSelectedFpsId() != -1;
                }
            }
        }
        return ret;
    }

    /**
     * Dispatches on mActiveSettingMode. Zixi uses haveMinimumZixiMode. Both YouTube-target modes
     * need only a resolution: one the user picked for USB, or an id other than -1 for the built-in
     * camera. Any other mode, Rtmp included, goes to haveMinimumRtmp.
     */
    public boolean haveMinimum() {

        Log.e(TAG, "haveMinimum");
        boolean ret;
        if (mActiveSettingMode == ApplicationSettings.SettingMode.Zixi) {
            ret = haveMinimumZixiMode();
        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Youtube) {
            if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {
                ret = mCurrentSettings.getUsbSettings().userSelectedResolution();
            } else {
                if (mCurrentSettings.getVideoSettings().getSelectedResolutionId() == -1) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp_Youtube) {
            if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {
                ret = mCurrentSettings.getUsbSettings().userSelectedResolution();
            } else {
                if (mCurrentSettings.getVideoSettings().getSelectedResolutionId() == -1) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
        } else {
            ret = haveMinimumRtmp();
        }

        // This log reads mCurrentSettings for every mode, so it must be set before haveMinimum is
        // called.
        Log.e(TAG, "haveMinimum " + mActiveSettingMode + " usb? " + (mCurrentSettings.getUsbSettings().isUsbEnabled() ? "yes" : "no") + " returning " + (ret ? "true" : "false"));


        return ret;
    }

    /**
     * Checks only the camera. USB needs a user-picked resolution and getSelectedBitrate other than
     * -1; this tests the bitrate value, where the other checks test the bitrate id. The built-in
     * camera needs quality and frame-rate ids.
     */
    private boolean haveMinimumYoutubeRtmp() {
        boolean ret = true;
        if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {
            if (!mCurrentSettings.getUsbSettings().userSelectedResolution() || mCurrentSettings.getUsbSettings().getSelectedBitrate() == -1) {
                ret = false;
            }
        } else {
            if (mCurrentSettings.getVideoSettings().getQualityId() == -1 || mCurrentSettings.getVideoSettings().getSelectedFpsId() == -1) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * In the RTMP lists the Stream Name row saves to the channel name and the URL row saves to the
     * host name, so both must be non-empty. The camera checks that follow are the same as in
     * haveMinimumZixiMode.
     */
    private boolean haveMinimumRtmp() {
        boolean ret = true;


        if (mCurrentSettings.getServerSettings().getChannelName().isEmpty() || mCurrentSettings.getServerSettings().getHostName().isEmpty()) {
            ret = false;
        } else if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {
            if (!mCurrentSettings.getUsbSettings().userSelectedResolution() || mCurrentSettings.getUsbSettings().getBitrateId() == -1) {
                ret = false;
            }
        } else {
            if (mCurrentSettings.getVideoSettings().getSelectedFpsId() == -1 || mCurrentSettings.getVideoSettings().getQualityId() == -1) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Applies the camera checks of haveMinimumRtmp without the server fields: a user-picked
     * resolution and a bitrate id for USB, or quality and frame-rate ids for the built-in camera.
     */
    private boolean haveMinimumYoutube() {
        boolean ret = true;
        if (mCurrentSettings.getUsbSettings().isUsbEnabled()) {
            if (!mCurrentSettings.getUsbSettings().userSelectedResolution() || mCurrentSettings.getUsbSettings().getBitrateId() == -1) {
                ret = false;
            }
        } else {
            if (mCurrentSettings.getVideoSettings().getSelectedFpsId() == -1 || mCurrentSettings.getVideoSettings().getQualityId() == -1) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Passes the same list to both settings objects so the saved settings and the working copy
     * agree on the supported resolutions; the copy is skipped while it is null. The row refresh
     * goes through mUiHandler, so it runs only after onCreateView has created that handler.
     */
    public void onHaveUsbCameraResolutions(ArrayList<ApplicationSettings.UsbResolution> resolutions) {
        if (mActiveSettingMode == ApplicationSettings.SettingMode.Youtube || mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp_Youtube) {
            // For the two YouTube-target modes only the heights 240, 360, 480, 720 and 1080 are
            // kept, and the filtered list replaces the argument for both settings objects.
            resolutions = fileterYoutubeResolutions(resolutions);
        }
        mCurrentSettings.getUsbSettings().onHaveUsbCameraResolutions(resolutions);
        if (mTempSettings != null) {
            mTempSettings.getUsbSettings().onHaveUsbCameraResolutions(resolutions);
        }

        if (mUiHandler != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mTempSettings != null) {
                        // index of the USB resolution item in each mode's list
                        if (mActiveSettingMode == ApplicationSettings.SettingMode.Zixi) {
                            // The fixed index points at the Resolution row of the mode's USB list;
                            // activeSetItems is called again because it returns the shared row
                            // objects.
                            activeSetItems()[COMMON_SETTINGS_COUNT + 10].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
                            activeSetItems()[COMMON_SETTINGS_COUNT + 10].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());
                        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Youtube) {
                            // one row further down when the protocol item is shown
                            int row = COMMON_SETTINGS_COUNT + (ENABLE_CHEATS ? 5 : 4);
                            activeSetItems()[row].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
                            activeSetItems()[row].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());
                        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp) {
                            activeSetItems()[COMMON_SETTINGS_COUNT + 8].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
                            activeSetItems()[COMMON_SETTINGS_COUNT + 8].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());
                        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp_Youtube) {
                            activeSetItems()[COMMON_SETTINGS_COUNT + 4].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
                            activeSetItems()[COMMON_SETTINGS_COUNT + 4].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());
                        }
                        // Only the resolution row changed, so a refresh of the existing adapter is
                        // enough here and the row set is not replaced.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Returns a new list and leaves the argument as it was. Order is kept, and an empty input
     * gives an empty list.
     */
    private ArrayList<ApplicationSettings.UsbResolution> fileterYoutubeResolutions(ArrayList<ApplicationSettings.UsbResolution> resolutions) {
        ArrayList<ApplicationSettings.UsbResolution> ret = new ArrayList<>();
        for (ApplicationSettings.UsbResolution resolution : resolutions) {
            // Only the height is tested. For example, 1280x720 stays and 800x600 is dropped,
            // whatever the width.
            if (resolution.h == 240 || resolution.h == 480 || resolution.h == 360 || resolution.h == 720 || resolution.h == 1080) {
                ret.add(resolution);
            }
        }
        return ret;
    }

    /**
     * Set by getAndSet(true) when the About row asks the host for the splash, and cleared by
     * splashDone or onSplashDismissed. While it is set, further taps on that row do nothing.
     */
    private AtomicBoolean mShowingSplash = new AtomicBoolean(false);

    /**
     * This method and onSplashDismissed both clear the flag, so the next tap on the About row can
     * request the splash again.
     */
    public void splashDone() {
        mShowingSplash.set(false);
    }

    public void onSplashDismissed() {
        mShowingSplash.set(false);
    }

    private boolean mIsYoutubeVersion;

    /**
     * Replaces any earlier handler; only a weak reference to the new one is kept.
     */
    public void setEventsHandler(ISettingsFragmentEvents eventsHandler, boolean isYoutubeVersion) {
        mEventsHandler = new WeakReference<>(eventsHandler);
        mIsYoutubeVersion = isYoutubeVersion;
    }

    /**
     * Builds fresh settings from the SHARED_PREF_ID file and takes the mode from them. It replaces
     * mCurrentSettings but does not touch a working copy that onCreateView has already made.
     */
    public void loadSettings(Context context) {
        Log.e(TAG, "loadSettings");
        ApplicationSettings settings = new ApplicationSettings();
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);

        settings.load(prefs, context);
        mActiveSettingMode = settings.getSettingMode();


        mCurrentSettings = settings;
        Log.e(TAG, "loadSettings done " + mCurrentSettings.toString());

    }

    /**
     * Order matters. Missing defaults are filled in on mCurrentSettings before the working copy is
     * taken, the mode is read from the copy, and updateSettingsData fills the static rows before
     * the adapter is built from them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_settings, container, false);
        // Back and outside taps do not close the dialog; closing is left to the host's
        // onCloseSettings, which the Back and Save labels call.
        setCancelable(false);
        boolean forceComming = false;
        mUiHandler = new Handler();
        // Without an earlier loadSettings, the dialog edits default settings.
        if (mCurrentSettings == null) {
            Log.e(TAG, "onCreateView -> new currentSettings");
            mCurrentSettings = new ApplicationSettings();
        }


        // A null frame rate or resolution leads to a best pick on mCurrentSettings and forces the
        // save below.
        if (mCurrentSettings.getVideoSettings().getSelectedFrameRate() == null) {
            forceComming = true;
            selectBestFrameRate();

        }

        if (mCurrentSettings.getVideoSettings().getSelectedResolution() == null) {
            forceComming = true;
            selectBestResolution();

        }


        // Edits go to this object until Save; mCurrentSettings stays as it was until
        // commitChanges.
        mTempSettings = new ApplicationSettings(mCurrentSettings);
        if (forceComming == true) {
            // The copy equals the current settings, which commitChanges would not save, so the
            // picked values are written to the preferences directly.
            mTempSettings.save(getActivity().getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE).edit());

        }


        // Reads the mode from the copy, overriding any value that loadSettings set.
        mActiveSettingMode = mTempSettings.getSettingMode();

        updateSettingsData();

        mBackText = (TextView) ret.findViewById(R.id.settings_back);
        mBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back saves nothing. Edits stay in mTempSettings until the next onCreateView
                // replaces it with a fresh copy.
                if (mEventsHandler != null && mEventsHandler.get() != null) {
                    mEventsHandler.get().onCloseSettings();
                }
            }
        });

        mSaveText = (TextView) ret.findViewById(R.id.settings_save);
        mSaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commitChanges runs first, so mCurrentSettings already holds the saved copy when
                // it is passed on. With no changes, the unchanged current settings are still sent.
                commitChanges();
                if (mEventsHandler != null && mEventsHandler.get() != null) {

                    mEventsHandler.get().onHaveNewSettings(mCurrentSettings);
                    mEventsHandler.get().onCloseSettings();
                }

            }
        });

        mSettingsList = (ListView) ret.findViewById(R.id.settings_list);
        // Each tapped row, headers included, goes to createSelectionDialog, which uses the row's
        // type to decide what dialog, if any, to show.
        mAdapter = new SettingsAdapter(getActivity(), activeSetItems());
        mSettingsList.setAdapter(mAdapter);
        mSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                createSelectionDialog((SettingsItem) mAdapter.getItem(position));
            }
        });


        return ret;
    }

    /**
     * Both pickers act on mCurrentSettings, because onCreateView calls them before the working
     * copy exists.
     */
    private void selectBestFrameRate() {
        mCurrentSettings.getVideoSettings().selectBestFrameRate();
    }

    private void selectBestResolution() {
        mCurrentSettings.getVideoSettings().selectBestResolution();
    }

    /**
     * Saves only when the copy differs by equals, writing it through an editor from the
     * SHARED_PREF_ID file. The copy then becomes mCurrentSettings and mTempSettings is cleared, so
     * camera callbacks skip row refreshes until onCreateView makes a new copy. If nothing changed,
     * both fields stay as they were.
     */
    private void commitChanges() {
        if (mCurrentSettings != null && !mTempSettings.equals(mCurrentSettings)) {
            Log.e(TAG, "commitChanges -> saving changes to currentSettings");
            SharedPreferences prefs = getActivity().getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
            mTempSettings.save(prefs.edit());
            mCurrentSettings = mTempSettings;
            mTempSettings = null;

        }

    }

    /**
     * Fills the RTMP rows from the working copy by fixed position: 1 protocol, 2 channel name
     * shown as Stream Name, 3 host name shown as URL, 4 user name, 5 password, and 7 camera source
     * as 0 for built-in or 1 for USB.
     */
    private void updateRtmpSettings() {
        Log.e(TAG, "updateRtmpSettings" + mActiveSettingMode.toString());
        SettingsItem[] items = activeSetItems();
        items[1].setSelectedId(mActiveSettingMode.getProtocol().getId());

        items[COMMON_SETTINGS_OFFSET + 2].setValue(mTempSettings.getServerSettings().getChannelName());
        items[COMMON_SETTINGS_OFFSET + 3].setValue(mTempSettings.getServerSettings().getHostName());
        items[COMMON_SETTINGS_OFFSET + 4].setValue(mTempSettings.getServerSettings().getUserName());
        items[COMMON_SETTINGS_OFFSET + 5].setValue(mTempSettings.getServerSettings().getPassword());


        items[COMMON_SETTINGS_OFFSET + 7].setValues(ApplicationSettings.CAMERA_TYPE);
        items[COMMON_SETTINGS_OFFSET + 7].setSelectedId(mTempSettings.getUsbSettings().isUsbEnabled() ? 1 : 0);


        // Built-in camera: position 9 Quality takes the supported qualities, or the static
        // QUALITIES_STR when none are known, and position 8 Frame Rate takes the supported rates.
        if (!mTempSettings.getUsbSettings().isUsbEnabled()) {

            items[COMMON_SETTINGS_OFFSET + 9].setValues(mTempSettings.getVideoSettings().getSupportedQualities());
            if (items[COMMON_SETTINGS_OFFSET + 9].getValues() == null) {
                items[COMMON_SETTINGS_OFFSET + 9].setValues(ApplicationSettings.QUALITIES_STR);
            }
            items[COMMON_SETTINGS_OFFSET + 9].setSelectedId(mTempSettings.getVideoSettings().getQualityId());

            if (mTempSettings.getVideoSettings().getSupportedFrameRates() != null) {


                // A single supported rate is shown as a fixed value, and frame-rate id 0 is
                // selected in the copy; for example, [30] selects index 0. With several rates, the
                // list and the saved id are shown. A null list leaves the row as it was.
                if (mTempSettings.getVideoSettings().getSupportedFrameRates().length == 1) {
                    items[COMMON_SETTINGS_OFFSET + 8].setSingleValue(mTempSettings.getVideoSettings().getSupportedFrameRates()[0]);
                    mTempSettings.getVideoSettings().setFrameRateId(0);
                } else {
                    items[COMMON_SETTINGS_OFFSET + 8].setValues(mTempSettings.getVideoSettings().getSupportedFrameRates());
                    items[COMMON_SETTINGS_OFFSET + 8].setSelectedId(mTempSettings.getVideoSettings().getSelectedFpsId());
                }

            }
            if (items[COMMON_SETTINGS_OFFSET + 8] == null) {
                items[COMMON_SETTINGS_OFFSET + 8].setValues(null);
            }


        } else {
            // USB camera: 8 Resolution, 9 Bitrate and 11 Audio Source take the USB ids. Bitrate
            // and Audio Source keep the value lists they were built with.
            items[COMMON_SETTINGS_OFFSET + 8].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
            items[COMMON_SETTINGS_OFFSET + 8].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());
            items[COMMON_SETTINGS_OFFSET + 9].setSelectedId(mTempSettings.getUsbSettings().getBitrateId());

            items[COMMON_SETTINGS_OFFSET + 11].setSelectedId(mTempSettings.getUsbSettings().getAudioSourceId());
        }

    }


    /**
     * Uses the YouTube list positions minus cheatsOffset. For example, Camera Source is row 4 with
     * the Protocol row and row 3 without it.
     */
    private void updateYoutubeSettings() {

        Log.e(TAG, "updateYoutubeSettings " + mActiveSettingMode.toString());


        SettingsItem[] items = activeSetItems();
        // without cheats the protocol item is missing, so every following index moves up by one
        int cheatsOffset = 1;
        if (ENABLE_CHEATS) {
            items[1].setSelectedId(mActiveSettingMode.getProtocol().getId());
            cheatsOffset = 0;
        }


        // When NetworkWatcher reports the device as unsupported, the Bonding row gets a fixed
        // text, a null value list and id 0. A selection row with a null list opens no dialog in
        // createSelectionDialog.
        if (!NetworkWatcher.isDeviceSupported(getActivity())) {

            items[2 - cheatsOffset].setSingleValue("Bonding not supported");
            items[2 - cheatsOffset].setValues(null);
            items[2 - cheatsOffset].setSelectedId(0);

        } else {

            items[2 - cheatsOffset].setSelectedId(mTempSettings.getServerSettings().getBondingId());
        }


        items[4 - cheatsOffset].setValues(ApplicationSettings.CAMERA_TYPE);
        items[4 - cheatsOffset].setSelectedId(mTempSettings.getUsbSettings().isUsbEnabled() ? 1 : 0);

        // Built-in camera: Quality is row 6 and Frame Rate row 5, minus the offset. A single
        // supported rate again fixes frame-rate id 0 in the copy.
        if (!mTempSettings.getUsbSettings().isUsbEnabled()) {

            items[6 - cheatsOffset].setValues(mTempSettings.getVideoSettings().getSupportedQualities());
            if (items[6 - cheatsOffset].getValues() == null) {
                items[6 - cheatsOffset].setValues(ApplicationSettings.QUALITIES_STR);
            }
            items[6 - cheatsOffset].setSelectedId(mTempSettings.getVideoSettings().getQualityId());

            if (mTempSettings.getVideoSettings().getSupportedFrameRates() != null) {
                if (mTempSettings.getVideoSettings().getSupportedFrameRates().length == 1) {
                    items[5 - cheatsOffset].setSingleValue(mTempSettings.getVideoSettings().getSupportedFrameRates()[0]);
                    mTempSettings.getVideoSettings().setFrameRateId(0);
                } else {
                    items[5 - cheatsOffset].setValues(mTempSettings.getVideoSettings().getSupportedFrameRates());
                    items[5 - cheatsOffset].setSelectedId(mTempSettings.getVideoSettings().getSelectedFpsId());
                }
            }
            if (items[5 - cheatsOffset] == null) {
                items[5 - cheatsOffset].setValues(null);
            }

        } else {


            // USB camera: Resolution is row 5, Bitrate row 6 and Audio Source row 8, minus the
            // offset, matching the USB YouTube list.
            items[5 - cheatsOffset].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
            items[5 - cheatsOffset].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());
            items[6 - cheatsOffset].setSelectedId(mTempSettings.getUsbSettings().getBitrateId());

            items[8 - cheatsOffset].setSelectedId(mTempSettings.getUsbSettings().getAudioSourceId());
        }

    }

    /**
     * The server rows sit at fixed positions 1 to 7: protocol, host, port as a decimal string
     * (2088 becomes "2088"), channel, password, latency id and bonding id.
     */
    private void updateZixiSettings() {
        Log.e(TAG, "updateZixiSettings");


        SettingsItem[] items = activeSetItems();
        items[1].setSelectedId(mActiveSettingMode.getProtocol().getId());

        items[2].setValue(mTempSettings.getServerSettings().getHostName());
        items[3].setValue(String.format("%d", mTempSettings.getServerSettings().getPort()));
        items[4].setValue(mTempSettings.getServerSettings().getChannelName());
        items[5].setValue(mTempSettings.getServerSettings().getPassword());
        items[6].setSelectedId(mTempSettings.getServerSettings().getLatencyId());


        // The same Bonding handling as in updateYoutubeSettings, at the fixed position 7.
        if (!NetworkWatcher.isDeviceSupported(getActivity())) {

            items[7].setSingleValue("Bonding not supported");
            items[7].setValues(null);
            items[7].setSelectedId(0);

        } else {

            items[7].setSelectedId(mTempSettings.getServerSettings().getBondingId());
        }


        // Camera Source is row 9, right after the Video header at 8.
        items[COMMON_SETTINGS_OFFSET + 9].setValues(ApplicationSettings.CAMERA_TYPE);
        items[COMMON_SETTINGS_OFFSET + 9].setSelectedId(mTempSettings.getUsbSettings().isUsbEnabled() ? 1 : 0);

        // Built-in camera: 11 Quality, 10 Frame Rate and 13 Sampling Rate from getAudioQuality.
        // The frame-rate id is read from the copy after both branches, so in the single-rate case
        // it is read after setFrameRateId(0).
        if (!mTempSettings.getUsbSettings().isUsbEnabled()) {

            items[COMMON_SETTINGS_OFFSET + 11].setValues(mTempSettings.getVideoSettings().getSupportedQualities());
            if (items[COMMON_SETTINGS_OFFSET + 11].getValues() == null) {
                items[COMMON_SETTINGS_OFFSET + 11].setValues(ApplicationSettings.QUALITIES_STR);
            }
            items[COMMON_SETTINGS_OFFSET + 11].setSelectedId(mTempSettings.getVideoSettings().getQualityId());

            if (mTempSettings.getVideoSettings().getSupportedFrameRates() != null) {
                if (mTempSettings.getVideoSettings().getSupportedFrameRates().length == 1) {
                    items[COMMON_SETTINGS_OFFSET + 10].setSingleValue(mTempSettings.getVideoSettings().getSupportedFrameRates()[0]);
                    mTempSettings.getVideoSettings().setFrameRateId(0);
                } else {
                    items[COMMON_SETTINGS_OFFSET + 10].setValues(mTempSettings.getVideoSettings().getSupportedFrameRates());
                }

            }
            if (items[COMMON_SETTINGS_OFFSET + 10] == null) {
                items[COMMON_SETTINGS_OFFSET + 10].setValues(null);
            }
            items[COMMON_SETTINGS_OFFSET + 10].setSelectedId(mTempSettings.getVideoSettings().getSelectedFpsId());


            items[COMMON_SETTINGS_OFFSET + 13].setSelectedId(mTempSettings.getVideoSettings().getAudioQuality());
        } else {
            // USB camera: 10 Resolution, 11 Bitrate and 13 Audio Source; Sampling Rate at 14 is
            // not set here.
            items[COMMON_SETTINGS_OFFSET + 10].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
            items[COMMON_SETTINGS_OFFSET + 10].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());

            items[COMMON_SETTINGS_OFFSET + 11].setSelectedId(mTempSettings.getUsbSettings().getBitrateId());

            items[COMMON_SETTINGS_OFFSET + 13].setSelectedId(mTempSettings.getUsbSettings().getAudioSourceId());
        }

    }

    /**
     * Row 3 Camera Source gets 1 in the USB branch and 0 in the other, since the ternary there
     * reduces to the branch condition. The USB branch fills 4 Resolution, 5 Bitrate, 7 Audio
     * Source and 8 Sampling Rate; the built-in branch fills 4 Quality and 5 Frame Rate.
     */
    private void updateRtmpYoutubeSettings() {
        Log.e(TAG, "updateRtmpYoutubeSettings");
        SettingsItem[] items = activeSetItems();
        items[1].setSelectedId(mActiveSettingMode.getProtocol().getId());

        if (mTempSettings.getUsbSettings().isUsbEnabled()) {
            items[3].setSelectedId(mTempSettings.getUsbSettings().isUsbEnabled() ? 1 : 0);

            items[4].setValues(mTempSettings.getUsbSettings().getSupportedUsbResolutions());
            items[4].setSelectedId(mTempSettings.getUsbSettings().getResolutionId());

            items[5].setSelectedId(mTempSettings.getUsbSettings().getBitrateId());

            items[7].setSelectedId(mTempSettings.getUsbSettings().getAudioSourceId());

            items[8].setSelectedId(mTempSettings.getVideoSettings().getAudioQuality());


        } else {
            items[3].setSelectedId(mTempSettings.getUsbSettings().isUsbEnabled() ? 1 : 0);

            items[4].setValues(mTempSettings.getVideoSettings().getSupportedQualities());
            if (items[4].getValues() == null) {
                items[4].setValues(ApplicationSettings.QUALITIES_STR);
            }
            items[4].setSelectedId(mTempSettings.getVideoSettings().getQualityId());

            if (mTempSettings.getVideoSettings().getSupportedFrameRates() != null) {
                if (mTempSettings.getVideoSettings().getSupportedFrameRates().length == 1) {
                    items[5].setSingleValue(mTempSettings.getVideoSettings().getSupportedFrameRates()[0]);
                    mTempSettings.getVideoSettings().setFrameRateId(0);
                } else {
                    items[5].setValues(mTempSettings.getVideoSettings().getSupportedFrameRates());
                }
            }
            if (items[5] == null) {
                items[5].setValues(null);
            }
            items[5].setSelectedId(mTempSettings.getVideoSettings().getSelectedFpsId());

        }

    }

    /**
     * Maps the mode back to its protocol and target. Rtmp_Youtube is the RTMP protocol to a
     * YouTube target, Rtmp is RTMP to a Zixi target, Youtube is Zixi to YouTube, and Zixi is Zixi
     * to Zixi. It then marks row 0 with the protocol id and runs the matching update method.
     */
    private void updateSettingsData() {
        ApplicationSettings.OutputProtocols protocol = null;
        ApplicationSettings.OutputTargets targets = null;
        switch (mActiveSettingMode) {
            case Rtmp_Youtube:
                protocol = ApplicationSettings.OutputProtocols.Rtmp;
                targets = ApplicationSettings.OutputTargets.Youtube;
                break;
            case Rtmp:
                protocol = ApplicationSettings.OutputProtocols.Rtmp;
                targets = ApplicationSettings.OutputTargets.Zixi;
                break;
            case Youtube:
                protocol = ApplicationSettings.OutputProtocols.Zixi;
                targets = ApplicationSettings.OutputTargets.Youtube;
                break;
            case Zixi:
                protocol = ApplicationSettings.OutputProtocols.Zixi;
                targets = ApplicationSettings.OutputTargets.Zixi;
                break;
            default:
                break;
        }


        // Row 0 is Connection Settings in every list, including the Youtube list without the
        // Protocol row, where it is set explicitly.
        activeSetItems()[0].setSelectedId(protocol.getId());


        if (mActiveSettingMode == ApplicationSettings.SettingMode.Zixi) {
            updateZixiSettings();
        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Youtube) {
            updateYoutubeSettings();
        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp) {

            updateRtmpSettings();
        } else if (mActiveSettingMode == ApplicationSettings.SettingMode.Rtmp_Youtube) {
            updateRtmpYoutubeSettings();
        }
    }

    /**
     * Uses the row's type to choose what to show: a text box for the four text types, a
     * single-choice list for value rows, and nothing for read-only rows or value rows without
     * values. Text rows save on the Save button; list rows apply on a tap and close with no Save
     * button.
     */
    private void createSelectionDialog(final SettingsItem item) {
        boolean cheats = false;
        boolean cancel = false;
        boolean show_ok = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(item.groupName());

        ListView lv = null;
        final EditText et;
        switch (item.type()) {
            case SIT_STRING:
                et = new EditText(getActivity());
                builder.setView(et);
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                et.setText(item.getValue());
                break;
            case SIT_URL:
                et = new EditText(getActivity());
                builder.setView(et);
                et.setText(item.getValue());
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case SIT_NUMERIC:
                et = new EditText(getActivity());
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setText(item.getValue());
                builder.setView(et);
                break;
            case SIT_PASSWORD:
                et = new EditText(getActivity());
                et.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(et);
                et.setText(item.getValue());
                break;
            case SIT_READ_ONLY:
                et = null;
                // Read-only rows open no dialog; the Version and About rows act on the tap
                // instead.
                cancel = true;
                if (item.getId() == 18) {
                    cheats = true;
                    ENABLE_CHEATS_COUNT++;
                    // Reaching the mark turns on the Protocol row for Youtube mode and rebuilds
                    // the list at once. Rows are refilled with the new offsets and handed to the
                    // adapter, and getView must be non-null at that moment.
                    if (ENABLE_CHEATS_COUNT == ENABLE_CHEATS_MARK) {
                        ENABLE_CHEATS = true;
                        updateSettingsData();
                        mAdapter.replaceAll(activeSetItems());
                        mAdapter.notifyDataSetChanged();
                        getView().requestLayout();
                    }
                }
                // getAndSet returns the old flag, so the host is asked only once until splashDone
                // or onSplashDismissed clears it.
                if (item.getId() == 99 && !mShowingSplash.getAndSet(true)) {
                    mEventsHandler.get().onShowSplash(true);
                }
                break;
            case SIT_SELECT_FROM_VALUES:
                et = null;
                // A value row with a null list opens nothing. updateZixiSettings and
                // updateYoutubeSettings give the Bonding row such a list on an unsupported device.
                if (item.getValues() == null) {
                    cancel = true;
                    break;
                }
                final View listView = getActivity().getLayoutInflater().inflate(R.layout.popout_layout, null, /*has no parent*/ false);
                builder.setView(listView);

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.popout_radio_layout, item.getValues());
                lv = (ListView) listView.findViewById(R.id.popout_list);
                lv.setAdapter(adapter);


                lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // A selected id of -1 means no choice yet, so no radio button is checked.
                // Otherwise the saved position is checked and scrolled into view.
                if (item.getSelectedId() != -1) {
                    lv.setItemChecked(item.getSelectedId(), true);
                    lv.setSelection(item.getSelectedId());

                }
                // There is no Save button for a list; the item click listener below applies the
                // choice.
                show_ok = false;


                break;
            default:
                et = null;
                break;
        }
        // cheats is set only together with cancel, so cancel alone decides whether a dialog is
        // built.
        if (!cheats && !cancel) {
            if (show_ok) {
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Common rows skip the id switch, and only their displayed value is
                        // updated.
                        if (!item.isCommonSetting()) {

                            switch (item.getId()) {
                                case 1:
                                    mTempSettings.getServerSettings().setHostName(et.getText().toString());
                                    break;
                                case 2:
                                    try {
                                        // parseInt followed by a cast to short: 2088 stays 2088, a
                                        // value above 32767 wraps (40000 becomes -25536), and
                                        // non-numeric or empty text throws, is caught and leaves
                                        // the port unchanged.
                                        short tempShort = (short) Integer.parseInt(et.getText().toString());
                                        mTempSettings.getServerSettings().setPort(tempShort);
                                    } catch (Exception e) {

                                    }
                                    break;
                                case 3:
                                    mTempSettings.getServerSettings().setChannelName(et.getText().toString());
                                    break;
                                case 4:
                                    mTempSettings.getServerSettings().setPassword(et.getText().toString());
                                    break;
                                case 19:
                                    mTempSettings.getServerSettings().setStreamName(et.getText().toString());
                                    break;
                                case 20:
                                    mTempSettings.getServerSettings().setUserName(et.getText().toString());
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Runs for every id, including common rows and ids the switch does not
                        // handle, so the row shows the typed text in all these cases.
                        item.setValue(et.getText().toString());
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            if (lv != null) {

                // A list row takes effect on the tap: the position is stored on the row, written
                // into the copy by id, and the dialog closes.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                        boolean redraw = false;
                        item.setSelectedId(position);
                        if (item.isCommonSetting()) {
                            switch (item.getId()) {
                                case 0:
                                    // Target and protocol together give the mode, so changing
                                    // either re-reads mActiveSettingMode before the redraw uses
                                    // it.
                                    mTempSettings.setOutputTarget(ApplicationSettings.OutputTargets.fromId(position));
                                    mActiveSettingMode = mTempSettings.getSettingMode();
                                    break;
                                case 1:
                                    mTempSettings.setProtocol(ApplicationSettings.OutputProtocols.fromId(position));
                                    mActiveSettingMode = mTempSettings.getSettingMode();
                                    break;
                                default:
                                    break;
                            }
                            redraw = true;
                        } else {
                            switch (item.getId()) {
                                case 5:
                                    // Positions are stored as ids; for example, tapping the third
                                    // latency entry stores 2.
                                    mTempSettings.getServerSettings().setLatency(position);
                                    break;
                                case 6:
                                    mTempSettings.getServerSettings().setBondingId(position);
                                    break;
                                case 8:
                                    mTempSettings.getVideoSettings().setFrameRateId(position);
                                    break;
                                case 9:
                                    mTempSettings.getVideoSettings().setQualityId(position);
                                    break;
                                case 11:
                                    mTempSettings.getVideoSettings().setAudioQuality(position);
                                    break;
                                case 13:

                                    boolean old = mTempSettings.getUsbSettings().isUsbEnabled();
                                    // Position 1 is the USB camera. The list is rebuilt only when
                                    // the choice actually changes, because the USB and built-in
                                    // lists have different rows.
                                    mTempSettings.getUsbSettings().setUsbEnabled(position == 1);
                                    if (old != mTempSettings.getUsbSettings().isUsbEnabled()) {
                                        redraw = true;
                                    }
                                    break;
                                case 14:
                                    // Marks the resolution as picked by the user, which the
                                    // haveMinimum checks require for USB, before the position is
                                    // stored.
                                    mTempSettings.getUsbSettings().setUserSelectedResolution();
                                    mTempSettings.getUsbSettings().setResolutionId(position);
                                    break;
                                case 15:
                                    mTempSettings.getUsbSettings().setBitrateId(position);
                                    break;
                                case 16:
                                    mTempSettings.getUsbSettings().setAudioSourceId(position);
                                    break;
                                case 21:
                                    // Switching, for example from Zixi to RTMP, swaps in a
                                    // different list with different rows, so a redraw is forced.
                                    mTempSettings.setProtocol(ApplicationSettings.OutputProtocols.fromId(position));
                                    mActiveSettingMode = mTempSettings.getSettingMode();
                                    redraw = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A redraw refills the values and hands the adapter a new array of rows;
                        // otherwise only the changed row text needs refreshing.
                        if (redraw) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Skips the rebuild when the working copy has been
                                        // cleared, as commitChanges leaves it after a save.
                                        if (mTempSettings != null) {


                                            updateSettingsData();
                                            mAdapter.replaceAll(activeSetItems());
                                            mAdapter.notifyDataSetChanged();
                                            getView().requestLayout();
                                        }
                                    }
                                });

                            }
                        } else {
                            mAdapter.notifyDataSetChanged();

                        }
                        // Closes the list dialog right after the choice has been applied.
                        dialog.cancel();
                    }
                });
            }
            dialog.show();
        }
    }


    /**
     * Refreshes only the adapter's views; it neither refills rows nor switches lists.
     */
    private void onSettingModeChanged() {
        mAdapter.notifyDataSetChanged();
    }
}
