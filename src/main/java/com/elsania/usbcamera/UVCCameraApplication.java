/*
 * Process-wide application object that keeps a static handle to itself, storage paths for photos
 * and recordings, the app's version, a list of registered activities and per-category lists of
 * scanned media entries. onCreate must run before the media methods, since it creates the six
 * lists they use; it also reads the package version and tries to suppress the hidden-API warning
 * through reflection. setStorageRootPath rewrites the photo and video paths, which are static, so
 * every caller of the getters sees the change. Activities registered with addActivity are finished
 * together by finish or exit.
 */
package com.elsania.usbcamera;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.elsania.camerasdk.UVCCameraProxy;
import com.elsania.usbcamera.filemanager.utils.BaseData;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UVCCameraApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null if called before the application is created.
     */
    private static UVCCameraApplication instance;
    /**
     * Filled by addActivity and walked by exit and finish; nothing in this class removes entries.
     */
    private final List<Activity> mList = new LinkedList<>();

    /**
     * Public and static, but never assigned in this class.
     */
    public static UVCCameraProxy mUVCCameraProxy;
    /**
     * Defaults until setStorageRootPath runs; unlike the built paths, these end with a separator.
     */
    private static String mPhotoPath = "/mnt/sdcard/DCIM/TVCamera/";
    private static String mRecordVideoPath = "/mnt/sdcard/Movies/TVCamera/";
    private static String sdcarPath = "/mnt/sdcard/";
    private static String mStorageRootPath = "";
    private static final String TAG = "UVCCameraApplication";

    private static String localVersionName = "";
    private static int localVersionCode = 0;

    private List<BaseData> allFileList = null;
    private List<BaseData> allFolderList = null;
    private List<BaseData> allPictureFileList = null;
    private List<BaseData> allSongFileList = null;
    private List<BaseData> allVideoFileList = null;
    private List<BaseData> allTextFileList = null;

    public static boolean SCAN_IS_RUNNING = false;
    public static boolean enableOnClick = true;
    public static boolean isStartFromMain = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        allFileList = new ArrayList();
        allFolderList = new ArrayList();
        allPictureFileList = new ArrayList();
        allSongFileList = new ArrayList();
        allVideoFileList = new ArrayList();
        allTextFileList = new ArrayList();

        // Replaces the hard-coded default with the platform's external storage directory.
        sdcarPath = Environment.getExternalStorageDirectory().getPath();

        getAPPLocalVersion();
        closeAndroid9Dialog();
    }

    /**
     * The first block only looks up a hidden constructor and makes it accessible without invoking
     * it; the second sets ActivityThread's mHiddenApiWarningShown to true on the current thread
     * object. Each block catches its own failure, so a missing class or field only prints a stack
     * trace.
     */
    public void closeAndroid9Dialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UVCCameraApplication getInstance() {
        return instance;
    }

    /**
     * Builds both paths without a trailing separator, e.g. "/storage/usb" gives
     * "/storage/usb/DCIM/TVCamera" and "/storage/usb/Movies/TVCamera"; the root is stored
     * unchanged and not checked for null or empty.
     */
    public void setStorageRootPath(String path) {
        mStorageRootPath = path;
        mPhotoPath = mStorageRootPath + File.separator + Environment.DIRECTORY_DCIM + File.separator + "TVCamera";
        mRecordVideoPath = mStorageRootPath + File.separator + Environment.DIRECTORY_MOVIES + File.separator + "TVCamera";

        Log.d("STRONG", "mPhotoPath:"+mPhotoPath);
        Log.d("STRONG", "mRecordVideoPath:"+mRecordVideoPath);
    }

    public String getStorageRootPath() {
        return mStorageRootPath;
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }

    public String getRecordVideoPath() {
        return mRecordVideoPath;
    }

    /**
     * If the package lookup fails, the name stays "" and the code stays 0.
     */
    private void getAPPLocalVersion() {
        PackageManager pMgr = this.getPackageManager();
        try {
            PackageInfo appinfo = pMgr.getPackageInfo(this.getPackageName(), 0);
            localVersionName = appinfo.versionName;
            localVersionCode = appinfo.versionCode;
            Log.d("STRONG", "localVersionName:" + localVersionName + ";localVersionCode:" + localVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public String getAppVersionName() {
        return localVersionName;
    }

    public int getAppVersionCode() {
        return localVersionCode;
    }

    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    /**
     * System.exit runs in finally, so the process ends even if finishing an activity throws.
     */
    public void exit() {
        try {
            for (Activity activity : mList) {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    /**
     * Does not clear the list, so later calls finish the same activities again.
     */
    public void finish() {
        try {
            Log.i(TAG, "finish mList.size(): " + mList.size());
            for (Activity activity : mList) {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // category: 1 audio, 2 video, 3 picture, 4 other
    public final void putMediaData(int category, List<BaseData> value) {
        // Appends rather than replaces, so passing the same list twice duplicates its entries; a
        // category outside 1 to 4 is ignored, and a null value makes addAll throw.
        switch (category) {
            case 1:
                allSongFileList.addAll(value);
                break;
            case 2:
                allVideoFileList.addAll(value);
                break;
            case 3:
                allPictureFileList.addAll(value);
                break;
            case 4:
                allTextFileList.addAll(value);
                break;
        }
    }

    /**
     * Returns a new list copied from the stored one, so callers can change it without touching the
     * cache; an unknown category gives an empty list.
     */
    public final List<BaseData> getMediaData(int category) {
        // This local shadows the field of the same name; the field is not read here.
        List<BaseData> allFileList = new ArrayList();
        switch (category) {
            case 1:
                allFileList.addAll(allSongFileList);
                break;
            case 2:
                allFileList.addAll(allVideoFileList);
                break;
            case 3:
                allFileList.addAll(allPictureFileList);
                break;
            case 4:
                allFileList.addAll(allTextFileList);
                break;
        }
        return allFileList;
    }

    /**
     * Also empties the all-files and folder lists, which nothing in this class fills.
     */
    public final void clearAll() {
        allFileList.clear();
        allFolderList.clear();
        allPictureFileList.clear();
        allSongFileList.clear();
        allVideoFileList.clear();
        allTextFileList.clear();
    }

    /**
     * Leaves the all-files and folder lists untouched.
     */
    public final void clearAllMedia() {
        allPictureFileList.clear();
        allSongFileList.clear();
        allVideoFileList.clear();
        allTextFileList.clear();
    }

    /**
     * The null checks cover calls made before onCreate has created the lists; an unknown category
     * returns false.
     */
    public final boolean hasMedia(int category) {
        boolean has = false;
        switch (category) {
            case 1:
                if (allSongFileList != null && allSongFileList.size() != 0) {
                    has = true;
                } else {
                    has = false;
                }
                break;
            case 2:
                if (allVideoFileList != null && allVideoFileList.size() != 0) {
                    has = true;
                } else {
                    has = false;
                }
                break;
            case 3:
                if (allPictureFileList != null && allPictureFileList.size() != 0) {
                    has = true;
                } else {
                    has = false;
                }
                break;
            case 4:
                if (allTextFileList != null && allTextFileList.size() != 0) {
                    has = true;
                } else {
                    has = false;
                }
                break;
        }
        return has;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only asks the runtime to collect garbage; the call may have no effect.
        System.gc();
    }
}
