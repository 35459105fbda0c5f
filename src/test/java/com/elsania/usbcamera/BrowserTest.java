/*
 * Drives the photo and video browser from start to end: two files are written under external
 * storage, the app is launched with a camera and the browser is opened from the menu, then each
 * entry is opened, one is deleted, the rest are deleted at once, and BACK returns to the preview.
 * The order of steps matters: ENTER opens the selected photo, DPAD_RIGHT moves to the video, and
 * the single delete then removes that video, not the photo.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The photo and video browser. */
public class BrowserTest extends AppTest {

	/**
	 * Three bytes make the file exist and be non-empty; mkdirs first creates DCIM/TVCamera or
	 * Movies/TVCamera, which Files.write would not create.
	 */
	static File file(String path) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[]{1, 2, 3});
		return f;
	}

	String viewed() {
		// Only the last started intent is checked, so each call sees what the most recent ENTER
		// asked for.
		Intent last = host.started.get(host.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, last.getAction());
		return last.getType();
	}

	@Test
	public void listsOpensAndDeletesThePhotosAndVideos() throws Exception {
		File photo = file("DCIM/TVCamera/20250101120000000.jpg");
		File video = file("Movies/TVCamera/H264_20250101120100000.mp4");
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		host.step("MENU");
		host.step("TAP:Photos_and_videos");
		assertTrue(host.top instanceof PhotoVideoBrowserActivity);
		// The photo is expected to be listed before the video, both at the end of the screen.
		assertTrue(host.screen(), host.screen().endsWith(" | " + photo.getName() + " | " + video.getName()));
		host.step("ENTER");
		assertEquals("image/jpeg", viewed());
		host.step("DPAD_RIGHT");
		host.step("ENTER");
		assertEquals("video/mp4", viewed());
		host.step("MENU");
		host.step("TAP:Delete");
		host.step("OK");
		assertEquals(host.activity.getString(R.string.file_delete_succeed), host.toast());
		assertFalse(video.exists());
		host.step("MENU");
		host.step("TAP:Delete_all");
		host.step("OK");
		assertFalse(photo.exists());
		// After Delete all the grid's adapter holds no items.
		assertEquals(0, ((GridView) host.top.findViewById(R.id.gv_files)).getCount());
		host.key(KeyEvent.KEYCODE_BACK);
		host.follow();
		// Once the browser has finished, host.top is null and the main activity's tip shows the
		// start preview text.
		assertNull(host.top);
		TextView tip = host.activity.findViewById(R.id.camera_tips);
		assertEquals(host.activity.getString(R.string.on_start_preview), tip.getText().toString());
		// Polls up to 50 times at 200 ms, 10 s in all, until the tip is hidden.
		for (int i = 0; i < 50 && tip.getVisibility() != View.GONE; i++) host.run(200);
		assertEquals(View.GONE, tip.getVisibility());
	}
}
