/*
 * Holds app and camera device details in static fields behind a lazily created shared instance.
 * Every setter and getter reads and writes the same values, whichever instance is used.
 */
package com.elsania.usbcamera.menu.utils;

import com.elsania.usbcamera.UVCCameraApplication;

public class DeviceInfo {

    private static int appVersionCode;
    private static String appVersionName;
    /**
     * Until their setters run, the firmware version and model name keep these defaults and the
     * vendor and product ids stay 0.
     */
    private static String firmwareVersion = "XXX";
    private static DeviceInfo mDeviceInfo = null;
    private static String modelName = "unknown";
    private static int vendorId;
    private static int productId;


    /**
     * Runs only on the first getInstance call and copies the version code and name from the
     * application, which must already exist then; later setter calls replace these values.
     */
    DeviceInfo() {
        appVersionCode = UVCCameraApplication.getInstance().getAppVersionCode();
        appVersionName = UVCCameraApplication.getInstance().getAppVersionName();
    }

    public static DeviceInfo getInstance() {

        if (mDeviceInfo == null) {
            mDeviceInfo = new DeviceInfo();
        }
        return mDeviceInfo;
    }

    public void setAppVersionName(String versionName) {
        appVersionName = versionName;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionCode(int versionCode) {
        appVersionCode = versionCode;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setDeviceFirmwareVersion(String fwVersion) {
        firmwareVersion = fwVersion;
    }

    public String getDeviceFirmwareVersion() {
        return firmwareVersion;
    }

    public void setDeviceVendorId(int vid) {
        vendorId = vid;
    }

    public int getDeviceVendorId() {
        return vendorId;
    }

    public void setDeviceProductId(int pid) {
        productId = pid;
    }

    public int getDeviceProductId() {
        return productId;
    }

    public void setDeviceModelName(String modename) {
        modelName = modename;
    }

    public String getDeviceModelName() {
        return modelName;
    }
}
