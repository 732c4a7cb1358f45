/*
 * Hosts the app's screens as fragments in one container and routes events between them. A headless
 * BackFragment, found by tag or added when the activity is created, holds the connection, camera
 * and YouTube state. The activity forwards user actions from LiveFragment and the settings screens
 * to BackFragment, and passes BackFragment's status callbacks back to LiveFragment. Depending on
 * SystemConfiguration.isNewAndroidVersion(), settings and YouTube event screens either replace
 * main_container or are shown as DialogFragments; mShowingSettings and mBackToLive record which
 * screen to restore afterwards. Callbacks that touch views, dialogs, toasts or window flags are
 * mostly posted with runOnUiThread.
 */
package zixi.com.youtubeonair;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import zixi.com.zixionaircore.onair.CrashHandler;
import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.SystemConfiguration;
import zixi.com.zixionaircore.onair.YouTubeHandler;
import zixi.com.zixionaircore.onair.encoding.NewAvcEncoder;
import zixi.com.zixionaircore.onair.encoding.NewAvcYuvEncoder;
import zixi.com.zixionaircore.onair.fragments.BackFragment;
import zixi.com.zixionaircore.onair.fragments.LiveFragment;
import zixi.com.zixionaircore.onair.fragments.SettingsFragment;
import zixi.com.zixionaircore.onair.fragments.SplashFragment;
import zixi.com.zixionaircore.onair.fragments.WaitingForYoutubeFragment;
import zixi.com.zixionaircore.onair.fragments.YoutubeEventsSelectorFragment;
import zixi.com.zixionaircore.onair.fragments.YoutubeSettingsFragment;
import zixi.com.zixionaircore.onair.interfaces.ICameraRendererEvents;
import zixi.com.zixionaircore.onair.interfaces.ILiveEvents;
import zixi.com.zixionaircore.onair.interfaces.LiveFragmentStatistics;
import zixi.com.zixionaircore.onair.settings.ApplicationSettings;

/**
 * Single listener for all nine event interfaces, so the splash, live, settings, YouTube and crash
 * components reach BackFragment and each other through the methods here.
 */
