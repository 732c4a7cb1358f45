/*
 * Watches USB devices that match the first filter read from the usb_filter resource, asks the
 * system for permission to use them, and reports attach, detach, cancel and connect events to an
 * IUsbDeviceStates handler. onResume creates the permission PendingIntent, registers mUsbReciver
 * for permission replies and attach/detach broadcasts, and starts a check that repeats every two
 * seconds; onPause undoes all three. A granted permission is stored in mApproved, and then
 * processConnect creates at most one UsbControlBlock per device and calls onConnect only when that
 * block is new. Handler callbacks are posted to the Handler created in the constructor, so they
 * run on that thread's looper.
 */
package com.velnorel.onair.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import zixi.com.zixionaircore.R;

public class UsbMonitor  {
    private static final String TAG = UsbMonitor.class.getSimpleName().toString();
    /**
     * The instance hash code is appended to the shared base, so monitors with different hash codes
     * use different actions. The same string goes into the PendingIntent and the IntentFilter, so
     * a permission reply is matched only when it carries it. The base is a compile-time constant,
     * so it is usable here although it is declared below.
     */
    private final String ACTION_USB_PERMISSION = ACTION_USB_PERMISSION_BASE + hashCode();
    private static final String ACTION_USB_PERMISSION_BASE = "com.velnorel.onair.USB_PERMISSION.";
    private static final int DEVICE_CHECK_DELAY_MS = 2000;
    /**
     * Count of matching devices the periodic check last reported. It is reset to 0 on resume, on
     * pause and on each detach, which makes the next check report every present device again.
     */
    private volatile int mDeviceCount;
    private final Runnable mDeviceCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports only when the number of matching devices grows past mDeviceCount, and then
            // calls onAttach for every matching device, including ones already reported. Example:
            // with mDeviceCount at 1 and two devices present, the count becomes 2 and onAttach is
            // called twice. A drop from 2 to 1 reports nothing and leaves the count at 2 until a
            // detach broadcast resets it.
            List<UsbDevice> devices = getMatchingDevices();
            if (devices.size() > mDeviceCount) {
                mDeviceCount = devices.size();
                if (mDeviceCount > 0) {
                    for(UsbDevice device : devices) {
                        if (mDeviceStatesHandler != null) {
                            mDeviceStatesHandler.onAttach(device);
                        }
                    }
                }
            }

