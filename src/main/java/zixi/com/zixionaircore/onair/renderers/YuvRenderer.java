/*
 * Receives raw YUV frames, double-buffers them in two byte-array slots, and uploads a slot into a
 * YuvProgram, which draws with the base class's aspect matrix and can pass its textures to an
 * encoder. onFrame copies the Y plane and the interleaved chroma into the write slot. onNeedNewTex
 * uploads the other slot and flips mBufferZero; it runs from onDrawFrameImpl when there is no
 * encoder or the encoder refused the textures, and from onUsbRenderDone. Both paths share
 * mBufferZero, mWritten, mNeedRefresh and mHaveSomething to decide when a copy is complete and an
 * upload may run. A resolution change raises mRegenerateTextures, and frames are dropped until
 * generateTextures reallocates the textures and arrays.
 */
package zixi.com.zixionaircore.onair.renderers;

import android.opengl.Matrix;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import zixi.com.zixionaircore.onair.Resolution;
import zixi.com.zixionaircore.onair.SystemConfiguration;
import zixi.com.zixionaircore.onair.encoding.NewAvcYuvEncoder;

public class YuvRenderer extends GlProgram{

    private static final String TAG = YuvRenderer.class.getSimpleName().toString();
    private static final String VERTEX_SHADER_CODE =
              "uniform mat4 mvp;"
            + "uniform mat4 y_texMat;\n"
            + "uniform mat4 uv_texMat;\n"
            + "attribute vec4 position;"

            + "attribute vec2 inputTextureCoordinate;"
            + "varying vec2 y_textureCoordinate;"
            + "varying vec2 uv_textureCoordinate;"
            + "void main()"
            + "{"
            + "gl_Position = mvp* position;"
            + "vec4 texConv = y_texMat * vec4(inputTextureCoordinate.x, 1.0 - inputTextureCoordinate.y,0,1);\n"
            + "y_textureCoordinate.x = texConv.x; y_textureCoordinate.y = texConv.y;"
            + "texConv = uv_texMat * vec4(inputTextureCoordinate.x, 1.0 - inputTextureCoordinate.y,0,1);\n"
            + "uv_textureCoordinate.x = texConv.x; uv_textureCoordinate.y = texConv.y;"
            + "}";
    private static final String FRAGMENT_SHADER_CODE =
              "precision mediump float;"
            + "varying vec2 y_textureCoordinate;                            \n"
            + "varying vec2 uv_textureCoordinate;                            \n"
            + "uniform sampler2D s_texture_y;               \n"
            + "uniform sampler2D s_texture_uv;               \n"
            + "void main() {"
            + "float y = texture2D(s_texture_y, y_textureCoordinate).r;\n"
            + "float u = texture2D(s_texture_uv, uv_textureCoordinate).r -0.5 ;\n"
            + "float v = texture2D(s_texture_uv, uv_textureCoordinate).a -0.5;\n"
            + "y = 1.1643 * (y-0.0625);\n"
            + "float r = y + 1.793*v;\n"
            + "float g = y-0.213* u - 0.533*v;\n"
            + "float b = y + 2.112 * u;\n"
            + "if (r < 0.0 ) {r = 0.0;}\n else if (r > 1.0) {r = 1.0;}\n"
            + "if (g < 0.0 ) {g = 0.0;}\n else if (g > 1.0) {g = 1.0;}\n"
            + "if (b < 0.0 ) {b = 0.0;}\n else if (b > 1.0) {b = 1.0;}\n"
            + "gl_FragColor = vec4(r,g,b,1.0);\n"
            + "}";

    private final boolean IS_SGS5_OR_NOTE3 = false;
    /**
     * A weak reference does not keep the handler alive, and get() returns null once the handler
     * has been collected.
     */
    private WeakReference<IYuvRendererEvents> mEventsHandler;

    public interface IYuvRendererEvents {
        void requestRender();
        void requestRegenTexture();
    }

    private NewAvcYuvEncoder mEncoder;
    private Resolution mFrameResolution;
    /**
     * Written by setFrameResolution and generateTextures and read by onFrame, so the flag is
     * volatile.
     */
    private volatile boolean mRegenerateTextures;

