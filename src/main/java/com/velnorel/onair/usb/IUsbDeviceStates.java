package com.velnorel.onair.usb;

import android.hardware.usb.UsbDevice;

/**
 * USB device events. UsbMonitor raises all but onDisconnect on its Handler's thread;
 * onDisconnect comes from UsbControlBlock.close() on the caller's thread.
 */
public interface IUsbDeviceStates {
    void onAttach(UsbDevice device);
    void onDetach(UsbDevice device);
    void onConnect(UsbDevice device, UsbControlBlock ctrlBlock);
    void onDisconnect(UsbDevice device);
    void onCancel(UsbDevice device);
}
