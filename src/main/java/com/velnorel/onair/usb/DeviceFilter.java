/*
 * Builds USB device filters from an XML resource and tests attached devices against them.
 * getDeviceFilters walks the parser's events and hands each usb-device start tag to read, which
 * copies known attributes into a new filter and turns numbers into ints with parseInt.
 * matches(UsbDevice) then checks one filter in order: vendor and product ids, then names and
 * serial on API 21 and later, then the class triple on the device itself and on each interface. A
 * field left unset, or one that parsed to -1, does not restrict the match.
 */
package com.velnorel.onair.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A USB device filter in the Android USB host format (a <usb-device> element). Unset numbers
 * are -1 and match anything; unset names are not checked.
 */
public final class DeviceFilter {
    private static final String TAG = DeviceFilter.class.getSimpleName();

    /**
     * The sentinel covers both cases: an attribute that is absent and one parseInt could not read.
     * For example, vendor-id="abc" gives -1 and so accepts any vendor.
     */
    private int mVendorId = -1;
    private int mProductId = -1;
    private int mClass = -1;
    private int mSubclass = -1;
    private int mProtocol = -1;
    private String mManufacturerName;
    private String mProductName;
    private String mSerialNumber;

    /**
     * One filter per <usb-device> element at any depth. On a parse error the filters read so far
     * are returned.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
        try {
            XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
            // Starting from getEventType includes the current event, and testing only START_TAG
            // events means usb-device tags nested at any depth are collected while end tags and
            // text are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName()))
                    filters.add(read(parser));
            }
            parser.close();
        } catch (Exception e) {
            Log.e(TAG, "usb filter parse failed", e);
        }
        return filters;
    }

    private static DeviceFilter read(XmlPullParser parser) {
        DeviceFilter filter = new DeviceFilter();
        // Attribute names that are not listed below are ignored, so the matching field keeps its
        // default.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("vendor-id".equals(name))
                filter.mVendorId = parseInt(value);
            else if ("product-id".equals(name))
                filter.mProductId = parseInt(value);
            else if ("class".equals(name))
                filter.mClass = parseInt(value);
            else if ("subclass".equals(name))
                filter.mSubclass = parseInt(value);
            else if ("protocol".equals(name))
                filter.mProtocol = parseInt(value);
            else if ("manufacturer-name".equals(name))
                filter.mManufacturerName = value;
            else if ("product-name".equals(name))
                filter.mProductName = value;
            else if ("serial-number".equals(name))
                filter.mSerialNumber = value;
        }
        return filter;
    }

    // Decimal or 0x hex; anything unreadable is -1 (any).
    private static int parseInt(String value) {
        try {
            // For example, "0x1D6B" parses "1D6B" in base 16 to 7531, while "4660" is read as
            // decimal. A bare "0x", or a null value, throws inside the try and becomes -1.
            if (value.startsWith("0x") || value.startsWith("0X"))
                return Integer.parseInt(value.substring(2), 16);
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Each part of the triple is a wildcard on its own. A filter with no class, subclass or
     * protocol accepts any triple.
     */
    private boolean matches(int clazz, int subclass, int protocol) {
        return (mClass == -1 || clazz == mClass)
                && (mSubclass == -1 || subclass == mSubclass)
                && (mProtocol == -1 || protocol == mProtocol);
    }

    /**
     * Vendor, product and names must agree; then either the device's own class triple matches or
     * one of its interfaces' does (UVC cameras usually report 239 on the device and 14 on the
     * interfaces).
     */
    public boolean matches(UsbDevice device) {
        if (device == null)
            return false;
        if (mVendorId != -1 && device.getVendorId() != mVendorId)
            return false;
        if (mProductId != -1 && device.getProductId() != mProductId)
            return false;
        // The name and serial getters on UsbDevice exist only from API 21. On older versions these
        // three attributes are skipped, so the filter accepts more devices.
        if (Build.VERSION.SDK_INT >= 21) {
            // A device that reports no manufacturer name (null) fails this check whenever the
            // filter sets one.
            if (mManufacturerName != null && !mManufacturerName.equals(device.getManufacturerName()))
                return false;
            if (mProductName != null && !mProductName.equals(device.getProductName()))
                return false;
            if (mSerialNumber != null) {
                try {
                    if (!mSerialNumber.equals(device.getSerialNumber()))
                        return false;
                } catch (SecurityException e) {
                    // API 29+ hides the serial until permission is granted.
                    return false;
                }
            }
        }
        // The device-level triple is tried first, so a filter without class fields returns here
        // without looking at any interface.
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol()))
            return true;
        // The class, subclass and protocol must all match on the same interface. Values are never
        // combined across different interfaces.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol()))
                return true;
        }
        // This is reached when the device triple fails and no interface matches, including a
        // device that has no interfaces.
        return false;
    }
}
