package com.elsania.usbcamera;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import org.junit.Test;

/** Job 20: a USB stick plugged/unplugged refreshes the storage list; the home key ends the activity. */
public class StorageHomeTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void stickRefreshesTheListAndHomeEndsTheActivity() throws Exception {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		String stick = folder.newFolder("STICK").getPath();
		assertFalse(steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Storage").contains(stick));
		host.plugStick(stick);
		for (int i = 0; i < 60 && !host.screen().contains(stick); i++) host.run(250);
		assertTrue(host.screen(), host.screen().contains(stick));
		host.unplugStick();
		for (int i = 0; i < 60 && host.screen().contains(stick); i++) host.run(250);
		assertFalse(host.screen(), host.screen().contains(stick));
		host.step("HOME");
		assertTrue(host.activity.isFinishing());
	}
}
