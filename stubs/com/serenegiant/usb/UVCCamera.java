// Stand-in for the UVC camera library (com.serenegiant.usb), written for this project: not the real library.
// UVCCamera stands in for the camera device itself: it keeps the values it is set, sends
// generated frames (grey pictures) of the chosen format and size, answers still-image triggers,
// keeps face features, reports the AI results the run gives it (the public static knobs below)
// and answers firmware download (DFU) commands. Nothing in it decides what the app shows.
package com.serenegiant.usb;

import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.elsania.camerasdk.callback.IRndisCallback;
import com.elsania.camerasdk.utils.CoordInfo;
import com.elsania.camerasdk.utils.FaceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UVCCamera {
	private static final String TAG = "UVCCamera";

	public static final int FRAME_FORMAT_YUYV = 0;
	public static final int FRAME_FORMAT_MJPEG = 1;
	public static final int FRAME_FORMAT_H264 = 2;
	public static final int FRAME_FORMAT_H265 = 3;

	// ---- knobs for the run: what the camera is and what it "sees" ----
	/** Model name the camera reports (read when it is opened): "9381", "333", ... */
	public static volatile String model = "9381";
	/** Firmware version the camera reports (read when it is opened). */
	public static volatile String firmwareVersion = "1.0";
	/** Whether the camera has its RNDIS link: if so it sends AI results as JSON to the IRndisCallback. */
	public static volatile boolean rndis = false;
	/** Faces in view: rect in preview pixels, age, distance, gender, metre; id = which person it is (same id, same person). */
	public static volatile List<FaceInfo> faces = new ArrayList<FaceInfo>();
	/** Bodies in view (rects in preview pixels). */
	public static volatile List<Rect> bodies = new ArrayList<Rect>();
	/** Body points of each body in view. */
	public static volatile List<List<CoordInfo>> bodyPoints = new ArrayList<List<CoordInfo>>();
	/** Hand action in view (0 = none). */
	public static volatile int handAction = 0;

	private static final List<Size> PREVIEW_SIZES = Arrays.asList(
			new Size(FRAME_FORMAT_H264, 1920, 1080, 30), new Size(FRAME_FORMAT_H264, 3840, 2160, 30),
			new Size(FRAME_FORMAT_H264, 1280, 720, 30), new Size(FRAME_FORMAT_H264, 640, 360, 30),
			new Size(FRAME_FORMAT_H265, 1920, 1080, 30), new Size(FRAME_FORMAT_H265, 3840, 2160, 30),
			new Size(FRAME_FORMAT_H265, 1280, 720, 30),
			new Size(FRAME_FORMAT_MJPEG, 1920, 1080, 30), new Size(FRAME_FORMAT_MJPEG, 3840, 2160, 30),
			new Size(FRAME_FORMAT_MJPEG, 1280, 720, 30), new Size(FRAME_FORMAT_MJPEG, 640, 480, 30),
			new Size(FRAME_FORMAT_YUYV, 640, 480, 30), new Size(FRAME_FORMAT_YUYV, 1280, 720, 10));
	private static final List<Size> STILL_SIZES = Arrays.asList(
			new Size(FRAME_FORMAT_MJPEG, 1920, 1080, 30), new Size(FRAME_FORMAT_MJPEG, 1280, 720, 30),
			new Size(FRAME_FORMAT_MJPEG, 640, 480, 30));

	private static final int DEFAULT_BRIGHTNESS = 50, DEFAULT_CONTRAST = 50, DEFAULT_BACKLIGHT = 0,
			DEFAULT_SATURATION = 50, DEFAULT_SHARPNESS = 50;

	/** What a camera keeps in its flash across reopening and replugging, per device name. */
	private static class Stored {
		int ldcLevel;
		boolean portrait;
		int aiFunction;
		int aiQuickMode;
		final Map<Integer, Integer> faceFeatures = new TreeMap<Integer, Integer>(); // feature id -> person
	}

	private static final Map<String, Stored> sStored = new HashMap<String, Stored>();

	private USBMonitor.UsbControlBlock mCtrlBlock;
	private Stored mStored = new Stored();
	private String mModelName;
	private String mFwVersion;
	private boolean mElsaniaDevice;
	private boolean mDfuMode;

	private Size mPreviewSize = PREVIEW_SIZES.get(0);
	private int mFrameRate = 30;
	private Size mStillSize = STILL_SIZES.get(0);
	private Surface mPreviewSurface;
	private volatile IFrameCallback mFrameCallback;
	private volatile IStillImageCallback mStillImageCallback;
	private volatile IDFUStatusCallback mDFUStatusCallback;
	private volatile IRndisCallback mRndisCallback;
	private volatile int mRndisType = -1;
	private volatile boolean mRequestIDR;
	private volatile Thread mPreviewThread;

	private int mBrightness = DEFAULT_BRIGHTNESS, mContrast = DEFAULT_CONTRAST, mBacklight = DEFAULT_BACKLIGHT,
			mSaturation = DEFAULT_SATURATION, mSharpness = DEFAULT_SHARPNESS;
	private int mMirror = 1;
	private int mBitRate = 4 * 1024 * 1024;
	private int mGop = 30;
	private int mQFactor = 80;
	private int mUpDown = 50;
	private boolean mHumanFormFollow;
	private final Map<Integer, int[]> mStreams = new HashMap<Integer, int[]>();

	public UVCCamera() {
	}

	/** Opens the camera over an open USB connection to a video-class device; otherwise throws. */
	public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
		if (ctrlBlock == null || ctrlBlock.getConnection() == null) {
			throw new IllegalStateException("no open usb connection");
		}
		UsbDevice device = ctrlBlock.getDevice();
		boolean video = false;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			video |= device.getInterface(i).getInterfaceClass() == 14;
		}
		if (!video) {
			throw new IllegalStateException("not a video device: " + device.getDeviceName());
		}
		mCtrlBlock = ctrlBlock;
		mModelName = model;
		mFwVersion = firmwareVersion;
		synchronized (sStored) {
			mStored = sStored.get(device.getDeviceName());
			if (mStored == null) {
				mStored = new Stored();
				sStored.put(device.getDeviceName(), mStored);
			}
		}
		Log.i(TAG, "open " + device.getDeviceName() + " model=" + mModelName + " fw=" + mFwVersion);
	}

	private boolean isConnected() {
		USBMonitor.UsbControlBlock ctrlBlock = mCtrlBlock;
		return ctrlBlock != null && ctrlBlock.getConnection() != null;
	}

	public synchronized void destroy() {
		stopPreview();
		mCtrlBlock = null;
	}

	public String getCameraModelName() {
		return mModelName;
	}

	public String getCameraFwVersion() {
		return mFwVersion;
	}

	public void setElsaniaDevice(boolean value) {
		mElsaniaDevice = value;
	}

	/** Whether this is the maker's camera (one reporting a model) or it is taken as one. */
	public boolean checkIfCTVDevice() {
		return mElsaniaDevice || (mModelName != null && !mModelName.isEmpty());
	}

	// ---- sizes and preview ----

	public List<Size> getSupportedSizeList() {
		return new ArrayList<Size>(PREVIEW_SIZES);
	}

	public List<Size> getSupportedStillImageSizeList() {
		return new ArrayList<Size>(STILL_SIZES);
	}

	public Size getPreviewSize() {
		return mPreviewSize;
	}

	public void setPreviewSize(int width, int height, int format) {
		setPreviewSize(width, height, 1, 30, format, 1.0f);
	}

	public void setPreviewSize(int width, int height, int format, float bandwidth) {
		setPreviewSize(width, height, 1, 30, format, bandwidth);
	}

	public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps, int format, float bandwidth) {
		for (Size size : PREVIEW_SIZES) {
			if (size.width == width && size.height == height && size.frame_type == format) {
				mPreviewSize = size;
				mFrameRate = Math.max(1, Math.min(maxFps, (int) size.fps[0]));
				mRequestIDR = true;
				return;
			}
		}
		throw new IllegalArgumentException("unsupported preview size " + width + "x" + height + " format " + format);
	}

	public void setStillImageSize(int width, int height) {
		for (Size size : STILL_SIZES) {
			if (size.width == width && size.height == height) {
				mStillSize = size;
				return;
			}
		}
		throw new IllegalArgumentException("unsupported still image size " + width + "x" + height);
	}

	public void setPreviewDisplay(Surface surface) {
		mPreviewSurface = surface;
	}

	public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
		mFrameCallback = callback;
	}

	public void setStillImageCallback(IStillImageCallback callback) {
		mStillImageCallback = callback;
	}

	/** The stand-in applies each value when it is set. */
	public void updateCameraParams() {
	}

	public synchronized void startPreview() {
		if (!isConnected()) {
			throw new IllegalStateException("camera not open");
		}
		if (mPreviewThread != null) {
			return;
		}
		mRequestIDR = true;
		mPreviewThread = new Thread(new Runnable() {
			@Override
			public void run() {
				sendFrames();
			}
		}, "UVCCameraPreview");
		mPreviewThread.start();
	}

	public void stopPreview() {
		Thread thread;
		synchronized (this) {
			thread = mPreviewThread;
			mPreviewThread = null;
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Sends frames until the preview is stopped or the USB connection is gone. */
	private void sendFrames() {
		Size lastSize = null;
		int frames = 0, gopCount = 0, frameNum = 0;
		byte[] cached = null;
		Thread me = Thread.currentThread();
		while (mPreviewThread == me && isConnected()) {
			long start = System.nanoTime();
			Size size = mPreviewSize;
			byte[] frame;
			if (size != lastSize) {
				cached = null;
				mRequestIDR = true;
				lastSize = size;
			}
			if (size.frame_type == FRAME_FORMAT_H264 || size.frame_type == FRAME_FORMAT_H265) {
				boolean idr = mRequestIDR || gopCount >= Math.max(1, mGop);
				if (idr) {
					mRequestIDR = false;
					gopCount = 0;
					frameNum = 0;
				}
				frame = size.frame_type == FRAME_FORMAT_H264
						? h264Frame(size.width, size.height, idr, frameNum)
						: h265Frame(size.width, size.height, idr, frameNum);
				gopCount++;
				frameNum++;
			} else {
				if (cached == null) {
					if (size.frame_type == FRAME_FORMAT_MJPEG) {
						cached = greyJpeg(size.width, size.height);
					} else {
						cached = new byte[size.width * size.height * 2];
						Arrays.fill(cached, (byte) 0x80);
					}
				}
				frame = cached;
			}
			IFrameCallback callback = mFrameCallback;
			if (callback != null) {
				try {
					callback.onFrame(ByteBuffer.wrap(frame));
				} catch (RuntimeException e) {
					// like the library's native frame loop (ExceptionClear): the frame is dropped, frames go on
					Log.w(TAG, "frame callback failed", e);
				}
			}
			if (++frames % 3 == 0) {
				sendRndis();
			}
			long wait = 1000L / Math.max(1, mFrameRate) - (System.nanoTime() - start) / 1000000L;
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/** Still-image trigger: 0 and the JPEG of the still size to the still callback, or -1 when not streaming. */
	public int doTriggerStillImage() {
		final IStillImageCallback callback = mStillImageCallback;
		if (mPreviewThread == null || !isConnected() || callback == null) {
			return -1;
		}
		final Size size = mStillSize;
		new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onFrame(ByteBuffer.wrap(greyJpeg(size.width, size.height)));
			}
		}, "UVCCameraStill").start();
		return 0;
	}

	public void setRequestIDR(int value) {
		mRequestIDR = value != 0;
	}

	// ---- values ----

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public void setBrightness(int value) { mBrightness = clamp(value, 0, 100); }
	public int getBrightness() { return mBrightness; }
	public void resetBrightness() { mBrightness = DEFAULT_BRIGHTNESS; }

	public void setContrast(int value) { mContrast = clamp(value, 0, 100); }
	public int getContrast() { return mContrast; }
	public void resetContrast() { mContrast = DEFAULT_CONTRAST; }

	public void setBacklightComp(int value) { mBacklight = clamp(value, 0, 100); }
	public int getBacklightComp() { return mBacklight; }
	public void resetBacklightComp() { mBacklight = DEFAULT_BACKLIGHT; }

	public void setSaturation(int value) { mSaturation = clamp(value, 0, 100); }
	public int getSaturation() { return mSaturation; }
	public void resetSaturation() { mSaturation = DEFAULT_SATURATION; }

	public void setSharpness(int value) { mSharpness = clamp(value, 0, 100); }
	public int getSharpness() { return mSharpness; }
	public void resetSharpness() { mSharpness = DEFAULT_SHARPNESS; }

	/** 1 normal, 2 flip, 3 mirror and flip, 4 mirror. */
	public void setCameraMirrorValue(int value) { mMirror = clamp(value, 1, 4); Log.i(TAG, "mirror " + mMirror); }

	public void setCameraBitRate(int value) { mBitRate = Math.max(1, value); }
	public int getCameraBitRate() { return mBitRate; }

	public void setCameraGOP(int value) { mGop = clamp(value, 1, 300); }
	public int getCameraGOP() { return mGop; }

	public void setFrameRate(int value) { mFrameRate = clamp(value, 1, (int) mPreviewSize.fps[0]); }
	public int getFrameRate() { return mFrameRate; }

	public void setCameraJpegQFactor(int value) { mQFactor = clamp(value, 1, 100); }
	public int getCameraJpegQFactor() { return mQFactor; }

	/** A new LDC level (0..3) or portrait mode is kept and applied by a reboot. */
	public void setCameraLDCLevel(int value) {
		if (mStored.ldcLevel != clamp(value, 0, 3)) {
			mStored.ldcLevel = clamp(value, 0, 3);
			rebootCamera();
		}
	}
	public int getCameraLDCLevel() { return mStored.ldcLevel; }

	public void setPortraitMode(boolean value) {
		if (mStored.portrait != value) {
			mStored.portrait = value;
			rebootCamera();
		}
	}
	public boolean getPortraitMode() { return mStored.portrait; }

	/** value 1 moves the camera up, 0 down, by type steps; position 0..100. */
	public void setCameraUpDown(int value, int type) { mUpDown = clamp(mUpDown + (value == 1 ? type : -type), 0, 100); Log.i(TAG, "up/down " + mUpDown); }
	public int getCameraUpDown() { return mUpDown; }

	public void setCameraHumanFormFollow(boolean value) { mHumanFormFollow = value; }
	public int getCameraHumanFormFollow() { return mHumanFormFollow ? 1 : 0; }

	/** 0 off ... 3 face, 4 body, 5 hand, 6 face names. */
	public void setAIFuction(int value) {
		if (value >= 0 && value <= 6) {
			mStored.aiFunction = value;
		}
	}
	public int getAIFuction() { return mStored.aiFunction; }

	/** 0 normal, 1 quick. */
	public void setAIQuickMode(int value) { mStored.aiQuickMode = clamp(value, 0, 1); }
	public int getAIQuickMode() { return mStored.aiQuickMode; }

	private int[] stream(int index) {
		int[] s = mStreams.get(index);
		if (s == null) {
			s = new int[10];
			mStreams.put(index, s);
		}
		return s;
	}

	// multi stream values: type, width, height, fps, min/target/max rate, gop, key qp, on
	public synchronized void setMutliStreamType(int index, int type) { stream(index)[0] = type; }
	public synchronized void setMutliStreamSize(int index, int width, int height) { stream(index)[1] = width; stream(index)[2] = height; }
	public synchronized void setMutliStreamFrameRate(int index, int frameRate) { stream(index)[3] = frameRate; }
	public synchronized void setMutliStreamBitRate(int index, int minRate, int targetRate, int maxRate, int fpsRate) {
		int[] s = stream(index);
		s[4] = minRate;
		s[5] = targetRate;
		s[6] = maxRate;
		s[3] = fpsRate;
	}
	public synchronized void setMutliStreamGOP(int index, int gop) { stream(index)[7] = gop; }
	public synchronized void setMutliStreamKeyQP(int index, int keyqp) { stream(index)[8] = keyqp; }
	public synchronized void setEachMutliStreamOn(int index, boolean enable) { stream(index)[9] = enable ? 1 : 0; }
	public synchronized void setAllMutliStreamOn(boolean enable) {
		for (int[] s : mStreams.values()) {
			s[9] = enable ? 1 : 0;
		}
	}

	/** The camera restarts: it stops streaming (a real one then drops off the bus and comes back). */
	public void rebootCamera() {
		Log.i(TAG, "rebootCamera ldc=" + mStored.ldcLevel + " portrait=" + mStored.portrait);
		stopPreview();
	}

	// ---- AI results: what the camera sees, while the matching AI function runs ----

	private boolean faceAI() {
		return mStored.aiFunction == 3 || mStored.aiFunction == 6;
	}

	/** The faces in view, each with the id of the saved face feature it matches (0 if none). */
	private List<FaceInfo> seenFaces() {
		List<FaceInfo> result = new ArrayList<FaceInfo>();
		if (!faceAI()) {
			return result;
		}
		for (FaceInfo face : faces) {
			int featureId = 0;
			synchronized (mStored) {
				for (Map.Entry<Integer, Integer> entry : mStored.faceFeatures.entrySet()) {
					if (entry.getValue() == face.id) {
						featureId = entry.getKey();
						break;
					}
				}
			}
			result.add(new FaceInfo(new Rect(face.rect), face.age, face.distance, face.gender, face.metre, featureId));
		}
		return result;
	}

	public List<FaceInfo> getFaceRect() {
		return seenFaces();
	}

	public List<FaceInfo> getCurFaceFeatureID() {
		return seenFaces();
	}

	/** Per face: age, gender, distance. */
	public List<List<Integer>> getAIFaceAttr() {
		List<List<Integer>> result = new ArrayList<List<Integer>>();
		for (FaceInfo face : seenFaces()) {
			result.add(Arrays.asList(face.age, face.gender, face.distance));
		}
		return result;
	}

	// the run gives no facial landmarks or quality scores: none are reported
	public List<CoordInfo> getMouthCoord() { return new ArrayList<CoordInfo>(); }
	public List<CoordInfo> getNoseCoord() { return new ArrayList<CoordInfo>(); }
	public List<CoordInfo> getEyeCoord() { return new ArrayList<CoordInfo>(); }
	public List<CoordInfo> getEyebrowCoord() { return new ArrayList<CoordInfo>(); }
	public List<CoordInfo> getChinCoord() { return new ArrayList<CoordInfo>(); }
	public List<Integer> getFaceQuality() { return new ArrayList<Integer>(); }

	public List<Rect> getBodyRect() {
		List<Rect> result = new ArrayList<Rect>();
		if (mStored.aiFunction == 4) {
			for (Rect rect : bodies) {
				result.add(new Rect(rect));
			}
		}
		return result;
	}

	/** The points of the first body in view. */
	public List<CoordInfo> getBodyPointCoord() {
		List<List<CoordInfo>> points = bodyPoints;
		List<CoordInfo> result = new ArrayList<CoordInfo>();
		if (mStored.aiFunction == 4 && !points.isEmpty()) {
			result.addAll(points.get(0));
		}
		return result;
	}

	public List<Integer> getHandAction() {
		List<Integer> result = new ArrayList<Integer>();
		if (mStored.aiFunction == 5) {
			result.add(handAction);
		}
		return result;
	}

	// ---- face features ----

	/** Saves the face nearest the picture centre as feature id. */
	public void saveFaceFeature(int id) {
		if (!faceAI()) {
			return;
		}
		FaceInfo best = null;
		long bestDist = Long.MAX_VALUE;
		int cx = mPreviewSize.width / 2, cy = mPreviewSize.height / 2;
		for (FaceInfo face : faces) {
			long dx = face.rect.centerX() - cx, dy = face.rect.centerY() - cy;
			if (dx * dx + dy * dy < bestDist) {
				bestDist = dx * dx + dy * dy;
				best = face;
			}
		}
		if (best != null) {
			synchronized (mStored) {
				mStored.faceFeatures.put(id, best.id);
			}
		}
	}

	public List<Integer> getAllFaceFeatureID() {
		synchronized (mStored) {
			return new ArrayList<Integer>(mStored.faceFeatures.keySet());
		}
	}

	public void delFaceFeatureID(int id) {
		synchronized (mStored) {
			mStored.faceFeatures.remove(id);
		}
	}

	public void delAllFaceFeature() {
		synchronized (mStored) {
			mStored.faceFeatures.clear();
		}
	}

	// ---- RNDIS: AI results as JSON ----

	public void setRndisCallback(IRndisCallback callback) {
		mRndisCallback = callback;
	}

	/** 0 face results, 1 body results. */
	public void setRndisType(int type) {
		mRndisType = type;
	}

	private void sendRndis() {
		IRndisCallback callback = mRndisCallback;
		if (!rndis || callback == null || mRndisType < 0) {
			return;
		}
		try {
			if (mRndisType == 0) {
				JSONArray info = new JSONArray();
				for (FaceInfo face : seenFaces()) {
					info.put(new JSONObject().put("rect", rectString(face.rect)).put("age", face.age)
							.put("distance", face.distance).put("gender", face.gender));
				}
				JSONObject json = new JSONObject().put("size", info.length()).put("info", info);
				callback.onFaceInfo(new JSONObject().put("FaceRect", json).toString());
			} else {
				JSONArray rects = new JSONArray();
				for (Rect rect : getBodyRect()) {
					rects.put(rectString(rect));
				}
				JSONArray coords = new JSONArray();
				if (mStored.aiFunction == 4) {
					for (List<CoordInfo> body : bodyPoints) {
						JSONArray points = new JSONArray();
						for (CoordInfo point : body) {
							points.put(point.x + "," + point.y);
						}
						coords.put(points);
					}
				}
				JSONObject json = new JSONObject().put("size", rects.length()).put("Rect", rects).put("Coords", coords);
				callback.onBodyInfo(new JSONObject().put("BodyInfo", json).toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "sendRndis", e);
		}
	}

	private static String rectString(Rect rect) {
		return rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
	}

	// ---- firmware download (DFU) ----

	/** true: the camera goes into download mode (stops streaming; a real one comes back as the "USB download gadget"). */
	public void setDFUStatus(boolean value) {
		Log.i(TAG, "setDFUStatus " + value);
		mDfuMode = value;
		if (value) {
			stopPreview();
		}
	}

	public void setDFUStatusCallback(IDFUStatusCallback callback) {
		mDFUStatusCallback = callback;
	}

	private void dfuStatus(int status, int progress) {
		IDFUStatusCallback callback = mDFUStatusCallback;
		if (callback != null) {
			callback.onStatus(status, progress);
		}
	}

	/**
	 * A dfu-util style command: "-D file --alt n" downloads the file to alt setting n
	 * (status 0 with progress, then status 3 at 100); "-R" resets the device afterwards
	 * (status 1 at 100); "-e" detaches. Failures give status -1.
	 */
	public void sendDFUCMD(String cmd, USBMonitor.UsbControlBlock ctrlBlock) {
		Log.i(TAG, "sendDFUCMD " + cmd);
		String file = null;
		int alt = 0;
		boolean reset = false;
		String[] args = cmd.trim().split("\\s+");
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-D") && i + 1 < args.length) {
				file = args[++i];
			} else if (args[i].equals("--alt") && i + 1 < args.length) {
				alt = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-R")) {
				reset = true;
			}
		}
		if (ctrlBlock == null || ctrlBlock.getConnection() == null
				|| (file != null && (alt < 0 || alt >= ctrlBlock.getDevice().getInterfaceCount()))) {
			dfuStatus(-1, 0);
			return;
		}
		if (file != null) {
			File image = new File(file);
			long length = image.length();
			int chunk = (int) Math.max(1, (length + 99) / 100);
			try (InputStream in = new FileInputStream(image)) {
				byte[] buf = new byte[chunk];
				long done = 0;
				int last = -1;
				int n;
				while ((n = in.read(buf)) > 0) {
					done += n;
					int progress = (int) (done * 100 / length);
					if (progress != last) {
						last = progress;
						dfuStatus(0, progress);
						Thread.sleep(5);
					}
				}
				if (last != 100) {
					dfuStatus(0, 100);
				}
			} catch (Exception e) {
				Log.e(TAG, "sendDFUCMD " + file, e);
				dfuStatus(-1, 0);
				return;
			}
			dfuStatus(3, 100);
		}
		if (reset) {
			dfuStatus(1, 100);
		}
	}

	// ---- generated frames ----

	/** A grey baseline JPEG (one component, every block flat). */
	static byte[] greyJpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF); out.write(0xD8); // SOI
		out.write(0xFF); out.write(0xDB); out.write(0); out.write(67); out.write(0); // DQT, table 0
		for (int i = 0; i < 64; i++) {
			out.write(1);
		}
		out.write(0xFF); out.write(0xC0); out.write(0); out.write(11); out.write(8); // SOF0, 8 bit
		out.write(height >> 8); out.write(height); out.write(width >> 8); out.write(width);
		out.write(1); out.write(1); out.write(0x11); out.write(0); // 1 component, 1x1, table 0
		for (int tableClass = 0; tableClass < 2; tableClass++) { // DHT: DC then AC, one 1-bit code for symbol 0
			out.write(0xFF); out.write(0xC4); out.write(0); out.write(20); out.write(tableClass << 4);
			out.write(1);
			for (int i = 1; i < 16; i++) {
				out.write(0);
			}
			out.write(0);
		}
		out.write(0xFF); out.write(0xDA); out.write(0); out.write(8); // SOS
		out.write(1); out.write(1); out.write(0); out.write(0); out.write(63); out.write(0);
		long bits = 2L * ((width + 7) / 8) * ((height + 7) / 8); // per block: DC diff 0, EOB
		for (long i = 0; i < bits / 8; i++) {
			out.write(0);
		}
		if (bits % 8 != 0) {
			out.write((1 << (8 - bits % 8)) - 1);
		}
		out.write(0xFF); out.write(0xD9); // EOI
		return out.toByteArray();
	}

	/** Writes bit fields, Exp-Golomb codes and the RBSP trailing bits. */
	private static final class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur, count;

		Bits u(int bits, int value) {
			for (int i = bits - 1; i >= 0; i--) {
				cur = (cur << 1) | ((value >>> i) & 1);
				if (++count == 8) {
					out.write(cur);
					cur = 0;
					count = 0;
				}
			}
			return this;
		}

		Bits ue(int value) {
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(len - 1, 0).u(len, value + 1);
		}

		Bits se(int value) {
			return ue(value <= 0 ? -2 * value : 2 * value - 1);
		}

		byte[] rbsp() {
			u(1, 1);
			while (count != 0) {
				u(1, 0);
			}
			return out.toByteArray();
		}
	}

	/** Appends a NAL unit: 4-byte start code, header, payload with emulation prevention. */
	private static void nal(ByteArrayOutputStream out, byte[] header, byte[] rbsp) {
		out.write(0); out.write(0); out.write(0); out.write(1);
		out.write(header, 0, header.length);
		int zeros = 0;
		for (byte b : rbsp) {
			if (zeros >= 2 && (b & 0xFF) <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
	}

	/**
	 * An H.264 (constrained baseline) access unit of a grey picture: SPS, PPS and an IDR
	 * slice of flat intra 16x16 macroblocks, or a P slice skipping every macroblock.
	 */
	static byte[] h264Frame(int width, int height, boolean idr, int frameNum) {
		int wMbs = (width + 15) / 16, hMbs = (height + 15) / 16, mbs = wMbs * hMbs;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (idr) {
			Bits sps = new Bits().u(8, 66).u(8, 0xC0).u(8, mbs > 8192 ? 51 : 40)
					.ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(wMbs - 1).ue(hMbs - 1).u(1, 1).u(1, 1);
			boolean crop = wMbs * 16 != width || hMbs * 16 != height;
			sps.u(1, crop ? 1 : 0);
			if (crop) {
				sps.ue(0).ue((wMbs * 16 - width) / 2).ue(0).ue((hMbs * 16 - height) / 2);
			}
			nal(out, new byte[]{0x67}, sps.u(1, 0).rbsp());
			nal(out, new byte[]{0x68}, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
					.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).rbsp());
			Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
			for (int i = 0; i < mbs; i++) {
				slice.ue(3).ue(0).se(0).u(1, 1); // I_16x16 DC, chroma DC, qp delta 0, no DC coefficients
			}
			nal(out, new byte[]{0x65}, slice.rbsp());
		} else {
			nal(out, new byte[]{0x41}, new Bits().ue(0).ue(5).ue(0).u(4, frameNum % 16).u(1, 0).u(1, 0).u(1, 0)
					.se(0).ue(1).ue(mbs).rbsp());
		}
		return out.toByteArray();
	}

	private static void h265ProfileTierLevel(Bits bits, int width, int height) {
		bits.u(2, 0).u(1, 0).u(5, 1).u(32, 0x60000000).u(1, 1).u(1, 0).u(1, 0).u(1, 1).u(32, 0).u(12, 0)
				.u(8, width * height > 2228224 ? 153 : 123);
	}

	/**
	 * An H.265 (Main) access unit: VPS, SPS, PPS and an IDR slice, or a trailing slice.
	 * The parameter sets and slice headers are real; the slice data is filler (no picture).
	 */
	static byte[] h265Frame(int width, int height, boolean idr, int frameNum) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (idr) {
			Bits vps = new Bits().u(4, 0).u(1, 1).u(1, 1).u(6, 0).u(3, 0).u(1, 1).u(16, 0xFFFF);
			h265ProfileTierLevel(vps, width, height);
			nal(out, new byte[]{0x40, 0x01}, vps.u(1, 1).ue(1).ue(0).ue(0).u(6, 0).ue(0).u(1, 0).u(1, 0).rbsp());
			Bits sps = new Bits().u(4, 0).u(3, 0).u(1, 1);
			h265ProfileTierLevel(sps, width, height);
			sps.ue(0).ue(1).ue(width).ue(height).u(1, 0).ue(0).ue(0).ue(4).u(1, 1).ue(1).ue(0).ue(0)
					.ue(0).ue(3).ue(0).ue(3).ue(0).ue(0).u(1, 0).u(1, 0).u(1, 0).u(1, 0).ue(0)
					.u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0);
			nal(out, new byte[]{0x42, 0x01}, sps.rbsp());
			nal(out, new byte[]{0x44, 0x01}, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).u(3, 0).u(1, 0).u(1, 0)
					.ue(0).ue(0).se(0).u(1, 0).u(1, 0).u(1, 0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0).u(1, 0)
					.u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0).ue(0).u(1, 0).u(1, 0).rbsp());
		}
		byte[] header = idr
				? new Bits().u(1, 1).u(1, 0).ue(0).ue(2).se(0).rbsp() // I slice
				: new Bits().u(1, 1).ue(0).ue(1).u(8, frameNum).u(1, 0).ue(1).ue(0).ue(0).u(1, 1) // P slice, one ref
						.u(1, 0).ue(0).se(0).rbsp();
		byte[] data = Arrays.copyOf(header, header.length + (idr ? ((width + 15) / 16) * ((height + 15) / 16) : 16));
		Arrays.fill(data, header.length, data.length, (byte) 0x5A);
		nal(out, idr ? new byte[]{0x26, 0x01} : new byte[]{0x02, 0x01}, data);
		return out.toByteArray();
	}
}
