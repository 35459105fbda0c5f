package com.elsania.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import com.elsania.usbcamera.menu.adapter.AIMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.DeviceInfoMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.MirrorFlipListAdapter;
import com.elsania.usbcamera.menu.adapter.OthersMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.SettingMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.VideoSettingMenuListAdapter;
import com.elsania.usbcamera.menu.utils.DeviceInfo;
import com.elsania.usbcamera.menu.utils.VideoParams;
import com.elsania.usbcamera.update.CheckVersion;
import java.util.Arrays;
import java.util.List;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {

    String[] ai_face_type;
    String[] ai_body_type;

    private ListView lv_camera_setting;
    private ListView lv_face_menu;
    private ListView lv_second_settings_list;
    private ListView lv_camera_control;
    private ListView lv_about_camera;

    private Context mContext;

    private boolean bVideoShowed;
    private boolean bCameraMirror;
    private boolean bCameraFlip;

    private boolean UseCameraFilter;

    private boolean compatible;

    /**
     * true MIC on
     * false MIC off
     */
    private boolean AUDIO_MIC;

    private int mLDCLevel;
    private int mLastLDCLevel;

    private boolean mPortraitMode;
    /**
     * 3: face AI;
     * 4: body AI;
     * 5: hand AI.
     */
    private int mAIFuction;
    private int mFaceAIMode;
    private int mBodyAIMode;
    private int mHandAIMode;
    /**
     * AI open up down
     */
    private boolean canUpDown;
    /**
     * AI run different speed.
     * 0: normal mode;
     * 1: quick mode.
     */
    private int mAISpeed;

    private UsbDevice mUsbDevice;
    private String CAMERA_MODEL_NAME;
    private VideoParams mVideoParams;
    private MirrorFlipListAdapter mirrorFlipListAdapter;

    Handler mHandler;

    VideoSettingMenuListAdapter.OnSeekBarListener onSeekBarListener;

    private void showMirrorFlipMenu() {
        String[] arrMirrorFlipMenu = getResources().getStringArray(R.array.menu_mirror_flip);
        List<String> listMirrorFlipMenu = Arrays.asList(arrMirrorFlipMenu);
        mirrorFlipListAdapter = new MirrorFlipListAdapter(mContext, R.layout.setting_menu_item, listMirrorFlipMenu, bCameraMirror, bCameraFlip);
        mirrorFlipListAdapter.setOnItemClickListener(new MirrorFlipListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int pos, boolean left) {

                switch (pos) {
                    case 0:
                        bCameraMirror = !bCameraMirror;
                        if (mirrorFlipListAdapter != null) {
                            mirrorFlipListAdapter.notifyPositionChange(lv_second_settings_list, pos, bCameraMirror, bCameraFlip);
                        }
                        break;

                    case 1:
                        bCameraFlip = !bCameraFlip;
                        if (mirrorFlipListAdapter != null) {
                            mirrorFlipListAdapter.notifyPositionChange(lv_second_settings_list, pos, bCameraMirror, bCameraFlip);
                        }
                        break;

                    default:
                        break;
                }

                setCameraMirrorFlip(bCameraMirror, bCameraFlip);

            }
        });
        lv_second_settings_list.setAdapter(mirrorFlipListAdapter);
    }

    private void showDeviceInfoMenu() {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        if (mUsbDevice != null) {
            deviceInfo.setDeviceProductId(mUsbDevice.getProductId());
            deviceInfo.setDeviceVendorId(mUsbDevice.getVendorId());
            deviceInfo.setDeviceModelName(CAMERA_MODEL_NAME);
            deviceInfo.setDeviceFirmwareVersion(getCameraFwVersion());
        }
        String[] arrDeviceInfoMenu = getResources().getStringArray(R.array.menu_device_info);
        List<String> listDeviceInfo = Arrays.asList(arrDeviceInfoMenu);
        DeviceInfoMenuListAdapter deviceInfoMenuAdapter = new DeviceInfoMenuListAdapter(mContext,R.layout.device_info_menu_item, listDeviceInfo, deviceInfo);
        lv_second_settings_list.setAdapter(deviceInfoMenuAdapter);
        lv_second_settings_list.requestFocus();
        lv_second_settings_list.setSelection(0);
        lv_second_settings_list.setVisibility(View.VISIBLE);
    }

    private void checkUpdate(int from) {
        CheckVersion mCheckVersion = new CheckVersion(mHandler,mContext,from);
        Thread thread = new Thread(mCheckVersion);
        thread.start();
    }

    private void showOthersMenu() {
        String[] arrOtherMenu;
        if (CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381")) {
            arrOtherMenu = getResources().getStringArray(R.array.menu_others);
        } else {
            arrOtherMenu = getResources().getStringArray(R.array.menu_others_333);
        }
        List<String> listOtherMenu = Arrays.asList(arrOtherMenu);
        mLDCLevel = UVCCameraApplication.mUVCCameraProxy.getCameraLDCLevel(mUsbDevice);
        mPortraitMode = UVCCameraApplication.mUVCCameraProxy.getPortraitMode(mUsbDevice);
		    mLastLDCLevel = mLDCLevel;
        OthersMenuListAdapter adapter = new OthersMenuListAdapter(mContext, R.layout.setting_menu_item, listOtherMenu, new int[]{compatible? 1:0, (UseCameraFilter)?0:1, AUDIO_MIC?0:1,mLDCLevel, canUpDown?1:0, mPortraitMode? 1:0});
        adapter.setOnItemClickListener(new OthersMenuListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int pos, boolean left) {

                switch (pos) {
                    case 0:
                        compatible = !compatible;
                        switchCompatibleMode(compatible);
                        break;
                    case 1:
                        UseCameraFilter = !UseCameraFilter;
                        UVCCameraApplication.mUVCCameraProxy.setUseDeviceFilter(mUsbDevice,UseCameraFilter);
                        break;
                    case 2:
                        AUDIO_MIC = !AUDIO_MIC;
                        boolean[] isOpen = {compatible,canUpDown,AUDIO_MIC};
                        saveOthersParams(isOpen);
                        break;
                    case 3:
                        // LDC level cycles through 0..3
                        if (left) {
                            if(mLDCLevel==0){
                                mLDCLevel = 3;
                            }else{
                                mLDCLevel --;
                            }
                        } else if(mLDCLevel==3){
                            mLDCLevel = 0;
                        }else{
                            mLDCLevel ++;
                        }
                        break;
                    case 4:
                        canUpDown = !canUpDown;
                        boolean[] isOpen1 = {compatible,canUpDown,AUDIO_MIC};
                        saveOthersParams(isOpen1);
                        break;
                    case 5:
                        mPortraitMode = !mPortraitMode;
                        break;
                    default:
                        break;
                }
                ((OthersMenuListAdapter) lv_second_settings_list.getAdapter()).notifyPositionChange(lv_second_settings_list, pos, new int[]{compatible? 1:0, (UseCameraFilter)?0:1, (AUDIO_MIC)?0:1, mLDCLevel, canUpDown?1:0, mPortraitMode? 1:0});

            }
        });
        lv_second_settings_list.setAdapter(adapter);
    }

    private void showAIMenu() {

        String[] arrOtherMenu = getResources().getStringArray(R.array.menu_ai);
        List<String> listOtherMenu = Arrays.asList(arrOtherMenu);
        mAIFuction = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
        mAISpeed = UVCCameraApplication.mUVCCameraProxy.getAIQuickMode(mUsbDevice);// 0: normal mode  1:quick mode
        int aimode = 0;
        if (mAIFuction == 3) {//face AI
            aimode = mFaceAIMode;
        } else if (mAIFuction == 4) {//body AI
            aimode = mBodyAIMode;
        } else if (mAIFuction == 5) {//hand AI
            aimode = mHandAIMode;
        } else if (mAIFuction == 6) {
            aimode = 0;
        }
        AIMenuListAdapter adapter = new AIMenuListAdapter(mContext, R.layout.setting_menu_item, listOtherMenu, new int[]{mAIFuction, mAISpeed, aimode});
        adapter.setOnItemClickListener(new AIMenuListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int pos, boolean left) {
                int aimode = 0;
                if (mAIFuction == 3) {//face AI
                    aimode = mFaceAIMode;
                } else if (mAIFuction == 4) {//body AI
                    aimode = mBodyAIMode;
                } else if (mAIFuction == 5) {//hand AI
                    aimode = mHandAIMode;
                } else if (mAIFuction == 6) {
                    aimode = 0;
                }
                switch (pos) {
                    case 0:
                        Log.d("WZX","bVideoShowed:"+bVideoShowed);
                        if(!bVideoShowed){
                            Toast.makeText(mContext, getResources().getString(R.string.no_video_cannot_open_ai),Toast.LENGTH_LONG).show();
                            return;
                        }
                        mAIFuction = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
                        if (left) {
                            if (mAIFuction == 0) {
                                mAIFuction = 6;
                            } else {
                                mAIFuction -= 1;
                            }
                        } else {
                            if (mAIFuction == 6) {
                                mAIFuction = 0;
                            } else {
                                mAIFuction += 1;
                            }
                        }
                        if(mAIFuction==3){//face AI
                            aimode = mFaceAIMode;
                        }else if(mAIFuction==4){//body AI
                            aimode = mBodyAIMode;
                        }else if(mAIFuction==5){//hand AI
                            aimode = mHandAIMode;
                        }else if(mAIFuction==6){
                            aimode = 0;
                        }


                        if(mAIFuction != UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice)){
                            UVCCameraApplication.mUVCCameraProxy.setAIFuction(mUsbDevice, mAIFuction);
                            if(mAIFuction==3){//face AI
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice,0);
                            }
                            if(mAIFuction==4||mAIFuction==5){
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice,1);
                            }
                            mHandler.removeMessages(30);
                            mHandler.sendEmptyMessageDelayed(30, 1000L);
                        }


                        break;
                    case 1:
                        mAISpeed = UVCCameraApplication.mUVCCameraProxy.getAIQuickMode(mUsbDevice);//0: normal mode  1:quick mode
                        if (mAISpeed == 0) {//normal mode
                            mAISpeed = 1;
                        } else {
                            mAISpeed = 0;
                        }
                        UVCCameraApplication.mUVCCameraProxy.setAIQuickMode(mUsbDevice, mAISpeed);
                        break;
                    case 2:
                        if (mAIFuction == 3) {//face AI
                            if (left) {
                                if (aimode == 0) {
                                    aimode = ai_face_type.length - 1;
                                } else {
                                    aimode -= 1;
                                }
                            } else {
                                if (aimode == ai_face_type.length - 1) {
                                    aimode = 0;
                                } else {
                                    aimode += 1;
                                }
                            }
                            mFaceAIMode = aimode;
                        } else if (mAIFuction == 4) {//body AI
                            if (left) {
                                if (aimode == 0) {
                                    aimode = ai_body_type.length - 1;
                                } else {
                                    aimode -= 1;
                                }
                            } else {
                                if (aimode == ai_body_type.length - 1) {
                                    aimode = 0;
                                } else {
                                    aimode += 1;
                                }
                            }
                            mBodyAIMode = aimode;
                        } else if (mAIFuction == 5) {//hand AI
                            aimode = 0;
                        } else if (mAIFuction == 6) {
                            aimode = 0;
                        }
                        saveAIParams(mFaceAIMode,mBodyAIMode,mHandAIMode);
                        break;
                    default:
                        break;
                }
                ((AIMenuListAdapter) lv_second_settings_list.getAdapter()).notifyChange(new int[]{mAIFuction, mAISpeed, aimode});
            }
        });
        lv_second_settings_list.setAdapter(adapter);
    }

    private void showCameraSettingMenu() {
        int position = lv_camera_setting.getSelectedItemPosition();
        Log.v("WZX", "Jennifertest position1:" + position);
        String[] arrCameraSettingMenu = null;
        Log.d("wwj", "modelname:" + CAMERA_MODEL_NAME);
        if (CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381")) {
            arrCameraSettingMenu = getResources().getStringArray(R.array.menu_camera_setting_9381);
        } else {
            arrCameraSettingMenu = getResources().getStringArray(R.array.menu_camera_setting);

        }
        List<String> listCameraSetting = Arrays.asList(arrCameraSettingMenu);
        SettingMenuListAdapter settingMenuListAdapter = new SettingMenuListAdapter(mContext, R.layout.setting_menu_item, listCameraSetting);
        lv_camera_setting.setAdapter(settingMenuListAdapter);
        lv_camera_setting.requestFocus(position);
        lv_camera_setting.setSelection(position);
    }

    private void showFaceManagerMenu () {
        String[] arrCameraSettingMenu = getResources().getStringArray(R.array.menu_face_manager);
        List<String> listCameraSetting = Arrays.asList(arrCameraSettingMenu);
        SettingMenuListAdapter settingMenuListAdapter = new SettingMenuListAdapter(mContext, R.layout.setting_menu_item, listCameraSetting);
        lv_face_menu.setAdapter(settingMenuListAdapter);
        lv_face_menu.requestFocus();
    }

    private void showCameraControlMenu() {
        String[] arrCameraControlMenu = null;
        if (CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381")) {
            arrCameraControlMenu = getResources().getStringArray(R.array.menu_camera_control_9381);
        } else {

            arrCameraControlMenu = getResources().getStringArray(R.array.menu_camera_control);

        }
        List<String> listCameraControl = Arrays.asList(arrCameraControlMenu);
        SettingMenuListAdapter cameraControlMenuAdapter = new SettingMenuListAdapter(mContext, R.layout.setting_menu_item, listCameraControl);
        lv_camera_control.setAdapter(cameraControlMenuAdapter);
        lv_camera_control.requestFocus();
        lv_camera_control.setSelection(1);
    }

    private void showAboutCameraMenu() {
        String[] arrAboutCameraMenu = getResources().getStringArray(R.array.menu_about_camera);
        List<String> listAboutCamera = Arrays.asList(arrAboutCameraMenu);
        SettingMenuListAdapter cameraAboutMenuAdapter = new SettingMenuListAdapter(mContext, R.layout.setting_menu_item, listAboutCamera);
        lv_about_camera.setAdapter(cameraAboutMenuAdapter);
        lv_about_camera.requestFocus();
        lv_about_camera.setSelection(1);
    }

    private void initVideoIQParams() {
        Log.d("LIUX","initVideoIQParams-bri"+VideoParams.brightness+";contrast:"+VideoParams.contrast+";bklight:"+VideoParams.backlightCompensation);
        // flags: brightness, contrast, backlight compensation, saturation, sharpness
        if (VideoParams.brightness != -1)
            VideoParams.brightness = setVideoIQValue(-2147483647, VideoParams.brightness);
        if (VideoParams.contrast != -1)
            VideoParams.contrast = setVideoIQValue(-2147483646, VideoParams.contrast);
        if (VideoParams.backlightCompensation != -1)
            VideoParams.backlightCompensation = setVideoIQValue(-2147483392, VideoParams.backlightCompensation);
        if (VideoParams.saturation != -1)
            VideoParams.saturation = setVideoIQValue(-2147483640, VideoParams.saturation);
        if (VideoParams.sharpness != -1)
            VideoParams.sharpness = setVideoIQValue(-2147483632, VideoParams.sharpness);
        saveVideoParams();
        Log.d("LIUX","initVideoIQParams end -bri"+VideoParams.brightness+";contrast:"+VideoParams.contrast+";bklight:"+VideoParams.backlightCompensation);
    }

    private void showVideoSettingMenu() {
        String[] arrVideoSettinggMenu = getResources().getStringArray(R.array.menu_video_setting);
        List<String> listCameraSetting = Arrays.asList(arrVideoSettinggMenu);
        if(VideoParams.brightness==-1) {
            VideoParams.brightness = getVideoIQValue(-2147483647);
        }

        if(VideoParams.contrast==-1) {
            VideoParams.contrast = getVideoIQValue(-2147483646);
        }
        if(VideoParams.backlightCompensation==-1) {
            VideoParams.backlightCompensation = getVideoIQValue(-2147483392);
        }
        Log.d("LIUX","showVideoSettingMenu-bri"+VideoParams.brightness+";contrast:"+VideoParams.contrast+";bklight:"+VideoParams.backlightCompensation);
        saveVideoParams();

        VideoSettingMenuListAdapter videoSettingMenuAdapter = new VideoSettingMenuListAdapter(mContext, R.layout.video_setting_menu_item, listCameraSetting, mVideoParams);
        videoSettingMenuAdapter.setOnSeekBarListener(onSeekBarListener);
        lv_second_settings_list.setAdapter(videoSettingMenuAdapter);
        lv_second_settings_list.requestFocus();
        lv_second_settings_list.setSelection(0);
    }

}
