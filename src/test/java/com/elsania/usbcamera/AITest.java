package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elsania.camerasdk.utils.CoordInfo;
import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.usbcamera.utils.DrawView;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** AI (model 9381): the overlay draws what the camera reports. */
public class AITest extends AppTest {

	/** Waits up to 10 s for the overlay to draw this. */
	void overlayShows(String drawn) {
		// 100 tries of 100 ms make the 10 s; on timeout the assert shows the last overlay drawn.
		for (int i = 0; i < 100 && !host.overlay().equals(drawn); i++) host.run(100);
		assertEquals(drawn, host.overlay());
	}

	/** Face AI, then body AI: the camera sees a man of 30 in the middle and a body at the left (1920x1080; the overlay is 320x180). */
	void faceThenBody(String camera) {
		// The overlay is a sixth of the frame each way: face 864,432,1056,648 becomes
		// 144,72,176,108, body 96,96,396,696 becomes 16,16,66,116.
		UVCCamera.faces = List.of(new FaceInfo(new Rect(864, 432, 1056, 648), 30, 1, 0, 0, 1));
		UVCCamera.bodies = List.of(new Rect(96, 96, 396, 696));
		host.plugCamera("9381", camera);
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:AI DPAD_DOWN DPAD_RIGHT DPAD_RIGHT DPAD_RIGHT");
		// The value shown is the one in force when the three BACKs close AI, Camera settings and
		// the menu.
		assertTrue(host.screen(), host.screen().startsWith("AI function | < | Face detection | >"));
		steps("BACK BACK BACK");
		overlayShows("rect 144,72,176,108 | Male,30 years");
		steps("MENU TAP:Camera_settings TAP:AI DPAD_RIGHT");
		assertTrue(host.screen(), host.screen().startsWith("AI function | < | Body detection | >"));
		steps("BACK BACK BACK");
		overlayShows("rect 16,16,66,116");
	}

	@Test
	public void byPolling() {
		faceThenBody("/dev/bus/usb/001/131");
	}

	@Test
	public void byTheRndisCallback() {
		// With rndis set the camera reports through the callbacks, which log their JSON under the
		// tag CAMDBG.
		UVCCamera.rndis = true;
		faceThenBody("/dev/bus/usb/001/132");
		List<String> json = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CAMDBG")) {
			if (item.msg.startsWith("onFaceInfo") || item.msg.startsWith("onBodyInfo")) json.add(item.msg);
		}
		// The JSON keeps the camera's own 1920x1080 coordinates, not the overlay's.
		assertTrue(json.contains("onFaceInfo = {\"FaceRect\":{\"size\":1,\"info\":[{\"rect\":\"864,432,1056,648\",\"age\":30,\"distance\":1,\"gender\":0}]}}"));
		assertTrue(json.contains("onBodyInfo = {\"BodyInfo\":{\"size\":1,\"Rect\":[\"96,96,396,696\"],\"Coords\":[]}}"));
	}

	/** Body points scale to the overlay: on one larger than the preview a point right of the preview's width is still drawn. */
	@Test
	public void bodyPointsReachTheRightOfAnOverlayWiderThanThePreview() {
		DrawView view = new DrawView(RuntimeEnvironment.getApplication());
		// A 640x360 preview drawn on a 1280x720 canvas, so every coordinate doubles.
		view.initDrawView(640, 360, 0);
		view.setCoord(DrawView.AI_BODY_POINT, Map.of(0, List.of(new CoordInfo(50, 50), new CoordInfo(100, 100),
				new CoordInfo(0, 0), new CoordInfo(0, 0), new CoordInfo(500, 200))));
		List<String> lines = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				// Records each segment in whole pixels instead of painting it.
				lines.add((int) x0 + "," + (int) y0 + "-" + (int) x1 + "," + (int) y1);
			}
		});
		// (100,100) and (500,200) double to 200,200 and 1000,400; 1000 lies past the preview's
		// 640.
		assertTrue(lines.toString(), lines.contains("200,200-1000,400"));
	}
}
