package com.elsania.usbcamera;

import com.elsania.usbcamera.update.CheckVersion;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** What the tests share: the host, a fresh start of the app's process, and the app ended after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * A new host per test, as JUnit makes a new instance for each test.
	 */
	final Start.Host host = new Start.Host();

	/** Statics outlive a test in this JVM: set them as a new process and a plain camera would have them. */
	@Before
	public void newProcess() {
		CheckVersion.UPDATE_SERVER = "http://127.0.0.1:9/"; // no update server unless the test serves one
		ReflectionHelpers.setStaticField(MainActivity.class, "PREVIEW_WIDTH", 1920);
		ReflectionHelpers.setStaticField(MainActivity.class, "PREVIEW_HEIGHT", 1080);
		ReflectionHelpers.setStaticField(MainActivity.class, "PREVIEW_MODE", 2);
		UVCCamera.faces = new ArrayList<>();
		UVCCamera.bodies = new ArrayList<>();
		UVCCamera.rndis = false;
	}

	@After
	public void endApp() {
		// Only a test that launched the app has an activity to finish.
		if (host.activity != null) host.finish();
	}

	/** The user's steps in order; returns what the screen then shows. */
	String steps(String steps) {
		// Steps split on single spaces, so names put underscores for their own spaces, as
		// Camera_settings.
		for (String s : steps.split(" ")) host.step(s);
		return host.screen();
	}
}