    // handles
    private int mProgram;
    private int mMvpLocation;
    private int mYTexMatLocation;
    private int mUVTexMatLocation;

    private int mTextureHandle;
    private int mPositionHandle;
    private YuvProgram mYuvProgram;
    private long mBlat = 0;
    private boolean fuck = false;
    /**
     * Set once a frame has been copied or uploaded; until then onDrawFrameImpl draws nothing.
     */
    private volatile boolean mHaveSomething = false;
    /**
     * Set by onNeedNewTex and by a resolution change, and cleared only by onFrame, so each copied
     * frame allows at most one upload.
     */
    private boolean mNeedRefresh = false;

    /**
     * Two slots each, selected by mBufferZero; they are allocated only in generateTextures.
     */
    private byte[][] mLastBufferY = null;
    private byte[][] mLastBufferUV = null;

    private int[] mTextures; // 0 is Y 1 is UV
    private boolean mTexturesGenerated;

    private float[] mYTexMatrix;
    private float[] mUVTexMatrix;

    /**
     * The three offsets are extra bytes per Y row, extra bytes per chroma row, and a gap between
     * the planes, all used by the older-Android copy path in onFrame. They start at zero, and only
     * the resolution table in setFrameResolution changes them.
     */
    private int mYInnerOffset;
    private int mUVInnerOffset;
    private int mChromaBlockOffset;

    /**
     * As the code reads it, true makes onFrame write slot 1 and onNeedNewTex read slot 0, and
     * false does the reverse.
     */
    private AtomicBoolean mBufferZero;  // true means render 1 and write 0
    /**
     * Set by onFrame after a complete copy and cleared by each upload.
     */
    private AtomicBoolean mWritten;     // if written flag is set then we are ok to switch

    public YuvRenderer(IYuvRendererEvents eventsHandler) {
        mEventsHandler = new WeakReference<IYuvRendererEvents>(eventsHandler);
        mTexturesGenerated = false;
        mTextures = new int[2];
        mYTexMatrix = new float[16];
        mUVTexMatrix = new float[16];
        Matrix.setIdentityM(mYTexMatrix, 0);
        Matrix.setIdentityM(mUVTexMatrix, 0);

        mYInnerOffset = 0;
        mUVInnerOffset = 0;
        mChromaBlockOffset = 0;
        mBufferZero = new AtomicBoolean(true);
        mWritten = new AtomicBoolean(false);
    }

    public void setFrameResolution(Resolution res) {
        // Raised before the size changes, so onFrame never copies a new size into old arrays.
        mRegenerateTextures = true;
        mFrameResolution = res;

        // In every listed resolution the chroma row padding is half the luma row padding. Any size
        // not listed keeps all three offsets at zero.
        if (IS_SGS5_OR_NOTE3) {
            // HACK FOR SGS5!
            int width = mFrameResolution.width;
            int height = mFrameResolution.height;
            mYInnerOffset = 0;
            mUVInnerOffset = 0;
            mChromaBlockOffset = 0;
            if (height == 360) {
              // 640x360
              mChromaBlockOffset = 15360;
            } else if (width == 720 && height == 480) {
              // 720x480
              mYInnerOffset = 48;
              mUVInnerOffset = 24;
            } else if (width == 720 && height == 576) {
              // 720x576
              mYInnerOffset = 48;
              mUVInnerOffset = 24;
            } else if (width == 800 && height == 600) {
              // 800x600
              mYInnerOffset = 96;
              mChromaBlockOffset = 7168;
              mUVInnerOffset = 48;
            } else if (width == 856 && height == 480) {
              // 856x480
              mYInnerOffset = 40;
              mUVInnerOffset = 20;
            }

            else if (width == 960 && height == 540) {
              // 960x540
              mYInnerOffset = 64;
              mChromaBlockOffset = 15360;
              mUVInnerOffset = 32;
            } else if (height == 720) {
              if ((width == 960)) {
                // 960x720
                mChromaBlockOffset = 20480;
              } else {
                // 1280x720
                mChromaBlockOffset = 20480;
              }
            }

            else if (width == 1368 && height == 768) {
              // 1368x768
              mYInnerOffset = 40;
              mUVInnerOffset = 20;
            } else if (width == 1440 && height == 900) {
              // 1440x900
              mYInnerOffset = 96;
              mChromaBlockOffset = 46080;
              mUVInnerOffset = 48;
            } else if (width == 1600 && height == 1200) {
              // 1600x1200
              mYInnerOffset = 64;
              mChromaBlockOffset = 41600;
              mUVInnerOffset = 32;
            } else if (width == 1680 && height == 1050) {
              // 1680x1050
              mYInnerOffset = 112;
              mChromaBlockOffset = 26880;
              mUVInnerOffset = 56;
            } else if (height == 1080) {
              // 1920x1080
              mChromaBlockOffset = 15360;
            }

            else if (height == 1200) {
              // 1920x1200
              mChromaBlockOffset = 30720;
            } else {
              mChromaBlockOffset = 0;
            }
        }

        Matrix.setIdentityM(mYTexMatrix, 0);
        Matrix.setIdentityM(mUVTexMatrix, 0);
        // Scales x by the padded width over the width: width 800 with mYInnerOffset 96 gives
        // 896/800 = 1.12, and zero offsets give 1. The chroma matrix also halves y.
        Matrix.scaleM(mYTexMatrix, 0, (float)(mFrameResolution.width + mYInnerOffset) / mFrameResolution.width, 1.0f, 1.0f);
        Matrix.scaleM(mUVTexMatrix, 0, (float)(mFrameResolution.width + mUVInnerOffset) / mFrameResolution.width, 0.5f, 1.0f);
        // Holds back onNeedNewTex until onFrame has copied a frame at the new size.
        mNeedRefresh = true;
        mEventsHandler.get().requestRender();
    }

