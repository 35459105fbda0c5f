package com.elsania.usbcamera.filemanager;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.elsania.usbcamera.R;
import com.elsania.usbcamera.filemanager.utils.ToolStorage;
import com.elsania.usbcamera.filemanager.view.PhotoVideoBrowserLayout;

import java.util.Collections;
import java.util.Map;

// the photo and video browser: a PhotoVideoBrowserLayout over the photo and video folders of the chosen storage
public class PhotoVideoBrowserActivity extends Activity {
    private static final String TAG = "PhotoVideoBrowser";

    public static boolean isContains0 = false;
    public static int nCurKeyEvent = -1;

    private PhotoVideoBrowserLayout mBrowserLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrowserLayout = new PhotoVideoBrowserLayout(this, ToolStorage.getSDPath(), ToolStorage.loadUsb(this));
        setContentView(mBrowserLayout);
        // the grid takes the remote's keys (DPAD, ENTER, MENU)
        mBrowserLayout.findViewById(R.id.gv_files).requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // after a delete: path is the item now focused, currentPath the folder it was deleted from
    public void updateUsbMemoryInfo(String path, String currentPath) {
        Map<String, String> available = ToolStorage.getUsbAvailableSize(this, Collections.singletonList(currentPath));
        Log.d(TAG, "updateUsbMemoryInfo path:" + path + ", " + currentPath + " available:" + available.get(currentPath));
    }
}
