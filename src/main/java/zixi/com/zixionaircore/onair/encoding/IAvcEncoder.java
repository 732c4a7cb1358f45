/*
 * Provides the shared core for H.264 encoders: a private copy of the encoder settings, the target
 * and current bitrate, a weakly held listener and a small pool of reusable frame buffers.
 * Subclasses supply onInitialize, onSetEncoderBitrate, offerEncoder and terminate. initialize()
 * calls onInitialize, seeds the current bitrate and may preallocate a frame buffer. Bitrate
 * requests pass through setEncoderBitrate, which lowers them before handing them to the subclass,
 * and the subclass reports the applied rate back through onBitrateChanged. The YUV layout
 * conversions draw their output from the pool and leave it owned by the caller.
 */
package zixi.com.zixionaircore.onair.encoding;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.EGLContext;
import android.util.Log;

import com.quasavo.zixi.zixisdkcore.ZixiSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import zixi.com.zixionaircore.onair.SystemConfiguration;

public abstract class IAvcEncoder {


    private static final String TAG = IAvcEncoder.class.getSimpleName().toString();
    protected static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding


    /**
     * Mutable holder of encoder settings. The two value constructors fill different subsets and
     * leave the rest at Java defaults (0, false, null). The GL-context constructor leaves the
     * color formats and camera maximums at 0, while the camera constructor leaves mGlContext null.
     */
    public static class AvcEncoderParameters {

        public boolean DEBUG;
        public int width;
        public int height;
        public int fps;
        public int bitRate;
        public int keyFrameInterval;
        public int androidColorFormat;
        public int maxCamWidth;
        public int maxCamHeight;
        public int encoderColorFormat;
        /**
         * Duration of one frame. NewAvcEncoder treats it as 100 ns units and converts it with
         * *9/1000, so 333333 (30 fps) becomes 2999.
         */
        public long mTime100nsForFrame;
        public EGLContext mGlContext;

        public AvcEncoderParameters(int width, int height, int fps,
                                    int bitRate, int keyFrameInterval, long timeFor100nsFrame,
                                    EGLContext context) {

            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitRate = bitRate;
            this.keyFrameInterval = keyFrameInterval;
            this.mTime100nsForFrame = timeFor100nsFrame;
            this.mGlContext = context;
        }

        /**
         * The parameters take maxCamHeight before maxCamWidth, the reverse of the field order.
         */
        public AvcEncoderParameters(int width, int height, int fps,
                                    int bitRate, int keyFrameInterval, int androidColorFormat,
                                    int maxCamHeight, int maxCamWidth, long time100nsPerFrame) {


            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitRate = bitRate;
            this.keyFrameInterval = keyFrameInterval;
            this.androidColorFormat = androidColorFormat;
            this.maxCamWidth = maxCamWidth;
            this.maxCamHeight = maxCamHeight;
            this.mTime100nsForFrame = time100nsPerFrame;
            this.encoderColorFormat = 0;
            this.DEBUG = false;

        }

        /**
         * Copies field by field; mGlContext is copied as a reference, so both objects share one
         * EGLContext.
         */
        public AvcEncoderParameters(AvcEncoderParameters rhs) {
            this.width = rhs.width;
            this.height = rhs.height;
            this.fps = rhs.fps;
            this.bitRate = rhs.bitRate;
            this.keyFrameInterval = rhs.keyFrameInterval;
            this.androidColorFormat = rhs.androidColorFormat;
            maxCamWidth = rhs.maxCamWidth;
            maxCamHeight = rhs.maxCamHeight;
            encoderColorFormat = rhs.encoderColorFormat;
            mTime100nsForFrame = rhs.mTime100nsForFrame;
            mGlContext = rhs.mGlContext;
            DEBUG = rhs.DEBUG;
        }
    }

    protected AvcEncoderParameters mParameters = null;
    /**
     * Pool of reusable frame buffers, filled only by initialize(), handed out by getTempBuffer and
     * returned by releaseTempBuffer.
     */
    protected ArrayList<byte[]> mFreeBuffers = null;
    /**
     * Bitrate last applied by the encoder through onBitrateChanged; initialize() seeds it with the
     * target.
     */
    protected int mCurrentBitrate = 0;
    boolean isFirst = true;
    /**
     * Weak, so the encoder does not keep the listener alive; once the listener is collected,
     * callbacks guarded by get() != null are skipped.
     */
    protected WeakReference<IAvcEncoderEvents> mEventsHandler;

    public IAvcEncoder(IAvcEncoderEvents eventsHandler, AvcEncoderParameters parameters) {
        // Copies the caller's parameters so later changes to that object do not reach the encoder.
        mParameters = new AvcEncoderParameters(parameters);
        mFreeBuffers = new ArrayList<>();
        mEventsHandler = new WeakReference<>(eventsHandler);

    }

