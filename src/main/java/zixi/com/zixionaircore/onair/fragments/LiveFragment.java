/*
 * Drives the live-streaming screen: a GL camera preview, the toggle buttons, and a status overlay
 * showing connection, bitrate, fps, uptime and network bonding. Outside components push events in
 * through the public methods, which mostly post view changes to the UI handler. A background
 * update thread runs from onResume to onPause; about once a second it pulls statistics from the
 * ILiveEvents handler and redraws the overlay, and it also paces YouTube view-count requests.
 * Rendering calls go to the CameraRenderer, and work that needs the GL thread is queued through
 * the GLSurfaceView. The YouTube waiting dialog is created, shown and dismissed under mDialogLock,
 * because callers come from several threads.
 */
package zixi.com.zixionaircore.onair.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.encoding.NewAvcEncoder;
import zixi.com.zixionaircore.onair.encoding.NewAvcYuvEncoder;
import zixi.com.zixionaircore.onair.interfaces.ICameraRendererEvents;
import zixi.com.zixionaircore.onair.interfaces.ILiveEvents;
import zixi.com.zixionaircore.onair.interfaces.LiveFragmentStatistics;
import zixi.com.zixionaircore.onair.net.INetworkWatcher;
import zixi.com.zixionaircore.onair.renderers.CameraRenderer;
import zixi.com.zixionaircore.onair.settings.ApplicationSettings;

/**
 * Besides being the screen, the fragment listens to its renderer (ICameraRendererEvents), to its
 * own fade animations, and to the YouTube waiting dialog for user cancel.
 */
