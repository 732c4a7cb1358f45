/*
 * Holds the USB camera capture choices for one configuration mode: enabled flag, resolution and
 * bitrate ids, a user-chose-resolution flag, and the audio source id. load and save persist these
 * under the same mode-prefixed keys that ServerSettings uses. Only ids are stored. The actual
 * width, height, fps and interval come from the camera's list, which arrives through
 * onHaveUsbCameraResolutions. That call also clamps a loaded id that is out of range and fills the
 * static label array shared by all instances. Until it arrives, getSelectedResolution returns null
 * and the fps stays -1.
 */
package zixi.com.zixionaircore.onair.settings;

import android.content.SharedPreferences;

import java.util.ArrayList;

import zixi.com.zixionaircore.onair.Resolution;

public class UsbSettings {

    /**
     * When set to true, the getters that read it return fixed values (resolution id 0,
     * user-selected true, a single 800x600 resolution). The stored fields are left untouched.
     */
    private boolean MEGA_DEBUG = false;

    private boolean mUsbEnabled;
    /**
     * Both ids use -1 for "not chosen". getWhatMissingStr reports -1 as missing;
     * getSelectedBitrate then falls back to the first bitrate entry.
     */
    private int mSelectedBitrateId;
    private int mSelectedResolutionId;
    private boolean mUserSelectedResolution;

    /**
     * Cached width and height for mSelectedResolutionId, built from mRawResolutions; null until an
     * id and the camera list are both known.
     */
    private Resolution mSelectedResolution;
    private int mSelectedFps;

    /**
     * Null until onHaveUsbCameraResolutions runs; every id-to-resolution lookup indexes into this
     * list.
     */
    private ArrayList<ApplicationSettings.UsbResolution> mRawResolutions;

    private int mAudioSourceId;

    /**
     * Static, so the most recent call to onHaveUsbCameraResolutions on any instance replaces the
     * labels that every instance returns. It is null before the first call.
     */
    private static String[] SUPPORTED_RESOLUTIONS;

    public UsbSettings() {
        mUsbEnabled = false;
        mSelectedBitrateId = -1;
        mSelectedResolutionId = -1;
        mUserSelectedResolution = false;
        mSelectedResolution = null;
        mSelectedFps = -1;
        mAudioSourceId = 0;
    }

    /**
     * The camera list is shared by reference with the source. The selected resolution gets its own
     * Resolution object, so setResolutionId on the copy does not change the source's width and
     * height.
     */
    public UsbSettings(final UsbSettings o) {
        mUsbEnabled = o.mUsbEnabled;
        mSelectedBitrateId = o.mSelectedBitrateId;
        mSelectedResolutionId = o.mSelectedResolutionId;
        mUserSelectedResolution = o.mUserSelectedResolution;
        mRawResolutions = o.mRawResolutions;
        if(o.mSelectedResolution != null) {
            mSelectedResolution = new Resolution(o.mSelectedResolution);
        }
        else {
            mSelectedResolution = null;
        }
        mSelectedFps = o.mSelectedFps;
        mAudioSourceId = o.mAudioSourceId;
    }

    /**
     * Restores ids and flags only. The cached resolution and fps are not rebuilt here and must
     * wait for the camera list.
     */
    public void load(SharedPreferences settings, int configMode) {
        String configPrefix = ApplicationSettings.getApplicationPrefix();
        if(configMode == ApplicationSettings.SettingMode.Youtube.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.YOUTUBE_PREFIX_SETTINGS;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_PREFIX_SETTINGS;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp_Youtube.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_YOUTUBE_PREFIX_SETTINGS;
        }
        mUsbEnabled = settings.getBoolean(configPrefix + ApplicationSettings.ENABLE_USB_STRING, false);
        mSelectedResolutionId = settings.getInt(configPrefix + ApplicationSettings.USB_RESOLUTION_ID, -1);
        mSelectedBitrateId = settings.getInt(configPrefix + ApplicationSettings.USB_BITRATE_ID, -1);
        mUserSelectedResolution = settings.getBoolean(configPrefix + ApplicationSettings.USB_USER_SELECTED_RESOLUTION_ID, false);
        mAudioSourceId = settings.getInt(configPrefix + ApplicationSettings.USB_AUDIO_SOURCE_ID, 0);
    }

