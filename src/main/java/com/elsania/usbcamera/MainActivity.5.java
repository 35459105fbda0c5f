package com.elsania.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.elsania.usbcamera.filemanager.view.ButtonDialog;
import com.elsania.usbcamera.menu.adapter.AIMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.MirrorFlipListAdapter;
import com.elsania.usbcamera.menu.adapter.OthersMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.VideoSettingMenuListAdapter;
import com.elsania.usbcamera.menu.utils.VideoParams;
import com.elsania.usbcamera.utils.Util;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
    private String CAMERA_MODEL_NAME;

    private Context mContext;

    private TextureView mTextureView;
    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int PREVIEW_MODE = 2;

    private UsbDevice mUsbDevice;
    private CameraMuxer mCameraMuxer;

    private String mStorageChoosedPath;

    private ListView lv_main_menu;
    private ListView lv_camera_control;
    private ListView lv_camera_setting;
    private ListView lv_face_menu;
    private ListView lv_about_camera;
    private ListView lv_second_settings_list;

    private int curMenuState;

    private MirrorFlipListAdapter mirrorFlipListAdapter;

    private VideoParams mVideoParams;
    int qfactor;

    private boolean bCameraMirror;
    private boolean bCameraFlip;
    private boolean compatible;
    private boolean UseCameraFilter;
    private boolean bVideoShowed;
    private int mLDCLevel;
    private boolean mPortraitMode;
    private int mAIFuction;
    private int mAISpeed;
    private int mFaceAIMode;
    private int mBodyAIMode;
    private int mHandAIMode;
    private int mLastLDCLevel;
    String[] ai_face_type;
    String[] ai_body_type;
    boolean addFace;
    private boolean AUDIO_MIC;
    private boolean showCPU;
    private boolean TextureViewMode;

    private boolean canUpDown;
    int up_down_value;

    private TextView cpu_monitor;

    private SoundPool mSoundPool;
    private int mSoundId;

    boolean isRecording;

    private TextView check_update_tip;

    private boolean exitDialogShowing;

    Handler mHandler;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v("UsbCamera", "onKeyDown:");
        if (curMenuState == 0) {
            if (showCPU) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (--qfactor <= 1) {
                        qfactor = 1;
                    }
                    UVCCameraApplication.mUVCCameraProxy.setCameraJpegQFactor(mUsbDevice, qfactor);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (++qfactor >= 100) {
                        qfactor = 100;
                    }
                    UVCCameraApplication.mUVCCameraProxy.setCameraJpegQFactor(mUsbDevice, qfactor);
                }
            }
        }
        // toggle the CPU monitor overlay
        if (keyCode == KeyEvent.KEYCODE_5) {
            if(showCPU ^= true) {
                cpu_monitor.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(26, 1000);
            } else {
                cpu_monitor.setVisibility(View.GONE);
                mHandler.removeMessages(26);
            }
        }
        /*
         * if key code = MENU, step through the menu states
         */
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (curMenuState == 0) {
                curMenuState = 1;
            } else if (curMenuState == 1 || curMenuState == 7) {
                curMenuState = 0;
            } else if (curMenuState == 2 || curMenuState == 3 || curMenuState == 4) {
                return true;
            } else if (curMenuState == 5 || curMenuState == 8) {
                curMenuState = 7;
            } else if (curMenuState == 6) {
                curMenuState = 8;
            } else if (curMenuState == 20) {
                curMenuState = 15;
            } else if (curMenuState == 19) {
                curMenuState = 8;
            } else if (curMenuState == 10 || curMenuState == 13) {
                curMenuState = 8;
            } else if (curMenuState == 11 || curMenuState == 14) {
                curMenuState = 8;
            } else if (curMenuState == 12 || curMenuState == 15) {
                curMenuState = 8;
            } else if (curMenuState == 20) {
                curMenuState = 15;
            } else if (curMenuState == 16) {
                curMenuState = 14;
            } else if (curMenuState == 17) {
                if(mLastLDCLevel!=mLDCLevel) {
                    curMenuState = 14;
                    processMenuState();
                    showLDCDialog();
                    return true;
                }
                if(UVCCameraApplication.mUVCCameraProxy.getPortraitMode(mUsbDevice)!=mPortraitMode) {
                    curMenuState = 14;
                    processMenuState();
                    showPortraitDialog();
                    return true;
                }
                curMenuState = 14;
            } else if (curMenuState == 12) {
                curMenuState = 8;
            } else if (curMenuState == 18) {
                curMenuState = 14;
            } else if (curMenuState == 27) {
                curMenuState = 14;
            } else if (curMenuState == 28) {
                return true;
            } else if (curMenuState == 21) {
                curMenuState = 8;
            } else if (curMenuState == 24) {
                curMenuState = 14;
            } else if (curMenuState == 25) {
                addFace = false;
                curMenuState = 24;
            } else if (curMenuState == 26) {
                curMenuState = 24;
            }
            processMenuState();
            return true;
        }
        /*
         * if key code = back, then act by menu state
         */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v("UsbCamera", "onKeyBack:");
            if (curMenuState == 0) {
                ButtonDialog exitConfirmDialog = new ButtonDialog(mContext, mContext.getString(R.string.exit_app_confirm), 0, new ButtonDialog.onDialogButtonListener() {
                    @Override
                    public View createContent() {
                        exitDialogShowing = true;
                        String content ="";
                        TextView t = new TextView(mContext);
                        t.setText(content);
                        return t;
                    }

                    @Override
                    public void doComfirm() {
                        Log.v("UsbCamera", "onKeyBackok:");
                        onBackPressed();
                    }

                    @Override
                    public void doCancel() {
                        exitDialogShowing = false;
                    }
                }, R.style.Dialog_a);
                exitConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exitDialogShowing = false;
                    }
                });
                exitConfirmDialog.show();
            } else if (curMenuState == 1 || curMenuState == 7) {
                curMenuState = 0;
                processMenuState();
                Toast.makeText(getApplicationContext(), "按【菜单键】选择拍照模式", Toast.LENGTH_SHORT).show();
            } else if (curMenuState == 2 || curMenuState == 3) {
                curMenuState = 0;
                processMenuState();
                Toast.makeText(getApplicationContext(), "按【菜单键】选择拍照模式", Toast.LENGTH_SHORT).show();
            } else if (curMenuState == 4) {
                curMenuState = 0;
                curMenuState = 3;
                isRecording = false;
                if (null != mCameraMuxer)
                    mCameraMuxer.stop();
                processMenuState();
                Toast.makeText(getApplicationContext(), "按【菜单键】选择拍照模式", Toast.LENGTH_SHORT).show();
            } else if (curMenuState == 5 || curMenuState == 8) {
                curMenuState = 7;
                processMenuState();
            } else if (curMenuState == 6) {
                curMenuState = 8;
                processMenuState();
            } else if (curMenuState == 20) {
                curMenuState = 15;
                processMenuState();
            } else if (curMenuState == 19) {
                curMenuState = 8;
                processMenuState();
            } else if (curMenuState == 23) {
                check_update_tip.setVisibility(View.INVISIBLE);
                curMenuState = 15;
                processMenuState();
            } else if (curMenuState == 10 || curMenuState == 13) {
                curMenuState = 8;
                processMenuState();
            } else if (curMenuState == 11 || curMenuState == 14) {
                curMenuState = 8;
                processMenuState();
            } else if (curMenuState == 12 || curMenuState == 15) {
                curMenuState = 8;
                processMenuState();
            } else if (curMenuState == 20) {
                curMenuState = 15;
                processMenuState();
            } else if (curMenuState == 16) {
                curMenuState = 14;
                processMenuState();
            } else if (curMenuState == 17) {
                curMenuState = 14;
                processMenuState();

                if(mLastLDCLevel!=mLDCLevel) {
                    showLDCDialog();
                } else if(UVCCameraApplication.mUVCCameraProxy.getPortraitMode(mUsbDevice)!=mPortraitMode) {
                    showPortraitDialog();
                }
            } else if (curMenuState == 12) {
                curMenuState = 8;
            } else if (curMenuState == 18) {
                curMenuState = 14;
                processMenuState();
            } else if (curMenuState == 27) {
                curMenuState = 14;
                processMenuState();
            } else if (curMenuState == 28) {
                return true;
            } else if (curMenuState == 21) {
                curMenuState = 8;
                processMenuState();
            } else if (curMenuState == 24) {
                curMenuState = 14;
                processMenuState();
            } else if (curMenuState == 25) {
                addFace = false;
                curMenuState = 24;
                processMenuState();
            } else if (curMenuState == 26) {
                curMenuState = 24;
                processMenuState();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (curMenuState == 2) {
                if (doTriggerStillImage() == false) {
                    if(TextureViewMode){
                        Bitmap bitmap = mTextureView.getBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                        Util.saveCapture(bitmap, mHandler);
                    } else {
                        mHandler.sendEmptyMessage(15);
                    }
                }
                mSoundPool.play(mSoundId, 0.2f, 0.2f, 0, 0, 1);
                return true;
            } else if (curMenuState == 3) {
                long sdcardspace = Util.getAvailableSize(mStorageChoosedPath);
                if (sdcardspace > 600) {
                    curMenuState = 4;
                    isRecording = true;

                    mCameraMuxer = new CameraMuxer(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT, mHandler, AUDIO_MIC);

                    // enable the audio trigger after a delay
                    mHandler.sendEmptyMessageDelayed(16, 5000);
                    processMenuState();
                } else {
                    Toast.makeText(mContext, String.format(getString(R.string.no_available_space), Util.getAvailableSize(mStorageChoosedPath)), Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (curMenuState == 4) {
                curMenuState = 3;
                isRecording = false;
                if (null != mCameraMuxer)
                    mCameraMuxer.stop();
                processMenuState();
                return true;
            }
        }

        /*
         * if key code = LEFT or RIGHT, change menu value;
         * KeyEvent.KEYCODE_DPAD_UP = 19 // 上
         * KeyEvent.KEYCODE_DPAD_DOWN = 20 //  下
         * KeyEvent.KEYCODE_DPAD_LEFT = 21;	//左
         * KeyEvent.KEYCODE_DPAD_RIGHT = 22;// 右
         */
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (curMenuState == 16) {
                int invert_mirrorflip = lv_second_settings_list.getSelectedItemPosition();
                switch (invert_mirrorflip) {
                    case 0:
                        bCameraMirror = !bCameraMirror;
                        if(null!=mirrorFlipListAdapter)
                            mirrorFlipListAdapter.notifyPositionChange(lv_second_settings_list, invert_mirrorflip, bCameraMirror, bCameraFlip);
                        break;
                    case 1:
                        bCameraFlip = !bCameraFlip;
                        if(null!=mirrorFlipListAdapter)
                            mirrorFlipListAdapter.notifyPositionChange(lv_second_settings_list, invert_mirrorflip, bCameraMirror, bCameraFlip);
                        break;
                }
                setCameraMirrorFlip(bCameraMirror, bCameraFlip);
            } else if (curMenuState == 17) {
                int focusetype = lv_second_settings_list.getSelectedItemPosition();
                switch (focusetype) {
                    case 0:
                        compatible = !compatible;
                        switchCompatibleMode(compatible);
                        break;
                    case 1:
                        UseCameraFilter = !UseCameraFilter;
                        UVCCameraApplication.mUVCCameraProxy.setUseDeviceFilter(mUsbDevice, UseCameraFilter);
                        break;
                    case 2:
                        AUDIO_MIC = !AUDIO_MIC;
                        saveOthersParams(new boolean[]{compatible, canUpDown, AUDIO_MIC});
                        break;
                    case 3:
                        if (mLDCLevel == 0) {
                            mLDCLevel = 3;
                        } else {
                            mLDCLevel = mLDCLevel - 1;
                        }
                        break;
                    case 4:
                        canUpDown = !canUpDown;
                        saveOthersParams(new boolean[]{compatible, canUpDown, AUDIO_MIC});
                        break;
                    case 5:
                        mPortraitMode = !mPortraitMode;
                        break;
                }
                ((OthersMenuListAdapter) (lv_second_settings_list.getAdapter())).notifyPositionChange(lv_second_settings_list, focusetype, new int[]{compatible ? 1 : 0, UseCameraFilter ? 0 : 1, !AUDIO_MIC ? 1 : 0, mLDCLevel, canUpDown ? 1 : 0, mPortraitMode ? 1 : 0});
            } else if (curMenuState == 21) {
                int focusetype = lv_second_settings_list.getSelectedItemPosition();
                int aimode = 0;
                if (mAIFuction == 3) {
                    aimode = mFaceAIMode;
                } else if (mAIFuction == 4) {
                    aimode = mBodyAIMode;
                } else if (mAIFuction == 5) {
                    aimode = mHandAIMode;
                }
                switch (focusetype) {
                    case 0:
                        Log.d("UsbCamera","bVideoShowed:"+bVideoShowed);
                    	if(bVideoShowed == false){
                        	Toast.makeText(mContext, getResources().getString(R.string.no_video_cannot_open_ai),Toast.LENGTH_LONG).show();
                        	return true;
                    	} 
                        mAIFuction  = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
                        if (mAIFuction == 0) {
                            mAIFuction = 6;
                        } else {
                            mAIFuction = mAIFuction - 1;
                        }
                        if (mAIFuction == 3) {
                            aimode = mFaceAIMode;
                        } else if (mAIFuction == 4) {
                            aimode = mBodyAIMode;
                        } else if (mAIFuction == 5) {
                            aimode = mHandAIMode;
                        } else if (mAIFuction == 6) {
                            aimode = 0;
                        }
                        int curr_AIFunction = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
                        if (mAIFuction != curr_AIFunction) {
                            UVCCameraApplication.mUVCCameraProxy.setAIFuction(mUsbDevice, mAIFuction);
                            if (mAIFuction == 3) {
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 0);
                            } else if (mAIFuction == 4 || mAIFuction == 5) {
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 1);
                            }
                            mHandler.removeMessages(30);
                            mHandler.sendEmptyMessageDelayed(30, 1000);
                        }
                        break;
                    case 1:
                        mAISpeed = UVCCameraApplication.mUVCCameraProxy.getAIQuickMode(mUsbDevice);
                        if (mAISpeed == 0) {
                            mAISpeed = 1;
                        } else {
                            mAISpeed = 0;
                        }
                        UVCCameraApplication.mUVCCameraProxy.setAIQuickMode(mUsbDevice, mAISpeed);
                        break;
                    case 2:
                        if (mAIFuction == 3) {
                            if (aimode == 0) {
                                aimode = ai_face_type.length - 1;
                            } else {
                                aimode = aimode - 1;
                            }
                            mFaceAIMode = aimode;
                        } else if (mAIFuction == 4) {
                            if (aimode == 0) {
                                aimode = ai_body_type.length - 1;
                            } else {
                                aimode = aimode - 1;
                            }
                            mBodyAIMode = aimode;
                        } else if (mAIFuction == 5) {
                            aimode = 0;
                        } else if (mAIFuction == 6) {
                            aimode = 0;
                        }
                        saveAIParams(mFaceAIMode, mBodyAIMode, mHandAIMode);
                        break;
                }
                ((AIMenuListAdapter) (lv_second_settings_list.getAdapter())).notifyChange(new int[]{mAIFuction, mAISpeed, aimode});
            } else if (curMenuState == 10) {
                int curPos = lv_second_settings_list.getSelectedItemPosition();
                switch (curPos) {
                    case 0:
                        VideoParams.brightness--;
                        if (VideoParams.brightness < 0) {
                            VideoParams.brightness = 0;
                        }
                        setVideoIQValue(0x80000001, VideoParams.brightness);
                        break;
                    case 1:
                        VideoParams.contrast--;
                        if (VideoParams.contrast < 0) {
                            VideoParams.contrast = 0;
                        }
                        setVideoIQValue(0x80000002, VideoParams.contrast);
                        break;
                    case 2:
                        VideoParams.backlightCompensation--;
                        if (VideoParams.backlightCompensation < 0) {
                            VideoParams.backlightCompensation = 0;
                        }
                        setVideoIQValue(0x80000100, VideoParams.backlightCompensation);
                        break;
                }
                ((VideoSettingMenuListAdapter) (lv_second_settings_list.getAdapter())).notifyPositionChange(lv_second_settings_list, curPos, mVideoParams);
                saveVideoParams();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (curMenuState == 1 || curMenuState == 7) {
                int menuItemSelectedIndex = lv_main_menu.getSelectedItemPosition();
                switch (menuItemSelectedIndex) {
                    case 1:
                        if(Constants.CAN_WRITE_STORAGE) {
                            curMenuState = 2;
                        } else {
                            Toast.makeText(mContext, R.string.no_permission_write, Toast.LENGTH_LONG).show();
                            mHandler.sendEmptyMessageDelayed(18, 1500);
                        }
                        break;
                    case 2:
                        curMenuState = 3;
                        break;
                    case 3:
                        curMenuState = 9;
                        break;
                    case 4:
                        curMenuState = 7;
                        break;
                    case 5:
                        curMenuState = 5;
                        break;
                }
                processMenuState();
            } else if (curMenuState == 5 || curMenuState == 8) {
                int curPos = lv_camera_setting.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = 6;
                } else if (curPos == 2) {
                    curMenuState = 10;
                } else if (curPos == 3) {
                    curMenuState = 11;
                } else if (curPos == 4) {
                    if (CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381")) {
                        curMenuState = 21;
                    } else {
                        curMenuState = 12;
                    }
                } else if (curPos == 5) {
                    curMenuState = 20;
                }
                processMenuState();
            } else if (curMenuState == 11 || curMenuState == 14) {
                int curPos = lv_camera_control.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = 16;
                } else if (curPos == 2) {
                    curMenuState = 18;
                } else if (curPos == 3) {
                    curMenuState = 17;
                } else if (curPos == 4) {
                    curMenuState = 24;
                }
                processMenuState();
            } else if (curMenuState == 24) {
                int curPos = lv_face_menu.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = 25;
                } else if (curPos == 2) {
                    curMenuState = 26;
                }
                processMenuState();
            } else if (curMenuState == 12 || curMenuState == 15) {
                int curPos = lv_about_camera.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = 20;
                } else if (curPos == 2) {
                    return true;
                }
                processMenuState();
            } else if (curMenuState == 16) {
                int invert_mirrorflip = lv_second_settings_list.getSelectedItemPosition();
                switch (invert_mirrorflip) {
                    case 0:
                        bCameraMirror = !bCameraMirror;
                        if(null!=mirrorFlipListAdapter)
                            mirrorFlipListAdapter.notifyPositionChange(lv_second_settings_list, invert_mirrorflip, bCameraMirror, bCameraFlip);
                        break;
                    case 1:
                        bCameraFlip = !bCameraFlip;
                        if(null!=mirrorFlipListAdapter)
                            mirrorFlipListAdapter.notifyPositionChange(lv_second_settings_list, invert_mirrorflip, bCameraMirror, bCameraFlip);
                        break;
                }
                setCameraMirrorFlip(bCameraMirror, bCameraFlip);
            } else if (curMenuState == 17) {
                int focusetype = lv_second_settings_list.getSelectedItemPosition();
                switch (focusetype) {
                    case 0:
                        compatible = !compatible;
                        switchCompatibleMode(compatible);
                        break;
                    case 1:
                        UseCameraFilter = !UseCameraFilter;
                        UVCCameraApplication.mUVCCameraProxy.setUseDeviceFilter(mUsbDevice, UseCameraFilter);
                        break;
                    case 2:
                        AUDIO_MIC = !AUDIO_MIC;
                        saveOthersParams(new boolean[]{compatible, canUpDown, AUDIO_MIC});
                        break;
                    case 3:
                        if (mLDCLevel == 3) {
                            mLDCLevel = 0;
                        } else {
                            mLDCLevel = mLDCLevel + 1;
                        }
                        break;
                    case 4:
                        canUpDown = !canUpDown;
                        saveOthersParams(new boolean[]{compatible, canUpDown, AUDIO_MIC});
                        break;
                    case 5:
                        mPortraitMode = !mPortraitMode;
                        break;
                }

                ((OthersMenuListAdapter) (lv_second_settings_list.getAdapter())).notifyPositionChange(lv_second_settings_list, focusetype, new int[]{compatible ? 1 : 0, UseCameraFilter ? 0 : 1, !AUDIO_MIC ? 1 : 0, mLDCLevel, canUpDown ? 1 : 0, mPortraitMode ? 1 : 0});
            } else if (curMenuState == 21) {
                int focusetype = lv_second_settings_list.getSelectedItemPosition();
                int aimode = 0;
                if (mAIFuction == 3) {
                    aimode = mFaceAIMode;
                } else if (mAIFuction == 4) {
                    aimode = mBodyAIMode;
                } else if (mAIFuction == 5) {
                    aimode = mHandAIMode;
                } else if (mAIFuction == 6) {
                    aimode = 0;
                }
                switch (focusetype) {
                    case 0:
                        Log.d("UsbCamera", "bVideoShowed:" + bVideoShowed);
                        if (bVideoShowed == false) {
                            Toast.makeText(mContext, getResources().getString(R.string.no_video_cannot_open_ai), Toast.LENGTH_LONG).show();
                            return true;
                        }
                        mAIFuction  = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
                        if (mAIFuction == 6) {
                            mAIFuction = 0;
                        } else {
                            mAIFuction = mAIFuction + 1;
                        }
                        if (mAIFuction == 3) {
                            aimode = mFaceAIMode;
                        } else if (mAIFuction == 4) {
                            aimode = mBodyAIMode;
                        } else if (mAIFuction == 5) {
                            aimode = mHandAIMode;
                        } else if (mAIFuction == 6) {
                            aimode = 0;
                        }
                        int curr_AIFunction = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
                        if (mAIFuction != curr_AIFunction) {
                            UVCCameraApplication.mUVCCameraProxy.setAIFuction(mUsbDevice, mAIFuction);
                            if (mAIFuction == 3) {
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 0);
                            } else if (mAIFuction == 4 || mAIFuction == 5) {
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 1);
                            }
                            mHandler.removeMessages(30);
                            mHandler.sendEmptyMessageDelayed(30, 1000);
                        }
                        break;
                    case 1:
                        mAISpeed = UVCCameraApplication.mUVCCameraProxy.getAIQuickMode(mUsbDevice);
                        if (mAISpeed == 0) {
                            mAISpeed = 1;
                        } else {
                            mAISpeed = 0;
                        }
                        UVCCameraApplication.mUVCCameraProxy.setAIQuickMode(mUsbDevice, mAISpeed);
                        break;
                    case 2:
                        if (mAIFuction == 3) {
                            if (aimode == ai_face_type.length - 1) {
                                aimode = 0;
                            } else {
                                aimode = aimode + 1;
                            }
                            mFaceAIMode = aimode;
                        } else if (mAIFuction == 4) {
                            if (aimode == ai_body_type.length - 1) {
                                aimode = 0;
                            } else {
                                aimode = aimode + 1;
                            }
                            mBodyAIMode = aimode;
                        } else if (mAIFuction == 5) {
                            aimode = 0;
                        } else if (mAIFuction == 6) {
                            aimode = 0;
                        }
                        saveAIParams(mFaceAIMode, mBodyAIMode, mHandAIMode);
                        break;
                }
                ((AIMenuListAdapter) (lv_second_settings_list.getAdapter())).notifyChange(new int[]{mAIFuction, mAISpeed, aimode});
            } else if (curMenuState == 10) {
                int curPos = lv_second_settings_list.getSelectedItemPosition();
                switch (curPos) {
                    case 0:
                        VideoParams.brightness++;
                        if (VideoParams.brightness > 100) {
                            VideoParams.brightness = 100;
                        }
                        setVideoIQValue(0x80000001, VideoParams.brightness);
                        break;
                    case 1:
                        VideoParams.contrast++;
                        if (VideoParams.contrast > 100) {
                            VideoParams.contrast = 100;
                        }
                        setVideoIQValue(0x80000002, VideoParams.contrast);
                        break;
                    case 2:
                        VideoParams.backlightCompensation++;
                        if (VideoParams.backlightCompensation > 100) {
                            VideoParams.backlightCompensation = 100;
                        }
                        setVideoIQValue(0x80000100, VideoParams.backlightCompensation);
                        break;
                }
                ((VideoSettingMenuListAdapter) (lv_second_settings_list.getAdapter())).notifyPositionChange(lv_second_settings_list, curPos, mVideoParams);
                saveVideoParams();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (canUpDown && curMenuState == 0) {
                UVCCameraApplication.mUVCCameraProxy.setCameraUpDown(mUsbDevice, 1, up_down_value);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (canUpDown && curMenuState == 0) {
                UVCCameraApplication.mUVCCameraProxy.setCameraUpDown(mUsbDevice, 0, up_down_value);
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
