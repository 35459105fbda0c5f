// Stand-in for the UVC camera library (com.serenegiant.usb), written for this project: not the real library.
// It does its work over Android's UsbManager.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elsania.camerasdk.callback.ConnectCallback;
import com.serenegiant.uvccamera.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches USB devices through UsbManager: the device list filtered by res/xml/device_filter*.xml,
 * permission requests, opening/closing device connections, attach/detach broadcasts.
 * Each event goes to the ConnectCallbacks added.
 */
public final class USBMonitor {
	private static final String TAG = "USBMonitor";

	/** Action of the broadcast carrying the user's answer to a permission request. */
	public static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final List<ConnectCallback> mCallbacks = new CopyOnWriteArrayList<ConnectCallback>();
	private final Map<UsbDevice, UsbControlBlock> mCtrlBlocks = new HashMap<UsbDevice, UsbControlBlock>();
	private volatile List<DeviceFilter> mDeviceFilters;
	private PendingIntent mPermissionIntent;
	// answers and attach events come on the main thread, as broadcasts do
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public USBMonitor(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		setUseDeviceFilter(false);
	}

	public void addConnectCallback(ConnectCallback callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeConnectCallback(ConnectCallback callback) {
		mCallbacks.remove(callback);
	}

	/** true: only the devices of res/xml/device_filter.xml; false: those of device_filter_all.xml. */
	public void setUseDeviceFilter(boolean useDeviceFilter) {
		mDeviceFilters = DeviceFilter.getDeviceFilters(mContext,
				useDeviceFilter ? R.xml.device_filter : R.xml.device_filter_all);
	}

	public synchronized void register() {
		if (mPermissionIntent != null) {
			return;
		}
		Log.i(TAG, "register");
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(mUsbReceiver, filter);
		}
		// devices already plugged in
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (UsbDevice device : getDeviceList(mDeviceFilters)) {
					for (ConnectCallback callback : mCallbacks) {
						callback.onAttach(device);
					}
				}
			}
		});
	}

	/** Stops watching; the connections opened here are closed. */
	public synchronized void unregister() {
		if (mPermissionIntent == null) {
			return;
		}
		Log.i(TAG, "unregister");
		mContext.unregisterReceiver(mUsbReceiver);
		mPermissionIntent = null;
		synchronized (mCtrlBlocks) {
			for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
				ctrlBlock.close();
			}
			mCtrlBlocks.clear();
		}
	}

	/** The plugged devices that match one of the filters (all of them for a null or empty list). */
	public List<UsbDevice> getDeviceList(List<DeviceFilter> filters) {
		List<UsbDevice> result = new ArrayList<UsbDevice>();
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			if (matches(filters, device)) {
				result.add(device);
			}
		}
		Collections.sort(result, new Comparator<UsbDevice>() {
			@Override
			public int compare(UsbDevice a, UsbDevice b) {
				return a.getDeviceName().compareTo(b.getDeviceName());
			}
		});
		return result;
	}

	private static boolean matches(List<DeviceFilter> filters, UsbDevice device) {
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		for (DeviceFilter filter : filters) {
			if (filter.matches(device)) {
				return true;
			}
		}
		return false;
	}

	public UsbDeviceInfo getDeviceInfo(UsbDevice device) {
		UsbDeviceInfo info = new UsbDeviceInfo();
		info.manufacturer = device.getManufacturerName();
		info.product = device.getProductName();
		info.version = device.getVersion();
		return info;
	}

	/**
	 * Asks the user for permission to use the device; answered on the main thread by onGranted
	 * (at once if the device already has permission) or onCancel.
	 */
	public synchronized void requestPermission(final UsbDevice device) {
		Log.i(TAG, "requestPermission " + device.getDeviceName());
		if (mPermissionIntent != null && !mUsbManager.hasPermission(device)) {
			mUsbManager.requestPermission(device, mPermissionIntent);
			return;
		}
		final boolean granted = mPermissionIntent != null;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ConnectCallback callback : mCallbacks) {
					if (granted) {
						callback.onGranted(device, true);
					} else {
						callback.onCancel(device);
					}
				}
			}
		});
	}

	/** Opens a connection to the device: onConnected with its control block, or onCancel. */
	public void openDevice(UsbDevice device) {
		UsbControlBlock ctrlBlock;
		boolean createNew;
		synchronized (mCtrlBlocks) {
			ctrlBlock = mCtrlBlocks.get(device);
			createNew = ctrlBlock == null;
			if (createNew) {
				UsbDeviceConnection connection = null;
				try {
					connection = mUsbManager.openDevice(device);
				} catch (Exception e) {
					Log.e(TAG, "openDevice", e);
				}
				if (connection != null) {
					ctrlBlock = new UsbControlBlock(device, connection);
					mCtrlBlocks.put(device, ctrlBlock);
				}
			}
		}
		for (ConnectCallback callback : mCallbacks) {
			if (ctrlBlock != null) {
				callback.onConnected(device, ctrlBlock, createNew);
			} else {
				callback.onCancel(device);
			}
		}
	}

	/** Closes the block's connection; onDisconnect if it was open. */
	public void closeDevice(UsbControlBlock ctrlBlock) {
		if (ctrlBlock == null || !ctrlBlock.close()) {
			return;
		}
		synchronized (mCtrlBlocks) {
			mCtrlBlocks.remove(ctrlBlock.getDevice());
		}
		for (ConnectCallback callback : mCallbacks) {
			callback.onDisconnect(ctrlBlock.getDevice(), ctrlBlock);
		}
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null) {
				return;
			}
			Log.i(TAG, "onReceive " + action + " " + device.getDeviceName());
			if (ACTION_USB_PERMISSION.equals(action)) {
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				for (ConnectCallback callback : mCallbacks) {
					if (granted) {
						callback.onGranted(device, true);
					} else {
						callback.onCancel(device);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if (matches(mDeviceFilters, device)) {
					for (ConnectCallback callback : mCallbacks) {
						callback.onAttach(device);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbControlBlock ctrlBlock;
				synchronized (mCtrlBlocks) {
					ctrlBlock = mCtrlBlocks.get(device);
				}
				closeDevice(ctrlBlock);
				if (matches(mDeviceFilters, device)) {
					for (ConnectCallback callback : mCallbacks) {
						callback.onDettach(device);
					}
				}
			}
		}
	};

	/** The strings a device reports about itself. */
	public static class UsbDeviceInfo {
		public String manufacturer;
		public String product;
		public String version;

		@Override
		public String toString() {
			return "UsbDeviceInfo:manufacturer=" + manufacturer + ",product=" + product + ",version=" + version;
		}
	}

	/** An open connection to a device. */
	public static final class UsbControlBlock {
		private final UsbDevice mDevice;
		private UsbDeviceConnection mConnection;

		UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
			mDevice = device;
			mConnection = connection;
		}

		public UsbDevice getDevice() {
			return mDevice;
		}

		/** The open connection, or null once closed. */
		public synchronized UsbDeviceConnection getConnection() {
			return mConnection;
		}

		synchronized boolean close() {
			if (mConnection == null) {
				return false;
			}
			mConnection.close();
			mConnection = null;
			return true;
		}
	}
}
