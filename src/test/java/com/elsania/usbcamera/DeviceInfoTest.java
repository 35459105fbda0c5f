package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.serenegiant.usb.UVCCamera;

import com.elsania.usbcamera.update.CheckVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: device info. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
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
	public void showsAppVersionFirmwareIdsAndModel() {
		UVCCamera.firmwareVersion = "2.1.7";
		host.plugCamera("333", "/dev/bus/usb/001/002");
		host.launch(null);
		String screen = steps("MENU TAP:Camera_settings TAP:About TAP:Device_info");
		UVCCamera.firmwareVersion = "1.0";
		assertTrue(screen, screen.matches("App version \\| 1\\.0[.0-9]* \\| Firmware version \\| 2\\.1\\.7 \\| "
				+ "Vendor ID \\| 0x1d6b \\| Product ID \\| 0x333 \\| Model \\| 333"));
	}
}
