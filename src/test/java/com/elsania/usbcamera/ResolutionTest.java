/*
 * Checks that choosing 1280 X 720 restarts the preview at that size and that choosing the current
 * size again only gives a toast. It also checks that the size and the H264 format are used again
 * after a new process starts.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Resolution. */
public class ResolutionTest extends AppTest {
	static final String CAMERA = "/dev/bus/usb/001/061";

	/**
	 * Reads the size the camera proxy holds for this camera, not the one the menu shows.
	 */
	Size cameraSize() {
		return UVCCameraApplication.mUVCCameraProxy.getPreviewSize(host.devices.get(CAMERA));
	}

	@Test
	public void chosenSizeRestartsThePreviewAndIsUsedOnTheNextStart() {
		host.plugCamera("9381", CAMERA);
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:Resolution");
		assertTrue(host.screen(), host.screen().startsWith("H264: | 1920 X 1080 | @30FPS | H264: | 3840 X 2160 | @30FPS | H264: | 1280 X 720"));
		host.step("TAP:1280_X_720");
		host.step("KEY_5");
		host.run(1500);
		assertEquals(1280, cameraSize().width);
		assertTrue(host.screen(), host.screen().matches(".*FPS: *\\d+/ *[1-9]\\d*.*1280X720,H264.*"));

		steps("MENU TAP:Camera_settings TAP:Resolution TAP:1280_X_720");
		// Tapping the size already in use gives the current-size toast instead of a restart.
		assertEquals(host.activity.getString(R.string.current_size), ShadowToast.getTextOfLatestToast());

		host.finish();
		newProcess();
		host.launch(null);
		host.run(1500);
		assertEquals(1280, cameraSize().width);
		// The format must come back as H264 too, not only the width.
		assertEquals(UVCCamera.FRAME_FORMAT_H264, cameraSize().frame_type);
	}
}
