package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;

/** Job 7: video settings. */
public class VideoSettingsTest extends AppTest {
	static final String CAMERA = "/dev/bus/usb/001/071";
	static final int BRIGHTNESS = 0x80000001, CONTRAST = 0x80000002, BACKLIGHT = 0x80000100;

	int camera(int flag) {
		return UVCCameraApplication.mUVCCameraProxy.getVideoIQValue(host.devices.get(CAMERA), flag);
	}

	@Test
	public void keysAndSeekBarSetTheCameraAndTheValuesComeBackOnTheNextStart() {
		host.plugCamera("9381", CAMERA);
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:Video_settings DPAD_RIGHT DPAD_RIGHT DPAD_DOWN DPAD_DOWN DPAD_RIGHT");
		SeekBar contrast = ((ViewGroup) host.activity.findViewById(R.id.lv_second_settings_list)).getChildAt(1).findViewById(R.id.seekbar_progress);
		long t = SystemClock.uptimeMillis();
		float x = contrast.getPaddingLeft() + (contrast.getWidth() - contrast.getPaddingLeft() - contrast.getPaddingRight()) * 0.2f;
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
}
