package com.elsania.usbcamera.filemanager.video;

public interface MediaTimeProvider {
    long getVsyncDurationNs();

    long getNowUs();

    // returns the real time corresponding the given media time.
    long getRealTimeUsForMediaTime(long mediaTimeUs);
};
