/*
 * Feeds compressed camera frames into a MediaCodec decoder that renders onto the given Surface,
 * and reports outcomes to the caller's Handler as MainActivity message codes. setMediaCodec must
 * be called first to pick a codec from the preview mode. After that, queueFrame hands each buffer
 * to an input thread, which copies it into a codec input buffer and posts a drain task to a
 * separate output thread. Both threads and the public stop share the codec field, and decodeFrame
 * and stop lock the instance, so a frame is never queued while the codec is being released.
 * destory ends both threads.
 */
package com.elsania.camerasdk;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.elsania.usbcamera.Constants;
import com.elsania.usbcamera.MainActivity;
import com.elsania.camerasdk.utils.HandlerThreadHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HardwareDecoder {
    private MediaCodec mediaCodec;
    private final Surface surface;
    private final Handler callbackHandler;
    /**
     * Holds the frame only while decodeFrame copies it, and is set back to null after each
     * attempt.
     */
    ByteBuffer pendingBuffer = null;
    private boolean firstFrameReported = false;
    /**
     * Counts consecutive calls that found no free input slot; only a rendered output frame or a
     * reconfigure clears it.
     */
    private int noInputCount = 0;
    /**
     * Base for presentation timestamps, reset by each configure.
     */
    private long startTime = 0;
    private int index = 0;
    /**
     * When true, extra output frames in one drain are rendered 30 ms apart; when false they are
     * released without rendering. The first two constructors set it to true.
     */
    private boolean throttle = false;
    private int previewMode, previewWidth, previewHeight;
    private final Handler outputHandler;
    private final Handler inputHandler;

    public HardwareDecoder(Surface surface, Handler callbackHandler) {
        this.surface = surface;
        this.callbackHandler = callbackHandler;
        this.throttle = true;
        outputHandler = HandlerThreadHandler.createHandler("HardwareDecoderOutput");
        inputHandler = HandlerThreadHandler.createHandler("HardwareDecoderInput");
        startTime = System.currentTimeMillis();

    }

    public HardwareDecoder(Surface surface, Handler callbackHandler, int index) {
        this.surface = surface;
        this.callbackHandler = callbackHandler;
        this.index = index;
        this.throttle = true;
        // The index suffix keeps thread names distinct when several decoders run at once.
        outputHandler = HandlerThreadHandler.createHandler("HardwareDecoderOutput" + index);
        inputHandler = HandlerThreadHandler.createHandler("HardwareDecoderInput" + index);
        startTime = System.currentTimeMillis();
    }

    public HardwareDecoder(Surface surface, Handler callbackHandler, int index, boolean throttle) {
        this.surface = surface;
        this.callbackHandler = callbackHandler;
        this.index = index;
        this.throttle = throttle;
        outputHandler = HandlerThreadHandler.createHandler("HardwareDecoderOutput" + index);
        inputHandler = HandlerThreadHandler.createHandler("HardwareDecoderInput" + index);
        startTime = System.currentTimeMillis();
    }



    private synchronized void decodeFrame(final ByteBuffer buffer) {
        if (mediaCodec == null) {
            return; // stopped while this frame was queued
        }
        try {
            pendingBuffer = buffer;
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A timeout of 0 never waits, so if the codec has no free input slot this frame is
            // dropped.
            int index = mediaCodec.dequeueInputBuffer(0);
            if (index >= 0) {
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = mediaCodec.getInputBuffer(index);
                } else {
                    inputBuffer = mediaCodec.getInputBuffers()[index];
                }
                inputBuffer.clear();
                inputBuffer.put(pendingBuffer);
                // Milliseconds since configure, times 1000 to give MediaCodec microseconds; 40 ms
                // after start gives 40000.
                long presentationTimeUs = (System.currentTimeMillis() - startTime) * 1000;
                // The length is the buffer's capacity; postFrame's clear() set the limit to
                // capacity, so put copied every byte.
                mediaCodec.queueInputBuffer(index, 0, pendingBuffer.capacity(), presentationTimeUs, 0);
            } else {
                // 3*15*10 = 450 misses in a row send DECODE_FAILED. The counter is not reset here,
                // so each further miss sends another message until a frame is rendered.
                if (++noInputCount >= 3 * 15 * 10) {
                    firstFrameReported = false;
                    Message message = new Message();
                    message.what = MainActivity.DECODE_FAILED;
                    message.arg1 = this.index;
                    callbackHandler.sendMessage(message);
                }
            }
            pendingBuffer = null;
            // Draining runs on the output thread so the input thread is free for the next frame;
            // it reuses this call's BufferInfo.
            outputHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first available output is always rendered. It clears the miss
                        // counter and sends DECODE_SUCCESS once per configure or after a failure.
                        int renderIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        if (renderIndex >= 0) {
                            noInputCount = 0;
                            mediaCodec.releaseOutputBuffer(renderIndex, true);
                            if (!firstFrameReported) {
                                firstFrameReported = true;
                                Message message = new Message();
                                message.what = MainActivity.DECODE_SUCCESS;
                                message.arg1 = HardwareDecoder.this.index;
                                callbackHandler.sendMessage(message);
                            }
                        }

                        int outputIndex;
                        // Any further ready outputs are drained in a loop, so at most one frame
                        // waits in the codec per call.
                        while ((outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
                            if (throttle) {
                                Thread.sleep(30);
                                mediaCodec.releaseOutputBuffer(outputIndex, true);
                            } else {
                                mediaCodec.releaseOutputBuffer(outputIndex, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Message message = new Message();
            message.what = MainActivity.DECODE_FAILED;
            // Here index is the field, because the local slot index is out of scope in the catch,
            // so arg1 identifies this decoder.
            message.arg1 = index;
            callbackHandler.sendMessage(message);
            firstFrameReported = false;
            e.printStackTrace();
        }
    }

    /**
     * Resets counters and the timestamp base, then builds a decoder for mode 2 (AVC) or 3 (HEVC).
     * It returns true for modes 0, 1 and 4 with no codec, and false after a failure or when only a
     * software decoder is found.
     */
    private boolean configure(int mode, int width, int height) {
        Log.e("HardwareDecoder", "setMediaCodec");
        startTime = System.currentTimeMillis();
        noInputCount = 0;
        firstFrameReported = false;
        previewMode = mode;
        previewWidth = width;
        previewHeight = height;
        // Shared codec config data in Constants is cleared on every reconfigure.
        Constants.sps_pps = null;
        Constants.csd0 = null;
        Log.e("HardwareDecoder", "HardwareDecoder PREVIEW_MODE = " + previewMode);
        try {
            // these modes need no hardware decoder
            if (previewMode == 0
                    || previewMode == 4
                    || previewMode == 1) {
                return true;
            }
            // Modes outside 0 to 4 leave mime null and fall through to CODEC_INIT_ERROR.
            String mime = null;
            if (previewMode == 2) {
                mime = MediaFormat.MIMETYPE_VIDEO_AVC;
            } else if (previewMode == 3) {
                mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
            }
            if (mime != null) {
                Log.e("HardwareDecoder", "PREVIEW_WIDTH = " + previewWidth + ",PREVIEW_HEIGHT = " + previewHeight);
                // Any codec from an earlier configure is released before a new one is created.
                stop();
                mediaCodec = MediaCodec.createDecoderByType(mime);
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, previewWidth, previewHeight);
                Log.e("HardwareDecoder", "mMediaFormat = " + mediaFormat.toString());
                Log.e("HardwareDecoder", "HardwareDecoder mMediaFormat KEY_WIDTH = " + mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
                        + ",KEY_HEIGHT" + mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) + ",KEY_MIME" + mediaFormat.getString(MediaFormat.KEY_MIME));
                mediaCodec.configure(mediaFormat, surface, null, 0);
                mediaCodec.start();
                String codecName = mediaCodec.getCodecInfo().getName();
                // a software decoder is rejected
                if (codecName.contains("google")) {
                    // This path returns false without sending CODEC_INIT_ERROR.
                    stop();
                    return false;
                } else {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on an exception or an unknown mode.
        callbackHandler.sendEmptyMessage(MainActivity.CODEC_INIT_ERROR);
        stop();
        return false;
    }

    /**
     * Frames that arrive while no codec exists are dropped at once; decodeFrame checks the codec
     * again on the input thread, because stop may run in between.
     */
    private void postFrame(final ByteBuffer buffer) {
        if (mediaCodec != null) {
            buffer.clear();
            inputHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        decodeFrame(buffer);
                    } catch (Exception ex) {
                        Log.e("HardwareDecoder", "doDecoderFrame error");
                    }
                }
            });
        }
    }

    /**
     * quitSafely lets messages that are already due run and then ends each looper. The threads are
     * not recreated, so this decoder cannot be used again.
     */
    public synchronized void destory() {
        stop();
        outputHandler.getLooper().quitSafely();
        inputHandler.getLooper().quitSafely();
    }

    public void queueFrame(ByteBuffer buffer) {
        postFrame(buffer);
    }

    public boolean setMediaCodec(int mode, int width, int height) {
        return configure(mode, width, height);
    }

    /**
     * release runs in finally so the codec is freed even if stop throws, and the field is nulled
     * on every path so that later frames are skipped.
     */
    public synchronized void stop() {
        Log.e("HardwareDecoder", "HardwareDecoder stop");
        try {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } finally {
                    mediaCodec.release();
                }
                mediaCodec = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaCodec = null;
    }

}
