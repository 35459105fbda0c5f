// Stand-in for the UVC camera library (com.serenegiant.usb), written for this project: not the real library.
package com.serenegiant.usb;

/**
 * A frame size the camera offers: format (frame_type 0 YUYV, 1 MJPEG, 2 H264, 3 H265),
 * its name, width, height and frame rates.
 */
public class Size {
	public static final String[] FORMAT_NAMES = {"YUYV", "MJPEG", "H264", "H265", "NV12"};

	public final int frame_type;
	public final String frameFormat;
	public final int width;
	public final int height;
	public final float[] fps;

	public Size(int frame_type, int width, int height, float... fps) {
		this.frame_type = frame_type;
		this.frameFormat = FORMAT_NAMES[frame_type];
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	@Override
	public String toString() {
		return "Size{" + frameFormat + "," + width + "x" + height + "@" + (fps.length > 0 ? (int) fps[0] : 0) + "fps}";
	}
}
