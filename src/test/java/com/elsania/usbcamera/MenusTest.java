/*
 * Drives the menus with remote keys, with a 9381 camera plugged and the app launched before each
 * test. keys turns each word into a KEYCODE_ name, presses it and runs the app 300 ms so the menu
 * can update, then returns the screen. The first test walks through the menu levels by DPAD moves.
 * The second checks that BACK on the preview asks first, that Cancel closes the dialog, and that
 * OK shows the exiting tip and queues the exit, which the test removes before finishing.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Menus by the remote; BACK on the preview asks before exiting. */
public class MenusTest extends AppTest {

	@Before
	public void setUp() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
	}

	String keys(String keys) {
		for (String k : keys.split(" ")) {
			host.key(KeyEvent.keyCodeFromString("KEYCODE_" + k));
			host.run(300);
		}
		return host.screen();
	}

	@Test
	public void dpadRightOpensTheSelectedItem() {
		assertEquals("Menu | Take photo | Record video | Photos and videos | Camera settings", keys("MENU"));
		// Three DPAD_DOWN from Take photo select Camera settings, the fourth item; DPAD_RIGHT
		// opens it.
		assertEquals("Camera settings | Resolution | Video settings | Camera control | AI | About",
				keys("DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_RIGHT"));
		// Four DPAD_DOWN from Resolution select About.
		assertEquals("About | Device info | Upgrade firmware from USB | Check app update | Check firmware update",
				keys("DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_RIGHT"));
		// BACK returns to Camera settings with About still selected; two DPAD_UP move to Camera
		// control.
		assertEquals("Camera control | Mirror and flip | Storage | Choose camera | Others | Faces",
				keys("BACK DPAD_UP DPAD_UP DPAD_RIGHT"));
		// Two DPAD_DOWN from Mirror and flip select Choose camera, which lists the one plugged
		// camera.
		assertEquals("USB Camera 9381 /dev/bus/usb/001/002", keys("DPAD_DOWN DPAD_DOWN DPAD_RIGHT"));
		assertTrue(keys("BACK DPAD_DOWN DPAD_RIGHT").startsWith("Compatible mode"));
		assertEquals("Faces | Add face | Face list", keys("BACK DPAD_DOWN DPAD_RIGHT"));
		// Four MENU presses leave no menu shown.
		assertEquals("", keys("MENU MENU MENU MENU"));
	}

	@Test
	public void backOnThePreviewAsksBeforeExiting() throws Exception {
		host.step("BACK");
		assertEquals("Exit the app? | OK | Cancel",
				String.join(" | ", host.texts(host.dialog().getWindow().getDecorView(), new ArrayList<>())));
		host.step("Cancel");
		assertNull(host.dialog());
		host.step("BACK");
		List<String> tips = DfuTest.watch(host.activity.findViewById(R.id.camera_tips));
		host.click("OK");
		shadowOf(Looper.getMainLooper()).idle(); // not a second later: then the app ends the process
		assertEquals("Exiting...", tips.get(0));
		// mHandler is private, so it is read by reflection.
		Field f = MainActivity.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		Handler handler = (Handler) f.get(host.activity);
		assertTrue(handler.hasMessages(MainActivity.EXIT_APP)); // the exit (System.exit) a second later
		// Removing the message keeps System.exit from running in the test JVM.
		handler.removeMessages(MainActivity.EXIT_APP);
		host.finish();
		UVCCameraApplication.mUVCCameraProxy = null; // as when the process ends: the next test starts afresh
	}
}
