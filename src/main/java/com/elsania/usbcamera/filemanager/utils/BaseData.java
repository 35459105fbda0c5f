package com.elsania.usbcamera.filemanager.utils;

// element type of UVCCameraApplication's media lists (putMediaData/getMediaData); nothing reads its members
public class BaseData {
}
