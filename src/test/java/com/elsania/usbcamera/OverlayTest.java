package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import org.junit.Test;

/** The KEY_5 overlay; DPAD LEFT/RIGHT change the MJPEG q-factor. */
public class OverlayTest extends AppTest {

	@Test
	public void showsTheStreamAndChangesTheQFactor() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:Resolution TAP:MJPEG: WAIT:2000 KEY_5");
		// Polls up to 40 runs of 250 for the overlay to show the q-factor, since the stream
		// restarts after the resolution change.
		for (int i = 0; i < 40 && !host.screen().contains("qfactor"); i++) host.run(250);
		// The figure after "FPS: n/" must not start with 0, so it is at least 1.
		assertTrue(host.screen(), host.screen().matches(
				"CPU: *\\d+%,FREEMEM: *\\d+M FPS: *\\d+/ *[1-9]\\d*,Delay: *\\d+ms 1920X1080,MJPEG,qfactor:80 FRAME SIZE:\\d+KB"));
		UsbDevice camera = host.devices.get("/dev/bus/usb/001/002");
		// Two LEFT presses take 80 to 78 and one RIGHT gives 79, so each press moves the q-factor
		// by 1.
		assertTrue(steps("DPAD_LEFT DPAD_LEFT").contains("qfactor:78"));
		assertEquals(78, UVCCameraApplication.mUVCCameraProxy.getCameraJpegQFactor(camera));
		assertTrue(steps("DPAD_RIGHT").contains("qfactor:79"));
		assertEquals(79, UVCCameraApplication.mUVCCameraProxy.getCameraJpegQFactor(camera));
	}
}
