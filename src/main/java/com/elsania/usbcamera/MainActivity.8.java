package com.elsania.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import com.elsania.usbcamera.menu.adapter.FaceManagerAdapter;
import com.elsania.usbcamera.menu.adapter.ResolutionListAdapter;
import com.elsania.usbcamera.menu.utils.MyStorageManager;
import com.elsania.usbcamera.menu.utils.StorageInfo;
import com.elsania.usbcamera.menu.utils.VideoParams;
import com.serenegiant.usb.IDFUStatusCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {

    private SharedPreferences sharedPreferences;
    private UsbDevice mUsbDevice;
    private Context mContext;
    private int mDfuAltIndex;
    private String mConnectedUsbDeviceName;
    private boolean canUpDown;
    private boolean updateUSB ;
    private boolean AUDIO_MIC;
    String updatePath;
    Handler mHandler;
    private List<String> mFaceManagerList;
    private Animation circleAnim;
    private ImageView circle_progress;
    private ListView lv_resolution,lv_face_manager;

    private boolean cameraRebooting, START_DFU_MODE, DFU_MODE, DFU_FAILED, updateFileOK;
    private int CAMERA_MODEL_FOR_DFU, MODEL_9381_FOR_DFU, MODEL_333_FOR_DFU, MODEL_9211_FOR_DFU;

    private VideoParams mVideoParams;
    private FaceManagerAdapter mFaceManagerAdapter;
    private String mStorageChoosedUUID ;
    private boolean TextureViewMode ,compatible ;
    private boolean bCameraMirror , bCameraFlip ;
    private int curMenuState;
    private int mFaceAIMode,mBodyAIMode,mHandAIMode ;
    boolean SUPPORT_MJPG;
    private String CAMERA_MODEL_NAME = null ;
    List<Size> mPreviewSizeList ;
    private int LAST_PREVIEW_MODE = PREVIEW_MODE;
    private static int PREVIEW_MODE = 2, PREVIEW_WIDTH = 1920, PREVIEW_HEIGHT = 1080;
    private boolean onConnected ;

    private void showResolutionMenu(){
        int defauteIndex = getAllPreviewSizes() ;
        List<String> previewStrs = new ArrayList<String>();
        int i=0 ;
        SUPPORT_MJPG = isSupportMJPG();
        for (Size size : mPreviewSizeList) {
            Log.e("WZX","size = " + size.toString());
            String fps = "" ;
            if (size.fps != null && size.fps.length > 0 ){
                fps = "x@" + (int)size.fps[0] + "FPS" ;
            }
            previewStrs.add(size.frameFormat + ":x" + size.width + " X " + size.height + fps);
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT && size.frame_type == PREVIEW_MODE) {
                defauteIndex = i ;
            }
            i++ ;
        }
        Log.e("LIUX","showAllPreviewSizes =======================PREVIEW_MODE = " + PREVIEW_MODE);

        ResolutionListAdapter adapter = new ResolutionListAdapter(mContext,R.layout.resolution_item, previewStrs);
        lv_resolution.setAdapter(adapter);
        lv_resolution.setVisibility(View.VISIBLE);
        lv_resolution.requestFocus();
        lv_resolution.setSelection(defauteIndex);
    }
    private void showFaceManagerList(){
        Map<Integer, String> faceName = getFaceNames();
        mFaceManagerList = new ArrayList<String>();
        for(int i=1;i<11;i++){
            String name = faceName.get(i);
            if(name != null){
                mFaceManagerList.add(i+"%" + name);
            }
        }

        mFaceManagerAdapter = new FaceManagerAdapter(mContext,R.layout.face_manager_item, mFaceManagerList);
        lv_face_manager.setAdapter(mFaceManagerAdapter);
        lv_face_manager.requestFocus();
        lv_face_manager.setSelection(0);
        lv_face_manager.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mFaceManagerAdapter.setItemChecked(lv_face_manager, position);
            }
        });


    }


    private int getVideoIQValue(int flag){
        return UVCCameraApplication.mUVCCameraProxy!=null?UVCCameraApplication.mUVCCameraProxy.getVideoIQValue(mUsbDevice, flag):-1;
    }
    private String getParamPrefixName(){
        if(mUsbDevice!= null && UVCCameraApplication.mUVCCameraProxy != null){
            int vid =  mUsbDevice.getVendorId() ;
            int pid =  mUsbDevice.getProductId();
            String modename = CAMERA_MODEL_NAME;
            if(modename.equals("")){
                modename = "unknown";
            }
            String param_prefix =  vid + "_"+pid+"_"+modename+"_";
            return param_prefix ;
        }
        return "unknown_";
    }
    private void readCompatibleParams(){
        sharedPreferences = getSharedPreferences("camera_params", Context.MODE_PRIVATE);
        String othersettings_compatible = "othersettings_0" ;
        String othersettings_canUpDown  = "othersettings_1" ;
        String othersettings_audio_mic = "othersettings_2" ;
        
        compatible = sharedPreferences.getBoolean(othersettings_compatible, compatible);
        canUpDown = sharedPreferences.getBoolean(othersettings_canUpDown, canUpDown);
        AUDIO_MIC = sharedPreferences.getBoolean(othersettings_audio_mic, AUDIO_MIC);
        TextureViewMode = ! compatible ;
        
    }
    private void readAIParams(){
        sharedPreferences = getSharedPreferences("camera_params", Context.MODE_PRIVATE);
        
        mFaceAIMode =  sharedPreferences.getInt("aisettings_facemode", mFaceAIMode);
        mBodyAIMode =  sharedPreferences.getInt("aisettings_bodymode", mBodyAIMode);
        mHandAIMode =  sharedPreferences.getInt("aisettings_handmode", mHandAIMode);
        
    }
    
    private void readPreviewParams(){
        sharedPreferences = getSharedPreferences("camera_params", Context.MODE_PRIVATE);
        mVideoParams = VideoParams.getInstance();
        Log.d("WZX", "readPreviewParams");
        if(mUsbDevice != null){
            String param_prefix = getParamPrefixName();
            String  shared_vid_pid_width =  param_prefix + "width";
            String  shared_vid_pid_height = param_prefix + "height";
            String  shared_vid_pid_previewmode = param_prefix + "previewmode";
            int pre_width  = sharedPreferences.getInt(shared_vid_pid_width, 0);
            int pre_height = sharedPreferences.getInt(shared_vid_pid_height, 0);
            int pre_mode = sharedPreferences.getInt(shared_vid_pid_previewmode, -1);

            Log.d("WZX", "read:"+shared_vid_pid_width+":"+pre_width+";"+shared_vid_pid_height+":"+pre_height+";"+shared_vid_pid_previewmode+":"+pre_mode);
            if(pre_width != 0 && pre_height != 0 && pre_mode != -1){
                PREVIEW_HEIGHT = pre_height ;
                PREVIEW_WIDTH = pre_width ;
                PREVIEW_MODE = pre_mode;
                LAST_PREVIEW_MODE = pre_mode ;
            }
            
            String shared_vid_pid_mirror = param_prefix + "mirror";
            bCameraMirror =  sharedPreferences.getBoolean(shared_vid_pid_mirror, false);

            String shared_vid_pid_flip = param_prefix + "flip";
            bCameraFlip =  sharedPreferences.getBoolean(shared_vid_pid_flip, false);
            
           Log.d("WZX", "bCameraMirror:"+bCameraMirror+";bCameraFlip:"+bCameraFlip);
           
           String video_vid_pid_brightness = param_prefix + "brightness" ;
           String video_vid_pid_contrast   = param_prefix + "contrast" ;
           String video_vid_pid_saturation   = param_prefix + "saturation" ;
           String video_vid_pid_sharpness   = param_prefix + "sharpness" ;
           String video_vid_pid_backlightCompensation   = param_prefix + "backlightCompensation" ;
           VideoParams.brightness = sharedPreferences.getInt(video_vid_pid_brightness, -1);
           VideoParams.contrast = sharedPreferences.getInt(video_vid_pid_contrast, -1);
           VideoParams.saturation = sharedPreferences.getInt(video_vid_pid_saturation, -1);
           VideoParams.sharpness = sharedPreferences.getInt(video_vid_pid_sharpness, -1);
           VideoParams.backlightCompensation = sharedPreferences.getInt(video_vid_pid_backlightCompensation, -1);
           
           String storage_vid_pid_choosed_uuid = param_prefix + "UUID";
           mStorageChoosedUUID = sharedPreferences.getString(storage_vid_pid_choosed_uuid, Constants.INTERNAL_SDCARD_UUID);
           
        }
    }
    
    
    public void connectCamera() {
        if (mUsbDevice != null) {
            if (mConnectedUsbDeviceName.equals(mUsbDevice.getDeviceName()))
                return;

            UVCCameraApplication.mUVCCameraProxy.requestPermission(mUsbDevice);
            USBMonitor mUSBMonitor = UVCCameraApplication.mUVCCameraProxy.getUSBMonitor();
            String device_info = mUSBMonitor.getDeviceInfo(mUsbDevice).toString();
            Log.e("WZX", "device info = " + device_info);
            Log.e("WZX", ",mUsbDevice.getInterfaceCount() = " + mUsbDevice.getInterfaceCount());
            if (device_info.contains("USB download gadget")) {
                String device_model = "camera_update";

                // The camera model in download mode is told apart by its interface count
                if (mUsbDevice.getInterfaceCount() == 7) {
                    device_model = "9381";
                    CAMERA_MODEL_FOR_DFU = MODEL_9381_FOR_DFU;
                } else if (mUsbDevice.getInterfaceCount() == 6) {
                    device_model = "333";
                    CAMERA_MODEL_FOR_DFU = MODEL_333_FOR_DFU;
                } else if (mUsbDevice.getInterfaceCount() == 3) {
                    device_model = "9211";
                    CAMERA_MODEL_FOR_DFU = MODEL_9211_FOR_DFU;
                }
                List<StorageInfo> list = MyStorageManager.getStorageListInfo(mContext);
                for (StorageInfo info : list) {
                    Log.e("WZX", "list = " + info.toString());
                    if (!info.uuid.equals(Constants.INTERNAL_SDCARD_UUID)) {
                        updatePath = info.path;
                        break;
                    }
                }
                Log.d("wwj","updatePath connect"+updatePath);
                File updateFile = new File(mContext.getExternalCacheDir().getPath() + File.separator + device_model);
                File updateUSBFile = new File(updatePath + File.separator + device_model);
                Log.d("wwj","updateUSB exi"+updateUSBFile);
                if(updateUSBFile.exists()){
                    Log.d("wwj","fileexists return");
                    updateUSB = true;
                    DFU_MODE = true;
                    updateFileOK = true;
                    return;
                }
                
                if(updateFile.exists()){
                    updateUSB = false;
                    DFU_MODE = true;
                    updateFileOK = true;
                    return;
                }
                updatePath += File.separator + device_model + ".zip";
                Log.e("WZX", "updatePath = " + updatePath);
                File usbFile = new File(updatePath);
                if (usbFile.exists()) {
                    DFU_MODE = true;
                    updateCopyThread(mContext, updatePath, device_model);
                } else {
                    mHandler.sendEmptyMessageDelayed(33, 2000);
                }
            }

        }
    }

    private void startUpdate() {
        updateFileOK = false;
        onConnected =false;
        List<StorageInfo> list = MyStorageManager.getStorageListInfo(mContext);
        for (StorageInfo info : list) {
            Log.e("WZX", "list = " + info.toString());
            if (!info.uuid.equals(Constants.INTERNAL_SDCARD_UUID)) {
                updatePath = info.path;
                break;
            }
        }
        String device_model = CAMERA_MODEL_NAME;
        Log.e("WZX", "updatePath = " + updatePath);
        File usbFile = new File(updatePath + File.separator + device_model);
        File file = new File(updatePath + File.separator + device_model+".zip");
        if (usbFile.isDirectory() && usbFile.list().length > 0){
            Toast.makeText(mContext, getString(R.string.find_update_file)+" for "+device_model, Toast.LENGTH_LONG).show();
            curMenuState = 0;
            processMenuState();

            updatePath = file.getPath();
            START_DFU_MODE = true;
            updateUSB = true ;
            UVCCameraApplication.mUVCCameraProxy.setDFUStatus(mUsbDevice, true);
        }else if(file.exists()){
            Toast.makeText(mContext, getString(R.string.find_update_zip)+" for "+ device_model, Toast.LENGTH_LONG).show();
            curMenuState = 0;
            processMenuState();

            updatePath = file.getPath();
            START_DFU_MODE = true;
            UVCCameraApplication.mUVCCameraProxy.setDFUStatus(mUsbDevice, true);
        } else {
            Toast.makeText(mContext, R.string.no_update_file, Toast.LENGTH_LONG).show();
        }
    }

    private void setDfuCallback() {
        UVCCameraApplication.mUVCCameraProxy.setDFUStatusCallback(mUsbDevice, new IDFUStatusCallback() {
            @Override
            public void onStatus(final int status, final int progress) {
                Log.e("WZX", "onStatus = " + status + ",progress = " + progress + ",mDfuAltIndex = " + mDfuAltIndex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            // Map the progress of the current alt setting to an overall percentage per camera model
                            float newProgress = 0;
                            if (CAMERA_MODEL_FOR_DFU == MODEL_9381_FOR_DFU) {
                                if (mDfuAltIndex < 4) {
                                    newProgress = mDfuAltIndex + progress * 0.01F;
                                } else if (mDfuAltIndex == 4) {
                                    newProgress = 4 + progress * 0.1F;
                                } else if(mDfuAltIndex == 5){
                                    newProgress =  14 + progress * 0.1F;
                                }else if (mDfuAltIndex == 6) {
                                    newProgress = 24 + progress * 0.76F;
                                }
                            } else if (CAMERA_MODEL_FOR_DFU == MODEL_333_FOR_DFU) {
                                if (mDfuAltIndex == 0) {
                                    newProgress = progress * 0.12F;
                                } else if (mDfuAltIndex > 1) {
                                    newProgress = 12 + (mDfuAltIndex - 2) * 22 + progress * 0.22F;
                                }
                            } else if (CAMERA_MODEL_FOR_DFU == MODEL_9211_FOR_DFU) {
                                newProgress = 1 + mDfuAltIndex * 33 + progress * 0.33F;
                            }

                            DecimalFormat decimalFormat = new DecimalFormat("0.00");// 构造方法的字符格式这里如果小数不足2位,会以0补足.
                            String progress_s = decimalFormat.format(newProgress);// format 返回的是字符串
                            cameraTipSetText(getString(R.string.camera_updating) + progress_s + "%");
                            cameraTipSetVisibility(View.VISIBLE);
                            if (circle_progress.getVisibility() != View.VISIBLE) {
                                circle_progress.startAnimation(circleAnim);
                                circle_progress.setVisibility(View.VISIBLE);
                            }

                            if (progress == 100 && ((CAMERA_MODEL_FOR_DFU == MODEL_333_FOR_DFU && mDfuAltIndex == 5) || (CAMERA_MODEL_FOR_DFU == MODEL_9381_FOR_DFU && mDfuAltIndex == 6) || (CAMERA_MODEL_FOR_DFU == MODEL_9211_FOR_DFU && mDfuAltIndex == 2))) {


                                cameraTipSetText(R.string.camera_update_complete);
                                cameraTipSetVisibility(View.VISIBLE);
                                mConnectedUsbDeviceName = "";

                            }
                        } else if (status == 1) {
                            if (progress == 100) {

                                mConnectedUsbDeviceName = "";

                                DFU_MODE = false;

                                cameraRebooting = true;

                                if (DFU_FAILED) {
                                    cameraTipSetText(R.string.camera_update_failed);
                                    cameraTipSetVisibility(View.VISIBLE);
                                } else {
                                    cameraTipSetText(R.string.camera_rebooting);
                                    cameraTipSetVisibility(View.VISIBLE);
                                    circle_progress.startAnimation(circleAnim);
                                    circle_progress.setVisibility(View.VISIBLE);
                                }

                            }
                        } else if (progress == 100 && status == 3) {

                            if ((mDfuAltIndex < 6 && CAMERA_MODEL_FOR_DFU == MODEL_9381_FOR_DFU) || (CAMERA_MODEL_FOR_DFU == MODEL_333_FOR_DFU && mDfuAltIndex < 5) || (CAMERA_MODEL_FOR_DFU == MODEL_9211_FOR_DFU && mDfuAltIndex < 2)) {
                                mDfuAltIndex++;

                                sendDFUCMD(mDfuAltIndex);
                            } else {

                                if (!DFU_FAILED) {
                                    cameraTipSetText(R.string.camera_update_complete);
                                    cameraTipSetVisibility(View.VISIBLE);
                                }

                            }
                        } else if (status == -1) {
                            DFU_FAILED = true;
                            cameraTipSetText(R.string.camera_update_failed);
                            cameraTipSetVisibility(View.VISIBLE);
                        }
                    }
                });

                Log.e("WZX", "DFUStatusCallback onStatus status = " + status + ",progress = " + progress);
            }
        });
    }

}
