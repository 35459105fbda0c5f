package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.usbcamera.menu.adapter.FaceManagerAdapter;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Faces. */
public class FacesTest extends AppTest {
	static final String CAMERA = "/dev/bus/usb/001/121";

	/** Confirms the name dialog and waits up to 15 s for the "add success" tip. */
	void addFace() {
		host.click("OK");
		TextView tip = host.activity.findViewById(R.id.add_face_tips);
		String success = host.activity.getString(R.string.add_success);
		// 300 tries of 50 ms; the tip must be both shown and say success.
		for (int i = 0; i < 300 && !(tip.isShown() && success.equals(tip.getText().toString())); i++) host.run(50);
		assertEquals(success, tip.getText().toString());
		host.run(2000);
	}

	List<Integer> savedOnCamera() {
		// Reads the ids from the camera itself, not from the app's list.
		return UVCCameraApplication.mUVCCameraProxy.getAllFaceFeatureID(host.devices.get(CAMERA));
	}

	@Test
	public void addListDeleteAndClearFaces() {
		// The camera reports one face while faces are added.
		UVCCamera.faces = List.of(new FaceInfo(new Rect(864, 432, 1056, 648), 30, 1, 0, 0, 1));
		host.plugCamera("9381", CAMERA);
		host.launch(null);
		steps("MENU TAP:Camera_settings TAP:Camera_control TAP:Faces TAP:Add_face TYPE:Anna");
		addFace();
		steps("TAP:Face_list");
		assertEquals("1 | Anna | Clear all | Delete", host.screen());
		// the list is read again at once, maybe before the camera's own thread has deleted the face: look again
		steps("TAP:Anna TAP:Delete BACK TAP:Face_list");
		assertEquals("Clear all | Delete", host.screen());
		assertEquals(List.of(), savedOnCamera());

		steps("BACK TAP:Add_face");
		addFace();
		steps("TAP:Face_list");
		// The second face is added with no name typed and lists as null.
		assertEquals("1 | null | Clear all | Delete", host.screen());
		steps("TAP:Clear_all");
		assertEquals("Clear all | Delete", host.screen());
		assertEquals(List.of(), savedOnCamera());
	}

	/** A recycled face row shows its own item's check box, not the one it showed before. */
	@Test
	public void aRecycledRowShowsItsOwnCheckBox() {
		// Items are id%name; the checked items hold ids, so "1" is Anna.
		FaceManagerAdapter adapter = new FaceManagerAdapter(RuntimeEnvironment.getApplication(), R.layout.face_manager_item, List.of("1%Anna", "2%Bob"));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, list);
		((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
		adapter.getCheckedItems().add("1"); // as a click on Anna does
		assertFalse(((CheckBox) adapter.getView(1, row, list).findViewById(R.id.checkbox)).isChecked());
		assertTrue(((CheckBox) adapter.getView(0, row, list).findViewById(R.id.checkbox)).isChecked());
	}
}
