/*
 * Reports storage capacity, free space and used space for display, via StatFs. Each method reads a
 * block size and block counts for a path, multiplies them into bytes and formats the result with
 * Formatter.formatFileSize. The USB methods take a list of mount paths and return a HashMap keyed
 * by path, so a repeated path yields one entry. getSDPath also sets a static flag on
 * PhotoVideoBrowserActivity.
 */
package com.elsania.usbcamera.filemanager.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolStorage {
    private static final String TAG = "ToolStorage";

    /**
     * Returns the total capacity of the filesystem holding /mnt/sdcard/ as a formatted string. Any
     * exception, such as StatFs rejecting the path, is logged, and the method then returns an
     * empty string.
     */
    public static String getSDTotalSize(Context cvContext, boolean isExternal) {
        try {
            File path = new File("/mnt/sdcard/");
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            Log.d(TAG, "blockSize：" + blockSize + ",totalBlocks:" + totalBlocks);
            // Bytes are blocks times block size: 4096-byte blocks times 1,000,000 blocks gives
            // 4,096,000,000 bytes before formatting.
            return Formatter.formatFileSize(cvContext, blockSize * totalBlocks);
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }

        return "";
    }


    /**
     * Like getSDTotalSize, but counts only the blocks that getAvailableBlocks reports as usable by
     * applications.
     */
    public static String getSDAvailableSize(Context cvContext, boolean isExternal) {
        try {
            File path = new File("/mnt/sdcard/");
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return Formatter.formatFileSize(cvContext, blockSize * availableBlocks);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return "";
    }

    /**
     * Builds a map from each mount path to its formatted free space. StatFs errors are not caught
     * here, so they reach the caller. An empty list gives an empty map.
     */
    public static Map<String, String> getUsbAvailableSize(Context cvContext, List<String> usbPathStrings) {

        Map<String, String> usb_ava_sizes = new HashMap<>();
        for (String usb_path : usbPathStrings) {
            StatFs stat = new StatFs(usb_path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            String available_size = Formatter.formatFileSize(cvContext, blockSize * availableBlocks);
            Log.d(TAG, "----usb_path-->>" + usb_path + ",available_size:" + available_size);
            usb_ava_sizes.put(usb_path, available_size);
        }

        return usb_ava_sizes;
    }

    public static Map<String, String> getUsbUsedSize(Context cvContext, List<String> usbPathStrings) {

        Map<String, String> usb_used_sizes = new HashMap<>();
        for (String usb_path : usbPathStrings) {
            StatFs stat = new StatFs(usb_path);
            long blockSize = stat.getBlockSize();
            // Used space is total minus available blocks, so blocks reserved from applications
            // count as used: with 1000 total and 250 available, 750 are used.
            long usedBlocks = stat.getBlockCount() - stat.getAvailableBlocks();
            String used_size = Formatter.formatFileSize(cvContext, blockSize * usedBlocks);
            Log.d(TAG, "----usb_path-->>" + usb_path + ",used_size:" + used_size);
            usb_used_sizes.put(usb_path, used_size);
        }

        return usb_used_sizes;
    }

    public static List<String> loadUsb(Context cvContext) {

        List<String> usbs = new ArrayList<>();


        return usbs;
    }

    /**
     * Returns the external storage directory only when its state is MEDIA_MOUNTED. Otherwise it
     * returns an empty string.
     */
    public static String getSDPath() {
        String sdDir = "";
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory().toString();
            // The flag is only ever set to true here and is never cleared.
            if (sdDir.endsWith("/0")) {
                PhotoVideoBrowserActivity.isContains0 = true;
            }
        }
        Log.d(TAG, "--getSDPath- : " + sdDir);


        return sdDir;
    }

    public static Map<String, Integer> getUsbUsedPercent(Context cvContext, List<String> usbPathStrings) {
        Map<String, Integer> usb_percent = new HashMap<>();
        for (String usb_path : usbPathStrings) {
            StatFs stat = new StatFs(usb_path);
            long blockSize = stat.getBlockSize();
            long usedBlocks = stat.getBlockCount() - stat.getAvailableBlocks();
            // Scaling by 1000 gives tenths of a percent, computed in long arithmetic before
            // truncating division. For example, 750 used of 1000 blocks gives 750, meaning 75.0%.
            int percent = (int) ((1000 * usedBlocks) / stat.getBlockCount());
            String used_size = Formatter.formatFileSize(cvContext, blockSize * usedBlocks);
            Log.d(TAG, "----usb_path-->>" + usb_path + ",used_size:" + used_size + ",percent:" + percent);
            // A result that truncates to 0, including an empty volume, is raised to 1 before it is
            // stored.
            if (percent == 0) percent = 1;
            usb_percent.put(usb_path, percent);
        }
        return usb_percent;
    }

    /**
     * Maps each mount path to its formatted total capacity.
     */
    public static Map<String, String> getUsbTotalSize(Context cvContext, List<String> usbPathStrings) {
        Map<String, String> usb_all_sizes = new HashMap<>();
        for (String usb_path : usbPathStrings) {
            StatFs stat = new StatFs(usb_path);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            String all_size = Formatter.formatFileSize(cvContext, blockSize * totalBlocks);
            Log.d(TAG, "----usb_path-----" + usb_path + ",all size:" + all_size);
            usb_all_sizes.put(usb_path, all_size);
        }

        return usb_all_sizes;
    }

}
