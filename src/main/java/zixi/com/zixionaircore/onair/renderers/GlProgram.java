package zixi.com.zixionaircore.onair.renderers;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

/**
 * Base of the GL drawers: shared quad geometry, shader helpers, and an mvp (mAspectRatioMat) that
 * fits the frame into the view keeping the frame's aspect. Each driver calls its xxxImpl hook.
 */
public abstract class GlProgram {

    private static final String TAG = GlProgram.class.getSimpleName();

    /** Full-screen quad as 4 (x,y) corners: bottom-left, bottom-right, top-left, top-right. */
    public static final float[] SQUARE_VERTICES = {
            -1.0f, -1.0f,
             1.0f, -1.0f,
            -1.0f,  1.0f,
             1.0f,  1.0f,
    };
    /** (s,t) of each corner, s = (x+1)/2 and t = (y+1)/2, so t = 0 is the bottom. */
    public static final float[] TEXTURE_VERTICES = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    /** The two triangles of the quad. */
    public static final short[] SQUARE_INDEX_DATA = {0, 1, 2, 2, 1, 3};

    /** Set once input has been received. */
    protected volatile boolean mReady;
    /** Column-major mvp; identity until both the view and the frame size are known. */
    protected volatile float[] mAspectRatioMat = identity();

    private int mViewWidth;
    private int mViewHeight;
    private int mFrameWidth;
    private int mFrameHeight;

    protected abstract void initGlImpl();

    protected abstract void onSurfaceChangedImpl(int w, int h);

    protected abstract void onDrawFrameImpl();

    protected abstract void onCameraResolutionChangedImpl(int width, int height);

    /** GL thread. */
    public void initGl() {
        initGlImpl();
    }

    /** GL thread. */
    public void onSurfaceChanged(int w, int h) {
        synchronized (this) {
            mViewWidth = w;
            mViewHeight = h;
            updateAspectRatio();
        }
        onSurfaceChangedImpl(w, h);
    }

    /** Any thread; issues no GL calls itself. */
    public void onCameraResolutionChanged(int w, int h) {
        synchronized (this) {
            mFrameWidth = w;
            mFrameHeight = h;
            updateAspectRatio();
        }
        onCameraResolutionChangedImpl(w, h);
    }

    /** GL thread. */
    public void onDrawFrame() {
        onDrawFrameImpl();
    }

    /** Shrinks x or y so the quad keeps the frame's aspect inside the view. */
    private void updateAspectRatio() {
        float[] mat = identity();
        if (mViewWidth > 0 && mViewHeight > 0 && mFrameWidth > 0 && mFrameHeight > 0) {
            float ratio = ((float) mFrameWidth / mFrameHeight) / ((float) mViewWidth / mViewHeight);
            if (ratio > 1.0f) {
                Matrix.scaleM(mat, 0, 1.0f, 1.0f / ratio, 1.0f);
            } else {
                Matrix.scaleM(mat, 0, ratio, 1.0f, 1.0f);
            }
        }
        mAspectRatioMat = mat;
    }

    private static float[] identity() {
        float[] mat = new float[16];
        Matrix.setIdentityM(mat, 0);
        return mat;
    }

    /** Returns the shader, or 0 after logging and deleting it when compilation fails. */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compileShader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Attaches both shaders and links; the caller owns (and may delete) the shaders. */
    public static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "linkProgram failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }
}
