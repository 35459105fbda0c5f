package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Launched with the intent extra mode, the app opens that mode once the preview has started. */
public class LaunchModeTest extends AppTest {

	@Test
	public void mode1OpensCaptureMode() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		// The mode extra is passed as a string.
		host.launch("1");
		assertEquals("Photo mode: press OK to take a photo | Press BACK to leave this mode", host.screen());
	}

	@Test
	public void mode3OpensTheBrowser() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch("3");
		// The browser is the first activity started.
		assertEquals("com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity", host.started.get(0).getComponent().getClassName());
	}
}
