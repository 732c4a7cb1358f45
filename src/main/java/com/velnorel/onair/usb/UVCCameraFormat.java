package com.velnorel.onair.usb;

import java.util.ArrayList;

/**
 * One frame size a UVC camera offers, with the frame rates it supports at that size.
 */
public class UVCCameraFormat {
    public static class FrameRate {
        public float fps;
        /**
         * Frame interval in 100 ns units, as UVC reports it; 333333 is 30 fps.
         */
        public long interval;

        public FrameRate(long interval) {
            this.interval = interval;
            this.fps = 1e7f / interval;
        }
    }

    private final int mWidth;
    private final int mHeight;
    private final int mInternalId;
    private final ArrayList<FrameRate> mFrameRates = new ArrayList<FrameRate>();

    public UVCCameraFormat(int width, int height, int internalId, long... intervals) {
        mWidth = width;
        mHeight = height;
        mInternalId = internalId;
        for (long interval : intervals)
            mFrameRates.add(new FrameRate(interval));
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * The driver's id for this format, passed back to UVCCamera.selectStream.
     */
    public int getInternalId() {
        return mInternalId;
    }

    public ArrayList<FrameRate> getFrameRates() {
        return mFrameRates;
    }
}
