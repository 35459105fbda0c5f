package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Job 1: start and live preview. */
public class PreviewTest extends AppTest {

	@Test
	public void oneCameraIsConnectedAndItsFramesAreShown() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		TextView tip = host.activity.findViewById(R.id.camera_tips);
		assertEquals(View.GONE, tip.getVisibility());
		host.step("KEY_5");
		host.run(1500);
		assertTrue(host.screen(), host.screen().matches(".*FPS: *\\d+/ *[1-9]\\d*.*1920X1080,H264.*"));
	}

	@Test
	public void noCameraShowsTheNotFoundTip() {
		host.launch(null);
		assertEquals(host.activity.getString(R.string.not_found_device), host.screen());
	}

	@Test
	public void unpluggingTheCameraShowsTheNotFoundTip() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		host.step("UNPLUG_CAMERA");
		assertEquals(host.activity.getString(R.string.not_found_device), host.screen());
	}

	@Test
	public void twoCamerasShowTheCameraChoiceList() {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.plugCamera("9381", "/dev/bus/usb/001/003");
		host.launch(null);
		assertEquals("Connecting to the camera... | USB Camera 9381 /dev/bus/usb/001/002 | USB Camera 9381 /dev/bus/usb/001/003",
				host.screen());
	}
}
