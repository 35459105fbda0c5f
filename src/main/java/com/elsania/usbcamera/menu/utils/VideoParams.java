/*
 * Image settings are static ints starting at zero and shared across the process. getInstance
 * lazily creates a single instance, but every field is static, so that instance holds no state of
 * its own.
 */
package com.elsania.usbcamera.menu.utils;

public class VideoParams {

    public static int brightness = 0;
    public static int contrast = 0;
    public static int backlightCompensation = 0;
    public static int saturation = 0;
    public static int sharpness = 0;
    public static VideoParams mVideoParams = null;

    VideoParams() {
    }

    public static VideoParams getInstance() {

        if (mVideoParams == null) {
            mVideoParams = new VideoParams();
        }
        return mVideoParams;
    }


}
