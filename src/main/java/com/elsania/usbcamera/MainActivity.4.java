package com.elsania.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsania.camerasdk.HardwareDecoder;
import com.elsania.camerasdk.UVCCameraProxy;
import com.elsania.camerasdk.callback.ConnectCallback;
import com.elsania.usbcamera.menu.adapter.MainMenuListAdapter;
import com.elsania.usbcamera.utils.Util;
import com.serenegiant.usb.USBMonitor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener{
	public static int MAX_MJPG_WIDTH = 1920;
	private static int PREVIEW_WIDTH = 1920, PREVIEW_HEIGHT = 1080, PREVIEW_MODE = 2;

	//共享数据
	List<UsbDevice> mUsbDeviceList;
	ConnectCallback mConnectCallback;
	Handler mHandler;

	AdapterView.OnItemClickListener listViewItemClickListener;

	private Context mContext;
	private UsbDevice mUsbDevice;

	private CameraMuxer mCameraMuxer;
	private HardwareDecoder mTextureViewDecoder, mSurfaceViewDecoder;
	private TextureView mTextureView;
	private SurfaceView mSurfaceView;
	boolean firstTextureUpdated;
	private boolean cameraRebooting;
  private TextView tv_cur_mode_tip, tv_exit_cur_mode_tip;

	private ListView lv_main_menu, lv_camera_setting, lv_camera_control, lv_resolution, lv_face_manager, lv_about_camera, lv_second_settings_list, lv_face_menu;
	private Button clear_all_face, delete_face;
	private View lv_face_manager_layout;
	private ImageView circle_progress;
	private Animation circleAnim;
    private List<ProgressBar> decibelBarList;
    private View decibelBarlayout;
	private int curMenuState;
    private String mStorageChoosedPath;

    private HomeWatcherReceiver mHomeKeyReceiver = null;
    boolean SUPPORT_H265,SUPPORT_MJPG,SUPPORT_H264;
    boolean isRecording;
    private boolean TextureViewMode, isExiting, UseCameraFilter, AUDIO_MIC;
    private boolean bVideoShowed;
    private boolean START_DFU_MODE;
    private boolean DFU_FAILED;

    private SoundPool mSoundPool;
    private int mSoundId;
    private boolean isPreviewRunning;
    private boolean humanFormFollow;

    private void initCamera() {
        if (UVCCameraApplication.mUVCCameraProxy == null) {
            UVCCameraApplication.mUVCCameraProxy = new UVCCameraProxy(this);
            UVCCameraApplication.mUVCCameraProxy.register();
        }

        UVCCameraApplication.mUVCCameraProxy.setUseDeviceFilter(mUsbDevice, UseCameraFilter);
        UVCCameraApplication.mUVCCameraProxy.addConnectCallback(mConnectCallback);
        mUsbDeviceList = UVCCameraApplication.mUVCCameraProxy.getDeviceList(mContext);
        Log.d("LIUX", "initCamera mUsbDeviceList.size():"+mUsbDeviceList.size() + ",START_DFU_MODE = " + START_DFU_MODE);
        for (UsbDevice usbDevice : mUsbDeviceList) {
            Log.i("WZX","mUsbDeviceList = " +usbDevice.toString());
        }
        if (mUsbDevice != null) {
            return;
        }
        if(mUsbDeviceList.size()>1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(START_DFU_MODE) {
                        cameraTipSetText(R.string.camera_start_update);
                        cameraTipSetVisibility(View.VISIBLE);
                        circle_progress.startAnimation(circleAnim);
                        circle_progress.setVisibility(View.VISIBLE);
                    }else{
                        cameraRebooting = false;
                        cameraTipSetText(R.string.connecting_device);
                        cameraTipSetVisibility(View.VISIBLE);
                        curMenuState = 28;
                        processMenuState();
                    }

                }
            });
            if (START_DFU_MODE) {
                /* update camera */
                USBMonitor mMonitor = UVCCameraApplication.mUVCCameraProxy.getUSBMonitor();
                USBMonitor.UsbDeviceInfo info;   //设备信息
                String productName;              //设备名称
                for (UsbDevice usbDevice : mUsbDeviceList) {
                    info = mMonitor.getDeviceInfo(usbDevice);
                    productName = info.product;
                    if (productName.contains("USB download gadget")) {
                        mUsbDevice = usbDevice;
                        break;
                    }
                }
                return;
            }
        }else if(mUsbDeviceList.size()==1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(START_DFU_MODE) {
                        cameraTipSetText(R.string.camera_start_update);
                        cameraTipSetVisibility(View.VISIBLE);
                        circle_progress.startAnimation(circleAnim);
                        circle_progress.setVisibility(View.VISIBLE);
                    }else{
                        cameraRebooting = false;
                        cameraTipSetText(R.string.connecting_device);
                        cameraTipSetVisibility(View.VISIBLE);
                        curMenuState = 0;
                        processMenuState();
                    }

                }
            });
            if (START_DFU_MODE) {
                /* update camera */
                USBMonitor mMonitor = UVCCameraApplication.mUVCCameraProxy.getUSBMonitor();
                USBMonitor.UsbDeviceInfo info;   //设备信息
                String productName;              //设备名称
                for (UsbDevice usbDevice : mUsbDeviceList) {
                    info = mMonitor.getDeviceInfo(usbDevice);
                    productName = info.product;
                    if (productName.contains("USB download gadget")) {
                        mUsbDevice = usbDevice;
                        break;
                    }
                }
                return;
            } else {
                mUsbDevice = mUsbDeviceList.get(0);
            }
        }else if (mUsbDeviceList.size() == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mTextureView != null && TextureViewMode){
                        mTextureView.setAlpha(0.0F);
                    }
                    if(mSurfaceView != null){
                        mSurfaceView.setVisibility(View.GONE);
                    }
                    humanFormFollow = false;

                    bVideoShowed = false;
                    if (cameraRebooting) {
                        if(!DFU_FAILED) {
                            cameraTipSetText(R.string.camera_rebooting);
                            cameraTipSetVisibility(View.VISIBLE);
                            circle_progress.startAnimation(circleAnim);
                            circle_progress.setVisibility(View.VISIBLE);
                        }
                    }else if(START_DFU_MODE){
                        cameraTipSetText(R.string.camera_start_update);
                        circle_progress.startAnimation(circleAnim);
                        circle_progress.setVisibility(View.VISIBLE);
                    }else{
                        cameraTipSetText(R.string.not_found_device);
                        circle_progress.setAnimation(null);
                        circle_progress.setVisibility(View.INVISIBLE);
                    }
                    cameraTipSetVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void initMenuTree(){
		tv_cur_mode_tip = (TextView) findViewById(R.id.cur_mode_tip);
		tv_exit_cur_mode_tip = (TextView) findViewById(R.id.exit_cur_mode_tip);

        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar0));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar1));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar2));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar3));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar4));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar5));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar6));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar7));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar8));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar9));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar10));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar11));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar12));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar13));
        decibelBarList.add((ProgressBar) findViewById(R.id.decibelBar14));
        decibelBarlayout = findViewById(R.id.decibelBarlayout);

		lv_main_menu = (ListView) findViewById(R.id.lst_main_menu);
        String[] arrMainMenu;
        arrMainMenu = getResources().getStringArray(R.array.menu_main);
		List<String> listMainMenu = Arrays.asList(arrMainMenu);
		MainMenuListAdapter mainmenuAdapter = new MainMenuListAdapter(this, R.layout.main_menu_item, listMainMenu);
		lv_main_menu.setAdapter(mainmenuAdapter);
		lv_main_menu.setOnItemClickListener(listViewItemClickListener);

		lv_camera_setting = (ListView) findViewById(R.id.lst_camera_setting);
		lv_camera_setting.setOnItemClickListener(listViewItemClickListener);

		lv_resolution = (ListView)findViewById(R.id.lv_resolution);
		lv_resolution.setOnItemClickListener(listViewItemClickListener);

		lv_camera_control = (ListView) findViewById(R.id.lst_camera_ctl);
		lv_camera_control.setOnItemClickListener(listViewItemClickListener);

		lv_face_manager = (ListView) findViewById(R.id.lv_face_manager);
		lv_face_manager_layout = findViewById(R.id.lv_face_manager_layout);

		lv_about_camera = (ListView) findViewById(R.id.lst_about_camera);
		lv_about_camera.setOnItemClickListener(listViewItemClickListener);

		lv_second_settings_list = (ListView) findViewById(R.id.lv_second_settings_list);
		lv_second_settings_list.setOnItemClickListener(listViewItemClickListener);

		lv_face_menu = (ListView) findViewById(R.id.lv_face_menu);
		lv_face_menu.setOnItemClickListener(listViewItemClickListener);

		clear_all_face = (Button) findViewById(R.id.clear_all_face);
		delete_face = (Button) findViewById(R.id.delete_face);
		clear_all_face.setOnClickListener(this);
		delete_face.setOnClickListener(this);
	}

    private void loadShutterSound() {
        // reset shutter sound
        int sseId = 1;
        try {
            Class<?> clz = Class.forName("android.media.AudioSystem");
            Field f = clz.getDeclaredField("STREAM_SYSTEM_ENFORCED");
            sseId = f.getInt(null);
        } catch (Exception e) {
            sseId = 1;
        }

        if (mSoundPool != null) {
            try {
                mSoundPool.release();
            } catch (Exception e) {
            }
            mSoundPool = null;
        }

        mSoundPool = new SoundPool(2, sseId, 0);

        mSoundId = mSoundPool.load(this, R.raw.camera_click, 1);

    }

	@Override
	protected void onRestart() {
        firstTextureUpdated = true;
		super.onRestart();
        Log.v("WZX", "onRestart:");
	}

	@Override
	protected void onStart() {
		getMediaCodec();
		super.onStart();
        Log.v("WZX", "onStart:");
	}

	private void getMediaCodec(){
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if(types[j].equalsIgnoreCase("video/avc")) {
                    Log.e("DecoderInfo", "name = "+codecInfo.getName()+",isEncoder = "+codecInfo.isEncoder());
                    if(!codecInfo.isEncoder() && !codecInfo.getName().contains("google")) {
                        SUPPORT_H264 = true;
                        Constants.DECODER_H264 = codecInfo.getName();
                    }
                }
                if(types[j].equalsIgnoreCase("video/hevc")) {
                    Log.e("DecoderInfo", "name = "+codecInfo.getName()+",isEncoder = "+codecInfo.isEncoder());
                    if(!codecInfo.isEncoder() && !codecInfo.getName().contains("google")) {
                        SUPPORT_H265 = true;
                        Constants.DECODER_H265 = codecInfo.getName();
                    }
                }
                if(types[j].equalsIgnoreCase("video/mjpeg")) {
                    Log.e("DecoderInfo", "name = "+codecInfo.getName()+",isEncoder = "+codecInfo.isEncoder());
                    if(!codecInfo.isEncoder() && !codecInfo.getName().contains("google")) {
                        SUPPORT_MJPG = true;
                        Constants.DECODER_MJPEG = codecInfo.getName();
                    }
                    SUPPORT_MJPG = true;
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(types[j]);
                        if(capabilities!=null){
                            MediaCodecInfo.VideoCapabilities vcs = capabilities.getVideoCapabilities();
                            if(vcs!=null){
                                MAX_MJPG_WIDTH = vcs.getSupportedWidths().getUpper();
                            }
                        }
                    }
                }
            }
        }
        if(SUPPORT_MJPG){
            SUPPORT_MJPG = isSupportMJPG();
        }
		Log.e("WZX", "SUPPORT_H264 = "+SUPPORT_H264+",SUPPORT_H265 = "+SUPPORT_H265+",SUPPORT_MJPG = "+SUPPORT_MJPG);
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WZX", "onResume");
        if(curMenuState==9){
            if(mUsbDevice!=null) {
                cameraTipSetText(R.string.on_start_preview);
                cameraTipSetVisibility(View.VISIBLE);
                UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                mHandler.sendEmptyMessageDelayed(3, 200);
            }
            curMenuState = 0;
            processMenuState();
            registerHomeKeyReceiver();
        }
    }

    @Override
    protected void onStop() {
        Log.v("WZX", "onStop:");
        if(curMenuState!=9){
            UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
            isPreviewRunning = false;
        }
        if(mHomeKeyReceiver != null){
            unregisterReceiver(mHomeKeyReceiver);
        }
        super.onStop();
	}

	@Override
	public void onDestroy() {
        Log.v("WZX", "onDestroy:");
        if (!isExiting) {
            Log.v("WZX", "onDestroy2:");
            isExiting = true;
            unregisterReceiver();
            UVCCameraApplication.mUVCCameraProxy.removeConnectCallback(mConnectCallback);
            UVCCameraApplication.mUVCCameraProxy.closeCamera(mUsbDevice);
            UVCCameraApplication.mUVCCameraProxy.unregister();
            try {
                Log.v("WZX", "onDestroy3:");
                if (mTextureViewDecoder != null) {
                    mTextureViewDecoder.destory();
                }
                if (mSurfaceViewDecoder != null) {
                    mSurfaceViewDecoder.destory();
                }
            } catch (Exception e) {
                Log.v("WZX", "onDestroy4:");
                e.printStackTrace();
            }
            mUsbDevice = null;
            UVCCameraApplication.mUVCCameraProxy = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP)) {
            if (curMenuState == 0) {
                curMenuState = 1;
                processMenuState();
                return true;
            } else if (curMenuState == 2) {
                // take a still image, falling back to a capture of the preview
                boolean stillimageSuccess = doTriggerStillImage();
                if (!stillimageSuccess) {
                    if (TextureViewMode) {
                        Util.saveCapture(mTextureView.getBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT), mHandler);
                    } else {
                        mHandler.sendEmptyMessage(15);
                    }
                }
                mSoundPool.play(mSoundId, 0.2f, 0.2f, 0, 0, 1.0f);
                return true;
            } else if (curMenuState == 3) {
                // start recording if enough storage is left
                if(Util.getAvailableSize(mStorageChoosedPath)>550) {
                    curMenuState = 4;
                    isRecording = true;
                    mCameraMuxer = new CameraMuxer(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT, mHandler, AUDIO_MIC);
                    mHandler.sendEmptyMessageDelayed(16, 5*1000);
                    processMenuState();
                }else{
                    Toast.makeText(mContext, String.format(getString(R.string.no_available_space), Util.getAvailableSize(mStorageChoosedPath)),Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (curMenuState == 4) {
                // stop recording
                curMenuState = 3;
                isRecording = false;
                if (mCameraMuxer != null) {
                    mCameraMuxer.stop();
                }
                processMenuState();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
