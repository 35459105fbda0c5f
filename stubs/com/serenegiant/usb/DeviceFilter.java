// Stand-in for the UVC camera library (com.serenegiant.usb), written for this project: not the real library.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One {@code <usb-device>} element of a res/xml device filter. Attributes (all optional,
 * decimal or 0x-hex): vendor-id, product-id, class, subclass, protocol, and the strings
 * manufacturer-name, product-name. A missing attribute matches anything. The class
 * triple matches the device's own class or that of any of its interfaces.
 */
public final class DeviceFilter {
	private static final String TAG = "DeviceFilter";

	public final int mVendorId;
	public final int mProductId;
	public final int mClass;
	public final int mSubclass;
	public final int mProtocol;
	public final String mManufacturerName;
	public final String mProductName;

	public DeviceFilter(int vid, int pid, int clasz, int subclass, int protocol, String manufacturer, String product) {
		mVendorId = vid;
		mProductId = pid;
		mClass = clasz;
		mSubclass = subclass;
		mProtocol = protocol;
		mManufacturerName = manufacturer;
		mProductName = product;
	}

	public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
		List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
		XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
		try {
			for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlResourceParser.START_TAG && "usb-device".equals(parser.getName())) {
					filters.add(new DeviceFilter(
							intAttr(parser, "vendor-id"), intAttr(parser, "product-id"),
							intAttr(parser, "class"), intAttr(parser, "subclass"), intAttr(parser, "protocol"),
							parser.getAttributeValue(null, "manufacturer-name"),
							parser.getAttributeValue(null, "product-name")));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getDeviceFilters", e);
		} finally {
			parser.close();
		}
		return filters;
	}

	private static int intAttr(XmlResourceParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		if (value == null || value.isEmpty()) {
			return -1;
		}
		value = value.trim();
		if (value.startsWith("0x") || value.startsWith("0X")) {
			return Integer.parseInt(value.substring(2), 16);
		}
		return Integer.parseInt(value);
	}

	private boolean matches(int clasz, int subclass, int protocol) {
		return (mClass == -1 || clasz == mClass)
				&& (mSubclass == -1 || subclass == mSubclass)
				&& (mProtocol == -1 || protocol == mProtocol);
	}

	public boolean matches(UsbDevice device) {
		if (mVendorId != -1 && device.getVendorId() != mVendorId) {
			return false;
		}
		if (mProductId != -1 && device.getProductId() != mProductId) {
			return false;
		}
		if (mManufacturerName != null && !mManufacturerName.equals(device.getManufacturerName())) {
			return false;
		}
		if (mProductName != null && !mProductName.equals(device.getProductName())) {
			return false;
		}
		if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
			return true;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "DeviceFilter{vid=" + mVendorId + ",pid=" + mProductId + ",class=" + mClass + ",subclass=" + mSubclass
				+ ",protocol=" + mProtocol + ",manufacturer=" + mManufacturerName + ",product=" + mProductName + "}";
	}
}
