package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.elsania.usbcamera.update.CheckVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 9: storage choice. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Start.Host host = new Start.Host();
	final String server = CheckVersion.UPDATE_SERVER;

	@Before
	public void setUp() {
		CheckVersion.UPDATE_SERVER = "http://127.0.0.1:1/"; // no update dialog over the steps
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
	}

	@After
	public void tearDown() {
		host.finish();
		Start.ShadowVolumes.volumes.clear();
		CheckVersion.UPDATE_SERVER = server;
	}

	void openStorageList(String stick) {
		host.plugStick(stick);
		host.run(1500);
		for (String step : new String[]{"MENU", "TAP:Camera_settings", "TAP:Camera_control", "TAP:Storage"}) host.step(step);
		assertEquals(Environment.getExternalStorageDirectory().getPath() + " | " + stick, host.screen());
		host.click(stick);
		host.run(1500);
	}

	@Test
	public void photosGoToTheChosenUsbStick() throws Exception {
		File stick = tmp.newFolder("stick");
		openStorageList(stick.getPath());
		for (String step : new String[]{"BACK", "BACK", "BACK", "BACK", "MENU", "TAP:Take_photo", "ENTER"}) host.step(step);
		File photos = new File(stick, "DCIM/TVCamera");
		for (int i = 0; i < 50 && (photos.list() == null || photos.list().length == 0); i++) host.run(200);
		assertEquals(1, photos.list().length);
	}

	@Test
	public void aStorageThatCannotBeWrittenIsNotChosen() throws Exception {
		openStorageList(new File(tmp.newFile(), "stick").getPath()); // a folder under a file: nothing can be written
		assertEquals(host.activity.getString(R.string.cannot_write_tips), host.toast());
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/TVCamera", UVCCameraApplication.getInstance().getPhotoPath());
	}
}
