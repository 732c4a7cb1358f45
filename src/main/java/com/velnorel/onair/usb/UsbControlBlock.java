package com.velnorel.onair.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An open connection to one permitted device, held by UsbMonitor while the device is connected
 * and handed to UVCCamera.open.
 */
public class UsbControlBlock {
    private static final String TAG = UsbControlBlock.class.getSimpleName();

    private final UsbMonitor mMonitor;
    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * Runs on the monitor's Handler; a failed open leaves the connection null instead of throwing.
     */
    public UsbControlBlock(UsbMonitor monitor, UsbDevice device) {
        mMonitor = monitor;
        mDevice = device;
        try {
            mConnection = monitor.usbManager().openDevice(device);
        } catch (Exception e) {
            Log.e(TAG, "openDevice failed", e);
        }
        if (mConnection == null)
            Log.e(TAG, "could not open " + device);
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    /**
     * Null once closed or if the device could not be opened.
     */
    public UsbDeviceConnection getConnection() {
        return mClosed.get() ? null : mConnection;
    }

    /**
     * Closes the connection and reports onDisconnect, once only; later calls (e.g. from the
     * camera being closed inside onDisconnect) do nothing. Never throws.
     */
    public void close() {
        if (mClosed.getAndSet(true))
            return;
        try {
            if (mConnection != null)
                mConnection.close();
            mMonitor.remove(mDevice);
            IUsbDeviceStates handler = mMonitor.getEventsHandler();
            if (handler != null)
                handler.onDisconnect(mDevice);
        } catch (Exception e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
