package zixi.com.zixionaircore.onair.renderers;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.encoding.NewAvcEncoder;
import zixi.com.zixionaircore.onair.encoding.NewAvcYuvEncoder;
import zixi.com.zixionaircore.onair.interfaces.ICameraRendererEvents;

/**
 * Renderer of the live preview. In camera mode it owns the external texture the camera's
 * SurfaceTexture feeds, draws it and hands each new frame to the encoder. Once switched to Yuv
 * (USB) it feeds and draws a YuvRenderer instead; there is no way back.
 */
public class CameraRenderer implements GLSurfaceView.Renderer, YuvRenderer.IYuvRendererEvents {

    public enum RendererType { Camera, Yuv }

    private final ICameraRendererEvents mEventsHandler;
    private final float[] mTexMatrix = new float[16];
    private int mTextureId = -1;
    private EncoderRenderer mPreview;
    private long mLastTimestamp;
    private int mViewWidth;
    private int mViewHeight;

    private volatile SurfaceTexture mSurfaceTexture;
    private volatile NewAvcEncoder mEncoder;
    private volatile NewAvcYuvEncoder mYuvEncoder;
    private volatile Resolution mResolution;
    private volatile YuvRenderer mYuvRenderer;
    /** The YuvRenderer still needs initGl/onSurfaceChanged on the GL thread. */
    private volatile boolean mYuvInitPending;
    /** onUsbRenderDone arrived off the GL thread; consumed by the next draw. */
    private volatile boolean mUsbRenderDone;

    public CameraRenderer(ICameraRendererEvents eventsHandler) {
        mEventsHandler = eventsHandler;
    }

    /** Runs for each new GL context: the texture is new, so any older SurfaceTexture is dropped. */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mTextureId = tex[0];
        mPreview = new EncoderRenderer();
        mSurfaceTexture = null;
        mLastTimestamp = Long.MIN_VALUE;

        YuvRenderer yuv = mYuvRenderer;
        if (yuv != null) {
            mYuvInitPending = false;
            yuv.initGl();
        }
        // The handler may call back into setSurfaceTexture/cameraResolutionChanged from here.
        mEventsHandler.onHaveTexture(mTextureId);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mViewWidth = width;
        mViewHeight = height;
        YuvRenderer yuv = mYuvRenderer;
        if (yuv != null)
            yuv.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        YuvRenderer yuv = mYuvRenderer;
        if (yuv != null) {
            GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
            if (mUsbRenderDone) {
                mUsbRenderDone = false;
                yuv.onUsbRenderDone();
            }
            if (mYuvInitPending) {
                mYuvInitPending = false;
                yuv.initGl();
                yuv.onSurfaceChanged(mViewWidth, mViewHeight);
            }
            yuv.onDrawFrame();
            return;
        }

        SurfaceTexture st = mSurfaceTexture;
        if (st == null)
            return;
        st.updateTexImage();
        st.getTransformMatrix(mTexMatrix);
        setFittedViewport();
        mPreview.render(mTextureId, mTexMatrix);

        // Only a newly latched image is encoded: each encoded frame consumes one queued PTS.
        long ts = st.getTimestamp();
        boolean fresh = ts != mLastTimestamp;
        mLastTimestamp = ts;
        NewAvcEncoder encoder = mEncoder;
        if (encoder != null && fresh) {
            encoder.setTextureId(mTextureId);
            encoder.onFrame(st);
        }
    }

    /** Centers the largest viewport with the camera's aspect inside the view. */
    private void setFittedViewport() {
        int w = mViewWidth;
        int h = mViewHeight;
        Resolution res = mResolution;
        if (res != null && res.width > 0 && res.height > 0) {
            if (w * res.height > h * res.width)
                w = h * res.width / res.height;
            else
                h = w * res.height / res.width;
        }
        GLES20.glViewport((mViewWidth - w) / 2, (mViewHeight - h) / 2, w, h);
    }

    /** Only the switch to Yuv has an effect; a second call keeps the existing YuvRenderer. */
    public synchronized void change(RendererType type) {
        if (type == RendererType.Yuv && mYuvRenderer == null) {
            YuvRenderer yuv = new YuvRenderer(this);
            yuv.setEncoder(mYuvEncoder);
            Resolution res = mResolution;
            if (res != null)
                yuv.onCameraResolutionChanged(res.width, res.height);
            mYuvInitPending = true;
            mYuvRenderer = yuv;
        }
        mEventsHandler.onRequestRefresh();
    }

    public void setSurfaceTexture(SurfaceTexture st) {
        mSurfaceTexture = st;
    }

    /** A null NewAvcEncoder means the encoder is lost: both kinds are cleared. */
    public void setEncoder(NewAvcEncoder encoder) {
        mEncoder = encoder;
        if (encoder == null)
            setEncoder((NewAvcYuvEncoder) null);
    }

    public void setEncoder(NewAvcYuvEncoder encoder) {
        mYuvEncoder = encoder;
        YuvRenderer yuv = mYuvRenderer;
        if (yuv != null)
            yuv.setEncoder(encoder);
    }

    public synchronized void cameraResolutionChanged(Resolution res) {
        mResolution = res;
        YuvRenderer yuv = mYuvRenderer;
        if (yuv != null)
            yuv.onCameraResolutionChanged(res.width, res.height);
    }

    public void onScreenOrientationChanged(int rotation) {
    }

    /** USB thread: the frame is copied before this returns. Dropped outside Yuv mode. */
    public void onUsbFrame(byte[] frame) {
        YuvRenderer yuv = mYuvRenderer;
        if (yuv != null)
            yuv.onFrame(frame);
    }

    /** Encoder thread: the upload it allows needs GL, so it waits for the next draw. */
    public void onUsbRenderDone() {
        mUsbRenderDone = true;
    }

    /** GL thread. */
    public void onRegenTextures() {
        YuvRenderer yuv = mYuvRenderer;
        if (yuv != null)
            yuv.regenerateTextures();
    }

    @Override
    public void requestRender() {
        mEventsHandler.onRequestRefresh();
    }

    @Override
    public void requestRegenTexture() {
        mEventsHandler.requestRegenTextures();
    }
}
