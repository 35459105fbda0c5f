package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A USB stick plugged/unplugged refreshes the storage list; the home key ends the activity. */
public class StorageHomeTest extends AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void stickRefreshesTheListAndHomeEndsTheActivity() throws Exception {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		String stick = folder.newFolder("STICK").getPath();
		// Before the stick is plugged in, its path must not be listed.
		assertFalse(steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Storage").contains(stick));
		host.plugStick(stick);
		// Polls up to 60 runs of 250 for the open list to refresh on its own, without reopening
		// the menu.
		for (int i = 0; i < 60 && !host.screen().contains(stick); i++) host.run(250);
		assertTrue(host.screen(), host.screen().contains(stick));
		host.unplugStick();
		for (int i = 0; i < 60 && host.screen().contains(stick); i++) host.run(250);
		assertFalse(host.screen(), host.screen().contains(stick));
		host.step("HOME");
		assertTrue(host.activity.isFinishing());
	}

	/** With the camera still in download mode at start its model is unknown: a stick plugged then is taken in, not a crash. */
	@Test
	public void aStickPluggedWhileTheCameraIsInDownloadModeIsTakenIn() throws Exception {
		host.plugGadget("9381");
		host.launch(null);
		host.plugStick(folder.newFolder("STICK").getPath());
		host.run(6000);
		assertEquals(host.activity.getString(R.string.no_update_usb), host.screen());
	}
}
