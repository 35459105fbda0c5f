/*
 * Checks the device info screen of a 333 camera whose firmware is set to 2.1.7 before launch; the
 * regex accepts any app version starting with 1.0.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertTrue;

import com.serenegiant.usb.UVCCamera;

import org.junit.Test;

/** Device info. */
public class DeviceInfoTest extends AppTest {

	@Test
	public void showsAppVersionFirmwareIdsAndModel() {
		UVCCamera.firmwareVersion = "2.1.7";
		host.plugCamera("333", "/dev/bus/usb/001/002");
		host.launch(null);
		String screen = steps("MENU TAP:Camera_settings TAP:About TAP:Device_info");
		// Reset before the assert, so it runs even when the assert fails.
		UVCCamera.firmwareVersion = "1.0";
		assertTrue(screen, screen.matches("App version \\| 1\\.0[.0-9]* \\| Firmware version \\| 2\\.1\\.7 \\| "
				+ "Vendor ID \\| 0x1d6b \\| Product ID \\| 0x333 \\| Model \\| 333"));
	}
}
