/*
 * Fetches a JSON version file over HTTP and turns it into update info for MainActivity's handler:
 * an AppUpdateInfo when from is 0, or one CameraUpdateInfo per board with its FWInfo entries when
 * from is 1. run() blocks on the network through httpGet, so it belongs on a worker thread. Any
 * other from value does nothing. Any failure, whether network, a non-200 status or a missing
 * required JSON field, is only logged.
 */
package com.elsania.usbcamera.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elsania.usbcamera.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the version files from the update server.
 * from 0: app_version.json  -> MainActivity.CHECK_APP_VERSION_SUCCESS with an AppUpdateInfo
 * from 1: camera_version.json -> MainActivity.CHECK_CAMERA_VERSION_SUCCESS with a List<CameraUpdateInfo>
 * Nothing is sent when the server can't be read.
 */
public class CheckVersion implements Runnable {
    private static final String TAG = "CheckVersion";
    /**
     * Public and mutable, so the server can be changed at runtime. The version files are resolved
     * against it, so without a trailing slash its last path segment is replaced.
     */
    public static String UPDATE_SERVER = "http://127.0.0.1:8000/";
    private static final String APP_VERSION_FILE = "app_version.json";
    private static final String CAMERA_VERSION_FILE = "camera_version.json";

    private Handler mHandler;
    private int mFrom;

    public CheckVersion(Handler handler, Context context, int from) {
        mHandler = handler;
        mFrom = from;
    }

    @Override
    public void run() {
        try {
            if (mFrom == 0) {
                URL url = new URL(new URL(UPDATE_SERVER), APP_VERSION_FILE);
                JSONObject json = new JSONObject(httpGet(url));
                AppUpdateInfo info = new AppUpdateInfo();
                info.setVersion(json.getInt("version"));
                // version and url are required, since getInt and getString throw when a key is
                // missing; force defaults to false.
                info.setForce(json.optBoolean("force", false));
                // A relative url in the JSON is resolved against the version file's own location;
                // an absolute one is kept as it is.
                info.setUrl(new URL(url, json.getString("url")).toString());
                Message msg = mHandler.obtainMessage(MainActivity.CHECK_APP_VERSION_SUCCESS, info);
                mHandler.sendMessage(msg);
            } else if (mFrom == 1) {
                URL url = new URL(new URL(UPDATE_SERVER), CAMERA_VERSION_FILE);
                JSONArray boards = new JSONArray(httpGet(url));
                List<CameraUpdateInfo> infos = new ArrayList<>();
                for (int i = 0; i < boards.length(); i++) {
                    JSONObject board = boards.getJSONObject(i);
                    CameraUpdateInfo info = new CameraUpdateInfo();
                    info.setBoard(board.getString("board"));
                    JSONArray fwList = board.getJSONArray("fw_list");
                    for (int j = 0; j < fwList.length(); j++) {
                        JSONObject fw = fwList.getJSONObject(j);
                        FWInfo fwInfo = new FWInfo();
                        // Missing pid, version, upg_model or base_ver become empty strings. A
                        // missing board, fw_list or url aborts the whole list, so no partial
                        // result is sent.
                        fwInfo.setPid(fw.optString("pid"));
                        fwInfo.setVersion(fw.optString("version"));
                        fwInfo.setUpg_model(fw.optString("upg_model"));
                        fwInfo.setBase_ver(fw.optString("base_ver"));
                        fwInfo.setUrl(new URL(url, fw.getString("url")).toString());
                        info.getFwInfoList().add(fwInfo);
                    }
                    infos.add(info);
                }
                Message msg = mHandler.obtainMessage(MainActivity.CHECK_CAMERA_VERSION_SUCCESS, infos);
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.e(TAG, "check version failed, from = " + mFrom + ", " + e);
        }
    }

    /**
     * Returns the whole body as UTF-8 text. Any status but 200 throws, and 5 s connect and read
     * timeouts bound the wait.
     */
    private static String httpGet(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            conn.disconnect();
        }
    }
}
