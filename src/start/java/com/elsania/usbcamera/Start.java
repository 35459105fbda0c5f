/*
 * Runs the app's MainActivity under Robolectric as a scripted session. main() hands the
 * command-line words to the JUnit test start(), which reads --key=value options, sets up a Host
 * and replays every other word as a user step. After launch and after each step it prints the
 * screen, any dialog, the AI overlay, new toasts, started intents and new or resized files. Host
 * holds the system side: USB devices in UsbManager, mounted volumes through ShadowVolumes, StatFs
 * figures, permission answers, codecs and a microphone. Each step ends by running the main looper
 * in real time and switching between MainActivity and any activity it started.
 */
package com.elsania.usbcamera;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elsania.camerasdk.utils.FaceInfo;
import com.serenegiant.usb.UVCCamera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs TVCamera's MainActivity in Robolectric (the host), with a stand-in USB camera
 * plugged into Robolectric's USB host, storage and audio permissions granted, StatFs figures taken
 * from the real folders, and the codecs a TV box has. It takes the user's steps from the command
 * line and after each prints what the screen shows and the files written. It is not a test.
 * Tests use {@link Host} to drive the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {
	/**
	 * Exits with 0 when the test passed and 1 otherwise, after printing each failure's stack
	 * trace.
	 */
	public static void main(String[] a) {
		// the test runs in Robolectric's own class loader: the steps go there as a system property
		System.setProperty("tvcamera.steps", String.join(" ", a));
		Result r = new JUnitCore().run(Start.class);
		for (Failure f : r.getFailures()) System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		// Words like --model=333 become options and everything else is a step, kept in order;
		// '--camera=2 MENU DPAD_DOWN' plugs two cameras, then presses MENU and DPAD_DOWN.
		Map<String, String> options = new HashMap<>();
		List<String> steps = new ArrayList<>();
		for (String w : System.getProperty("tvcamera.steps", "").trim().split("\\s+")) {
			if (w.isEmpty()) continue;
			if (w.startsWith("--") && w.contains("=")) options.put(w.substring(2, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
			else steps.add(w);
		}
		// Options: log echoes Android logs to stdout; model sets the camera model (default 9381);
		// grant=no denies permissions; free sets free space in MB; rndis=yes sets UVCCamera.rndis;
		// camera=no plugs none and camera=2 plugs a second; mode goes into MainActivity's intent.
		if (options.containsKey("log")) ShadowLog.stream = System.out;
		Host host = new Host();
		host.model = options.getOrDefault("model", "9381");
		host.grant = !"no".equals(options.get("grant"));
		if (options.containsKey("free")) host.freeMb = Long.parseLong(options.get("free"));
		UVCCamera.rndis = "yes".equals(options.get("rndis"));
		if (!"no".equals(options.get("camera"))) host.plugCamera(host.model, "/dev/bus/usb/001/002");
		if ("2".equals(options.get("camera"))) host.plugCamera(host.model, "/dev/bus/usb/001/003");
		host.launch(options.get("mode"));
		host.print("start");
		// the app may end its own process (System.exit, e.g. OK in the exit dialog): say so
		Thread exited = new Thread(() -> System.out.println("(the app ended its process)"));
		// The hook is removed again before finish() and main's own System.exit, so the note shows
		// only when the app exits during a step.
		Runtime.getRuntime().addShutdownHook(exited);
		for (String step : steps) {
			host.step(step);
			host.print(step);
		}
		Runtime.getRuntime().removeShutdownHook(exited);
		host.finish();
	}

	/** The host's part: devices, storage, permissions, keys and what the screen shows. */
	public static class Host {
		public String model = "9381";
		public boolean grant = true;
		/**
		 * Free space in MB that StatFs reports; a negative value means the folder's real usable
		 * space.
		 */
		public long freeMb = -1;
		public MainActivity activity;
		public ActivityController<MainActivity> controller;
		/** The app's own activity MainActivity started (the browser), while it is in front; else null. */
		public android.app.Activity top;
		ActivityController<? extends android.app.Activity> topController;
		/**
		 * Intents started since the last print; print() lists them and then clears the list.
		 */
		final List<Intent> started = new ArrayList<>();
		/**
		 * Plugged devices by device name; the TreeMap keeps them sorted by name.
		 */
		final Map<String, UsbDevice> devices = new TreeMap<>();
		/**
		 * Path to the length last printed, so print() reports only new or changed files.
		 */
		final Map<String, Long> filesSeen = new HashMap<>();
		String lastToast;
		/**
		 * The last permission request answered, compared by identity so the same request is not
		 * answered twice.
		 */
		Object answered;

		public Host() {
			// volumes is static and outlives any one Host, so each new Host starts with no stick
			// mounted.
			ShadowVolumes.volumes.clear(); // a new machine: no USB stick yet
		}

		UsbManager usbManager() {
			return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.USB_SERVICE);
		}

		public void launch(String mode) {
			Application app = RuntimeEnvironment.getApplication();
			// Permissions are only granted up front; with grant=no the app's requests are later
			// denied by answerPermissions.
			if (grant) {
				shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
			}
			// Puts three video decoders and an AAC encoder in the codec list, so the app's
			// MediaCodecList lookups find them.
			addCodec("OMX.amlogic.avc.decoder.awesome", MediaFormat.MIMETYPE_VIDEO_AVC, false);
			addCodec("OMX.amlogic.hevc.decoder.awesome", MediaFormat.MIMETYPE_VIDEO_HEVC, false);
			addCodec("OMX.amlogic.mjpeg.decoder.awesome", "video/mjpeg", false);
			addCodec("OMX.google.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			registerStats(Environment.getExternalStorageDirectory());
			ShadowAudioRecord.setSource(new Microphone());
			Intent intent = new Intent(app, MainActivity.class);
			if (mode != null) intent.putExtra("mode", mode);
			// setup() takes MainActivity through create, start and resume and makes it visible.
			controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
			activity = controller.get();
			answerPermissions();
			TextureView texture = activity.findViewById(R.id.textureView);
			if (texture != null && texture.getSurfaceTextureListener() != null) {
				// the display makes the TextureView's surface available once it is laid out
				texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
			}
			// Gives the app's threads three seconds of real time before the first printout.
			run(3000);
			follow();
		}

		/** The user answers the system's permission dialog with no, each time the app asks. */
		void answerPermissions() {
			org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
			// Each requested permission is denied, and the activity's result callback is called
			// directly as the system dialog would call it.
			if (!grant && asked != null && asked != answered) {
				answered = asked;
				int[] denied = new int[asked.requestedPermissions.length];
				java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
				activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
			}
		}

		public android.app.Activity front() {
			return top != null ? top : activity;
		}

		/** The system's part for the app's own activities: a started one comes to the front and MainActivity stops; when it finishes, MainActivity comes back. */
		void follow() {
			answerPermissions();
			Application app = RuntimeEnvironment.getApplication();
			Intent i;
			// Takes every activity started since the last call. Only one from the app's own
			// package is brought up at a time; the others are just recorded for print().
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				started.add(i);
				if (top == null && i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) {
					// Same order as the system: MainActivity pauses, the new activity is created
					// and resumed, and then MainActivity stops.
					controller.pause();
					try {
						topController = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Activity.class), i).setup();
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
					top = topController.get();
					controller.stop();
					run(500);
				}
			}
			// When the front activity finishes, for example after BACK in the browser,
			// MainActivity restarts and resumes before the other one is stopped and destroyed.
			if (top != null && top.isFinishing()) {
				topController.pause();
				controller.restart().resume();
				topController.stop().destroy();
				top = null;
				run(500);
			}
		}

		void addCodec(String name, String mime, boolean encoder) {
			MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[0];
			// Decoders advertise a 3840x2160 format and YUV420 flexible color; the encoder
			// advertises 44.1 kHz mono AAC.
			MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
					.setMediaFormat(encoder ? aacFormat() : MediaFormat.createVideoFormat(mime, 3840, 2160))
					.setIsEncoder(encoder).setProfileLevels(levels);
			if (!encoder) caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
			if (!encoder) {
				// a TV box's hardware decoder takes whole frames and renders them to the surface
				ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(1 << 22, 1 << 10, (in, out) -> in.position(in.limit()));
				ShadowMediaCodec.addDecoder(name, config);
				// Registered under both the codec name and the MIME type, so a lookup by either
				// finds this config.
				ShadowMediaCodec.addDecoder(mime, config);
			}
			ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
					.setCapabilities(caps.build()).build());
		}

		static MediaFormat aacFormat() {
			return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
		}

		/** StatFs for a folder: the real folder's figures, or the free space the run gives. */
		void registerStats(File dir) {
			dir.mkdirs();
			long block = ShadowStatFs.BLOCK_SIZE;
			// The block counts are ints, so each is capped at Integer.MAX_VALUE; free=100 gives
			// 100 * 1024 * 1024 / BLOCK_SIZE free blocks.
			long total = Math.min(dir.getTotalSpace() / block, Integer.MAX_VALUE);
			long free = freeMb >= 0 ? freeMb * 1024 * 1024 / block : Math.min(dir.getUsableSpace() / block, Integer.MAX_VALUE);
			ShadowStatFs.registerStats(dir, (int) total, (int) free, (int) free);
		}

		/** Lets the main looper and the app's threads run for about ms of real time. */
		public void run(long ms) {
			// As a do-while, even run(0) idles once. Each pass sleeps 10 ms of real time and then
			// moves the main looper's clock by exactly the real time that passed, keeping posted
			// delays in step with the app's threads.
			long end = System.currentTimeMillis() + ms;
			long last = System.currentTimeMillis();
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early.
					return;
				}
				long now = System.currentTimeMillis();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
				last = now;
			} while (last < end);
		}

		static UsbDevice device(String name, int vid, int pid, String product, int... classes) {
			UsbInterface[] interfaces = new UsbInterface[classes.length];
			for (int i = 0; i < classes.length; i++) {
				// One interface per class code, each with no endpoints; interface ids count from
				// 0.
				interfaces[i] = new UsbInterface(i, 0, "if" + i, classes[i], 1, 0);
				interfaces[i].setEndpoints(new Parcelable[0]);
			}
			UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
			config.setInterfaces(interfaces);
			// Device class 0xEF (miscellaneous, used by composite video devices) when the first
			// interface is class 14 (video); otherwise 0, meaning the class is given per
			// interface.
			return new UsbDevice.Builder(name, vid, pid, classes[0] == 14 ? 0xEF : 0, 2, 1, "Elsania", product, "1.0",
					new UsbConfiguration[]{config}, "0001", false, true, false, false, true)
					.build(new IUsbSerialReader.Stub() {
						@Override
						public String getSerial(String packageName) {
							return "0001";
						}
					});
		}

		public void plug(UsbDevice device) {
			devices.put(device.getDeviceName(), device);
			// true: the app is treated as already holding permission for the device.
			shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
			// Before launch there is no activity to receive it, so only a device plugged after
			// launch is broadcast as attached.
			if (activity != null) broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
		}

		public void unplug(String name) {
			UsbDevice device = devices.remove(name);
			// Unknown names are ignored, so unplugging twice does nothing.
			if (device == null) return;
			shadowOf(usbManager()).removeUsbDevice(device);
			broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
		}

		void broadcast(String action, UsbDevice device) {
			Intent intent = new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}

		public void plugCamera(String model, String name) {
			UVCCamera.model = model; // the model the stand-in camera reports when opened
			// Two video-class interfaces; product id 0x0333 for model 333 and 0x9381 for any other
			// model.
			plug(device(name, 0x1d6b, "333".equals(model) ? 0x0333 : 0x9381, "USB Camera " + model, 14, 14));
		}

		/** The camera in download mode: a USB download gadget with one interface an image. */
		public void plugGadget(String model) {
			// Interface count by model: 6 for 333, 3 for 9211 and 7 for any other. All are class
			// 0xFE (application specific).
			int count = "333".equals(model) ? 6 : "9211".equals(model) ? 3 : 7;
			int[] classes = new int[count];
			java.util.Arrays.fill(classes, 0xFE);
			plug(device("/dev/bus/usb/001/009", 0x1d6b, 0x0101, "USB download gadget", classes));
		}

		/** A USB stick: a mass-storage device and a folder that the storage manager reports as mounted. */
		public void plugStick(String folder) {
			File dir = new File(folder).getAbsoluteFile();
			registerStats(dir);
			// The label is the folder's name, or USB when it has none, as for the root folder.
			ShadowVolumes.volumes.put(dir.getPath(), dir.getName().isEmpty() ? "USB" : dir.getName());
			// The device name is fixed, so a second stick replaces the first device, while its
			// volume is added beside the first.
			plug(device("/dev/bus/usb/002/003", 0x0781, 0x5567, "USB stick", 8));
		}

		public void unplugStick() {
			ShadowVolumes.volumes.clear();
			unplug("/dev/bus/usb/002/003");
		}

		public Dialog dialog() {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Newest first: returns the last shown dialog that is still showing, or null.
			for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
			return null;
		}

		public void key(int code) {
			Dialog d = dialog();
			KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0);
			KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0);
			// A showing dialog gets the key instead of the front activity, and only the DOWN
			// result decides whether focus moves.
			boolean handled = d != null ? d.dispatchKeyEvent(down) : front().dispatchKeyEvent(down);
			if (d != null) d.dispatchKeyEvent(up); else front().dispatchKeyEvent(up);
			// as the window does with an arrow key nobody took: focus the first focusable view, or move the focus
			int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
					: code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
			if (handled || dir == 0) return;
			View root = d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
			View focused = root.findFocus(), next = focused == null ? null : focused.focusSearch(dir);
			// With nothing focused, the window's default-focus view takes focus; otherwise focus
			// moves to the neighbour in the arrow's direction, if there is one.
			if (focused == null) root.restoreDefaultFocus();
			else if (next != null) next.requestFocus(dir);
		}

		public void tap() {
			long t = SystemClock.uptimeMillis();
			// A 50 ms press at (100, 100) on the front activity, even when a dialog is showing.
			front().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			front().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}

		/** Clicks the visible view showing text: a list item, a button or a dialog's button. */
		public boolean click(String text) {
			Dialog d = dialog();
			View root = d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
			View v = find(root, text);
			if (v == null) return false;
			// Inside a list or grid the item is clicked through its AdapterView so onItemClick
			// fires; otherwise the nearest clickable view, starting with the view itself, is
			// clicked.
			for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
				View parent = (View) child.getParent();
				if (parent instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) parent;
					int pos = list.getPositionForView(child);
					return list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
				}
			}
			for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
				if (c.isClickable()) return c.performClick();
			}
			return false;
		}

		static View find(View v, String text) {
			if (!v.isShown()) return null;
			// Case is ignored and line breaks count as spaces; hidden subtrees are skipped, and
			// the first match in depth-first order wins.
			if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().replace('\n', ' '))) return v;
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View f = find(((ViewGroup) v).getChildAt(i), text);
					if (f != null) return f;
				}
			}
			return null;
		}

		public void type(String text) {
			Dialog d = dialog();
			View e = d == null ? null : findEdit(d.getWindow().getDecorView());
			// Sets the first EditText in the showing dialog; with no dialog or no field the step
			// does nothing.
			if (e != null) ((EditText) e).setText(text);
		}

		static View findEdit(View v) {
			if (v instanceof EditText) return v;
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View f = findEdit(((ViewGroup) v).getChildAt(i));
					if (f != null) return f;
				}
			}
			return null;
		}

		/** One user step, e.g. MENU, DPAD_DOWN, ENTER, KEY_5, TAP, TAP:text, OK, WAIT:2000, TYPE:Anna. */
		public void step(String step) {
			// Splits at the first colon only, so TAP:a:b clicks 'a:b'. In TAP and bare-text steps,
			// underscores stand for spaces: TAP:Delete_all clicks 'Delete all'.
			String[] p = step.split(":", 2);
			String arg = p.length > 1 ? p[1] : null;
			switch (p[0]) {
				case "WAIT": run(Long.parseLong(arg)); return;
				case "TAP": if (arg == null) tap(); else click(arg.replace('_', ' ')); break;
				case "TYPE": type(arg); break;
				case "HOME": RuntimeEnvironment.getApplication().sendBroadcast(
						new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey")); break;
				// PLUG_CAMERA[:model[,name]]: without a name the device gets 00 followed by 4 plus
				// the number of devices plugged, so 005 when one device is in.
				case "PLUG_CAMERA": plugCamera(arg == null ? model : arg.split(",")[0],
						arg != null && arg.contains(",") ? arg.split(",")[1] : "/dev/bus/usb/001/00" + (4 + devices.size())); break;
				case "UNPLUG_CAMERA": unplug(arg == null ? "/dev/bus/usb/001/002" : arg); break;
				case "PLUG_GADGET": plugGadget(arg == null ? model : arg); break;
				case "UNPLUG_GADGET": unplug("/dev/bus/usb/001/009"); break;
				case "PLUG_STICK": plugStick(arg); break;
				case "UNPLUG_STICK": unplugStick(); break;
				case "FACE": see(arg, true); break;
				case "BODY": see(arg, false); break;
				default:
					// Any other word is read as a key name: KEY_5 becomes KEYCODE_5 and DPAD_DOWN
					// becomes KEYCODE_DPAD_DOWN. If no key matches, the word is clicked as visible
					// text.
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + p[0].replaceFirst("^KEY_", ""));
					if (code != KeyEvent.KEYCODE_UNKNOWN) key(code);
					else if (!click(step.replace('_', ' '))) System.out.println("   (no such step or nothing shows '" + step + "')");
			}
			// Every step except WAIT ends with 1.5 s of running, then follow() switches to any
			// started or finished activity.
			run(1500);
			follow();
		}

		public List<String> texts(View v, List<String> out) {
			if (!v.isShown()) return out;
			if (v instanceof TextView) {
				// Visible, non-empty texts in depth-first order, trimmed and with line breaks as
				// spaces.
				String t = ((TextView) v).getText().toString().trim();
				if (!t.isEmpty()) out.add(t.replace('\n', ' '));
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
			}
			return out;
		}

		public String screen() {
			// Reads only the front activity's window; print() shows dialogs separately.
			return String.join(" | ", texts(front().getWindow().getDecorView(), new ArrayList<>()));
		}

		public String toast() {
			return ShadowToast.getTextOfLatestToast();
		}

		/** What the camera sees: FACE:x,y,w,h,age,gender adds a face (a new person), BODY:x,y,w,h a body; no values: none. */
		void see(String arg, boolean face) {
			// FACE:10,20,30,40,25,1 appends a face at Rect(10, 20, 40, 60) with 25 and 1 as its
			// fifth and sixth values and id = count + 1. FACE needs all six numbers and BODY four,
			// and fewer than four empties the list.
			String[] v = arg == null ? new String[0] : arg.split(",");
			int[] n = new int[v.length];
			for (int i = 0; i < v.length; i++) n[i] = Integer.parseInt(v[i].trim());
			Rect r = n.length < 4 ? null : new Rect(n[0], n[1], n[0] + n[2], n[1] + n[3]);
			if (face) {
				// The list is copied and the field replaced with the copy, rather than the old
				// list being changed in place.
				List<FaceInfo> faces = new ArrayList<>(r == null ? new ArrayList<>() : UVCCamera.faces);
				if (r != null) faces.add(new FaceInfo(r, n[4], 1, n[5], 0, faces.size() + 1));
				UVCCamera.faces = faces;
			} else {
				List<Rect> bodies = new ArrayList<>(r == null ? new ArrayList<>() : UVCCamera.bodies);
				if (r != null) bodies.add(r);
				UVCCamera.bodies = bodies;
			}
		}

		/** What the AI overlay (DrawView) draws: its rectangles and texts, in its own pixels. */
		public String overlay() {
			View v = activity.findViewById(R.id.drawView);
			List<String> out = new ArrayList<>();
			// Empty when DrawView is absent, hidden or not yet laid out (width 0).
			if (v == null || !v.isShown() || v.getWidth() == 0) return "";
			// Draws the overlay into a throwaway bitmap with a Canvas that records drawRect and
			// drawText calls as text instead of painting them, giving lines like 'rect
			// 10,20,40,60'.
			v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawRect(float l, float t, float r, float b, Paint p) {
					out.add("rect " + (int) l + "," + (int) t + "," + (int) r + "," + (int) b);
				}

				@Override
				public void drawText(String text, float x, float y, Paint p) {
					if (!text.isEmpty()) out.add(text.replace('\n', ' '));
				}
			});
			return String.join(" | ", out);
		}

		public void print(String step) {
			System.out.println("== " + step);
			// A finished MainActivity's window is not read.
			System.out.println("screen: " + (activity.isFinishing() ? "(activity finished)" : screen()));
			Dialog d = dialog();
			if (d != null) System.out.println("dialog: " + String.join(" | ", texts(d.getWindow().getDecorView(), new ArrayList<>())));
			String toast = toast();
			String overlay = activity.isFinishing() ? "" : overlay();
			if (!overlay.isEmpty()) System.out.println("overlay: " + overlay);
			// A toast is printed only when its text differs from the last one seen, so repeating
			// the same toast prints nothing new.
			if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
			lastToast = toast;
			for (Intent started : this.started) {
				System.out.println("intent: " + started.getAction() + " " + started.getData() + " " + started.getType()
						+ (started.getComponent() != null ? " " + started.getComponent().getClassName() : ""));
			}
			started.clear();
			// Files are scanned under external storage and under each mounted stick.
			List<File> roots = new ArrayList<>();
			roots.add(Environment.getExternalStorageDirectory());
			for (String s : ShadowVolumes.volumes.keySet()) roots.add(new File(s));
			for (File root : roots) files(root);
		}

		void files(File f) {
			if (f.isDirectory()) {
				File[] list = f.listFiles();
				if (list != null) for (File c : list) files(c);
			} else if (!Long.valueOf(f.length()).equals(filesSeen.get(f.getPath()))) {
				filesSeen.put(f.getPath(), f.length());
				System.out.println("file: " + f.getPath() + " (" + f.length() + " bytes)");
			}
		}

		/** Leaves the app as the system would: pause, stop and destroy, so that its threads end. */
		public void finish() {
			// The started activity ends first, then MainActivity, and each is skipped if already
			// destroyed.
			if (top != null && !top.isDestroyed()) topController.pause().stop().destroy();
			if (!activity.isDestroyed()) controller.pause().stop().destroy();
			SystemClock.sleep(300); // the app's threads see it exiting and end
		}
	}

	/** The microphone: a quiet 440 Hz tone, delivered in real time (44.1 kHz, mono, 16 bit). */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		double phase;

		@Override
		public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			// Sleeps as long as the bytes would last: 88200 bytes per second is 44100 two-byte
			// samples, so 4410 bytes take 50 ms.
			SystemClock.sleep(size * 1000L / 88200);
			// Little-endian 16-bit samples with amplitude 3000; the phase advances 440 cycles per
			// 44100 samples. An odd last byte is left unchanged.
			for (int i = offset; i + 1 < offset + size; i += 2) {
				short v = (short) (3000 * Math.sin(phase));
				phase += 2 * Math.PI * 440 / 44100;
				buffer[i] = (byte) v;
				buffer[i + 1] = (byte) (v >> 8);
			}
			return size;
		}
	}

	/** Robolectric's StorageManager with the USB sticks the run plugs as mounted volumes. */
	@Implements(StorageManager.class)
	public static class ShadowVolumes extends ShadowStorageManager {
		/**
		 * Mount path to label, static so Host can change it while Robolectric calls the shadow;
		 * the TreeMap lists volumes sorted by path.
		 */
		static final Map<String, String> volumes = new TreeMap<>();

		@Implementation
		protected List<VolumeInfo> getVolumes() {
			List<VolumeInfo> list = new ArrayList<>();
			for (Map.Entry<String, String> e : volumes.entrySet()) {
				VolumeInfo v = new VolumeInfo("public:8,1", VolumeInfo.TYPE_PUBLIC, null, null);
				// The UUID comes from the path's hash, so the same folder gets the same UUID on
				// every run.
				v.fsUuid = Integer.toHexString(e.getKey().hashCode()).toUpperCase();
				v.fsType = "vfat";
				v.fsLabel = e.getValue();
				v.path = e.getKey();
				v.internalPath = e.getKey();
				// Every listed volume is reported as public, vfat and mounted.
				v.state = VolumeInfo.STATE_MOUNTED;
				list.add(v);
			}
			return list;
		}
	}

	/** SystemClock.sleep sleeps for real, so that the app's own threads keep real time; {@link Host#run} moves the clock. */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			try {
				// An interrupt ends the sleep early and is swallowed.
				Thread.sleep(millis);
			} catch (InterruptedException ignored) {
			}
		}
	}
}
