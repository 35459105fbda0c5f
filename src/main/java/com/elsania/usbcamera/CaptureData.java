/*
 * Pairs a byte buffer with a boolean capture flag, both stored as given.
 */
package com.elsania.usbcamera;

import java.nio.ByteBuffer;

public class CaptureData {

    boolean isCapture;
    ByteBuffer mByteBuffer;

    public CaptureData(ByteBuffer byteBuffer, boolean capture) {
        isCapture = capture;
        mByteBuffer = byteBuffer;
    }
}
