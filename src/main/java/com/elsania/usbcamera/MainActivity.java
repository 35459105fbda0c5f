package com.elsania.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.SoundPool;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsania.camerasdk.HardwareDecoder;
import com.elsania.camerasdk.callback.ConnectCallback;
import com.elsania.camerasdk.callback.IRndisCallback;
import com.elsania.camerasdk.utils.FpsCounter;
import com.elsania.usbcamera.menu.adapter.FaceManagerAdapter;
import com.elsania.usbcamera.menu.adapter.MirrorFlipListAdapter;
import com.elsania.usbcamera.menu.adapter.VideoSettingMenuListAdapter;
import com.elsania.usbcamera.menu.utils.StorageInfo;
import com.elsania.usbcamera.menu.utils.USBReceiver;
import com.elsania.usbcamera.menu.utils.VideoParams;
import com.elsania.usbcamera.utils.CpuMonitor;
import com.elsania.usbcamera.utils.DrawView;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.IStillImageCallback;
import com.serenegiant.usb.Size;
import java.util.List;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
	public static final int INIT_ALL = 0x00;
	public static final int GET_SUPPORT_SIZE = 0x01;
	public static final int SET_BUTTON_DISABLE = 0x02;
	public static final int START_PRIVIEW = 0x03;
	public static final int ON_START_PRIVIEW = 0x04;
	public static final int ON_CAMERA_OPENED = 0x05;
	public static final int INIT_SURFACE= 0x06;
	public static final int NOT_SUPPORT_SIZE = 0x07;
	public static final int RECORDING_STARTED= 0x08;
	public static final int RECORDING_STOPED = 0x09;
	public static final int RECORDING_TIMER = 0x0a;
	public static final int EXIT_APP = 0x0b;
	public static final int NOT_SUPPORT_RECORD_TYPE = 0x0c;
	public static final int SET_BITMAP_IMAGE = 0x0d;
	public static final int CAPTURE_SUCCESS = 0x0e;
	public static final int CAPTURE_FAILED = 0x0f;

	public static final int CHECK_AVAILABLE_SPACE = 0x10;
	public static final int NO_AVAILABLE_SPACE = 0x11;
	public static final int PERMISSION_PICTURE = 0x12;
	public static final int PERMISSION_VIDEO = 0x13;
	public static final int CODEC_INIT_ERROR = 0x14;
	public static final int CODEC_INIT_SUCCESS = 0x15;
	public static final int DECODE_FAILED = 0x16;
	public static final int DECODE_SUCCESS = 0x17;
	public static final int CHANGING_SIZE = 0x18;
	public static final int ON_CANCEL_CONNECT = 0x19;
	public static final int UPDATE_CPU_INFO = 0x1a;
	public static final int INIT_VIDEO_SETTINGS = 0x1b;
	public static final int ON_FRAME = 0x1c;
	public static final int REFRESH_STORAGE_LIST = 0x1d;
	public static final int SET_AI_FUCTION = 0x1e;
	public static final int START_AI_THREAD = 0x1f;
	public static final int SHOW_EXIT_TIPS = 0x20;
	public static final int SET_NO_USB = 0x21;
	public static final int CHECK_APP_VERSION_SUCCESS = 0x22;
	public static final int CHECK_CAMERA_VERSION_SUCCESS = 0x23;
	public static final int MD5_CHECK = 0x24;
	public static final int UNZIP_PROGRESS = 0x25;
	public static final int  ADD_FACE_TIPS = 0x26;
	public static final int OPEN_CAMERA_FAILED =0x27;
	public static final int SHOW_HINT_TOAST = 0x28;
	public static final int FROM_LANCHER_CLICK = 0x29;

    private static final String TAG = "WZX";

    private static final boolean DEBUG = true;

    protected static final int SETTINGS_HIDE_DELAY_MS = 2500;
    protected static final int RECORD_WARNING_SIZE= 2500;
    protected static final int RECORD_STOP_SIZE = 500;

    public static int MAX_MJPG_WIDTH = 1920;

    /* default preview and still image settings */
    private static int PREVIEW_WIDTH = 1920;
    private static int PREVIEW_HEIGHT = 1080;
    private static int PREVIEW_MODE = 2;

    private static int STILL_IMAGE_WIDTH = 1920;
    private static int STILL_IMAGE_HEIGHT = 1080;

    private Context mContext;
    Handler mHandler;
    private SoundPool mSoundPool;
    private int mSoundId;
    List<UsbDevice> mUsbDeviceList;
    private CameraMuxer mCameraMuxer;
    private UsbDevice mUsbDevice;
    List<Size> mPreviewSizeList;

    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private DrawView mDrawView;

    private HardwareDecoder mSurfaceViewDecoder;

    private HardwareDecoder mTextureViewDecoder;

    private SurfaceTexture mSurfaceTexture;

    private USBReceiver mUsbReceiver;

    private RelativeLayout mRelativeLayout;
    private TextView camera_state_tips;
    private ImageView camera_logo;

    private View decibelBarlayout;
    private TextView tv_cur_mode_tip;
    private TextView tv_exit_cur_mode_tip;
    private TextView check_update_tip;
    private TextView add_face_tips;
    private Button clear_all_face;
    private Button delete_face;


    private HomeWatcherReceiver mHomeKeyReceiver = null;

    private boolean onlyHighSize = false;
    private int LAST_PREVIEW_MODE = PREVIEW_MODE;

    boolean SUPPORT_H265;
    boolean SUPPORT_MJPG;
    boolean SUPPORT_H264;
    boolean SUPPORT_YUV;
    boolean SUPPORT_NV12;
    boolean isRecording;
    boolean isFromLancherClick;
    boolean doCapture;
    long baseTimer;
	private final int STA_NO_MENU;
    private final int STA_MAIN_MENU_CREATE;
    private final int STA_CAPTURE_MODE;
    private final int STA_RECORD_MODE;
    private final int STA_RECORDING_MODE;
    private final int STA_CAMERA_SETTING_MENU_CREATE;
    private final int STA_RESOLUTION_MENU;
    private final int STA_MAIN_MENU_BACKTO;
    private final int STA_CAMERA_SETTING_MENU_BACKTO;
    private final int STA_IMAGE_VIDEO_BROWSER;
    private final int STA_VIDEO_SETTING_MENU_CREATE;
    private final int STA_CAMERA_CONTROL_MENU_CREATE;
    private final int STA_ABOUT_CAMERA_MENU_CREATE;
    private final int STA_VIDEO_SETTING_MENU_BACKTO;
    private final int STA_CAMERA_CONTROL_MENU_BACKTO;
    private final int STA_ABOUT_CAMERA_MENU_BACKTO;
    private final int STA_MIRROR_SWITCH;
    private final int STA_OTHERS_MENU_SWITCH;
    private final int STA_STORAGE_CHOOSE;
    private final int STA_CAMERA_DFU_UPGRADE;
    private final int STA_ABOUT_CAMERA_CREATE;
    private final int STA_AI_MENU_SWITCH;
    private final int STA_CHECK_UPDATE;
    private final int STA_FACE_MENU;
    private final int STA_ADD_FACE;
    private final int STA_FACE_MANAGER;
    private final int STA_CAMERA_CHOOSE;
    private final int STA_CAMERA_CHOOSE_ON_START;
    private int curMenuState;
    private int mSettingMode;

    private ListView lv_main_menu;
    private ListView lv_resolution;
    private ListView lv_camera_setting;
    private ListView lv_second_settings_list;
    private ListView lv_camera_control;
    private ListView lv_about_camera;
    private ListView lv_face_menu;
    private ListView lv_face_manager;
    private View lv_face_manager_layout;
    private VideoParams mVideoParams;
    private FpsCounter mFpsCounter;
    private TextView cpu_monitor;

    private ImageView circle_progress;
    private Animation circleAnim;
    private SharedPreferences sharedPreferences;
    private boolean useTextureView;
    private boolean TextureViewMode;
    private boolean isExiting;
    private boolean CameraCaptureDecoderOK;
    private boolean CameraDecoderOK;

    private boolean bCameraMirror;
    private boolean bCameraFlip;
    private boolean compatible;
    private boolean UseCameraFilter;
    private boolean humanFormFollow;
    private boolean bVideoShowed;
    private boolean AUDIO_MIC;
    private int mLDCLevel;
    private boolean mPortraitMode;
    private int mAIFuction;
    private int mAISpeed;
    private int mFaceAIMode;
    private int mBodyAIMode;
    private int mHandAIMode;

    private boolean isPreviewRunning;
    private int mLastLDCLevel;
    private boolean cameraRebooting;
    private boolean canUpDown;
    private boolean START_DFU_MODE;
    private boolean DFU_MODE;
    private boolean DFU_FAILED;
    private int mDfuAltIndex;
    private int mBItRate;
    private boolean exitDialogShowing;
    private int CAMERA_MODEL_FOR_DFU;
    private int MODEL_9381_FOR_DFU;
	private int MODEL_333_FOR_DFU;
	private int MODEL_9211_FOR_DFU;
    private boolean useRNDIS;
    private boolean tryRNDIS;
    private boolean updateFileOK;
    private boolean updateUSB;
    private boolean onConnected;
    private boolean checkAppOk;
    private boolean checkFWOk;
    private int FPS_GET;
    private List<ProgressBar> decibelBarList;
    private int decibeBarIndex;

    String[] ai_face_type;
    String[] ai_body_type;
    String[] ai_hand_type;
    private MirrorFlipListAdapter mirrorFlipListAdapter;

    private String mStorageChoosedUUID;
    List<StorageInfo> mStorageList;
    private String mStorageChoosedPath;

    private FaceManagerAdapter mFaceManagerAdapter;
    private boolean isOpening;
    private long baseTime;
    private int frame_size;
    private final int START_DELAY;
    private final CpuMonitor cpuMonitor;
    private boolean showCPU;
    private boolean isShowHintToast;
    private String mConnectedUsbDeviceName;
    boolean firstTextureUpdated;
    private String CAMERA_MODEL_NAME;
	private String modeFromLancher;
    private final IFrameCallback mIFrameCallback;
    private IRndisCallback mIRndisCallback;
    private final IStillImageCallback mIStillImageCallback;
    ConnectCallback mConnectCallback;
    private boolean isFirst;
    VideoSettingMenuListAdapter.OnSeekBarListener onSeekBarListener;
    AdapterView.OnItemClickListener listViewItemClickListener;
    int qfactor;
    int up_down_value;
    String updatePath;
    boolean addFace;
    List<String> dfu_9381_files;
    List<String> dfu_333_files;
    List<String> dfu_9211_files;
	private List<String> mFaceManagerList;


}
