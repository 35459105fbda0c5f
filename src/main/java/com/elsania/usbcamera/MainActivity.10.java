package com.elsania.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.usbcamera.filemanager.view.ButtonDialog;
import com.elsania.usbcamera.menu.adapter.FaceManagerAdapter;
import com.elsania.usbcamera.utils.DrawView;
import com.elsania.usbcamera.utils.MySystemProperties;
import com.elsania.usbcamera.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {

    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int PREVIEW_MODE = 2;
    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private DrawView mDrawView;
    private TextView camera_state_tips;
    private TextView add_face_tips;
    private TextView check_update_tip;
    private ImageView circle_progress;
    private ImageView camera_logo;
    boolean firstTextureUpdated;
    private int curMenuState;

    private boolean TextureViewMode;
    private boolean UseCameraFilter;
    private boolean DFU_MODE;//USB DFU mode

    boolean SUPPORT_YUV;
    boolean SUPPORT_NV12;
    boolean doCapture;

    private HomeWatcherReceiver mHomeKeyReceiver = null;

    private SharedPreferences sharedPreferences;
    private List<String> mFaceManagerList;
    private FaceManagerAdapter mFaceManagerAdapter;
    private Button clear_all_face;
    private Button delete_face;
    private int mAIFuction;

    private Context mContext;
    private UsbDevice mUsbDevice;
    Handler mHandler;

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (firstTextureUpdated) {
            firstTextureUpdated = false;
            return;
        }

        if (TextureViewMode) {
            if (mTextureView.getAlpha() == 0)
                mTextureView.setAlpha(1);

            if (camera_state_tips.getVisibility() == View.VISIBLE) {
                cameraTipSetVisibility(View.GONE);
                circle_progress.setAnimation(null);
                circle_progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    boolean addFace;
    private void installAPK() {
        String filePath = Constants.APK_PATH;
        installApk(filePath);
    }

    private void installApk(String path) {
        Log.e("WZX", "installApk = " + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        File file = new File(path);
        Uri data;
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= 24) {//android7.0的文件共享方法
                data = FileProvider.getUriForFile(mContext, "com.elsania.usbcamera.fileProvider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                data = Uri.fromFile(file);
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    private String getProductName() {
        String product_name = MySystemProperties.get("ro.aisi.product.model", null);
        if (product_name == null || product_name.length() < 3) {
            product_name = MySystemProperties.get("ro.product.customer", null);
        }

        if (product_name == null || product_name.length() < 3) {
            product_name = MySystemProperties.get("ro.build.product", null);
        }
        if (product_name == null || product_name.length() < 3) {
            product_name = MySystemProperties.get("ro.product.name", null);
        }
        return product_name;
    }

    private boolean isSupportH265Recording() {
        String[] platform_list = getResources().getStringArray(R.array.support_h265_recording);
        String product_name = getProductName();
        Log.e("WZX", "product_name = " + product_name);
        boolean result = false;
        if (product_name != null) {
            for (String str : platform_list) {
                if (product_name.toLowerCase().contains(str)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isSupportMJPG() {
        if (!UseCameraFilter) {
            SUPPORT_YUV = true;
            SUPPORT_NV12 = true;
            return true;
        }

        SUPPORT_YUV = false;
        SUPPORT_NV12 = false;
        String[] platform_list = getResources().getStringArray(R.array.support_mjpg);
        String product_name = getProductName();
        Log.e("WZX", "product_name = " + product_name);
        boolean result = false;
        if (product_name != null) {
            for (String str : platform_list) {
                if (product_name.toLowerCase().contains(str)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isSupport2KH264() {
        if (!UseCameraFilter) {
            return true;
        }
        String[] platform_list = getResources().getStringArray(R.array.not_support_2k_h264);
        String product_name = getProductName();
        Log.e("WZX", "product_name = " + product_name);
        boolean result = true;
        if (product_name != null) {
            for (String str : platform_list) {
                if (product_name.toLowerCase().contains(str)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isUseSurfaceView() {
        String[] platform_list = getResources().getStringArray(R.array.use_surfaceview);
        String product_name = getProductName();
        Log.e("WZX", "product_name = " + product_name);
        boolean result = false;
        if (product_name != null) {
            for (String str : platform_list) {
                if (product_name.toLowerCase().contains(str)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isUseQFactor() {
        String[] platform_list = getResources().getStringArray(R.array.use_qfactor);
        String product_name = getProductName();
        Log.e("WZX", "product_name = " + product_name);
        boolean result = false;
        if (product_name != null) {
            for (String str : platform_list) {
                if (product_name.toLowerCase().contains(str)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private boolean doTriggerStillImage() {
        // in preview mode 1 at 1920 wide or more, the still image is captured from the preview frames
        if (PREVIEW_MODE == 1 && PREVIEW_WIDTH >= 1920) {
            doCapture = true;
            return true;
        }

        int result = UVCCameraApplication.mUVCCameraProxy.doTriggerStillImage(mUsbDevice);
        Log.e("WZX", "doTriggerStillImage ret = " + result);
        return result == 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (DFU_MODE) {
            return true;
        }

        if (check_update_tip.getVisibility() == View.VISIBLE)
            check_update_tip.setVisibility(View.INVISIBLE);
        return super.dispatchKeyEvent(event);
    }

    private void showAddFaceDialog() {

        mAIFuction = 6;
        if (mAIFuction != UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice)) {
            UVCCameraApplication.mUVCCameraProxy.setAIFuction(mUsbDevice, mAIFuction);
            mHandler.removeMessages(30);
            mHandler.sendEmptyMessageDelayed(30, 1000);
        }
        final EditText edit = new EditText(mContext);
        ButtonDialog addFaceDialog = new ButtonDialog(mContext, mContext.getString(R.string.add_face), 0, new ButtonDialog.onDialogButtonListener() {
            @Override
            public View createContent() {
                return edit;
            }

            @Override
            public void doComfirm() {
                String faceName = edit.getText().toString();
                if(faceName.equals(""))
                    faceName = "null";
                addFace = true;
                saveFace(faceName);
            }

            @Override
            public void doCancel() {
                // back to the face manager menu
                curMenuState = 24;
                processMenuState();
            }
        }, R.style.Dialog_a);
        addFaceDialog.setButton(getString(R.string.ok), false);
        addFaceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                curMenuState = 24;
                processMenuState();
            }
        });
        addFaceDialog.show();
    }

    private void saveFace(String faceName) {
        Log.e("WZX", "saveFace = " + faceName);
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                while (addFace) {
                    List<FaceInfo> curIDs = UVCCameraApplication.mUVCCameraProxy.getCurFaceFeatureID(mUsbDevice);
                    if (isCenterFace(curIDs)) {//判断为一个中心人脸
                        int newID = 0;
                        boolean add_success = false;
                        List<Integer> allIDs = UVCCameraApplication.mUVCCameraProxy.getAllFaceFeatureID(mUsbDevice);
                        for (int i = 1; i < 11; i++) {
                            if (!allIDs.contains(i)) {
                                newID = i;
                                break;
                            }
                        }
                        Log.e("WZX", "saveFace newID = " + newID);
                        UVCCameraApplication.mUVCCameraProxy.saveFaceFeature(mUsbDevice, newID);
                        SystemClock.sleep(500);

                        curIDs = UVCCameraApplication.mUVCCameraProxy.getCurFaceFeatureID(mUsbDevice);
                        Log.e("WZX", "saveFace curIDs = " + curIDs);
                        for (FaceInfo faceInfo : curIDs) {
                            if (faceInfo.id == (newID)) {
                                add_success = true;
                                break;
                            }
                        }

                        if (add_success) {
                            sharedPreferences = mContext.getSharedPreferences("camera_face_id", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            String param_prefix = getParamPrefixName();
                            String face_id = param_prefix + "_" + newID;
                            edit.putString(face_id, faceName);
                            edit.commit();

                            mDrawView.setAllFaceName(getFaceNames());
                            msg = new Message();
                            // message 38 shows the tip text given in arg1
                            msg.what = 38;
                            msg.arg1 = R.string.add_success;
                            mHandler.sendMessage(msg);
                            SystemClock.sleep(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDrawView.clearAll();
                                    add_face_tips.setVisibility(View.INVISIBLE);
                                    curMenuState = 24;
                                    processMenuState();
                                }
                            });

                            addFace = false;
                            return;
                        } else {
                            UVCCameraApplication.mUVCCameraProxy.delFaceFeatureID(mUsbDevice, newID);
                            SystemClock.sleep(100);
                        }
                    } else {
                        SystemClock.sleep(100);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addFace = false;
                        mDrawView.clearAll();
                        add_face_tips.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }.start();
    }

    private boolean isCenterFace(List<FaceInfo> list) {
        int center_face_num = 0;
        float left = 0, top = 0, right = 0, bottom = 0;
        boolean isAdded = false;
        Message msg = new Message();

        int mSurfaceViewWidth = mDrawView.getWidth();
        int mSurfaceViewHeight = mDrawView.getHeight();

        int center_left = 0;
        int center_top = 0;
        int center_right = 0;
        int center_bottom = 0;

        for (FaceInfo face : list) {
            center_left = mSurfaceViewWidth / 3;
            center_right = center_left * 2;
            center_top = (mSurfaceViewHeight - center_left) / 2;
            center_bottom = center_top + center_left;

            left = mSurfaceViewWidth * (face.rect.left) / PREVIEW_WIDTH;
            top = mSurfaceViewHeight * (face.rect.top) / PREVIEW_HEIGHT;
            right = mSurfaceViewWidth * face.rect.right / PREVIEW_WIDTH;
            bottom = mSurfaceViewHeight * face.rect.bottom / PREVIEW_HEIGHT;

            if ((left > center_left && right < center_right) && (top > center_top && bottom < center_bottom)) {
                center_face_num++;
                if (face.id == 0) {
                    isAdded = false;
                } else {
                    isAdded = true;
                }
            }
        }

        if (center_face_num == 0) {
            msg = new Message();
            msg.what = 38;
            msg.arg1 = R.string.keep_face_in_rect;
            mHandler.sendMessage(msg);
        } else if (center_face_num > 1) {
            msg = new Message();
            msg.what = 38;
            msg.arg1 = R.string.too_more_face;
            mHandler.sendMessage(msg);
        } else if (center_face_num == 1 && !isAdded) {

            msg = new Message();
            msg.what = 38;
            msg.arg1 = R.string.can_add;
            mHandler.sendMessage(msg);
            return true;
        } else if (center_face_num == 1 && isAdded) {
            msg = new Message();
            msg.what = 38;
            msg.arg1 = R.string.added_face;
            mHandler.sendMessage(msg);
        }
        return false;
    }

    private Map<Integer, String> getFaceNames() {
        Map<Integer, String> face_names_map = new HashMap<Integer, String>();
        sharedPreferences = getSharedPreferences("camera_face_id", Context.MODE_PRIVATE);
        List<Integer> allIDs = UVCCameraApplication.mUVCCameraProxy.getAllFaceFeatureID(mUsbDevice);
        String param_prefix = getParamPrefixName();
        for (int i = 0; i < allIDs.size(); i++) {
            String name = sharedPreferences.getString(param_prefix + "_" + String.valueOf(allIDs.get(i)), "null");
            if (name != null) {
                if(name.equals("")){
                    name = "null";
                }
                face_names_map.put(allIDs.get(i), name);
            }
        }
        return face_names_map;
    }

    private void updatePreviewScale(boolean rotation) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mSurfaceViewWidth = dm.widthPixels;
        int mSurfaceViewHeight = dm.heightPixels;

        int vWidth = PREVIEW_WIDTH;
        int vHeight = PREVIEW_HEIGHT;

        float wRatio = (float) vWidth / mSurfaceViewWidth;
        float hRatio = (float) vHeight / mSurfaceViewHeight;
        float ratio = Math.max(wRatio, hRatio);

        vWidth = (int) Math.ceil((float) vWidth / ratio);
        vHeight = (int) Math.ceil((float) vHeight / ratio);
        int marginW = (mSurfaceViewWidth - vWidth) / 2;
        int marginH = (mSurfaceViewHeight - vHeight) / 2;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!rotation) {
            lp.setMargins(marginW, marginH, marginW, marginH);
            mDrawView.setLayoutParams(lp);
        }

        // preview modes 0, 1 and 4 are not scaled through the texture transform
        if (TextureViewMode
                && (PREVIEW_MODE != 0 && PREVIEW_MODE != 1 && PREVIEW_MODE != 4)) {
            float wr = (float) mTextureView.getWidth() / PREVIEW_WIDTH;
            float hr = (float) mTextureView.getHeight() / PREVIEW_HEIGHT;

            Matrix matrix = new Matrix();
            if (rotation) {
                wr = (float) mTextureView.getWidth() / PREVIEW_HEIGHT;
                hr = (float) mTextureView.getHeight() / PREVIEW_WIDTH;

                matrix.preRotate(90, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
                matrix.postScale(((float) mTextureView.getWidth() / mTextureView.getHeight()), (float) mTextureView.getHeight() / mTextureView.getWidth(), mTextureView.getWidth() / 2,
                        mTextureView.getHeight() / 2);
                matrix.postScale((float) PREVIEW_HEIGHT / mTextureView.getWidth(), (float) PREVIEW_WIDTH / mTextureView.getHeight());
                matrix.postTranslate((mTextureView.getWidth() - PREVIEW_HEIGHT) / 2, (mTextureView.getHeight() - PREVIEW_WIDTH) / 2);

                if (wr >= hr)
                    matrix.postScale(hr, hr, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
                else
                    matrix.postScale(wr, wr, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
            } else {
                matrix.preTranslate((mTextureView.getWidth() - PREVIEW_WIDTH) / 2, (mTextureView.getHeight() - PREVIEW_HEIGHT) / 2);
                matrix.preScale((float) PREVIEW_WIDTH / mTextureView.getWidth(), (float) PREVIEW_HEIGHT / mTextureView.getHeight());
                if (wr >= hr)
                    matrix.postScale(hr, hr, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
                else
                    matrix.postScale(wr, wr, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
            }

            mTextureView.setTransform(matrix);
            mTextureView.postInvalidate();
        } else {
            if (!rotation) {
                mSurfaceView.setLayoutParams(lp);
            }
        }
    }

    private void deleteCacheFile() {
        new Thread() {
            @Override
            public void run() {
                File cachefile = mContext.getExternalCacheDir();
                if (cachefile != null && cachefile.exists()) {
                    Util.deleteDirectory(cachefile);
                }
            }
        }.start();
    }

    private void cameraTipSetVisibility(int visibility) {
        camera_state_tips.setVisibility(visibility);
        camera_logo.setVisibility(visibility);
    }

    private void cameraTipSetText(String text) {
        camera_state_tips.setText(text);
    }

    private void cameraTipSetText(int id) {
        camera_state_tips.setText(id);
    }

    @Override
    public void onClick(View v) {
        if (v == clear_all_face) {
            UVCCameraApplication.mUVCCameraProxy.delAllFaceFeature(mUsbDevice);
            mFaceManagerList.clear();
            mFaceManagerAdapter.notifyDataSetChanged();
        } else if (v == delete_face) {
            List<String> ids = mFaceManagerAdapter.getCheckedItems();
            for (String id : ids) {
                UVCCameraApplication.mUVCCameraProxy.delFaceFeatureID(mUsbDevice, Integer.parseInt(id));
            }
            showFaceManagerList();
        }
    }

    private void registerHomeKeyReceiver() {
        mHomeKeyReceiver = new HomeWatcherReceiver(this);
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeKeyReceiver, homeFilter);
    }
}
