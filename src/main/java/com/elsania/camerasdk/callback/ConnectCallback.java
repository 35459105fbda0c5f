/*
 * Listener for one USB camera's lifecycle: attach and detach, the permission answer, connection
 * with its control block, whether the camera opened, preview start and stop, and recording start
 * and stop.
 */
package com.elsania.camerasdk.callback;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;

public interface ConnectCallback {

	void onAttach(UsbDevice device);

	void onDettach(UsbDevice device);

	void onGranted(UsbDevice device, boolean granted);

	void onConnected(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew);

	void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock);

	void onCancel(UsbDevice device);

	void onCameraOpened(UsbDevice device, boolean successed);

	void onStartPreview(UsbDevice device);

	void onStopPreview(UsbDevice device);

	void onStartRecoding();

	void onStopRecoding();
}
