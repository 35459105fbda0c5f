/*
 * Holds app-wide static values: fixed codec MIME strings, message and request codes, and mutable
 * globals for decoder names, permission flags and paths that other code assigns at run time.
 */
package com.elsania.usbcamera;

import java.util.Map;

public class Constants {
    /**
     * Both start as null; nothing here initialises them, so readers must expect null until some
     * other code sets them.
     */
    public static byte[] csd0;
    public static Map<String, byte[]> sps_pps;

    public static final String MIME_MJPEG = "video/mjpeg";
    public static final String MIME_H264 = "video/avc";
    public static final String MIME_H265 = "video/hevc";
    public static final int DOWNLOAD_ERROR = 101;
    public static final int DOWNLOAD_APP_SUCCESS = 102;
    public static final int DOWNLOAD_FW_SUCCESS = 103;
    public static String DECODER_H264 = "";
    public static String DECODER_H265 = "";
    public static String DECODER_MJPEG = "";
    public static boolean CAN_WRITE_STORAGE = false;
    public static boolean CAN_RECORD_AUDIO = false;
    public static String APK_PATH = "";
    public static String INTERNAL_SDCARD_UUID = "INTERNAL_SDCARD";
    public static final int INSTALL_PACKAGES_REQUEST_CODE = 2;
    public static final int PERMISSION_CODE = 1;
}