            // The check reschedules itself every 2000 ms until onPause removes it from the
            // Handler.
            mHandler.postDelayed(this, DEVICE_CHECK_DELAY_MS);
        }
    };

    /**
     * Devices for which a permission-granted broadcast arrived; processConnect reads it when not
     * forced, and a denial removes the entry.
     */
    private final ConcurrentHashMap<UsbDevice, Boolean> mApproved;
    /**
     * Held weakly so the monitor does not keep the context alive; if it has been collected,
     * onResume and onPause skip registering and unregistering the receiver.
     */
    private WeakReference<Context> mContextRef;
    /**
     * Non-null only from the point onResume creates it until onPause clears it, so it also serves
     * as the flag that the receiver is registered and that permission requests can be made.
     */
    private PendingIntent mPermissionIntent;
    /**
     * One control block per connected device, added by processConnect and removed and closed on
     * detach or in terminate.
     */
    private final ConcurrentHashMap<UsbDevice, UsbControlBlock> mCtrlBlocks;
    private Handler mHandler;
    private IUsbDeviceStates mDeviceStatesHandler;
    private DeviceFilter mDeviceFilter;
    private UsbManager mUsbManager;

    public UsbManager usbManager() {
        return mUsbManager;
    }

    public IUsbDeviceStates getEventsHandler() {
        return mDeviceStatesHandler;
    }

    public List<UsbDevice> getDeviceList() {
        // Returns matching devices that have no control block yet, that is, devices not yet
        // connected; the constructor requests permission for each of them. The list is empty when
        // the manager returns no map.
        HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
        List<UsbDevice> ret = new ArrayList<UsbDevice>();
        if (deviceMap != null) {
            Iterator<UsbDevice> iter = deviceMap.values().iterator();
            while (iter.hasNext()) {
                UsbDevice device = iter.next();
                if (mDeviceFilter.matches(device)) {
                    if ( !mCtrlBlocks.containsKey(device) ) {
                        ret.add(device);
                    }
                }
            }
        }
        return ret;
    }

    public void terminate() {
        // Stops broadcasts and the periodic check first, then removes and closes each control
        // block. If a close throws, the loop stops and clear() drops the remaining entries without
        // closing them.
        onPause();
        final Set<UsbDevice> keys = mCtrlBlocks.keySet();
        UsbControlBlock ucb;
        if (keys != null)
        {
            try {
                for(UsbDevice key : keys) {
                    ucb = mCtrlBlocks.remove(key);
                    ucb.close();
                }
            } catch (Exception e) {
            }
            mCtrlBlocks.clear();
        }
    }

    /**
     * Returns the list of matching devices, including ones already
     * connected.
     */
    public List<UsbDevice> getMatchingDevices() {
        HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
        ArrayList<UsbDevice> ret = new ArrayList<UsbDevice>();
        if (deviceMap != null) {
            Iterator<UsbDevice> iter = deviceMap.values().iterator();
            while (iter.hasNext()) {
                UsbDevice device = iter.next();
                // Unlike getDeviceList, this keeps devices that already have a control block.
                if (mDeviceFilter.matches(device))
                    ret.add(device);
            }
            return ret;
        }
        return ret;
    }

    public void requestPermission(final UsbDevice device) {
        // A null permission intent means the monitor is paused, so the device is reported through
        // onCancel instead of being asked about; with a null device while paused, onCancel
        // receives null.
        if (mPermissionIntent != null) {
            if ( device != null ) {
                // When permission is already held, force=true connects without needing a mApproved
                // entry. Otherwise the system answers later with an ACTION_USB_PERMISSION
                // broadcast to mUsbReciver.
                if ( mUsbManager.hasPermission(device) ) {
                    // call onConnect if app already has permission
                    processConnect(device, true);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mUsbManager.requestPermission(device, mPermissionIntent);
                        }
                    });
                }
            }
        } else {
            processCancel(device);
        }
    }

    public void remove(UsbDevice device) {
    }

    /**
     * register BroadcastReceiver to monitor USB events
     */
    public void onResume() {
        // The null check makes repeated onResume calls no-ops until onPause clears the intent.
        if ( mPermissionIntent == null) {
            Log.e(TAG,"onResume from ");
            Context ctx = mContextRef.get();
            if ( ctx != null) {
                mPermissionIntent = PendingIntent.getBroadcast(ctx, 0,
                        new Intent(ACTION_USB_PERMISSION), 0);

                final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                ctx.registerReceiver(mUsbReciver, filter);
            }

            // Starting from zero makes the first check, two seconds after resume, report every
            // matching device through onAttach.
            mDeviceCount = 0;
            mHandler.postDelayed(mDeviceCheckRunnable, DEVICE_CHECK_DELAY_MS);
        }
    }

    /**
     * unregister BroadcastReceiver and stop the periodic device check
     */
    public void onPause() {
        // The receiver is unregistered only if onResume registered it; resetting the count and
        // removing the check happen on every call.
        if (mPermissionIntent != null) {
            Context ctx = mContextRef.get();
            if (ctx != null)
                ctx.unregisterReceiver(mUsbReciver);
            mPermissionIntent = null;
        }
        mDeviceCount = 0;
        mHandler.removeCallbacks(mDeviceCheckRunnable);
    }

    // event handler
    private final BroadcastReceiver mUsbReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (UsbMonitor.this) {

                    // Runs under the monitor's lock. A grant records approval before connecting,
                    // so processConnect with force=false finds the entry.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            mApproved.put(device, new Boolean(true));
                            processConnect(device, false);
                        }
                    } else {
                        // A denial clears any earlier approval, so a later non-forced connect does
                        // nothing. onCancel is posted even when the device extra is null.
                        if (mApproved.containsKey(device))
                            mApproved.remove(device);

                        processCancel(device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach broadcasts only report onAttach through the Handler; no permission is
                // requested here.
                processAttached(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (device != null) {
                    // The block is closed before the handler hears of the detach. Resetting
                    // mDeviceCount makes the next check report the remaining devices again.
                    // Example: with two devices and one unplugged, the count becomes 0, and the
                    // next check finds 1 > 0 and calls onAttach for the one left.
                    UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device);
                    if (ctrlBlock != null) {
                        // cleanup
                        ctrlBlock.close();
                    }
                    mDeviceCount = 0;
                    processDetached(device);
                }
            }
        }
    };

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the current thread's
     * looper.
     */
    public UsbMonitor(Context context, final IUsbDeviceStates eventsHandler) {
        mContextRef = new WeakReference<Context>(context);
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        mDeviceStatesHandler = eventsHandler;

        mHandler = new Handler();

        // Only the first filter from the resource is used; get(0) throws if the resource yields
        // none.
        mDeviceFilter = DeviceFilter.getDeviceFilters(context, R.xml.usb_filter).get(0);

        mCtrlBlocks = new ConcurrentHashMap<>();
        mApproved = new ConcurrentHashMap<>();

        // The initial permission requests run after the constructor returns. If onResume has not
        // run by then, mPermissionIntent is still null and each unconnected device gets onCancel
        // instead.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<UsbDevice> devices = getDeviceList();
                for (UsbDevice device : devices) {
                    requestPermission(device);
                }
            }
        });
    }

    /**
     * Like processAttached and processCancel, this posts the callback to the Handler and does
     * nothing when no handler was given.
     */
    private void processDetached(final UsbDevice device) {
        if (mDeviceStatesHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceStatesHandler.onDetach(device);
                }
            });
        }
    }

    private void processAttached(final UsbDevice device) {
        if (mDeviceStatesHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceStatesHandler.onAttach(device);
                }
            });
        }

    }

    private void processCancel(final UsbDevice device) {
        if (mDeviceStatesHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceStatesHandler.onCancel(device);
                }
            });
        }
    }

    private void processConnect(final UsbDevice device, boolean force) {
        // call onConnect if forced or the device was approved
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Approval and the existing block are read when the posted task runs, not when it
                // is posted. onConnect fires once per control block: a second grant for a
                // connected device finds the block and reports nothing, and a non-forced call
                // without approval does nothing.
                UsbControlBlock ctrlBlock = mCtrlBlocks.get(device);
                Boolean approved = mApproved.get(device);
                if ( force || (approved != null && approved.booleanValue())) {
                    boolean createNew;
                    if (ctrlBlock == null) {
                        ctrlBlock = new UsbControlBlock(UsbMonitor.this,device);
                        mCtrlBlocks.put(device, ctrlBlock);
                        createNew = true;
                    } else {
                        createNew = false;
                    }
                    if (mDeviceStatesHandler != null && createNew) {
                        mDeviceStatesHandler.onConnect(device, ctrlBlock);
                    }
                }

            }
        });

    }

    public boolean hasPermession(UsbDevice device) {
        return mUsbManager.hasPermission(device);
    }
}
