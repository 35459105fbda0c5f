/*
 * Checks that the mirror and flip menu sends each new value to the camera and that the last one is
 * sent again on the next launch. The values are read back from the messages logged under the
 * UVCCamera tag.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Mirror and flip. */
public class MirrorFlipTest extends AppTest {

	/** The mirror values the camera was sent (it logs each one). */
	static List<String> sent() {
		List<String> values = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UVCCamera")) {
			// The "mirror " prefix is seven characters, so substring(7) turns "mirror 4" into "4".
			if (item.msg.startsWith("mirror ")) values.add(item.msg.substring(7));
		}
		return values;
	}

	@Test
	public void eachChangeSendsTheCameraItsValueAndIsKept() {
		host.plugCamera("9381", "/dev/bus/usb/001/081");
		host.launch(null);
		for (String step : ("MENU TAP:Camera_settings TAP:Camera_control TAP:Mirror_and_flip"
				+ " DPAD_RIGHT DPAD_DOWN DPAD_DOWN DPAD_RIGHT DPAD_UP DPAD_LEFT").split(" ")) host.step(step);
		assertEquals("Mirror | < | Off | > | Flip | < | On | >", host.screen());
		// normal on opening, then mirror, mirror and flip, flip
		assertEquals(List.of("1", "4", "3", "2"), sent());

		host.finish();
		host.launch(null);
		// The log is not cleared between the launches, so index 4 is the first value logged after
		// the relaunch. It must be 2, the flip-only value set last.
		assertEquals("2", sent().get(4));
		for (String step : "MENU TAP:Camera_settings TAP:Camera_control TAP:Mirror_and_flip DPAD_DOWN DPAD_DOWN DPAD_LEFT".split(" ")) host.step(step);
		assertEquals("Mirror | < | Off | > | Flip | < | Off | >", host.screen());
		// Turning flip off from flip-only sends 1, the same value sent on the first opening.
		assertEquals("1", sent().get(5));
	}
}
