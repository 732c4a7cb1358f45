/*
 * Drives UsbMonitor against a shadowed USB manager holding two devices, counting connects,
 * disconnects and detaches through the IUsbDeviceStates callbacks this test implements. Resuming
 * the monitor must connect only the device named webcam and hand over its control block. A
 * UVCCamera opened on that block is closed and destroyed inside onDisconnect, and the detach
 * broadcast must still give exactly one disconnect and one detach.
 */
package com.velnorel.onair.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbMonitorTest implements IUsbDeviceStates {
    /**
     * Control block and device from the last onConnect; the test opens its camera on this block.
     */
    private UsbControlBlock mBlock;
    private UsbDevice mConnected;
    private int mConnects, mDisconnects, mDetaches;
    private UVCCamera mCamera;

    /**
     * Builds a device with one configuration of two interfaces, control and stream, sharing the
     * given interface class; only the stream interface takes streamSubclass.
     */
    private static UsbDevice device(String name, int deviceClass, int interfaceClass, int streamSubclass) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
        config.setInterfaces(new UsbInterface[] {
                new UsbInterface(0, 0, "control", interfaceClass, 1, 0),
                new UsbInterface(1, 0, "stream", interfaceClass, streamSubclass, 0)});
        return new UsbDevice.Builder(name, 0x46d, 0x825, deviceClass, 2, 1, "maker", "product", "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Override
    public void onAttach(UsbDevice device) {
    }

    @Override
    public void onDetach(UsbDevice device) {
        mDetaches++;
    }

    @Override
    public void onConnect(UsbDevice device, UsbControlBlock ctrlBlock) {
        mConnects++;
        mConnected = device;
        mBlock = ctrlBlock;
    }

    // As BackFragment: closing the camera re-enters the block's close.
    @Override
    public void onDisconnect(UsbDevice device) {
        mDisconnects++;
        mCamera.close();
        mCamera.destroy();
    }

    @Override
    public void onCancel(UsbDevice device) {
    }

    @Test
    public void uvcDeviceConnectsAndDetachesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice storage = device("/dev/bus/usb/001/002", 0, 8, 6);
        UsbDevice webcam = device("/dev/bus/usb/001/003", 239, 14, 2);
        // The second argument grants permission, so connecting needs no permission request.
        shadowOf(usbManager).addOrUpdateUsbDevice(storage, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(webcam, true);

        UsbMonitor monitor = new UsbMonitor(context, this);
        monitor.onResume();
        // Runs the work the monitor posted to the main looper on resume.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mConnects);
        assertSame(webcam, mConnected);

        mCamera = new UVCCamera();
        // open must succeed on the block onConnect handed over; onDisconnect later closes this
        // camera.
        assertTrue(mCamera.open(mBlock));

        // The device leaves the manager's list and the detach broadcast names it; idling the
        // looper delivers the broadcast to the monitor.
        shadowOf(usbManager).removeUsbDevice(webcam);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, webcam));
        shadowOf(Looper.getMainLooper()).idle();
        // One each: the close re-entered from onDisconnect must not raise a second disconnect.
        assertEquals(1, mDisconnects);
        assertEquals(1, mDetaches);
    }
}
