package com.elsania.usbcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsania.camerasdk.HardwareDecoder;
import com.elsania.camerasdk.callback.ConnectCallback;
import com.elsania.camerasdk.callback.IRndisCallback;
import com.elsania.camerasdk.utils.CoordInfo;
import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.camerasdk.utils.FpsCounter;
import com.elsania.usbcamera.menu.adapter.StorageChooseListAdapter;
import com.elsania.usbcamera.menu.adapter.VideoSettingMenuListAdapter;
import com.elsania.usbcamera.menu.utils.DeviceInfo;
import com.elsania.usbcamera.menu.utils.FileTool;
import com.elsania.usbcamera.menu.utils.MyStorageManager;
import com.elsania.usbcamera.menu.utils.StorageInfo;
import com.elsania.usbcamera.menu.utils.VideoParams;
import com.elsania.usbcamera.update.AppUpdateInfo;
import com.elsania.usbcamera.update.CameraUpdateInfo;
import com.elsania.usbcamera.update.DownloadFileThread;
import com.elsania.usbcamera.update.FWInfo;
import com.elsania.usbcamera.utils.CpuMonitor;
import com.elsania.usbcamera.utils.DrawView;
import com.elsania.usbcamera.utils.MD5Util;
import com.elsania.usbcamera.utils.MemInfo;
import com.elsania.usbcamera.utils.Util;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.IStillImageCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener{

    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int PREVIEW_MODE = 2;//0:yuv,1:mjpg,2:h264,3:h265,4:nv12

    private static int STILL_IMAGE_WIDTH = 1920;
    private static int STILL_IMAGE_HEIGHT = 1080;

    private final int STA_NO_MENU = 0;
    private final int STA_MAIN_MENU_CREATE = 1;
    private final int STA_CAPTURE_MODE = 2;
    private final int STA_RECORD_MODE = 3;
    private final int STA_RECORDING_MODE = 4;
    private final int STA_CAMERA_SETTING_MENU_CREATE = 5;
    private final int STA_RESOLUTION_MENU = 6;
    private final int STA_MAIN_MENU_BACKTO = 7;
    private final int STA_CAMERA_SETTING_MENU_BACKTO = 8;
    private final int STA_IMAGE_VIDEO_BROWSER = 9;
    private final int STA_VIDEO_SETTING_MENU_CREATE = 10;
    private final int STA_CAMERA_CONTROL_MENU_CREATE = 11;
    private final int STA_ABOUT_CAMERA_MENU_CREATE = 12;
    private final int STA_VIDEO_SETTING_MENU_BACKTO = 13;
    private final int STA_CAMERA_CONTROL_MENU_BACKTO = 14;
    private final int STA_ABOUT_CAMERA_MENU_BACKTO = 15;
    private final int STA_MIRROR_SWITCH = 16;
    private final int STA_OTHERS_MENU_SWITCH = 17;
    private final int STA_STORAGE_CHOOSE = 18;
    private final int STA_CAMERA_DFU_UPGRADE = 19;
    private final int STA_ABOUT_CAMERA_CREATE = 20;
    private final int STA_AI_MENU_SWITCH = 21;
    private final int STA_CHECK_UPDATE = 23;
    private final int STA_FACE_MENU = 24;
    private final int STA_ADD_FACE = 25;
    private final int STA_FACE_MANAGER = 26;
    private final int STA_CAMERA_CHOOSE = 27;
    private final int STA_CAMERA_CHOOSE_ON_START = 28;
    private int curMenuState = 0;

    private boolean useTextureView = true;
    private int LAST_PREVIEW_MODE = PREVIEW_MODE;
    private boolean TextureViewMode = false;
    private boolean isExiting = false;
    private boolean CameraCaptureDecoderOK = false;
    private boolean CameraDecoderOK = false;
    private boolean bCameraMirror = false;
    private boolean bCameraFlip = false;
    private boolean compatible = true;
    private boolean UseCameraFilter = false;
    private boolean humanFormFollow = false;
    private boolean bVideoShowed = false;
    private boolean AUDIO_MIC = true;
    private Context mContext;

    private int mLDCLevel = 0;

    private boolean mPortraitMode = false;
    private int mAIFuction = 0;
    private int mAISpeed = 0;
    private int mFaceAIMode = 0;
    private int mBodyAIMode = 0;
    private int mHandAIMode = 0;

    private boolean isPreviewRunning = false;

    private int mLastLDCLevel = 0;
    private boolean cameraRebooting = false;
    private boolean canUpDown = false;
    private boolean START_DFU_MODE = false;
    private boolean DFU_MODE = false;
    private boolean DFU_FAILED = false;
    private int mDfuAltIndex = 0;

    private int mBItRate = 0;
    private boolean exitDialogShowing = false;
    private int CAMERA_MODEL_FOR_DFU = 0;
    private int MODEL_9381_FOR_DFU = 1;
    private int MODEL_333_FOR_DFU = 2;
    private int MODEL_9211_FOR_DFU = 3;

    private boolean useRNDIS = false;
    private boolean tryRNDIS = true;
    private boolean updateFileOK = false;
    private boolean updateUSB = false;
    private boolean onConnected = false;
    private boolean checkAppOk = false;
    private boolean checkFWOk = false;
    private long baseTime = 0;


    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;

    private DrawView mDrawView;

    private HardwareDecoder mSurfaceViewDecoder;
    private HardwareDecoder mTextureViewDecoder;

    private CameraMuxer mCameraMuxer;
    private TextView camera_state_tips, cpu_monitor,check_update_tip;
    private ImageView circle_progress;
    private Animation circleAnim;

    private TextView tv_cur_mode_tip;
    private TextView add_face_tips;

    private ListView lv_resolution;
    private VideoParams mVideoParams;
    private ListView lv_second_settings_list;
    private ListView lv_face_menu;
    private FpsCounter mFpsCounter;

    private final CpuMonitor cpuMonitor = new CpuMonitor();
    private boolean showCPU = false;

    boolean SUPPORT_H265 = false;
    boolean SUPPORT_MJPG = false;
    boolean SUPPORT_H264 = false;
    boolean SUPPORT_YUV = false;
    boolean SUPPORT_NV12 = false;
    boolean isRecording = false;
    boolean isFromLancherClick = false;
    boolean doCapture = false;
    long baseTimer = 0;

    private boolean isShowHintToast = false;
    private List<ProgressBar> decibelBarList = new ArrayList<ProgressBar>();
    private int decibeBarIndex = 0;

    private String mStorageChoosedUUID = Constants.INTERNAL_SDCARD_UUID;
    private String mStorageChoosedPath = "";
    List<StorageInfo> mStorageList = new ArrayList<>();

    List<Size> mPreviewSizeList;

    private UsbDevice mUsbDevice;
    List<UsbDevice> mUsbDeviceList;

    public MainActivity() {
        FPS_GET = 0;
        dfu_9381_files = new ArrayList<>();
        dfu_333_files = new ArrayList<>();
        dfu_9211_files = new ArrayList<>();
        mFaceManagerList = new ArrayList<>();
        isOpening = false;
        frame_size = 0;
        START_DELAY = 200;
        CAMERA_MODEL_NAME = null;
        modeFromLancher = null;

        mIFrameCallback = new IFrameCallback() {
            @Override
            public void onFrame(ByteBuffer frame) {
                Log.i("CAMDBG", "onFrame = "+frame.capacity()+",CameraCaptureDecoderOK = "+CameraCaptureDecoderOK+",CameraDecoderOK = "+CameraDecoderOK+",isPreviewRunning = "+isPreviewRunning);

                if((camera_state_tips.getText().equals(getString(R.string.on_start_preview))&&!isPreviewRunning)||
                        ((PREVIEW_MODE == 1 || PREVIEW_MODE == 0 || PREVIEW_MODE == 4) && camera_state_tips.getVisibility() == View.VISIBLE)) {
                    isPreviewRunning = true;
                    mHandler.sendEmptyMessageDelayed(31, 3000);
                    mHandler.sendEmptyMessage(28);
                    if (PREVIEW_MODE == 1 || PREVIEW_MODE == 0 || PREVIEW_MODE == 4) {
                        mBItRate = 0;
                        Log.e("CAMDBG", "getCameraJpegQFactor = " + UVCCameraApplication.mUVCCameraProxy.getCameraJpegQFactor(mUsbDevice));
                    } else if (PREVIEW_MODE == 3 || PREVIEW_MODE == 2) {
                        mBItRate = UVCCameraApplication.mUVCCameraProxy.getCameraBitRate(mUsbDevice);
                        Log.e("CAMDBG", "getCameraBitRate = " + UVCCameraApplication.mUVCCameraProxy.getCameraBitRate(mUsbDevice) + ",getCameraGOP = " + UVCCameraApplication.mUVCCameraProxy.getCameraGOP(mUsbDevice) + ",getFrameRate = " + UVCCameraApplication.mUVCCameraProxy.getFrameRate(mUsbDevice));
                    }
                }

                if(isExiting)
                    return;
                mFpsCounter.count();
                mFpsCounter.update();
                FPS_GET = Util.floatToInt(mFpsCounter.getFps());

                if (PREVIEW_MODE == 0 || PREVIEW_MODE == 1 || PREVIEW_MODE == 4) {
                    if(doCapture){
                        doCapture = false;
                        ByteBuffer bf = ByteBuffer.allocate(frame.capacity());
                        bf.put(frame);
                        bf.clear();
                        Util.saveCapture(bf, mHandler);
                    }
                    frame_size = frame.capacity();
                    if(baseTime == 0){
                        baseTime = System.currentTimeMillis();
                    }else
                    {
                        Util.DelayMs = (int) (System.currentTimeMillis() - baseTime);
                        baseTime = System.currentTimeMillis();
                    }
                    Util.FPS = FPS_GET;

                    return;
                } else {
                    //硬解码
                    frame_size = 0;
                    if(isRecording){
                        Log.e("CAMDBG","mIsRecording"+ frame.capacity());
                        ByteBuffer bf = ByteBuffer.allocate(frame.capacity());
                        bf.put(frame);
                        mCameraMuxer.queueVideoFrame(bf);
                    }

                    if(TextureViewMode) {
                        if(mTextureView == null) {
                            ByteBuffer bf = ByteBuffer.allocate(frame.capacity());
                            bf.put(frame);
                            bf.clear();
                            mSurfaceViewDecoder.queueFrame(bf);
                        }
                        if (CameraCaptureDecoderOK) {
                            mTextureViewDecoder.queueFrame(frame);
                        }
                    } else {
                        if (CameraDecoderOK) {
                            mSurfaceViewDecoder.queueFrame(frame);
                        }
                    }
                }
            }
        };

        mIRndisCallback = new IRndisCallback() {
            @Override
            public void onFaceInfo(String faceinfo) {
                useRNDIS = true;
                Log.e("CAMDBG", "onFaceInfo = "+faceinfo);
                List<FaceInfo> result = new ArrayList<>();
                if (!TextUtils.isEmpty(faceinfo)) {
                    try {
                        JSONObject json = new JSONObject(faceinfo).getJSONObject("FaceRect");
                        int size = json.getInt("size");
                        if(size > 0){
                            JSONArray infos =  json.getJSONArray("info");
                            for (int i = 0; i< infos.length(); i++) {
                                JSONObject info= infos.getJSONObject(i);
                                String[] r = info.getString("rect").split(",");
                                Rect rect = new Rect(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]),  Integer.parseInt(r[3]));
                                int age = info.getInt("age") & 0xff;
                                int distance = info.getInt("distance");
                                int gender = info.getInt("gender");
                                result.add(new FaceInfo(rect, age,  distance, gender, 0, 0));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(isPreviewRunning && curMenuState == 0 && !exitDialogShowing)
                    mDrawView.setFaceInfo(result);
                else
                    mDrawView.clearAll();
            }

            @Override
            public void onBodyInfo(String bodyinfo) {
                useRNDIS = true;
                List<Rect> body_rect = new ArrayList<>();
                Map<Integer, List<CoordInfo>> body_coords = new HashMap<>();
                Log.e("CAMDBG", "onBodyInfo = "+bodyinfo);
                if (!TextUtils.isEmpty(bodyinfo)) {
                    try {
                        JSONObject json = new JSONObject(bodyinfo).getJSONObject("BodyInfo");
                        int size = json.getInt("size");
                        if(size > 0){
                            JSONArray rect = json.getJSONArray("Rect");
                            for (int i = 0; i< rect.length(); i++) {
                                String[] r = rect.getString(i).split(",");
                                body_rect.add(new Rect(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]),  Integer.parseInt(r[3])));
                            }

                            JSONArray coords = json.getJSONArray("Coords");
                            for (int i = 0; i< coords.length(); i++) {
                                JSONArray coord= coords.getJSONArray(i);
                                List<CoordInfo> tmp = new ArrayList<>();
                                for(int j = 0; j < coord.length(); j++){
                                    String[] r = coord.getString(j).split(",");
                                    tmp.add(new CoordInfo(Integer.parseInt(r[0]), Integer.parseInt(r[1])));
                                }
                                body_coords.put(i, tmp);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(isPreviewRunning && curMenuState == 0 && !exitDialogShowing) {
                    if (mBodyAIMode == 0) {
                        mDrawView.setRect(body_rect);
                    } else if (mBodyAIMode == 1) {
                        mDrawView.setCoord(3, body_coords);
                    }
                } else
                    mDrawView.clearAll();
            }
        };

        mIStillImageCallback = new IStillImageCallback() {
            @Override
            public void onFrame(final ByteBuffer frame) {
                Log.e("CAMDBG","IStillImageCallback onFrame"+ frame.capacity());
                ByteBuffer bf = ByteBuffer.allocate(frame.capacity());
                bf.put(frame);
                bf.clear();
                Util.saveCapture(bf, mHandler);
            }
        };

        mConnectedUsbDeviceName = "";

        mConnectCallback = new ConnectCallback() {
            @Override
            public void onCameraOpened(UsbDevice device, boolean successed) {
                Log.e("CAMDBG", "onCameraOpened successed = "+successed);

                if (successed) {
                    mHandler.sendEmptyMessage(5);
                } else {
                    mHandler.sendEmptyMessage(39);
                    UVCCameraApplication.mUVCCameraProxy.clearCamera(device);
                    initCamera();
                }
            }

            @Override
            public void onAttach(UsbDevice device) {
                Log.e("CAMDBG", "onAttach mConnectedUsbDeviceName = " + mConnectedUsbDeviceName + ",device.getDeviceName() = " + device.getDeviceName());
                if (isOpening || mConnectedUsbDeviceName.length() >= 3) {
                    return;
                }

                isOpening = true;
                mUsbDevice = null;
                UVCCameraApplication.mUVCCameraProxy.clearCamera(device);
                Log.e("CAMDBG", "mUsbDevice set null 0000");
                initCamera();
                connectCamera();
                isOpening = false;
            }

            @Override
            public void onDettach(UsbDevice device) {
                Log.e("CAMDBG", "onDettach mConnectedUsbDeviceName = " + mConnectedUsbDeviceName + ",getDeviceName = " + device.getDeviceName());
                if (!isPreviewRunning || mConnectedUsbDeviceName.equals(device.getDeviceName())) {
                    mHandler.sendEmptyMessage(2);
                    mHandler.sendEmptyMessage(6);
                    UVCCameraApplication.mUVCCameraProxy.clearCamera(device);
                    mUsbDevice = null;
                    mConnectedUsbDeviceName = "";
                }
                if (DFU_MODE) {
                    DFU_MODE = false;
                } else {
                    initCamera();
                }
            }

            @Override
            public void onConnected(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                Log.e("CAMDBG", "onConnected");
                START_DFU_MODE = false;
                mConnectedUsbDeviceName = device.getDeviceName();
                isOpening = false;
                if (DFU_MODE) {
                    UVCCameraApplication.mUVCCameraProxy.setUsbControlBlock(device, ctrlBlock);
                    onConnected = true;
                    if (updateFileOK && onConnected) {
                        DFU_FAILED = false;
                        setDfuCallback();
                        sendDFUCMD(0);
                    }
                } else {
                    UVCCameraApplication.mUVCCameraProxy.setUsbControlBlock(device, ctrlBlock);
                    UVCCameraApplication.mUVCCameraProxy.openCamera(ctrlBlock);
                    deleteCacheFile();
                }
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                Log.e("CAMDBG", "onDisconnect");
                isPreviewRunning = false;
                UVCCameraApplication.mUVCCameraProxy.closeDevice(ctrlBlock);
                mConnectedUsbDeviceName = "";
            }

            @Override
            public void onGranted(UsbDevice device, boolean granted) {
                Log.e("CAMDBG", "onGranted");
                if (granted) {
                    UVCCameraApplication.mUVCCameraProxy.connectDevice(device);
                }
            }

            @Override
            public void onCancel(UsbDevice device) {
                Log.e("CAMDBG", "onCancel");
                mHandler.sendEmptyMessage(25);
                DFU_MODE = false;
            }

            @Override
            public void onStartPreview(UsbDevice device) {
                Log.e("CAMDBG", "onStartPreview");

                isShowHintToast = true;
                mHandler.sendEmptyMessageDelayed(4, 100);
                if (modeFromLancher != null) {
                    String mode = getIntent().getStringExtra("mode");
                    if (mode.equals("3")) {
                        mHandler.sendEmptyMessageDelayed(41, 200);
                    } else {
                        mHandler.sendEmptyMessageDelayed(41, 900);
                    }
                } else if (isShowHintToast) {
                    mHandler.sendEmptyMessageDelayed(40, 900);
                }
            }

            @Override
            public void onStopPreview(UsbDevice device) {
                Log.e("CAMDBG", "onStopPreview");
                if (mTextureViewDecoder != null)
                    mTextureViewDecoder.stop();
                if (mSurfaceViewDecoder != null)
                    mSurfaceViewDecoder.stop();
                isPreviewRunning = false;
                mHandler.sendEmptyMessage(6);
            }

            @Override
            public void onStartRecoding() {
                isRecording = true;
            }

            @Override
            public void onStopRecoding() {
                isRecording = false;
            }
        };

        isFirst = true;
        mSettingMode = -1;

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // initialize everything
                        initAll();
                        break;
                    case 1: // refresh the preview sizes
                        getAllPreviewSizes();
                        break;
                    case 3: // configure the encoder and start the preview
                        mHandler.removeMessages(3);

                        UVCCameraApplication.mUVCCameraProxy.setCameraGOP(mUsbDevice, 15);
                        if(PREVIEW_WIDTH <= 640)
                            UVCCameraApplication.mUVCCameraProxy.setCameraBitRate(mUsbDevice, 2*1024*1024);
                        else if(PREVIEW_MODE == 2) {
                            String productName = getProductName();
                            if(productName != null && productName.contains("CV920")) {
                                UVCCameraApplication.mUVCCameraProxy.setCameraBitRate(mUsbDevice,PREVIEW_WIDTH / 640 * 1024 * 1024 * 1);
                            }else {
                                UVCCameraApplication.mUVCCameraProxy.setCameraBitRate(mUsbDevice,PREVIEW_WIDTH / 640 * 1024 * 1024 * 2);
                            }
                        }
                        else if(PREVIEW_MODE == 3)
                            UVCCameraApplication.mUVCCameraProxy.setCameraBitRate(mUsbDevice,PREVIEW_WIDTH / 640 * 1024 * 1024 * 1);

                        CameraCaptureDecoderOK = false;
                        CameraDecoderOK = false;
                        UVCCameraApplication.mUVCCameraProxy.setFrameCallback(mUsbDevice, mIFrameCallback);
                        UVCCameraApplication.mUVCCameraProxy.setStillImageSize(mUsbDevice,STILL_IMAGE_WIDTH,STILL_IMAGE_HEIGHT);
                        UVCCameraApplication.mUVCCameraProxy.setStillImageCallback(mUsbDevice,mIStillImageCallback);
                        UVCCameraApplication.mUVCCameraProxy.startPreview(mUsbDevice);
                        break;

                    case 4: // preview started, set up the decoder
                        Util.FPS = 0;
                        Util.DelayMs = 0;

                        bVideoShowed = true;
                        cameraTipSetText(R.string.on_start_preview);
                        cameraTipSetVisibility(View.VISIBLE);
                        mHandler.sendEmptyMessageDelayed(27, 0);
                        updatePreviewScale(false);

                        if (TextureViewMode) {
                            if (mTextureViewDecoder == null) {
                                mTextureViewDecoder = new HardwareDecoder(new Surface(mSurfaceTexture), mHandler);
                            }

                            if(TextureViewMode) {
                                CameraCaptureDecoderOK = mTextureViewDecoder.setMediaCodec(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                                if(!CameraCaptureDecoderOK){
                                    mHandler.sendEmptyMessage(20);
                                }else{
                                    mHandler.sendEmptyMessage(21);
                                }
                            }
                        } else {
                            if (mSurfaceViewDecoder == null) {
                                mSurfaceViewDecoder = new HardwareDecoder(mSurfaceView.getHolder().getSurface(), mHandler);
                            }
                            if (mSurfaceViewDecoder != null) {
                                mSurfaceView.setVisibility(View.GONE);
                                mSurfaceView.setVisibility(View.VISIBLE);
                                CameraDecoderOK = mSurfaceViewDecoder.setMediaCodec(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                                if(!CameraDecoderOK){
                                    mHandler.sendEmptyMessage(20);
                                }else{
                                    mHandler.sendEmptyMessage(21);
                                }
                            }
                        }

                        if (mUsbDevice != null && checkAppOk && !checkFWOk){
                            checkFWOk = true;
                            checkUpdate(1);
                        }
                        break;

                    case 5: // camera opened
                        CAMERA_MODEL_NAME = getCameraModelName();
                        readPreviewParams();

                        humanFormFollow = false;
                        cameraTipSetText(R.string.connected_device);
                        cameraTipSetVisibility(View.VISIBLE);

                        getAllPreviewSizes();
                        getAllStillImageSizes();

                        //camera mirror
                        setCameraMirrorFlip(bCameraMirror, bCameraFlip);
                        initRndisCallback();
                        UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice,PREVIEW_WIDTH, PREVIEW_HEIGHT,PREVIEW_MODE);

                        mHandler.sendEmptyMessageDelayed(3, 200);
                        break;

                    case 23: // hide the camera tip
                        if(camera_state_tips.getVisibility() == View.VISIBLE){
                            cameraTipSetVisibility(View.GONE);
                            circle_progress.setAnimation(null);
                            circle_progress.setVisibility(View.GONE);
                        }
                        break;

                    case 7: // size not supported
                        cameraTipSetText(R.string.not_support_size);
                        cameraTipSetVisibility(View.VISIBLE);
                        UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                        break;

                    case 6: // hide the preview views
                        mTextureView.setAlpha(0.0f);
                        mSurfaceView.setVisibility(View.GONE);
                        mSurfaceView.setVisibility(View.VISIBLE);
                        break;

                    case 24: // change the preview size
                        mTextureView.setAlpha(0.0f);
                        cameraTipSetText(R.string.changing_size);
                        cameraTipSetVisibility(View.VISIBLE);
                        isPreviewRunning = false;
                        mDrawView.setVisibility(View.GONE);
                        UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                        UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                        mHandler.sendEmptyMessageDelayed(3, 200);
                        savePreviewParams(PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                        break;

                    case 25: // connection cancelled
                        mTextureView.setAlpha(0.0f);
                        cameraTipSetText(R.string.connect_cancel);
                        cameraTipSetVisibility(View.VISIBLE);
                        break;

                    case 18: // ask for storage permission
                        initPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        break;

                    case 19: // ask for storage and audio permission
                        initPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO});
                        break;

                    case 16: // check the free space of the chosen storage
                        long size = Util.getAvailableSize(mStorageChoosedPath);
                        Log.d("STODBG", "size:" + size + ";curStoragePath" + mStorageChoosedPath);
                        if(size < 500 && isRecording) {
                            Toast.makeText(mContext, String.format(getString(R.string.no_available_space), size), Toast.LENGTH_LONG).show();
                            curMenuState = STA_RECORD_MODE;
                            isRecording = false;
                            if (mCameraMuxer != null) {
                                mCameraMuxer.stop();
                            }
                            processMenuState();
                        } else if(size < 2500) {
                            if(!isRecording) {
                                Toast.makeText(mContext, getString(R.string.available_space_waring) + size + "M",Toast.LENGTH_LONG).show();
                            }
                        }
                        if(isRecording) {
                            mHandler.sendEmptyMessageDelayed(16, 30000);
                        }
                        break;

                    case 9: // clear the recording timer
                        mHandler.removeMessages(10);
                        baseTimer = 0;
                        tv_cur_mode_tip.setText(getResources().getString(R.string.record_mode_tip));
                        tv_cur_mode_tip.setTextColor(getResources().getColor(R.color.WHITE));
                        break;

                    case 8:
                    case 10: // refresh the recording timer
                        showRecordingTimer();
                        break;

                    case 11:
                        System.exit(0);
                        break;

                    case 12: { // record type not supported
                        isRecording = false;
                        Toast.makeText(mContext, R.string.not_support_record_type, Toast.LENGTH_LONG).show();
                        curMenuState = STA_RECORD_MODE;
                        isRecording = false;
                        if (mCameraMuxer != null) {
                            mCameraMuxer.stop();
                        }
                        processMenuState();
                    }
                    break;

                    case 13: {
                        Log.e("CAMDBG", "bitmap SET_BITMAP_IMAGE!!!");
                        doCapture = false;
                        Bitmap bitmap = (Bitmap) msg.obj;
                        Log.e("CAMDBG", "bitmap = " + bitmap.getWidth() + ":" + bitmap.getHeight());
                    }
                    break;

                    case 20: // decoder init failed
                        if(TextureViewMode)
                        {
                            mTextureView.setAlpha(0.0f);
                        }
                        cameraTipSetText(R.string.codec_inti_error);
                        cameraTipSetVisibility(View.VISIBLE);

                        bVideoShowed = false;
                        isPreviewRunning = false;
                        break;

                    case 22: // decode error
                        Util.FPS = 0;
                        Util.DelayMs = 0;

                        isPreviewRunning = false;
                        if(TextureViewMode)
                        {
                            mTextureView.setAlpha(0.0f);
                        }
                        cameraTipSetText(R.string.decode_error);
                        cameraTipSetVisibility(View.VISIBLE);
                        break;

                    case 26: // show cpu, memory and stream info
                        if (cpuMonitor.sampleCpuUtilization()) {
                            String info = String.format(Locale.US, "CPU:%3d%%," + "FREEMEM:%3dM\nFPS:%3d/%3d,Delay:%3dms\n%3dX%3d", cpuMonitor.getCpuCurrent(), MemInfo.getFreeMem() / 1024 , Util.FPS,FPS_GET,Util.DelayMs , PREVIEW_WIDTH, PREVIEW_HEIGHT);
                            if(PREVIEW_MODE == 2) {
                                info += ",H264";
                            }else if(PREVIEW_MODE == 3){
                                info += ",H265";
                            }else if(PREVIEW_MODE == 1){
                                info += ",MJPEG,qfactor:" + qfactor +"\nFRAME SIZE:"+ (frame_size)/1024 +"KB";
                            }else if(PREVIEW_MODE == 0){
                                info += ",YUYV"+ "\nFRAME SIZE:"+ (frame_size)/1024 +"KB";
                            } else if (PREVIEW_MODE == 4) {
                                info += ",NV12" + "\nFRAME SIZE:" + (frame_size) / 1024 + "KB";
                            }
                            if(mBItRate != 0){
                                info += ","+(mBItRate)/1024 +"Kbps";
                            }
                            cpu_monitor.setText(info);
                        }
                        mHandler.removeMessages(26);
                        mHandler.sendEmptyMessageDelayed(26, 1000);
                        break;

                    case 27: // leave the image/video browser
                        if (curMenuState == STA_IMAGE_VIDEO_BROWSER) {
                            if (mTextureView != null && !TextureViewMode) {
                                mTextureView.setAlpha(0.0f);
                            }
                            curMenuState = STA_MAIN_MENU_BACKTO;
                            processMenuState();
                        }
                        break;

                    case 28: // first frame received
                        initVideoIQParams();
                        cameraTipSetText(R.string.onframe);
                        if (PREVIEW_MODE == 0 || PREVIEW_MODE == 1 || PREVIEW_MODE == 4) {
                            cameraTipSetVisibility(View.GONE);
                            circle_progress.setAnimation(null);
                            circle_progress.setVisibility(View.GONE);
                            mTextureView.setAlpha(0.0f);
                            mSurfaceView.setVisibility(View.GONE);
                            mSurfaceView.setVisibility(View.VISIBLE);
                        }
                        if (PREVIEW_MODE == 1) {
                            UVCCameraApplication.mUVCCameraProxy.setCameraJpegQFactor(mUsbDevice, 80);
                            qfactor = 80;
                        }
                        break;

                    case 31: // read the AI function of the camera
                        isPreviewRunning = true;
                        Log.d("VIEWDBG", "modelname:" + CAMERA_MODEL_NAME);
                        if (CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381")) {
                            mAIFuction = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
                            mAISpeed = UVCCameraApplication.mUVCCameraProxy.getAIQuickMode(mUsbDevice);
                            if (mAIFuction == 3 || mAIFuction == 4 || mAIFuction == 5 || mAIFuction == 6) {
                                mDrawView.setVisibility(View.VISIBLE);
                            } else {
                                mDrawView.setVisibility(View.GONE);
                            }
                            mDrawView.initDrawView(PREVIEW_WIDTH, PREVIEW_HEIGHT, mAIFuction);
                            mDrawView.setAllFaceName(getFaceNames());
                        } else {
                            mAIFuction = 0;
                            mDrawView.setVisibility(View.GONE);
                        }
                        break;

                    case 32: // exiting
                        mTextureView.setAlpha(0.0f);
                        cameraTipSetText(R.string.on_exiting);
                        cameraTipSetVisibility(View.VISIBLE);
                        break;

                    case 39: // camera could not be opened
                        cameraTipSetText(getString(R.string.open_camera_failed));
                        cameraTipSetVisibility(View.VISIBLE);
                        break;

                    case 15:
                        Toast.makeText(mContext,  getString(R.string.capture_failed), Toast.LENGTH_SHORT).show();
                        break;
                    case 40:
                        Toast.makeText(getApplicationContext(),"按【菜单键】选择拍照模式",Toast.LENGTH_SHORT).show();
                        isShowHintToast = false;
                        break;
                    case 29: // storage list changed
                        Log.d("STODBG", "REFRESH_STORAGE_LIST");
                        if(mUsbDevice != null && !DFU_MODE && !cameraRebooting) {
                            refreshStorageList();
                            if (curMenuState == STA_STORAGE_CHOOSE) {
                                showStorageChooseMenu();
                            }
                        }
                        break;
                    case 41: // open the menu mode given by the launcher
                        Log.d("ImageVideoBrowser", "modetest new:"+isFromLancherClick);
                        if(modeFromLancher.equals("1")) {
                            curMenuState = STA_CAPTURE_MODE;
                        } else if(modeFromLancher.equals("2")) {
                            curMenuState = STA_RECORD_MODE;
                        } else if (modeFromLancher.equals("3")){
                            curMenuState = STA_IMAGE_VIDEO_BROWSER;
                        }
                        modeFromLancher = null;
                        processMenuState();
                        break;
                    case 103:
                        MainActivity.this.curMenuState = STA_NO_MENU;
                        processMenuState();
                        showCameraOTADialog();
                        break;
                    case 101:
                        Log.e("CAMDBG","DOWNLOAD_ERROR");
                        break;
                    case 102:
                        Log.e("CAMDBG","DOWNLOAD_SUCCESS");
                        MainActivity.this.curMenuState = STA_NO_MENU;
                        processMenuState();

                        if(!DFU_MODE){
                            boolean isForceUpdate1 = (boolean) msg.obj;
                            showAPPOTADialog(isForceUpdate1);
                        }
                        break;
                    case 36: { // update file cached, compare and start the upgrade
                        String device_model = msg.getData().getString("deviceModel");
                        File usbFile = new File(updatePath);
                        File sdFile = new File(mContext.getExternalCacheDir().getPath() + File.separator + device_model + ".zip");
                        MD5Util md5Util = new MD5Util();
                        String usbMd5 = md5Util.md5(usbFile);
                        String sdMd5 = md5Util.md5(sdFile);
                        if (!sdMd5.equals(usbMd5)) {
                            updateCopyThread(mContext, updatePath, device_model);
                        } else {
                            Log.e("CAMDBG", "onConnected = " + onConnected);
                            updateFileOK = true;
                            if (!onConnected)
                                connectCamera();

                            if (updateFileOK && onConnected) {
                                DFU_FAILED = false;
                                setDfuCallback();
                                sendDFUCMD(0);
                            }
                        }
                    }
                    break;
                    case 37: { // unzip progress
                        int progress = msg.arg1;
                        if (progress == -1) {
                            cameraTipSetText(getString(R.string.dfu_unzip_ready));
                        } else {
                            String index = (String) msg.obj;
                            String prog = String.format(Locale.US, getString(R.string.dfu_unzip) + index + "%4d%%", progress);
                            cameraTipSetText(prog);
                        }
                        cameraTipSetVisibility(View.VISIBLE);
                        if (circle_progress.getVisibility() != View.VISIBLE) {
                            circle_progress.startAnimation(circleAnim);
                            circle_progress.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case 34: { // app version checked
                        AppUpdateInfo info = (AppUpdateInfo) msg.obj;
                        Log.e("CAMDBG", "CHECK_APP_VERSION_SUCCESS = " + info);
                        if(info.getVersion() > DeviceInfo.getInstance().getAppVersionCode()){
                            DownloadFileThread thread = new DownloadFileThread(mContext, mHandler, null, info, null);
                            thread.start();
                        } else {
                            checkAppOk = true;
                            check_update_tip.setText(R.string.lastest_version_tip);
                        }
                    }
                    break;
                    case 35: { // camera firmware version checked
                        List<CameraUpdateInfo> camerainfos = (List<CameraUpdateInfo>) msg.obj;
                        Log.e("CAMDBG", "CHECK_CAMERA_VERSION_SUCCESS = " + camerainfos);
                        FWInfo info = checkFWInfo(camerainfos);
                        if (info != null) {
                            info.setDeviceModel(CAMERA_MODEL_NAME);
                            DownloadFileThread download = new DownloadFileThread(mContext, mHandler, null, null, info);
                            download.start();
                        } else {
                            check_update_tip.setText(R.string.lastest_version_tip);
                        }
                    }
                    break;
                    case 33: {
                        mHandler.removeMessages(33);
                        cameraTipSetText(R.string.no_update_usb);
                    }
                    break;

                    case 30: // restart the preview
                        mHandler.removeMessages(30);
                        isPreviewRunning = false;
                        UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                        mHandler.removeMessages(3);
                        mHandler.sendEmptyMessageDelayed(3, 200);
                        break;

                    case 38: { // add face tips
                        if(addFace)
                            mDrawView.setAddFace();
                        else
                            mDrawView.clearAll();

                        int r = msg.arg1;
                        add_face_tips.setVisibility(View.VISIBLE);
                        add_face_tips.setText(r);
                    }
                        break;
                    default:
                        break;
                }
            }
        };

        onSeekBarListener = new VideoSettingMenuListAdapter.OnSeekBarListener() {
            @Override
            public void onSeekbarProgressChanged(int pos, int progress, boolean fromUser) {
                if (fromUser) {
                    if (pos == 0) {
                        VideoParams.brightness = setVideoIQValue(-2147483647, progress);
                    } else if (pos == 1) {
                        VideoParams.contrast = setVideoIQValue(-2147483646, progress);
                    } else if (pos == 2) {
                        VideoParams.backlightCompensation = setVideoIQValue(-2147483392, progress);
                    }
                    saveVideoParams();
                }
            }
        };

        listViewItemClickListener = new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                switch (parent.getId()) {
                    case R.id.lst_main_menu:
                        switch (position) {
                            case 1:
                                if(Constants.CAN_WRITE_STORAGE) {
                                    curMenuState = STA_CAPTURE_MODE;
                                }else {
                                    Toast.makeText(mContext,R.string.no_permission_write,Toast.LENGTH_LONG).show();
                                    mHandler.sendEmptyMessageDelayed(18,1500);
                                }
                                break;
                            case 2:
                                if(Constants.CAN_WRITE_STORAGE) {
                                    curMenuState = STA_RECORD_MODE;
                                }else {
                                    Toast.makeText(mContext,R.string.no_permission_write,Toast.LENGTH_LONG).show();
                                    mHandler.sendEmptyMessageDelayed(19,1500);
                                }
                                break;
                            case 3:
                                curMenuState = STA_IMAGE_VIDEO_BROWSER;
                                break;
                            case 4:
                                Log.d("CAMDBG","open camera setting menu");
                                curMenuState = STA_CAMERA_SETTING_MENU_CREATE;
                                break;
                        }
                        processMenuState();
                        break;

                    case R.id.lst_camera_ctl:
                        switch (position) {
                            case 1:
                                curMenuState = STA_MIRROR_SWITCH;
                                break;
                            case 2:
                                curMenuState = STA_STORAGE_CHOOSE;
                                break;
                            case 3:
                                curMenuState = STA_CAMERA_CHOOSE;
                                break;
                            case 4:
                                if(CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381"))
                                    curMenuState = STA_OTHERS_MENU_SWITCH;
                                break;
                            case 5:
                                curMenuState = STA_FACE_MENU;
                                break;
                        }
                        processMenuState();
                        break;

                    case R.id.lst_about_camera:
                        if (position == 1) {
                            curMenuState = STA_ABOUT_CAMERA_CREATE;
                        } else if (position == 2) {
                            curMenuState = STA_CAMERA_DFU_UPGRADE;
                        } else if (position == 3) {
                            curMenuState = STA_CHECK_UPDATE;
                            checkUpdate(0);
                        }else if (position == 4) {
                            curMenuState = STA_CHECK_UPDATE;
                            checkUpdate(1);
                        }

                        processMenuState();
                        break;
                    case R.id.lst_camera_setting:

                        if (position == 1) {
                            curMenuState = STA_RESOLUTION_MENU;
                        } else if (position == 2) {
                            curMenuState = STA_VIDEO_SETTING_MENU_CREATE;
                        } else if (position == 3) {
                            curMenuState = STA_CAMERA_CONTROL_MENU_CREATE;
                        } else if (position == 4) {
                            if(CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381"))
                                curMenuState = STA_AI_MENU_SWITCH;
                        } else if (position == 5) {
                            curMenuState = STA_ABOUT_CAMERA_MENU_CREATE;
                        }
                        processMenuState();
                        break;

                    case R.id.lv_resolution:
                        if (mPreviewSizeList.isEmpty()) {
                            return;
                        }


                        final int tmp_w = mPreviewSizeList.get(position).width;
                        final int tmp_h = mPreviewSizeList.get(position).height;
                        final int tmp_mode = mPreviewSizeList.get(position).frame_type;
                        Log.e("STODBG","position:"+position);
                        if(tmp_w == PREVIEW_WIDTH && tmp_h == PREVIEW_HEIGHT && tmp_mode == PREVIEW_MODE) {
                            Toast.makeText(mContext, R.string.current_size, Toast.LENGTH_LONG).show();
                            return;
                        }


                        PREVIEW_WIDTH = tmp_w;
                        PREVIEW_HEIGHT = tmp_h;
                        PREVIEW_MODE = tmp_mode;

                        LAST_PREVIEW_MODE = PREVIEW_MODE;
                        firstTextureUpdated = true;

                        mHandler.sendEmptyMessage(24);

                        curMenuState = STA_NO_MENU;
                        processMenuState();
                        break;
                    case R.id.lv_second_settings_list:
                        if (curMenuState == STA_VIDEO_SETTING_MENU_CREATE) {
                            // the last item resets the video parameters
                            if (lv_second_settings_list.getCount() - 1 == position) {
                                Log.d("STODBG","last pos is reset");
                                VideoParams.brightness = resetVideoIQValue(-2147483647);
                                VideoParams.contrast = resetVideoIQValue(-2147483646);
                                VideoParams.backlightCompensation = resetVideoIQValue(-2147483392);
                                ((VideoSettingMenuListAdapter) lv_second_settings_list.getAdapter()).updateData(mVideoParams);
                                ((VideoSettingMenuListAdapter) lv_second_settings_list.getAdapter()).notifyDataSetChanged();
                                saveVideoParams();
                            }
                        } else if (curMenuState == STA_STORAGE_CHOOSE) {
                            Log.d("STODBG","STA_STORAGE_CHOOSE onClick");
                            String selectedUUID = mStorageList.get(position).uuid;
                            String selectedPath = MyStorageManager.queryStoragePath(mStorageList, selectedUUID);
                            if (FileTool.canCreateFileSuccess(selectedPath)) {
                                Log.d("CAMDBG", "selectedPath:" + selectedPath + " can write");
                                mStorageChoosedUUID = selectedUUID;
                                mStorageChoosedPath = selectedPath;
                            } else {
                                Log.d("CAMDBG", "selectedPath:" + selectedPath + " can not write");
                                Toast.makeText(mContext, R.string.cannot_write_tips, Toast.LENGTH_LONG).show();
                                return;
                            }
                            ((StorageChooseListAdapter)
                                    lv_second_settings_list.getAdapter()).updateData(mStorageList, mStorageChoosedUUID);
                            ((StorageChooseListAdapter)
                                    lv_second_settings_list.getAdapter()).notifyDataSetChanged();
                            saveStorageChoosedUUID(mStorageChoosedUUID);
                            Log.d("CAMDBG", "mStorageChoosedPath:" + mStorageChoosedPath);
                            UVCCameraApplication.getInstance().setStorageRootPath(mStorageChoosedPath);
                        } else if (curMenuState == STA_CAMERA_CHOOSE || curMenuState == STA_CAMERA_CHOOSE_ON_START) {
                            if (mUsbDeviceList.get(position).equals(mUsbDevice)) {
                                return;
                            }
                            UVCCameraApplication.mUVCCameraProxy.closeCamera(mUsbDevice);
                            mUsbDevice = mUsbDeviceList.get(position);

                            curMenuState = STA_NO_MENU;
                            processMenuState();
                            connectCamera();
                        }
                        break;

                    case R.id.lv_face_menu:
                        if (position == 1) {
                            curMenuState = STA_ADD_FACE;
                        } else if (position == 2) {
                                curMenuState = STA_FACE_MANAGER;
                        }
                        processMenuState();
                        break;

                    default:
                        break;
                }
            }
        };

        qfactor = 0;
        up_down_value = 10;
        updatePath = Environment.getExternalStorageDirectory().getPath();
        firstTextureUpdated = true;
        addFace = false;
    }

}
