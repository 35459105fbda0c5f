// Stand-in for the UVC camera library (com.serenegiant.usb), written for this project: not the real library.
package com.serenegiant.usb;

/**
 * Progress of a firmware download (DFU) command.
 * status 0: downloading an image, progress 0..100; 3: image done (progress 100);
 * 1: device reset (progress 100); -1: failed.
 */
public interface IDFUStatusCallback {
	void onStatus(int status, int progress);
}
