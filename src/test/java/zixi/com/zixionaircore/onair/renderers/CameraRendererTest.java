/*
 * Calls the GL renderers directly with null GL arguments. The first test lets CameraRenderer
 * report its texture through onHaveTexture. It then attaches a SurfaceTexture and an encoder
 * subclass that records calls, and checks what one onDrawFrame passes on. The second test feeds
 * YuvRenderer a 1280x720 frame after the resolution change but before regenerateTextures; it has
 * no assertions and passes only if no call throws.
 */
package zixi.com.zixionaircore.onair.renderers;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zixi.com.zixionaircore.onair.encoding.IAvcEncoder;
import zixi.com.zixionaircore.onair.encoding.NewAvcEncoder;
import zixi.com.zixionaircore.onair.interfaces.ICameraRendererEvents;
import zixi.com.zixionaircore.onair.zixi.ZixiClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest {

    /** Takes LiveFragment's place: keeps the reported texture. */
    private static class Events implements ICameraRendererEvents {
        /**
         * -1 marks that no texture has been reported yet.
         */
        int texture = -1;
        public void onRequestRefresh() { }
        public void requestRegenTextures() { }
        public void onHaveTexture(int id) { texture = id; }
    }

    private final IAvcEncoder.AvcEncoderParameters mParams =
            new IAvcEncoder.AvcEncoderParameters(640, 480, 30, 1000000, 12, 333333, null);
    private final List<Object> mCalls = new ArrayList<>();

    /** GL thread: a camera frame hands the preview's texture and the SurfaceTexture to the encoder. */
    @Test
    public void cameraFrameGoesToEncoder() {
        Events events = new Events();
        CameraRenderer renderer = new CameraRenderer(events);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        // Surface creation and sizing must have reported a texture id.
        assertNotEquals(-1, events.texture);

        SurfaceTexture st = new SurfaceTexture(events.texture);
        renderer.setSurfaceTexture(st);
        renderer.setEncoder(new NewAvcEncoder(null, mParams, new ZixiClock()) {
            @Override public void setTextureId(int id) { mCalls.add(id); super.setTextureId(id); }
            @Override public void onFrame(SurfaceTexture s) { mCalls.add(s); super.onFrame(s); }
        });
        renderer.onDrawFrame(null);

        // Order matters: setTextureId with the preview texture comes before onFrame with the
        // SurfaceTexture.
        assertEquals(Arrays.<Object>asList(events.texture, st), mCalls);
    }

    /** USB mode: the webcam's first frame at a larger size, before the arrays are regrown, is dropped. */
    @Test
    public void aLargerUsbFrameBeforeTheArraysGrowIsDropped() {
        YuvRenderer yuv = new YuvRenderer(new YuvRenderer.IYuvRendererEvents() {
            public void requestRender() { }
            public void requestRegenTexture() { }
        });
        yuv.initGl();
        yuv.onCameraResolutionChanged(640, 480);
        yuv.regenerateTextures();
        // 640 * 480 * 3 / 2 = 460800 bytes, a full luma plane plus half as much again for chroma.
        yuv.onFrame(new byte[640 * 480 * 3 / 2]);
        yuv.onCameraResolutionChanged(1280, 720);
        // This frame is larger than the arrays sized for 640x480 because regenerateTextures has
        // not run yet.
        yuv.onFrame(new byte[1280 * 720 * 3 / 2]);
        yuv.regenerateTextures();
        // After regenerateTextures, a frame of the new size is passed in again.
        yuv.onFrame(new byte[1280 * 720 * 3 / 2]);
    }
}