    @Override
    protected void initGlImpl() {
        // Textures are sized here when the resolution is already known, but the byte arrays are
        // not, so onFrame keeps dropping frames until generateTextures runs.
        mYuvProgram = new YuvProgram();
        if (mFrameResolution != null)
        {
            mYuvProgram.generateTextures(mFrameResolution.width, mFrameResolution.height);
        }
    }

    public void onFrame(byte[] frame) {
        mReady = true;
        // Frames are dropped while the arrays wait for generateTextures to size them.
        if (mLastBufferUV != null && mLastBufferY != null && !mRegenerateTextures) {

            if (mLastBufferY[1] == null || mLastBufferUV[1] == null) {
                return;
            }

            int writeIdx = (mBufferZero.get() ? (IS_SGS5_OR_NOTE3 ? 1 : 1) : 0);
            if (!SystemConfiguration.isNewAndroidVersion()) { // HOTFIX FOR SGS5!
                // This path reads rows of width + inner offset bytes and skips mChromaBlockOffset
                // bytes before the chroma. With all offsets at zero it copies the same ranges as
                // the branch below.
                System.arraycopy(frame, 0, mLastBufferY[writeIdx], 0, mFrameResolution.height * (mFrameResolution.width + mYInnerOffset));
                System.arraycopy(frame, mFrameResolution.height * (mFrameResolution.width + mYInnerOffset) + mChromaBlockOffset, mLastBufferUV[writeIdx], 0, (mFrameResolution.height / 2) * (mFrameResolution.width + mUVInnerOffset));

            } else {
                // The frame must hold a height*width Y plane followed by (height/2)*width bytes of
                // interleaved chroma. For 1280x720 that is 921600 bytes from offset 0, then 460800
                // from offset 921600, 1382400 in all; a shorter frame makes arraycopy throw
                // IndexOutOfBoundsException.
                System.arraycopy(frame, 0, mLastBufferY[writeIdx], 0, mFrameResolution.height * mFrameResolution.width);
                System.arraycopy(frame, mFrameResolution.height * mFrameResolution.width, mLastBufferUV[writeIdx], 0, (mFrameResolution.height / 2) * mFrameResolution.width);
            }

            mHaveSomething = true;
            mNeedRefresh = false;

            // Re-reads mBufferZero. If an upload flipped it during the copy, the slot just filled
            // is now the read slot, and the copy is not marked as written.
            if ((mBufferZero.get() ? (IS_SGS5_OR_NOTE3 ? 1 : 1) : 0) == writeIdx) {
                mWritten.set(true);
            }

            if (mEventsHandler != null && mEventsHandler.get() != null) {
                mEventsHandler.get().requestRender();
            }
        }
    }

