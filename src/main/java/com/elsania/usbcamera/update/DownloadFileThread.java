/*
 * Downloads one file on its own thread and reports the result through the handler. An
 * AppUpdateInfo goes first: its APK is saved under its URL's last path segment, recorded in
 * Constants.APK_PATH and announced with its force flag as the message object. Otherwise the
 * FWInfo's zip is saved as <model>.zip and unpacked into a <model> folder beside it. Any exception
 * sends DOWNLOAD_ERROR, and with neither info set nothing is sent.
 */
package com.elsania.usbcamera.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elsania.usbcamera.Constants;
import com.elsania.usbcamera.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK, or the camera firmware zip (unzipped into the cache dir's
 * <model> folder, where MainActivity.connectCamera looks in download mode),
 * and reports DOWNLOAD_APP_SUCCESS / DOWNLOAD_FW_SUCCESS / DOWNLOAD_ERROR.
 */
public class DownloadFileThread extends Thread {
    private static final String TAG = "DownloadFileThread";

    private Context mContext;
    private Handler mHandler;
    private String mSavePath;
    private AppUpdateInfo mAppInfo;
    private FWInfo mFWInfo;

    // savePath: folder to save in, null for the app's external cache dir
    public DownloadFileThread(Context context, Handler handler, String savePath, AppUpdateInfo appInfo, FWInfo fwInfo) {
        mContext = context;
        mHandler = handler;
        mSavePath = savePath;
        mAppInfo = appInfo;
        mFWInfo = fwInfo;
    }

    @Override
    public void run() {
        String dir = mSavePath != null ? mSavePath : mContext.getExternalCacheDir().getPath();
        try {
            if (mAppInfo != null) {
                String url = mAppInfo.getUrl();
                // A URL ending in /app.apk gives <dir>/app.apk, and an existing file of that name
                // is overwritten.
                File apk = new File(dir, url.substring(url.lastIndexOf('/') + 1));
                download(url, apk);
                // Set before the message goes out, so a handler reading APK_PATH sees the new
                // file.
                Constants.APK_PATH = apk.getPath();
                Message msg = mHandler.obtainMessage(Constants.DOWNLOAD_APP_SUCCESS, mAppInfo.isForce());
                mHandler.sendMessage(msg);
            } else if (mFWInfo != null) {
                String model = mFWInfo.getDeviceModel();
                File zip = new File(dir, model + ".zip");
                download(mFWInfo.getUrl(), zip);
                new ZipUtil(mHandler);
                ZipUtil.unZip(zip, new File(dir, model));
                // Sent only after unZip returns, so the folder is complete when the handler
                // reacts.
                mHandler.sendEmptyMessage(Constants.DOWNLOAD_FW_SUCCESS);
            }
        } catch (Exception e) {
            Log.e(TAG, "download failed " + e);
            mHandler.sendEmptyMessage(Constants.DOWNLOAD_ERROR);
        }
    }

    private void download(String fileUrl, File file) throws Exception {
        Log.d(TAG, "download " + fileUrl + " -> " + file);
        // Creates the save folder and any missing parents before the file is opened.
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode() + " for " + fileUrl);
            }
            // try-with-resources closes both streams before the connection is disconnected in
            // finally.
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        } finally {
            conn.disconnect();
        }
    }
}