    public void save(SharedPreferences.Editor editor, int configMode) {
        String configPrefix = ApplicationSettings.getApplicationPrefix();
        if(configMode == ApplicationSettings.SettingMode.Youtube.getId()) {
            configPrefix = ApplicationSettings.getApplicationPrefix() + ApplicationSettings.YOUTUBE_PREFIX_SETTINGS;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_PREFIX_SETTINGS;
        }
        else if(configMode == ApplicationSettings.SettingMode.Rtmp_Youtube.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_YOUTUBE_PREFIX_SETTINGS;
        }
        // The enabled flag is written through saveEnabledState with the same mode, which rebuilds
        // the same prefix. That method can also be called alone to persist just the toggle.
        saveEnabledState(editor, configMode);
        editor.putInt(configPrefix + ApplicationSettings.USB_RESOLUTION_ID, mSelectedResolutionId);
        editor.putInt(configPrefix + ApplicationSettings.USB_BITRATE_ID, mSelectedBitrateId);
        editor.putBoolean(configPrefix + ApplicationSettings.USB_USER_SELECTED_RESOLUTION_ID, mUserSelectedResolution);
        editor.putInt(configPrefix + ApplicationSettings.USB_AUDIO_SOURCE_ID, mAudioSourceId);
    }

    public boolean isUsbEnabled() {
        return mUsbEnabled;
    }

    public boolean userSelectedResolution() {
        return MEGA_DEBUG ? true : mUserSelectedResolution;
    }

    public int getResolutionId() {
        return MEGA_DEBUG ? 0 : mSelectedResolutionId;
    }

    public int getBitrateId() {
        return mSelectedBitrateId;
    }

    public void setUsbEnabled(boolean enabled) {
        mUsbEnabled = enabled;
    }

    public void setUserSelectedResolution() {
        mUserSelectedResolution = true;
    }

    /**
     * Once the camera list is present, the id must be a valid index into it. The cached Resolution
     * is then updated in place when it exists, and fps is refreshed too. Without the list, only
     * the id is stored and the lookup happens later.
     */
    public void setResolutionId(int resolutionId) {
        mSelectedResolutionId = resolutionId;
        if(mRawResolutions != null) {
            if(mSelectedResolution == null) {
                mSelectedResolution = new Resolution(mRawResolutions.get(mSelectedResolutionId).w, mRawResolutions.get(mSelectedResolutionId).h);
            }
            else {
                mSelectedResolution.width = mRawResolutions.get(mSelectedResolutionId).w;
                mSelectedResolution.height = mRawResolutions.get(mSelectedResolutionId).h;
            }

            // Fps is truncated to an int by the cast, so 29.97 becomes 29.
            mSelectedFps = (int) mRawResolutions.get(mSelectedResolutionId).fps;
        }
    }

    public void setBitrateId(int bitrateId) {
        mSelectedBitrateId = bitrateId;
    }

    @Override
    public boolean equals(Object o) {
        boolean  ret = false;
        if(o instanceof UsbSettings) {
            UsbSettings u = (UsbSettings)o;
            // The user-selected flag and fps are not compared. The resolution id is read through
            // the getter, so it compares as 0 on both sides while MEGA_DEBUG is set.
            if((u.getBitrateId() == getBitrateId()) &&
                    (u.getResolutionId() == getResolutionId()) &&
                    (u.isUsbEnabled() == isUsbEnabled()) &&
                    (u.getAudioSourceId() == getAudioSourceId())) {
                ret = true;
            }
            else {
                ret = false;
            }
        }

        return ret;
    }

    public String[] getSupportedUsbResolutions() {
        return MEGA_DEBUG ? new String[]{"800x600"} : SUPPORTED_RESOLUTIONS;
    }

    public Resolution getSelectedResolution() {
        if(MEGA_DEBUG) {
            return  new Resolution(800, 600);
        }
        // Returns the cache when it exists. If the camera list is missing or no id is chosen, it
        // returns whatever is cached, which may be null.
        if(mSelectedResolution != null || mRawResolutions == null || mSelectedResolutionId == -1) {
            return mSelectedResolution;
        }
        else if(mSelectedResolutionId != -1) {
            // Build the resolution lazily from the camera's reported list
            mSelectedResolution = new Resolution(mRawResolutions.get(mSelectedResolutionId).w, mRawResolutions.get(mSelectedResolutionId).h);
            return mSelectedResolution;
        }

        return null;
    }

