package com.elsania.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.elsania.camerasdk.HardwareDecoder;
import com.elsania.usbcamera.menu.utils.VideoParams;
import com.elsania.usbcamera.utils.ZipUtil;
import com.serenegiant.usb.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
    private Context mContext;

    private TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private HardwareDecoder mTextureViewDecoder;

    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;

    private static int PREVIEW_MODE = 2;

    private boolean TextureViewMode;

    private SharedPreferences sharedPreferences;

    //usb
    private UsbDevice mUsbDevice;
    List<Size> mPreviewSizeList;

    boolean SUPPORT_H265 = false;
    boolean SUPPORT_MJPG = false;
    boolean SUPPORT_H264 = false;
    boolean SUPPORT_YUV = false;
    boolean SUPPORT_NV12 = false;
    // when true, sizes are filtered by width and format before being offered
    private boolean UseCameraFilter;
    // change to true to only allow sizes with width >= 720
    private boolean onlyHighSize = false;

    private boolean CameraCaptureDecoderOK;
    private int LAST_PREVIEW_MODE = PREVIEW_MODE;


    //------------------------UPDATE USB DFU  START------------------------
    private boolean updateUSB = false;          //通过usb升级
    private int mDfuAltIndex;

    private int CAMERA_MODEL_FOR_DFU;
    private int MODEL_9211_FOR_DFU;
    private int MODEL_333_FOR_DFU;
    private int MODEL_9381_FOR_DFU;

    List<String> dfu_9381_files;
    List<String> dfu_333_files;
    List<String> dfu_9211_files;
    private boolean isFirst;
    Handler mHandler;

    boolean firstTextureUpdated = false;

    String updatePath;



    // 升级时拷贝并解压升级文件
    private void updateCopyThread(final Context mContext, final String updatePath, final String deviceModel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> dfu_files = new ArrayList<>();
                    if (deviceModel.equals("9381")) {
                        dfu_files = dfu_9381_files;
                    } else if (deviceModel.equals("333")) {
                        dfu_files = dfu_333_files;
                    } else if (deviceModel.equals("9211")) {
                        dfu_files = dfu_9211_files;
                    }
                    File newFile = mContext.getExternalCacheDir();
                    String newPath = newFile.getAbsolutePath();
                    updateCopy(updatePath, newPath);
                    new ZipUtil(mHandler, dfu_files);
                    ZipUtil.unZip(new File(newPath + File.separator + deviceModel + ".zip"), new File(newPath + File.separator + deviceModel));
                    Message msg = new Message();
                    msg.what = 36;
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceModel", deviceModel);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void updateCopy(String oldPath, String newPath) {
        try {
            File newFile = new File(newPath);
            newFile.mkdirs();
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                FileInputStream fileInputStream = new FileInputStream(oldFile);
                FileOutputStream fileOutputStream = new FileOutputStream(newPath + File.separator + oldFile.getName().toString());
                byte b[] = new byte[5 * 1024];
                int len = 0;
                while ((len = fileInputStream.read(b)) != -1) {
                    fileOutputStream.write(b, 0, len);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                fileInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sends the DFU command for the given alt index; a missing image file skips to the next index.
    private void sendDFUCMD(final int index) {
        mDfuAltIndex = index;
        Log.e("WZX", "sendDFUCMD index = " + index + ",CAMERA_MODEL_FOR_DFU = " + CAMERA_MODEL_FOR_DFU + ",updatePath = " + updatePath);
        if (CAMERA_MODEL_FOR_DFU == MODEL_9381_FOR_DFU) {   //9381

            String pathMode = mContext.getExternalCacheDir().getPath() + File.separator + "9381";
            if (updateUSB) {
                pathMode = updatePath + File.separator + "9381";
                Log.d("wwj", "CMDupdatepath" + pathMode);
            }

            switch (index) {

                case 0://boot
                    File file0 = new File(pathMode + "/boot/u-boot_spinand.xz.img.bin");

                    if (file0.exists()) {
                        String cmd = " -D " + file0.getPath() + " --alt 0";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 1: //uboot
                    File file1 = new File(pathMode + "/boot/u-boot_spinand.xz.img.bin");

                    if (file1.exists()) {
                        String cmd = " -D " + file1.getPath() + " --alt 1";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 2: //kernel
                    File file2 = new File(pathMode + "/kernel");

                    if (file2.exists()) {
                        String cmd = " -D " + file2.getPath() + " --alt 2";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 3:
                    File file3 = new File(pathMode + "/kernel");

                    if (file3.exists()) {
                        String cmd = " -D " + file3.getPath() + " --alt 3";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 4: //rootfs
                    File file4 = new File(pathMode + "/rootfs.sqfs");

                    if (file4.exists()) {
                        String cmd = " -D " + file4.getPath() + " --alt 4";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 5: //miservice
                    File file5 = new File(pathMode + "/miservice.ubifs");

                    if (file5.exists()) {
                        String cmd = " -D " + file5.getPath() + " --alt 5";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 6: //customer
                    File file6 = new File(pathMode + "/customer.ubifs");

                    if (file6.exists()) {
                        String cmd = " -R -D " + file6.getPath() + " --alt 6";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        String cmd = " -R -e";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    }
                    break;
            }
        } else if (CAMERA_MODEL_FOR_DFU == MODEL_333_FOR_DFU) {    //333
            String pathMode = mContext.getExternalCacheDir().getPath() + File.separator + "333";
            if (updateUSB) {
                pathMode = updatePath + File.separator + "333";
            }
            switch (index) {
                case 0://boot
                    File file1 = new File(pathMode + "/boot/u-boot.xz.img.bin");
                    if (file1.exists()) {
                        String cmd = " -D " + file1.getPath() + " --alt 0";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 1:
                    sendDFUCMD(index + 1);
                    break;
                case 2: //kernel
                    File file2 = new File(pathMode + "/kernel");
                    if (file2.exists()) {
                        String cmd = " -D " + file2.getPath() + " --alt 2";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;
                case 3: //rootfs
                    File file3 = new File(pathMode + "/rootfs.sqfs");
                    if (file3.exists()) {
                        String cmd = " -D " + file3.getPath() + " --alt 3";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;
                case 4: //miservice
                    File file4 = new File(pathMode + "/miservice.sqfs");
                    if (file4.exists()) {
                        String cmd = " -D " + file4.getPath() + " --alt 4";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;
                case 5: //customer
                    File file5 = new File(pathMode + "/customer.jffs2");
                    if (file5.exists()) {
                        String cmd = " -R -D " + file5.getPath() + " --alt 5";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        String cmd = " -R -e";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    }
                    break;
            }
        } else if (CAMERA_MODEL_FOR_DFU == MODEL_9211_FOR_DFU) {    //9211

            String pathMode = mContext.getExternalCacheDir().getPath() + File.separator + "9211";
            if (updateUSB) {
                pathMode = updatePath + File.separator + "9211";
            }
            switch (index) {
                case 0://boot
                    File file1 = new File(pathMode + "/boot.bin");
                    if (file1.exists()) {
                        String cmd = " -D " + file1.getPath() + " --alt 0";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                case 1: //misc.fwfs

                    File file2 = new File(pathMode + "/misc.fwfs");
                    if (file2.exists()) {
                        String cmd = " -D " + file2.getPath() + " --alt 1";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }

                    break;

                case 2: //rtos
                    File file3 = new File(pathMode + "/rtos");
                    if (file3.exists()) {
                        String cmd = " -R -D " + file3.getPath() + " --alt 2";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        String cmd = " -R -e";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    }
                    break;

            }
        }

    }
    //------------------------UPDATE USB DFU END------------------------

    private int getAllPreviewSizes() {
        int defauteIndex = -1;
        int i = 0;
        isFirst = true;
        mPreviewSizeList = UVCCameraApplication.mUVCCameraProxy.getSupportedPreviewSizes(mUsbDevice);
        List<Size> tmpSize = new ArrayList<Size>();

        SUPPORT_MJPG = isSupportMJPG();

        boolean existh264 = false;
        boolean existh265 = false;
        boolean existMJPEG = false;
        for (Size size : mPreviewSizeList) {

            if (size.frame_type == 2) {
                existh264 = true;
                SUPPORT_H264 = true;
            }
            if (size.frame_type == 3) {
                existh265 = true;
            }
            if (size.frame_type == 1) {
                existMJPEG = true;
            }
        }

        if (!existh264 && PREVIEW_MODE == 2) {
            if (existh265) {
                PREVIEW_MODE = 3;
            } else if (existMJPEG) {
                PREVIEW_MODE = 1;
            }
        } else if (!existh265 && PREVIEW_MODE == 3) {
            if (existh264) {
                PREVIEW_MODE = 2;
            } else if (existMJPEG) {
                PREVIEW_MODE = 1;
            }
        } else if (!existMJPEG && PREVIEW_MODE == 1) {
            if (existh264) {
                PREVIEW_MODE = 2;
            } else if (existh265) {
                PREVIEW_MODE = 3;
            }
        }


        for (Size size : mPreviewSizeList) {
            Log.e("WZX", "size = " + size.toString());
            if ( !(( (SUPPORT_MJPG && (size.frame_type == 1)) ||
                    (SUPPORT_H264 && (size.frame_type == 2)) ||
                    (SUPPORT_H265 && (size.frame_type == 3)) ||
                    (SUPPORT_YUV && (size.frame_type == 0)) ||
                    (SUPPORT_NV12 && (size.frame_type == 4)))
            ))
            {
                continue;
            }

            if (UseCameraFilter) {
                if ( (onlyHighSize && (size.width < 720)) || size.width < 640 ||
                        ((size.frame_type == 1) && (size.width > 1920)) ||
                        ((size.frame_type == 2) && (size.width > 1920) && !isSupport2KH264())) {
                    continue;
                }
            }
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT && size.frame_type == PREVIEW_MODE) {
                defauteIndex = i;
            }
            i++;
            tmpSize.add(size);

        }

        mPreviewSizeList.clear();
        mPreviewSizeList.addAll(tmpSize);
        //List保存了支持的所有preview分辨率。
        if (mPreviewSizeList != null && mPreviewSizeList.size() > 0 && defauteIndex == -1) {
            Size size = mPreviewSizeList.get(0);
            PREVIEW_WIDTH = size.width;
            PREVIEW_HEIGHT = size.height;
            PREVIEW_MODE = size.frame_type;
            if (PREVIEW_MODE == 3) {
                PREVIEW_MODE = 2; // H.265 falls back to H.264
            }
            i = 0;
            for (Size size1 : mPreviewSizeList) {

                if (size1.width == PREVIEW_WIDTH && size1.height == PREVIEW_HEIGHT && size1.frame_type == PREVIEW_MODE) {
                    defauteIndex = i;
                }
                i++;
            }
        }

        LAST_PREVIEW_MODE = PREVIEW_MODE;
        Log.e("WZX", "showAllPreviewSizes =======================PREVIEW_MODE = " + PREVIEW_MODE);
        return defauteIndex;
    }

    private void getAllStillImageSizes() {
        List<Size> support_picsize_list = UVCCameraApplication.mUVCCameraProxy.getSupportedStillImageSizes(mUsbDevice);
        for (Size size : support_picsize_list) {
            Log.e("WZX", "stillImageSize = " + size.toString());
        }
    }


    private void saveStorageChoosedUUID(String uuid) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        String param_prefix = getParamPrefixName();

        final String storage_vid_pid_choosed_uuid = param_prefix + "UUID";

        editor.putString(storage_vid_pid_choosed_uuid, uuid);
        editor.commit();//提交修改
    }

    private void savePreviewParams(int width, int height, int premode) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        String param_prefix = getParamPrefixName();

        final String SHARED_VID_PID_WIDTH = param_prefix + "width";
        final String SHARED_VID_PID_HEIGHT = param_prefix + "height";
        final String SHARED_VID_PID_PREVIEWMODE = param_prefix + "previewmode";

        editor.putInt(SHARED_VID_PID_WIDTH, width);
        editor.putInt(SHARED_VID_PID_HEIGHT, height);
        editor.putInt(SHARED_VID_PID_PREVIEWMODE, premode);
        editor.commit();//提交修改

        Log.d("WZX", "save:" + SHARED_VID_PID_WIDTH + ":" + width + ";" + SHARED_VID_PID_HEIGHT + ":" + height + ";" + SHARED_VID_PID_PREVIEWMODE + ":" + premode);

    }

    private void saveMirrorFlipParams(boolean mirror, boolean flip) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        String param_prefix = getParamPrefixName();

        final String MIRROR = param_prefix + "mirror";
        final String FLIP = param_prefix + "flip";

        editor.putBoolean(MIRROR, mirror);
        editor.putBoolean(FLIP, flip);
        editor.commit();//提交修改

        Log.d("WZX", "save-" + MIRROR + ":" + mirror);

    }

    private void saveOthersParams(boolean[] othersettings) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器

        for (int i = 0; i < othersettings.length; i++) {
            String other_setting = "othersettings_" + i;
            editor.putBoolean(other_setting, othersettings[i]);
        }
        editor.commit();//提交修改

    }

    private void saveAIParams(int FaceAIMode, int BODYAIMode, int HANDAIMode) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器

        editor.putInt("aisettings_facemode", FaceAIMode);
        editor.putInt("aisettings_bodymode", BODYAIMode);
        editor.putInt("aisettings_handmode", HANDAIMode);
        editor.commit();
    }


    private void saveVideoParams() {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        String param_prefix = getParamPrefixName();

        final String VIDEO_BRIGHTNESS = param_prefix + "brightness";
        final String VIDEO_CONTRAST = param_prefix + "contrast";
        final String VIDEO_SATURATION = param_prefix + "saturation";
        final String VIDEO_SHARPNESS = param_prefix + "sharpness";
        final String VIDEO_BACKLIGHTCOMPENSATION = param_prefix + "backlightCompensation";


        editor.putInt(VIDEO_BRIGHTNESS, VideoParams.brightness);
        editor.putInt(VIDEO_CONTRAST, VideoParams.contrast);
        editor.putInt(VIDEO_SATURATION, VideoParams.saturation);
        editor.putInt(VIDEO_SHARPNESS, VideoParams.sharpness);
        editor.putInt(VIDEO_BACKLIGHTCOMPENSATION, VideoParams.backlightCompensation);
        editor.commit();//提交修改
    }


    private int setVideoIQValue(int flag, int requestParam) {
        if (UVCCameraApplication.mUVCCameraProxy != null)
            return UVCCameraApplication.mUVCCameraProxy.setVideoIQValue(mUsbDevice, flag, requestParam);
        else
            return requestParam;
    }

    private int resetVideoIQValue(int flag) {
        if (UVCCameraApplication.mUVCCameraProxy != null)
            return UVCCameraApplication.mUVCCameraProxy.resetVideoIQValue(mUsbDevice, flag);
        else
            return 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.e("WZX", "!!!!!!!!!!!!!!!!!!!!!!onSurfaceTextureAvailable  = " + width + "x" + height);
        firstTextureUpdated = true;

        if (mSurfaceTexture == null) {
            mSurfaceTexture = surface;
        } else {
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }


        if (mTextureViewDecoder == null) {
            mTextureViewDecoder = new HardwareDecoder(new Surface(mSurfaceTexture), mHandler);
            if (TextureViewMode) {
                CameraCaptureDecoderOK = mTextureViewDecoder.setMediaCodec(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                if (!CameraCaptureDecoderOK) {
                    mHandler.sendEmptyMessage(20);
                } else {
                    mHandler.sendEmptyMessage(21);
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

}
