/*
 * Tests the firmware upgrade from a zip on a plugged stick. The first test expects an empty stick
 * to give the no-update-file toast, then copies the zip on, confirms, unplugs the camera and plugs
 * the download gadget; it then checks the unpacked images in the external cache and the tips
 * shown: an unzip tip, an updating percentage that never goes down and ends at 100, then update
 * complete and rebooting as the last two. The second test changes one byte of the zip and expects
 * the failed tip and no temp folder. FirmwareUpdateTest and MenusTest also use watch and
 * untilRebooting.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.serenegiant.usb.UVCCamera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Firmware upgrade (DFU) from a zip on a USB stick. */
public class DfuTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records every text the camera tip shows. */
	static List<String> watch(TextView tip) {
		// Every text set on the tip is appended in order, repeats included; the list keeps growing
		// while the app runs.
		List<String> seen = new ArrayList<>();
		tip.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				seen.add(s.toString());
			}
		});
		return seen;
	}

	/** Lets the app run until the tip shows the camera rebooting (at most 60 s). */
	static void untilRebooting(Start.Host host, List<String> seen) {
		String rebooting = host.activity.getString(R.string.camera_rebooting);
		// 600 runs of 100 ms make the 60 s; if rebooting never shows, this returns quietly and the
		// asserts after it fail.
		for (int i = 0; i < 600 && !seen.contains(rebooting); i++) host.run(100);
	}

	@Test
	public void zipOnTheStickIsSentToTheDownloadGadgetAltByAlt() throws Exception {
		UVCCamera.model = "9381";
		File stick = tmp.newFolder("stick");
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		host.step("PLUG_STICK:" + stick);
		for (String s : "MENU Camera_settings About Upgrade_firmware_from_USB OK".split(" ")) host.step(s);
		assertEquals(host.activity.getString(R.string.no_update_file), host.toast());

		Files.copy(new File("stubs/update-server/9381.zip").toPath(), new File(stick, "9381.zip").toPath());
		host.step("Upgrade_firmware_from_USB");
		host.step("OK");
		// With the zip copied on, the toast names the model it found.
		assertEquals(host.activity.getString(R.string.find_update_zip) + " for 9381", host.toast());
		host.step("UNPLUG_CAMERA");
		// Watching starts after the camera is unplugged and before the gadget is plugged, so the
		// first tip of the upgrade is recorded.
		List<String> seen = watch(host.activity.findViewById(R.id.camera_tips));
		host.plugGadget("9381");
		untilRebooting(host, seen);

		File images = new File(host.activity.getExternalCacheDir(), "9381");
		assertTrue(new File(images, "boot/u-boot_spinand.xz.img.bin").isFile() && new File(images, "customer.ubifs").isFile());
		String text = String.join("\n", seen);
		assertTrue(text, text.contains(host.activity.getString(R.string.dfu_unzip)));
		float last = -1;
		int steps = 0;
		String updating = host.activity.getString(R.string.camera_updating);
		for (String t : seen) {
			if (!t.startsWith(updating)) continue;
			// Each updating tip is that prefix, a number and one final character that is cut off:
			// the prefix followed by 42.50% gives 42.5.
			float p = Float.parseFloat(t.substring(updating.length(), t.length() - 1));
			assertTrue(text, p >= last);
			last = p;
			steps++;
		}
		// More than 50 progress tips, and the last one exactly 100.
		assertTrue(text, steps > 50 && last == 100f);
		// Update complete must be the last-but-one tip, with rebooting the last one.
		assertEquals(text, seen.size() - 2, seen.lastIndexOf(host.activity.getString(R.string.camera_update_complete)));
		assertEquals(host.activity.getString(R.string.camera_rebooting), seen.get(seen.size() - 1));
	}

	/** A zip whose image fails its check (one byte changed) is not sent: the tip says the upgrade failed, no temp folder stays. */
	@Test
	public void aDamagedZipFailsTheUpgrade() throws Exception {
		UVCCamera.model = "9381";
		File stick = tmp.newFolder("stick");
		byte[] zip = Files.readAllBytes(new File("stubs/update-server/9381.zip").toPath());
		// ISO-8859-1 maps each byte to one char, so the string index of the first "image kernel"
		// is its byte offset; XOR with 0xff inverts that byte.
		zip[new String(zip, "ISO-8859-1").indexOf("image kernel")] ^= 0xff; // 9381/kernel is stored as it is
		Files.write(new File(stick, "9381.zip").toPath(), zip);
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		host.step("PLUG_STICK:" + stick);
		steps("MENU Camera_settings About Upgrade_firmware_from_USB OK UNPLUG_CAMERA");
		List<String> seen = watch(host.activity.findViewById(R.id.camera_tips));
		host.plugGadget("9381");
		// 5 s is given for the check to fail, after which the failed tip must be the last one.
		host.run(5000);
		assertEquals(host.activity.getString(R.string.camera_update_failed), seen.get(seen.size() - 1));
		assertFalse(new File(host.activity.getExternalCacheDir(), "temp").exists());
	}
}