    /**
     * Buckets current/target bitrate into quarters: below 25% gives 1, below 50% gives 2, below
     * 75% gives 3, otherwise 4. It returns 0 when there are no parameters or the target is 0.
     * Example: 600,000 of 1,000,000 is 0.6, giving 3.
     */
    public int getThridian() {
        int ret = 0;

        if (mParameters != null && mParameters.bitRate != 0) {
            float percent = (float) mCurrentBitrate / (float) mParameters.bitRate;

            if (percent < 0.25f)
                ret = 1;
            else if (percent < 0.5f)
                ret = 2;
            else if (percent < 0.75)
                ret = 3;
            else
                ret = 4;
        }


        return ret;
    }

    public int getCurrentBitrate() {
        return mCurrentBitrate;
    }

    /**
     * Gives the current bitrate as a truncated percentage of the target, e.g. 784,800 of 1,000,000
     * gives 78. It exceeds 100 when the current rate is above the target and is 0 with no target.
     */
    public int getThridianPrecent() {
        int ret = 0;

        if (mParameters != null && mParameters.bitRate != 0) {
            float percent = (float) mCurrentBitrate / (float) mParameters.bitRate;
            ret = (int) (percent * 100);

        }

        return ret;
    }

    /**
     * Each model check compares android.os.Build.MODEL with one fixed string, ignoring case, so
     * only an exact model match returns true.
     */
    public static boolean isAmitNexus5x() {
        return android.os.Build.MODEL.compareToIgnoreCase("Nexus 5X") == 0;
    }

    public static boolean isGilNote2() {
        return android.os.Build.MODEL.compareToIgnoreCase("GT-N7100") == 0;
    }

    public static boolean isIsraelS5() {
        return android.os.Build.MODEL.compareToIgnoreCase("SAMSUNG-SM-G900A") == 0;
    }

    public static boolean isKobyS4() {
        return android.os.Build.MODEL.compareToIgnoreCase("GT-I9295") == 0;
    }

    public static boolean isLgYuri() {
        return android.os.Build.MODEL.compareToIgnoreCase("LG-D620") == 0;
    }

    public static boolean isNexus5() {
        return android.os.Build.MODEL.compareToIgnoreCase("nexus 5") == 0;
    }

    public static boolean isNotGilNote3() {
        return android.os.Build.MODEL.compareToIgnoreCase("SM-N9005") == 0;
    }

    public static boolean isOnePlusTwo() {
        return android.os.Build.MODEL.compareToIgnoreCase("ONE A2001") == 0;
    }

    /**
     * Multiplier applied to every bitrate NewAvcEncoder hands to the codec; 1 leaves values
     * unchanged.
     */
    protected static int getBitrateFactor() {
        return 1;
    }

    public static boolean isNexus4() {
        return android.os.Build.MODEL.compareToIgnoreCase("nexus 4") == 0;
    }

    public abstract void offerEncoder(byte[] data, int width, int height, long time);

    /**
     * Does nothing unless SystemConfiguration allows bitrate changes at runtime.
     */
    public void setEncoderBitrate(int bitrate) {
        if (!SystemConfiguration.supportsEncoderBitrateChange())
            return;

        // Keeps 128,000 of headroom, then takes 90%: 1,000,000 becomes 872,000, then 784,800.
        // Inputs under 128,000 skip the subtraction, so 100,000 becomes 90,000. The int product
        // wraps once the reduced value exceeds about 238.6 million.
        int newBitrate = bitrate - (128 * 1000);

        if (newBitrate < 0) {
            newBitrate = bitrate;
        }

        newBitrate = (newBitrate * 9) / 10;

        onSetEncoderBitrate(newBitrate);
    }

    /**
     * onInitialize runs first; the current bitrate is then reset to the target whether or not it
     * succeeded.
     */
    public boolean initialize() {
        boolean ret = true;
        ret = onInitialize();
        mCurrentBitrate = mParameters.bitRate;

        if (!SystemConfiguration.isNewAndroidVersion() && ret == true) {
            int numOfBuffers = 1;

            // Sizes the buffer for a 4:2:0 frame at the largest camera size: full luma plus
            // quarter-size U and V, i.e. width*height*1.5. For 1920x1080 that is 3,110,400 bytes.
            int camBufferSize = mParameters.maxCamWidth * mParameters.maxCamHeight;
            camBufferSize = (int) (float) (camBufferSize * 1.5);

            boolean oom = false;
            byte[] newBuffer = null;
            for (int i = 0; i < numOfBuffers && !oom; i++) {

                try {
                    newBuffer = new byte[camBufferSize];
                } catch (OutOfMemoryError e) {
                    oom = true;
                }
                if (!oom)
                    mFreeBuffers.add(newBuffer);
            }
        }

        return ret;
    }


