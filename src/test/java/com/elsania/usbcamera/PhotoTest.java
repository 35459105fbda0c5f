package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Environment;
import android.view.KeyEvent;

import com.elsania.usbcamera.update.CheckVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Job 3: photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
	final Start.Host host = new Start.Host();
	final String server = CheckVersion.UPDATE_SERVER;

	/** MainActivity keeps the preview size in statics, which outlive a test: back to its first values. */
	static void defaultPreview() throws Exception {
		Object[][] values = {{"PREVIEW_WIDTH", 1920}, {"PREVIEW_HEIGHT", 1080}, {"PREVIEW_MODE", 2}};
		for (Object[] v : values) {
			Field f = MainActivity.class.getDeclaredField((String) v[0]);
			f.setAccessible(true);
			f.setInt(null, (Integer) v[1]);
		}
	}

	@Before
	public void setUp() throws Exception {
		defaultPreview();
		CheckVersion.UPDATE_SERVER = "http://127.0.0.1:1/"; // no update dialog over the steps
		host.plugCamera("9381", "/dev/bus/usb/001/002");
	}

	@After
	public void tearDown() throws Exception {
		host.finish();
		CheckVersion.UPDATE_SERVER = server;
		defaultPreview();
	}

	File[] photos(int count) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/TVCamera");
		for (int i = 0; i < 100 && (dir.list() == null || dir.list().length < count); i++) host.run(200);
		return dir.listFiles();
	}

	/** The width in the JPEG's SOF0 header. */
	static int jpegWidth(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		assertEquals(0xD8, b[1] & 0xff);
		for (int i = 2; i + 8 < b.length; i++) {
			if ((b[i] & 0xff) == 0xFF && (b[i + 1] & 0xff) == 0xC0) return (b[i + 7] & 0xff) << 8 | b[i + 8] & 0xff;
		}
		return -1;
	}

	@Test
	public void enterAndTapEachTakeTheCamerasStillImageWithTheShutterSound() throws Exception {
		host.launch(null);
		host.step("MENU");
		host.step("TAP:Take_photo");
		host.step("ENTER");
		host.step("TAP");
		File[] photos = photos(2);
		assertEquals(2, photos.length);
		for (File photo : photos) assertEquals(1920, jpegWidth(photo)); // the camera's still image size
		Field pool = MainActivity.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		assertEquals(2, shadowOf((SoundPool) pool.get(host.activity)).getResourcePlaybacks(R.raw.camera_click).size());
	}

	@Test
	public void mjpegFrom1920WideTakesThePreviewFrame() throws Exception {
		host.launch(null);
		host.step("MENU");
		host.step("TAP:Camera_settings");
		host.step("TAP:Resolution");
		for (int i = 0; i < 8; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.step("ENTER"); // MJPEG 3840 X 2160
		host.step("MENU");
		host.step("TAP:Take_photo");
		host.step("ENTER");
		assertEquals(3840, jpegWidth(photos(1)[0]));
	}

	@Test
	public void withoutTheStoragePermissionNoPhotoModeOpens() {
		host.grant = false;
		host.launch(null);
		host.step("MENU");
		host.step("TAP:Take_photo");
		assertEquals(host.activity.getString(R.string.no_permission_write), host.toast());
		host.step("ENTER");
		assertEquals(null, new File(Environment.getExternalStorageDirectory(), "DCIM/TVCamera").list());
	}
}
