package zixi.com.zixionaircore.onair.recorders;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues raw frames from the camera or USB source and hands them in order to the encoder on its
 * own thread, so the source never blocks. Each buffer goes back through onDoneWithRawFrame.
 */
public class VideoSniffer {
    private static final String TAG = VideoSniffer.class.getSimpleName();

    public interface IVideoSnifferEvents {
        void onRawFrameReady(byte[] data, int width, int height, long timestamp);
        void onDoneWithRawFrame(byte[] data);
        long onGetNewVideoPts();
    }

    private static class RawFrame {
        final byte[] data;
        final long pts;

        RawFrame(byte[] data, long pts) {
            this.data = data;
            this.pts = pts;
        }
    }

    private final IVideoSnifferEvents mHandler;
    private final int mWidth;
    private final int mHeight;
    private final LinkedBlockingQueue<RawFrame> mQueue = new LinkedBlockingQueue<RawFrame>();
    private Thread mThread;
    private volatile boolean mRunning;

    /**
     * frameRate is not used for pacing: callers pass fps x 1000 or a 100 ns interval, and the
     * source's buffer count and the blocking encoder already limit the rate.
     */
    public VideoSniffer(IVideoSnifferEvents handler, int height, int width, long frameRate) {
        mHandler = handler;
        mHeight = height;
        mWidth = width;
    }

    public void start() {
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    RawFrame frame;
                    try {
                        frame = mQueue.poll(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (frame == null)
                        continue;
                    try {
                        mHandler.onRawFrameReady(frame.data, mWidth, mHeight, frame.pts);
                    } finally {
                        mHandler.onDoneWithRawFrame(frame.data);
                    }
                }
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Any thread; never blocks. A frame offered while not running goes straight back.
     */
    public void onNewFrame(byte[] frame) {
        synchronized (mQueue) {
            if (mRunning) {
                mQueue.add(new RawFrame(frame, mHandler.onGetNewVideoPts()));
                return;
            }
        }
        mHandler.onDoneWithRawFrame(frame);
    }

    /**
     * Stops the worker, then gives back every buffer still queued.
     */
    public void end() {
        synchronized (mQueue) {
            mRunning = false;
        }
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        RawFrame frame;
        while ((frame = mQueue.poll()) != null)
            mHandler.onDoneWithRawFrame(frame.data);
    }
}
