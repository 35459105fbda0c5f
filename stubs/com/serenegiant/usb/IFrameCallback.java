// Stand-in for the UVC camera library (com.serenegiant.usb), written for this project: not the real library.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

/**
 * Receives each preview frame the camera sends, in the preview format.
 */
public interface IFrameCallback {
	void onFrame(ByteBuffer frame);
}
