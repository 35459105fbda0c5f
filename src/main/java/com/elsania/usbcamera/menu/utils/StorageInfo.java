/*
 * Holds one storage volume's uuid, label, mount path and sizes. toString prints only the uuid,
 * label and path.
 */
package com.elsania.usbcamera.menu.utils;

public class StorageInfo {
    public String uuid;
    public String label;
    public String path;
    public long totalSize;
    public long avaibleSize;


    @Override
    public String toString() {
        return "StorageInfo{" +
                "uuid='" + uuid + '\'' +
                ", label='" + label + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
