/*
 * Checks the storage choice using a temporary folder plugged as a USB stick. openStorageList plugs
 * it, checks that the list shows internal storage then the stick, and picks the stick. Photos then
 * go under the stick's DCIM/TVCamera. A path that cannot be written is refused with a toast, and
 * the photo path stays on internal storage.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** Storage choice. */
public class StorageTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
	}

	void openStorageList(String stick) {
		host.plugStick(stick);
		host.run(1500);
		for (String step : new String[]{"MENU", "TAP:Camera_settings", "TAP:Camera_control", "TAP:Storage"}) host.step(step);
		// The list holds exactly internal storage and the stick, in that order.
		assertEquals(Environment.getExternalStorageDirectory().getPath() + " | " + stick, host.screen());
		host.click(stick);
		host.run(1500);
	}

	@Test
	public void photosGoToTheChosenUsbStick() throws Exception {
		File stick = tmp.newFolder("stick");
		openStorageList(stick.getPath());
		// Four BACK presses close the four menu levels opened by openStorageList before the photo
		// is taken.
		for (String step : new String[]{"BACK", "BACK", "BACK", "BACK", "MENU", "TAP:Take_photo", "ENTER"}) host.step(step);
		File photos = new File(stick, "DCIM/TVCamera");
		// Polls at most 50 times, 200 ms apart, until the photo file appears.
		for (int i = 0; i < 50 && (photos.list() == null || photos.list().length == 0); i++) host.run(200);
		assertEquals(1, photos.list().length);
	}

	@Test
	public void aStorageThatCannotBeWrittenIsNotChosen() throws Exception {
		openStorageList(new File(tmp.newFile(), "stick").getPath()); // a folder under a file: nothing can be written
		assertEquals(host.activity.getString(R.string.cannot_write_tips), host.toast());
		// The photo path is still the internal one, so the refused choice left it unchanged.
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/TVCamera", UVCCameraApplication.getInstance().getPhotoPath());
	}
}
