package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elsania.usbcamera.update.CheckVersion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

/** App update check against the update server. */
public class AppUpdateTest extends AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The update server's stand-in in this JVM: a static file server over dir, set as the app's UPDATE_SERVER. */
	static HttpServer serve(File dir) throws IOException {
		// Port 0 lets the system pick a free port.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// The request path is resolved under dir; anything that is not a file gets a 404 with
			// no body.
			File f = new File(dir, x.getRequestURI().getPath());
			byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			x.getResponseHeaders().add("Connection", "close"); // no kept-alive connection for a later server on the same port
			// -1 sends no body at all; 0 would start a chunked one.
			x.sendResponseHeaders(f.isFile() ? 200 : 404, b.length > 0 ? b.length : -1);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		// Points the app here instead of the unreachable address newProcess set.
		CheckVersion.UPDATE_SERVER = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		return s;
	}

	/** The app runs with its camera; then the update server answers with this app version. */
	@Before
	public void start() {
		// JUnit runs a superclass's @Before first, so this launch sees the statics newProcess
		// reset.
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		host.launch(null);
	}

	void server(int appVersion) throws IOException {
		// newFolder fails if the folder already exists, so call this once per test.
		File dir = tmp.newFolder("server");
		// The tests below take 2 as newer than the running app and 1 as the same.
		Files.writeString(new File(dir, "app_version.json").toPath(), "{\"version\": " + appVersion + ", \"url\": \"TVCamera.apk\"}");
		Files.copy(new File("stubs/update-server/TVCamera.apk").toPath(), new File(dir, "TVCamera.apk").toPath());
		server = serve(dir);
	}

	@Test
	public void newerVersionIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
		server(2);
		steps("MENU Camera_settings About Check_app_update");
		// Up to 30 s for the update dialog.
		for (int i = 0; i < 300 && host.dialog() == null; i++) host.run(100);
		assertTrue(host.texts(host.dialog().getWindow().getDecorView(), new ArrayList<>()).contains(host.activity.getString(R.string.app_upgrade_tips)));
		host.step("Update");
		Intent install = host.started.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// FileProvider keeps its roots per process, and this JVM runs many app instances: check the provider and the file
		assertEquals("com.elsania.usbcamera.fileProvider", install.getData().getAuthority());
		assertTrue(install.getData().getPath().endsWith("/TVCamera.apk"));
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(host.activity.getExternalCacheDir(), "TVCamera.apk");
		// The whole file was downloaded into the external cache directory.
		assertEquals(new File("stubs/update-server/TVCamera.apk").length(), apk.length());
	}

	@Test
	public void sameVersionShowsTheLatestVersionTip() throws Exception {
		server(1);
		steps("MENU Camera_settings About Check_app_update");
		assertTrue(host.screen(), host.screen().startsWith(host.activity.getString(R.string.lastest_version_tip) + " | About"));
	}
}
