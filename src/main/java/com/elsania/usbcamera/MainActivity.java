/*
 * Runs a full-screen viewer for a USB camera reached through UVCCameraProxy. It finds and opens a
 * device, picks a preview size and stream format, and feeds encoded frames to HardwareDecoder
 * instances that draw into a TextureView or a SurfaceView. It also takes stills and records
 * through CameraMuxer. Device and frame callbacks post message codes to mHandler, which does the
 * UI work in sequence: ON_CAMERA_OPENED, then START_PRIVIEW, then ON_START_PRIVIEW, then ON_FRAME.
 * curMenuState and processMenuState drive a menu tree navigated by key and touch. Around that it
 * draws AI results on DrawView, enrolls faces, saves settings per camera in SharedPreferences, and
 * checks, downloads, unpacks and flashes firmware one DFU alt setting at a time.
 */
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
import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;
import com.elsania.camerasdk.utils.CoordInfo;
import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.usbcamera.menu.adapter.StorageChooseListAdapter;
import com.elsania.usbcamera.menu.utils.DeviceInfo;
import com.elsania.usbcamera.menu.utils.FileTool;
import com.elsania.usbcamera.menu.utils.MyStorageManager;
import com.elsania.usbcamera.update.AppUpdateInfo;
import com.elsania.usbcamera.update.CameraUpdateInfo;
import com.elsania.usbcamera.update.DownloadFileThread;
import com.elsania.usbcamera.update.FWInfo;
import com.elsania.usbcamera.utils.MD5Util;
import com.elsania.usbcamera.utils.MemInfo;
import com.elsania.usbcamera.utils.Util;
import com.serenegiant.usb.USBMonitor;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.animation.AnimationUtils;
import java.text.DecimalFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.view.MotionEvent;
import com.elsania.camerasdk.UVCCameraProxy;
import com.elsania.usbcamera.menu.adapter.MainMenuListAdapter;
import java.lang.reflect.Field;
import java.util.Arrays;
import android.content.DialogInterface;
import android.view.KeyEvent;
import com.elsania.usbcamera.filemanager.view.ButtonDialog;
import com.elsania.usbcamera.menu.adapter.AIMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.OthersMenuListAdapter;
import android.content.Intent;
import com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity;
import com.elsania.usbcamera.menu.adapter.CameraChooseListAdapter;
import com.elsania.usbcamera.menu.adapter.DeviceInfoMenuListAdapter;
import com.elsania.usbcamera.menu.adapter.SettingMenuListAdapter;
import com.elsania.usbcamera.update.CheckVersion;
import com.elsania.usbcamera.menu.adapter.ResolutionListAdapter;
import com.serenegiant.usb.IDFUStatusCallback;
import com.elsania.usbcamera.utils.ZipUtil;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.core.content.FileProvider;
import com.elsania.usbcamera.utils.MySystemProperties;

