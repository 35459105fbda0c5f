/*
 * Three values with plain getters and setters and nothing more; until set, version reads 0, force
 * false and url null, and toString prints all three for logging.
 */
package com.elsania.usbcamera.update;

/**
 * The app's version info read from the update server.
 */
public class AppUpdateInfo {
    private int version;
    private boolean force;
    private String url;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo{version=" + version + ", force=" + force + ", url=" + url + "}";
    }
}