    /**
     * Reorders YV12 (Y, then V, then U planes) into I420 (Y, U, V) in a pooled buffer, which the
     * caller must return with releaseTempBuffer. Planes are read as tightly packed. For 640x480,
     * frameSize is 307,200 and each chroma plane is 76,800 bytes: V moves from offset 307,200 to
     * 384,000, and U from 384,000 to 307,200.
     */
    public byte[] YV12toYUV420Planar(byte[] input,
                                     int width,
                                     int height,
                                     int stride) {
        final int frameSize = width * height;
        final int qFrameSize = frameSize / 4;
        byte[] tempBuffer = getTempBuffer();

        System.arraycopy(input, 0, tempBuffer, 0, frameSize);// Y
        System.arraycopy(input, frameSize, tempBuffer, frameSize + qFrameSize,
                qFrameSize); // Cr (V)
        System.arraycopy(input, frameSize + qFrameSize, tempBuffer, frameSize,
                qFrameSize); // Cb (U)

        return tempBuffer;
    }

    /**
     * Hands out the oldest pooled buffer, and ownership passes to the caller. With an empty pool,
     * remove(0) throws IndexOutOfBoundsException.
     */
    protected byte[] getTempBuffer() {
        if (mFreeBuffers.size() == 0){
        }

        return mFreeBuffers.remove(0);
    }

    /**
     * Appends the buffer as it is; its size is not checked against any frame size.
     */
    protected void releaseTempBuffer(byte[] buffer) {
        mFreeBuffers.add(buffer);
    }

    /**
     * Performs the same plane swap as YV12toYUV420Planar, but into a new array the length of the
     * input. The chroma size evaluates left to right as ((width/2)*height)/2, which is 76,800 for
     * 640x480. The output's first chroma block takes the input's second block (U), and its second
     * block takes the input's first (V).
     */
    public byte[] swapYV12toI420(byte[] yv12bytes, int width, int height) {
        byte[] i420bytes = new byte[yv12bytes.length];
        for (int i = 0; i < width * height; i++)
            i420bytes[i] = yv12bytes[i];
        for (int i = width * height; i < width * height
                + (width / 2 * height / 2); i++)
            i420bytes[i] = yv12bytes[i + (width / 2 * height / 2)];
        for (int i = width * height + (width / 2 * height / 2); i < width
                * height + 2 * (width / 2 * height / 2); i++)
            i420bytes[i] = yv12bytes[i - (width / 2 * height / 2)];
        return i420bytes;
    }

    /**
     * Converts one sample triple to packed RGB. Each chroma value is centred by subtracting 128
     * and then weighted, and every channel is narrowed to a byte before packing.
     */
    private int NV21sampleToRGBsample(byte yval, byte uval, byte vval) {
        byte r = (byte) (yval + 1.370705 * (vval - 128));
        byte g = (byte) (yval - 0.698001 * (vval - 128) - 0.337633
                * (uval - 128));
        byte b = (byte) (yval + 1.732446 * (uval - 128));

        // Pack the channels as 0xRRGGBB
        return (r << 16) + (g << 8) + b;
    }

    /**
     * Subclasses call this once the codec takes a new rate. It records the rate and reports
     * (target, new) to the listener if the listener is still reachable.
     */
    protected void onBitrateChanged(final int newBitrate) {
        Log.e(TAG, "onBitrateChanged " + newBitrate);

        mCurrentBitrate = newBitrate;
        if (mEventsHandler != null && mEventsHandler.get() != null)
            mEventsHandler.get().onSetBitrate(mParameters.bitRate, newBitrate);

        Log.e(TAG, "onBitrateChanged - done");
    }

    /**
     * Turns NV21 (a Y plane, then interleaved V,U pairs) into the U,V-ordered semi-planar layout
     * in a pooled buffer. Luma is copied row by row. Each chroma row of width bytes holds width/2
     * pairs, and swapping the two bytes of each pair reorders them, e.g. [V0,U0,V1,U1] becomes
     * [U0,V0,U1,V1].
     */
    public byte[] NV21toYUV420SemiPlanar(byte[] input, int width, int height, int stride) {
        final int frameSize = width * height;
        final int qFrameSize = frameSize / 4;
        byte[] tempFrame = getTempBuffer();

        //Copy Y frame
        for (int j = 0; j < height; j++) {
            System.arraycopy(input, j * width, tempFrame, j * width, width);
        }

        //Swap the interleaved VU pairs into UV order
        int dstOffset = frameSize;
        for (int j = 0; j < height / 2; j++) {
            int src = frameSize + width * j;
            int dst = dstOffset + j * width;

            for (int i = 0; i < width; i += 2) {
                tempFrame[dst] = input[src + 1];
                tempFrame[dst + 1] = input[src];
                dst += 2;
                src += 2;
            }
        }

        return tempFrame;
    }//NV21toYUV420SemiPlanar

