/*
 * Drives the Others menu of a model 9381 camera. It checks that the LDC level and portrait mode
 * each wait for a dialog and reach the camera proxy after OK, and that every setting shows again
 * after a relaunch. A second test builds the list adapter directly. It checks that a row view
 * reused for another position reports clicks for that new position.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.ListView;

import com.elsania.usbcamera.menu.adapter.OthersMenuListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Others (model 9381). */
public class OthersTest extends AppTest {
	static final String CAMERA = "/dev/bus/usb/001/111";

	@Test
	public void settingsAreKeptOrConfirmedAndSentToTheCamera() {
		host.plugCamera("9381", CAMERA);
		host.launch(null);
		// compatible mode on, microphone off, LDC level 1, up/down keys on; MENU asks to apply the LDC level
		steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Others DPAD_DOWN DPAD_RIGHT DPAD_DOWN DPAD_DOWN DPAD_RIGHT"
				+ " DPAD_DOWN DPAD_RIGHT DPAD_DOWN DPAD_RIGHT MENU");
		// The dialog's texts are its message and its two buttons, joined in view order.
		assertEquals(host.activity.getString(R.string.ldc_changed_tips) + " | OK | Cancel", String.join(" | ",
				host.texts(host.dialog().getWindow().getDecorView(), new ArrayList<>())));
		steps("OK");
		UsbDevice camera = host.devices.get(CAMERA);
		assertEquals(1, UVCCameraApplication.mUVCCameraProxy.getCameraLDCLevel(camera));
		// the camera restarts with the new level; the preview comes back in the SurfaceView
		steps("UNPLUG_CAMERA:" + CAMERA + " PLUG_CAMERA:9381," + CAMERA + " WAIT:2000 DPAD_UP");
		// After the camera is unplugged and plugged back, a TextureView alpha of 0 is how the test
		// tells that the preview is in the SurfaceView.
		assertEquals(0f, host.activity.findViewById(R.id.textureView).getAlpha(), 0);
		// The up/down-keys value is still 60 after the replug, so the setting survived the
		// restart.
		assertEquals(60, UVCCameraApplication.mUVCCameraProxy.getCameraUpDown(camera));

		// portrait mode: BACK asks to apply it
		steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Others DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_DOWN DPAD_RIGHT BACK");
		assertTrue(host.dialog() != null);
		steps("OK");
		assertTrue(UVCCameraApplication.mUVCCameraProxy.getPortraitMode(camera));

		host.finish();
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Others");
		// No step changed All USB devices, so On is the value it has untouched.
		assertEquals("Compatible mode | < | On | > | All USB devices | < | On | > | Microphone | < | Off | > | LDC level | < | 1 | >"
				+ " | Up/down keys move camera | < | On | > | Portrait mode | < | On | >", host.screen());
	}

	/** A recycled row's buttons change the setting the row now shows. */
	@Test
	public void aRecycledRowsButtonsChangeItsOwnSetting() {
		// The labels and the all-zero values only fill the rows. The test needs just the
		// positions.
		OthersMenuListAdapter adapter = new OthersMenuListAdapter(RuntimeEnvironment.getApplication(), R.layout.mirror_flip_menu_item,
				List.of("Compatible mode", "Device filter", "Microphone", "LDC level"), new int[]{0, 0, 0, 0});
		List<Integer> clicked = new ArrayList<>();
		adapter.setOnItemClickListener((position, isLeft) -> clicked.add(position));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// The view built for position 0 is passed back as convertView for position 1, as a
		// ListView does when it recycles a row.
		View row = adapter.getView(0, null, list);
		// A click on the reused row's left button must report position 1, not the 0 it was built
		// for.
		adapter.getView(1, row, list).findViewById(R.id.left).performClick();
		assertEquals(List.of(1), clicked);
	}
}
