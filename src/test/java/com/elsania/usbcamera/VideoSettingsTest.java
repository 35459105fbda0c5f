/*
 * Checks the video settings menu. DPAD keys and a touch on the contrast seek bar set brightness,
 * contrast and backlight compensation, and each value reaches the camera proxy. The values are
 * given again to the camera after it is replugged, and Reset brings back the defaults. A second
 * test builds the adapter directly to check that a recycled seek bar row reports its new position.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elsania.usbcamera.menu.adapter.VideoSettingMenuListAdapter;
import com.elsania.usbcamera.menu.utils.VideoParams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Video settings. */
public class VideoSettingsTest extends AppTest {
	static final String CAMERA = "/dev/bus/usb/001/071";
	/**
	 * Flags passed to getVideoIQValue to pick which setting is read back from the proxy.
	 */
	static final int BRIGHTNESS = 0x80000001, CONTRAST = 0x80000002, BACKLIGHT = 0x80000100;

	int camera(int flag) {
		return UVCCameraApplication.mUVCCameraProxy.getVideoIQValue(host.devices.get(CAMERA), flag);
	}

	@Test
	public void keysAndSeekBarSetTheCameraAndTheValuesComeBackOnTheNextStart() {
		host.plugCamera("9381", CAMERA);
		host.launch(null);
		// Two DPAD_RIGHT presses raise brightness from 50 to 52. Two DPAD_DOWN presses reach
		// backlight compensation, and DPAD_RIGHT sets it to 1.
		steps("MENU TAP:Camera_settings TAP:Video_settings DPAD_RIGHT DPAD_RIGHT DPAD_DOWN DPAD_DOWN DPAD_RIGHT");
		// Child 1 of the second-level list is the contrast row.
		SeekBar contrast = ((ViewGroup) host.activity.findViewById(R.id.lv_second_settings_list)).getChildAt(1).findViewById(R.id.seekbar_progress);
		long t = SystemClock.uptimeMillis();
		// The x is 20% of the track width past the left padding. The assertion below expects that
		// touch to give a contrast of 20.
		float x = contrast.getPaddingLeft() + (contrast.getWidth() - contrast.getPaddingLeft() - contrast.getPaddingRight()) * 0.2f;
		// A DOWN then an UP 50 ms later at the same point makes a tap at x.
		contrast.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, contrast.getHeight() / 2f, 0));
		contrast.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, contrast.getHeight() / 2f, 0));
		host.run(500);
		assertEquals("Brightness | 52 | Contrast | 20 | Backlight compensation | 1 | Reset", host.screen());
		assertEquals(52, camera(BRIGHTNESS));
		assertEquals(20, camera(CONTRAST));
		assertEquals(1, camera(BACKLIGHT));

		// the next start: a new camera object at its defaults is given the saved values
		steps("UNPLUG_CAMERA:" + CAMERA + " PLUG_CAMERA:9381," + CAMERA + " WAIT:2000");
		assertEquals(52, camera(BRIGHTNESS));
		assertEquals(20, camera(CONTRAST));
		assertEquals(1, camera(BACKLIGHT));

		steps("MENU TAP:Camera_settings TAP:Video_settings TAP:Reset");
		assertEquals("Brightness | 50 | Contrast | 50 | Backlight compensation | 0 | Reset", host.screen());
		assertEquals(50, camera(BRIGHTNESS));
		assertEquals(50, camera(CONTRAST));
		assertEquals(0, camera(BACKLIGHT));
	}

	/** A recycled seek bar row reports the setting it now shows. */
	@Test
	public void aRecycledSeekBarReportsItsOwnSetting() {
		VideoSettingMenuListAdapter adapter = new VideoSettingMenuListAdapter(RuntimeEnvironment.getApplication(),
				R.layout.video_setting_menu_item, List.of("Brightness", "Contrast", "Backlight", "Reset"), VideoParams.getInstance());
		List<Integer> reported = new ArrayList<>();
		adapter.setOnSeekBarListener((pos, progress, fromUser) -> reported.add(pos));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// The view built for position 0 is passed back for position 1, as a ListView does when it
		// recycles a row.
		View row = adapter.getView(0, null, list);
		SeekBar bar = adapter.getView(1, row, list).findViewById(R.id.seekbar_progress);
		// Setting a value different from the current one makes the bar report a change. 77 is used
		// unless the bar already holds it.
		bar.setProgress(bar.getProgress() == 77 ? 78 : 77);
		// The last report must name position 1, the row the reused view now shows, not 0.
		assertEquals(1, (int) reported.get(reported.size() - 1));
	}
}
