package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Camera choice. */
public class CameraChoiceTest extends AppTest {

	@Test
	public void choosingTheOtherCameraConnectsIt() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		// Plugged after launch, the second camera still lists after the first.
		host.plugCamera("333", "/dev/bus/usb/001/005");
		assertEquals("USB Camera 9381 /dev/bus/usb/001/002 | USB Camera 333 /dev/bus/usb/001/005",
				steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Choose_camera"));
		// A tap name puts underscores for the spaces in the item's text.
		host.step("TAP:USB_Camera_333_/dev/bus/usb/001/005");
		// the 333 camera is the one in use: its menu has no AI item
		assertEquals("Camera settings | Resolution | Video settings | Camera control | About", steps("MENU TAP:Camera_settings"));
	}
}
