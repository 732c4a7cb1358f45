package zixi.com.youtubeonair;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.lang.reflect.Field;

import zixi.com.stubs.StandIns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does: stand-ins up, a back and a front camera, saved settings. */
public class AppHarness {

    public interface Condition {
        boolean holds();
    }

    /** Call first in every test that launches the app. */
    public static void prepare() throws IOException {
        StandIns.start();
        ExitTrap.install();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ZixiOnAirSharedPrefPointTwo", 0);
    }

    /** What a previous session saved: past the first run, the camera's second quality, protocol 0 Zixi / 1 RTMP. */
    public static void saveSettings(int protocol) {
        prefs().edit()
                .putString("BX_ZixiOnAirFirstPointTwo", "1")
                .putBoolean("BX_ZixiOnAirSecondPointTwo", true)
                .putInt("BX_QualityPointTwoString", 1)
                .putInt("BX_SelectedOutputProtocolPointTwo", protocol)
                .commit();
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where the app's threads post) until the condition holds, for 15 s at most. */
    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The GL thread's part, which the host has no surface for: the live view's surface is created. */
    public static GLSurfaceView.Renderer showPreview(MainActivity activity) throws Exception {
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        GLSurfaceView.Renderer preview = (GLSurfaceView.Renderer) renderer.get(activity.findViewById(zixi.com.zixionaircore.R.id.live_camera_view));
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 640, 360);
        return preview;
    }
}
