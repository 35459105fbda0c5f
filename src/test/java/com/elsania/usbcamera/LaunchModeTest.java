package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsania.usbcamera.update.CheckVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: launched with the intent extra mode, the app opens that mode once the preview has started. */
@RunWith(RobolectricTestRunner.class)
public class LaunchModeTest {
	final Start.Host host = new Start.Host();

	@Before
	public void setUp() {
		CheckVersion.UPDATE_SERVER = "http://127.0.0.1:9/"; // no update server: no update dialog in the way
	}

	@After
	public void tearDown() {
		host.finish();
		CheckVersion.UPDATE_SERVER = "http://127.0.0.1:8000/";
	}

	String steps(String steps) {
		for (String s : steps.split(" ")) host.step(s);
		return host.screen();
	}

	@Test
	public void mode1OpensCaptureMode() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch("1");
		assertEquals("Photo mode: press OK to take a photo | Press BACK to leave this mode", host.screen());
	}

	@Test
	public void mode3OpensTheBrowser() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch("3");
		assertEquals("com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity", host.started.get(0).getComponent().getClassName());
	}
}
