/*
 * Turns raw PCM into AAC-LC audio with a synchronous MediaCodec and passes the output format and
 * each encoded frame to a Callback, tagged CameraMuxer.TRACK_AUDIO. Calls go in order:
 * initAudioEncoder configures the codec, start() starts it and resets the timestamp base,
 * putAudioData() feeds PCM, and stop() releases the codec, so init is needed again before the next
 * start. Output is pulled only inside putAudioData, on the caller's thread.
 */
package com.elsania.usbcamera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Encodes PCM into AAC with MediaCodec (synchronous mode) and hands the output format
 * and each encoded frame to the callback as the audio track.
 */
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int BIT_RATE = 64000;
    /**
     * Waits at most 10 ms for a free input buffer before putAudioData drains output and retries.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec mMediaCodec;
    /**
     * Last timestamp handed out, in µs since start(); start() resets it to 0.
     */
    private long mPresentationTimeUs;
    private long mStartTimeUs;
    /**
     * volatile so a callback set from another thread is seen by putAudioData and drain.
     */
    private volatile Callback mCallback;

    public interface Callback {
        void outputAudioFrame(int trackIndex, ByteBuffer outBuf, MediaCodec.BufferInfo bufferInfo);

        void outMediaFormat(int trackIndex, MediaFormat mediaFormat);
    }

    public static AudioEncoder newInstance() {
        return new AudioEncoder();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * pcmFormat goes under KEY_PCM_ENCODING as an AudioFormat encoding. On any failure the codec
     * stays null, so start, stop and putAudioData then do nothing instead of throwing.
     */
    public void initAudioEncoder(int sampleRate, int pcmFormat, int channelCount) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmFormat);
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.e(TAG, "initAudioEncoder error " + e);
            e.printStackTrace();
            mMediaCodec = null;
        }
    }

    public synchronized void start() {
        if (mMediaCodec != null) {
            mMediaCodec.start();
            mPresentationTimeUs = 0;
            mStartTimeUs = System.nanoTime() / 1000;
        }
    }

    public synchronized void stop() {
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mMediaCodec.release();
            }
            mMediaCodec = null;
        }
    }

    public synchronized void putAudioData(byte[] data) {
        // no one takes the output yet: drop the PCM
        if (mMediaCodec == null || mCallback == null) {
            return;
        }
        try {
            int offset = 0;
            // A chunk larger than one input buffer is split: 8192 bytes into 4096-byte buffers go
            // in two rounds, at offsets 0 and 4096.
            while (offset < data.length) {
                int inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex < 0) {
                    // No input slot is free, so pending output is pulled to let the codec free
                    // one, and the same offset is tried again.
                    drain();
                    continue;
                }
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                int len = Math.min(inputBuffer.remaining(), data.length - offset);
                inputBuffer.put(data, offset, len);
                mMediaCodec.queueInputBuffer(inputIndex, 0, len, getPresentationTimeUs(), 0);
                offset += len;
                drain();
            }
        } catch (Exception e) {
            Log.e(TAG, "putAudioData error " + e);
            e.printStackTrace();
        }
    }

    private void drain() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            // Timeout 0 never blocks; the loop ends only on INFO_TRY_AGAIN_LATER, and other
            // negative codes are passed over.
            int outputIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the AAC codec-specific data that the muxer needs to
                // add the track before frames are written.
                mCallback.outMediaFormat(CameraMuxer.TRACK_AUDIO, mMediaCodec.getOutputFormat());
            } else if (outputIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // That data is already in the output format, so the config buffer is not
                    // forwarded as a frame.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0) {
                    ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputIndex);
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // copy: the muxer writes it after the codec has taken the buffer back
                    ByteBuffer frame = ByteBuffer.allocate(bufferInfo.size);
                    frame.put(outputBuffer);
                    frame.flip();
                    MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
                    frameInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    mCallback.outputAudioFrame(CameraMuxer.TRACK_AUDIO, frame, frameInfo);
                }
                // Every dequeued buffer goes back to the codec, forwarded or not, or the codec
                // runs out of output buffers.
                mMediaCodec.releaseOutputBuffer(outputIndex, false);
            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
        }
    }

    // time since start, kept increasing for the muxer
    private long getPresentationTimeUs() {
        // Kept strictly increasing: two buffers queued in the same microsecond, both at 5000 µs,
        // get 5000 and 5001.
        long pts = System.nanoTime() / 1000 - mStartTimeUs;
        if (pts <= mPresentationTimeUs) {
            pts = mPresentationTimeUs + 1;
        }
        mPresentationTimeUs = pts;
        return pts;
    }
}
