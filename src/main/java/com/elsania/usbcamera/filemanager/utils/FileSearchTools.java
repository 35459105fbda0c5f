/*
 * Scans one folder on a new thread and reports through the Handler: the caller's what code once
 * mFileArray and mFileList hold the result, or code 102 when the folder cannot be listed. The
 * caller reads the getters after its message arrives.
 */
package com.elsania.usbcamera.filemanager.utils;

import android.os.Handler;
import android.util.Log;

import com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSearchTools {
    private static final String TAG = "FileSearchTools";
    // sent when the folder cannot be listed
    private static final int MSG_PERMISSION_LACK = 102;

    private final PhotoVideoBrowserActivity mActivity;
    private final Handler mHandler;
    private volatile File[] mFileArray = new File[0];
    private volatile List<File> mFileList = new ArrayList<File>();

    public FileSearchTools(PhotoVideoBrowserActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    // lists dir off the main thread, then sends what to the handler
    public void startScan(final File dir, final int what) {
        // Each call starts its own thread; if scans overlap, the one finishing last leaves its
        // result in the fields.
        new Thread() {
            @Override
            public void run() {
                File[] files = dir.listFiles();
                // null means the path could not be listed; the fields keep the previous scan's
                // result.
                if (files == null) {
                    Log.d(TAG, "cannot list " + dir.getAbsolutePath());
                    mHandler.sendEmptyMessage(MSG_PERMISSION_LACK);
                    return;
                }
                mFileArray = files;
                // Hidden entries are dropped, folders come first, then names in order.
                mFileList = Tools.fillList(files, mActivity, 0);
                mHandler.sendEmptyMessage(what);
            }
        }.start();
    }

    public File[] getFileArray() {
        return mFileArray;
    }

    public List<File> getFileList() {
        return mFileList;
    }
}
