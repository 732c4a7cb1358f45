/*
 * Encodes video by drawing two textures (Y and UV) with OpenGL onto a MediaCodec input surface on
 * a private Looper thread, then draining the compressed output to an events handler. onInitialize
 * starts the thread and waits on mRunFence until run() has created mHandler, then posts
 * start-recording. After that, the public calls (onFrame, updateTextures, endRecording and bitrate
 * changes) only post messages, so all codec and EGL work runs on that one thread in the order the
 * messages were posted. Each output frame is paired with a timestamp polled from mPtsQueue, which
 * run() hands to the events handler, and the codec-config buffers are reported when the output
 * format changes. terminate posts end-recording and quit, then waits until run() has left its
 * loop.
 */
package zixi.com.zixionaircore.onair.encoding;

import android.annotation.TargetApi;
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
import zixi.com.zixionaircore.onair.renderers.YuvEncoderRenderer;
import zixi.com.zixionaircore.onair.zixi.ZixiClock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NewAvcYuvEncoder extends IAvcEncoder implements Runnable
{
    /**
     * Invoked on the encoder thread after each frame has been drawn and swapped to the codec
     * surface.
     */
    public interface IOnFrameRenderDone
    {
        void onFrameRenderDone();
    }

    private static final String TAG = NewAvcYuvEncoder.class.getSimpleName().toString();
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private long mLastGenerated;
    private EglStuff mEglStuff;
    private int posn = 1;
    private Surface mInputSurface;
    private YuvEncoderRenderer mRenderer;
    /**
     * Created by run() on the encoder thread and set back to null when its loop exits. The methods
     * that post to it, except onSetEncoderBitrate, use it without checking, so they rely on
     * onInitialize having returned.
     */
    private EncoderHandler mHandler;
    private int mYTexId;
    private int mUvTexId;
    /**
     * Handshake flag guarded by mRunFence. It is true from handler creation until the Looper
     * exits, and both onInitialize and terminate wait on it.
     */
    private boolean mReady;
    private Object mRunFence;
    /**
     * Set only after the codec, EGL and renderer exist, and cleared on end or thread exit. Other
     * threads read it to decide whether to post frames at all.
     */
    private boolean mRunning;
    private final ZixiClock mClock;
    /**
     * Timestamp of the previously emitted frame, sent with each new frame. It is 0 for the first
     * frame of a session.
     */
    private long mLastPts;
    /**
     * Holds one timestamp per expected output frame, consumed in order by drainEncoder. A head
     * value of -1 makes handleFrame skip drawing a frame.
     */
    private ConcurrentLinkedQueue<Long> mPtsQueue;
    /**
     * True once any frame has been swapped since start. The end-of-stream drain runs only when
     * this is true.
     */
    private boolean mHadFrame;
    private IOnFrameRenderDone mOnFrameRenderDone;
    private long mFrameInterval100ns;

    /**
     * Only stores its collaborators. The thread, handler and codec are created later by
     * onInitialize.
     */
    public NewAvcYuvEncoder(final IAvcEncoderEvents eventsHandler, final AvcEncoderParameters parameters, final ZixiClock clock, final IOnFrameRenderDone onFrameRenderDone)
    {
        super(eventsHandler, parameters);
        mClock = clock;
        mReady = false;
        mRunFence = new Object();
        mRunning = false;
        mPtsQueue = new ConcurrentLinkedQueue<>();
        mHadFrame = false;
        mOnFrameRenderDone = onFrameRenderDone;
    }

    /**
     * Posts end-of-recording and then quit. It blocks until run() has cleared mReady after its
     * Looper has exited (it may already have).
     */
    @Override
    public void terminate()
    {
        mHandler.endRecording();
        mHandler.quit();

        synchronized (mRunFence)
        {
            try
            {
                while (mReady)
                    mRunFence.wait();
            } catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Byte-array input is ignored. This encoder takes frames only through updateTextures and
     * onFrame.
     */
    @Override
    public void offerEncoder(byte[] input, int width, int height, long PTS)
    {
    }

    /**
     * Codec setup runs later on the encoder thread, so mRunning can still be false when this
     * returns, and an early onFrame then returns false.
     */
    @Override
    protected boolean onInitialize()
    {
        Log.e(TAG, "onInitialize");

        new Thread(this).start();
        synchronized (mRunFence)
        {
            while (!mReady)
            {
                try
                {
                    mRunFence.wait();
                } catch (InterruptedException e)
                {
                }
            }
        }

        mHandler.startRecording(mParameters.mGlContext);
        return true;
    }

    /**
     * Does nothing. Recording is started by onInitialize.
     */
    public void startRecording()
    {

    }

    /**
     * Returns true once the frame is queued for the encoder thread, not once it is encoded. When
     * not running, the frame is dropped and false is returned.
     */
    public boolean onFrame(final long ts)
    {
        boolean ret = false;

        if (mRunning)
        {
            mHandler.haveFrameReady(ts, null);
            ret = true;
        }

        return ret;
    }

    /**
     * The encoder thread draws with whichever ids it received last. Messages run in post order, so
     * ids posted before an onFrame apply to that frame.
     */
    public boolean updateTextures(final int yId, final int uvId)
    {
        boolean ret = false;

        if (mRunning)
        {
            mHandler.haveTexId(yId, uvId);
            ret = true;
        }

        return ret;
    }

    /**
     * Same messages as terminate, but it returns without waiting for the thread to finish.
     */
    public void endRecording()
    {
        mHandler.endRecording();
        mHandler.quit();
    }

    /**
     * On API 19 and above, it scales the value by getBitrateFactor() before setting it on the
     * running codec. For example, a factor of 1000 and a request of 2000 set 2000000. The unscaled
     * value goes to onBitrateChanged, and nothing happens when no codec exists.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleSetEncoderBitrate(final int bitrate)
    {
        Log.e(TAG, "handleSetEncoderBitrate -> " + bitrate);
        if (mEncoder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            final Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, getBitrateFactor() * bitrate);
            mEncoder.setParameters(params);
            onBitrateChanged(bitrate);
        }
        Log.e(TAG, "handleSetEncoderBitrate -> done");
    }

    private void handleTextureId(final int yid, final int uvid)
    {
        mYTexId = yid;
        mUvTexId = uvid;
    }

    /**
     * Runs on the encoder thread. It drains with end-of-stream only when a frame was actually
     * submitted, then releases the codec and the EGL state, so it must run before the quit
     * message.
     */
    private void handleEndRecording()
    {
        Log.e(TAG, "handleEndRecodring " + (mRunning ? "Running" : "Stopped"));
        if (mRunning)
        {
            mRunning = false;
            if (mHadFrame)
            {
                drainEncoder(true);
            }
        }

        // Timestamps still queued can no longer be matched to output once the codec is released.
        mPtsQueue.clear();

        mEncoder.release();
        mEncoder = null;
        mEglStuff.terminate();
        mEglStuff = null;
    }

    private void handleStartRecording()
    {
        Log.e(TAG, "handleStartRecording");

        mHadFrame = false;

        mFrameInterval100ns = mParameters.mTime100nsForFrame;

        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mParameters.width, mParameters.height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mParameters.fps);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mParameters.encoderColorFormat);
        // The interval is in seconds, so the codec emits a key frame about every two seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // Replaces the color format set just above, which is the value a surface-input encoder
        // takes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        format.setInteger(MediaFormat.KEY_BIT_RATE, mParameters.bitRate);

        MediaCodecInfo info = getCodecInfo();
        try
        {
            mEncoder = MediaCodec.createByCodecName(info.getName());
        } catch (final Exception x)
        {
        }

        mLastPts = 0;

        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // MediaCodec allows this only after configure and before start.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        mEglStuff = new EglStuff();
        mEglStuff.init(mParameters.mGlContext, mInputSurface);
        // Makes the GL calls in handleFrame draw into the codec's input surface on this thread.
        mEglStuff.makeCurrent();

        mRenderer = new YuvEncoderRenderer();

        mBufferInfo = new MediaCodec.BufferInfo();

        // Set last, so frames are posted only once everything they need exists.
        mRunning = true;
    }

    /**
     * With eos set, it first signals end of input. It then fetches output with a 1 µs timeout
     * until none is ready (TRY_AGAIN_LATER) or a buffer carries the end-of-stream flag.
     */
    private void drainEncoder(final boolean eos)
    {
        if (eos)
        {
            mEncoder.signalEndOfInputStream();
        }

        // Legacy buffer array, indexed by the returned position and refetched when the codec
        // reports that it changed.
        ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();

        //
        // Now -> fetch from the encoder
        //

        while (true)
        {
            final int epos = mEncoder.dequeueOutputBuffer(mBufferInfo, 1);
            if (epos == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                break;
            } else if (epos == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                outputBuffers = mEncoder.getOutputBuffers();
            } else if (epos == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                final MediaFormat mf = mEncoder.getOutputFormat();
                ByteBuffer bb;

                // The two codec-specific-data buffers are copied whole and passed to
                // onSpsPpsReady.
                bb = mf.getByteBuffer("csd-0");
                final byte[] sps = new byte[bb.capacity()];
                bb.get(sps);
                bb = mf.getByteBuffer("csd-1");
                final byte[] pps = new byte[bb.capacity()];
                bb.get(pps);

                mEventsHandler.get().onSpsPpsReady(sps, pps);
            } else if (epos >= 0)
            {
                final ByteBuffer outData = outputBuffers[epos];
                // A codec-config buffer's size is zeroed, so it is released without being sent as
                // a frame.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                {
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0)
                {
                    final byte[] newData = new byte[mBufferInfo.size];

                    outData.get(newData);

                    // Each sent frame consumes one timestamp. For example, with a queue of [3000,
                    // 6000] the first frame is sent as (3000, previous 0) and the second as (6000,
                    // 3000). With an empty queue, the frame's data is not sent.
                    final Long val = mPtsQueue.poll();

                    if (val != null)
                    {
                        final long currPts = val.longValue();
                        // Both timestamps are narrowed to int here.
                        mEventsHandler.get().onVideoFrame(newData, newData.length, (int) currPts, (int) mLastPts);
                        mLastPts = currPts;
                    }
                }
                // Released in every case so the codec can reuse the buffer.
                mEncoder.releaseOutputBuffer(epos, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    break;
                }
            }
        }
    }

    /**
     * If the queue head is -1, that entry is consumed and the frame is neither drawn nor reported.
     * Otherwise pending output is drained first, then the textures are drawn, stamped with ts and
     * swapped into the codec surface. The pose argument is not read.
     */
    private void handleFrame(long ts, float pose[])
    {
        // Then match with the PTS queue
        if (mEncoder != null && mRenderer != null)
        {
            if (mPtsQueue.peek() != null && mPtsQueue.peek().longValue() == -1)
            {
                mPtsQueue.poll();
            } else
            {
                drainEncoder(false);

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                mRenderer.render(mYTexId, mUvTexId);
                // The timestamp is attached before the swap that hands the drawn frame to the
                // codec.
                mEglStuff.setTs(ts);
                mEglStuff.swap();
                mHadFrame = true;

                if (mOnFrameRenderDone != null)
                {
                    mOnFrameRenderDone.onFrameRenderDone();
                }
            }
        }
    }

    /**
     * Looper.prepare must come before the Handler is constructed, because a Handler binds to the
     * current thread's Looper.
     */
    @Override
    public void run()
    {
        Looper.prepare();

        synchronized (mRunFence)
        {
            mHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes onInitialize, which is waiting for mReady.
            mRunFence.notify();
        }

        Log.e(TAG, "Thread starting");

        if (mEventsHandler != null && mEventsHandler.get() != null)
        {
            // Converts the per-frame time from 100 ns units to 90 kHz ticks, which is ×9/1000 with
            // integer division. For example, 333333 gives 2999.
            mEventsHandler.get().onHavePtsQueue(mPtsQueue, (int) mParameters.mTime100nsForFrame * 9 / 1000);
        }

        Looper.loop();

        Log.e(TAG, "Thread terminating");

        // Reached after MSG_QUIT stops the loop. Clearing mReady and notifying releases terminate.
        synchronized (mRunFence)
        {
            mRunning = false;
            mReady = false;
            mHandler = null;
            mRunFence.notify();
        }
    }

    /**
     * Only posts the change to the encoder thread. It is dropped when no thread is running.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onSetEncoderBitrate(final int val)
    {
        if (mHandler != null)
        {
            mHandler.setEncoderBitrate(val);
        }
    }

    /**
     * Runs each request on the encoder thread. It reads the outer mRunning directly and holds the
     * encoder only weakly.
     */
    private class EncoderHandler extends Handler
    {
        private final String TAG = EncoderHandler.class.getSimpleName().toString();
        private static final int MSG_START_RECORDING = 0;
        private static final int MSG_END_RECORDING = 1;
        private static final int MSG_TEXTURE_ID = 2;
        private static final int MSG_FRAME = 3;
        private static final int MSG_QUIT = 4;
        private static final int MSG_SET_ENCODER_BITRATE = 5;

        /**
         * Cleared on quit, so any message handled after that logs "Lost encoder!!!" instead of
         * acting.
         */
        final WeakReference<NewAvcYuvEncoder> mEncoder;

        public EncoderHandler(final NewAvcYuvEncoder encoder)
        {
            mEncoder = new WeakReference<>(encoder);
        }

        public void startRecording(final EGLContext context)
        {
            sendMessage(obtainMessage(MSG_START_RECORDING, context));
        }

        public void endRecording()
        {
            sendMessage(obtainMessage(MSG_END_RECORDING));
        }

        public void haveTexId(final int yid, final int uvid)
        {
            if (mRunning)
            {
                sendMessage(obtainMessage(MSG_TEXTURE_ID, yid, uvid));
            }
        }

        public void haveFrameReady(final long ts, final float pose[])
        {
            if (mRunning)
            {
                // The 64-bit timestamp is split across arg1 (high 32 bits) and arg2 (low 32 bits),
                // so no object is needed for it.
                sendMessage(obtainMessage(MSG_FRAME, (int) (ts >> 32), (int) ts, pose));
            }
        }

        public void quit()
        {
            sendMessage(obtainMessage(MSG_QUIT));
        }

        public void setEncoderBitrate(final int value)
        {
            sendMessage(obtainMessage(MSG_SET_ENCODER_BITRATE, value));
        }

        @Override
        public void handleMessage(final Message msg)
        {
            final NewAvcYuvEncoder encoder = mEncoder.get();

            if (encoder == null)
            {
                Log.e(TAG, "Lost encoder!!!");
            } else
            {
                switch (msg.what)
                {
                    case MSG_START_RECORDING:
                        encoder.handleStartRecording();
                        break;
                    case MSG_END_RECORDING:
                        encoder.handleEndRecording();
                        break;

                    case MSG_TEXTURE_ID:
                        encoder.handleTextureId(msg.arg1, msg.arg2);
                        break;

                    case MSG_FRAME:
                        // Checked again because frames posted before an end-recording may be
                        // handled after it.
                        if (mRunning)
                        {
                            // The low half is masked so a negative arg2 cannot sign-extend over
                            // the high bits. For example, arg1 = 1 and arg2 = 0x80000000 rebuild
                            // 0x180000000.
                            final long ts = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                            encoder.handleFrame(ts, (float[]) msg.obj);
                        }
                        break;

                    case MSG_QUIT:
                        mEncoder.clear();
                        // Stopping the Looper lets run() continue past Looper.loop(), and any
                        // messages still queued are discarded.
                        Looper.myLooper().quit();
                        break;
                    case MSG_SET_ENCODER_BITRATE:
                        // msg.obj holds the Integer that setEncoderBitrate boxed.
                        encoder.handleSetEncoderBitrate((Integer) msg.obj);
                }
            }
        }
    }
}
