// Stand-in for the UVC camera library (com.serenegiant.usb), written for this project: not the real library.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Receives the JPEG the camera sends for a still-image trigger.
 */
public interface IStillImageCallback {
	void onFrame(ByteBuffer frame);
}
