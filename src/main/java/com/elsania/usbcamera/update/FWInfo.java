/*
 * Holds one firmware entry as six strings, each null until its setter runs. Nothing here parses or
 * checks them, so version and base_ver compare only as text unless a caller converts them. The
 * accessors keep the underscored names as they stand.
 */
package com.elsania.usbcamera.update;

/**
 * One camera firmware on the update server: for the product id, "full" or "inc"
 * (incremental from base_ver), and where to download its zip.
 */
public class FWInfo {
    private String pid;
    private String version;
    private String upg_model;
    private String base_ver;
    private String url;
    private String deviceModel;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpg_model() {
        return upg_model;
    }

    public void setUpg_model(String upg_model) {
        this.upg_model = upg_model;
    }

    public String getBase_ver() {
        return base_ver;
    }

    public void setBase_ver(String base_ver) {
        this.base_ver = base_ver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public String toString() {
        return "FWInfo{pid=" + pid + ", version=" + version + ", upg_model=" + upg_model
                + ", base_ver=" + base_ver + ", url=" + url + "}";
    }
}
