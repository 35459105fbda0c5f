package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elsania.usbcamera.update.CheckVersion;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: resolution. */
@RunWith(RobolectricTestRunner.class)
public class ResolutionTest {
	static final String CAMERA = "/dev/bus/usb/001/061";
	final Start.Host host = new Start.Host();

	@After
	public void tearDown() {
		host.finish();
		newProcess();
	}

	/** The app keeps the preview size in statics: a new process starts from its defaults. */
	static void newProcess() {
		ReflectionHelpers.setStaticField(MainActivity.class, "PREVIEW_WIDTH", 1920);
		ReflectionHelpers.setStaticField(MainActivity.class, "PREVIEW_HEIGHT", 1080);
		ReflectionHelpers.setStaticField(MainActivity.class, "PREVIEW_MODE", 2);
	}

	Size cameraSize() {
		return UVCCameraApplication.mUVCCameraProxy.getPreviewSize(host.devices.get(CAMERA));
	}

	@Test
	public void chosenSizeRestartsThePreviewAndIsUsedOnTheNextStart() {
		CheckVersion.UPDATE_SERVER = "http://127.0.0.1:1/";
		host.plugCamera("9381", CAMERA);
		host.launch(null);
		for (String step : "MENU TAP:Camera_settings TAP:Resolution".split(" ")) host.step(step);
		assertTrue(host.screen(), host.screen().startsWith("H264: | 1920 X 1080 | @30FPS | H264: | 3840 X 2160 | @30FPS | H264: | 1280 X 720"));
		host.step("TAP:1280_X_720");
		host.step("KEY_5");
		host.run(1500);
		assertEquals(1280, cameraSize().width);
		assertTrue(host.screen(), host.screen().matches(".*FPS: *\\d+/ *[1-9]\\d*.*1280X720,H264.*"));

		for (String step : "MENU TAP:Camera_settings TAP:Resolution TAP:1280_X_720".split(" ")) host.step(step);
		assertEquals(host.activity.getString(R.string.current_size), ShadowToast.getTextOfLatestToast());

		host.finish();
		newProcess();
		host.launch(null);
		host.run(1500);
		assertEquals(1280, cameraSize().width);
		assertEquals(UVCCamera.FRAME_FORMAT_H264, cameraSize().frame_type);
	}
}
