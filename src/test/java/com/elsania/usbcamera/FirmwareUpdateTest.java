/*
 * Checks the camera firmware update from the server and the DFU that follows. The served folder
 * holds app_version.json, a camera_version.json whose single usable entry is the incremental one
 * from base 1.0, and the zip that entry names. The camera reports firmware 1.0; after launch
 * AppUpdateTest.serve starts the server and points UPDATE_SERVER at it, then the check is asked
 * for from the menu. Once the dialog's first text is the OTA title, the test confirms, unplugs the
 * camera, plugs the download gadget and uses DfuTest's helpers to see progress reach 100.00% and
 * the rebooting tip.
 */
package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.serenegiant.usb.UVCCamera;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Camera firmware update check, then DFU of the downloaded firmware. */
public class FirmwareUpdateTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;

	@After
	public void stopServer() {
		// The test assigns the server; stop(0) closes it with no wait.
		server.stop(0);
	}

	@Test
	public void incrementalFirmwareFromTheRunningVersionIsDownloadedAndSentToTheCamera() throws Exception {
		File dir = tmp.newFolder("server");
		// Version 1, as in AppUpdateTest's same-version case.
		Files.writeString(new File(dir, "app_version.json").toPath(), "{\"version\": 1, \"url\": \"TVCamera.apk\"}");
		// only the last entry fits the camera (pid 37761, firmware 1.0); the others point at missing files
		Files.writeString(new File(dir, "camera_version.json").toPath(), "[{\"board\": \"333\", \"fw_list\": ["
				+ "{\"pid\": \"37761\", \"version\": \"9.9\", \"upg_model\": \"full\", \"url\": \"no.zip\"}]},"
				+ "{\"board\": \"9381_v2\", \"fw_list\": ["
				+ "{\"pid\": \"819\", \"version\": \"9.9\", \"upg_model\": \"full\", \"url\": \"no.zip\"},"
				+ "{\"pid\": \"37761\", \"version\": \"1.0\", \"upg_model\": \"full\", \"url\": \"no.zip\"},"
				+ "{\"pid\": \"37761\", \"version\": \"2.0\", \"upg_model\": \"inc\", \"base_ver\": \"0.9\", \"url\": \"no.zip\"},"
				+ "{\"pid\": \"37761\", \"version\": \"2.0\", \"upg_model\": \"inc\", \"base_ver\": \"1.0\", \"url\": \"fw/9381.zip\"}]}]");
		new File(dir, "fw").mkdir();
		Files.copy(new File("stubs/update-server/9381.zip").toPath(), new File(dir, "fw/9381.zip").toPath());
		UVCCamera.firmwareVersion = "1.0";
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
		// Started after launch; it replaces the unreachable address set in newProcess.
		server = AppUpdateTest.serve(dir);
		steps("MENU Camera_settings About Check_firmware_update");
		// Polls up to 300 times at 100 ms, 30 s in all, for the dialog.
		for (int i = 0; i < 300 && host.dialog() == null; i++) host.run(100);
		List<String> texts = host.texts(host.dialog().getWindow().getDecorView(), new ArrayList<>());
		assertEquals(texts.toString(), host.activity.getString(R.string.camera_ota_title), texts.get(0));

		// the app reads the camera's face ids 3 s after the preview starts: leave it the camera till then
		for (int i = 0; i < 100 && host.activity.findViewById(R.id.camera_tips).isShown(); i++) host.run(100);
		// 3.5 s is half a second more than the 3 s the face ids need.
		host.run(3500);
		host.step("OK");
		host.step("UNPLUG_CAMERA");
		// After OK and the unplug, the screen shows only the start-update tip.
		assertEquals(host.activity.getString(R.string.camera_start_update), host.screen());
		List<String> seen = DfuTest.watch(host.activity.findViewById(R.id.camera_tips));
		host.plugGadget("9381");
		DfuTest.untilRebooting(host, seen);
		String text = String.join("\n", seen);
		// The progress shows two decimals, so the end is written as 100.00%.
		assertTrue(text, text.contains(host.activity.getString(R.string.camera_updating) + "100.00%"));
		assertTrue(text, seen.contains(host.activity.getString(R.string.camera_rebooting)));
	}
}
