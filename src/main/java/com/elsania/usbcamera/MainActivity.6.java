package com.elsania.usbcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsania.camerasdk.HardwareDecoder;
import com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity;
import com.elsania.usbcamera.filemanager.view.ButtonDialog;
import com.elsania.usbcamera.menu.adapter.CameraChooseListAdapter;
import com.elsania.usbcamera.menu.adapter.StorageChooseListAdapter;
import com.elsania.usbcamera.menu.utils.MyStorageManager;
import com.elsania.usbcamera.menu.utils.StorageInfo;
import com.serenegiant.usb.USBMonitor;
import java.util.ArrayList;
import java.util.List;

 public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {

	 private static final int PREVIEW_2W_140_MODE = 2;
	 private static final int PREVIEW_3W_265_MODE = 3;
     private static int PREVIEW_WIDTH = 1920;
     private static int PREVIEW_HEIGHT = 1080;
     private static int PREVIEW_MODE = PREVIEW_2W_140_MODE;
     private int LAST_PREVIEW_MODE = PREVIEW_MODE;
     private ListView lv_main_menu, lv_camera_setting, lv_resolution, lv_second_settings_list;
     private TextView tv_cur_mode_tip, tv_exit_cur_mode_tip;
     private TextView check_update_tip;
     private ListView lv_camera_control;
	 private ListView lv_about_camera;
	 private ListView lv_face_menu;
	 private View lv_face_manager_layout;
     boolean SUPPORT_H264;
     private int curMenuState;
     private boolean TextureViewMode;//true: use  TextureView ;false : use SurfaceView
     private boolean compatible;
     private boolean canUpDown;
     private boolean checkAppOk;
     private boolean checkFWOk;
     private boolean START_DFU_MODE;
     private boolean isPreviewRunning;
     boolean firstTextureUpdated;
     private TextureView mTextureView;
     private Context mContext;
     private UsbDevice mUsbDevice;
     private CameraMuxer mCameraMuxer;
     Handler mHandler;

     // Video Recording
     boolean isRecording;
     //check camera is Rebooting or not , if so,will deal with callback
     private boolean cameraRebooting;

     //menu state
     private static final int MENU_STATE_PREVIEW_NO_MENU = 0x0;
     private static final int MENU_STATE_MAIN_MENU = 0x01;
     private static final int MENU_STATE_CAPTURE_TAKE_PICTURES = 0x02;
     private static final int MENU_STATE_START_RECORDING = 0x03;
     private static final int MENU_STATE_RECORDING = 0x04;
     private static final int MENU_STATE_CAM_SETTING = 0x05;
     private static final int MENU_STATE_SHOW_RESOLUTION_MENU = 0x06;
     private static final int MENU_STATE_EXIT_TO_MAIN_MENU = 0x07;
     private static final int MENU_STATE_EXIT_TO_CAM_MENU = 0x08;
     private static final int MENU_STATE_FILE_EXPLORE = 0x09;
     private static final int MENU_STATE_VIDEO_SETTING = 0x0A;
     private static final int MENU_STATE_CAM_CONTROL = 0x0B;
     private static final int MENU_STATE_ABOUT_CAM = 0x0C;
     private static final int MENU_STATE_EXIT_TO_CAM_CONTROL = 0x0E;
     private static final int MENU_STATE_EXIT_TO_ABOUT_CAM = 0x0F;
     private static final int MENU_STATE_MIRROR_FLIP_MENU = 0x10;
     private static final int MENU_STATE_OTHERS_MENU = 0x11;
     private static final int MENU_STATE_DEVICE_INFO_MENU = 0x14;
     private static final int MENU_STATE_DFU_UPGRADE = 0x13;
     private static final int MENU_STATE_AI_MENU = 0x15;
     private static final int MENU_STATE_CHECK_UPDATE = 0x17;
	 private static final int MENU_STATE_FACE_MANAGER_MENU = 0x18;
	 private static final int MENU_STATE_FACE_MANAGER_ADD_NAME = 0x19;
	 private static final int MENU_STATE_FACE_MANAGER_LIST = 0x1A;
	 private static final int MENU_STATE_CAMERA_CHOOSE_MENU = 0x1B;
	 private static final int MENU_STATE_CAMERA_SWITCH_MENU = 0x1C;

     //----------------------

     private boolean isExiting;
     private View decibelBarlayout;
     private int mLDCLevel;
     private boolean mPortraitMode;
     private static final int MESSAGE_REOPEN_VIEW = 3;
     private static final int MESSAGE_BACK_KEY_EXIT = 11;
     private List<ProgressBar> decibelBarList;
     //Storage menu
     private static final int MENU_STATE_STORAGE_CHOOSE_MENU = 0x12;
     List<StorageInfo> mStorageList;
     private String mStorageChoosedUUID;

	 private static final int MESSAGE_MUXER_START = 16;

     private static final int MESSAGE_START_RECONNECT_CAMERA = 32;

     private static final int REQUEST_CODE_PERMISSIONS = 1;
     private static final int REQUEST_CODE_INSTALL_APP = 2;

     private boolean AUDIO_MIC;

	 private HardwareDecoder mTextureViewDecoder;
	 private HardwareDecoder mSurfaceViewDecoder;
	 List<UsbDevice> mUsbDeviceList;
	 private void showLDCDialog() {
         new ButtonDialog(mContext, mContext.getString(R.string.ldc_changed_tips), 0, new ButtonDialog.onDialogButtonListener() {
             @Override
             public View createContent() {
                 String content = "";
                 TextView t = new TextView(mContext);
                 t.setText(content);
                 return t;
             }

             @Override
             public void doComfirm() {
                 curMenuState = MENU_STATE_PREVIEW_NO_MENU;
                 processMenuState();
                 cameraRebooting = true;
                 UVCCameraApplication.mUVCCameraProxy.setCameraLDCLevel(mUsbDevice, mLDCLevel);
             }

             @Override
             public void doCancel() {

             }
         }, R.style.Dialog_a).show();
     }

     private void showPortraitDialog() {

         new ButtonDialog(mContext, mContext.getString(R.string.portrait_changed_tips), 0, new ButtonDialog.onDialogButtonListener() {
             @Override
             public View createContent() {
                 String content = "";
                 TextView t = new TextView(mContext);
                 t.setText(content);
                 return t;
             }

             @Override
             public void doComfirm() {
                 curMenuState = MENU_STATE_PREVIEW_NO_MENU;
                 processMenuState();
                 cameraRebooting = true;
                 UVCCameraApplication.mUVCCameraProxy.setPortraitMode(mUsbDevice, mPortraitMode);
             }

             @Override
             public void doCancel() {
             }
         }, R.style.Dialog_a).show();
     }

     private void showDFUDialog() {
         new ButtonDialog(mContext, mContext.getString(R.string.dfu_upgrade_tips), 0, new ButtonDialog.onDialogButtonListener() {
             @Override
             public View createContent() {
                 String content = "";
                 TextView t = new TextView(mContext);
                 t.setText(content);
                 return t;
             }

             @Override
             public void doComfirm() {
                 startUpdate();
             }

             @Override
             public void doCancel() {
                 curMenuState = MENU_STATE_EXIT_TO_ABOUT_CAM;
             }
         }, R.style.Dialog_a).show();
     }

     private void showCameraOTADialog() {
         new ButtonDialog(mContext, mContext.getString(R.string.camera_ota_title), 0, new ButtonDialog.onDialogButtonListener() {
             @Override
             public View createContent() {
                 String content = mContext.getString(R.string.camera_ota_tips);
                 TextView t = new TextView(mContext);
                 t.setText(content);
                 return t;
             }

             @Override
             public void doComfirm() {
                 START_DFU_MODE = true;
                 UVCCameraApplication.mUVCCameraProxy.setDFUStatus(mUsbDevice, true);
             }

             @Override
             public void doCancel() {
             }
         }, R.style.Dialog_a).show();
     }

     private void showAPPOTADialog(boolean isForce) {
         ButtonDialog appDialog = new ButtonDialog(mContext, mContext.getString(R.string.app_upgrade_tips), 0, new ButtonDialog.onDialogButtonListener() {
             @Override
             public View createContent() {
                 String content = "";
                 TextView t = new TextView(mContext);
                 t.setText(content);
                 return t;
             }

             @Override
             public void doComfirm() {
                 installAPK();
             }

             @Override
             public void doCancel() {
                 checkAppOk = true;
                 if (mUsbDevice != null && isPreviewRunning) {
                     if (!checkFWOk) {
                         checkFWOk = true;
                         checkUpdate(1);
                     }
                 }
             }
         }, R.style.Dialog_a);
         appDialog.setButton(getString(R.string.update), isForce);
         appDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
             @Override
             public void onCancel(DialogInterface dialog) {
                 checkAppOk = true;
                 if (mUsbDevice != null && isPreviewRunning) {
                     if (!checkFWOk) {
                         checkFWOk = true;
                         checkUpdate(1);
                     }
                 }
             }
         });
         appDialog.show();
     }

     private String getCameraFwVersion() {
         return UVCCameraApplication.mUVCCameraProxy.getCameraFwVersion(mUsbDevice);
     }

     private String getCameraModelName() {
         return UVCCameraApplication.mUVCCameraProxy.getCameraModelName(mUsbDevice);
     }

     private void setCameraMirrorFlip(boolean bmirror, boolean bflip) {
         saveMirrorFlipParams(bmirror, bflip);
         int mMirrorFlip = 1;
         if (!bmirror && !bflip) {
             mMirrorFlip = 1;
         } else if (bmirror && !bflip) {
             mMirrorFlip = 4;
         } else if (!bmirror && bflip) {
             mMirrorFlip = 2;
         } else if (bmirror && bflip) {
             mMirrorFlip = 3;
         }
         UVCCameraApplication.mUVCCameraProxy.setCameraMirrorValue(mUsbDevice, mMirrorFlip);
     }

     private void switchCompatibleMode(boolean mode) {
         if (compatible == mode) {
             compatible = mode;
             boolean[] values = {compatible, canUpDown, AUDIO_MIC};
             saveOthersParams(values);
             TextureViewMode = !compatible;
             UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
             mHandler.sendEmptyMessageDelayed(MESSAGE_REOPEN_VIEW, 200);
         }
     }

     @Override
     public void onBackPressed() {
         //Intercept key back if in Camera.
         if (isRecording) {
             isRecording = false;
             if (mCameraMuxer != null)
                 mCameraMuxer.stop();
         } else {
             isExiting = true;
             try {
                 unregisterReceiver();
                 mHandler.sendEmptyMessage(MESSAGE_START_RECONNECT_CAMERA);
                 UVCCameraApplication.mUVCCameraProxy.closeCamera(mUsbDevice);
                 UVCCameraApplication.mUVCCameraProxy.unregister();
                 if (mTextureViewDecoder != null) {
                     mTextureViewDecoder.destory();
                 }
                 if (mSurfaceViewDecoder != null) {
                     mSurfaceViewDecoder.destory();
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
             Log.v("WZX", "onKeyBackhandler:");
             mHandler.sendEmptyMessageDelayed(MESSAGE_BACK_KEY_EXIT, 1000);
         }
     }

     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         int i;
         Log.e("WZX", "onRequestPermissionsResult = " + requestCode + ",grantResults.length = " + grantResults.length);
         switch (requestCode) {
             case REQUEST_CODE_PERMISSIONS:
                 for (i = 0; i < permissions.length; i++) {
                     if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                         Constants.CAN_WRITE_STORAGE = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                     } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                         Constants.CAN_RECORD_AUDIO = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                     }
                 }
                 mHandler.sendEmptyMessageDelayed(0, 500);
                 break;
			 case REQUEST_CODE_INSTALL_APP:
                 if (grantResults.length > 0) {
                     Log.e("WZX", "grantResults[0]  = " + grantResults[0]);
                 }
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     installAPK();
                 } else {
                     Toast.makeText(mContext, "no install permission", Toast.LENGTH_LONG).show();
                 }
                 break;
             default:
                 break;
         }
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     }

     private void processMenuState() {
         switch (curMenuState) {
             case MENU_STATE_PREVIEW_NO_MENU:
                 if (mTextureView != null && !TextureViewMode) {
                     mTextureView.setAlpha(0f);
                 }
                 if ((LAST_PREVIEW_MODE != PREVIEW_MODE)) {
                     PREVIEW_MODE = LAST_PREVIEW_MODE;
                     UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                     UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                     mHandler.sendEmptyMessageDelayed(MESSAGE_REOPEN_VIEW, 200);
                 }
                 lv_main_menu.setVisibility(View.INVISIBLE);
                 lv_camera_setting.setVisibility(View.INVISIBLE);
                 lv_resolution.setVisibility(View.INVISIBLE);
                 tv_cur_mode_tip.setVisibility(View.INVISIBLE);
                 decibelBarlayout.setVisibility(View.INVISIBLE);
                 tv_exit_cur_mode_tip.setVisibility(View.INVISIBLE);
                 lv_camera_control.setVisibility(View.INVISIBLE);
                 lv_about_camera.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.INVISIBLE);
                 check_update_tip.setVisibility(View.INVISIBLE);
				 lv_camera_control.setVisibility(View.INVISIBLE);
				 lv_face_manager_layout.setVisibility(View.INVISIBLE);
				 lv_face_menu.setVisibility(View.INVISIBLE);
                 break;
             case MENU_STATE_MAIN_MENU:
                 lv_main_menu.setVisibility(View.VISIBLE);
                 lv_main_menu.requestFocus();
                 lv_main_menu.setSelection(1);
                 break;
             case MENU_STATE_CAPTURE_TAKE_PICTURES:
                 lv_main_menu.setVisibility(View.INVISIBLE);
                 tv_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_exit_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_cur_mode_tip.setText(getResources().getString(R.string.capture_mode_tip));
                 tv_cur_mode_tip.setTextColor(getResources().getColor(R.color.WHITE));
                 break;
             case MENU_STATE_START_RECORDING:
                 if (!SUPPORT_H264) {
                     Toast.makeText(mContext, R.string.record_not_support, Toast.LENGTH_LONG).show();
                     return;
                 }
                 if (PREVIEW_MODE == PREVIEW_3W_265_MODE && !isSupportH265Recording()) {
                     Toast.makeText(mContext, R.string.record_by_h264, Toast.LENGTH_LONG).show();
                     UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                     PREVIEW_MODE = PREVIEW_2W_140_MODE;
                     UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                     mHandler.sendEmptyMessageDelayed(MESSAGE_REOPEN_VIEW, 200);
                 }
                 decibelBarlayout.setVisibility(View.INVISIBLE);
                 lv_main_menu.setVisibility(View.INVISIBLE);
                 tv_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_exit_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_cur_mode_tip.setText(getResources().getString(R.string.record_mode_tip));
                 tv_cur_mode_tip.setTextColor(getResources().getColor(R.color.WHITE));
                 mHandler.sendEmptyMessage(MESSAGE_MUXER_START);
                 break;
             case MENU_STATE_RECORDING:
                 tv_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_exit_cur_mode_tip.setVisibility(View.VISIBLE);
                 decibelBarlayout.setVisibility(View.VISIBLE);
                 for (ProgressBar decibelBar : decibelBarList) {
                     decibelBar.setProgress(0);
                 }
                 tv_cur_mode_tip.setText(getResources().getString(R.string.recording_mode_tip) + "00:00\n" + getResources().getString(R.string.recording_mode_stop_tip));
                 tv_cur_mode_tip.setTextColor(getResources().getColor(R.color.RED));
                 break;
             case MENU_STATE_CAM_SETTING:
                 lv_main_menu.setVisibility(View.INVISIBLE);
                 lv_camera_setting.setVisibility(View.VISIBLE);
                 showCameraSettingMenu();
                 break;
             case MENU_STATE_SHOW_RESOLUTION_MENU:
                 lv_camera_setting.setVisibility(View.INVISIBLE);
                 lv_resolution.setVisibility(View.VISIBLE);
                 showResolutionMenu();
                 break;
             case MENU_STATE_EXIT_TO_MAIN_MENU:
                 lv_main_menu.setVisibility(View.VISIBLE);
                 lv_camera_setting.setVisibility(View.INVISIBLE);
                 lv_main_menu.requestFocus();
                 break;
             case MENU_STATE_EXIT_TO_CAM_MENU:
                 lv_camera_setting.setVisibility(View.VISIBLE);
                 lv_resolution.setVisibility(View.INVISIBLE);
                 lv_camera_control.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.INVISIBLE);
                 lv_about_camera.setVisibility(View.INVISIBLE);
                 showCameraSettingMenu();
                 break;
             case MENU_STATE_FILE_EXPLORE:
                 firstTextureUpdated = true;
                 mTextureView.setAlpha(0f);
                 UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                 Intent intent = new Intent();
                 intent.setClass(this, PhotoVideoBrowserActivity.class);
                 startActivity(intent);
                 break;
             case MENU_STATE_VIDEO_SETTING:
                 lv_camera_setting.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.VISIBLE);
                 showVideoSettingMenu();
                 break;
             case MENU_STATE_CAM_CONTROL:
                 lv_camera_setting.setVisibility(View.INVISIBLE);
                 lv_camera_control.setVisibility(View.VISIBLE);
                 showCameraControlMenu();
                 break;
             case MENU_STATE_ABOUT_CAM:
                 lv_camera_setting.setVisibility(View.INVISIBLE);
                 lv_about_camera.setVisibility(View.VISIBLE);
                 showAboutCameraMenu();
                 break;
             case MENU_STATE_DFU_UPGRADE:
                 showDFUDialog();
                 break;
             case MENU_STATE_FACE_MANAGER_ADD_NAME:
                 lv_face_menu.setVisibility(View.INVISIBLE);
                 showAddFaceDialog();
                 break;
             case MENU_STATE_FACE_MANAGER_MENU:
                 lv_camera_control.setVisibility(View.INVISIBLE);
                 lv_face_manager_layout.setVisibility(View.INVISIBLE);
                 lv_face_menu.setVisibility(View.VISIBLE);
                 showFaceManagerMenu();
                 break;
             case MENU_STATE_FACE_MANAGER_LIST:
                 lv_face_menu.setVisibility(View.INVISIBLE);
                 lv_face_manager_layout.setVisibility(View.VISIBLE);
                 showFaceManagerList();
                 break;
             case MENU_STATE_DEVICE_INFO_MENU:
                 lv_about_camera.setVisibility(View.INVISIBLE);
                 showDeviceInfoMenu();
                 break;
             case MENU_STATE_EXIT_TO_ABOUT_CAM:
                 lv_second_settings_list.setVisibility(View.INVISIBLE);
                 lv_about_camera.setVisibility(View.VISIBLE);
                 lv_about_camera.requestFocus();
                 break;
             case MENU_STATE_EXIT_TO_CAM_CONTROL:
                 lv_face_menu.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.INVISIBLE);
                 lv_camera_control.setVisibility(View.VISIBLE);
                 lv_camera_control.requestFocus();
                 break;
             case MENU_STATE_MIRROR_FLIP_MENU:
                 lv_camera_control.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.VISIBLE);
                 showMirrorFlipMenu();
                 break;
             case MENU_STATE_OTHERS_MENU:
                 lv_camera_control.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.VISIBLE);
                 showOthersMenu();
                 break;
             case MENU_STATE_STORAGE_CHOOSE_MENU:
                 lv_camera_control.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.VISIBLE);
                 showStorageChooseMenu();
                 break;
			case MENU_STATE_CAMERA_CHOOSE_MENU:
			case MENU_STATE_CAMERA_SWITCH_MENU:
				lv_camera_control.setVisibility(View.INVISIBLE);
				lv_second_settings_list.setVisibility(View.VISIBLE);
				showCameraChooseMenu();
				break;
             case MENU_STATE_AI_MENU:
                 lv_camera_setting.setVisibility(View.INVISIBLE);
                 lv_second_settings_list.setVisibility(View.VISIBLE);
                 showAIMenu();
                 break;
             case MENU_STATE_CHECK_UPDATE:
                 check_update_tip.setVisibility(View.VISIBLE);
                 check_update_tip.setText(R.string.check_upgrade_version);
                 break;
             default:
                 break;
         }
     }

     private void showStorageChooseMenu() {
         mStorageList.clear();
         mStorageList = MyStorageManager.getStorageListInfo(mContext);
         List<String> stringList = new ArrayList<String>();
         for (StorageInfo mStorageInfo : mStorageList) {
             stringList.add(mStorageInfo.path);
         }
         Log.d("LIUX", "storageList:" + mStorageList.size());
         boolean bFoundUUID = MyStorageManager.queryStorageExist(mStorageList, mStorageChoosedUUID);
         Log.d("LIUX", "bFoundUUID:" + bFoundUUID);
         if (!bFoundUUID) {
             mStorageChoosedUUID = Constants.INTERNAL_SDCARD_UUID;
         }
         StorageChooseListAdapter storageChooseListAdapter =
                 new StorageChooseListAdapter(mContext, R.layout.storage_choose_item, stringList, mStorageList, mStorageChoosedUUID);
         lv_second_settings_list.setAdapter(storageChooseListAdapter);
         lv_second_settings_list.requestFocus();
         lv_second_settings_list.setSelection(0);
     }

	private void showCameraChooseMenu() {
		List<String> stringList = new ArrayList<String>();
		final USBMonitor mUSBMonitor = UVCCameraApplication.mUVCCameraProxy.getUSBMonitor();
		mUsbDeviceList = UVCCameraApplication.mUVCCameraProxy.getDeviceList(mContext);
		for (UsbDevice device : mUsbDeviceList) {
			String product_name = mUSBMonitor.getDeviceInfo(device).product;
			stringList.add(product_name+"\n"+device.getDeviceName());
		}
		Log.d("WZX", "mUsbDeviceList:" + mUsbDeviceList.size());
		CameraChooseListAdapter mCameraChooseListAdapter =
				new CameraChooseListAdapter(mContext, R.layout.storage_choose_item, stringList, mUsbDeviceList, mUsbDevice);
		lv_second_settings_list.setAdapter(mCameraChooseListAdapter);
		lv_second_settings_list.requestFocus();
		lv_second_settings_list.setSelection(0);
	}

}
