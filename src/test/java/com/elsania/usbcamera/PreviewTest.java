/*
 * Checks start-up with one camera, none, an unplugged one and two. With one camera the tip is
 * hidden and the KEY_5 overlay reports a non-zero frame rate at 1920X1080 H264. No camera, or an
 * unplugged one, shows the not-found text, and two cameras are both listed for a choice. The first
 * test also checks that no HardwareDecoder thread outlives the app.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Start and live preview. */
public class PreviewTest extends AppTest {

	@Test
	public void oneCameraIsConnectedAndItsFramesAreShown() {
		// Decoder threads left by earlier tests are taken first, so only those started here are
		// counted.
		List<Thread> before = decoderThreads();
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		TextView tip = host.activity.findViewById(R.id.camera_tips);
		assertEquals(View.GONE, tip.getVisibility());
		host.step("KEY_5");
		host.run(1500);
		// The figure after the slash must start with 1-9, so a frame rate of 0 fails.
		assertTrue(host.screen(), host.screen().matches(".*FPS: *\\d+/ *[1-9]\\d*.*1920X1080,H264.*"));
		host.finish();
		List<Thread> left = decoderThreads();
		left.removeAll(before);
		assertEquals(List.of(), left); // the decoders' threads end with the app
	}

	static List<Thread> decoderThreads() {
		List<Thread> threads = new ArrayList<>();
		// getAllStackTraces lists only live threads, so decoders that have ended drop out.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("HardwareDecoder")) threads.add(t);
		return threads;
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