public final class MainActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
	/**
	 * Message codes handled by mHandler. They share one integer space with the other handler codes
	 * in this class, so MESSAGE_REOPEN_VIEW (3) lands in the START_PRIVIEW case and
	 * MESSAGE_BACK_KEY_EXIT (11) lands in the EXIT_APP case. Codes with no case, such as
	 * SET_BUTTON_DISABLE or CODEC_INIT_SUCCESS, fall to the default branch and have no effect.
	 */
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

	/**
	 * Second block of handler codes, from 0x10 upward. A new code must not reuse any value here,
	 * the values of MESSAGE_REOPEN_VIEW or MESSAGE_BACK_KEY_EXIT, or the Constants download codes
	 * the handler also switches on.
	 */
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
    /**
     * These hold the same numbers as the literals 2500 and 500 tested in the CHECK_AVAILABLE_SPACE
     * case, in whatever unit Util.getAvailableSize returns. The warning toast prints that unit as
     * M.
     */
    protected static final int RECORD_WARNING_SIZE= 2500;
    protected static final int RECORD_STOP_SIZE = 500;

    /**
     * Widest MJPEG decode width. On Lollipop and later, getMediaCodec overwrites it with the upper
     * supported width of the last codec that lists video/mjpeg.
     */
    public static int MAX_MJPG_WIDTH = 1920;

    /* default preview and still image settings */
    private static int PREVIEW_WIDTH = 1920;
    /**
     * PREVIEW_WIDTH, PREVIEW_HEIGHT and PREVIEW_MODE are static, so they outlive an activity
     * instance within the process. readPreviewParams, getAllPreviewSizes and the resolution menu
     * overwrite them.
     */
    private static int PREVIEW_HEIGHT = 1080;
    /**
     * Stream format code, compared with Size.frame_type. As the CPU overlay labels them, 0 is
     * YUYV, 1 MJPEG, 2 H264, 3 H265 and 4 NV12. Modes 0, 1 and 4 never reach the hardware decoders
     * in the frame callback.
     */
    private static int PREVIEW_MODE = 2;

    /**
     * Still-image size passed to setStillImageSize before every preview start. Nothing in this
     * class changes it.
     */
    private static int STILL_IMAGE_WIDTH = 1920;
    private static int STILL_IMAGE_HEIGHT = 1080;

    private Context mContext;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it binds to the
     * Looper of the thread constructing the activity and runs every case there.
     */
    Handler mHandler;
    private SoundPool mSoundPool;
    private int mSoundId;
    /**
     * Devices last returned by getDeviceList, refreshed in initCamera and showCameraChooseMenu.
     * The camera chooser indexes it by row position, so it must keep the order the chooser was
     * built from.
     */
    List<UsbDevice> mUsbDeviceList;
    private CameraMuxer mCameraMuxer;
    private UsbDevice mUsbDevice;
    /**
     * Preview sizes left after getAllPreviewSizes drops formats and widths this host cannot
     * decode. Its positions match the rows of the resolution menu.
     */
    List<Size> mPreviewSizeList;

    private SurfaceView mSurfaceView;
    private TextureView mTextureView;
    private DrawView mDrawView;

    /**
     * Decoder bound to the SurfaceView's surface. It is used when TextureViewMode is off, and in
     * TextureViewMode only when mTextureView is null.
     */
    private HardwareDecoder mSurfaceViewDecoder;

    /**
     * Decoder bound to a Surface wrapped around mSurfaceTexture. It is created on the first
     * texture availability, or on the first preview start in TextureViewMode.
     */
    private HardwareDecoder mTextureViewDecoder;

    /**
     * The first SurfaceTexture the TextureView hands out. Later availability callbacks re-attach
     * this one, so the Surface inside mTextureViewDecoder keeps drawing into a live texture.
     */
    private SurfaceTexture mSurfaceTexture;

    /**
     * Receiver for USB attach and detach broadcasts. Because registerReceiver sets it, a non-null
     * value also tells the INIT_ALL case that initAll has already run.
     */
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


    /**
     * A new instance is registered in every onResume and unregistered in onStop.
     */
    private HomeWatcherReceiver mHomeKeyReceiver = null;

    /**
     * When true together with UseCameraFilter, sizes narrower than 720 are dropped from the
     * resolution list. It starts false and no code here sets it.
     */
    private boolean onlyHighSize = false;
    /**
     * The preview mode the user chose or getAllPreviewSizes settled on. Starting a recording may
     * switch PREVIEW_MODE to H264 for the recording only. On return to the no-menu state,
     * processMenuState sees the two differ, restores this value and restarts the preview.
     */
    private int LAST_PREVIEW_MODE = PREVIEW_MODE;

    /**
     * Decode capability flags. H264, H265 and MJPEG come from the platform codec scan and the
     * platform lists; YUV and NV12 are enabled only while the device filter is off.
     * getAllPreviewSizes keeps a size only when the flag for its frame_type is set.
     */
    boolean SUPPORT_H265 = false;
    boolean SUPPORT_MJPG = false;
    boolean SUPPORT_H264 = false;
    boolean SUPPORT_YUV = false;
    boolean SUPPORT_NV12 = false;
    boolean isRecording = false;
    boolean isFromLancherClick = false;
    /**
     * One-shot capture request set by doTriggerStillImage for wide MJPEG previews. The next raw
     * frame in the frame callback is copied and saved; the flag is cleared there or by
     * SET_BITMAP_IMAGE.
     */
    boolean doCapture = false;
    /**
     * elapsedRealtime at the first recording-timer tick. Zero means the timer has not started;
     * RECORDING_STOPED sets it back to zero.
     */
    long baseTimer = 0;
	/**
	 * Menu and mode states stored in curMenuState. processMenuState switches on the MENU_STATE_
	 * constants, which hold the same numbers, so each STA_ value opens the MENU_STATE_ case of
	 * equal value. STA_VIDEO_SETTING_MENU_BACKTO (13) has no matching case there and changes
	 * nothing on screen. The value 22 is not used.
	 */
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
    /**
     * Current menu state. The AI polling thread and the RNDIS callbacks also read it to decide
     * whether overlays are drawn or cleared.
     */
    private int curMenuState = STA_NO_MENU;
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
    /**
     * Starts true and is never reassigned in this class, so onCreate takes the TextureView branch
     * and registers the texture listener.
     */
    private boolean useTextureView = true;
    /**
     * True when decoded video goes to the TextureView. readCompatibleParams and
     * switchCompatibleMode keep it equal to !compatible.
     */
    private boolean TextureViewMode = false;
    /**
     * Set once teardown starts, in onBackPressed or onDestroy. It ends the AI polling loop, makes
     * the frame callback return before counting or decoding, and stops surfaceCreated from handing
     * a surface to the proxy. It also lets onDestroy skip a second teardown.
     */
    private boolean isExiting = false;
    /**
     * Whether the TextureView decoder (Capture) or the SurfaceView decoder accepted the current
     * format. START_PRIVIEW clears both, and frames are dropped until ON_START_PRIVIEW configures
     * the matching decoder.
     */
    private boolean CameraCaptureDecoderOK = false;
    private boolean CameraDecoderOK = false;

    private boolean bCameraMirror = false;
    private boolean bCameraFlip = false;
    /**
     * Compatible mode draws through the SurfaceView and is stored as othersettings_0. Platforms on
     * the use_surfaceview list start in it, but the saved value read afterwards wins.
     */
    private boolean compatible = true;
    /**
     * When on, the proxy's device filter is enabled and getAllPreviewSizes applies the platform
     * limits: the MJPEG list, the 2K H264 list, a minimum width of 640, and no YUV or NV12. When
     * off, every raw format and width is allowed.
     */
    private boolean UseCameraFilter = false;
    private boolean humanFormFollow = false;
    /**
     * Set when ON_START_PRIVIEW runs and cleared by a codec init error or an empty device list.
     * The AI function selector refuses to change the function while it is false.
     */
    private boolean bVideoShowed = false;
    /**
     * Whether recording takes audio from the microphone; passed to CameraMuxer and stored as
     * othersettings_2. The others menu shows it inverted, with 1 meaning off.
     */
    private boolean AUDIO_MIC = true;
    /**
     * LDC level chosen in the others menu, cycling 0 to 3. It reaches the camera only through the
     * confirmation dialog, which appears when leaving that menu if it differs from mLastLDCLevel.
     */
    private int mLDCLevel = 0;
    private boolean mPortraitMode = false;
    /**
     * AI function read from or set on the camera, cycling 0 to 6. The polling thread queries faces
     * for 3, bodies for 4, hand actions for 5 and face IDs for 6. DrawView is shown only for 3 to
     * 6.
     */
    private int mAIFuction = 0;
    /**
     * AI speed mirrored from getAIQuickMode. The polling thread waits 200 ms between polls for 0
     * and 50 ms for 1.
     */
    private int mAISpeed = 0;
    /**
     * Sub-mode indexes into ai_face_type, ai_body_type and ai_hand_type, saved with saveAIParams.
     * Only face mode 0 is polled; body mode 0 draws rectangles and body mode 1 draws key points.
     */
    private int mFaceAIMode = 0;
    private int mBodyAIMode = 0;
    private int mHandAIMode = 0;

    /**
     * True once frames are flowing. It gates first-frame handling, the AI overlays and the detach
     * logic. Stops, size changes, AI restarts, decode errors and disconnects clear it.
     */
    private boolean isPreviewRunning = false;
    private int mLastLDCLevel = 0;
    /**
     * Set when a confirmed camera-side change (LDC, portrait, end of DFU) is expected to drop the
     * camera off the bus for a while. While it is set and no device is listed, initCamera shows
     * the rebooting tip instead of "not found", and storage refreshes are skipped.
     */
    private boolean cameraRebooting = false;
    /**
     * Lets the up and down keys call setCameraUpDown in the no-menu state; stored as
     * othersettings_1.
     */
    private boolean canUpDown = false;
    /**
     * START_DFU_MODE is set when the user accepts a firmware update and cleared by the next
     * onConnected; while it is set, initCamera looks for a device whose product string contains
     * "USB download gadget". DFU_MODE is set once connectCamera finds update files for such a
     * device. It makes onConnected flash instead of opening the camera, and makes dispatchKeyEvent
     * swallow every key.
     */
    private boolean START_DFU_MODE = false;
    private boolean DFU_MODE = false;
    /**
     * Set by a -1 status or a failed copy or unzip. It stops later reboot and completion steps
     * from showing success text.
     */
    private boolean DFU_FAILED = false;
    /**
     * Alt setting being flashed. sendDFUCMD stores it, and the status callback uses it to scale
     * progress and to pick the next alt.
     */
    private int mDfuAltIndex = 0;
    /**
     * Bit rate read at the first encoded frame and shown by the CPU overlay. Zero for raw modes
     * keeps it off the overlay.
     */
    private int mBItRate = 0;
    /**
     * True while the exit confirmation is up; AI results clear the overlay instead of drawing
     * then.
     */
    private boolean exitDialogShowing = false;
    /**
     * Which file layout sendDFUCMD and the progress mapping use. connectCamera sets it from the
     * download-mode device's interface count: 7 interfaces select the 9381 layout, 6 the 333
     * layout and 3 the 9211 layout. The initial 0 matches none.
     */
    private int CAMERA_MODEL_FOR_DFU = 0;
    private int MODEL_9381_FOR_DFU = 1;
	private int MODEL_333_FOR_DFU = 2;
	private int MODEL_9211_FOR_DFU = 3;
    /**
     * Set by the first RNDIS callback. From then on the polling thread stops querying, and results
     * arrive only through mIRndisCallback.
     */
    private boolean useRNDIS = false;
    /**
     * Lets the polling thread call setRndisType once, for whichever AI function it polls first.
     */
    private boolean tryRNDIS = true;
    /**
     * Flashing needs updateFileOK and onConnected both true. connectCamera or the MD5 check sets
     * the file side, and onConnected in DFU mode sets the USB side; whichever comes second calls
     * sendDFUCMD(0).
     */
    private boolean updateFileOK = false;
    /**
     * When true, sendDFUCMD reads images from the model folder on removable storage instead of the
     * unpacked copy in the external cache.
     */
    private boolean updateUSB = false;
    private boolean onConnected = false;
    /**
     * checkAppOk becomes true once the app check finds no newer version or its dialog is
     * dismissed. Only then does the firmware check run, once, guarded by checkFWOk.
     */
    private boolean checkAppOk = false;
    private boolean checkFWOk = false;
    /**
     * Whole-number frame rate from mFpsCounter, shown next to Util.FPS in the CPU overlay.
     */
    private int FPS_GET;
    /**
     * The 15 decibel bars that showRecordingTimer fills. decibeBarIndex is the next bar to update
     * and wraps to 0 after the last.
     */
    private List<ProgressBar> decibelBarList = new ArrayList<ProgressBar>();
    private int decibeBarIndex = 0;

    /**
     * Labels of the AI sub-modes. Their lengths bound the mode cycling in the AI menu, so a
     * resource array with no entries would break that arithmetic.
     */
    String[] ai_face_type;
    String[] ai_body_type;
    String[] ai_hand_type;
    /**
     * Adapter of the mirror/flip menu. It is created only when that menu first opens, so the key
     * handlers check it for null.
     */
    private MirrorFlipListAdapter mirrorFlipListAdapter;

    /**
     * UUID of the storage chosen for captures, with mStorageChoosedPath as its root path. A
     * missing or unknown UUID falls back to Constants.INTERNAL_SDCARD_UUID. The UUID is saved per
     * camera under the prefix from getParamPrefixName.
     */
    private String mStorageChoosedUUID = Constants.INTERNAL_SDCARD_UUID;
    List<StorageInfo> mStorageList = new ArrayList<>();
    private String mStorageChoosedPath = "";

    private FaceManagerAdapter mFaceManagerAdapter;
    /**
     * Guards onAttach against re-entry while it clears and reconnects a device; onConnected also
     * clears it.
     */
    private boolean isOpening;
    /**
     * Time of the previous raw frame, used to compute Util.DelayMs, the gap in milliseconds
     * between raw frames.
     */
    private long baseTime = 0;
    /**
     * Byte size of the latest raw frame, shown by the overlay; zero in encoded modes.
     */
    private int frame_size;
    private final int START_DELAY;
    private final CpuMonitor cpuMonitor = new CpuMonitor();
    private boolean showCPU = false;
    private boolean isShowHintToast = false;
    /**
     * Device name of the connected camera, or empty when none is connected. connectCamera skips a
     * device with this name, onAttach ignores new devices while it is set, and DFU completion
     * empties it so the re-enumerated camera can connect.
     */
    private String mConnectedUsbDeviceName;
    /**
     * When true, the next onSurfaceTextureUpdated is ignored. The TextureView is therefore
     * revealed only from the second update after a restart, a size change or a return from the
     * browser.
     */
    boolean firstTextureUpdated = false;
    /**
     * Model string read from the camera when it opens. "9381" enables the AI, others and face
     * entries. It also names the update folder and zip, and forms part of the settings key prefix.
     */
    private String CAMERA_MODEL_NAME = null;
	/**
	 * Launcher mode extra: "1" capture, "2" record, "3" browser. FROM_LANCHER_CLICK consumes it
	 * once the preview starts and then sets it to null.
	 */
	private String modeFromLancher;
    private final IFrameCallback mIFrameCallback;
    private IRndisCallback mIRndisCallback;
    private final IStillImageCallback mIStillImageCallback;
    ConnectCallback mConnectCallback;
    private boolean isFirst;
    VideoSettingMenuListAdapter.OnSeekBarListener onSeekBarListener;
    AdapterView.OnItemClickListener listViewItemClickListener;
    /**
     * JPEG quality factor for MJPEG previews. It is set to 80 at the first frame, and left/right
     * step it between 1 and 100 while the CPU overlay is shown.
     */
    int qfactor;
    /**
     * Step passed to setCameraUpDown for each up or down key press.
     */
    int up_down_value;
    /**
     * Root of the first removable storage found, or the external storage directory by default.
     * connectCamera and startUpdate extend it to a model folder or zip path.
     */
    String updatePath;
    /**
     * True while a face enrollment runs. saveFace loops while it is set, the polling thread draws
     * the add-face guide instead of results, and leaving the add-face state by key clears it.
     */
    boolean addFace;
    /**
     * Archive entry names, both bare and model-prefixed. updateCopyThread hands the list for the
     * matching model to ZipUtil when unpacking an update zip.
     */
    List<String> dfu_9381_files;
    List<String> dfu_333_files;
    List<String> dfu_9211_files;
	private List<String> mFaceManagerList;
    /**
     * PREVIEW_MODE values used by the H265-to-H264 recording fallback in processMenuState.
     */
    private static final int PREVIEW_H264_MODE = 2;
    private static final int PREVIEW_H265_MODE = 3;
    /**
     * Case labels for processMenuState. Each equals the STA_ constant with the same meaning: for
     * example, STA_ABOUT_CAMERA_CREATE (20) opens MENU_STATE_DEVICE_INFO_MENU (0x14), and
     * STA_CAMERA_CHOOSE_ON_START (28) opens MENU_STATE_CAMERA_SWITCH_MENU (0x1C).
     */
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
    /**
     * Posted after stopping the preview; its value 3 makes the handler run the START_PRIVIEW case,
     * restarting the preview. MESSAGE_BACK_KEY_EXIT is 11 and so runs EXIT_APP.
     */
    private static final int MESSAGE_REOPEN_VIEW = 3;
    private static final int MESSAGE_BACK_KEY_EXIT = 11;
    private static final int MENU_STATE_STORAGE_CHOOSE_MENU = 0x12;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_INSTALL_APP = 2;


    /**
     * Builds every callback and the handler before onCreate runs. Several callbacks read view
     * fields that onCreate and initMenuTree fill later, so device work starts only from INIT_ALL:
     * that is where initCamera registers mConnectCallback with the proxy.
     */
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

        // Receives each preview frame from the proxy. The first block detects the first frame and
        // the middle updates the FPS counter. Raw modes (0, 1, 4) then only capture and measure.
        // Encoded modes copy the frame to the muxer while recording and queue it to whichever
        // decoder is configured.
        mIFrameCallback = new IFrameCallback() {
            @Override
            public void onFrame(ByteBuffer frame) {
                Log.i("CAMDBG", "onFrame = "+frame.capacity()+",CameraCaptureDecoderOK = "+CameraCaptureDecoderOK+",CameraDecoderOK = "+CameraDecoderOK+",isPreviewRunning = "+isPreviewRunning);

                // First-frame test. In encoded modes the tip still reads on_start_preview; in raw
                // modes the tip is still visible. The branch can fire again only until ON_FRAME
                // changes that text or hides the tip.
                if((camera_state_tips.getText().equals(getString(R.string.on_start_preview))&&!isPreviewRunning)||
                        ((PREVIEW_MODE == 1 || PREVIEW_MODE == 0 || PREVIEW_MODE == 4) && camera_state_tips.getVisibility() == View.VISIBLE)) {
                    isPreviewRunning = true;
                    // AI setup waits 3 s after the first frame. ON_FRAME runs at once to re-apply
                    // the saved image settings.
                    mHandler.sendEmptyMessageDelayed(START_AI_THREAD, 3000);
                    mHandler.sendEmptyMessage(ON_FRAME);
                    if (PREVIEW_MODE == 1 || PREVIEW_MODE == 0 || PREVIEW_MODE == 4) {
                        // Raw modes carry no bit rate, so mBItRate is zeroed to keep it off the
                        // overlay.
                        mBItRate = 0;
                        Log.e("CAMDBG", "getCameraJpegQFactor = " + UVCCameraApplication.mUVCCameraProxy.getCameraJpegQFactor(mUsbDevice));
                    } else if (PREVIEW_MODE == 3 || PREVIEW_MODE == 2) {
                        mBItRate = UVCCameraApplication.mUVCCameraProxy.getCameraBitRate(mUsbDevice);
                        Log.e("CAMDBG", "getCameraBitRate = " + UVCCameraApplication.mUVCCameraProxy.getCameraBitRate(mUsbDevice) + ",getCameraGOP = " + UVCCameraApplication.mUVCCameraProxy.getCameraGOP(mUsbDevice) + ",getFrameRate = " + UVCCameraApplication.mUVCCameraProxy.getFrameRate(mUsbDevice));
                    }
                }

                // Once teardown has started, no frame reaches the counters, the capture path or
                // the decoders.
                if(isExiting)
                    return;
                mFpsCounter.count();
                mFpsCounter.update();
                FPS_GET = Util.floatToInt(mFpsCounter.getFps());

                // Raw formats do not go through HardwareDecoder here; the branch only serves a
                // pending capture and updates frame size, delay and FPS, then returns.
                if (PREVIEW_MODE == 0 || PREVIEW_MODE == 1 || PREVIEW_MODE == 4) {
                    // A pending capture copies this frame into a heap buffer, and clear() rewinds
                    // it so the saver reads from position 0. Util.saveCapture reports the result
                    // back through mHandler.
                    if(doCapture){
                        doCapture = false;
                        ByteBuffer bf = ByteBuffer.allocate(frame.capacity());
                        bf.put(frame);
                        bf.clear();
                        Util.saveCapture(bf, mHandler);
                    }
                    frame_size = frame.capacity();
                    // The first raw frame only records its time; later frames set DelayMs to the
                    // gap. For example, frames at 1000 ms and 1033 ms give 33.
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
                    // While recording, each encoded frame is copied into a new buffer for
                    // CameraMuxer before decoding.
                    if(isRecording){
                        Log.e("CAMDBG","mIsRecording"+ frame.capacity());
                        ByteBuffer bf = ByteBuffer.allocate(frame.capacity());
                        bf.put(frame);
                        mCameraMuxer.queueVideoFrame(bf);
                    }

                    // In TextureViewMode the texture decoder gets frames only after setMediaCodec
                    // has succeeded, and a null mTextureView sends copies to the SurfaceView
                    // decoder instead.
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

        // Results the camera pushes instead of being polled. Both methods set useRNDIS so the
        // polling thread stops querying. Results are drawn only while the preview runs with no
        // menu and no exit dialog; otherwise the overlay is cleared.
        mIRndisCallback = new IRndisCallback() {
            @Override
            public void onFaceInfo(String faceinfo) {
                useRNDIS = true;
                Log.e("CAMDBG", "onFaceInfo = "+faceinfo);
                List<FaceInfo> result = new ArrayList<>();
                if (!TextUtils.isEmpty(faceinfo)) {
                    try {
                        // Expected JSON is
                        // {"FaceRect":{"size":n,"info":[{"rect":"l,t,r,b","age":..,"distance":..,"gender":..}]}}.
                        // A rect string "10,20,110,140" becomes Rect(10,20,110,140), and age keeps
                        // only its low 8 bits. A JSONException is logged, and the faces parsed
                        // before it are still drawn.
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
                if(isPreviewRunning && curMenuState == STA_NO_MENU && !exitDialogShowing)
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
                        // Expected JSON is
                        // {"BodyInfo":{"size":n,"Rect":["l,t,r,b",...],"Coords":[["x,y",...],...]}}.
                        // Rects go into one list; each body's points go into body_coords under
                        // that body's array index. For example, a first entry ["5,6","7,8"]
                        // becomes key 0 with two CoordInfo.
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
                if(isPreviewRunning && curMenuState == STA_NO_MENU && !exitDialogShowing) {
                    // Body mode 0 draws the boxes; mode 1 draws the key points under
                    // DrawView.AI_BODY_POINT.
                    if (mBodyAIMode == 0) {
                        mDrawView.setRect(body_rect);
                    } else if (mBodyAIMode == 1) {
                        mDrawView.setCoord(DrawView.AI_BODY_POINT, body_coords);
                    }
                } else
                    mDrawView.clearAll();
            }
        };

        // Still images from the camera's still trigger. The frame is copied out of the callback
        // buffer, rewound and saved the same way as the MJPEG capture path.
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

        // Device life-cycle events from the proxy, in order: attach, then permission granted, then
        // connected, then opened, then preview started; the reverse runs through stop, disconnect
        // and detach. The callbacks that change the UI post messages to mHandler, and the others
        // update shared fields directly.
        mConnectCallback = new ConnectCallback() {
            @Override
            public void onCameraOpened(UsbDevice device, boolean successed) {
                Log.e("CAMDBG", "onCameraOpened successed = "+successed);

                // A failed open releases the device in the proxy and rescans. Because mUsbDevice
                // is still set, initCamera only refreshes the list and returns.
                if (successed) {
                    mHandler.sendEmptyMessage(ON_CAMERA_OPENED);
                } else {
                    mHandler.sendEmptyMessage(OPEN_CAMERA_FAILED);
                    UVCCameraApplication.mUVCCameraProxy.clearCamera(device);
                    initCamera();
                }
            }

            @Override
            public void onAttach(UsbDevice device) {
                Log.e("CAMDBG", "onAttach mConnectedUsbDeviceName = " + mConnectedUsbDeviceName + ",device.getDeviceName() = " + device.getDeviceName());
                // Ignored while a previous attach is being handled or a camera is connected.
                // Otherwise mUsbDevice is cleared so initCamera chooses afresh, and connectCamera
                // asks for permission on the chosen device.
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
                // Tears down only when the detached device is the connected one, or when nothing
                // is previewing. A second camera unplugged during a preview leaves the current one
                // running.
                if (!isPreviewRunning || mConnectedUsbDeviceName.equals(device.getDeviceName())) {
                    mHandler.sendEmptyMessage(SET_BUTTON_DISABLE);
                    mHandler.sendEmptyMessage(INIT_SURFACE);
                    UVCCameraApplication.mUVCCameraProxy.clearCamera(device);
                    mUsbDevice = null;
                    mConnectedUsbDeviceName = "";
                }
                // A detach while DFU_MODE is set only clears the flag; any other detach rescans
                // the remaining devices.
                if (DFU_MODE) {
                    DFU_MODE = false;
                } else {
                    initCamera();
                }
            }

            @Override
            public void onConnected(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                Log.e("CAMDBG", "onConnected");
                // Connection completes a DFU request, so START_DFU_MODE is cleared. In DFU mode
                // the control block is stored and flashing starts at alt 0 if the update file is
                // already verified. Otherwise the camera is opened, with the result arriving in
                // onCameraOpened, and the external cache holding unpacked update files is emptied
                // in the background.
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
                // Clearing isPreviewRunning and the connected name lets a later attach or
                // connectCamera treat the device as new.
                isPreviewRunning = false;
                UVCCameraApplication.mUVCCameraProxy.closeDevice(ctrlBlock);
                mConnectedUsbDeviceName = "";
            }

            @Override
            public void onGranted(UsbDevice device, boolean granted) {
                Log.e("CAMDBG", "onGranted");
                if (granted) {
                    // Permission leads to connectDevice, whose completion arrives as onConnected.
                    UVCCameraApplication.mUVCCameraProxy.connectDevice(device);
                }
            }

            @Override
            public void onCancel(UsbDevice device) {
                Log.e("CAMDBG", "onCancel");
                // A refused permission or cancelled connection also drops any pending DFU state.
                mHandler.sendEmptyMessage(ON_CANCEL_CONNECT);
                DFU_MODE = false;
            }

            @Override
            public void onStartPreview(UsbDevice device) {
                Log.e("CAMDBG", "onStartPreview");

                // The preview start reaches the UI 100 ms later. A pending launcher mode opens its
                // screen after 200 ms for the browser and 900 ms otherwise. Without one, the hint
                // toast follows after 900 ms: isShowHintToast was set just above, so that branch
                // is taken whenever no launcher mode is pending.
                isShowHintToast = true;
                mHandler.sendEmptyMessageDelayed(ON_START_PRIVIEW, 100);
                if (modeFromLancher != null) {
                    String mode = getIntent().getStringExtra("mode");
                    if (mode.equals("3")) {
                        mHandler.sendEmptyMessageDelayed(FROM_LANCHER_CLICK, 200);
                    } else {
                        mHandler.sendEmptyMessageDelayed(FROM_LANCHER_CLICK, 900);
                    }
                } else if (isShowHintToast) {
                    mHandler.sendEmptyMessageDelayed(SHOW_HINT_TOAST, 900);
                }
            }

            @Override
            public void onStopPreview(UsbDevice device) {
                Log.e("CAMDBG", "onStopPreview");
                // Both decoders are stopped because either may have been fed, depending on
                // TextureViewMode.
                if (mTextureViewDecoder != null)
                    mTextureViewDecoder.stop();
                if (mSurfaceViewDecoder != null)
                    mSurfaceViewDecoder.stop();
                isPreviewRunning = false;
                mHandler.sendEmptyMessage(INIT_SURFACE);
            }

            @Override
            public void onStartRecoding() {
                // The muxer reports its own start and stop here, and the frame callback copies
                // frames only while this flag is true.
                isRecording = true;
            }

            @Override
            public void onStopRecoding() {
                isRecording = false;
            }
        };

        isFirst = true;
        mSettingMode = -1;

        // All UI and camera sequencing runs here. A size change or an AI function change stops the
        // preview and posts START_PRIVIEW again, and each restart reaches ON_START_PRIVIEW through
        // onStartPreview.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case INIT_ALL: // initialize everything, once: asking for a permission again posts this again
                        // Permission answers post INIT_ALL again, so this guard keeps initAll to a
                        // single run.
                        if (mUsbReceiver == null) initAll();
                        break;
                    case GET_SUPPORT_SIZE: // refresh the preview sizes
                        getAllPreviewSizes();
                        break;
                    case START_PRIVIEW: // configure the encoder and start the preview
                        // Dropping queued copies first collapses several quick restart requests
                        // into one start.
                        mHandler.removeMessages(START_PRIVIEW);

                        // Bit rate is 2*1024*1024 for widths up to 640. Wider sizes get
                        // PREVIEW_WIDTH/640 in integer division times 1024*1024, doubled for H264
                        // unless the host product name contains CV920. For example, 1920-wide H264
                        // gives 3*1048576*2 = 6291456, and 1280-wide H265 gives 2097152. Raw modes
                        // wider than 640 get no bit-rate call.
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

                        // Both decoder flags are cleared before starting, so no frame is queued to
                        // a decoder still configured for the previous format; ON_START_PRIVIEW
                        // sets them again.
                        CameraCaptureDecoderOK = false;
                        CameraDecoderOK = false;
                        UVCCameraApplication.mUVCCameraProxy.setFrameCallback(mUsbDevice, mIFrameCallback);
                        UVCCameraApplication.mUVCCameraProxy.setStillImageSize(mUsbDevice,STILL_IMAGE_WIDTH,STILL_IMAGE_HEIGHT);
                        UVCCameraApplication.mUVCCameraProxy.setStillImageCallback(mUsbDevice,mIStillImageCallback);
                        UVCCameraApplication.mUVCCameraProxy.startPreview(mUsbDevice);
                        break;

                    case ON_START_PRIVIEW: // preview started, set up the decoder
                        // Clears the overlay figures, shows the starting tip, lays out the video
                        // area, and configures the decoder for the current surface mode. A failed
                        // setMediaCodec posts CODEC_INIT_ERROR.
                        Util.FPS = 0;
                        Util.DelayMs = 0;

                        bVideoShowed = true;
                        cameraTipSetText(R.string.on_start_preview);
                        cameraTipSetVisibility(View.VISIBLE);
                        // A zero delay still queues the message behind this case, so the browser
                        // check runs after the decoder is set up.
                        mHandler.sendEmptyMessageDelayed(INIT_VIDEO_SETTINGS, 0);
                        // Layout must run before the decoder starts drawing, so the first frames
                        // already land in the scaled area.
                        updatePreviewScale(false);

                        if (TextureViewMode) {
                            // Created only once per activity; later starts reconfigure the same
                            // decoder with the new format and size.
                            if (mTextureViewDecoder == null) {
                                mTextureViewDecoder = new HardwareDecoder(new Surface(mSurfaceTexture), mHandler);
                            }

                            if(TextureViewMode) {
                                CameraCaptureDecoderOK = mTextureViewDecoder.setMediaCodec(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                                if(!CameraCaptureDecoderOK){
                                    mHandler.sendEmptyMessage(CODEC_INIT_ERROR);
                                }else{
                                    mHandler.sendEmptyMessage(CODEC_INIT_SUCCESS);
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
                                    mHandler.sendEmptyMessage(CODEC_INIT_ERROR);
                                }else{
                                    mHandler.sendEmptyMessage(CODEC_INIT_SUCCESS);
                                }
                            }
                        }

                        // The firmware check runs once per activity, with a camera present and
                        // after the app check has finished.
                        if (mUsbDevice != null && checkAppOk && !checkFWOk){
                            checkFWOk = true;
                            checkUpdate(1);
                        }
                        break;

                    case ON_CAMERA_OPENED: // camera opened
                        // The model name is read first because readPreviewParams builds its
                        // settings keys from it through getParamPrefixName.
                        CAMERA_MODEL_NAME = getCameraModelName();
                        readPreviewParams();

                        humanFormFollow = false;
                        cameraTipSetText(R.string.connected_device);
                        cameraTipSetVisibility(View.VISIBLE);

                        // Sizes are fetched after the saved parameters, so a saved format the
                        // camera lacks is replaced here before setPreviewSize.
                        getAllPreviewSizes();
                        getAllStillImageSizes();

                        //camera mirror
                        setCameraMirrorFlip(bCameraMirror, bCameraFlip);
                        initRndisCallback();
                        UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice,PREVIEW_WIDTH, PREVIEW_HEIGHT,PREVIEW_MODE);

                        // Starts the preview 200 ms after the size is set, through the
                        // START_PRIVIEW case.
                        mHandler.sendEmptyMessageDelayed(START_PRIVIEW, 200);
                        break;

                    case DECODE_SUCCESS: // hide the camera tip
                        // Hides the connection tip and spinner only if they are still shown, so
                        // repeated success messages do no extra work.
                        if(camera_state_tips.getVisibility() == View.VISIBLE){
                            cameraTipSetVisibility(View.GONE);
                            circle_progress.setAnimation(null);
                            circle_progress.setVisibility(View.GONE);
                        }
                        break;

                    case NOT_SUPPORT_SIZE: // size not supported
                        cameraTipSetText(R.string.not_support_size);
                        cameraTipSetVisibility(View.VISIBLE);
                        // Stops the preview so an unsupported size is not left streaming behind
                        // the error tip.
                        UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                        break;

                    case INIT_SURFACE: // hide the preview views
                        // Hides video without destroying anything: alpha 0 leaves the
                        // TextureView's SurfaceTexture, and so the decoder's Surface, intact.
                        mTextureView.setAlpha(0.0f);
                        mSurfaceView.setVisibility(View.GONE);
                        mSurfaceView.setVisibility(View.VISIBLE);
                        break;

                    case CHANGING_SIZE: // change the preview size
                        // The new size is already in PREVIEW_WIDTH, PREVIEW_HEIGHT and
                        // PREVIEW_MODE. The case stops, applies it, restarts after 200 ms, and
                        // saves it under the camera's key prefix so the next open of this camera
                        // reuses it.
                        mTextureView.setAlpha(0.0f);
                        cameraTipSetText(R.string.changing_size);
                        cameraTipSetVisibility(View.VISIBLE);
                        isPreviewRunning = false;
                        mDrawView.setVisibility(View.GONE);
                        UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                        UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                        mHandler.sendEmptyMessageDelayed(START_PRIVIEW, 200);
                        savePreviewParams(PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                        break;

                    case ON_CANCEL_CONNECT: // connection cancelled
                        mTextureView.setAlpha(0.0f);
                        cameraTipSetText(R.string.connect_cancel);
                        cameraTipSetVisibility(View.VISIBLE);
                        break;

                    case PERMISSION_PICTURE: // ask for storage permission
                        // Re-enters initPermission, which posts INIT_ALL once the permissions are
                        // granted. The INIT_ALL guard keeps that from initialising twice.
                        initPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        break;

                    case PERMISSION_VIDEO: // ask for storage and audio permission
                        initPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO});
                        break;

                    case CHECK_AVAILABLE_SPACE: // check the free space of the chosen storage
                        // While recording, free space below 500 stops the recording and returns to
                        // record mode. Below 2500 only warns, and only when not recording: for
                        // example, 1800 on entering record mode warns, and 450 mid-recording
                        // stops. The check repeats every 30 s while recording.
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
                            mHandler.sendEmptyMessageDelayed(CHECK_AVAILABLE_SPACE, 30000);
                        }
                        break;

                    // Removing the pending tick ends the 50 ms timer loop, and a zero baseTimer
                    // makes the next recording start counting from 00:00.
                    case RECORDING_STOPED: // clear the recording timer
                        mHandler.removeMessages(RECORDING_TIMER);
                        baseTimer = 0;
                        tv_cur_mode_tip.setText(getResources().getString(R.string.record_mode_tip));
                        tv_cur_mode_tip.setTextColor(getResources().getColor(R.color.WHITE));
                        break;

                    case RECORDING_STARTED:
                    // Both codes refresh the timer text. Each tick posts the next tick itself.
                    case RECORDING_TIMER: // refresh the recording timer
                        showRecordingTimer();
                        break;

                    case EXIT_APP:
                        // Ends the process outright. It is reached from EXIT_APP and from
                        // MESSAGE_BACK_KEY_EXIT, which has the same value.
                        System.exit(0);
                        break;

                    case NOT_SUPPORT_RECORD_TYPE: { // record type not supported
                        isRecording = false;
                        // arg1 equal to 1 shows record_failed; any other value shows
                        // not_support_record_type. Either way the muxer stops and the menu returns
                        // to record mode.
                        Toast.makeText(mContext, msg.arg1 == 1 ? R.string.record_failed : R.string.not_support_record_type, Toast.LENGTH_LONG).show();
                        curMenuState = STA_RECORD_MODE;
                        isRecording = false;
                        if (mCameraMuxer != null) {
                            mCameraMuxer.stop();
                        }
                        processMenuState();
                    }
                    break;

                    case SET_BITMAP_IMAGE: {
                        Log.e("CAMDBG", "bitmap SET_BITMAP_IMAGE!!!");
                        doCapture = false;
                        // msg.obj must be a Bitmap; the case only clears the pending capture flag
                        // and logs the size.
                        Bitmap bitmap = (Bitmap) msg.obj;
                        Log.e("CAMDBG", "bitmap = " + bitmap.getWidth() + ":" + bitmap.getHeight());
                    }
                    break;

                    case CODEC_INIT_ERROR: // decoder init failed
                        // A failed codec leaves the preview marked as not running and bVideoShowed
                        // false, which also blocks AI function changes.
                        if(TextureViewMode)
                        {
                            mTextureView.setAlpha(0.0f);
                        }
                        cameraTipSetText(R.string.codec_inti_error);
                        cameraTipSetVisibility(View.VISIBLE);

                        bVideoShowed = false;
                        isPreviewRunning = false;
                        break;

                    case DECODE_FAILED: // decode error
                        // Clears the overlay figures and shows the decode error over a hidden
                        // TextureView.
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

                    case UPDATE_CPU_INFO: // show cpu, memory and stream info
                        // The text is rewritten only when sampleCpuUtilization has a new sample.
                        // Example output: "CPU: 12%,FREEMEM:512M\nFPS: 30/ 30,Delay:
                        // 33ms\n1920X1080,MJPEG,qfactor:80\nFRAME SIZE:250KB". Encoded modes add
                        // the bit rate divided by 1024 with "Kbps".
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
                        // The message reposts itself every second whatever the sample returned, so
                        // only removeMessages, from the key-5 toggle, stops it.
                        mHandler.removeMessages(UPDATE_CPU_INFO);
                        mHandler.sendEmptyMessageDelayed(UPDATE_CPU_INFO, 1000);
                        break;

                    case INIT_VIDEO_SETTINGS: // leave the image/video browser
                        // Posted by each preview start. If the state still says browser, the menus
                        // return to the main menu.
                        if (curMenuState == STA_IMAGE_VIDEO_BROWSER) {
                            if (mTextureView != null && !TextureViewMode) {
                                mTextureView.setAlpha(0.0f);
                            }
                            curMenuState = STA_MAIN_MENU_BACKTO;
                            processMenuState();
                        }
                        break;

                    case ON_FRAME: // first frame received
                        // Saved image settings are re-applied at the first frame of every preview
                        // start, after the camera has started streaming.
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
                        // MJPEG previews start at quality factor 80; the left and right keys step
                        // it while the overlay is shown.
                        if (PREVIEW_MODE == 1) {
                            UVCCameraApplication.mUVCCameraProxy.setCameraJpegQFactor(mUsbDevice, 80);
                            qfactor = 80;
                        }
                        break;

                    case START_AI_THREAD: // read the AI function of the camera
                        // Only a 9381 camera is asked for AI state; any other model gets function
                        // 0 and a hidden DrawView. DrawView is initialised with the preview size,
                        // the function and the stored face names.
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

                    case SHOW_EXIT_TIPS: // exiting
                        // Shown from onBackPressed while the camera and decoders are torn down,
                        // before the delayed exit.
                        mTextureView.setAlpha(0.0f);
                        cameraTipSetText(R.string.on_exiting);
                        cameraTipSetVisibility(View.VISIBLE);
                        break;

                    case OPEN_CAMERA_FAILED: // camera could not be opened
                        cameraTipSetText(getString(R.string.open_camera_failed));
                        cameraTipSetVisibility(View.VISIBLE);
                        break;

                    case CAPTURE_FAILED:
                        Toast.makeText(mContext,  getString(R.string.capture_failed), Toast.LENGTH_SHORT).show();
                        break;
                    case SHOW_HINT_TOAST:
                        // Shown once after the preview starts when no launcher mode is pending.
                        Toast.makeText(getApplicationContext(),"按【菜单键】选择拍照模式",Toast.LENGTH_SHORT).show();
                        isShowHintToast = false;
                        break;
                    case REFRESH_STORAGE_LIST: // storage list changed
                        Log.d("STODBG", "REFRESH_STORAGE_LIST");
                        // Skipped with no camera, during DFU or while the camera reboots. The open
                        // storage menu is rebuilt so it reflects mounted and removed volumes.
                        if(mUsbDevice != null && !DFU_MODE && !cameraRebooting) {
                            refreshStorageList();
                            if (curMenuState == STA_STORAGE_CHOOSE) {
                                showStorageChooseMenu();
                            }
                        }
                        break;
                    case FROM_LANCHER_CLICK: // open the menu mode given by the launcher
                        Log.d("ImageVideoBrowser", "modetest new:"+isFromLancherClick);
                        // Only "1", "2" and "3" change the state; any other value just closes the
                        // menus. The mode is cleared so it runs once.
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
                    case Constants.DOWNLOAD_FW_SUCCESS:
                        // A downloaded firmware closes the menus and asks whether to flash.
                        MainActivity.this.curMenuState = STA_NO_MENU;
                        processMenuState();
                        showCameraOTADialog();
                        break;
                    case Constants.DOWNLOAD_ERROR:
                        Log.e("CAMDBG","DOWNLOAD_ERROR");
                        break;
                    case Constants.DOWNLOAD_APP_SUCCESS:
                        Log.e("CAMDBG","DOWNLOAD_SUCCESS");
                        MainActivity.this.curMenuState = STA_NO_MENU;
                        processMenuState();

                        if(!DFU_MODE){
                            // msg.obj carries a Boolean saying whether the update is forced. The
                            // dialog is not shown while flashing.
                            boolean isForceUpdate = (boolean) msg.obj;
                            showAPPOTADialog(isForceUpdate);
                        }
                        break;
                    case MD5_CHECK: { // update file cached, compare and start the upgrade
                        // Compares the zip at updatePath with its copy in the external cache. A
                        // mismatch starts another copy and unzip, which posts MD5_CHECK again. A
                        // match marks the file ready, requests the download-mode device if it is
                        // not yet connected, and starts flashing at alt 0 once it is.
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
                    case UNZIP_PROGRESS: { // unzip progress
                        // arg1 of -1 means unzipping is about to start. Otherwise arg1 is a
                        // percentage and msg.obj the entry index string: for example, 37 shows the
                        // dfu_unzip text, the index and "  37%". The spinner starts once.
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
                    case CHECK_APP_VERSION_SUCCESS: { // app version checked
                        AppUpdateInfo info = (AppUpdateInfo) msg.obj;
                        Log.e("CAMDBG", "CHECK_APP_VERSION_SUCCESS = " + info);
                        // A newer app version starts its download, whose result arrives as
                        // DOWNLOAD_APP_SUCCESS. Otherwise the app check is marked done, which
                        // allows the firmware check.
                        if(info.getVersion() > DeviceInfo.getInstance().getAppVersionCode()){
                            DownloadFileThread thread = new DownloadFileThread(mContext, mHandler, null, info, null);
                            thread.start();
                        } else {
                            checkAppOk = true;
                            check_update_tip.setText(R.string.lastest_version_tip);
                        }
                    }
                    break;
                    case CHECK_CAMERA_VERSION_SUCCESS: { // camera firmware version checked
                        List<CameraUpdateInfo> camerainfos = (List<CameraUpdateInfo>) msg.obj;
                        Log.e("CAMDBG", "CHECK_CAMERA_VERSION_SUCCESS = " + camerainfos);
                        // checkFWInfo picks the firmware to download, if any, and the device model
                        // is stamped on it before the download thread starts.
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
                    case SET_NO_USB: {
                        // Shown 2 s after connectCamera found no update zip for a download-mode
                        // device.
                        mHandler.removeMessages(SET_NO_USB);
                        cameraTipSetText(R.string.no_update_usb);
                    }
                    break;

                    case SET_AI_FUCTION: // restart the preview
                        // Posted 1 s after an AI function change, with earlier copies removed, so
                        // several quick changes lead to one preview restart.
                        mHandler.removeMessages(SET_AI_FUCTION);
                        isPreviewRunning = false;
                        UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                        mHandler.removeMessages(START_PRIVIEW);
                        mHandler.sendEmptyMessageDelayed(START_PRIVIEW, 200);
                        break;

                    case ADD_FACE_TIPS: { // add face tips
                        // With enrollment running the guide is drawn; otherwise the overlay is
                        // cleared. arg1 is the string resource id of the tip.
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

        // Slider changes in the video settings list. Only user moves are applied: row 0
        // brightness, row 1 contrast, row 2 backlight compensation.
        onSeekBarListener = new VideoSettingMenuListAdapter.OnSeekBarListener() {
            @Override
            public void onSeekbarProgressChanged(int pos, int progress, boolean fromUser) {
                if (fromUser) {
                    if (pos == 0) {
                        // The stored value is what the camera reports after the set, which may
                        // differ from the slider position.
                        VideoParams.brightness = setVideoIQValue(0x80000001, progress);
                    } else if (pos == 1) {
                        VideoParams.contrast = setVideoIQValue(0x80000002, progress);
                    } else if (pos == 2) {
                        VideoParams.backlightCompensation = setVideoIQValue(0x80000100, progress);
                    }
                    saveVideoParams();
                }
            }
        };

        // Touch selection in every menu list, dispatched by list id. In the menus rows start at 1
        // and position 0 has no action; processMenuState still runs after each choice, re-showing
        // the current state when nothing changed.
        listViewItemClickListener = new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                switch (parent.getId()) {
                    case R.id.lst_main_menu:
                        switch (position) {
                            case 1:
                                // Capture and record need write permission. Without it a toast
                                // explains, and the request is repeated 1.5 s later.
                                if(Constants.CAN_WRITE_STORAGE) {
                                    curMenuState = STA_CAPTURE_MODE;
                                }else {
                                    Toast.makeText(mContext,R.string.no_permission_write,Toast.LENGTH_LONG).show();
                                    mHandler.sendEmptyMessageDelayed(PERMISSION_PICTURE,1500);
                                }
                                break;
                            case 2:
                                if(Constants.CAN_WRITE_STORAGE) {
                                    curMenuState = STA_RECORD_MODE;
                                }else {
                                    Toast.makeText(mContext,R.string.no_permission_write,Toast.LENGTH_LONG).show();
                                    mHandler.sendEmptyMessageDelayed(PERMISSION_VIDEO,1500);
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
                                // The others menu opens only for a 9381 camera; for other models
                                // the row re-shows camera control.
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
                        // Row 1 shows device info, row 2 the DFU dialog, rows 3 and 4 start an
                        // update check and show the checking tip.
                        if (position == 1) {
                            curMenuState = STA_ABOUT_CAMERA_CREATE;
                        } else if (position == 2) {
                            curMenuState = STA_CAMERA_DFU_UPGRADE;
                        } else if (position == 3) {
                            curMenuState = STA_CHECK_UPDATE;
                            // The call sites use 0 for the check made at startup and 1 for the
                            // check guarded by checkFWOk.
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
                            // On a 9381 row 4 is the AI menu and row 5 is About; on other models
                            // row 4 is About.
                            if(CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381"))
                                curMenuState = STA_AI_MENU_SWITCH;
                            else curMenuState = STA_ABOUT_CAMERA_MENU_CREATE;
                        } else if (position == 5) {
                            curMenuState = STA_ABOUT_CAMERA_MENU_CREATE;
                        }
                        processMenuState();
                        break;

                    case R.id.lv_resolution:
                        // An empty size list means nothing can be chosen.
                        if (mPreviewSizeList.isEmpty()) {
                            return;
                        }


                        final int tmp_w = mPreviewSizeList.get(position).width;
                        final int tmp_h = mPreviewSizeList.get(position).height;
                        final int tmp_mode = mPreviewSizeList.get(position).frame_type;
                        Log.e("STODBG","position:"+position);
                        // Choosing the running size only shows a toast.
                        if(tmp_w == PREVIEW_WIDTH && tmp_h == PREVIEW_HEIGHT && tmp_mode == PREVIEW_MODE) {
                            Toast.makeText(mContext, R.string.current_size, Toast.LENGTH_LONG).show();
                            return;
                        }


                        PREVIEW_WIDTH = tmp_w;
                        PREVIEW_HEIGHT = tmp_h;
                        PREVIEW_MODE = tmp_mode;

                        // Setting LAST_PREVIEW_MODE as well keeps the no-menu state from restoring
                        // the old mode and restarting a second time.
                        LAST_PREVIEW_MODE = PREVIEW_MODE;
                        // The first texture update after the change is skipped, so the TextureView
                        // is shown only once new-size frames arrive.
                        firstTextureUpdated = true;

                        mHandler.sendEmptyMessage(CHANGING_SIZE);

                        curMenuState = STA_NO_MENU;
                        processMenuState();
                        break;
                    case R.id.lv_second_settings_list:
                        if (curMenuState == STA_VIDEO_SETTING_MENU_CREATE) {
                            // the last item resets the video parameters
                            if (lv_second_settings_list.getCount() - 1 == position) {
                                Log.d("STODBG","last pos is reset");
                                // Each reset stores the default the camera returns. The adapter is
                                // then refreshed from mVideoParams and the values are saved.
                                VideoParams.brightness = resetVideoIQValue(0x80000001);
                                VideoParams.contrast = resetVideoIQValue(0x80000002);
                                VideoParams.backlightCompensation = resetVideoIQValue(0x80000100);
                                ((VideoSettingMenuListAdapter) lv_second_settings_list.getAdapter()).updateData(mVideoParams);
                                ((VideoSettingMenuListAdapter) lv_second_settings_list.getAdapter()).notifyDataSetChanged();
                                saveVideoParams();
                            }
                        } else if (curMenuState == STA_STORAGE_CHOOSE) {
                            Log.d("STODBG","STA_STORAGE_CHOOSE onClick");
                            // A volume is chosen only if a test file can be created on it.
                            // Otherwise a toast appears and the previous choice stays.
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
                            // The new root is published to the application and the UUID saved, so
                            // later captures and recordings go to the new volume.
                            UVCCameraApplication.getInstance().setStorageRootPath(mStorageChoosedPath);
                        } else if (curMenuState == STA_CAMERA_CHOOSE || curMenuState == STA_CAMERA_CHOOSE_ON_START) {
                            // Picking the active camera does nothing. Picking another closes the
                            // current one, switches mUsbDevice and calls connectCamera, which
                            // requests permission; the connect callbacks then open it.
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

        // Initial values: no quality factor until the first MJPEG frame, a step of 10 for up and
        // down, and the external storage root as the update search path.
        qfactor = 0;
        up_down_value = 10;
        updatePath = Environment.getExternalStorageDirectory().getPath();
        firstTextureUpdated = true;
        addFace = false;
    }

	/**
	 * Searches the update list for boards whose name contains the camera model and entries with
	 * the camera's product id. An "inc" package newer than the camera and based on its exact
	 * current version is returned at once. Otherwise the last newer "full" package is kept. For
	 * example, with camera 1.2, full 1.5 and inc 1.5 based on 1.2, the inc package wins. Any
	 * exception returns what was found so far.
	 */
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

	/**
	 * Compares the versions as floats after trimming: "1.3" against "1.2" is newer, and equal
	 * values are not. An empty string or a parse failure gives false.
	 */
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
		// NDR is only the starting value; a mode other than 2 or 3 returns false.
		final int NDR = 1;
		final int HEADER_SIZE = 4;
		// rewind makes the absolute read independent of the buffer's position, and index 4 is the
		// byte after a 4-byte start code. For H264 the type is the low 5 bits, so 0x67 & 0x1F = 7.
		// For H265 it is bits 1 to 6, so (0x40 & 0x7E) >> 1 = 32.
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

	/**
	 * Runs for RECORDING_STARTED and for each RECORDING_TIMER, posting the next tick every 50 ms
	 * until RECORDING_STOPED removes it. Time is counted from baseTimer: 125 s shows 02:05. Each
	 * tick also writes Util.decibel into the next of the 15 bars, cycling round.
	 */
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
		mHandler.sendEmptyMessageDelayed(RECORDING_TIMER, 50);
	}

	/**
	 * Finds the views, picks the surface mode, reads saved settings, fills the DFU file lists and
	 * stores the launcher mode. Device work waits for INIT_ALL, which initPermission posts with a
	 * 500 ms delay, so the views found after that call are ready when it runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("CamDebug", "onCreate:");
		this.mContext = this;
		setContentView(R.layout.activity_main);
		// Storage and audio are requested together; initPermission posts INIT_ALL directly when
		// both are already granted.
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

		// Hosts on the use_surfaceview list start in SurfaceView mode; readCompatibleParams then
		// replaces this with the saved choice, if any.
		if (isUseSurfaceView()) {
			TextureViewMode = false;
			compatible = true;
		} else {
			TextureViewMode = true;
			compatible = false;
		}

		// Must run after the platform default above, since its default arguments are the values
		// just set.
		readCompatibleParams();
		readAIParams();

		// The texture listener is registered here so onSurfaceTextureAvailable can create the
		// texture decoder as soon as the view gets its texture.
		if (useTextureView) {
			mTextureViewDecoder = null;
			mTextureView = (TextureView) findViewById(R.id.textureView);
			mTextureView.setSurfaceTextureListener(this);
		} else {
			mTextureViewDecoder = new HardwareDecoder(null, mHandler);
		}

		// Lists of archive entries per model, bare and with the model folder prefix.
		// updateCopyThread passes the matching list to ZipUtil.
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
		// Reads the launcher mode extra, if present, for FROM_LANCHER_CLICK.
		processGetIntent();
	}

	/**
	 * A missing intent or extra leaves modeFromLancher null, so onStartPreview shows the hint
	 * toast instead.
	 */
	private void processGetIntent() {
		if (getIntent() != null) {
			if (getIntent().getStringExtra("mode") != null) {
				modeFromLancher = getIntent().getStringExtra("mode");
			}
		}
	}

	/**
	 * Runs once, after the permission step, in this order: AI labels, storage, menus, camera
	 * discovery, overlay, SurfaceView hooks, shutter sound, USB receiver, AI thread and the app
	 * update check. initMenuTree must come before initCamera because initCamera may open the
	 * camera chooser, which uses the lists.
	 */
	private void initAll() {
		ai_face_type = getResources().getStringArray(R.array.face_ai_mode);
		ai_body_type = getResources().getStringArray(R.array.body_ai_mode);
		ai_hand_type = getResources().getStringArray(R.array.hand_ai_mode);

		initStorageChooseByUUID();
		initMenuTree();
		initCamera();

		if (showCPU) {
			cpu_monitor.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(UPDATE_CPU_INFO, 1000);
		} else
			cpu_monitor.setVisibility(View.GONE);

		// The SurfaceView's surface is handed to the proxy each time it is created, and a lost
		// surface stops any recording.
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Skipped during teardown so a late surface does not go to a proxy that is being
				// unregistered.
				if (!isExiting) UVCCameraApplication.mUVCCameraProxy.setPreviewDisplay(mUsbDevice, holder.getSurface());
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Losing the surface stops the muxer, ending any recording.
				if (mCameraMuxer != null) mCameraMuxer.stop();
			}
		});
		loadShutterSound();
		registerReceiver();
		initAIThread();

		// The app check runs first; the firmware check waits for checkAppOk and a running camera.
		checkUpdate(0);
	}

	/**
	 * Registers mIRndisCallback for the current device. It is called on each camera open, since
	 * the callback is tied to mUsbDevice.
	 */
	private void initRndisCallback() {
		UVCCameraApplication.mUVCCameraProxy.setRndisCallback(mUsbDevice, mIRndisCallback);
	}

	/**
	 * Background loop for the activity's whole life, ended only by isExiting. It polls the camera
	 * only while the preview runs with no menu, no exit dialog, no RNDIS push and no enrollment.
	 * Otherwise it draws the enrollment guide every 500 ms or clears the overlay every 2 s; DFU
	 * mode idles in 10 s steps.
	 */
	private void initAIThread() {
		new Thread() {
			@Override
			public void run() {
				while (!isExiting) {
					if (DFU_MODE) {
						SystemClock.sleep(10000);
						continue;
					}

					if (isPreviewRunning && curMenuState == STA_NO_MENU && !exitDialogShowing
							&& !useRNDIS && !addFace) {
						// Face function: only face mode 0 is polled. A null result leaves the
						// previous drawing in place.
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
							// Body and hand functions request RNDIS type 1 and faces request type
							// 0, matching the menu handlers when the function changes.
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
								mDrawView.setCoord(DrawView.AI_BODY_POINT, coords);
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
							// Functions 0 to 2 have nothing to poll, so the loop idles 2 s.
							SystemClock.sleep(2000);
							continue;
						}
						// Poll period from mAISpeed: 200 ms normal and 50 ms quick; any other
						// value polls with no pause.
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

	/**
	 * Watches USB attach and detach. The receiver gets mHandler for its messages, and storing it
	 * also marks initAll as done.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mUsbReceiver = new USBReceiver(mContext, mHandler);
		mContext.registerReceiver(mUsbReceiver, filter);
	}

	/**
	 * Paired with registerReceiver; called once, from onBackPressed or onDestroy.
	 */
	private void unregisterReceiver() {
		mContext.unregisterReceiver(mUsbReceiver);
	}

	/**
	 * Re-reads the volumes after a storage change. If the chosen UUID is gone, it falls back to
	 * the internal card, publishes the path and saves the UUID, which is the fallback UUID in that
	 * case.
	 */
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

	/**
	 * The same lookup at startup, without saving, so a volume that is missing at launch does not
	 * overwrite the stored choice.
	 */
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

	/**
	 * Records the two grants in Constants, which the capture and record entries check later.
	 * INIT_ALL follows 500 ms later when both are granted; otherwise the result arrives in
	 * onRequestPermissionsResult, which posts it.
	 */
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
				mHandler.sendEmptyMessageDelayed(INIT_ALL, 500);
			} else {
				requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
			}
		} else {
			// Below SDK 23, permissions declared in the manifest are granted at install time
			Constants.CAN_WRITE_STORAGE = true;
			Constants.CAN_RECORD_AUDIO = true;
			mHandler.sendEmptyMessageDelayed(INIT_ALL, 500);
		}
	}

    /**
     * Makes sure the proxy exists and knows this activity, refreshes the device list and picks a
     * device: one device is taken directly, several open the chooser, and a pending DFU picks the
     * download-mode device. With none it shows a status tip. The UI work goes through
     * runOnUiThread because connect callbacks also call this.
     */
    private void initCamera() {
        // Creates and registers the proxy on first use, or after onDestroy set it to null.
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
        // With a device already chosen, only the filter, callback and list are refreshed.
        if (mUsbDevice != null) {
            return;
        }
        // With several devices and no DFU pending, mUsbDevice stays null until the user picks one
        // in the chooser. STA_CAMERA_CHOOSE_ON_START blocks the menu and back keys meanwhile.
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
                        curMenuState = STA_CAMERA_CHOOSE_ON_START;
                        processMenuState();
                    }

                }
            });
            // For a pending update, the device whose product string contains "USB download gadget"
            // is chosen; if none matches, mUsbDevice stays null.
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
                        curMenuState = STA_NO_MENU;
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
                    // During a reboot after a failed flash the tip is left as it is, so the
                    // failure text stays visible.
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

    /**
     * Finds the menu lists and binds every list's clicks to listViewItemClickListener, except the
     * face manager list, which showFaceManagerList binds. The face buttons go to onClick. The
     * decibel bars are collected in order so showRecordingTimer can cycle them.
     */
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
        // Reads AudioSystem.STREAM_SYSTEM_ENFORCED by reflection because the field is not public
        // API. Any failure falls back to stream 1.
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

        // At most 2 simultaneous streams; the click sound loads asynchronously, so a capture
        // before loading finishes plays nothing.
        mSoundPool = new SoundPool(2, sseId, 0);

        mSoundId = mSoundPool.load(this, R.raw.camera_click, 1);

    }

	@Override
	protected void onRestart() {
        // Set before super.onRestart so the first texture update after returning is skipped.
        firstTextureUpdated = true;
		super.onRestart();
        Log.v("WZX", "onRestart:");
	}

	@Override
	protected void onStart() {
		// The decoder scan runs on every start, before the sizes are filtered on the next camera
		// open.
		getMediaCodec();
		super.onStart();
        Log.v("WZX", "onStart:");
	}

	/**
	 * Scans the platform codecs for AVC, HEVC and MJPEG and sets the SUPPORT_ flags and Constants
	 * decoder names; isSupportMJPG makes the final MJPEG decision.
	 */
	private void getMediaCodec(){
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if(types[j].equalsIgnoreCase("video/avc")) {
                    Log.e("DecoderInfo", "name = "+codecInfo.getName()+",isEncoder = "+codecInfo.isEncoder());
                    // Only non-google decoders count for H264 and H265. When several match, the
                    // last one listed is kept in Constants.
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
                    // Any codec listing MJPEG, encoders and software ones included, marks MJPEG as
                    // supported and updates MAX_MJPG_WIDTH; isSupportMJPG then overrides the flag.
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
        // Coming back from the browser restarts the preview with the current size, or just closes
        // the menu when no camera is present.
        if(curMenuState==STA_IMAGE_VIDEO_BROWSER){
            if(mUsbDevice!=null) {
                cameraTipSetText(R.string.on_start_preview);
                cameraTipSetVisibility(View.VISIBLE);
                UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                mHandler.sendEmptyMessageDelayed(START_PRIVIEW, 200);
            }
            curMenuState = STA_NO_MENU;
            processMenuState();
        }
        registerHomeKeyReceiver();
    }

    @Override
    protected void onStop() {
        Log.v("WZX", "onStop:");
        // The browser path already stopped the preview before starting the browser, so only other
        // cases stop it here.
        if(curMenuState!=STA_IMAGE_VIDEO_BROWSER){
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
        // onBackPressed may already have torn down with isExiting set, so this cleanup runs only
        // once.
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
            // Nulling the shared proxy makes the next initCamera create and register a fresh one.
            UVCCameraApplication.mUVCCameraProxy = null;
        }
        if (mSoundPool != null) mSoundPool.release();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP)) {
            // A tap on the bare preview opens the main menu. In capture mode it takes a picture;
            // in record mode it starts recording; while recording it stops.
            if (curMenuState == STA_NO_MENU) {
                curMenuState = STA_MAIN_MENU_CREATE;
                processMenuState();
                return true;
            } else if (curMenuState == STA_CAPTURE_MODE) {
                // take a still image, falling back to a capture of the preview
                boolean stillimageSuccess = doTriggerStillImage();
                // If the camera trigger fails, TextureView mode saves the displayed frame as a
                // bitmap instead; SurfaceView mode reports failure. The shutter sound plays in
                // every case.
                if (!stillimageSuccess) {
                    if (TextureViewMode) {
                        Util.saveCapture(mTextureView.getBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT), mHandler);
                    } else {
                        mHandler.sendEmptyMessage(CAPTURE_FAILED);
                    }
                }
                mSoundPool.play(mSoundId, 0.2f, 0.2f, 0, 0, 1.0f);
                return true;
            } else if (curMenuState == STA_RECORD_MODE) {
                // start recording if enough storage is left
                if(Util.getAvailableSize(mStorageChoosedPath)>550) {
                    // Recording needs more than 550 free. CameraMuxer is built with the current
                    // format and size, and the first space check follows after 5 s.
                    curMenuState = STA_RECORDING_MODE;
                    isRecording = true;
                    mCameraMuxer = new CameraMuxer(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT, mHandler, AUDIO_MIC);
                    mHandler.sendEmptyMessageDelayed(CHECK_AVAILABLE_SPACE, 5*1000);
                    processMenuState();
                }else{
                    Toast.makeText(mContext, String.format(getString(R.string.no_available_space), Util.getAvailableSize(mStorageChoosedPath)),Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (curMenuState == STA_RECORDING_MODE) {
                // stop recording
                curMenuState = STA_RECORD_MODE;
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

    /**
     * Key handling by menu state. The qfactor and CPU-overlay blocks run first and fall through.
     * MENU and BACK return true; ENTER returns only when it acted; left, right, up and down fall
     * through to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v("UsbCamera", "onKeyDown:");
        if (curMenuState == STA_NO_MENU) {
            if (showCPU) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Quality factor steps down to a minimum of 1, or up to a maximum of 100
                    // below, and is sent at once. For example, 1 stays 1.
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
            // showCPU ^= true flips the flag and tests the new value; hiding also removes the
            // pending refresh.
            if(showCPU ^= true) {
                cpu_monitor.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(UPDATE_CPU_INFO, 1000);
            } else {
                cpu_monitor.setVisibility(View.GONE);
                mHandler.removeMessages(UPDATE_CPU_INFO);
            }
        }
        /*
         * if key code = MENU, step through the menu states
         */
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // MENU walks one level up the menu tree. It is ignored in capture, record and
            // recording modes and in the startup chooser.
            if (curMenuState == STA_NO_MENU) {
                curMenuState = STA_MAIN_MENU_CREATE;
            } else if (curMenuState == STA_MAIN_MENU_CREATE || curMenuState == STA_MAIN_MENU_BACKTO) {
                curMenuState = STA_NO_MENU;
            } else if (curMenuState == STA_CAPTURE_MODE || curMenuState == STA_RECORD_MODE || curMenuState == STA_RECORDING_MODE) {
                return true;
            } else if (curMenuState == STA_CAMERA_SETTING_MENU_CREATE || curMenuState == STA_CAMERA_SETTING_MENU_BACKTO) {
                curMenuState = STA_MAIN_MENU_BACKTO;
            } else if (curMenuState == STA_RESOLUTION_MENU) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_ABOUT_CAMERA_CREATE) {
                curMenuState = STA_ABOUT_CAMERA_MENU_BACKTO;
            } else if (curMenuState == STA_CAMERA_DFU_UPGRADE) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_VIDEO_SETTING_MENU_CREATE || curMenuState == STA_VIDEO_SETTING_MENU_BACKTO) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_CAMERA_CONTROL_MENU_CREATE || curMenuState == STA_CAMERA_CONTROL_MENU_BACKTO) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_ABOUT_CAMERA_MENU_CREATE || curMenuState == STA_ABOUT_CAMERA_MENU_BACKTO) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_ABOUT_CAMERA_CREATE) {
                curMenuState = STA_ABOUT_CAMERA_MENU_BACKTO;
            } else if (curMenuState == STA_MIRROR_SWITCH) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
            } else if (curMenuState == STA_OTHERS_MENU_SWITCH) {
                // Leaving the others menu with a changed LDC level asks to apply it; otherwise a
                // portrait value different from the camera's asks to apply that.
                if(mLastLDCLevel!=mLDCLevel) {
                    curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
                    processMenuState();
                    showLDCDialog();
                    return true;
                }
                if(UVCCameraApplication.mUVCCameraProxy.getPortraitMode(mUsbDevice)!=mPortraitMode) {
                    curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
                    processMenuState();
                    showPortraitDialog();
                    return true;
                }
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
            } else if (curMenuState == STA_ABOUT_CAMERA_MENU_CREATE) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_STORAGE_CHOOSE) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
            } else if (curMenuState == STA_CAMERA_CHOOSE) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
            } else if (curMenuState == STA_CAMERA_CHOOSE_ON_START) {
                return true;
            } else if (curMenuState == STA_AI_MENU_SWITCH) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_FACE_MENU) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
            } else if (curMenuState == STA_ADD_FACE) {
                // Clearing addFace ends the enrollment loop in saveFace.
                addFace = false;
                curMenuState = STA_FACE_MENU;
            } else if (curMenuState == STA_FACE_MANAGER) {
                curMenuState = STA_FACE_MENU;
            }
            processMenuState();
            return true;
        }
        /*
         * if key code = back, then act by menu state
         */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v("UsbCamera", "onKeyBack:");
            if (curMenuState == STA_NO_MENU) {
                // The exit confirmation appears only from the bare preview; confirming runs
                // onBackPressed, which tears down and exits.
                ButtonDialog exitConfirmDialog = new ButtonDialog(mContext, mContext.getString(R.string.exit_app_confirm), 0, new ButtonDialog.onDialogButtonListener() {
                    @Override
                    public View createContent() {
                        // The flag is raised when the dialog builds its content, so AI overlays
                        // clear while it is up.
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
                // Dismissing the dialog, for example by the back key, clears the flag like Cancel
                // does.
                exitConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exitDialogShowing = false;
                    }
                });
                exitConfirmDialog.show();
            } else if (curMenuState == STA_MAIN_MENU_CREATE || curMenuState == STA_MAIN_MENU_BACKTO) {
                curMenuState = STA_NO_MENU;
                processMenuState();
                Toast.makeText(getApplicationContext(), "按【菜单键】选择拍照模式", Toast.LENGTH_SHORT).show();
            } else if (curMenuState == STA_CAPTURE_MODE || curMenuState == STA_RECORD_MODE) {
                curMenuState = STA_NO_MENU;
                processMenuState();
                Toast.makeText(getApplicationContext(), "按【菜单键】选择拍照模式", Toast.LENGTH_SHORT).show();
            } else if (curMenuState == STA_RECORDING_MODE) {
                // Back while recording stops the recording and stays in record mode, then shows
                // the hint.
                curMenuState = STA_NO_MENU;
                curMenuState = STA_RECORD_MODE;
                isRecording = false;
                if (null != mCameraMuxer)
                    mCameraMuxer.stop();
                processMenuState();
                Toast.makeText(getApplicationContext(), "按【菜单键】选择拍照模式", Toast.LENGTH_SHORT).show();
            } else if (curMenuState == STA_CAMERA_SETTING_MENU_CREATE || curMenuState == STA_CAMERA_SETTING_MENU_BACKTO) {
                curMenuState = STA_MAIN_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_RESOLUTION_MENU) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_ABOUT_CAMERA_CREATE) {
                curMenuState = STA_ABOUT_CAMERA_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_CAMERA_DFU_UPGRADE) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_CHECK_UPDATE) {
                check_update_tip.setVisibility(View.INVISIBLE);
                curMenuState = STA_ABOUT_CAMERA_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_VIDEO_SETTING_MENU_CREATE || curMenuState == STA_VIDEO_SETTING_MENU_BACKTO) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_CAMERA_CONTROL_MENU_CREATE || curMenuState == STA_CAMERA_CONTROL_MENU_BACKTO) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_ABOUT_CAMERA_MENU_CREATE || curMenuState == STA_ABOUT_CAMERA_MENU_BACKTO) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_ABOUT_CAMERA_CREATE) {
                curMenuState = STA_ABOUT_CAMERA_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_MIRROR_SWITCH) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_OTHERS_MENU_SWITCH) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
                processMenuState();

                // The menu closes first; then a changed LDC level or portrait mode asks for
                // confirmation.
                if(mLastLDCLevel!=mLDCLevel) {
                    showLDCDialog();
                } else if(UVCCameraApplication.mUVCCameraProxy.getPortraitMode(mUsbDevice)!=mPortraitMode) {
                    showPortraitDialog();
                }
            } else if (curMenuState == STA_ABOUT_CAMERA_MENU_CREATE) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
            } else if (curMenuState == STA_STORAGE_CHOOSE) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_CAMERA_CHOOSE) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_CAMERA_CHOOSE_ON_START) {
                return true;
            } else if (curMenuState == STA_AI_MENU_SWITCH) {
                curMenuState = STA_CAMERA_SETTING_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_FACE_MENU) {
                curMenuState = STA_CAMERA_CONTROL_MENU_BACKTO;
                processMenuState();
            } else if (curMenuState == STA_ADD_FACE) {
                addFace = false;
                curMenuState = STA_FACE_MENU;
                processMenuState();
            } else if (curMenuState == STA_FACE_MANAGER) {
                curMenuState = STA_FACE_MENU;
                processMenuState();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (curMenuState == STA_CAPTURE_MODE) {
                // ENTER in capture mode behaves like a tap: still trigger, TextureView fallback,
                // shutter sound.
                if (doTriggerStillImage() == false) {
                    if(TextureViewMode){
                        Bitmap bitmap = mTextureView.getBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                        Util.saveCapture(bitmap, mHandler);
                    } else {
                        mHandler.sendEmptyMessage(CAPTURE_FAILED);
                    }
                }
                mSoundPool.play(mSoundId, 0.2f, 0.2f, 0, 0, 1);
                return true;
            } else if (curMenuState == STA_RECORD_MODE) {
                long sdcardspace = Util.getAvailableSize(mStorageChoosedPath);
                // The keyboard start needs more than 600 free, and the first space check follows
                // after 5 s.
                if (sdcardspace > 600) {
                    curMenuState = STA_RECORDING_MODE;
                    isRecording = true;

                    mCameraMuxer = new CameraMuxer(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT, mHandler, AUDIO_MIC);

                    // enable the audio trigger after a delay
                    mHandler.sendEmptyMessageDelayed(CHECK_AVAILABLE_SPACE, 5000);
                    processMenuState();
                } else {
                    Toast.makeText(mContext, String.format(getString(R.string.no_available_space), Util.getAvailableSize(mStorageChoosedPath)), Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (curMenuState == STA_RECORDING_MODE) {
                curMenuState = STA_RECORD_MODE;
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
            if (curMenuState == STA_MIRROR_SWITCH) {
                // Left and right both toggle the highlighted mirror or flip value, which is saved
                // and sent at once.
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
            } else if (curMenuState == STA_OTHERS_MENU_SWITCH) {
                // Rows are compatible mode, device filter, microphone, LDC, up/down and portrait.
                // The adapter gets six values in that order, with the filter and microphone shown
                // as 1 when off.
                int focusetype = lv_second_settings_list.getSelectedItemPosition();
                switch (focusetype) {
                    case 0:
                        // Both the toggle and switchCompatibleMode use the new value;
                        // switchCompatibleMode saves it and restarts the preview on the other
                        // surface.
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
                        // LDC steps down and wraps: 0 becomes 3.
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
            } else if (curMenuState == STA_AI_MENU_SWITCH) {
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
                    	// AI functions cannot change until a preview has started successfully.
                    	if(bVideoShowed == false){
                        	Toast.makeText(mContext, getResources().getString(R.string.no_video_cannot_open_ai),Toast.LENGTH_LONG).show();
                        	return true;
                    	} 
                        // The function is re-read from the camera and then stepped down with
                        // wrap-around, so 0 becomes 6.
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
                        // Only a real change is sent. Faces get RNDIS type 0, bodies and hands
                        // type 1, and the preview restarts 1 s after the last change.
                        int curr_AIFunction = UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice);
                        if (mAIFuction != curr_AIFunction) {
                            UVCCameraApplication.mUVCCameraProxy.setAIFuction(mUsbDevice, mAIFuction);
                            if (mAIFuction == 3) {
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 0);
                            } else if (mAIFuction == 4 || mAIFuction == 5) {
                                UVCCameraApplication.mUVCCameraProxy.setRndisType(mUsbDevice, 1);
                            }
                            mHandler.removeMessages(SET_AI_FUCTION);
                            mHandler.sendEmptyMessageDelayed(SET_AI_FUCTION, 1000);
                        }
                        break;
                    case 1:
                        // Speed toggles between 0 and 1, starting from the camera's value.
                        mAISpeed = UVCCameraApplication.mUVCCameraProxy.getAIQuickMode(mUsbDevice);
                        if (mAISpeed == 0) {
                            mAISpeed = 1;
                        } else {
                            mAISpeed = 0;
                        }
                        UVCCameraApplication.mUVCCameraProxy.setAIQuickMode(mUsbDevice, mAISpeed);
                        break;
                    case 2:
                        // Left wraps the sub-mode from 0 to the last label: with 3 face labels, 0
                        // becomes 2. Hand and face-ID functions stay on mode 0.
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
            } else if (curMenuState == STA_VIDEO_SETTING_MENU_CREATE) {
                int curPos = lv_second_settings_list.getSelectedItemPosition();
                switch (curPos) {
                    case 0:
                        // Each press moves the value by 1, clamped to 0..100, and sends it to the
                        // camera.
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
            // Right opens the highlighted main-menu row much like a tap; row 5 also opens camera
            // settings.
            if (curMenuState == STA_MAIN_MENU_CREATE || curMenuState == STA_MAIN_MENU_BACKTO) {
                int menuItemSelectedIndex = lv_main_menu.getSelectedItemPosition();
                switch (menuItemSelectedIndex) {
                    case 1:
                        if(Constants.CAN_WRITE_STORAGE) {
                            curMenuState = STA_CAPTURE_MODE;
                        } else {
                            Toast.makeText(mContext, R.string.no_permission_write, Toast.LENGTH_LONG).show();
                            mHandler.sendEmptyMessageDelayed(PERMISSION_PICTURE, 1500);
                        }
                        break;
                    case 2:
                        curMenuState = STA_RECORD_MODE;
                        break;
                    case 3:
                        curMenuState = STA_IMAGE_VIDEO_BROWSER;
                        break;
                    case 4:
                        curMenuState = STA_CAMERA_SETTING_MENU_CREATE;
                        break;
                    case 5:
                        curMenuState = STA_CAMERA_SETTING_MENU_CREATE;
                        break;
                }
                processMenuState();
            } else if (curMenuState == STA_CAMERA_SETTING_MENU_CREATE || curMenuState == STA_CAMERA_SETTING_MENU_BACKTO) {
                // Right opens the highlighted camera-setting row, with the same 9381 rule for row
                // 4 as a tap.
                int curPos = lv_camera_setting.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = STA_RESOLUTION_MENU;
                } else if (curPos == 2) {
                    curMenuState = STA_VIDEO_SETTING_MENU_CREATE;
                } else if (curPos == 3) {
                    curMenuState = STA_CAMERA_CONTROL_MENU_CREATE;
                } else if (curPos == 4) {
                    if (CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381")) {
                        curMenuState = STA_AI_MENU_SWITCH;
                    } else {
                        curMenuState = STA_ABOUT_CAMERA_MENU_CREATE;
                    }
                } else if (curPos == 5) {
                    curMenuState = STA_ABOUT_CAMERA_MENU_CREATE;
                }
                processMenuState();
            } else if (curMenuState == STA_CAMERA_CONTROL_MENU_CREATE || curMenuState == STA_CAMERA_CONTROL_MENU_BACKTO) {
                int curPos = lv_camera_control.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = STA_MIRROR_SWITCH;
                } else if (curPos == 2) {
                    curMenuState = STA_STORAGE_CHOOSE;
                } else if (curPos == 3) {
                    curMenuState = STA_CAMERA_CHOOSE;
                } else if (curPos == 4) {
                    curMenuState = STA_OTHERS_MENU_SWITCH;
                } else if (curPos == 5) {
                    curMenuState = STA_FACE_MENU;
                }
                processMenuState();
            } else if (curMenuState == STA_FACE_MENU) {
                int curPos = lv_face_menu.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = STA_ADD_FACE;
                } else if (curPos == 2) {
                    curMenuState = STA_FACE_MANAGER;
                }
                processMenuState();
            } else if (curMenuState == STA_ABOUT_CAMERA_MENU_CREATE || curMenuState == STA_ABOUT_CAMERA_MENU_BACKTO) {
                int curPos = lv_about_camera.getSelectedItemPosition();
                if (curPos == 1) {
                    curMenuState = STA_ABOUT_CAMERA_CREATE;
                } else if (curPos == 2) {
                    // Right on row 2 does nothing; the DFU dialog opens only by tap.
                    return true;
                }
                processMenuState();
            } else if (curMenuState == STA_MIRROR_SWITCH) {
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
            } else if (curMenuState == STA_OTHERS_MENU_SWITCH) {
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
                        // LDC steps up and wraps: 3 becomes 0.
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
            } else if (curMenuState == STA_AI_MENU_SWITCH) {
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
                            mHandler.removeMessages(SET_AI_FUCTION);
                            mHandler.sendEmptyMessageDelayed(SET_AI_FUCTION, 1000);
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
            } else if (curMenuState == STA_VIDEO_SETTING_MENU_CREATE) {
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
            // Up and down nudge the camera by up_down_value (10), direction 1 for up and 0 for
            // down, only when enabled and no menu is shown.
            if (canUpDown && curMenuState == STA_NO_MENU) {
                UVCCameraApplication.mUVCCameraProxy.setCameraUpDown(mUsbDevice, 1, up_down_value);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (canUpDown && curMenuState == STA_NO_MENU) {
                UVCCameraApplication.mUVCCameraProxy.setCameraUpDown(mUsbDevice, 0, up_down_value);
            }
        }

        // Keys not consumed above go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
	 /**
	  * Confirming an LDC change is treated as a camera restart: the menu closes and
	  * cameraRebooting is set before the level is sent, so the rebooting tip shows while no device
	  * is listed. Cancel leaves the level only in mLDCLevel, so the next exit from the others menu
	  * asks again.
	  */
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
                 // MENU_STATE_PREVIEW_NO_MENU has the value of STA_NO_MENU, so this closes every
                 // menu.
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

     /**
      * Confirms a portrait-mode change. Confirming closes the menu, sets cameraRebooting and sends
      * the value; Cancel leaves the camera unchanged.
      */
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

     /**
      * Asks before flashing from removable storage; confirming runs startUpdate.
      */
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
                 // The cancel value equals STA_ABOUT_CAMERA_MENU_BACKTO. Only the state changes
                 // here; the screen follows on the next processMenuState.
                 curMenuState = MENU_STATE_EXIT_TO_ABOUT_CAM;
             }
         }, R.style.Dialog_a).show();
     }

     /**
      * Offers to flash downloaded firmware. Confirming sets START_DFU_MODE and tells the camera to
      * enter DFU; initCamera then looks for the download-mode device.
      */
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
                 // START_DFU_MODE is set before setDFUStatus, so device events that follow already
                 // see the update request.
                 START_DFU_MODE = true;
                 UVCCameraApplication.mUVCCameraProxy.setDFUStatus(mUsbDevice, true);
             }

             @Override
             public void doCancel() {
             }
         }, R.style.Dialog_a).show();
     }

     /**
      * Offers to install a downloaded app. isForce controls the update button through setButton.
      * Cancel or dismissal lets the firmware check run once if a camera is previewing.
      */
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
         // isForce is passed as setButton's second argument, which the face dialog sets to false.
         appDialog.setButton(getString(R.string.update), isForce);
         // Dismissal takes the same path as Cancel, so the firmware check is not skipped.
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

     /**
      * Both getters ask the proxy about mUsbDevice each time they are called, with no caching
      * here.
      */
     private String getCameraFwVersion() {
         return UVCCameraApplication.mUVCCameraProxy.getCameraFwVersion(mUsbDevice);
     }

     private String getCameraModelName() {
         return UVCCameraApplication.mUVCCameraProxy.getCameraModelName(mUsbDevice);
     }

     /**
      * Saves the pair first and then sends one value to the camera: neither gives 1, mirror only
      * 4, flip only 2, and both 3.
      */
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

     /**
      * Every caller flips compatible first and passes it, so the test holds and the value is
      * saved. TextureViewMode becomes !compatible, and the preview restarts 200 ms later through
      * MESSAGE_REOPEN_VIEW, which runs START_PRIVIEW.
      */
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
             // While recording, back only stops the recording.
             isRecording = false;
             if (mCameraMuxer != null)
                 mCameraMuxer.stop();
         } else {
             isExiting = true;
             try {
                 unregisterReceiver();
                 // The exit tip is queued before the camera and decoders are released. Exceptions
                 // during release are logged so the exit still happens.
                 mHandler.sendEmptyMessage(SHOW_EXIT_TIPS);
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
             // MESSAGE_BACK_KEY_EXIT has EXIT_APP's value, so the process ends 1 s later.
             // super.onBackPressed is not called.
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
                 // INIT_ALL is posted whatever was granted; missing write permission only blocks
                 // the capture and record entries later, through Constants.CAN_WRITE_STORAGE.
                 mHandler.sendEmptyMessageDelayed(INIT_ALL, 500);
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

     /**
      * Shows the screen for curMenuState by toggling list visibility and building adapters. The
      * STA_ values select MENU_STATE_ cases of equal value, and states with no case change
      * nothing.
      */
     private void processMenuState() {
         switch (curMenuState) {
             case MENU_STATE_PREVIEW_NO_MENU:
                 // The TextureView is hidden whenever SurfaceView mode is active.
                 if (mTextureView != null && !TextureViewMode) {
                     mTextureView.setAlpha(0f);
                 }
                 // Undoes the recording switch to H264: the user's mode is restored, and the
                 // preview restarts through MESSAGE_REOPEN_VIEW (START_PRIVIEW).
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
                 // Row 0 is skipped so the first actionable row is highlighted.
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
                 // Recording needs a platform H264 decoder. An H265 preview on a host not listed
                 // for H265 recording is switched to H264 and restarted; LAST_PREVIEW_MODE keeps
                 // the original mode for later.
                 if (!SUPPORT_H264) {
                     Toast.makeText(mContext, R.string.record_not_support, Toast.LENGTH_LONG).show();
                     return;
                 }
                 if (PREVIEW_MODE == PREVIEW_H265_MODE && !isSupportH265Recording()) {
                     Toast.makeText(mContext, R.string.record_by_h264, Toast.LENGTH_LONG).show();
                     UVCCameraApplication.mUVCCameraProxy.stopPreview(mUsbDevice);
                     PREVIEW_MODE = PREVIEW_H264_MODE;
                     UVCCameraApplication.mUVCCameraProxy.setPreviewSize(mUsbDevice, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
                     mHandler.sendEmptyMessageDelayed(MESSAGE_REOPEN_VIEW, 200);
                 }
                 decibelBarlayout.setVisibility(View.INVISIBLE);
                 lv_main_menu.setVisibility(View.INVISIBLE);
                 tv_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_exit_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_cur_mode_tip.setText(getResources().getString(R.string.record_mode_tip));
                 tv_cur_mode_tip.setTextColor(getResources().getColor(R.color.WHITE));
                 // Free space is checked right away, so low space warns before recording starts.
                 mHandler.sendEmptyMessage(CHECK_AVAILABLE_SPACE);
                 break;
             case MENU_STATE_RECORDING:
                 tv_cur_mode_tip.setVisibility(View.VISIBLE);
                 tv_exit_cur_mode_tip.setVisibility(View.VISIBLE);
                 decibelBarlayout.setVisibility(View.VISIBLE);
                 // The bars start empty for each recording.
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
                 // The preview stops while the browser runs. onResume restarts it while the state
                 // is still the browser state, and onStop then skips its own stop.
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
                 // The DFU prompt is a dialog; the lists stay as they were.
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
			// The camera chooser opened from the menu and the one opened at startup share one
			// screen.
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

     /**
      * Rebuilds the storage list from the current volumes. A chosen UUID that is no longer present
      * reverts to the internal card before the adapter marks the selection.
      */
     private void showStorageChooseMenu() {
         mStorageList.clear();
         mStorageList = MyStorageManager.getStorageListInfo(mContext);
         List<String> stringList = new ArrayList<String>();
         for (StorageInfo mStorageInfo : mStorageList) {
             stringList.add(mStorageInfo.path);
         }
         Log.d("LIUX", "storageList:" + mStorageList.size());
         // Checks the UUID against the fresh list; the fallback here is not saved until a volume
         // is chosen or refreshStorageList runs.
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

	/**
	 * Lists every USB device as "product\ndevice name" and marks the current one. The list order
	 * becomes mUsbDeviceList's order, which the click handler relies on.
	 */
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

    /**
     * Builds the mirror/flip rows with the current values. Clicks toggle one value and send the
     * pair through setCameraMirrorFlip.
     */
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

    /**
     * Fills the shared DeviceInfo from the camera when one is present, so with no camera the
     * previous values are shown.
     */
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

    /**
     * Runs CheckVersion on a new thread; its results come back to mHandler as the CHECK_ and
     * download messages.
     */
    private void checkUpdate(int from) {
        CheckVersion mCheckVersion = new CheckVersion(mHandler,mContext,from);
        Thread thread = new Thread(mCheckVersion);
        thread.start();
    }

    /**
     * Builds the others menu. The 9381 uses menu_others and other models menu_others_333.
     */
    private void showOthersMenu() {
        String[] arrOtherMenu;
        if (CAMERA_MODEL_NAME != null && CAMERA_MODEL_NAME.equals("9381")) {
            arrOtherMenu = getResources().getStringArray(R.array.menu_others);
        } else {
            arrOtherMenu = getResources().getStringArray(R.array.menu_others_333);
        }
        List<String> listOtherMenu = Arrays.asList(arrOtherMenu);
        // LDC and portrait values come from the camera each time the menu opens.
        mLDCLevel = UVCCameraApplication.mUVCCameraProxy.getCameraLDCLevel(mUsbDevice);
        mPortraitMode = UVCCameraApplication.mUVCCameraProxy.getPortraitMode(mUsbDevice);
		    // The snapshot lets the exit handlers detect an LDC change.
		    mLastLDCLevel = mLDCLevel;
        // Row values: compatible, device filter (1 when off), microphone (1 when off), LDC level,
        // up/down and portrait.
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

    /**
     * Builds the AI menu from the camera's current function and speed. Clicks step the function or
     * mode left or right like the keys, and changes restart the preview 1 s later.
     */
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
                        // The function is read from the camera again before stepping, so the step
                        // starts from the camera's real state.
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
                            mHandler.removeMessages(SET_AI_FUCTION);
                            mHandler.sendEmptyMessageDelayed(SET_AI_FUCTION, 1000L);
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

    /**
     * Rebuilds the camera-setting list and keeps the row highlighted before the rebuild, so
     * returning from a submenu lands on the entry left.
     */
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
        // The selection is restored by position, so list resources of different lengths can leave
        // it past the end.
        lv_camera_setting.requestFocus(position);
        lv_camera_setting.setSelection(position);
    }

    /**
     * Fills the face menu; its rows 1 and 2 open enrollment and the face list through the item
     * click handler.
     */
    private void showFaceManagerMenu () {
        String[] arrCameraSettingMenu = getResources().getStringArray(R.array.menu_face_manager);
        List<String> listCameraSetting = Arrays.asList(arrCameraSettingMenu);
        SettingMenuListAdapter settingMenuListAdapter = new SettingMenuListAdapter(mContext, R.layout.setting_menu_item, listCameraSetting);
        lv_face_menu.setAdapter(settingMenuListAdapter);
        lv_face_menu.requestFocus();
    }

    /**
     * The 9381 uses a camera-control list with the extra rows; the highlight starts on row 1.
     */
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

    /**
     * The About list starts with row 1 highlighted; its rows are handled by index in the click and
     * key handlers.
     */
    private void showAboutCameraMenu() {
        String[] arrAboutCameraMenu = getResources().getStringArray(R.array.menu_about_camera);
        List<String> listAboutCamera = Arrays.asList(arrAboutCameraMenu);
        SettingMenuListAdapter cameraAboutMenuAdapter = new SettingMenuListAdapter(mContext, R.layout.setting_menu_item, listAboutCamera);
        lv_about_camera.setAdapter(cameraAboutMenuAdapter);
        lv_about_camera.requestFocus();
        lv_about_camera.setSelection(1);
    }

    /**
     * -1 marks a value never stored for this camera, so it is left to the camera. Each stored
     * value is sent and replaced by the value the camera reports, then all five are saved.
     */
    private void initVideoIQParams() {
        Log.d("LIUX","initVideoIQParams-bri"+VideoParams.brightness+";contrast:"+VideoParams.contrast+";bklight:"+VideoParams.backlightCompensation);
        // flags: brightness, contrast, backlight compensation, saturation, sharpness
        if (VideoParams.brightness != -1)
            VideoParams.brightness = setVideoIQValue(0x80000001, VideoParams.brightness);
        if (VideoParams.contrast != -1)
            VideoParams.contrast = setVideoIQValue(0x80000002, VideoParams.contrast);
        if (VideoParams.backlightCompensation != -1)
            VideoParams.backlightCompensation = setVideoIQValue(0x80000100, VideoParams.backlightCompensation);
        if (VideoParams.saturation != -1)
            VideoParams.saturation = setVideoIQValue(0x80000008, VideoParams.saturation);
        if (VideoParams.sharpness != -1)
            VideoParams.sharpness = setVideoIQValue(0x80000010, VideoParams.sharpness);
        // Saving here keeps the stored values equal to what the camera accepted.
        saveVideoParams();
        Log.d("LIUX","initVideoIQParams end -bri"+VideoParams.brightness+";contrast:"+VideoParams.contrast+";bklight:"+VideoParams.backlightCompensation);
    }

    /**
     * Builds the video settings list. Values still -1 are read from the camera first, so the
     * sliders show real values, and they are then saved.
     */
    private void showVideoSettingMenu() {
        String[] arrVideoSettinggMenu = getResources().getStringArray(R.array.menu_video_setting);
        List<String> listCameraSetting = Arrays.asList(arrVideoSettinggMenu);
        // Only unknown values are read; values already stored or applied are shown as they are.
        if(VideoParams.brightness==-1) {
            VideoParams.brightness = getVideoIQValue(0x80000001);
        }

        if(VideoParams.contrast==-1) {
            VideoParams.contrast = getVideoIQValue(0x80000002);
        }
        if(VideoParams.backlightCompensation==-1) {
            VideoParams.backlightCompensation = getVideoIQValue(0x80000100);
        }
        Log.d("LIUX","showVideoSettingMenu-bri"+VideoParams.brightness+";contrast:"+VideoParams.contrast+";bklight:"+VideoParams.backlightCompensation);
        saveVideoParams();

        VideoSettingMenuListAdapter videoSettingMenuAdapter = new VideoSettingMenuListAdapter(mContext, R.layout.video_setting_menu_item, listCameraSetting, mVideoParams);
        videoSettingMenuAdapter.setOnSeekBarListener(onSeekBarListener);
        lv_second_settings_list.setAdapter(videoSettingMenuAdapter);
        lv_second_settings_list.requestFocus();
        lv_second_settings_list.setSelection(0);
    }

    /**
     * Builds the resolution rows from the filtered list and highlights the running size. A row
     * reads like "<frameFormat>:x1920 X 1080x@30FPS", with the "x@..FPS" part only when a frame
     * rate is listed.
     */
    private void showResolutionMenu(){
        int defauteIndex = getAllPreviewSizes() ;
        List<String> previewStrs = new ArrayList<String>();
        int i=0 ;
        // Re-evaluates MJPEG support, so a changed device filter takes effect in this menu.
        SUPPORT_MJPG = isSupportMJPG();
        for (Size size : mPreviewSizeList) {
            Log.e("WZX","size = " + size.toString());
            String fps = "" ;
            // Only the first listed frame rate is shown, truncated to an integer.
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
    /**
     * Lists the stored names for face IDs 1 to 10 as "id%name", for example "3%name", and lets
     * rows be checked for deletion.
     */
    private void showFaceManagerList(){
        Map<Integer, String> faceName = getFaceNames();
        mFaceManagerList = new ArrayList<String>();
        // IDs without a stored entry in getFaceNames are left out.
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


    /**
     * Returns -1 when no proxy exists, the same marker used for "not stored".
     */
    private int getVideoIQValue(int flag){
        return UVCCameraApplication.mUVCCameraProxy!=null?UVCCameraApplication.mUVCCameraProxy.getVideoIQValue(mUsbDevice, flag):-1;
    }
    /**
     * Builds the per-camera key prefix "vid_pid_model_": for example, vendor 1234, product 5678
     * and model 9381 give "1234_5678_9381_". A missing model gives "unknown"; no device or proxy
     * gives "unknown_".
     */
    private String getParamPrefixName(){
        if(mUsbDevice!= null && UVCCameraApplication.mUVCCameraProxy != null){
            int vid =  mUsbDevice.getVendorId() ;
            int pid =  mUsbDevice.getProductId();
            String modename = CAMERA_MODEL_NAME;
            if(modename == null || modename.equals("")){
                modename = "unknown";
            }
            String param_prefix =  vid + "_"+pid+"_"+modename+"_";
            return param_prefix ;
        }
        return "unknown_";
    }
    /**
     * Reads the global (not per-camera) toggles. Indexes 0 to 2 match the array order passed to
     * saveOthersParams: compatible, canUpDown, AUDIO_MIC. The current values serve as defaults.
     */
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
    /**
     * AI sub-modes are global; the current fields serve as defaults.
     */
    private void readAIParams(){
        sharedPreferences = getSharedPreferences("camera_params", Context.MODE_PRIVATE);
        
        mFaceAIMode =  sharedPreferences.getInt("aisettings_facemode", mFaceAIMode);
        mBodyAIMode =  sharedPreferences.getInt("aisettings_bodymode", mBodyAIMode);
        mHandAIMode =  sharedPreferences.getInt("aisettings_handmode", mHandAIMode);
        
    }
    
    /**
     * Loads this camera's saved size, mode, mirror/flip, image values and storage UUID, keyed by
     * getParamPrefixName. It needs CAMERA_MODEL_NAME already read.
     */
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
            // A saved size is used only if width, height and mode were all stored; otherwise the
            // current values stay.
            if(pre_width != 0 && pre_height != 0 && pre_mode != -1){
                PREVIEW_HEIGHT = pre_height ;
                PREVIEW_WIDTH = pre_width ;
                PREVIEW_MODE = pre_mode;
                LAST_PREVIEW_MODE = pre_mode ;
            }
            
            // Mirror and flip default to off for a camera never seen before.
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
           // Each missing image value reads as -1, which initVideoIQParams and
           // showVideoSettingMenu treat as "ask the camera".
           VideoParams.brightness = sharedPreferences.getInt(video_vid_pid_brightness, -1);
           VideoParams.contrast = sharedPreferences.getInt(video_vid_pid_contrast, -1);
           VideoParams.saturation = sharedPreferences.getInt(video_vid_pid_saturation, -1);
           VideoParams.sharpness = sharedPreferences.getInt(video_vid_pid_sharpness, -1);
           VideoParams.backlightCompensation = sharedPreferences.getInt(video_vid_pid_backlightCompensation, -1);
           
           String storage_vid_pid_choosed_uuid = param_prefix + "UUID";
           // Read after initAll already resolved storage with the old value; the next refresh or
           // storage menu uses this one.
           mStorageChoosedUUID = sharedPreferences.getString(storage_vid_pid_choosed_uuid, Constants.INTERNAL_SDCARD_UUID);
           
        }
    }
    
    
    /**
     * Requests USB permission for mUsbDevice; the connect callbacks take over from there. A
     * download-mode device also starts the update preparation: it finds the model, picks the
     * removable volume and chooses the source of the image files.
     */
    public void connectCamera() {
        if (mUsbDevice != null) {
            // Skips a device that is already connected.
            if (mConnectedUsbDeviceName.equals(mUsbDevice.getDeviceName()))
                return;

            UVCCameraApplication.mUVCCameraProxy.requestPermission(mUsbDevice);
            USBMonitor mUSBMonitor = UVCCameraApplication.mUVCCameraProxy.getUSBMonitor();
            String device_info = mUSBMonitor.getDeviceInfo(mUsbDevice).toString();
            Log.e("WZX", "device info = " + device_info);
            Log.e("WZX", ",mUsbDevice.getInterfaceCount() = " + mUsbDevice.getInterfaceCount());
            // Download mode is recognised by the product string; the model then comes from the
            // interface count.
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
                // The first volume other than the internal card becomes the update source root.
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
                // Sources in priority order: an unpacked model folder on removable storage
                // (flashed from there), an unpacked folder in the cache, then a zip on removable
                // storage, which is copied and unpacked first. In the first two cases flashing
                // begins once onConnected arrives.
                if(updateUSBFile.exists()){
                    Log.d("wwj","fileexists return");
                    updateUSB = true;
                    DFU_MODE = true;
                    updateFileOK = true;
                    return;
                }
                
                // An unpacked folder in the external cache is used as is.
                if(updateFile.exists()){
                    updateUSB = false;
                    DFU_MODE = true;
                    updateFileOK = true;
                    return;
                }
                // updatePath now names the zip, which the MD5 check later compares with the cached
                // copy.
                updatePath += File.separator + device_model + ".zip";
                Log.e("WZX", "updatePath = " + updatePath);
                File usbFile = new File(updatePath);
                if (usbFile.exists()) {
                    DFU_MODE = true;
                    updateCopyThread(mContext, updatePath, device_model);
                } else {
                    // With no update source the tip changes after 2 s, and DFU_MODE stays off.
                    mHandler.sendEmptyMessageDelayed(SET_NO_USB, 2000);
                }
            }

        }
    }

    /**
     * Looks for an unpacked folder or a zip named after CAMERA_MODEL_NAME on the first removable
     * volume. If either exists, the camera is told to enter DFU and START_DFU_MODE is set, so
     * initCamera picks the download-mode device that appears. Both ready flags are cleared first,
     * so flashing waits for both again.
     */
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
        // An unpacked folder wins and is flashed directly from removable storage (updateUSB).
        if (usbFile.isDirectory() && usbFile.list().length > 0){
            Toast.makeText(mContext, getString(R.string.find_update_file)+" for "+device_model, Toast.LENGTH_LONG).show();
            curMenuState = STA_NO_MENU;
            processMenuState();

            // updatePath is set to the zip path in both branches.
            updatePath = file.getPath();
            START_DFU_MODE = true;
            updateUSB = true ;
            UVCCameraApplication.mUVCCameraProxy.setDFUStatus(mUsbDevice, true);
        }else if(file.exists()){
            Toast.makeText(mContext, getString(R.string.find_update_zip)+" for "+ device_model, Toast.LENGTH_LONG).show();
            curMenuState = STA_NO_MENU;
            processMenuState();

            updatePath = file.getPath();
            START_DFU_MODE = true;
            UVCCameraApplication.mUVCCameraProxy.setDFUStatus(mUsbDevice, true);
        } else {
            Toast.makeText(mContext, R.string.no_update_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the handler for flashing status; each report is handled on the UI thread.
     */
    private void setDfuCallback() {
        UVCCameraApplication.mUVCCameraProxy.setDFUStatusCallback(mUsbDevice, new IDFUStatusCallback() {
            @Override
            public void onStatus(final int status, final int progress) {
                Log.e("WZX", "onStatus = " + status + ",progress = " + progress + ",mDfuAltIndex = " + mDfuAltIndex);
                // The status report may come from a non-UI thread, so UI changes go through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 reports progress within the current alt, mapped to an overall
                        // percentage per model.
                        if (status == 0) {
                            // Map the progress of the current alt setting to an overall percentage per camera model
                            float newProgress = 0;
                            // 9381 mapping: alts 0 to 3 cover 1% each; alt 4 covers 4 to 14, alt 5
                            // 14 to 24, and alt 6 24 to 100. For example, alt 5 at 50 shows
                            // 19.00%.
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
                                // 333 mapping: alt 0 covers 0 to 12, and alts 2 to 5 cover 22%
                                // each from 12, so alt 3 at 50 shows 12 + 22 + 11 = 45.00%. Alt 1
                                // is skipped by sendDFUCMD.
                                if (mDfuAltIndex == 0) {
                                    newProgress = progress * 0.12F;
                                } else if (mDfuAltIndex > 1) {
                                    newProgress = 12 + (mDfuAltIndex - 2) * 22 + progress * 0.22F;
                                }
                            } else if (CAMERA_MODEL_FOR_DFU == MODEL_9211_FOR_DFU) {
                                // 9211 mapping: each of alts 0 to 2 covers 33% after a 1% base, so
                                // alt 1 at 50 shows 50.50%.
                                newProgress = 1 + mDfuAltIndex * 33 + progress * 0.33F;
                            }

                            // Two decimals, so 19 prints as 19.00.
                            DecimalFormat decimalFormat = new DecimalFormat("0.00");// 构造方法的字符格式这里如果小数不足2位,会以0补足.
                            String progress_s = decimalFormat.format(newProgress);// format 返回的是字符串
                            cameraTipSetText(getString(R.string.camera_updating) + progress_s + "%");
                            cameraTipSetVisibility(View.VISIBLE);
                            if (circle_progress.getVisibility() != View.VISIBLE) {
                                circle_progress.startAnimation(circleAnim);
                                circle_progress.setVisibility(View.VISIBLE);
                            }

                            // Progress 100 on the last alt of the model shows completion and
                            // clears the connected name, so the camera can reconnect.
                            if (progress == 100 && ((CAMERA_MODEL_FOR_DFU == MODEL_333_FOR_DFU && mDfuAltIndex == 5) || (CAMERA_MODEL_FOR_DFU == MODEL_9381_FOR_DFU && mDfuAltIndex == 6) || (CAMERA_MODEL_FOR_DFU == MODEL_9211_FOR_DFU && mDfuAltIndex == 2))) {


                                cameraTipSetText(R.string.camera_update_complete);
                                cameraTipSetVisibility(View.VISIBLE);
                                mConnectedUsbDeviceName = "";

                            }
                        } else if (status == 1) {
                            // Status 1 at 100 ends DFU mode and marks a reboot. The tip shows
                            // failure if any step failed, otherwise the rebooting spinner.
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

                            // Status 3 at 100 finishes an alt. Earlier alts move on to the next
                            // index, which sendDFUCMD may skip further; the last alt shows
                            // completion unless a failure was recorded.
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
                            // Any -1 status marks the whole update failed, and that text stays
                            // through the reboot.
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



    // 升级时拷贝并解压升级文件
    private void updateCopyThread(final Context mContext, final String updatePath, final String deviceModel) {
        // Copies the update zip into the external cache, unpacks it into a folder named after the
        // model, and posts MD5_CHECK with the model. Any exception marks the update failed on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An unknown model keeps an empty list for ZipUtil.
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
                    // The zip copied by updateCopy keeps its file name, which must be
                    // "<model>.zip" for this path to find it.
                    ZipUtil.unZip(new File(newPath + File.separator + deviceModel + ".zip"), new File(newPath + File.separator + deviceModel));
                    Message msg = new Message();
                    msg.what = MD5_CHECK;
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceModel", deviceModel);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failure is shown on the UI thread, and DFU_FAILED keeps later steps from
                    // showing success.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DFU_FAILED = true;
                            cameraTipSetText(R.string.camera_update_failed);
                            cameraTipSetVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies one file into newPath, keeping its name, in 5 KiB chunks, creating the folder first.
     * A missing source copies nothing without error. Exceptions are logged and rethrown so
     * updateCopyThread reports failure.
     */
    private void updateCopy(String oldPath, String newPath) throws IOException {
        try {
            File newFile = new File(newPath);
            newFile.mkdirs();
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(oldFile);
                     FileOutputStream fileOutputStream = new FileOutputStream(newPath + File.separator + oldFile.getName().toString())) {
                    // A 5 * 1024 byte buffer; the last read may be shorter, and len bounds each
                    // write.
                    byte b[] = new byte[5 * 1024];
                    int len = 0;
                    while ((len = fileInputStream.read(b)) != -1) {
                        fileOutputStream.write(b, 0, len);
                    }
                    fileOutputStream.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Sends the DFU command for the given alt index; a missing image file skips to the next index.
    private void sendDFUCMD(final int index) {
        // Records the alt as current before sending, so the status callback maps progress to it.
        mDfuAltIndex = index;
        Log.e("WZX", "sendDFUCMD index = " + index + ",CAMERA_MODEL_FOR_DFU = " + CAMERA_MODEL_FOR_DFU + ",updatePath = " + updatePath);
        if (CAMERA_MODEL_FOR_DFU == MODEL_9381_FOR_DFU) {   //9381

            String pathMode = mContext.getExternalCacheDir().getPath() + File.separator + "9381";
            // updateUSB switches the image root from the cache copy to the model folder on
            // removable storage.
            if (updateUSB) {
                pathMode = updatePath + File.separator + "9381";
                Log.d("wwj", "CMDupdatepath" + pathMode);
            }

            switch (index) {

                // Alt 0 and alt 1 send the same boot image.
                case 0://boot
                    File file0 = new File(pathMode + "/boot/u-boot_spinand.xz.img.bin");

                    if (file0.exists()) {
                        String cmd = " -D " + file0.getPath() + " --alt 0";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        sendDFUCMD(index + 1);
                    }
                    break;

                // A missing file skips ahead by calling this method with the next index, which
                // updates mDfuAltIndex.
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

                // Alt 3 resends the kernel image sent for alt 2.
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

                // The last alt adds -R to its command. If its image is missing, " -R -e" is sent
                // instead of flashing, so the sequence still ends.
                case 6: //customer
                    File file6 = new File(pathMode + "/customer.ubifs");

                    if (file6.exists()) {
                        String cmd = " -R -D " + file6.getPath() + " --alt 6";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    } else {
                        // A missing last image still sends a final command, so the camera is
                        // released.
                        String cmd = " -R -e";
                        UVCCameraApplication.mUVCCameraProxy.sendDFUCMD(mUsbDevice, cmd);
                    }
                    break;
            }
        } else if (CAMERA_MODEL_FOR_DFU == MODEL_333_FOR_DFU) {    //333
            // 333 layout: alt 0 boot, alt 2 kernel, alt 3 rootfs, alt 4 miservice, alt 5 customer.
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
                    // Alt 1 has no image for this model and always moves straight to alt 2.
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

            // 9211 layout: alt 0 boot, alt 1 misc, alt 2 rtos, which is last and carries -R.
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
                        // The last alt of this model adds -R.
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
        // Fetches the camera's sizes, repairs PREVIEW_MODE if the camera lacks that format,
        // filters by decode support and platform limits, and returns the index of the running size
        // in the filtered list. If the running size is gone, it switches to the first entry,
        // turning H265 into H264, and returns that entry's index, or -1 if none matches.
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

            // Any H264 size marks H264 supported, even if the codec scan found no H264 decoder.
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

        // Only one fallback applies. Missing H264 moves to H265, then MJPEG; missing H265 moves to
        // H264, then MJPEG; missing MJPEG moves to H264, then H265. For example, an H264 setting
        // on a camera with only H265 and MJPEG becomes 3.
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
            // A size is kept only when the flag for its frame_type is set.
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
                // With the filter on, it also drops widths under 640, widths under 720 when
                // onlyHighSize is set, MJPEG wider than 1920, and H264 wider than 1920 on hosts in
                // not_support_2k_h264.
                if ( (onlyHighSize && (size.width < 720)) || size.width < 640 ||
                        ((size.frame_type == 1) && (size.width > 1920)) ||
                        ((size.frame_type == 2) && (size.width > 1920) && !isSupport2KH264())) {
                    continue;
                }
            }
            // i counts kept sizes only, so the index matches the resolution menu rows.
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT && size.frame_type == PREVIEW_MODE) {
                defauteIndex = i;
            }
            i++;
            tmpSize.add(size);

        }

        // The fetched list is replaced in place by the kept sizes.
        mPreviewSizeList.clear();
        mPreviewSizeList.addAll(tmpSize);
        //List保存了支持的所有preview分辨率。
        if (mPreviewSizeList != null && mPreviewSizeList.size() > 0 && defauteIndex == -1) {
            // With the running size filtered out, the first kept size becomes current.
            Size size = mPreviewSizeList.get(0);
            PREVIEW_WIDTH = size.width;
            PREVIEW_HEIGHT = size.height;
            PREVIEW_MODE = size.frame_type;
            // H265 becomes H264 with the same width and height; the search below may then find no
            // match and leave -1.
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

        // Whatever mode results becomes the user's mode, so the no-menu state does not revert it.
        LAST_PREVIEW_MODE = PREVIEW_MODE;
        Log.e("WZX", "showAllPreviewSizes =======================PREVIEW_MODE = " + PREVIEW_MODE);
        return defauteIndex;
    }

    /**
     * Only logs the still-image sizes the camera reports; the still size used stays
     * STILL_IMAGE_WIDTH by STILL_IMAGE_HEIGHT.
     */
    private void getAllStillImageSizes() {
        List<Size> support_picsize_list = UVCCameraApplication.mUVCCameraProxy.getSupportedStillImageSizes(mUsbDevice);
        for (Size size : support_picsize_list) {
            Log.e("WZX", "stillImageSize = " + size.toString());
        }
    }


    /**
     * Saves the chosen storage UUID under this camera's prefix with a synchronous commit.
     */
    private void saveStorageChoosedUUID(String uuid) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        String param_prefix = getParamPrefixName();

        final String storage_vid_pid_choosed_uuid = param_prefix + "UUID";

        editor.putString(storage_vid_pid_choosed_uuid, uuid);
        editor.commit();//提交修改
    }

    /**
     * Saves width, height and mode under this camera's prefix; readPreviewParams uses them only
     * when all three are present.
     */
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

    /**
     * Saves mirror and flip under this camera's prefix; setCameraMirrorFlip calls it on every
     * change.
     */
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

    /**
     * Saves each flag under "othersettings_" plus its index, so the array order must stay
     * compatible, canUpDown, AUDIO_MIC to match readCompatibleParams.
     */
    private void saveOthersParams(boolean[] othersettings) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器

        // The index in the array decides the key, for example othersettings_2 for AUDIO_MIC.
        for (int i = 0; i < othersettings.length; i++) {
            String other_setting = "othersettings_" + i;
            editor.putBoolean(other_setting, othersettings[i]);
        }
        editor.commit();//提交修改

    }

    /**
     * Saves the three AI sub-modes under fixed keys shared by all cameras.
     */
    private void saveAIParams(int FaceAIMode, int BODYAIMode, int HANDAIMode) {
        sharedPreferences = getSharedPreferences("camera_params", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器

        editor.putInt("aisettings_facemode", FaceAIMode);
        editor.putInt("aisettings_bodymode", BODYAIMode);
        editor.putInt("aisettings_handmode", HANDAIMode);
        editor.commit();
    }


    /**
     * Saves all five image values under this camera's prefix, including -1 for values never
     * learned.
     */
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


    /**
     * Returns the value the camera reports after setting it, or the requested value when no proxy
     * exists.
     */
    private int setVideoIQValue(int flag, int requestParam) {
        if (UVCCameraApplication.mUVCCameraProxy != null)
            return UVCCameraApplication.mUVCCameraProxy.setVideoIQValue(mUsbDevice, flag, requestParam);
        else
            return requestParam;
    }

    /**
     * Returns the camera's default after a reset, or 0 when no proxy exists.
     */
    private int resetVideoIQValue(int flag) {
        if (UVCCameraApplication.mUVCCameraProxy != null)
            return UVCCameraApplication.mUVCCameraProxy.resetVideoIQValue(mUsbDevice, flag);
        else
            return 0;
    }

    /**
     * The first availability stores the texture; later ones re-attach that stored texture to the
     * view, so the decoder's Surface remains valid. The decoder is created here if
     * ON_START_PRIVIEW has not yet done so.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.e("WZX", "!!!!!!!!!!!!!!!!!!!!!!onSurfaceTextureAvailable  = " + width + "x" + height);
        firstTextureUpdated = true;

        // Kept the first time; setSurfaceTexture then re-attaches it after the view recreates its
        // own.
        if (mSurfaceTexture == null) {
            mSurfaceTexture = surface;
        } else {
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }


        // Configured immediately only in TextureViewMode; otherwise ON_START_PRIVIEW configures
        // the SurfaceView decoder.
        if (mTextureViewDecoder == null) {
            mTextureViewDecoder = new HardwareDecoder(new Surface(mSurfaceTexture), mHandler);
            if (TextureViewMode) {
                CameraCaptureDecoderOK = mTextureViewDecoder.setMediaCodec(PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                if (!CameraCaptureDecoderOK) {
                    mHandler.sendEmptyMessage(CODEC_INIT_ERROR);
                } else {
                    mHandler.sendEmptyMessage(CODEC_INIT_SUCCESS);
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * The first update after firstTextureUpdated is set is skipped. Later updates in
     * TextureViewMode reveal the view and hide the connecting tip.
     */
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

    /**
     * Returning false means the TextureView does not release the SurfaceTexture, which
     * onSurfaceTextureAvailable re-attaches later.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }
    /**
     * Installs the APK saved at Constants.APK_PATH.
     */
    private void installAPK() {
        String filePath = Constants.APK_PATH;
        installApk(filePath);
    }

    /**
     * Opens the package installer for the file; a missing file does nothing.
     */
    private void installApk(String path) {
        Log.e("WZX", "installApk = " + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        File file = new File(path);
        Uri data;
        if (file.exists()) {
            // From API 24 a FileProvider content URI with read permission is needed; older
            // versions take a file URI.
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

    /**
     * Returns the host's product name from the first property in the chain with at least 3
     * characters, or null if none qualifies. The platform lists below are matched against it.
     */
    private String getProductName() {
        String product_name = MySystemProperties.get("ro.aisi.product.model", null);
        // Shorter values are treated as unset and the next property is tried.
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

    /**
     * True when the lower-cased product name contains any entry of support_h265_recording; a null
     * name gives false.
     */
    private boolean isSupportH265Recording() {
        String[] platform_list = getResources().getStringArray(R.array.support_h265_recording);
        String product_name = getProductName();
        Log.e("WZX", "product_name = " + product_name);
        boolean result = false;
        if (product_name != null) {
            for (String str : platform_list) {
                // Only the product name is lower-cased, so list entries must be written in lower
                // case to match.
                if (product_name.toLowerCase().contains(str)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Without the device filter every format counts: YUV and NV12 are enabled and MJPEG is
     * reported supported. With the filter, YUV and NV12 are disabled and MJPEG depends on the
     * support_mjpg list.
     */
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

    /**
     * Without the device filter, 2K H264 is allowed. With it, a product name matching
     * not_support_2k_h264 disallows it, and a null name allows it.
     */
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

    /**
     * True when the product name matches use_surfaceview; onCreate then starts in compatible mode.
     */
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

    /**
     * True when the product name matches use_qfactor, by the same lower-case substring test.
     */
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

    /**
     * An MJPEG preview 1920 or wider takes the picture from the next preview frame and reports
     * success at once. Other cases ask the camera for a still, where 0 means success and the image
     * arrives in mIStillImageCallback.
     */
    private boolean doTriggerStillImage() {
        // in preview mode 1 at 1920 wide or more, the still image is captured from the preview frames
        if (PREVIEW_MODE == 1 && PREVIEW_WIDTH >= 1920) {
            doCapture = true;
            return true;
        }

        // Any non-zero result lets the caller fall back to a TextureView bitmap.
        int result = UVCCameraApplication.mUVCCameraProxy.doTriggerStillImage(mUsbDevice);
        Log.e("WZX", "doTriggerStillImage ret = " + result);
        return result == 0;
    }

    /**
     * Filters every key before onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // All keys are swallowed while flashing, so menus cannot interrupt the update.
        if (DFU_MODE) {
            return true;
        }

        // Any key hides the update-check tip.
        if (check_update_tip.getVisibility() == View.VISIBLE)
            check_update_tip.setVisibility(View.INVISIBLE);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Switches the camera to AI function 6, restarting the preview 1 s later if it changed, then
     * asks for a name. Confirming starts saveFace; cancelling or dismissing returns to the face
     * menu.
     */
    private void showAddFaceDialog() {

        // Function 6 is set here because enrollment relies on the face IDs that the function-6
        // poll and saveFace read.
        mAIFuction = 6;
        if (mAIFuction != UVCCameraApplication.mUVCCameraProxy.getAIFuction(mUsbDevice)) {
            UVCCameraApplication.mUVCCameraProxy.setAIFuction(mUsbDevice, mAIFuction);
            mHandler.removeMessages(SET_AI_FUCTION);
            mHandler.sendEmptyMessageDelayed(SET_AI_FUCTION, 1000);
        }
        final EditText edit = new EditText(mContext);
        ButtonDialog addFaceDialog = new ButtonDialog(mContext, mContext.getString(R.string.add_face), 0, new ButtonDialog.onDialogButtonListener() {
            @Override
            public View createContent() {
                return edit;
            }

            @Override
            public void doComfirm() {
                // An empty name is stored as the text "null", the same placeholder getFaceNames
                // uses.
                String faceName = edit.getText().toString();
                if(faceName.equals(""))
                    faceName = "null";
                // addFace must be set before saveFace starts, since its loop runs only while it is
                // true.
                addFace = true;
                saveFace(faceName);
            }

            @Override
            public void doCancel() {
                // back to the face manager menu
                curMenuState = STA_FACE_MENU;
                processMenuState();
            }
        }, R.style.Dialog_a);
        addFaceDialog.setButton(getString(R.string.ok), false);
        // Dismissing returns to the face menu like Cancel, without starting enrollment.
        addFaceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                curMenuState = STA_FACE_MENU;
                processMenuState();
            }
        });
        addFaceDialog.show();
    }

    /**
     * Enrolls one face on a background thread, looping while addFace is set. It waits for exactly
     * one unenrolled face in the centre box, stores it under the lowest free ID from 1 to 10, and
     * checks the camera now reports that ID. On success it saves the name, shows the tip for 1 s
     * and returns to the face menu.
     */
    private void saveFace(String faceName) {
        Log.e("WZX", "saveFace = " + faceName);
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                // Clearing addFace, from the menu or back key, ends the loop and runs the cleanup
                // at the bottom.
                while (addFace) {
                    List<FaceInfo> curIDs = UVCCameraApplication.mUVCCameraProxy.getCurFaceFeatureID(mUsbDevice);
                    if (isCenterFace(curIDs)) {//判断为一个中心人脸
                        int newID = 0;
                        boolean add_success = false;
                        List<Integer> allIDs = UVCCameraApplication.mUVCCameraProxy.getAllFaceFeatureID(mUsbDevice);
                        // The lowest free ID wins: with 1 and 2 taken, newID is 3. With all ten
                        // taken, newID stays 0.
                        for (int i = 1; i < 11; i++) {
                            if (!allIDs.contains(i)) {
                                newID = i;
                                break;
                            }
                        }
                        Log.e("WZX", "saveFace newID = " + newID);
                        // The save is checked after 500 ms by looking for newID among the faces
                        // currently reported.
                        UVCCameraApplication.mUVCCameraProxy.saveFaceFeature(mUsbDevice, newID);
                        SystemClock.sleep(500);

                        curIDs = UVCCameraApplication.mUVCCameraProxy.getCurFaceFeatureID(mUsbDevice);
                        Log.e("WZX", "saveFace curIDs = " + curIDs);
                        for (FaceInfo faceInfo : curIDs) {
                            // FaceInfo.id must equal the newly saved ID for the save to count.
                            if (faceInfo.id == (newID)) {
                                add_success = true;
                                break;
                            }
                        }

                        if (add_success) {
                            // Names are kept in the "camera_face_id" file, not camera_params.
                            sharedPreferences = mContext.getSharedPreferences("camera_face_id", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            String param_prefix = getParamPrefixName();
                            // The prefix already ends in "_", so the key has two underscores, for
                            // example "1234_5678_9381__3"; getFaceNames builds the same form.
                            String face_id = param_prefix + "_" + newID;
                            edit.putString(face_id, faceName);
                            edit.commit();

                            mDrawView.setAllFaceName(getFaceNames());
                            msg = new Message();
                            // the tip text goes in arg1
                            msg.what = ADD_FACE_TIPS;
                            msg.arg1 = R.string.add_success;
                            mHandler.sendMessage(msg);
                            SystemClock.sleep(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDrawView.clearAll();
                                    add_face_tips.setVisibility(View.INVISIBLE);
                                    curMenuState = STA_FACE_MENU;
                                    processMenuState();
                                }
                            });

                            // Clearing addFace on success ends enrollment; the return skips the
                            // cleanup below, which the UI runnable has already done.
                            addFace = false;
                            return;
                        } else {
                            // A failed save deletes the ID so it is free again, and the loop
                            // retries after 100 ms.
                            UVCCameraApplication.mUVCCameraProxy.delFaceFeatureID(mUsbDevice, newID);
                            SystemClock.sleep(100);
                        }
                    } else {
                        SystemClock.sleep(100);
                    }
                }

                // Reached when addFace was cleared from outside: the overlay and tip are removed
                // on the UI thread.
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

    /**
     * Decides whether exactly one unenrolled face sits in the centre box of DrawView, and posts
     * the matching tip either way: no face, too many faces, ready, or already added. Only the
     * "ready" case returns true.
     */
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
            // The box spans the middle third horizontally and is a square of that width centred
            // vertically. On a 1920x1080 view it runs from x 640 to 1280 and y 220 to 860.
            center_left = mSurfaceViewWidth / 3;
            center_right = center_left * 2;
            center_top = (mSurfaceViewHeight - center_left) / 2;
            center_bottom = center_top + center_left;

            // Preview coordinates are scaled to the view with integer math. At equal sizes, a face
            // at (700,300,1100,800) lies inside the box above.
            left = mSurfaceViewWidth * (face.rect.left) / PREVIEW_WIDTH;
            top = mSurfaceViewHeight * (face.rect.top) / PREVIEW_HEIGHT;
            right = mSurfaceViewWidth * face.rect.right / PREVIEW_WIDTH;
            bottom = mSurfaceViewHeight * face.rect.bottom / PREVIEW_HEIGHT;

            // The face must lie strictly inside the box. id 0 marks a face not yet enrolled; when
            // several faces are centred, the last one decides isAdded.
            if ((left > center_left && right < center_right) && (top > center_top && bottom < center_bottom)) {
                center_face_num++;
                if (face.id == 0) {
                    isAdded = false;
                } else {
                    isAdded = true;
                }
            }
        }

        // Each call posts exactly one tip, so the on-screen hint follows every poll of saveFace.
        if (center_face_num == 0) {
            msg = new Message();
            msg.what = ADD_FACE_TIPS;
            msg.arg1 = R.string.keep_face_in_rect;
            mHandler.sendMessage(msg);
        } else if (center_face_num > 1) {
            msg = new Message();
            msg.what = ADD_FACE_TIPS;
            msg.arg1 = R.string.too_more_face;
            mHandler.sendMessage(msg);
        } else if (center_face_num == 1 && !isAdded) {

            msg = new Message();
            msg.what = ADD_FACE_TIPS;
            msg.arg1 = R.string.can_add;
            mHandler.sendMessage(msg);
            return true;
        } else if (center_face_num == 1 && isAdded) {
            msg = new Message();
            msg.what = ADD_FACE_TIPS;
            msg.arg1 = R.string.added_face;
            mHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Maps each face ID the camera reports to its stored name for this camera; an ID with no
     * stored or empty name maps to "null".
     */
    private Map<Integer, String> getFaceNames() {
        Map<Integer, String> face_names_map = new HashMap<Integer, String>();
        sharedPreferences = getSharedPreferences("camera_face_id", Context.MODE_PRIVATE);
        List<Integer> allIDs = UVCCameraApplication.mUVCCameraProxy.getAllFaceFeatureID(mUsbDevice);
        String param_prefix = getParamPrefixName();
        for (int i = 0; i < allIDs.size(); i++) {
            // The key form prefix + "_" + id matches the one saveFace writes.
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

    /**
     * Centres the video at the largest size that fits the display with its aspect ratio kept.
     * DrawView always gets the margins; the SurfaceView gets them only outside TextureView encoded
     * modes. In TextureView encoded modes, a matrix scales and centres the texture, rotated 90
     * degrees when rotation is true.
     */
    private void updatePreviewScale(boolean rotation) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mSurfaceViewWidth = dm.widthPixels;
        int mSurfaceViewHeight = dm.heightPixels;

        int vWidth = PREVIEW_WIDTH;
        int vHeight = PREVIEW_HEIGHT;

        // The larger ratio decides the fit. A 1280x800 display with a 1920x1080 preview gives
        // ratios 1.5 and 1.35, so the video is 1280x720 with top and bottom margins of 40.
        float wRatio = (float) vWidth / mSurfaceViewWidth;
        float hRatio = (float) vHeight / mSurfaceViewHeight;
        float ratio = Math.max(wRatio, hRatio);

        // Math.ceil rounds the fitted size up, so the margins never leave a gap wider than the
        // video area.
        vWidth = (int) Math.ceil((float) vWidth / ratio);
        vHeight = (int) Math.ceil((float) vHeight / ratio);
        int marginW = (mSurfaceViewWidth - vWidth) / 2;
        int marginH = (mSurfaceViewHeight - vHeight) / 2;

        // One MATCH_PARENT params object with symmetric margins is shared by DrawView and, in the
        // other branch, the SurfaceView.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!rotation) {
            lp.setMargins(marginW, marginH, marginW, marginH);
            mDrawView.setLayoutParams(lp);
        }

        // preview modes 0, 1 and 4 are not scaled through the texture transform
        if (TextureViewMode
                && (PREVIEW_MODE != 0 && PREVIEW_MODE != 1 && PREVIEW_MODE != 4)) {
            // wr and hr are how far the view exceeds the preview in each direction; the smaller
            // one decides the fit.
            float wr = (float) mTextureView.getWidth() / PREVIEW_WIDTH;
            float hr = (float) mTextureView.getHeight() / PREVIEW_HEIGHT;

            Matrix matrix = new Matrix();
            // For rotation the preview's width and height swap roles, and the content is turned 90
            // degrees about the view centre before the fit.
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
                // Without rotation the texture is scaled back to the preview's own size, centred,
                // and then fitted. A 1920x1080 view with a 640x480 preview gives wr 3 and hr 2.25,
                // so 2.25 applies: 1440x1080 with 240-pixel bars at the sides.
                matrix.preTranslate((mTextureView.getWidth() - PREVIEW_WIDTH) / 2, (mTextureView.getHeight() - PREVIEW_HEIGHT) / 2);
                matrix.preScale((float) PREVIEW_WIDTH / mTextureView.getWidth(), (float) PREVIEW_HEIGHT / mTextureView.getHeight());
                if (wr >= hr)
                    matrix.postScale(hr, hr, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
                else
                    matrix.postScale(wr, wr, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
            }

            // The transform takes effect on the next draw, which postInvalidate requests.
            mTextureView.setTransform(matrix);
            mTextureView.postInvalidate();
        } else {
            // In SurfaceView and raw modes the view itself gets the margins, as no texture
            // transform is applied.
            if (!rotation) {
                mSurfaceView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Deletes the external cache directory in the background, including update zips and unpacked
     * images; it runs on each normal camera connect.
     */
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

    /**
     * The logo shows and hides together with the status tip.
     */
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

    /**
     * Clear all deletes every face on the camera and empties the list. Delete removes each checked
     * ID, parsed as a number, then rebuilds the list from the camera.
     */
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

    /**
     * Registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS. onResume calls this on every resume,
     * and onStop unregisters it.
     */
    private void registerHomeKeyReceiver() {
        mHomeKeyReceiver = new HomeWatcherReceiver(this);
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeKeyReceiver, homeFilter);
    }
}