public class LiveFragment extends Fragment implements
        ICameraRendererEvents,
        Animation.AnimationListener,
        WaitingForYoutubeFragment.IWaitingForYoutubeFragmentEvents
{
    private static final String TAG = LiveFragment.class.getSimpleName().toString();
    /**
     * The minimum gap, in milliseconds, between two YouTube statistics requests made by the update
     * loop.
     */
    private static final int YOUTUBE_STATS_WAIT_TIME_MS = 5000;
    /**
     * Set while a YouTube statistics request is outstanding, so the update loop sends only one at
     * a time. onGotYoutubeStatistics clears it when the reply arrives.
     */
    private AtomicBoolean mWaitingForYoutubeStats = new AtomicBoolean(false);
    /**
     * True between onPause and onResume. While it is set, the waiting dialog is neither shown nor
     * closed.
     */
    private AtomicBoolean mAppShuttingDown = new AtomicBoolean(false);
    /**
     * Guards mWaitingFragemnt, which the UI thread, the update thread and outside callers all read
     * and replace.
     */
    private Object mDialogLock = new Object();
    private String mYoutubeEventName = "";

    /**
     * Status text, color and display time are written together by onYoutubeStreamTerminted. The
     * changed flag is created in onCreateView, so that method must not run before the view exists.
     */
    private String mYoutubeStatusString;
    private int mYoutubeStatusStringColor;
    private long mYoutubeStatusStringUpTime;
    private long mYoutubeStatusStringPostTime;
    private AtomicBoolean mYoutubeStatusStringChanged;

    /**
     * Holds the latest viewer count. onGotYoutubeStatistics writes it and the overlay runnable
     * reads it.
     */
    private static class YoutubeStatistics {
        int viewCount;
    }

    /**
     * Must be set before onCreateView, which uses it to decide whether the YouTube controls are
     * shown or removed from the layout.
     */
    public void setYoutubeApp(boolean up) {
        mIsYoutubeVersion = up;
    }

    private boolean mIsYoutubeVersion;

    /**
     * The e-mail is kept so the update loop can repeat it once showEventName is called. The label
     * is updated right away only when the view, and so the handler, already exists.
     */
    public void setYoutubeUser(String email) {
        mYoutubeEmail = email;
        if(mUiHandler != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mYoutubeUser.setText("Signed in as " + email);
                }
            });
        }

    }

    /**
     * Forwards the secondary message to the waiting dialog if one is up; without a dialog the text
     * is dropped.
     */
    public void onSetYoutubeStatusEx(String text) {
        synchronized (mDialogLock) {
            if(mWaitingFragemnt != null)
                mWaitingFragemnt.setMessageEx(text);
        }
    }

    public void onTurnOffYoutubeStatusEx() {
        onSetYoutubeStatusEx("");
    }

    /**
     * Tier and percentage come from the caller; the runnable picks the label color from the tier.
     * CONNECTING, DISCONNECTING and DISCONNECTED leave the label as it is, so another caller can
     * own it in those states.
     */
    public void onSetQuality(int thridian, int precentage, BackFragment.ConnectionStatus cs) {
        if(mUiHandler != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Values above 100 are clamped, so a precentage of 130 shows as "Quality:
                    // 100%". Negative values are passed through unchanged.
                    int fprecentage = precentage;
                    if (fprecentage > 100) fprecentage = 100;
                    // A bad connection always shows 0% in red, whatever tier and percentage were
                    // passed.
                    if (cs == BackFragment.ConnectionStatus.BAD_CONNECTION) {
                        mConnectionText.setText("Quality: 0%");
                        mConnectionText.setTextColor(Color.RED);
                        return;
                    }

                    if (cs == BackFragment.ConnectionStatus.CONNECTING) {

                    } else if (cs == BackFragment.ConnectionStatus.DISCONNECTING) {

                    } else if (cs == BackFragment.ConnectionStatus.DISCONNECTED) {

                    } else {
                        // Tiers 1, 2 and 3 each get their own color. Any other value, including 0
                        // or 4, falls through to green.
                        if (thridian == 1) {
                            mConnectionText.setTextColor(0xffff8000);
                        } else if (thridian == 2) {
                            mConnectionText.setTextColor(0xffffff33);
                        } else if (thridian == 3) {
                            mConnectionText.setTextColor(0xff95d050);
                        } else {
                            mConnectionText.setTextColor(Color.GREEN);
                        }
                        mConnectionText.setText(String.format("Quality: %d%%", fprecentage));
                    }
                }
            });
        }
    }

    public void onShowCancelEventButton() {

    }

    public void onHideCancelEventButton() {

    }

    /**
     * Closes the dialog first, then tells the events handler, so the dialog is gone before the
     * handler reacts to the cancel.
     */
    @Override
    public void onUserCanceled() {
        closeWaitingDialog();
        this.mEventsHandler.get().onUserCanceled();
    }

    /**
     * Passes the renderer's texture id on to the registered renderer listener, if that listener
     * has not been collected.
     */
    @Override
    public void onHaveTexture(int textureId) {
        Log.e(TAG,"onHaveTexture");
        if(mRendererEventsHandler != null && mRendererEventsHandler.get() != null)
            mRendererEventsHandler.get().onHaveTexture(textureId);

    }

    /**
     * The view renders only when dirty, so without this call a new frame is never drawn.
     */
    @Override
    public void onRequestRefresh() {
        if(mCameraView != null)
            mCameraView.requestRender();
    }

    /**
     * Texture regeneration must run on the GL thread, which owns the EGL context, so it goes
     * through queueEvent instead of being called directly.
     */
    @Override
    public void requestRegenTextures() {
        if(mCameraView != null) {
            mCameraView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.onRegenTextures();
                }
            });
        }
    }

    /**
     * Shows the dialog only in the YouTube build, and only if none exists yet; a second call while
     * one is up leaves the first dialog and its message as they are. The fragment is created under
     * the lock right away, but showing it is posted to the UI thread.
     */
    public void showWaitingDialog(String msg) {
        if(mIsYoutubeVersion) {
            synchronized (mDialogLock) {
                if (mWaitingFragemnt == null) {
                    mWaitingFragemnt = new WaitingForYoutubeFragment();
                    mWaitingFragemnt.setEventsHandler(this);
                    boolean show = true;
                    if (show) {
                        // Both values are captured as finals so the posted runnable can later tell
                        // whether the field still holds this same fragment.
                        final String fmsg = msg;
                        final WaitingForYoutubeFragment created = mWaitingFragemnt;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The show is posted to the UI thread. By the time it runs, the
                                // activity may be gone, the fragment may be paused, or
                                // closeWaitingDialog may have cleared the field (and a later call
                                // set another fragment, which its own post shows), so each of these
                                // is checked again here.
                                if (getActivity() != null &&
                                        getActivity().getFragmentManager() != null) {
                                    if (fmsg != null && !mAppShuttingDown.get()) {
                                        synchronized (mDialogLock) {
                                            if (mWaitingFragemnt == created) {
                                                mWaitingFragemnt.show(getActivity().getFragmentManager(), "settings");
                                                mWaitingFragemnt.setMessage(fmsg);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Dismisses the dialog and drops the reference under the lock. Between onPause and onResume it
     * does nothing and keeps the reference.
     */
    public void closeWaitingDialog() {
        synchronized (mDialogLock) {
            if(mWaitingFragemnt != null && !mAppShuttingDown.get()) {
                // A close can come before the posted show; then there is nothing to dismiss.
                if(mWaitingFragemnt.getFragmentManager() != null)
                    mWaitingFragemnt.dismiss();
                mWaitingFragemnt = null;
            }
        }
    }

    /**
     * Runs the given task on the GL render thread; before onCreateView it is silently dropped.
     */
    public void runOnGlThread(Runnable runnable) {
        if(mCameraView != null)
            mCameraView.queueEvent(runnable);
    }

    /**
     * Both encoder overloads hand the encoder to the renderer, which then sends its output to that
     * encoder.
     */
    public void onHaveExternalEncoder(NewAvcYuvEncoder encoder) {
        mRenderer.setEncoder(encoder);
    }

    public void onHaveEncoder(NewAvcEncoder encoder) {
        mRenderer.setEncoder(encoder);
    }

    /**
     * The cast picks the NewAvcEncoder overload of setEncoder, since a bare null would match both
     * overloads.
     */
    public void onLostEncoder() {
        mRenderer.setEncoder((NewAvcEncoder)null);
    }

    /**
     * The renderer is updated on the calling thread, while the label change is posted to the UI
     * thread. A null resolution changes nothing.
     */
    public void onCameraResolutionChanged(final Resolution resolution) {
        if(resolution != null){
            if(mRenderer != null)
                mRenderer.cameraResolutionChanged(resolution);
            if(mUiHandler != null)
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mResolutionText.setText(resolution.toString());
                    }
                });
        }
    }

    /**
     * The fps is formatted with two decimals, so 29.97 shows as "29.97 fps".
     */
    public void onCameraFpsChanged(final float fps) {
        if(mUiHandler != null)
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFpsText.setText(String.format("%.2f fps", fps));
                }
            });
    }

    /**
     * Applies only in the YouTube build. Disabled buttons are drawn at alpha 128 (half) and
     * enabled ones at 255.
     */
    public void onSetShareButtonEnabled(boolean enable) {
        if(mIsYoutubeVersion) {
            if(enable) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mShareBxUrlImage.setEnabled(true);
                        mShareBxUrlImage.setImageAlpha(255);

                        mYoutubeSettings.setEnabled(true);
                        mYoutubeSettings.setImageAlpha(255);

                    }
                });
            } else {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mShareBxUrlImage.setEnabled(false);
                        mShareBxUrlImage.setImageAlpha(128);

                        mYoutubeSettings.setEnabled(false);
                        mYoutubeSettings.setImageAlpha(128);
                    }
                });

            }
        }
    }

    public void onSetYoutubeButtonEnabled(boolean enable) {

    }

    /**
     * The camera toggle button disables itself when tapped (see onCreateView), and this method
     * turns it back on once the switch is done.
     */
    public void onSetToggleCameraButtonEnabled(boolean enable) {
        if(mUiHandler != null) {
            if(enable){
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraSelectorImage.setEnabled(true);
                        mCameraSelectorImage.setImageAlpha(255);
                    }
                });
            } else {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraSelectorImage.setEnabled(false);
                        mCameraSelectorImage.setImageAlpha(128);

                    }
                });

            }
        }
    }

    /**
     * Green is treated as "YouTube up". The text is set right away, and the posted show in
     * showWaitingDialog sets it again, because the dialog may not be on screen yet when the first
     * set happens.
     */
    public void setYoutubeStatus(final int color, final String text, final int hide_interval) {

        if(color == Color.GREEN)
            mYoutubeUp = true;

        showWaitingDialog(text);
        synchronized (mDialogLock) {
            if(mWaitingFragemnt != null)
                mWaitingFragemnt.setMessage(text);
        }
    }

    public void setYoutubeIsUp() {
        mYoutubeUp = true;
        // Called on the YouTube thread; the close is queued after the dialog's posted show.
        if(mUiHandler != null)
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeWaitingDialog();
                }
            });
    }

    public void onGeneratingYoutubeStream() {
    }

    /**
     * Only records the message and flags it as changed. The caller must wait until onCreateView
     * has created mYoutubeStatusStringChanged.
     */
    public void onYoutubeStreamTerminted() {
        mYoutubeStatusString = "Youtube Stream terminated";
        mYoutubeStatusStringChanged.set(true);
        mYoutubeStatusStringColor = Color.RED;
        mYoutubeStatusStringUpTime = 5000;
    }

    public void onGotLiveStreamRtmp() {

    }

    /**
     * A count of -1 keeps the previous count but still clears the waiting flag, so the update loop
     * can ask again after its wait time.
     */
    public void onGotYoutubeStatistics(int viewCount) {
        if(viewCount != -1)
            mYoutubeStatistics.viewCount = viewCount;
        mWaitingForYoutubeStats.set(false);

    }

    /**
     * The same two animations serve both the status overlay and the bonding info rows.
     * mIsAnimatingBonding, set by whoever started the animation, tells which views to affect.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        // A fade-in must make its views visible before it starts, or the fade would run on hidden
        // views.
        if(!mIsAnimatingBonding) {
            if (!mIsAnimating && animation == mFadeInAnimation)
                mOverlayContainer.setVisibility(View.VISIBLE);
        } else {
            if(!mIsAnimating && animation == mFadeInAnimation) {
                mWifiBondingInfo.setVisibility(View.VISIBLE);
                mCellBondingInfo.setVisibility(View.VISIBLE);

            }
        }
        // Set on start and cleared on end. The overlay and bonding toggles check it, so no new
        // fade starts while one is still running.
        mIsAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A fade-out hides its views only when it ends, so the fade itself stays visible.
        if(!mIsAnimatingBonding) {
            if (mIsAnimating && animation == mFadeOutAnimation)
                mOverlayContainer.setVisibility(View.INVISIBLE);
        } else {
            if(mIsAnimating && animation == mFadeOutAnimation) {
                mWifiBondingInfo.setVisibility(View.INVISIBLE);
                mCellBondingInfo.setVisibility(View.INVISIBLE);

            }
        }
        mIsAnimating = false;
    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Passes the display rotation to the renderer, which adjusts its output to it.
     */
    public void onScreenOrientationChanged(int rotation) {
        mRenderer.onScreenOrientationChanged(rotation);
    }

    // Polls the statistics once a second and refreshes the status overlay on the UI thread
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG,"new update runnable");
            // The statistics object and the bonding array are created once and reused on every
            // pass. Index 0 of the array holds the wifi bitrate and index 1 the cellular bitrate.
            LiveFragmentStatistics statistics = new LiveFragmentStatistics();
            final long[] bonding_bitrates = new long[2];
            // Starting at -1 makes the first time difference huge, so the first eligible pass asks
            // for YouTube statistics at once.
            long lastYoutubeReqTimestamp = -1;
            // Clears any request left over from an earlier run, so a paused and resumed loop does
            // not wait forever for a reply that will never come.
            mWaitingForYoutubeStats.set(false);
            Log.e(TAG, "UPDATE RUNNABLE NEW!");
            // onPause sets the volatile flag to false, and the loop sees it on its next check.
            while (mContinueUpdate) {

                if (mEventsHandler != null && mEventsHandler.get() != null) {
                    mEventsHandler.get().onRequestStatistics(statistics);
                    // YouTube statistics are requested only in a YouTube setting mode, with
                    // YouTube marked up, and in the YouTube build.
                    if ((mEventsHandler.get().getCurrentSettingMode() == ApplicationSettings.SettingMode.Youtube ||
                            mEventsHandler.get().getCurrentSettingMode() == ApplicationSettings.SettingMode.Rtmp_Youtube) && mYoutubeUp && mIsYoutubeVersion) {
                        if (System.currentTimeMillis() - lastYoutubeReqTimestamp > YOUTUBE_STATS_WAIT_TIME_MS) {
                            Log.e(TAG, "Diff " + (System.currentTimeMillis() - lastYoutubeReqTimestamp));

                            // getAndSet makes sure only one request is outstanding. A reply
                            // arriving through onGotYoutubeStatistics lets the next due pass send
                            // again.
                            if (!mWaitingForYoutubeStats.getAndSet(true)) {
                                mYoutubeUp = mEventsHandler.get().onRequestYoutubeStatistics();
                                // A false return is not taken as "down". The flag is cleared and
                                // mYoutubeUp is restored, so the request is tried again at least 5
                                // s later, because the timestamp below is still updated.
                                if(!mYoutubeUp) {
                                    mYoutubeUp = true;
                                    mWaitingForYoutubeStats.set(false);
                                }
                                lastYoutubeReqTimestamp = System.currentTimeMillis();
                            } else {
                                // If a request has been outstanding more than 60 s since it was
                                // sent, it is sent again. The timestamp is not refreshed here, so
                                // this repeats on each later pass until a reply clears the flag.
                                if (System.currentTimeMillis() - lastYoutubeReqTimestamp > 60000) {
                                    mEventsHandler.get().onRequestYoutubeStatistics();
                                }
                            }
                        }
                    }


                    // Copied into finals so the posted UI runnable holds this pass's values, even
                    // though the statistics object is refilled on the next pass.
                    final long bitrate = statistics.bitrate;
                    final float fps = statistics.fps;
                    final long elapsedTime = statistics.uptime;
                    final BackFragment.ConnectionStatus status = statistics.connectionStatus;
                    // Re-read on every pass, replacing the device-support guess made in
                    // onCreateView.
                    mIsBondingUp = mEventsHandler.get().isBondingUp();
                    if(mIsBondingUp) {
                        mEventsHandler.get().onRequestNicsBitrate(bonding_bitrates);
                    }
                    // All view changes happen in this posted runnable, because views may only be
                    // touched on the UI thread.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            float fps_ = fps;
                            long bitrate_ = bitrate;
                            // Uptime in ms is split into h:m:s. For example, 3,723,500 ms gives
                            // 3723 s, which is 1 h, leaving 123 s, which is 2 min and 3 s, shown
                            // as "01:02:03".
                            long elapsedSecs = (elapsedTime / 1000);
                            int elapsed_hrs = (int) (elapsedSecs / 3600);
                            elapsedSecs -= elapsed_hrs * 3600;
                            int elapsed_mins = (int) (elapsedSecs / 60);
                            int elapsed_secs = (int) (elapsedSecs - elapsed_mins * 60);

                            long curTimestamp_ms = System.currentTimeMillis();
                            // The tier and percentage are read here on the UI thread, at the
                            // moment the runnable runs, not when the pass collected its
                            // statistics.
                            int al_thridian = mEventsHandler.get().getThridian();
                            int al_precentage = mEventsHandler.get().getThridianPrecent();
                            ApplicationSettings.SettingMode csm = mEventsHandler.get().getCurrentSettingMode();

                            if(mIsYoutubeVersion) {
                                    String evetnName = mEventsHandler.get().getYTEventName();
                                    // A null or empty event name shows "No event"; otherwise the
                                    // name is shown with the last viewer count received.
                                    if(evetnName ==  null || evetnName.compareTo("") == 0) {
                                        mYoutubeStatisticsText.setText("No event");

                                    } else {
                                        mYoutubeStatisticsText.setVisibility(View.VISIBLE);
                                        mYoutubeStatisticsText.setText(String.format("Live event: %s, %d viewers", evetnName, mYoutubeStatistics.viewCount));
                                    }
                                    // showEventName turns this on, and from then on every pass
                                    // rewrites the signed-in label from the stored e-mail.
                                    if(mNeedToShowEventName)
                                        mYoutubeUser.setText("Signed in as: " + mYoutubeEmail);
                            } else {
                                mYoutubeStatisticsText.setVisibility(View.INVISIBLE);
                            }

                            // Uptime, bitrate and fps are shown only while connected, including a
                            // bad connection; in every other state they show zeros.
                            if (status != BackFragment.ConnectionStatus.CONNECTED && status != BackFragment.ConnectionStatus.BAD_CONNECTION) {
                                elapsed_hrs = elapsed_mins = elapsed_secs = 0;
                                bitrate_ = 0;
                                fps_ = 0;
                            }

                            // The bonding display is considered only in the Youtube and Zixi
                            // modes; every other mode, Rtmp_Youtube included, hides the network
                            // icons.
                            if (csm == ApplicationSettings.SettingMode.Youtube || csm == ApplicationSettings.SettingMode.Zixi) {
                                if(mIsBondingUp) {
                                    setNetworkState(mEventsHandler.get().onRequestWifiState(), mEventsHandler.get().onRequestCellState(), true);
                                    if (status != BackFragment.ConnectionStatus.CONNECTED && status != BackFragment.ConnectionStatus.BAD_CONNECTION) {
                                        mWifiBitrateText.setText("0 kbps");
                                        mCellBitrateText.setText("0 kbps");
                                    } else {
                                        // The per-interface bitrates are divided by 1024, so
                                        // 1,024,000 shows as "1000 kbps". The total bitrate below
                                        // is divided by 1000.
                                        mWifiBitrateText.setText(String.format("%d kbps", bonding_bitrates[0] / 1024));
                                        mCellBitrateText.setText(String.format("%d kbps", bonding_bitrates[1] / 1024));
                                    }

                                } else {
                                    setNetworkState(false,false,false);
                                }

                            } else {
                               setNetworkState(false, false, false);
                            }
                            // For example, a bitrate of 2,500,000 shows as "2500 kbps".
                            mBitrateText.setText(String.format("%d kbps", bitrate_ / 1000));
                            mFpsText.setText(String.format("%.2f fps", fps_));
                            mUpTimeText.setText(String.format("%02d:%02d:%02d",elapsed_hrs,elapsed_mins,elapsed_secs));
                            // CONNECTED and BAD_CONNECTION update the quality label through
                            // onSetQuality, which posts yet another runnable, so that label
                            // changes one message later than the rest.
                            switch (status) {
                                case CONNECTED:
                                    onSetQuality(al_thridian, al_precentage, BackFragment.ConnectionStatus.CONNECTED);
                                    mToggleConnectionImage.setImageResource(R.drawable.shutter_off_button);
                                    mToggleStatusVisibility.setImageResource(R.drawable.info_hidden_good);
                                    break;

                                case CONNECTING:
                                    mConnectionText.setText("Connecting");
                                    mConnectionText.setTextColor(0xffff8000);
                                    break;

                                case DISCONNECTING:
                                case DISCONNECTED:
                                    // A disconnect closes any waiting dialog still up, so it does
                                    // not stay on screen once the stream has stopped.
                                    closeWaitingDialog();
                                    mConnectionText.setText("Disconnected");
                                    mConnectionText.setTextColor(Color.RED);
                                    mToggleConnectionImage.setImageResource(R.drawable.shutter_on_button);
                                    mToggleStatusVisibility.setImageResource(R.drawable.info_hidden_bad);
                                    break;

                                case BAD_CONNECTION:
                                    onSetQuality(al_thridian, al_precentage, BackFragment.ConnectionStatus.BAD_CONNECTION);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });

                    // The one-second sleep sets the polling rate, and it also bounds how long
                    // onPause's join can block.
                    try {
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException e) { }
                }
            }
            Log.e(TAG,"update thread done");
        }
    };

    /**
     * bondingSelected with both links up shows wifi, plus and cellular icons, each of which
     * toggles the bonding rows when tapped. Otherwise the rows are hidden, the tap handlers are
     * removed, and at most one link icon stays visible.
     */
    public void setNetworkState(final boolean isWifiUp, final boolean isCellUp, final boolean bondingSelected) {
        if(mUiHandler == null) return;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(bondingSelected) {
                        if (isCellUp && isWifiUp) {

                            mPlusImage.setVisibility(View.VISIBLE);
                            mWifiIcon.setVisibility(View.VISIBLE);
                            mCellularIcon.setVisibility(View.VISIBLE);
                            mCellularIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    bondingToggle();
                                }
                            });

                            mWifiIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    bondingToggle();
                                }
                            });

                            mBitrateText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    bondingToggle();
                                }
                            });

                            mWifiBitrateText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    bondingToggle();
                                }
                            });
                            mCellBitrateText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    bondingToggle();
                                }
                            });

                        } else {
                            // With bonding on but only one link up, the rows are hidden so no
                            // stale per-link bitrates stay on screen.
                            mWifiBondingInfo.setVisibility(View.INVISIBLE);
                            mCellBondingInfo.setVisibility(View.INVISIBLE);
                            mPlusImage.setVisibility(View.GONE);
                            mCellularIcon.setOnClickListener(null);
                            mWifiIcon.setOnClickListener(null);
                            mBitrateText.setOnClickListener(null);
                            mWifiBitrateText.setOnClickListener(null);
                            mCellBitrateText.setOnClickListener(null);

                            // The cellular icon is shown only when cellular is up. In every other
                            // case the wifi icon is shown, including when neither link is up.
                            if (isCellUp) {
                                mCellularIcon.setVisibility(View.VISIBLE);
                                mWifiIcon.setVisibility(View.GONE);
                            } else {
                                mCellularIcon.setVisibility(View.GONE);
                                mWifiIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Without bonding, both link icons are removed from the layout along with
                        // the plus sign.
                        mWifiBondingInfo.setVisibility(View.INVISIBLE);
                        mCellBondingInfo.setVisibility(View.INVISIBLE);
                        mPlusImage.setVisibility(View.GONE);
                        mCellularIcon.setOnClickListener(null);
                        mWifiIcon.setOnClickListener(null);
                        mBitrateText.setOnClickListener(null);
                        mWifiBitrateText.setOnClickListener(null);
                        mCellBitrateText.setOnClickListener(null);
                        mCellularIcon.setVisibility(View.GONE);
                        mWifiIcon.setVisibility(View.GONE);
                    }
                }
            });
    }

    /**
     * Sets the connection label, shutter icon, overlay toggle icon and button states for each
     * status. YouTube controls are enabled only while connecting, and the settings button is
     * locked from connecting until a disconnect.
     */
    public void connectionStatusChanged(BackFragment.ConnectionStatus st) {
        if(mUiHandler == null) return;
            final BackFragment.ConnectionStatus status = st;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        // CONNECTED leaves the settings button as it is; it stays disabled from
                        // the earlier CONNECTING state.
                        case CONNECTED:
                            mYoutubeUp = true;
                            mConnectionText.setText("Connected");
                            mConnectionText.setTextColor(Color.GREEN);
                            mToggleConnectionImage.setImageResource(R.drawable.shutter_off_button);
                            mToggleStatusVisibility.setImageResource(R.drawable.info_hidden_good);

                            if(mIsYoutubeVersion) {
                                mShareBxUrlImage.setEnabled(false);
                                mShareBxUrlImage.setImageAlpha(128);

                                mYoutubeSettings.setEnabled(false);
                                mYoutubeSettings.setImageAlpha(128);
                            }
                            break;

                        // These three states share one look. The shutter already shows its stop
                        // image, so the user can abort while the connection is being set up.
                        case CONNECTING:
                        case ACCESSING_CURRENT_EVENTS:
                        case PREPARING_YOUTUBE:
                            if(mIsYoutubeVersion) {
                                mShareBxUrlImage.setEnabled(true);
                                mShareBxUrlImage.setImageAlpha(255);

                                mYoutubeSettings.setEnabled(true);
                                mYoutubeSettings.setImageAlpha(255);
                            }


                            mToggleConnectionImage.setImageResource(R.drawable.shutter_off_button);
                            mConnectionText.setText("Connecting");
                            mConnectionText.setTextColor(0xffff8000);


                            mSettingsImage.setEnabled(false);
                            mSettingsImage.setImageAlpha(128);
                            break;

                        // Disconnecting clears mYoutubeUp, which stops the update loop's YouTube
                        // statistics requests until a connect or a green status sets it again.
                        case DISCONNECTING:
                        case DISCONNECTED:
                            mYoutubeUp = false;
                            mConnectionText.setText("Disconnected");
                            mConnectionText.setTextColor(Color.RED);

                            if(mIsYoutubeVersion) {
                                mShareBxUrlImage.setEnabled(false);
                                mShareBxUrlImage.setImageAlpha(128);


                                mYoutubeSettings.setEnabled(false);
                                mYoutubeSettings.setImageAlpha(128);

                                closeWaitingDialog();
                            }

                            mToggleConnectionImage.setImageResource(R.drawable.shutter_on_button);
                            mToggleStatusVisibility.setImageResource(R.drawable.info_hidden_bad);

                            mSettingsImage.setEnabled(true);
                            mSettingsImage.setImageAlpha(255);
                            break;

                        // A bad connection still reads "Connected", but in red and with the bad
                        // overlay icon.
                        case BAD_CONNECTION:
                            mConnectionText.setText("Connected");


                            mConnectionText.setTextColor(Color.RED);
                            mToggleConnectionImage.setImageResource(R.drawable.shutter_off_button);
                            mToggleStatusVisibility.setImageResource(R.drawable.info_hidden_bad);

                            if(mIsYoutubeVersion) {
                                mShareBxUrlImage.setEnabled(false);
                                mShareBxUrlImage.setImageAlpha(128);
                                mYoutubeSettings.setEnabled(false);
                                mYoutubeSettings.setImageAlpha(128);
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
    }

    /**
     * Volatile because onPause writes it on the UI thread while the update thread reads it.
     */
    private volatile boolean mContinueUpdate;
    private Thread mUpdateThread;

    /**
     * Weak references, so the fragment does not keep its host alive. Each use must check get() for
     * null.
     */
    private WeakReference<ILiveEvents> mEventsHandler;
    private WeakReference<ICameraRendererEvents> mRendererEventsHandler;
    private GLSurfaceView mCameraView;
    private ImageView mSettingsImage;
    private ImageView mToggleConnectionImage;
    private ImageView mToggleFlashImage;
    private ImageView mCameraSelectorImage;
    private ImageView mToggleStatusVisibility;
    private LinearLayout mOverlayContainer;
    private TextView mConnectionText;
    private TextView mResolutionText;
    private TextView mUpTimeText;
    private TextView mFpsText;
    private TextView mBitrateText;
    /**
     * Created in onCreateView on the UI thread. Until then it is null, and the methods that check
     * it skip their UI updates.
     */
    private Handler mUiHandler;
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;
    /**
     * Touched only on the UI thread, by the animation callbacks and by the tap handlers that start
     * fades.
     */
    private boolean mIsAnimating;
    private CameraRenderer mRenderer;
    private boolean mUsbCameraMode;
    private boolean mNeedToShowEventName;

    private TextView mYoutubeUser;

    private boolean mForceYoutubeStatus;

    private ImageView mCellularIcon;
    private ImageView mWifiIcon;
    private ImageView mPlusImage;

    private TextView mCellBitrateText;
    private TextView mWifiBitrateText;
    private LinearLayout mCellBondingInfo;
    private LinearLayout mWifiBondingInfo;
    private boolean mStatusIsExpanded;
    private boolean mIsBondingUp;
    private boolean mIsBondingVisible;
    /**
     * Tells the shared animation callbacks whether the running fade belongs to the bonding rows or
     * to the status overlay.
     */
    private boolean mIsAnimatingBonding;

    private ImageView mShareBxUrlImage;
    private ImageView mYoutubeSettings;

    private String mYoutubeEmail;
    private TextView mYoutubeStatisticsText;

    private YoutubeStatistics mYoutubeStatistics;

    /**
     * Only non-null while a waiting dialog exists. Always read and written under mDialogLock.
     */
    private WaitingForYoutubeFragment mWaitingFragemnt;

    private boolean mYoutubeHideExStatus;

    /**
     * Written by the UI runnables and outside callers, and read by the update thread.
     */
    private boolean mYoutubeUp = false;

    /**
     * Same as onRequestRefresh; it marks the GL view dirty so one new frame is drawn.
     */
    public void requestInvalidate() {
        if(mCameraView != null)
            mCameraView.requestRender();
    }

    /**
     * USB frames go straight to the renderer, which uses its YUV path in USB mode (see
     * onUsbCamera).
     */
    public void onUsbFrame(byte[] frame) {
        mRenderer.onUsbFrame(frame);
    }

    public void onUsbRenderDone() {
        mRenderer.onUsbRenderDone();
    }

    /**
     * Must be set before onCreateView in the YouTube build, because onCreateView dereferences the
     * handler without a null check.
     */
    public void setEventsHandler(ILiveEvents eventsHandler) {
        mEventsHandler = new WeakReference<>(eventsHandler);
    }

    public void setCameraRendererEventsHandler(ICameraRendererEvents eventsHandler) {
        mRendererEventsHandler = new WeakReference<>(eventsHandler);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_live, container, false);
        mCameraView = (GLSurfaceView)ret.findViewById(R.id.live_camera_view);
        // Asks for an OpenGL ES 2.0 context. setRenderer must come next, and setRenderMode is only
        // allowed after it.
        mCameraView.setEGLContextClientVersion(2);
        mRenderer = new CameraRenderer(this);
        mCameraView.setRenderer(mRenderer);
        // Frames are drawn only when requestRender is called, not in a constant loop.
        mCameraView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // With no argument, the Handler binds to the Looper of the current thread, here the UI
        // thread, which is where every later post runs.
        mUiHandler = new Handler();

        mForceYoutubeStatus = false;
        mYoutubeStatistics = new YoutubeStatistics();

        mSettingsImage = (ImageView)ret.findViewById(R.id.live_settings_image);
        mToggleConnectionImage = (ImageView)ret.findViewById(R.id.live_toggle_connection);
        mToggleFlashImage = (ImageView)ret.findViewById(R.id.live_toggle_flash);
        mCameraSelectorImage = (ImageView)ret.findViewById(R.id.live_camera_toggle);
        mToggleStatusVisibility = (ImageView)ret.findViewById(R.id.live_toggle_overlay);
        mOverlayContainer = (LinearLayout)ret.findViewById(R.id.status_container);

        mConnectionText = (TextView)ret.findViewById(R.id.live_status_connectivity_text);
        mResolutionText = (TextView)ret.findViewById(R.id.live_status_stream_resolution);
        mUpTimeText = (TextView)ret.findViewById(R.id.live_status_up_timer);
        mFpsText = (TextView)ret.findViewById(R.id.live_status_fps);
        mBitrateText = (TextView)ret.findViewById(R.id.live_status_bitrate);

        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration(200);
        mFadeInAnimation.setDuration(200);
        mFadeOutAnimation.setAnimationListener(this);
        mFadeInAnimation.setAnimationListener(this);

        mCellularIcon = (ImageView)ret.findViewById(R.id.live_status_cellular_icon);
        mWifiIcon = (ImageView)ret.findViewById(R.id.live_status_wifi_icon);
        mWifiBitrateText = (TextView)ret.findViewById(R.id.live_wifi_bitrate_text);
        mCellBitrateText = (TextView)ret.findViewById(R.id.live_cell_bitrate_text);
        mCellBondingInfo = (LinearLayout)ret.findViewById(R.id.live_bonding_cell_layout);
        mWifiBondingInfo = (LinearLayout)ret.findViewById(R.id.live_bonding_wifi_layout);
        mPlusImage = (ImageView)ret.findViewById(R.id.live_bonding_plus);


        mShareBxUrlImage = (ImageView)ret.findViewById(R.id.live_share_youtube_url);
        mYoutubeSettings = (ImageView)ret.findViewById(R.id.live_show_youtube_settings);

        mPlusImage.setVisibility(View.GONE);

        mYoutubeUser = (TextView) ret.findViewById(R.id.live_user_signed_in);

        mStatusIsExpanded = true;
        mIsBondingUp = false;
        mIsBondingVisible = false;
        mYoutubeStatusStringChanged = new AtomicBoolean(false);

        // Bonding starts as on only if the device supports network watching. The update loop later
        // replaces this with the handler's own answer.
        if(INetworkWatcher.isDeviceSupported(getActivity())) {
            mIsBondingUp = true;
        }

        mCellBondingInfo.setVisibility(View.GONE);
        mWifiBondingInfo.setVisibility(View.GONE);

        // With bonding possible, every link icon, bitrate label and the plus sign toggles the
        // bonding rows, and the network state is drawn once from the handler's current answers.
        if(mIsBondingUp) {
            mCellularIcon.setVisibility(View.VISIBLE);
            mPlusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();
                }
            });
            ImageView cellIcon = (ImageView)ret.findViewById(R.id.live_cell_bitrate_text_icon);
            cellIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();

                }
            });

            ImageView wifiIcon = (ImageView)ret.findViewById(R.id.live_wifi_bitrate_text_icon);
            wifiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();
                }
            });

            mCellularIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();
                }
            });

            mWifiIcon.setVisibility(View.VISIBLE);
            mWifiIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();
                }
            });

            mBitrateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();
                }
            });
            mWifiBitrateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();
                }
            });
            mCellBitrateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bondingToggle();
                }
            });

            if(mEventsHandler != null && mEventsHandler.get() != null) {
                boolean isWifiUp = mEventsHandler.get().onRequestWifiState();
                boolean isCellUp = mEventsHandler.get().onRequestCellState();
                boolean isBondingUp = mEventsHandler.get().isBondingUp();

                setNetworkState(isWifiUp, isCellUp, isBondingUp);
            }
        }

        // Taps are ignored while any fade runs. Otherwise the overlay's expanded state is flipped
        // and the matching fade plays.
        mToggleStatusVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mIsAnimating) {
                    mIsAnimatingBonding = false;
                    mStatusIsExpanded = !mStatusIsExpanded ? true : false;
                    if(mStatusIsExpanded) {
                        mOverlayContainer.startAnimation(mFadeInAnimation);
                    } else {
                        mOverlayContainer.startAnimation(mFadeOutAnimation);
                    }
                }
            }
        });
        mSettingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEventsHandler != null && mEventsHandler.get() != null)
                    mEventsHandler.get().onShowSettings();
            }
        });
        mToggleFlashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEventsHandler != null && mEventsHandler.get() != null)
                    mEventsHandler.get().onToggleFlash();
            }
        });



        mCameraSelectorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before the switch is asked for, so repeated taps cannot
                // start overlapping switches. onSetToggleCameraButtonEnabled(true) turns it back
                // on.
                if(mEventsHandler != null && mEventsHandler.get() != null) {
                    onSetToggleCameraButtonEnabled(false);
                    mEventsHandler.get().onToggleCamera();
                }
            }
        });
        mToggleConnectionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEventsHandler != null && mEventsHandler.get() != null) {
                    Log.e(TAG,"User toggleConnection");
                    mEventsHandler.get().onToggleConnection();
                }
            }
        });
        mIsAnimating = false;

        // onUsbCamera may have been called before the view existed; the flag replays its view
        // changes and switches the new renderer to YUV.
        if(mUsbCameraMode) {
            onUsbCamera();
            mRenderer.change(CameraRenderer.RendererType.Yuv);
        }

        mYoutubeStatisticsText = (TextView)ret.findViewById(R.id.live_youtube_stats);
        // In the YouTube build the user label and both YouTube buttons are visible; otherwise they
        // are removed from the layout entirely.
        if(mIsYoutubeVersion){
            mYoutubeUser.setVisibility(View.VISIBLE);
            mShareBxUrlImage.setVisibility(View.VISIBLE);
            mYoutubeSettings.setVisibility(View.VISIBLE);
            String mail = mEventsHandler.get().getAuthedUser();
            if(mail != null)
                mYoutubeUser.setText("Signed in as " + mail);
            else
                mYoutubeUser.setText("No YouTube account");

        } else {
            mYoutubeUser.setVisibility(View.GONE);
            mShareBxUrlImage.setVisibility(View.GONE);
            mYoutubeSettings.setVisibility(View.GONE);
        }

        mShareBxUrlImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEventsHandler != null && mEventsHandler.get() != null) {
                    mEventsHandler.get().onShareBroadcastUrl();
                }
            }
        });

        mYoutubeSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEventsHandler != null && mEventsHandler.get() != null) {
                    mEventsHandler.get().onShowYoutubeSettings();
                }
            }
        });

        // Both YouTube buttons start disabled and at half alpha. connectionStatusChanged enables
        // them while connecting.
        mShareBxUrlImage.setEnabled(false);
        mShareBxUrlImage.setImageAlpha(128);

        mYoutubeSettings.setEnabled(false);
        mYoutubeSettings.setImageAlpha(128);

        // Seeds the resolution label and the renderer with the camera's current resolution, if the
        // handler already knows it.
        if(mEventsHandler != null) {
            Resolution r = mEventsHandler.get().onRequestCameraResolution();
            if(r != null) {
                mResolutionText.setText(r.toString());
                mRenderer.cameraResolutionChanged(r);
            }
        }
        return ret;
    }

    /**
     * Forwards to the waiting dialog if one is up; otherwise it does nothing.
     */
    public void onUserMonkey() {
        synchronized (mDialogLock) {
            if(mWaitingFragemnt != null)
                mWaitingFragemnt.setMonkey();
        }
    }

    /**
     * Once set, the flag is never cleared here, so every later overlay pass rewrites the signed-in
     * label.
     */
    public void showEventName() {
        mNeedToShowEventName = true;
    }

    /**
     * Taps are ignored while a fade runs. Otherwise the rows' visibility flips and the same fade
     * plays on both rows together.
     */
    private void bondingToggle() {
        if(!mIsAnimating) {
            mIsBondingVisible = !mIsBondingVisible;
            mIsAnimatingBonding = true;
            if (mIsBondingVisible) {
                mWifiBondingInfo.startAnimation(mFadeInAnimation);
                mCellBondingInfo.startAnimation(mFadeInAnimation);
            } else {
                mWifiBondingInfo.startAnimation(mFadeOutAnimation);
                mCellBondingInfo.startAnimation(mFadeOutAnimation);
            }
        }
    }

    /**
     * Hidden controls use INVISIBLE, not GONE, so the layout keeps their space. The user label is
     * refreshed either way.
     */
    private void showYoutubeControls(final boolean show) {
            if(mIsYoutubeVersion) {

                mShareBxUrlImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                mYoutubeUser.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

                String mail = mEventsHandler.get().getAuthedUser();
                if(mail != null)
                    mYoutubeUser.setText("Signed in as " + mail);
                else
                    mYoutubeUser.setText("No YouTube account");
            }
    }

    /**
     * Called from any thread; the visibility change is posted to the UI thread. Before
     * onCreateView the call is dropped.
     */
    public void onSettingsChanged(ApplicationSettings.SettingMode newMode) {
        if(mUiHandler != null)
            if(newMode == ApplicationSettings.SettingMode.Youtube || newMode == ApplicationSettings.SettingMode.Rtmp_Youtube) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showYoutubeControls(true);
                    }
                });
            } else {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showYoutubeControls(false);
                    }
                });
            }
    }

    /**
     * Starts the update thread if none is running, then lets the waiting dialog be shown and
     * closed again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The null check pairs with onPause clearing the field, so only one update thread runs at
        // a time.
        if (mUpdateThread == null) {
            mContinueUpdate = true;
            mUpdateThread = new Thread(mUpdateRunnable);
            mUpdateThread.start();
        }

        if(mAppShuttingDown != null)
            mAppShuttingDown.set(false);
        else
            mAppShuttingDown = new AtomicBoolean(false);
    }

    /**
     * Blocks dialog changes first, then stops the update thread and waits for it to end before the
     * fragment pauses.
     */
    @Override
    public void onPause() {
        if(mAppShuttingDown != null)
            mAppShuttingDown.set(true);
        else
            mAppShuttingDown = new AtomicBoolean(true);
        mContinueUpdate = false;
        if (mUpdateThread != null) {
            try {
                // Blocks the UI thread until the loop sees the flag, which can take up to its
                // one-second sleep. Runnables it already posted can still run after this.
                mUpdateThread.join();
            } catch (InterruptedException e) { }
            mUpdateThread = null;
        }
        super.onPause();
    }

    /**
     * Hides the flash button and locks the camera toggle, whose image marks USB mode. The view
     * changes happen only if the views exist; the flag lets onCreateView apply them later.
     */
    public void onUsbCamera() {
        if (mToggleFlashImage != null) {
            mToggleFlashImage.setVisibility(View.GONE);
            mCameraSelectorImage.setClickable(false);
            mCameraSelectorImage.setImageResource(R.drawable.usb_camera_button);
        }
        mUsbCameraMode = true;
        if(mRenderer != null)
            mRenderer.change(CameraRenderer.RendererType.Yuv);
    }

    /**
     * Passes the camera's SurfaceTexture to the renderer; mRenderer must already exist, so this
     * comes after onCreateView.
     */
    public void haveSurfaceTexture(SurfaceTexture st) {
        mRenderer.setSurfaceTexture(st);
    }
}
