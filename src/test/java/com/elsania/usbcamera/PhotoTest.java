/*
 * Checks photo taking. ENTER and a tap each save a JPEG of the camera's still image and play the
 * shutter sound. An MJPEG preview 3840 wide gives a photo of that width. Without the storage
 * permission, a toast appears and nothing is saved. The helpers wait for files under DCIM/TVCamera
 * and read a JPEG's width from its header.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Environment;
import android.view.KeyEvent;

import com.elsania.usbcamera.menu.utils.USBReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Photos. */
public class PhotoTest extends AppTest {
	@Before
	public void setUp() throws Exception {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
	}

	File[] photos(int count) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/TVCamera");
		// Runs the host 200 ms at a time, at most 100 times, until the folder holds count files.
		// list() is null while the folder does not exist.
		for (int i = 0; i < 100 && (dir.list() == null || dir.list().length < count); i++) host.run(200);
		return dir.listFiles();
	}

	/** The width in the JPEG's SOF0 header. */
	static int jpegWidth(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// A JPEG starts with FF D8, so byte 1 must be D8.
		assertEquals(0xD8, b[1] & 0xff);
		for (int i = 2; i + 8 < b.length; i++) {
			// After the FF C0 marker come the length (2 bytes), the precision (1), the height (2)
			// and the width (2). The width is therefore the big-endian pair at i+7 and i+8, so 07
			// 80 gives 1920. The loop bound keeps i+8 inside the array.
			if ((b[i] & 0xff) == 0xFF && (b[i + 1] & 0xff) == 0xC0) return (b[i + 7] & 0xff) << 8 | b[i + 8] & 0xff;
		}
		// -1 when no SOF0 marker is found, which fails every width assertion.
		return -1;
	}

	@Test
	public void enterAndTapEachTakeTheCamerasStillImageWithTheShutterSound() throws Exception {
		host.launch(null);
		steps("MENU TAP:Take_photo ENTER TAP");
		File[] photos = photos(2);
		assertEquals(2, photos.length);
		for (File photo : photos) assertEquals(1920, jpegWidth(photo)); // the camera's still image size
		// mSoundPool is private, so reflection fetches it to count the shutter playbacks through
		// Robolectric's shadow.
		Field pool = MainActivity.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		assertEquals(2, shadowOf((SoundPool) pool.get(host.activity)).getResourcePlaybacks(R.raw.camera_click).size());
	}

	@Test
	public void mjpegFrom1920WideTakesThePreviewFrame() throws Exception {
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:Resolution");
		// Eight presses move from the first entry to the ninth, the MJPEG 3840 X 2160 one.
		for (int i = 0; i < 8; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.step("ENTER"); // MJPEG 3840 X 2160
		steps("MENU TAP:Take_photo ENTER");
		assertEquals(3840, jpegWidth(photos(1)[0]));
	}

	@Test
	public void withoutTheStoragePermissionNoPhotoModeOpens() {
		host.grant = false;
		host.launch(null);
		steps("MENU TAP:Take_photo");
		assertEquals(host.activity.getString(R.string.no_permission_write), host.toast());
		host.step("ENTER");
		// list() is null because the folder was never created.
		assertEquals(null, new File(Environment.getExternalStorageDirectory(), "DCIM/TVCamera").list());
		// the permission was asked for again and refused again: the app is still set up once
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.getBroadcastReceiver() instanceof USBReceiver).count());
	}
}
