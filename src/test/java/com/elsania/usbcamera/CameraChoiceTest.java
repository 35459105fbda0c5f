package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsania.usbcamera.update.CheckVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: camera choice. */
@RunWith(RobolectricTestRunner.class)
public class CameraChoiceTest {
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
	public void choosingTheOtherCameraConnectsIt() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		host.plugCamera("333", "/dev/bus/usb/001/005");
		assertEquals("USB Camera 9381 /dev/bus/usb/001/002 | USB Camera 333 /dev/bus/usb/001/005",
				steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Choose_camera"));
		host.step("TAP:USB_Camera_333_/dev/bus/usb/001/005");
		// the 333 camera is the one in use: its menu has no AI item
		assertEquals("Camera settings | Resolution | Video settings | Camera control | About", steps("MENU TAP:Camera_settings"));
	}
}
