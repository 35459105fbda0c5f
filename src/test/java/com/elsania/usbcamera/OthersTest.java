package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import org.junit.Test;

import java.util.ArrayList;

/** Job 11: others (model 9381). */
public class OthersTest extends AppTest {
	static final String CAMERA = "/dev/bus/usb/001/111";

	@Test
	public void settingsAreKeptOrConfirmedAndSentToTheCamera() {
		host.plugCamera("9381", CAMERA);
		host.launch(null);
		// compatible mode on, microphone off, LDC level 1, up/down keys on; MENU asks to apply the LDC level
		steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Others DPAD_DOWN DPAD_RIGHT DPAD_DOWN DPAD_DOWN DPAD_RIGHT"
				+ " DPAD_DOWN DPAD_RIGHT DPAD_DOWN DPAD_RIGHT MENU");
		assertEquals(host.activity.getString(R.string.ldc_changed_tips) + " | OK | Cancel", String.join(" | ",
				host.texts(host.dialog().getWindow().getDecorView(), new ArrayList<>())));
		steps("OK");
		UsbDevice camera = host.devices.get(CAMERA);
		assertEquals(1, UVCCameraApplication.mUVCCameraProxy.getCameraLDCLevel(camera));
		// the camera restarts with the new level; the preview comes back in the SurfaceView
		steps("UNPLUG_CAMERA:" + CAMERA + " PLUG_CAMERA:9381," + CAMERA + " WAIT:2000 DPAD_UP");
		assertEquals(0f, host.activity.findViewById(R.id.textureView).getAlpha(), 0);
		assertEquals(60, UVCCameraApplication.mUVCCameraProxy.getCameraUpDown(camera));

		// portrait mode: BACK asks to apply it
		steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Others DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_RIGHT BACK");
		assertTrue(host.dialog() != null);
		steps("OK");
		assertTrue(UVCCameraApplication.mUVCCameraProxy.getPortraitMode(camera));

		host.finish();
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Others");
		assertEquals("Compatible mode | < | On | > | All USB devices | < | On | > | Microphone | < | Off | > | LDC level | < | 1 | >"
				+ " | Up/down keys move camera | < | On | > | Portrait mode | < | On | >", host.screen());
	}
}
