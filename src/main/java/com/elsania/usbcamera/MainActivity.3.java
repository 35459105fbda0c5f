package com.elsania.usbcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsania.camerasdk.HardwareDecoder;
import com.elsania.camerasdk.callback.IRndisCallback;
import com.elsania.camerasdk.utils.CoordInfo;
import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.camerasdk.utils.FpsCounter;
import com.elsania.usbcamera.menu.utils.MyStorageManager;
import com.elsania.usbcamera.menu.utils.StorageInfo;
import com.elsania.usbcamera.menu.utils.USBReceiver;
import com.elsania.usbcamera.update.CameraUpdateInfo;
import com.elsania.usbcamera.update.FWInfo;
import com.elsania.usbcamera.utils.DrawView;
import com.elsania.usbcamera.utils.Util;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
	private Context mContext;
	private SurfaceView mSurfaceView;
	private TextureView mTextureView;
	private HardwareDecoder mTextureViewDecoder;
	private CameraMuxer mCameraMuxer;
	private RelativeLayout mRelativeLayout;

	private USBReceiver mUsbReceiver;
	private static int PREVIEW_MODE = 2;

	private ImageView camera_logo, circle_progress;
	private Animation circleAnim;

	private FpsCounter mFpsCounter;
	private TextView camera_state_tips, cpu_monitor, check_update_tip, add_face_tips;

	private boolean showCPU;
	private DrawView mDrawView;
	private String mStorageChoosedUUID;
	private String mStorageChoosedPath;
	List<StorageInfo> mStorageList;
	private TextView tv_cur_mode_tip;// 当前模式的提示
	private UsbDevice mUsbDevice;

	private int curMenuState;

	private boolean useTextureView;
	String[] ai_face_type;
	String[] ai_body_type;
	String[] ai_hand_type;

	private boolean isExiting, compatible;
	private int mAIFuction, mFaceAIMode, mBodyAIMode, mAISpeed;
	private boolean isPreviewRunning;
	private boolean DFU_MODE;
	private boolean exitDialogShowing;
	private boolean useRNDIS, tryRNDIS;
	private boolean TextureViewMode = false;
	private String modeFromLancher;

	// recording
	private List<ProgressBar> decibelBarList;
	private int decibeBarIndex;
	long baseTimer;
	private IRndisCallback mIRndisCallback;
	List<String> dfu_9381_files;
	List<String> dfu_333_files;
	List<String> dfu_9211_files;
	private String CAMERA_MODEL_NAME;
	Handler mHandler;
	boolean addFace;

	private FWInfo checkFWInfo(List<CameraUpdateInfo> camerainfos) {
		FWInfo temp = null;
		try {
			for (CameraUpdateInfo info : camerainfos) {
				if (info.getBoard().contains(CAMERA_MODEL_NAME)) {
					for (FWInfo fwinfo : info.getFwInfoList()) {
						if (fwinfo.getPid().equals("" + mUsbDevice.getProductId())) {
							if (fwinfo.getUpg_model().equals("full")
									&& isNewVersion(fwinfo.getVersion(), getCameraFwVersion())) {
								temp = fwinfo;
							} else if (fwinfo.getUpg_model().equals("inc")
									&& isNewVersion(fwinfo.getVersion(), getCameraFwVersion())
									&& fwinfo.getBase_ver().equals(getCameraFwVersion())) {
								return fwinfo;
							}
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}

	private boolean isNewVersion(String version, String cameraFwVersion) {
		if (version.isEmpty() || cameraFwVersion.isEmpty()) {
			return false;
		}
		try {
			Log.e("CamDebug", "version = " + version.length() + ",cameraFwVersion = " + cameraFwVersion.length());
			float newVersion = Float.parseFloat(version.trim());
			float curVersion = Float.parseFloat(cameraFwVersion.trim());
			if (!(newVersion <= curVersion)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// A key frame starts with parameter sets: SPS/PPS for H.264, VPS/SPS/PPS for H.265
	private boolean checkKeyFrame(ByteBuffer nal) {
		final int NDR = 1;
		final int HEADER_SIZE = 4;
		nal.rewind();
		int frame_type = NDR;

		if (PREVIEW_MODE == 2) {
			frame_type = nal.get(HEADER_SIZE) & 0x1F;
			if (frame_type == 7 || frame_type == 8) {
				return true;
			}
		}

		if (PREVIEW_MODE == 3) {
			frame_type = (nal.get(HEADER_SIZE) & 0x7E) >> 1;
			if ((frame_type == 32 || frame_type == 33 || frame_type == 34)) {
				return true;
			}
		}
		return false;
	}

	private void showRecordingTimer() {
		if (0 == baseTimer) {
			baseTimer = SystemClock.elapsedRealtime();
		}
		final long second = (SystemClock.elapsedRealtime() - baseTimer) / 1000;
		final int totalSec = (int) second;
		final int sec = totalSec % 60;
		final int min = totalSec / 60;
		DecimalFormat df = new DecimalFormat("00");
		String strMin = df.format(min);
		String strSec = df.format(sec);
		tv_cur_mode_tip.setText(
				getResources().getString(R.string.recording_mode_tip) + strMin + ":" + strSec + "\n" + getResources().getString(R.string.recording_mode_stop_tip));
		tv_cur_mode_tip.setTextColor(getResources().getColor(R.color.RED));
		decibelBarList.get(decibeBarIndex).setProgress(Util.decibel);
		decibeBarIndex++;
		if (decibeBarIndex > decibelBarList.size() - 1) {
			decibeBarIndex = 0;
		}
		mHandler.sendEmptyMessageDelayed(10, 50);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("CamDebug", "onCreate:");
		this.mContext = this;
		setContentView(R.layout.activity_main);
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
		initPermission(permissions);
		mFpsCounter = new FpsCounter();
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		camera_state_tips = (TextView) findViewById(R.id.camera_tips);
		camera_logo = (ImageView) findViewById(R.id.camera_logo);
		circle_progress = (ImageView) findViewById(R.id.circle_process);
		circleAnim = AnimationUtils.loadAnimation(mContext, R.anim.circle_progress);
		cpu_monitor = (TextView) findViewById(R.id.cpu_monitor);
		cpu_monitor.setTypeface(Typeface.MONOSPACE);
		mDrawView = (DrawView) findViewById(R.id.drawView);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		check_update_tip = (TextView) findViewById(R.id.check_update_tip);
		add_face_tips = (TextView) findViewById(R.id.add_face_tips);

		if (isUseSurfaceView()) {
			TextureViewMode = false;
			compatible = true;
		} else {
			TextureViewMode = true;
			compatible = false;
		}

		readCompatibleParams();
		readAIParams();

		if (useTextureView) {
			mTextureViewDecoder = null;
			mTextureView = (TextureView) findViewById(R.id.textureView);
			mTextureView.setSurfaceTextureListener(this);
		} else {
			mTextureViewDecoder = new HardwareDecoder(null, mHandler);
		}

		dfu_9381_files.clear();
		dfu_9381_files.add("boot/u-boot_spinand.xz.img.bin");
		dfu_9381_files.add("kernel");
		dfu_9381_files.add("rootfs.sqfs");
		dfu_9381_files.add("miservice.ubifs");
		dfu_9381_files.add("customer.ubifs");
		dfu_9381_files.add("9381/boot/u-boot_spinand.xz.img.bin");
		dfu_9381_files.add("9381/kernel");
		dfu_9381_files.add("9381/rootfs.sqfs");
		dfu_9381_files.add("9381/miservice.ubifs");
		dfu_9381_files.add("9381/customer.ubifs");

		dfu_333_files.clear();
		dfu_333_files.add("boot/u-boot.xz.img.bin");
		dfu_333_files.add("kernel");
		dfu_333_files.add("rootfs.sqfs");
		dfu_333_files.add("miservice.sqfs");
		dfu_333_files.add("customer.jffs2");
		dfu_333_files.add("333/boot/u-boot.xz.img.bin");
		dfu_333_files.add("333/kernel");
		dfu_333_files.add("333/rootfs.sqfs");
		dfu_333_files.add("333/miservice.sqfs");
		dfu_333_files.add("333/customer.jffs2");

		dfu_9211_files.clear();
		dfu_9211_files.add("boot.bin");
		dfu_9211_files.add("misc.fwfs");
		dfu_9211_files.add("rtos");
		dfu_9211_files.add("9211/rboot.bin");
		dfu_9211_files.add("9211/misc.fwfs");
		dfu_9211_files.add("9211/rtos");
		processGetIntent();
	}

	private void processGetIntent() {
		if (getIntent() != null) {
			if (getIntent().getStringExtra("mode") != null) {
				modeFromLancher = getIntent().getStringExtra("mode");
			}
		}
	}

	private void initAll() {
		ai_face_type = getResources().getStringArray(R.array.face_ai_mode);
		ai_body_type = getResources().getStringArray(R.array.body_ai_mode);
		ai_hand_type = getResources().getStringArray(R.array.hand_ai_mode);

		initStorageChooseByUUID();
		initMenuTree();
		initCamera();

		if (showCPU) {
			cpu_monitor.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(26, 1000);
		} else
			cpu_monitor.setVisibility(View.GONE);

		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (!isExiting) UVCCameraApplication.mUVCCameraProxy.setPreviewDisplay(mUsbDevice, holder.getSurface());
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mCameraMuxer != null) mCameraMuxer.stop();
			}
		});
		loadShutterSound();
		registerReceiver();
		initAIThread();

		checkUpdate(0);
	}

	private void initRndisCallback() {
		UVCCameraApplication.mUVCCameraProxy.setRndisCallback(mUsbDevice, mIRndisCallback);
	}

	private void initAIThread() {
		new Thread() {
			@Override
			public void run() {
				while (!isExiting) {
					if (DFU_MODE) {
						SystemClock.sleep(10000);
						continue;
					}

					if (isPreviewRunning && curMenuState == 0 && !exitDialogShowing
							&& !useRNDIS && !addFace) {
						if (mAIFuction == 3) {
							if (mFaceAIMode == 0) {
								if (tryRNDIS) {
									UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 0);
									tryRNDIS = false;
								}
								List<FaceInfo> face_rect = UVCCameraApplication.mUVCCameraProxy.getFaceRect(mUsbDevice);
								if (face_rect != null) {
									mDrawView.setFaceInfo(face_rect);
								}
								Log.i("CamDebug", "face_rect = " + face_rect);
							}
						} else if (mAIFuction == 4) {
							if (tryRNDIS) {
								UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 1);
								tryRNDIS = false;
							}
							if (mBodyAIMode == 0) {
								List<Rect> body_rect = UVCCameraApplication.mUVCCameraProxy.getBodyRect(mUsbDevice);
								mDrawView.setRect(body_rect);
							} else if (mBodyAIMode == 1) {
								List<CoordInfo> body_coord = UVCCameraApplication.mUVCCameraProxy.getBodyPointCoord(mUsbDevice);
								Map<Integer, List<CoordInfo>> coords = new HashMap<Integer, List<CoordInfo>>();
								coords.put(0, body_coord);
								mDrawView.setCoord(3, coords);
							}
						} else if (mAIFuction == 5) {
							Log.d("AiDebug", "function" + mAIFuction);
							if (tryRNDIS) {
								UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 1);
								tryRNDIS = false;
							}
							List<Integer> actions = UVCCameraApplication.mUVCCameraProxy.getHandAction(mUsbDevice);
							if (actions != null) {
								Log.d("AiDebug", "handaction");
								mDrawView.setHandAction(actions);
							}
						} else if (mAIFuction == 6) {
							List<FaceInfo> info = UVCCameraApplication.mUVCCameraProxy.getCurFaceFeatureID(mUsbDevice);
							if (info != null) {
								mDrawView.setFaceNameInfo(info);
							}
						} else {
							SystemClock.sleep(2000);
							continue;
						}
						if (mAISpeed == 0) {
							SystemClock.sleep(200);
						} else if (mAISpeed == 1) {
							SystemClock.sleep(50);
						}
					} else if (addFace) {
						mDrawView.setAddFace();
						SystemClock.sleep(500);
					} else {
						mDrawView.clearAll();
						SystemClock.sleep(2000);
					}
				}
			}
		}.start();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mUsbReceiver = new USBReceiver(mContext, mHandler);
		mContext.registerReceiver(mUsbReceiver, filter);
	}

	private void unregisterReceiver() {
		mContext.unregisterReceiver(mUsbReceiver);
	}

	private void refreshStorageList() {
		mStorageList = MyStorageManager.getStorageListInfo(this.mContext);
		Log.d("StorageDebug", "refreshStorageList mStorageChoosedUUID:" + mStorageChoosedUUID);
		mStorageChoosedPath = MyStorageManager.queryStoragePath(mStorageList, mStorageChoosedUUID);
		if (mStorageChoosedPath == null || mStorageChoosedPath.equalsIgnoreCase("")) {
			mStorageChoosedUUID = Constants.INTERNAL_SDCARD_UUID;
			mStorageChoosedPath = MyStorageManager.queryStoragePath(mStorageList, mStorageChoosedUUID);
		}
		Log.d("CamDebug", "mStorageChoosedPath:" + mStorageChoosedPath);
		UVCCameraApplication.getInstance().setStorageRootPath(mStorageChoosedPath);
		saveStorageChoosedUUID(mStorageChoosedUUID);
	}

	private void initStorageChooseByUUID() {
		mStorageList = MyStorageManager.getStorageListInfo(this.mContext);
		Log.d("StorageDebug", "mStorageChoosedUUID:" + mStorageChoosedUUID);
		mStorageChoosedPath = MyStorageManager.queryStoragePath(mStorageList, mStorageChoosedUUID);
		if (mStorageChoosedPath == null || mStorageChoosedPath.equalsIgnoreCase("")) {
			mStorageChoosedUUID = Constants.INTERNAL_SDCARD_UUID;
			mStorageChoosedPath = MyStorageManager.queryStoragePath(mStorageList, mStorageChoosedUUID);
		}
		Log.d("CamDebug", "mStorageChoosedPath:" + mStorageChoosedPath);
		UVCCameraApplication.getInstance().setStorageRootPath(mStorageChoosedPath);
	}

	private void initPermission(String[] permissions) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Constants.CAN_WRITE_STORAGE = false;
			} else {
				Constants.CAN_WRITE_STORAGE = true;
			}
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				Constants.CAN_RECORD_AUDIO = false;
			} else {
				Constants.CAN_RECORD_AUDIO = true;
			}
			if (Constants.CAN_WRITE_STORAGE && Constants.CAN_RECORD_AUDIO) {
				mHandler.sendEmptyMessageDelayed(0, 500);
			} else {
				requestPermissions(permissions, 1);
			}
		} else {
			// Below SDK 23, permissions declared in the manifest are granted at install time
			Constants.CAN_WRITE_STORAGE = true;
			Constants.CAN_RECORD_AUDIO = true;
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
	}

}
