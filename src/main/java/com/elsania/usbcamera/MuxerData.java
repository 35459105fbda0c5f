/*
 * Bundles a track index, a byte buffer and its MediaCodec.BufferInfo, the three arguments
 * MediaMuxer.writeSampleData takes.
 */
package com.elsania.usbcamera;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class MuxerData {
    int trackIndex;
    ByteBuffer mByteBuffer;
    MediaCodec.BufferInfo mBufferInfo;

    public MuxerData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo mBufferInfo) {
        this.trackIndex = trackIndex;
        this.mByteBuffer = byteBuffer;
        this.mBufferInfo = mBufferInfo;
    }
}
