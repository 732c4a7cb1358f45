package zixi.com.zixionaircore.onair.renderers;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * EGL window surface on an encoder's input surface, with an ES 2.0 context shared with the
 * preview's context so its textures can be drawn here. Used only on the encoder thread.
 */
@TargetApi(18)
public class EglStuff {

    // EGLExt.EGL_RECORDABLE_ANDROID exists only from API 26.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    public void init(EGLContext sharedContext, Surface surface) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);

        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], sharedContext, contextAttribs, 0);
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    /** Binds the context and surface to this thread and sizes the viewport to the surface. */
    public void makeCurrent() {
        EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
        int[] size = new int[2];
        EGL14.eglQuerySurface(mDisplay, mSurface, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(mDisplay, mSurface, EGL14.EGL_HEIGHT, size, 1);
        GLES20.glViewport(0, 0, size[0], size[1]);
    }

    /** Presentation time in nanoseconds for the next swap. */
    public void setTs(long nanos) {
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, nanos);
    }

    /** Submits the drawn frame to the encoder. */
    public void swap() {
        EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    /** The display is shared with the preview, so it is not terminated. Errors are only returned. */
    public void terminate() {
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglReleaseThread();
        mSurface = EGL14.EGL_NO_SURFACE;
        mContext = EGL14.EGL_NO_CONTEXT;
    }
}