    @Override
    protected void onSurfaceChangedImpl(int w, int h) {
        generateTextures();
    }

    /**
     * Needs both a resolution and the program built in initGlImpl; otherwise it only logs, and
     * mRegenerateTextures stays set. Each UV slot holds height*width bytes, twice the
     * (height/2)*width that onFrame copies. The flag is cleared last, so onFrame resumes only once
     * both arrays exist.
     */
    private void generateTextures() {
        if (mFrameResolution != null && mYuvProgram != null)
        {
            mYuvProgram.generateTextures(mFrameResolution.width, mFrameResolution.height);
            mLastBufferY = new byte[2][];
            mLastBufferUV = new byte[2][];
            for (int i = 0; i < 2; ++i) {
                Log.e(TAG, "Generating set of buffers #" + (i+1));
                mLastBufferY[i] = new byte[mFrameResolution.height * mFrameResolution.width];
                mLastBufferUV[i] = new byte[mFrameResolution.height * mFrameResolution.width];
            }
            mTexturesGenerated = true;
            mRegenerateTextures = false;
        } else {
            Log.e(TAG, "no frame resolution!");
        }

        Log.e(TAG, "Tex gen done");
    }

    @Override
    protected void onDrawFrameImpl() {
        boolean encoderFail = false;

        if (mFrameResolution != null)
        {
            if (mHaveSomething) {
                mYuvProgram.render(mAspectRatioMat);

                if (mEncoder != null) {
                    if (mEncoder.updateTextures(mYuvProgram.getYTexture(), mYuvProgram.getUvTexture())) {
                        // the encoder takes the frame; it asks for the next one itself
                        mEncoder.onFrame(System.nanoTime());

                    } else {
                        encoderFail = true;
                    }
                }
            }

            if (mEncoder == null || encoderFail) {
                onNeedNewTex();
            }
        }
    }

    /**
     * Trace starting with mBufferZero true: onFrame copies frame A into slot 1 and sets mWritten.
     * This call uploads slot 0, flips the flag to false and clears mWritten. The next frame, B,
     * goes into slot 0, and the following call uploads slot 1, which holds frame A.
     */
    private void onNeedNewTex() {
        if (mWritten.get() && !mNeedRefresh && mLastBufferY != null) {
            // do not refresh when nothing has been written yet

            int readIdx = (mBufferZero.get() ? (IS_SGS5_OR_NOTE3 ? 0 : 0) : 1);
            ByteBuffer bb = ByteBuffer.wrap(mLastBufferY[readIdx]);
            mYuvProgram.setTextureData(bb, 0, mFrameResolution.width, mFrameResolution.height);

            bb = ByteBuffer.wrap(mLastBufferUV[readIdx]);
            mYuvProgram.setTextureData(bb, 1, mFrameResolution.width, mFrameResolution.height);

            mHaveSomething = true;

            // This will do: 1>0, 0>1
            mBufferZero.set(!mBufferZero.get());

            // mWritten should always be false from here till the callback!
            mWritten.set(false);
        }

        // Set even when nothing was uploaded, so only a new copy in onFrame can allow the next
        // upload.
        mNeedRefresh = true;
    }

    @Override
    protected void onCameraResolutionChangedImpl(int width, int height) {

        Log.e(TAG, "onCameraResolutionChangedImpl");
        // From here onFrame drops frames until the handler's regeneration request leads to
        // regenerateTextures.
        setFrameResolution(new Resolution(width, height));

        // Request texture regeneration from a separate thread, off the GL thread.
        new Thread(new Runnable() {
            public void run() {
                mEventsHandler.get().requestRegenTexture();
            }
        }).start();
    }

    /**
     * Makes GL calls through YuvProgram, so the caller needs the GL context current. It replaces
     * both textures and both pairs of byte arrays.
     */
    public void regenerateTextures() {
        generateTextures();
    }

    public void setEncoder(NewAvcYuvEncoder encoder) {
        mEncoder = encoder;
    }

    /**
     * This is the same upload step that onDrawFrameImpl skips when an encoder accepted the
     * textures.
     */
    public void onUsbRenderDone() {
        onNeedNewTex();
    }
}
