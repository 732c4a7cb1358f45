/*
 * Runs a MediaCodec H.264 encoder fed through an input Surface on its own Looper thread, and every
 * codec and EGL step runs as a message handled by EncoderHandler. onInitialize starts the thread,
 * waits on mRunFence until the handler exists, then posts the start message. handleStartRecording
 * configures the codec, makes EGL current on its input surface and gives the listener the shared
 * PTS queue. Each camera frame is posted from onFrame; handleFrame drains pending output, draws
 * the texture and swaps it in. drainEncoder sends the parameter sets and pairs each encoded buffer
 * with the next queued PTS. terminate posts end and quit, then waits for run() to finish.
 */
package zixi.com.zixionaircore.onair.encoding;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import zixi.com.zixionaircore.onair.renderers.EglStuff;
import zixi.com.zixionaircore.onair.renderers.EncoderRenderer;
import zixi.com.zixionaircore.onair.zixi.ZixiClock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NewAvcEncoder extends IAvcEncoder implements Runnable {

    private static final String TAG = NewAvcEncoder.class.getSimpleName().toString();
    private int crap = 0;
    private boolean mReady = false;
    private MediaCodec.BufferInfo				mBufferInfo;
    private EncoderHandler 						mHandler;
    private EncoderRenderer 					mRenderer;
    private MediaCodec							mEncoder;
    private EglStuff							mEglStuff;
    /**
     * Monitor guarding mReady and the handler hand-off between the calling thread and the encoder
     * thread.
     */
    private Object 								mRunFence = new Object();
    /**
     * Set on the encoder thread once the codec has started; until then, texture, frame and bitrate
     * messages are not posted.
     */
    private boolean								mRunning = false;
    /**
     * True once a frame has been rendered, so ending signals end-of-stream and drains only when
     * the codec has seen input.
     */
    private boolean 							mHadFrame ;
    private int 								mTexId;
    private boolean 							mEncoderInit;
    private long 								mFrameInterval100ns;
    /**
     * PTS of the previously delivered frame, passed as lastPts; reset to 0 at each start.
     */
    private long								mLastPts;
    private Surface 							mInputSurface;

    /**
     * Forwards the id to the encoder thread, where later renders draw it; dropped before the codec
     * is running.
     */
    public void setTextureId(int textureId) {
        if (mHandler != null)
            mHandler.haveTexId(textureId);
    }


    private final ZixiClock mClock;
    /**
     * Reads the timestamp and transform of the latched image on the calling thread and posts both
     * to the encoder thread.
     */
    public void onFrame(SurfaceTexture st) {

        if (mHandler != null) {
            long timestamp = st.getTimestamp();
            st.getTransformMatrix(mTextureMatrix);
            mHandler.haveFrameReady(timestamp, mTextureMatrix);
        }
    }

    private float[] 							mTextureMatrix = new float[16];

    /**
     * Creates the handler on this thread's Looper and wakes onInitialize through mRunFence. It
     * then processes messages until MSG_QUIT stops the loop, and finally clears its state and
     * wakes terminate().
     */
    @Override
    public void run() {

        Looper.prepare();
        synchronized (mRunFence) {
            mHandler = new EncoderHandler(this);
            mEncoderInit = false;
            mReady = true;
            mRunFence.notify();
        }

        Log.e(TAG, "Thread starting");
        mHadFrame = false;
        Looper.loop();

        Log.e(TAG, "Thread terminating");
        synchronized (mRunFence) {
            mRunning = false;
            mReady = false;
            mHandler = null;
            mRunFence.notify();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleBitrateChanged(int bitrate) {
        if (mEncoder != null) {
            Bundle bundlo = new Bundle();
            bundlo.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate * getBitrateFactor());
            mEncoder.setParameters(bundlo);

            Log.e(TAG, "Setting bitrate to " + bitrate);
            onBitrateChanged(bitrate);
        }
    }

    private void handleTextureId(int texId) {
        mTexId = texId;
    }

    /**
     * Runs on the encoder thread in response to the start message posted by onInitialize.
     */
    private void handleStartRecording() {



        Log.e(TAG, "handleStartRecording");

        mFrameInterval100ns = mParameters.mTime100nsForFrame;

        MediaFormat mf = MediaFormat.createVideoFormat(IAvcEncoder.MIME_TYPE, mParameters.width, mParameters.height);
        mf.setInteger(MediaFormat.KEY_FRAME_RATE, mParameters.fps);
        mf.setInteger(MediaFormat.KEY_COLOR_FORMAT,mParameters.encoderColorFormat);
        mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // Replaces the color format set two lines above, so the codec takes its input from a
        // Surface rather than byte buffers.
        mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mf.setInteger(MediaFormat.KEY_BIT_RATE, mParameters.bitRate * getBitrateFactor());

        MediaCodecInfo info = getCodecInfo();

        try {
            mEncoder = MediaCodec.createByCodecName(info.getName());

        } catch (Exception e) {

        }
        mLastPts = 0L;



        mEncoder.configure(mf,
                null /* surface */,
                null /* crypto */,
                MediaCodec.CONFIGURE_FLAG_ENCODE);


        // MediaCodec requires the input surface to be created after configure and before start.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();



        mEglStuff = new EglStuff();
        // Binds EGL to the codec's input surface with the supplied context. makeCurrent must
        // happen on this thread before handleFrame makes any GL call.
        mEglStuff.init(mParameters.mGlContext, mInputSurface);

        mEglStuff.makeCurrent();

        mRenderer = new EncoderRenderer();
        mBufferInfo = new MediaCodec.BufferInfo();
        if (mEventsHandler != null && mEventsHandler.get() != null)
            mEventsHandler.get().onHavePtsQueue(mPtsQueue, (int) mParameters.mTime100nsForFrame * 9 / 1000);

        mRunning = true;
        mEncoderInit = true;
    }

    public NewAvcEncoder(IAvcEncoderEvents eventsHandler, AvcEncoderParameters parameters, ZixiClock clock) {
        super(eventsHandler, parameters);
        this.mClock = clock;
    }

    @Override
    public void offerEncoder(byte[] input, int width, int height, long PTS) {

    }//onFrameAvailable
    private ConcurrentLinkedQueue<Long>         mPtsQueue = new ConcurrentLinkedQueue<Long>();
    private long 								mLastGenerated;
    private Integer getTimestamp() {
        long ts = mClock.get();
        if (ts != -1) {
            // We need to find the interval that this is in.
            ts = (ts * 1000) / 9L;
            // Add half an interval to round to the nearest one.
            ts += mFrameInterval100ns / 2;
            // Now find the "first" stamp of this interval.
            ts = ts / mFrameInterval100ns;
            ts = ((ts * mFrameInterval100ns) * 9) / 1000;
            ts /= 9;

            if (ts <= mLastGenerated)
                ts = mLastGenerated + ((mFrameInterval100ns * 9) / 1000);

            mLastGenerated = ts;
        }
        Log.e(TAG, "shoving " + ts);
        return new Integer((int)ts);
    }

    /**
     * Runs on the encoder thread for each posted frame. A -1 at the head of the PTS queue is
     * consumed and the frame is not drawn. Otherwise, pending output is drained first, then the
     * texture is drawn into the codec surface, and the camera timestamp is passed to EglStuff
     * before the swap.
     */
    private void handleFrame(long ts, float[] matrix) {


        if (mEncoder == null || mRenderer == null)
            return;

        if (mPtsQueue.peek() != null && mPtsQueue.peek() == -1){
            mPtsQueue.poll();
            Log.e(TAG, "Skip frame -> PTS -1");

        }else{

            drainEncoder(false);

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            mRenderer.render(mTexId, matrix);
            mEglStuff.setTs(ts);
            mEglStuff.swap();
            mHadFrame = true;
        }
    }


    /**
     * Releases the codec and EGL after the final drain. Clearing the queue discards PTS values
     * that no encoded buffer consumed.
     */
    private void handleEndRecording() {

        Log.e(TAG, "handleEndRecodring");

        if (mHadFrame) {
            drainEncoder(true);
        }

        mEncoderInit = false;
        mPtsQueue.clear();
        mEncoder.release();
        mEncoder = null;
        mEglStuff.terminate();
        mEglStuff = null;
    }

    /**
     * Does nothing before start. It polls output with a 1 microsecond timeout and returns as soon
     * as no output is ready or the end-of-stream buffer appears; with eos, the end of input is
     * signalled first.
     */
    private void drainEncoder(boolean eos) {

        if (mEncoderInit) {
            int status = MediaCodec.INFO_TRY_AGAIN_LATER;
            if (eos)
                mEncoder.signalEndOfInputStream();

            ByteBuffer[] buffers = mEncoder.getOutputBuffers();

            while (true) {
                status = mEncoder.dequeueOutputBuffer(mBufferInfo, 1);

                switch (status) {
                    case (MediaCodec.INFO_TRY_AGAIN_LATER): {
                        return;
                    }

                    // The output buffer array was replaced, so later indices refer to the new
                    // array.
                    case (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED): {
                        buffers = mEncoder.getOutputBuffers();
                        break;
                    }

                    // The new output format carries the parameter sets: csd-0 holds the SPS and
                    // csd-1 the PPS. Each is copied whole, by capacity, and handed to the
                    // listener.
                    case (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED): {
                        MediaFormat mf = mEncoder.getOutputFormat();
                        ByteBuffer bb = mf.getByteBuffer("csd-0");
                        byte[] sps = new byte[bb.capacity()];
                        bb.get(sps);
                        bb = mf.getByteBuffer("csd-1");
                        byte[] pps = new byte[bb.capacity()];
                        bb.get(pps);
                        mEventsHandler.get().onSpsPpsReady(sps, pps);
                        break;
                    }

                    default: {
                        if (status >= 0) {
                            ByteBuffer outData = buffers[status];
                            // Codec-config buffers are treated as empty so they are not delivered
                            // as video frames, since the parameter sets already arrive through the
                            // format change.
                            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                mBufferInfo.size = 0;
                            }

                            if (mBufferInfo.size != 0) {
                                byte[] newData = new byte[mBufferInfo.size];
                                outData.get(newData);

                                // Each non-empty encoded buffer consumes the next PTS in FIFO
                                // order. With an empty queue the data is not delivered, and
                                // mLastPts keeps its previous value.
                                Long val = mPtsQueue.poll();
                                if (val != null) {
                                    long currPts = val;

                                    mEventsHandler.get().onVideoFrame(newData, newData.length, (int)currPts, (int)mLastPts );
                                    mLastPts = currPts;
                                }
                            }
                            // The buffer goes back to the codec whether or not it was delivered.
                            mEncoder.releaseOutputBuffer(status, false);

                            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                return;
                            }

                        }
                    }
                }
            }
        }
    }


    @Override
    public void terminate() {
        mHandler.endRecording();
        mHandler.quit();

        synchronized (mRunFence) {
            try {
                // Returns once run() has cleared mReady on exit (it may already have).
                while (mReady)
                    mRunFence.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected boolean onInitialize() {
        Log.e(TAG, "onInitialize");
        Thread encodeThread = new Thread(this, "AVCEncoderThread");
        encodeThread.start();

        synchronized (mRunFence) {
            while (!mReady) {
                try {
                    mRunFence.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        mHandler.startRecording(mParameters.mGlContext);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onSetEncoderBitrate(int bitrate) {
        Log.e(TAG, "onSetEncoderBitrate " + bitrate);

        if (mHandler != null)
            mHandler.setBitrate(bitrate);

        Log.e(TAG, "onSetEncoderBitrate - done");
    }

    /**
     * Handles messages on the encoder thread's Looper. Its public methods may be called from other
     * threads and only enqueue messages, so all codec and GL work stays on one thread.
     */
    private class EncoderHandler extends Handler {
        private final String TAG = EncoderHandler.class.getSimpleName().toString();

        private static final int MSG_START_RECORDING = 0;
        private static final int MSG_END_RECORDING = 1;
        private static final int MSG_TEXTURE_ID = 2;
        private static final int MSG_FRAME = 3;
        private static final int MSG_QUIT = 4;
        private static final int MSG_BITRATE_CHANGED = 5;
        /**
         * Weak, so a queued message cannot keep the encoder alive; MSG_QUIT clears it.
         */
        final WeakReference<NewAvcEncoder> mEncoder;

        public EncoderHandler(NewAvcEncoder encoder) {
            mEncoder = new WeakReference<NewAvcEncoder>(encoder);
        }

        public void startRecording(EGLContext glContext) {
            sendMessage(obtainMessage(MSG_START_RECORDING, glContext));
        }

        public void endRecording() {
            sendMessage(obtainMessage(MSG_END_RECORDING));
        }

        public void haveTexId(int id) {
            if (mRunning)
                sendMessage(obtainMessage(MSG_TEXTURE_ID, id));
        }

        public void haveFrameReady(long ts, float[] texMatrix) {
            // The 64-bit timestamp is split across arg1 (high) and arg2 (low)
            if (mRunning)
                sendMessage(obtainMessage(MSG_FRAME, (int) (ts >> 32), (int) ts, texMatrix));
        }

        public void quit() {
            sendMessage(obtainMessage(MSG_QUIT));
        }

        public void setBitrate(int bitrate) {
            if (mRunning)
                sendMessage(obtainMessage(MSG_BITRATE_CHANGED, bitrate));
        }

        @Override
        public void handleMessage(Message msg) {

            NewAvcEncoder encoder = mEncoder.get();

            if (encoder == null)
                Log.e(TAG, "Lost encoder!!!");
            else {
                switch (msg.what) {
                    case MSG_START_RECORDING:
                        encoder.handleStartRecording();
                        break;
                    case MSG_END_RECORDING:
                        encoder.handleEndRecording();
                        break;
                    case MSG_TEXTURE_ID:
                        encoder.handleTextureId((Integer) msg.obj);
                        break;
                    case MSG_FRAME:
                        // Rebuilds the timestamp, and masking arg2 stops its sign bit from filling
                        // the high word. For example, 0x180000000 arrives as arg1 1 and arg2
                        // 0x80000000 and is restored exactly.
                        long ts = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xFFFFFFFFL);
                        encoder.handleFrame(ts, (float[]) msg.obj);
                        break;
                    case MSG_QUIT:
                        // After the clear, later messages log a lost encoder instead of running,
                        // and quitting ends Looper.loop() in run().
                        mEncoder.clear();
                        Looper.myLooper().quit();
                        break;
                    case MSG_BITRATE_CHANGED:
                        encoder.handleBitrateChanged((Integer) msg.obj);
                }
            }

        }
    }
}
