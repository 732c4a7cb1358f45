package zixi.com.youtubeonair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import zixi.com.stubs.StandIns;
import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.camera.OldCamera;
import zixi.com.zixionaircore.onair.fragments.BackFragment;
import zixi.com.zixionaircore.onair.fragments.YoutubeEventsSelectorFragment;
import zixi.com.zixionaircore.onair.renderers.CameraRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the live screen: camera, flash, overlay, network icons, preview, USB camera, crash report. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenJobsTest {
    private final List<ActivityController<MainActivity>> mLaunched = new ArrayList<>();
    private UsbDevice mWebcam;

    private MainActivity launch() throws Exception {
        AppHarness.prepare();
        AppHarness.saveSettings(0);
        return relaunch();
    }

    private MainActivity relaunch() {
        mLaunched.add(AppHarness.launch());
        return mLaunched.get(mLaunched.size() - 1).get();
    }

    @After
    public void close() throws InterruptedException {
        if (mWebcam != null) {
            shadowOf(usbManager()).removeUsbDevice(mWebcam);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mWebcam));
            AppHarness.idle();
        }
        for (ActivityController<MainActivity> c : mLaunched)
            AppHarness.close(c);
    }

    private static View view(MainActivity a, int id) {
        return a.findViewById(id);
    }

    private static int drawableId(MainActivity a, int id) {
        return shadowOf(((ImageView) view(a, id)).getDrawable()).getCreatedFromResId();
    }

    private static CameraRenderer surface(MainActivity a) throws Exception {
        return (CameraRenderer) AppHarness.showPreview(a);
    }

    /** The preview shown; the camera thread has put the back camera on the renderer's texture. */
    private static CameraRenderer cameraOn(MainActivity a) throws Exception {
        CameraRenderer renderer = surface(a);
        final SurfaceTexture st = field(renderer, "mSurfaceTexture");
        assertNotNull(st);
        // The camera listens for frames on exactly this texture (the GL side shows nothing here).
        AppHarness.waitFor("camera on the texture", () -> field(st, "mOnFrameAvailableHandler") != null);
        return renderer;
    }

    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    private static void tap(View v) {
        assertTrue(v.isEnabled() && v.performClick());
    }

    /** The renderer's texture becomes the back camera's preview; its frames are drawn. */
    @Test
    public void cameraPreviewGoesThroughTheRenderer() throws Exception {
        CameraRenderer renderer = cameraOn(launch());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        renderer.onDrawFrame(null);
    }

    /** The toggle opens the other camera and back; the flash button turns the light on and off. */
    @Test
    public void cameraToggleAndFlash() throws Exception {
        MainActivity a = launch();
        cameraOn(a);
        final View toggle = view(a, R.id.live_camera_toggle);
        for (final int id : new int[] {1, 0}) {
            AppHarness.waitFor("toggle enabled", () -> toggle.isEnabled());
            tap(toggle);
            AppHarness.waitFor("camera " + id, () -> ShadowCamera.getLastOpenedCameraId() == id && toggle.isEnabled());
        }
        // The default camera has no torch mode: "on" is the app's fallback.
        for (final String mode : new String[] {Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF}) {
            tap(view(a, R.id.live_toggle_flash));
            AppHarness.waitFor("flash " + mode, () -> mode.equals(Camera.open(0).getParameters().getFlashMode()));
        }
    }

    /** With no front camera to open, the error dialog. */
    @Test
    public void cameraToggleFailureShowsTheDialog() throws Exception {
        MainActivity a = launch();
        cameraOn(a);
        // OldCamera reads the device's cameras once per process; this device lacks the front one.
        Map<BackFragment.CameraType, Integer> cameras = ReflectionHelpers.getStaticField(OldCamera.class, "mCameraMatcher");
        Integer front = cameras.remove(BackFragment.CameraType.CT_FRONT);
        try {
            tap(view(a, R.id.live_camera_toggle));
            AppHarness.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            cameras.put(BackFragment.CameraType.CT_FRONT, front);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Failed to connect to camera service, Please restart the application", shadowOf(dialog).getMessage());
    }

    /** The overlay toggle fades the status panel out and in; the icon is "bad" while disconnected. */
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

    /** Wi-Fi coming up shows both link icons; a tap shows the per-link panels; the cell link dropping leaves Wi-Fi's. */
    @Test
    public void networkIconsAndBondingPanels() throws Exception {
        final MainActivity a = launch();
        assertEquals(View.VISIBLE, view(a, R.id.live_status_cellular_icon).getVisibility());
        assertEquals(View.GONE, view(a, R.id.live_status_wifi_icon).getVisibility());

        link(a, ConnectivityManager.TYPE_WIFI, "\"home\"", NetworkInfo.DetailedState.CONNECTED);
        AppHarness.waitFor("wifi icon", () -> view(a, R.id.live_status_wifi_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(a, R.id.live_status_cellular_icon).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.live_bonding_plus).getVisibility());

        tap(view(a, R.id.live_status_wifi_icon));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(a, R.id.live_bonding_wifi_layout).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.live_bonding_cell_layout).getVisibility());
        assertEquals("0 kbps", ((TextView) view(a, R.id.live_wifi_bitrate_text)).getText().toString());
        assertEquals("0 kbps", ((TextView) view(a, R.id.live_cell_bitrate_text)).getText().toString());

        // The cell link drops; the phone has no other mobile network types to ask about.
        link(a, ConnectivityManager.TYPE_MOBILE, "lte", NetworkInfo.DetailedState.DISCONNECTED);
        AppHarness.waitFor("cell icon gone", () -> view(a, R.id.live_status_cellular_icon).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(a, R.id.live_status_wifi_icon).getVisibility());
    }

    /** The named link of that type changes state, as the device reports and broadcasts it. */
    private static void link(MainActivity a, int type, String name, NetworkInfo.DetailedState state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, NetworkInfo.State.valueOf(state.name()));
        shadowOf(info).setExtraInfo(name);
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /** An uncaught exception mails the report, then the app exits. */
    @Test
    public void crashSendsTheReportAndExits() throws Exception {
        MainActivity a = launch();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
        assertEquals(1, ExitTrap.exits);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Saved settings of the USB camera source, that resolution (0 640x480, 1 1280x720) and the first bitrate chosen. */
    private static void usbSettings(int resolutionId) {
        AppHarness.prefs().edit().putBoolean("BX_EnableUsbPointTwoString", true)
                .putInt("BX_UsbResolutionIdPointTwoString", resolutionId).putInt("BX_UsbBitrateIdPointTwoString", 0)
                .putBoolean("BX_UsbUserSelectedResolutionIdPointTwoString", true).commit();
    }

    /** A UVC webcam (IAD device, video control and streaming interfaces) plugged in, permission given. */
    private void plugWebcam(String name) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new UsbInterface[] {
                new UsbInterface(0, 0, "control", 14, 1, 0),
                new UsbInterface(1, 0, "stream", 14, 2, 0)});
        mWebcam = new UsbDevice.Builder(name, 0x46d, 0x825, 239, 2, 1, "maker", "webcam", "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(mWebcam, true);
    }

    /**
     * In USB mode the flash is hidden; the webcam's resolutions reach the live
     * screen and settings, its frames the preview and, once broadcasting, the encoder.
     */
    @Test
    public void usbCameraPreviewsAndFeedsTheEncoder() throws Exception {
        AppHarness.prepare();
        AppHarness.addEncoders();
        AppHarness.saveSettings(0);
        usbSettings(0);
        plugWebcam("/dev/bus/usb/001/010");
        final MainActivity a = relaunch();
        assertEquals(View.GONE, view(a, R.id.live_toggle_flash).getVisibility());
        assertEquals(R.drawable.usb_camera_button, drawableId(a, R.id.live_camera_toggle));
        final TextView resolution = (TextView) view(a, R.id.live_status_stream_resolution);
        AppHarness.waitFor("webcam resolution", () -> "[640x480]".contentEquals(resolution.getText()));
        tap(view(a, R.id.live_settings_image));
        AppHarness.idle();
        assertEquals("640 x 480 @ 30.00 fps", AppHarness.settingValue((ListView) a.getFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.settings_list), "Resolution"));
        tap(a.getFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.settings_back));

        // The GL side shows nothing here: the preview renderer holding a frame shows it arrived.
        final CameraRenderer renderer = surface(a);
        AppHarness.waitFor("frame in the preview", () -> (Boolean) field(field(renderer, "mYuvRenderer"), "mHaveSomething"));

        // Broadcasting: signed in, a new event, back from sharing.
        AppHarness.signIn(a, "webcam@example.com");
        AppHarness.createEvent(a, "Webcam show");
        // Connected: the overlay icon turns "good"; the status text soon shows the quality instead.
        AppHarness.waitFor("connected", () -> drawableId(a, R.id.live_toggle_overlay) == R.drawable.info_hidden_good);
        // The encoder reports each frame it rendered back to the preview renderer.
        AppHarness.waitFor("frame encoded", () -> {
            boolean rendered = field(renderer, "mUsbRenderDone");
            renderer.onDrawFrame(null);
            return rendered;
        });
        assertEquals(0, ExitTrap.exits);
    }

    /**
     * The webcam at 1280x720 fills the Resolution row of settings opened with the
     * Protocol row (ten taps on Version); listed events are checked against the webcam, not the
     * built-in camera: 480p is refused, 720p is picked and broadcast.
     */
    @Test
    public void usbCameraChecksEventFormats() throws Exception {
        AppHarness.prepare();
        AppHarness.addEncoders();
        AppHarness.saveSettings(0);
        usbSettings(1);
        final MainActivity a = relaunch();
        tap(view(a, R.id.live_settings_image));
        AppHarness.idle();
        View settings = a.getFragmentManager().findFragmentByTag("settings").getView();
        ListView rows = (ListView) settings.findViewById(R.id.settings_list);
        for (int tap = 0; tap < 10 && AppHarness.settingsRow(rows, "Protocol") < 0; tap++)
            shadowOf(rows).performItemClick(AppHarness.settingsRow(rows, "Version"));
        plugWebcam("/dev/bus/usb/001/012");
        a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mWebcam));
        final TextView resolution = (TextView) view(a, R.id.live_status_stream_resolution);
        AppHarness.waitFor("webcam resolution", () -> "[1280x720]".contentEquals(resolution.getText()));
        assertEquals("External - USB", AppHarness.settingValue(rows, "Camera Source"));
        assertEquals("1280 x 720 @ 30.00 fps", AppHarness.settingValue(rows, "Resolution"));
        tap(settings.findViewById(R.id.settings_back));

        AppHarness.seedEvent("uvc@example.com", "Small show", "480p");
        AppHarness.seedEvent("uvc@example.com", "Big show", "720p");
        AppHarness.signIn(a, "uvc@example.com");
        final Set<String> streams = StandIns.ingest.streams();
        tap(view(a, R.id.live_toggle_connection));
        final ListView[] events = new ListView[1];
        AppHarness.waitFor("event list", () -> {
            Fragment f = a.getFragmentManager().findFragmentByTag("settings");
            events[0] = f instanceof YoutubeEventsSelectorFragment ? (ListView) f.getView().findViewById(R.id.youtube_events_list) : null;
            return events[0] != null && events[0].getCount() == 2;
        });
        shadowOf(events[0]).performItemClick(AppHarness.row(events[0], R.id.item_yt_event_name, "Small show"));
        assertEquals("480p is not supported by selected camera", ShadowToast.getTextOfLatestToast());
        shadowOf(events[0]).performItemClick(AppHarness.row(events[0], R.id.item_yt_event_name, "Big show"));
        ShadowActivity shadow = shadowOf(a);
        AppHarness.waitFor("share chooser", () -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHarness.waitFor("broadcasting", () -> StandIns.ingest.streams().stream().anyMatch(s -> !streams.contains(s) && StandIns.ingest.audioFrames(s) > 0));
    }

    /** The shutter with no webcam; a webcam another instance streams from. */
    @Test
    public void usbNotConnectedAndBusyDialogs() throws Exception {
        AppHarness.prepare();
        AppHarness.saveSettings(0);
        usbSettings(0);
        MainActivity first = relaunch();
        tap(view(first, R.id.live_toggle_connection));
        AppHarness.waitFor("not connected", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Usb Device not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        plugWebcam("/dev/bus/usb/001/011");
        first.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mWebcam));
        final TextView resolution = (TextView) view(first, R.id.live_status_stream_resolution);
        AppHarness.waitFor("first streams", () -> "[640x480]".contentEquals(resolution.getText()));
        final AlertDialog notConnected = ShadowAlertDialog.getLatestAlertDialog();
        relaunch();
        AppHarness.waitFor("busy", () -> ShadowAlertDialog.getLatestAlertDialog() != notConnected);
        assertEquals("Usb Device is busy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
