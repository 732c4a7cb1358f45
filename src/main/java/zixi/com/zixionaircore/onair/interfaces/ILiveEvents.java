/*
 * Contract between a live broadcast screen and its host. Through it the screen reads state such as
 * the setting mode, camera resolution, cellular and Wi-Fi state, bonding, the signed-in user and
 * the YouTube status. It also asks the host to act: toggle the camera, flash or connection, open
 * settings, log in to YouTube, share the broadcast URL or show a dialog fragment.
 */
package zixi.com.zixionaircore.onair.interfaces;

import android.app.DialogFragment;

import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.settings.ApplicationSettings;

public interface ILiveEvents {
    ApplicationSettings.SettingMode  getCurrentSettingMode();
    Resolution      onRequestCameraResolution();
    boolean         onRequestCellState();
    boolean         onRequestWifiState();
    void            onRequestNicsBitrate(long[] nicsBrate);
    String          getYTEventName();
    boolean         isBondingUp();
    int             getThridian();
    int             getThridianPrecent();
    void            onUserCanceled();
    void            onRequestCameraPreview(boolean turnOn);
    void            onRequestStatistics();

    void onShowSettings();
    void onToggleCamera();
    void onToggleFlash();
    void onShowYoutubeSettings();
    void onToggleConnection();

    /**
     * An overload that carries a LiveFragmentStatistics object, unlike the no-argument
     * onRequestStatistics.
     */
    void onRequestStatistics(LiveFragmentStatistics liveFragmentStatistics);

    String getAuthedUser();

    void onRequestYoutubeLogin();

    boolean onRequestYoutubeStatistics();
    String getYoutubeStatus();

    void onShareBroadcastUrl();

    void showFragment(DialogFragment fragment);
}
