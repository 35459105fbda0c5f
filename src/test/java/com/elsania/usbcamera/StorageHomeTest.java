package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.elsania.usbcamera.update.CheckVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: a USB stick plugged/unplugged refreshes the storage list; the home key ends the activity. */
@RunWith(RobolectricTestRunner.class)
public class StorageHomeTest {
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
