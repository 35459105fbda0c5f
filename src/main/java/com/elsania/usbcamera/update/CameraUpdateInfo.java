package com.elsania.usbcamera.update;

import java.util.ArrayList;
import java.util.List;

/**
 * The firmware list of one camera board read from the update server.
 */
public class CameraUpdateInfo {
    private String board;
    private List<FWInfo> fwInfoList = new ArrayList<>();

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public List<FWInfo> getFwInfoList() {
        return fwInfoList;
    }

    @Override
    public String toString() {
        return "CameraUpdateInfo{board=" + board + ", fwInfoList=" + fwInfoList + "}";
    }
}