public class MainActivity extends ActionBarActivity implements SplashFragment.ISplashEvents,
        ILiveEvents,
        BackFragment.IBackFragmentEvents,
        ICameraRendererEvents,
        SettingsFragment.ISettingsFragmentEvents,
        YoutubeSettingsFragment.IYoutubeSettingsEvents,
        YoutubeEventsSelectorFragment.IYoutubeEventsSelectorFragmentEvents,
        CrashHandler.ICrashHandlerEvents,
        WaitingForYoutubeFragment.IWaitingForYoutubeFragmentEvents
{

    /**
     * Returned by getVersion().
     */
    public static final String VERSION = "28-1.9.0.21940";

    /**
     * Request code for the account picker started in onRequestYoutubeLogin; onActivityResult does
     * not match it, so its result goes to mBackFragment.onActivityResult.
     */
    public static final int AUTH_USER_REQUEST_CODE = 1000;
    private static final int AUTH_USER_AUTHORIZED_CODE = 1;
    private static final String GOOGLE_APP_NAME = "BattleOoze";
    private static final String GOOGLE_USERS_STR = "com.google";
    /**
     * Limits the account picker to accounts of type "com.google".
     */
    private static final String[] USERS = new String[] { GOOGLE_USERS_STR };

    /**
     * Request code for the share chooser; onActivityResult handles it itself instead of passing it
     * to BackFragment.
     */
    private static final int ACTION_SHARE_BX_URL = 2;
    private static final String YOUTUBE_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.upload https://www.googleapis.com/auth/youtube";

    /**
     * These fragments are created anew in initializeFragments on each onCreate; BackFragment is
     * the exception, since it is reused when the fragment manager still has it.
     */
    private SplashFragment mSplashFragment;
    private LiveFragment mLiveFragment;
    private BackFragment mBackFragment;
    private SettingsFragment mSettingsFragment;
    /**
     * Non-null while the YouTube event settings screen is open; showYoutubeSettings opens a new
     * one only when this and the selector are both null.
     */
    private YoutubeSettingsFragment mYoutubeEventFramgnet;
    /**
     * Non-null while the event selector is open; cleared when it is dismissed so a later
     * showYoutubeSettings can open it again.
     */
    private YoutubeEventsSelectorFragment mYoutubeEventSelectorFragment;
    /**
     * True only when SettingsFragment has replaced the container as a full screen rather than as a
     * dialog; onCloseSettings uses it to decide whether to put LiveFragment back.
     */
    private boolean mShowingSettings;
    /**
     * Set when settings are opened from the live screen, so onBackPressed returns to LiveFragment
     * instead of doing the default back action.
     */
    private boolean mBackToLive;
    /**
     * True between onStop and the next onStart/onResume; onBackPressed skips the default back
     * action while it is set.
     */
    private boolean mIsStopped;
    /**
     * Set true in onPause and false in onResume; onShowSettings checks it so the settings dialog
     * is not shown while the activity is paused.
     */
    private AtomicBoolean mActivityDying = new AtomicBoolean(false);
    /**
     * True while the splash is shown as a dialog over settings; onClose then dismisses it instead
     * of swapping in the settings screen.
     */
    private boolean mIsMiniSplashing = false;

    private static final String TAG = "OnAir";

    public static final boolean DEBUG_VERSION = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "MainActivity onCreate!!!!");
        // Installed before super.onCreate so that exceptions thrown during the rest of start-up
        // also reach CrashHandler, which gets this activity as both context and event listener.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();
        mBackToLive = false;

        // Must run before the branch below, because loadSettings inside it supplies the settings
        // that decide the first screen.
        initializeFragments();
        mSplashFragment.setYTMode();
        // First screen: splash on first launch (its onClose leads to settings), the live screen in
        // landscape when saved settings meet the minimum, otherwise the settings screen.
        if(mSettingsFragment.getSettings().isFirstTime()) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mSplashFragment)
                    .commit();
            // Marks first run in BackFragment and saves it through SettingsFragment, so the next
            // launch takes the else branch.
            mBackFragment.setFirstTime();

            mSettingsFragment.commitFirstTime(this);
            mShowingSettings = false;
        }
        else {
            // haveMinimum decides whether streaming can start at once; without it the user lands
            // on settings.
            if(mSettingsFragment.haveMinimum()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mShowingSettings = false;
                getFragmentManager().beginTransaction()
                        .replace(R.id.main_container, mLiveFragment)
                        .commit();
            }
            else {
                mShowingSettings = true;
                getFragmentManager().beginTransaction()
                        .replace(R.id.main_container, mSettingsFragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        // Marks the activity as paused until onResume clears the flag.
        if(mActivityDying != null)
            mActivityDying.set(true);
        else
            mActivityDying.set(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsStopped = false;
        if(mActivityDying != null)
            mActivityDying.set(false);
        else
            mActivityDying = new AtomicBoolean(false);
        // Settings are reread on each resume and pushed to BackFragment and LiveFragment, so both
        // work from the stored values after the settings screens changed them.
        mSettingsFragment.loadSettings(this);
        mBackFragment.newSettings(mSettingsFragment.getSettings());
        mLiveFragment.onSettingsChanged(mSettingsFragment.getSettings().getSettingMode());
    }

    private void initializeFragments() {
        mSplashFragment = new SplashFragment();
        mSplashFragment.setEventsHandler(this);

        mLiveFragment = new LiveFragment();
        mLiveFragment.setEventsHandler(this);
        mLiveFragment.setYoutubeApp(true);
        mLiveFragment.setCameraRendererEventsHandler(this);

        mSettingsFragment = new SettingsFragment();
        ApplicationSettings.IS_YOUTUBE_VERSION = true;
        mSettingsFragment.setEventsHandler(this, true);
        mSettingsFragment.loadSettings(this);

        // Looked up by tag so a BackFragment kept by the fragment manager across recreation is
        // reused with its state instead of a second one being added.
        mBackFragment = (BackFragment)getFragmentManager().findFragmentByTag(BackFragment.TAG);
        if(mBackFragment == null) {
            mBackFragment = new BackFragment();
            getFragmentManager().beginTransaction()
                    .add(mBackFragment, BackFragment.TAG)
                    .commit();
        }
        mYoutubeEventFramgnet = null;
        // Rebinds the handler every time, since a reused BackFragment would otherwise still call
        // into the previous activity instance.
        mBackFragment.setEventsHandler(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        mIsStopped = false;
        // BackFragment follows the activity's start/stop so it can react when the activity comes
        // to the foreground.
        mBackFragment.onActivityStarted();
    }

    @Override
    protected void onStop() {
        mBackFragment.onActivityStopped();
        mIsStopped = true;
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // When settings were opened from the live screen, Back goes to LiveFragment in landscape
        // and clears the flag, so the next Back takes the default path.
        if(mBackToLive) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mShowingSettings = false;
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mLiveFragment)
                    .commit();
            mBackToLive = false;
        }
        else {
            // The default back action runs only while the activity is not stopped.
            if(!mIsStopped)
                super.onBackPressed();
        }
    }


    /**
     * ISplashEvents
     */
    @Override
    public void onClose() {
        // A full-screen splash hands over to the settings screen; a dialog splash tells
        // SettingsFragment it is done and is dismissed, leaving settings in place.
        if(!mIsMiniSplashing) {
            mShowingSettings = true;
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mSettingsFragment)
                    .commit();
        }
        else {
            mSettingsFragment.splashDone();
            mIsMiniSplashing = false;
            mSplashFragment.dismiss();
        }
    }

    /**
     * ILiveEvents
     */
    @Override
    public void onToggleCamera() {
        mBackFragment.toggleCamera();
    }

    @Override
    public void onToggleFlash() {
        mBackFragment.toggleFlash();
    }

    @Override
    public void onShowSettings() {
        // Lets the settings screen follow the sensor; onCloseSettings and onBackPressed lock
        // landscape again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mBackToLive = true;
        // Older systems replace the container with SettingsFragment; newer ones show it as an
        // untitled dialog, skipped while the activity is paused.
        if(!SystemConfiguration.isNewAndroidVersion()) {
            mShowingSettings = true;
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mSettingsFragment)
                    .commit();
        }
        else {
            if(!mActivityDying.get()) {
                mSettingsFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                mSettingsFragment.show(getFragmentManager(), "settings");
            }
        }
    }

    /**
     * ILiveEvents
     */
    @Override
    public void onRequestRestart() {
        // Stops BackFragment from being retained, schedules this activity to relaunch 2000 ms
        // later by wall clock (for example at T+2000 if called at T), then ends the process so the
        // relaunch starts fresh.
        mBackFragment.setRetainInstance(false);
        AlarmManager alm = (AlarmManager)getSystemService(ALARM_SERVICE);
        alm.set(AlarmManager.RTC, 2000 + System.currentTimeMillis(), PendingIntent.getActivity(this, 0, new Intent(this, getClass()), 0));
        System.exit(0);
    }

    @Override
    public void onUsbCamera() {
        // LiveFragment's USB handling touches views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLiveFragment.onUsbCamera();
            }
        });
    }

    @Override
    public void onHaveUsbCameraResolutions(ArrayList<ApplicationSettings.UsbResolution> resolutions) {
        mSettingsFragment.onHaveUsbCameraResolutions(resolutions);
    }

    @Override
    public void onUsbFrame(byte[] frame) {
        mLiveFragment.onUsbFrame(frame);
    }

    @Override
    public void onRecordingStarted() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // The screen stays on only while recording; onRecordingEnded clears the flag.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onRecordingEnded() {
        // Sharing is enabled again once recording ends.
        mLiveFragment.onSetShareButtonEnabled(true);
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void setNetworkState(boolean isWifiUp, boolean isCellUp, boolean isBondingUp) {
        mLiveFragment.setNetworkState(isWifiUp, isCellUp, isBondingUp);
    }

    @Override
    public void notifyStatusChanged(final BackFragment.ConnectionStatus st) {
        if(null != mLiveFragment) {
            mLiveFragment.connectionStatusChanged(st);
        }
    }

    @Override
    public void onFailedToConnectToCamera() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Failed to connect to camera service, Please restart the application");
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        System.exit(0);
                    }
                });
                // Builder.setOnDismissListener exists from API 17 on, hence the SDK check next to
                // SystemConfiguration's; with the button and cancel listeners, these are the ways
                // out of the dialog and each ends the process.
                if(SystemConfiguration.isNewButNotTooMuchAndroidVersion() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            System.exit(0);
                        }
                    });
                }
                // Cancelling with Back also ends the process, since the camera cannot be used
                // without a restart.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        System.exit(0);
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onUsbDeviceBusy() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Usb Device is busy");
                builder.setMessage("Please try reconnecting the usb device");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onUsbDeviceNotConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Usb Device not connected");
                builder.setMessage("Cannot broadcast in USB mode when usb device is not connected");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public boolean haveMinimumConnectionSettings() {
        // Reports false when SettingsFragment has not been created yet.
        return mSettingsFragment!=null?mSettingsFragment.haveMinimum():false;
    }

    @Override
    public void requestSettingsScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows a toast naming the missing fields, then opens settings regardless; unlike
                // onShowSettings, orientation and mActivityDying are not touched here.
                if(!mSettingsFragment.haveMinimum()) {
                    String whatIsMissing = "Missing: " + mSettingsFragment.getWhatMissingStr();
                    Toast.makeText(MainActivity.this, whatIsMissing, Toast.LENGTH_LONG).show();

                }
                mBackToLive = true;
                if(!SystemConfiguration.isNewAndroidVersion()) {
                    mShowingSettings = true;
                    getFragmentManager().beginTransaction()
                            .replace(R.id.main_container, mSettingsFragment)
                            .commit();
                }
                else {
                    mSettingsFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    mSettingsFragment.show(getFragmentManager(), "settings");
                }
            }
        });
    }

    @Override
    public void onRecordingAndUsbDeviceDC() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Disconnected from zixi, as USB device disconnected" , Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * ICameraRendererEvents
     */
    @Override
    public void runOnGlThread(Runnable runnable) {
        // The LiveFragment null checks here and below drop renderer callbacks that arrive before
        // the fragment exists.
        if(mLiveFragment != null)
            mLiveFragment.runOnGlThread(runnable);
    }

    @Override
    public void onHaveInternalEncoder(NewAvcEncoder encoder) {
        if(mLiveFragment != null) {
            mLiveFragment.onHaveEncoder(encoder);
        }
    }

    @Override
    public void onHaveExternalEncoder(NewAvcYuvEncoder encoder) {
        if(mLiveFragment != null) {
            mLiveFragment.onHaveExternalEncoder(encoder);
        }
    }

    @Override
    public void notifyLostEncoder() {
        if(mLiveFragment != null)
            mLiveFragment.onLostEncoder();
    }

    @Override
    public void onUsbRenderDone() {
        if(mLiveFragment != null)
            mLiveFragment.onUsbRenderDone();
    }

    @Override
    public void requestLaunchIntent(Intent i, int code) {
        // The result comes back through onActivityResult with this request code.
        startActivityForResult(i, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the share chooser resumes BackFragment and shows the event name again;
        // every other request code, including the account picker's, goes to BackFragment.
        if(requestCode == ACTION_SHARE_BX_URL) {
            mBackFragment.returnedFromShare();
            mLiveFragment.showEventName();
        }
        else {
            mBackFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
    * BackFragmentEvents
    */
    @Override
    public void onAuthSucceeded(String email) {
        mLiveFragment.setYoutubeUser(email);
    }

    @Override
    public void onGotLiveStreamRtmp(String rtmp, String youtubeId, int height) {
        // Only notifies LiveFragment; the URL, id and height are not used here.
        mLiveFragment.onGotLiveStreamRtmp();
    }

    @Override
    public void onGeneratingYoutubeStream() {
        mLiveFragment.onGeneratingYoutubeStream();
    }

    @Override
    public void onYoutubeStreamTerminated() {
        mLiveFragment.onYoutubeStreamTerminted();
    }

    @Override
    public void onSetYoutubeStatus(int color, String text, int hide_interval) {
        mLiveFragment.setYoutubeStatus(color, text, hide_interval);
    }

    @Override
    public void onGotYoutubeStatistics(int viewers) {
        mLiveFragment.onGotYoutubeStatistics(viewers);
    }

    @Override
    public void onSelectYoutubeEvent() {
        // Arrives on BackFragment's thread; the selector it opens is shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showYoutubeSettings();
            }
        });
    }

    @Override
    public void onTurnOffYoutubeStatusEx() {
        mLiveFragment.onTurnOffYoutubeStatusEx();
    }

    @Override
    public void onSetYoutubeStatusEx(String text) {
        mLiveFragment.onSetYoutubeStatusEx(text);
    }

    @Override
    public void onNotifyYoutubeUp() {
        mLiveFragment.setYoutubeIsUp();
        // Also switches the live screen into YouTube mode, whatever mode the settings held.
        mLiveFragment.onSettingsChanged(ApplicationSettings.SettingMode.Youtube);
    }

    @Override
    public void onToggleYoutubeSettingsButton(boolean enable) {
        mLiveFragment.onSetYoutubeButtonEnabled(enable);
    }

    @Override
    public void onToggleShareSettingsButton(boolean enable) {
        mLiveFragment.onSetShareButtonEnabled(enable);
    }

    @Override
    public void onSetToggleCameraButtonEnabled(boolean enable) {
        mLiveFragment.onSetToggleCameraButtonEnabled(enable);
    }

    @Override
    public void onSetQuality(int thridian,
                             int percent,
                             BackFragment.ConnectionStatus cs) {
        mLiveFragment.onSetQuality(thridian, percent, cs);
    }

    @Override
    public void onWaitingForYoutubeClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Waiting for youtube to close event", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onGotYoutubeLiveEvents(final ArrayList<YouTubeHandler.YoutubeEvent> results) {
        // Arrives on the YouTube thread; the selector's reply may swap dialogs, so it runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The selector may have closed before the list arrived; in that case the results
                // are dropped.
                if(mYoutubeEventSelectorFragment != null)
                    mYoutubeEventSelectorFragment.onGotYoutubeLiveEvents(results);
            }
        });
    }

    @Override
    public void onShowCancelYoutubeEvent() {
        mLiveFragment.onShowCancelEventButton();
    }

    @Override
    public void onHideCancelYoutubeEvent() {
        mLiveFragment.onHideCancelEventButton();
    }

    @Override
    public void onUserMonkey() {
        mLiveFragment.onUserMonkey();
    }

    @Override
    public void onOpenShare() {
        // Same path as the live screen's share button.
        onShareBroadcastUrl();
    }

    @Override
    public SharedPreferences getSharedPrefs() {
        // SettingsFragment's onGetSharedPrefs returns this same private preferences file, so both
        // read and write one store.
        return getSharedPreferences("ZixiOnAirSharedPrefPointTwo", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isYoutubeVersion() {
        return true;
    }

    @Override
    public void onFailedGetYoutubeData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Error: Please try to connect again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
    * Youtube settings fragment
    *
     */

    private void showYoutubeSettings() {
        // The YouTube screens open only while disconnected or while YouTube is being prepared; in
        // any other status the request is ignored.
        BackFragment.ConnectionStatus st = mBackFragment.getCurrentConnectionStatus();
        if(st == BackFragment.ConnectionStatus.DISCONNECTED ||
                st == BackFragment.ConnectionStatus.ACCESSING_CURRENT_EVENTS ||
                st == BackFragment.ConnectionStatus.PREPARING_YOUTUBE) {

            // Both references null means no YouTube screen is open, so at most one is shown at a
            // time.
            if(mYoutubeEventFramgnet == null && mYoutubeEventSelectorFragment == null) {
                // With a current event, its settings are shown for editing; without one, the
                // selector lists existing events and offers a new one.
                YoutubeSettingsFragment.YoutubeEventSettings currentEvent = mBackFragment.getCurrentYoutubeEvent();
                if(currentEvent != null) {
                    mYoutubeEventFramgnet = new YoutubeSettingsFragment();
                    mYoutubeEventFramgnet.setYoutubeChannel(currentEvent);
                    mYoutubeEventFramgnet.setEventsHandler(this);
                    if(!SystemConfiguration.isNewAndroidVersion()) {
                        // mShowingSettings stays false because this screen is not
                        // SettingsFragment; onGotNewSettings and onTerminateEvent restore
                        // LiveFragment themselves.
                        mShowingSettings = false;
                        getFragmentManager().beginTransaction()
                                .replace(R.id.main_container, mYoutubeEventFramgnet)
                                .commit();
                    }
                    else {
                        mYoutubeEventFramgnet.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                        mYoutubeEventFramgnet.show(getFragmentManager(), "settings");
                    }
                }
                else {
                    mYoutubeEventSelectorFragment = new YoutubeEventsSelectorFragment();
                    mYoutubeEventSelectorFragment.setEventHandler(this);
                    if(!SystemConfiguration.isNewAndroidVersion()) {
                        mShowingSettings = false;
                        getFragmentManager().beginTransaction()
                                .replace(R.id.main_container, mYoutubeEventSelectorFragment)
                                .commit();
                    }
                    else {
                        mYoutubeEventSelectorFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                        mYoutubeEventSelectorFragment.show(getFragmentManager(), "settings");
                    }
                }
            }
        }
    }

    @Override
    public void onToggleConnection() {
        mBackFragment.userToggleConnection();
    }

    @Override
    public void onRequestStatistics() {

    }

    @Override
    public Resolution onRequestCameraResolution() {
        return mBackFragment.onRequestCameraResolution();
    }

    /**
     * Fills the caller's object in place with BackFragment's current bitrate, status, fps and
     * uptime.
     */
    @Override
    public void onRequestStatistics(LiveFragmentStatistics statistics) {
        statistics.bitrate = mBackFragment.getCurrentBitrate();
        statistics.connectionStatus = mBackFragment.getCurrentConnectionStatus();
        statistics.fps = mBackFragment.getCurrentEncodingFps();
        statistics.uptime = mBackFragment.getCurrentUpTime();
    }

    @Override
    public void onRequestNicsBitrate(long[] bitrates) {
        mBackFragment.fillNicsBitrate(bitrates);
    }

    @Override
    public boolean onRequestWifiState() {
        return mBackFragment.requestWifiState();
    }

    @Override
    public boolean onRequestCellState() {
        return mBackFragment.requestCellState();
    }

    @Override
    public void onRequestYoutubeLogin() {
        // Opens the account chooser limited to Google accounts with none preselected; the chosen
        // account reaches BackFragment through onActivityResult.
        startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, USERS, false, null, null, null, null),
                AUTH_USER_REQUEST_CODE);
    }

    @Override
    public void onShareBroadcastUrl() {
        // Without a broadcast URL nothing happens.
        final String outUrl = mBackFragment.getBroadcastUrl();
        if(outUrl != null) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TITLE, "I am broadcasting live");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I am broadcasting live - the event will start shortly");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, outUrl);
                    // BackFragment is told before the chooser opens; onActivityResult calls
                    // returnedFromShare when the chooser returns.
                    mBackFragment.onSharing();
                    startActivityForResult(Intent.createChooser(emailIntent, "Share broadcast url"), ACTION_SHARE_BX_URL);
                }
            });
        }
    }

    @Override
    public boolean onRequestYoutubeStatistics() {
        return mBackFragment.onRequestYoutubeStatistics();
    }

    @Override
    public void onShowYoutubeSettings() {
        showYoutubeSettings();
    }

    @Override
    public String getAuthedUser() {
        return mBackFragment.getAuthedUsed();
    }

    @Override
    public ApplicationSettings.SettingMode getCurrentSettingMode() {
        return mBackFragment.getCurrentSettingMode();
    }

    @Override
    public void onRequestCameraPreview(boolean turnOn) {
        mBackFragment.onRequestCameraPreview(turnOn);
    }

    @Override
    public int getThridian() {
        return mBackFragment.getThridian();
    }

    @Override
    public String getYoutubeStatus() {
        return mBackFragment.getYoutubeStatus();
    }

    /*
    * Settings fragment.
    */

    @Override
    public void showFragment(DialogFragment fragment){
        // All dialogs use the tag "settings".
        fragment.show(getFragmentManager(), "settings");
    }

    @Override
    public void onHaveTexture(int textureId) {
        mBackFragment.setCameraPreview(textureId);
    }

    @Override
    public void onRequestRefresh() {
        mLiveFragment.requestInvalidate();
    }

    @Override
    public void requestRegenTextures() {
        // does nothing.
    }

    @Override
    public void onHaveSurfaceTexture(SurfaceTexture st) {
        mLiveFragment.haveSurfaceTexture(st);
    }

    @Override
    public void onCameraResolutionChanged(Resolution res) {
        mLiveFragment.onCameraResolutionChanged(res);
    }

    @Override
    public void onHaveCameraResolutions(ArrayList<Resolution> resolutions,
                                        List<int[]> camera_fps)
    {
        mSettingsFragment.onHaveCameraResolutions(resolutions, camera_fps);
    }

    @Override
    public void onCameraFpsChanged(int selectedFrameRate) {
        // The rate arrives scaled by 1000, so 30000 becomes 30.0f for LiveFragment.
        if(mLiveFragment != null)
            mLiveFragment.onCameraFpsChanged(selectedFrameRate/1000.0f);
    }

    @Override
    public void onCameraNewFrame() {
        if(mLiveFragment != null)
            mLiveFragment.requestInvalidate();
    }

    @Override
    public void onFailedToConnect(final String error) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Failed to connect " + error , Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onHaveNewSettings(ApplicationSettings settings) {
        mBackFragment.newSettings(settings);
        mLiveFragment.onSettingsChanged(settings.getSettingMode());
    }

    @Override
    public void onCloseSettings() {
        // Locks landscape, clears the back-to-live flag and, on newer systems, dismisses the
        // settings dialog; a full-screen settings screen is then swapped for LiveFragment.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mBackToLive = false;
        if(SystemConfiguration.isNewAndroidVersion())
            mSettingsFragment.dismiss();
        if(mShowingSettings) {
            mShowingSettings = false;
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mLiveFragment)
                    .commit();
        }
    }

    /*
    * SettingsFragment
    * */
    @Override
    public void onShowSplash(boolean dialog) {
        // false replaces the container with the splash; true shows it as a dialog and sets
        // mIsMiniSplashing so onClose dismisses it.
        if(dialog == false)
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mSplashFragment)
                    .commit();
        else {
            mIsMiniSplashing = true;
            mSplashFragment.show(getFragmentManager(), "Splash");
        }
    }

    @Override
    public SharedPreferences onGetSharedPrefs() {
        return getSharedPrefs();
    }

    @Override
    public String getSettingsStr() {
        // Empty string when SettingsFragment does not exist.
        String ret = "";
        if(mSettingsFragment != null)
             ret = mSettingsFragment.getSettings().toString();
        return ret;
    }

    @Override
    public boolean isDebugVersion() {
        return DEBUG_VERSION;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public void onGotNewSettings(YoutubeSettingsFragment.YoutubeEventSettings eventSettings) {
        // BackFragment takes the new channel before the screen closes; clearing the reference lets
        // showYoutubeSettings open it again.
        mBackFragment.onNewYoutubeChannel(eventSettings);
        if(SystemConfiguration.isNewAndroidVersion())
            mYoutubeEventFramgnet.dismiss();
        else {
            mShowingSettings = false;
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mLiveFragment)
                    .commit();
        }
        mYoutubeEventFramgnet = null;
    }

    /**
     * Youtube Settings Events
     */
    @Override
    public void onTerminateEvent() {
        // Closes the event screen the same way as onGotNewSettings, then ends the event in
        // BackFragment and disables sharing and the cancel button on the live screen.
        if(SystemConfiguration.isNewAndroidVersion())
            mYoutubeEventFramgnet.dismiss();
        else {
            mShowingSettings = false;
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mLiveFragment)
                    .commit();
        }
        mYoutubeEventFramgnet = null;
        mBackFragment.onTerminateYoutubeEvent();
        mLiveFragment.onSetShareButtonEnabled(false);
        mLiveFragment.onHideCancelEventButton();
    }

    @Override
    public void onDismissed() {
        // Clears the reference when the dialog is dismissed another way, so showYoutubeSettings
        // can open a new one.
        mYoutubeEventFramgnet = null;
    }

    @Override
    public void onNewEvent() {
        // Replaces the selector with a YoutubeSettingsFragment given no channel via
        // setYoutubeChannel, for creating a new event.
        mYoutubeEventSelectorFragment.dismiss();
        mYoutubeEventSelectorFragment = null;

        mYoutubeEventFramgnet = new YoutubeSettingsFragment();
        mYoutubeEventFramgnet.setEventsHandler(this);
        if(SystemConfiguration.isNewAndroidVersion()) {
            mYoutubeEventFramgnet.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            mYoutubeEventFramgnet.show(getFragmentManager(), "settings");
        }
        else {
            mShowingSettings = false;
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_container, mYoutubeEventFramgnet)
                    .commit();
        }
    }

    @Override
    public void onCloseEventsSelector(boolean userSelected) {
        // The null check covers a selector already closed by onNewEvent or onEventSelected;
        // closing it without a choice tells BackFragment the user cancelled.
        if(mYoutubeEventSelectorFragment != null) {
            mYoutubeEventSelectorFragment.dismiss();
            mYoutubeEventSelectorFragment = null;
        }
        if(!userSelected)
            mBackFragment.onUserCanceledEventsSelector();
    }

    @Override
    public void onRequestExistingEvents() {
        mBackFragment.requestExistingYoutubeEvents();
    }

    @Override
    public void onEventSelected(YouTubeHandler.YoutubeEvent selectedEvent) {
        // BackFragment receives the choice before the selector is dismissed and its reference
        // cleared.
        mBackFragment.onUserSelectedYoutubeEvent(selectedEvent);
        mYoutubeEventSelectorFragment.dismiss();
        mYoutubeEventSelectorFragment = null;
    }

    @Override
    public void onEventResolutionMismatch(final int height) {
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // For a height of 1080 the toast reads "1080p is not supported by selected
                // camera".
                Toast.makeText(MainActivity.this,
                        String.format("%dp is not supported by selected camera", height),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onUserCanceled() {
        // The user's cancel from WaitingForYoutubeFragment is passed to BackFragment.
        mBackFragment.onUserCanceledWait();
    }

    @Override
    public int getThridianPrecent() {
        return mBackFragment.getThridianPrecent();
    }

    @Override
    public boolean isBondingUp() {
        return mBackFragment.isBondingUp();
    }

    @Override
    public String getYTEventName() {
        return mBackFragment.getYTEventName();
    }
}