    public int getSelectedFps() {
        return mSelectedFps;
    }

    /**
     * Each entry becomes a label such as "1280 x 720 @ 30.00 fps". The list reference is kept
     * rather than copied.
     */
    public void onHaveUsbCameraResolutions(ArrayList<ApplicationSettings.UsbResolution> res) {
        mRawResolutions = res;
        SUPPORTED_RESOLUTIONS = new String[res.size()];
        int i = 0;
        for (ApplicationSettings.UsbResolution usbResolution : mRawResolutions) {
            SUPPORTED_RESOLUTIONS[i++] = String.format("%d x %d @ %.2f fps", usbResolution.w, usbResolution.h, usbResolution.fps);
        }
        // An empty list still resets the labels to an empty array, but leaves the selected id,
        // resolution and fps as they were.
        if(mSelectedResolutionId != -1 && !mRawResolutions.isEmpty()) {
            // Clamp a stored id that no longer fits the camera's list
            if(mSelectedResolutionId >= mRawResolutions.size()) {
                // Example: a stored id of 5 with a 3-entry list becomes 2.
                mSelectedResolutionId = mRawResolutions.size() - 1;
            }
            mSelectedResolution = new Resolution(mRawResolutions.get(mSelectedResolutionId).w, mRawResolutions.get(mSelectedResolutionId).h);
            mSelectedFps = (int) mRawResolutions.get(mSelectedResolutionId).fps;
        }
    }

    public int getSelectedBitrate() {
        // Example: id -1 returns USB_BITRATES[0]; id 2 returns USB_BITRATES[2].
        return mSelectedBitrateId != -1 ? ApplicationSettings.USB_BITRATES[mSelectedBitrateId] : ApplicationSettings.USB_BITRATES[0];
    }

    public long getSelectedInterval() {
        // Unlike getSelectedResolution, this reads mRawResolutions directly, so whenever an id is
        // set the camera list must already be present.
        return mSelectedResolutionId != -1 ? mRawResolutions.get(mSelectedResolutionId).interval : 0L;
    }

    @Override
    public String toString(){
        String ret = "Usb enabled " + (mUsbEnabled ? true : false) +
                "\n" + "User Selected" + (mUserSelectedResolution ? true : false) +
                "Resolution id " + mSelectedResolutionId + "\n" +
                "Fps id" + mSelectedFps;
        ret += "Have data? " + ((mRawResolutions != null && mRawResolutions.size() > 0) ? String.format("%d resolutions ", mRawResolutions.size()) : "NO");
        return ret;
    }

    /**
     * Same format as the server version: each missing field gets a trailing ", ", and an empty
     * string means nothing is missing.
     */
    public String getWhatMissingStr() {
        String missing = "";
        if(mSelectedBitrateId == -1) {
            missing += "Bitrate, ";
        }

        if(mSelectedResolutionId == -1) {
            missing += "Resolution, ";
        }

        return missing;
    }

    public void setAudioSourceId(int sourceId) {
        mAudioSourceId = sourceId;
    }

    public int getAudioSourceId() {
        return mAudioSourceId;
    }

    public void saveEnabledState(SharedPreferences.Editor editor, int Mode) {
        String configPrefix = ApplicationSettings.getApplicationPrefix();
        if(Mode == ApplicationSettings.SettingMode.Youtube.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.YOUTUBE_PREFIX_SETTINGS;
        }
        else if(Mode == ApplicationSettings.SettingMode.Rtmp.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_PREFIX_SETTINGS;
        }
        else if(Mode == ApplicationSettings.SettingMode.Rtmp_Youtube.getId()) {
            configPrefix =  ApplicationSettings.getApplicationPrefix() + ApplicationSettings.RTMP_YOUTUBE_PREFIX_SETTINGS;
        }
        editor.putBoolean(configPrefix + ApplicationSettings.ENABLE_USB_STRING, mUsbEnabled);
    }
}
