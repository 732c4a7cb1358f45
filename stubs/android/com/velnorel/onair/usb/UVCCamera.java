/*
 * Stand-in for the native UVC webcam driver (a USB video class camera reached through the
 * device connection in a UsbControlBlock). It claims the device's video streaming interface,
 * reports two formats (640x480 and 1280x720, 30 fps) and, while capturing, generates NV12
 * frames with a moving pattern at the selected interval on its own thread.
 */
package com.velnorel.onair.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UVCCamera {
    private static final String TAG = UVCCamera.class.getSimpleName();
    private static final int SC_VIDEOSTREAMING = 2;
    private static final int POOL_SIZE = 4;
    /** Devices a camera is streaming from: one driver at a time, as with a real device. */
    private static final Set<String> sStreaming = Collections.synchronizedSet(new HashSet<String>());

    public interface IUVCCameraEvents {
        void onFrameReady(byte[] frame);
        void onDeviceBusy();
        long getClockTimestamp();
    }

    private volatile UsbControlBlock mCtrlBlock;
    private UsbInterface mStreamInterface;
    private final ArrayList<UVCCameraFormat> mFormats = new ArrayList<UVCCameraFormat>();
    private UVCCameraFormat mFormat;
    private long mInterval;
    private volatile IUVCCameraEvents mCallback;
    private volatile ConcurrentLinkedQueue<Long> mPtsQueue;
    private volatile long mPtsCorrection;
    private final LinkedBlockingQueue<byte[]> mFreeBuffers = new LinkedBlockingQueue<byte[]>();
    private volatile int mFrameSize;
    private volatile boolean mCapturing;
    private Thread mThread;
    private String mStreamingName;

    public UVCCamera() {
    }

    /**
     * Needs an open connection and a video streaming interface on the device.
     */
    public boolean open(UsbControlBlock ctrlBlock) {
        UsbDeviceConnection connection = ctrlBlock == null ? null : ctrlBlock.getConnection();
        if (connection == null)
            return false;
        UsbDevice device = ctrlBlock.getDevice();
        for (int i = 0; i < device.getInterfaceCount() && mStreamInterface == null; i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO && intf.getInterfaceSubclass() == SC_VIDEOSTREAMING)
                mStreamInterface = intf;
        }
        if (mStreamInterface == null)
            return false;
        mCtrlBlock = ctrlBlock;
        mFormats.clear();
        mFormats.add(new UVCCameraFormat(640, 480, 1, 333333));
        mFormats.add(new UVCCameraFormat(1280, 720, 2, 333333));
        return true;
    }

    public ArrayList<UVCCameraFormat> getFormatStrings() {
        return new ArrayList<UVCCameraFormat>(mFormats);
    }

    public void selectStream(int formatInternalId, int frameRateIndex) {
        for (UVCCameraFormat format : mFormats) {
            if (format.getInternalId() == formatInternalId) {
                mFormat = format;
                mInterval = format.getFrameRates().get(frameRateIndex).interval;
                return;
            }
        }
        Log.e(TAG, "selectStream: no format " + formatInternalId);
    }

    public void setCaptureCallback(IUVCCameraEvents cb) {
        mCallback = cb;
    }

    /**
     * Reports onDeviceBusy when the streaming interface cannot be claimed, or another camera
     * streams from the device.
     */
    public synchronized void startCapture() {
        final IUVCCameraEvents cb = mCallback;
        UsbControlBlock ctrlBlock = mCtrlBlock;
        if (mCapturing || cb == null || ctrlBlock == null || mFormat == null)
            return;
        UsbDeviceConnection connection = ctrlBlock.getConnection();
        String name = ctrlBlock.getDevice().getDeviceName();
        if (connection == null || !connection.claimInterface(mStreamInterface, true) || !sStreaming.add(name)) {
            cb.onDeviceBusy();
            return;
        }
        mStreamingName = name;
        final int width = mFormat.getWidth();
        final int height = mFormat.getHeight();
        final long intervalNs = mInterval * 100;
        int size = width * height * 3 / 2;
        if (size != mFrameSize) {
            mFreeBuffers.clear();
            mFrameSize = size;
        }
        while (mFreeBuffers.size() < POOL_SIZE)
            mFreeBuffers.add(new byte[size]);
        mCapturing = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long next = System.nanoTime();
                for (int n = 0; mCapturing; n++) {
                    // With every buffer still held by the app the frame is dropped.
                    byte[] frame = mFreeBuffers.poll();
                    if (frame != null) {
                        fill(frame, width, height, n);
                        pushPts(cb);
                        cb.onFrameReady(frame);
                    }
                    next += intervalNs;
                    long wait = next - System.nanoTime();
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }, TAG);
        mThread.start();
    }

    // Queues the frame's clock stamp, rounded to the correction (100 ns units) like OldCamera.
    private void pushPts(IUVCCameraEvents cb) {
        ConcurrentLinkedQueue<Long> queue = mPtsQueue;
        if (queue == null)
            return;
        long ts = cb.getClockTimestamp();
        long correction = mPtsCorrection;
        if (ts != -1 && correction > 0) {
            ts = (ts * 1000) / 9;
            ts = ((ts + correction / 2) / correction) * correction;
            ts = (ts * 9) / 1000;
        }
        queue.add(ts);
    }

    // NV12: a diagonal luma ramp and chroma bands, both shifted every frame.
    private static void fill(byte[] frame, int width, int height, int n) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++)
                frame[row + x] = (byte) (x + y + 4 * n);
        }
        int uv = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                frame[uv++] = (byte) (64 + ((x + n) & 127));
                frame[uv++] = (byte) (64 + ((y + n) & 127));
            }
        }
    }

    /**
     * Any thread; a buffer of another size (from an earlier stream) is dropped.
     */
    public void returnBuffer(byte[] frame) {
        if (frame != null && frame.length == mFrameSize)
            mFreeBuffers.offer(frame);
    }

    public void setPtsQueue(ConcurrentLinkedQueue<Long> q, long ptsCorrection) {
        mPtsCorrection = ptsCorrection;
        mPtsQueue = q;
    }

    /**
     * Stops the stream and releases the streaming interface; the flag is not used.
     */
    public void stopCapture(int flag) {
        Thread thread;
        synchronized (this) {
            mCapturing = false;
            thread = mThread;
            mThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        UsbControlBlock ctrlBlock = mCtrlBlock;
        UsbDeviceConnection connection = ctrlBlock == null ? null : ctrlBlock.getConnection();
        if (thread != null && connection != null)
            connection.releaseInterface(mStreamInterface);
        if (thread != null)
            sStreaming.remove(mStreamingName);
    }

    /**
     * Stops capture and closes the device through its control block.
     */
    public void close() {
        stopCapture(0);
        UsbControlBlock ctrlBlock = mCtrlBlock;
        mCtrlBlock = null;
        mFormats.clear();
        if (ctrlBlock != null)
            ctrlBlock.close();
    }

    /**
     * Frees the driver without closing the device: BF destroys an old camera from onConnect.
     */
    public void destroy() {
        stopCapture(0);
        mCallback = null;
        mPtsQueue = null;
        mFreeBuffers.clear();
    }
}