    /**
     * Splits interleaved NV21 chroma into separate planes. For chroma row j and pair i, the pair's
     * first byte goes to the second (V) plane at frameSize+qFrameSize+j*width/2+i, and its second
     * byte goes to the first (U) plane at frameSize+j*width/2+i. For 640x480 the two planes start
     * at 307,200 and 384,000.
     */
    public byte[] NV21toYUV420Planar(byte[] input, int width, int height, int stride) {
        final int frameSize = width * height;
        final int qFrameSize = frameSize / 4;
        byte[] tempBuffer = getTempBuffer();

        //copy Y
        for (int j = 0; j < height; j++) {
            int dst = j * width;
            // Luma rows are read at a pitch of width, the same pitch the chroma below is read at.
            int src = j * width;
            System.arraycopy(input, src, tempBuffer, dst, width);
        }

        int outputStart = frameSize;
        for (int j = 0; j < height / 2; j++) {
            int inputStart = frameSize + (width * j);

            for (int i = 0; i < width / 2; i++) {
                byte crvalue = input[inputStart + i * 2];
                byte cbvalue = input[inputStart + i * 2 + 1];
                tempBuffer[outputStart + j * width / 2 + qFrameSize + i] = crvalue;
                tempBuffer[outputStart + j * width / 2 + i] = cbvalue;
            }
        }

        return tempBuffer;
    }


    public byte[] YV12toYUV420PackedSemiPlanarSGS5(byte[] input, int width, int height, int stride, boolean QcomAlign) {
        byte[] out = getTempBuffer();
        // These wrappers fill a pooled buffer through native ZixiSdk conversions, and the caller
        // owns the result. This variant passes height before width, unlike the others.
        ZixiSdk.zixiYv12toYuv420spSGS5(height, width, input, out);
        return out;
    }

    public byte[] YV12toYUV420PackedSemiPlanar(byte[] input, int width, int height, int stride, boolean QcomAlign) {
        byte[] out = getTempBuffer();
        ZixiSdk.zixiYv12toYuv420sp(width, height, input, out);
        return out;
    }

    public byte[] YV12toYUV420PackedSemiPlanarSGS4Koby(byte[] input, int width, int height, int stride, boolean QcomAlign) {
        byte[] out = getTempBuffer();
        ZixiSdk.zixiYv12toYuv420spKobyS4(width, height, input, out);
        return out;
    }

    public byte[] YV12toYVU420PackedSemiPlanar(byte[] input, int width, int height, int stride, boolean QcomAlign) {
        // input is in YV12 format
        // output is in NV21 format.
        byte[] out = getTempBuffer();
        ZixiSdk.zixiYv12toYvu420sp(width, height, input, out);

        return out;
    }//YV12toyuv420PackedSemiPlanar

    /**
     * Returns the first encoder in MediaCodecList order whose supported types include video/avc,
     * or null if there is none. Later matches are ignored because codecInfo is set only while it
     * is still null.
     */
    protected MediaCodecInfo getCodecInfo() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            if (!info.isEncoder()) {
                continue;
            }

            boolean isRecognizedVideo = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(MIME_TYPE)) {
                    isRecognizedVideo = true;
                    break;
                }
            }

            if (!isRecognizedVideo) {
                continue;
            }

            if (codecInfo == null)
                codecInfo = info;

        }//for


        return codecInfo;
    }

    /**
     * Listener callbacks; NewAvcEncoder calls them from its encoder thread.
     */
    public interface IAvcEncoderEvents {
        /**
         * Hands over the shared queue that supplies one PTS per encoded frame; NewAvcEncoder
         * passes the interval after its *9/1000 conversion.
         */
        void onHavePtsQueue(ConcurrentLinkedQueue<Long> ptsQueue, long timePerFrameIn100ns);

        void onSetBitrate(int targetBitrate, int newBitrate);

        void onSpsPpsReady(byte[] sps, byte[] pps);
        /**
         * pts is the value taken from the PTS queue for this frame, and lastPts is the value
         * delivered before it (0 for the first frame).
         */
        void onVideoFrame(byte[] data, int len, int pts, int lastPts);
    }

    /**
     * Receives a rate already lowered by setEncoderBitrate; NewAvcEncoder applies it on its thread
     * and reports back through onBitrateChanged.
     */
    protected abstract void onSetEncoderBitrate(int bitrate);

    /**
     * Called first by initialize(), whose return value is this result.
     */
    protected abstract boolean onInitialize();
    public abstract void terminate();
}
