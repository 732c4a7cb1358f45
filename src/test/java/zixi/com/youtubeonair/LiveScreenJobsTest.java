package zixi.com.youtubeonair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.camera.OldCamera;
import zixi.com.zixionaircore.onair.fragments.BackFragment;
import zixi.com.zixionaircore.onair.renderers.CameraRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the live screen's own controls: camera, flash, overlay, network icons, preview, crash report. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenJobsTest {
    private ActivityController<MainActivity> mController;

    private MainActivity launch() throws Exception {
        AppHarness.prepare();
        AppHarness.saveSettings(0);
        mController = AppHarness.launch();
        return mController.get();
    }

    @After
    public void close() {
        if (mController != null)
            mController.pause().stop().destroy();
    }

    private static View view(MainActivity a, int id) {
        return a.findViewById(id);
    }

    private static int drawableId(MainActivity a, int id) {
        return shadowOf(((ImageView) view(a, id)).getDrawable()).getCreatedFromResId();
    }

    /** The host's part: the GL thread gets its surface (Robolectric never gives it one). */
    private static CameraRenderer surface(MainActivity a) {
        CameraRenderer renderer = ReflectionHelpers.getField(view(a, R.id.live_camera_view), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        return renderer;
    }

    private static void tap(View v) {
        assertTrue(v.isEnabled() && v.performClick());
    }

    /** J24: the renderer's texture becomes the back camera's preview; its frames are drawn. */
    @Test
    public void cameraPreviewGoesThroughTheRenderer() throws Exception {
        MainActivity a = launch();
        CameraRenderer renderer = surface(a);
        final SurfaceTexture st = ReflectionHelpers.getField(renderer, "mSurfaceTexture");
        assertNotNull(st);
        // The camera listens for frames on exactly this texture.
        AppHarness.waitFor("camera on the texture", new AppHarness.Condition() {
            public boolean holds() {
                return ReflectionHelpers.getField(st, "mOnFrameAvailableHandler") != null;
            }
        });
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        renderer.onDrawFrame(null);
    }

    /** J16 and J17: the toggle opens the other camera; the flash button lights the torch. */
    @Test
    public void cameraToggleAndFlash() throws Exception {
        final MainActivity a = launch();
        surface(a);
        final View toggle = view(a, R.id.live_camera_toggle);
        for (final int id : new int[] {1, 0}) {
            AppHarness.waitFor("toggle enabled", new AppHarness.Condition() {
                public boolean holds() {
                    return toggle.isEnabled();
                }
            });
            tap(toggle);
            AppHarness.waitFor("camera " + id, new AppHarness.Condition() {
                public boolean holds() {
                    return ShadowCamera.getLastOpenedCameraId() == id && toggle.isEnabled();
                }
            });
        }
        tap(view(a, R.id.live_toggle_flash));
        AppHarness.waitFor("torch", new AppHarness.Condition() {
            public boolean holds() {
                return Camera.Parameters.FLASH_MODE_ON.equals(Camera.open(0).getParameters().getFlashMode());
            }
        });
    }

    /** J16: with no front camera to open, the error dialog. */
    @Test
    public void cameraToggleFailureShowsTheDialog() throws Exception {
        MainActivity a = launch();
        surface(a);
        // OldCamera reads the device's cameras once per process; this device lacks the front one.
        Map<BackFragment.CameraType, Integer> cameras = ReflectionHelpers.getStaticField(OldCamera.class, "mCameraMatcher");
        Integer front = cameras.remove(BackFragment.CameraType.CT_FRONT);
        try {
            tap(view(a, R.id.live_camera_toggle));
            AppHarness.waitFor("error dialog", new AppHarness.Condition() {
                public boolean holds() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            });
        } finally {
            cameras.put(BackFragment.CameraType.CT_FRONT, front);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Failed to connect to camera service, Please restart the application", shadowOf(dialog).getMessage());
    }

    /** J18: the overlay toggle fades the status panel out and in; the icon is "bad" while disconnected. */
    @Test
    public void overlayToggleFadesTheStatusPanel() throws Exception {
        MainActivity a = launch();
        View panel = view(a, R.id.status_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.drawable.info_hidden_bad, drawableId(a, R.id.live_toggle_overlay));
        tap(view(a, R.id.live_toggle_overlay));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        tap(view(a, R.id.live_toggle_overlay));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /** J20: Wi-Fi coming up shows both link icons; a tap shows the per-link panels. */
    @Test
    public void networkIconsAndBondingPanels() throws Exception {
        final MainActivity a = launch();
        assertEquals(View.VISIBLE, view(a, R.id.live_status_cellular_icon).getVisibility());
        assertEquals(View.GONE, view(a, R.id.live_status_wifi_icon).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"home\"");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        AppHarness.waitFor("wifi icon", new AppHarness.Condition() {
            public boolean holds() {
                return view(a, R.id.live_status_wifi_icon).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, view(a, R.id.live_status_cellular_icon).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.live_bonding_plus).getVisibility());

        tap(view(a, R.id.live_status_wifi_icon));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(a, R.id.live_bonding_wifi_layout).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.live_bonding_cell_layout).getVisibility());
        assertEquals("0 kbps", ((TextView) view(a, R.id.live_wifi_bitrate_text)).getText().toString());
        assertEquals("0 kbps", ((TextView) view(a, R.id.live_cell_bitrate_text)).getText().toString());
    }

    /** J26: an uncaught exception mails the report, then the app exits. */
    @Test
    public void crashSendsTheReportAndExits() throws Exception {
        MainActivity a = launch();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        thread.start();
        thread.join();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
        assertEquals(1, ExitTrap.exits);
    }
}
