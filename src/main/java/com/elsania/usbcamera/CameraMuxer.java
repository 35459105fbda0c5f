/*
 * Records camera video frames, and optionally encoded microphone audio, into an MP4 file through
 * MediaMuxer. The constructor does its setup on a background thread: it picks the codec from the
 * preview mode, opens the output file, connects audio capture to the audio encoder, and starts a
 * muxer thread. Video frames from queueVideoFrame and encoded audio frames from the encoder
 * callback share one bounded queue, which the muxer thread drains. Until the muxer has started,
 * each drained entry goes to initMediaMuxer, which adds the video track once codec config data is
 * found and starts the muxer when every needed track exists; those entries are not written. stop
 * shuts down audio, then stops and releases the muxer under the same lock the writer holds, and
 * ends the thread.
 */
package com.elsania.usbcamera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;

import com.elsania.usbcamera.utils.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class CameraMuxer {
    private String TAG = "CameraMuxer";

    /**
     * Modes 0, 1 and 4 are reported to the handler as not recordable, and no muxer is created for
     * them.
     */
    private int PREVIEW_MODE; //2-h264;3-h265
    private int PREVIEW_WIDTH;
    private int PREVIEW_HEIGHT;

    private MediaMuxer mMediaMuxer;
    /**
     * Microsecond clock reading of the first queued video frame; zero means no frame has been
     * queued yet.
     */
    private long mTime;
    private String MIME_TYPE;
    AudioGather mAudioGather;
    AudioEncoder mAudioEncoder;
    private Handler mHandler;

    /**
     * Both stay -1 until addTrack returns a real muxer index; audio frames are dropped while the
     * audio index is -1.
     */
    public int track_audio_index = -1;
    public int track_video_index = -1;

    private boolean AUDIO_RECORD_ENABLE = false;
    /**
     * These are tags, not muxer indexes: setMediaTrack switches on them, and video entries carry
     * TRACK_VIDEO until the real index exists.
     */
    public static int TRACK_AUDIO = 101;
    public static int TRACK_VIDEO = 102;
    /**
     * Set only after mMediaMuxer.start(); until then the muxer thread keeps calling initMediaMuxer
     * instead of writing samples.
     */
    private boolean MEDIAMUX_STARTED = false;
    private int mFps = 60;


    private Thread mMediaMuxerThread;
    private boolean mMediaMuxerThreadRuning = false;
    /**
     * Capacity five: audio uses put, which blocks the encoder callback when the queue is full,
     * while video uses offer and drops the frame.
     */
    private LinkedBlockingQueue<MuxerData> mMediaMuxerBufferQueue = new LinkedBlockingQueue<>(5);
    private boolean audio_mic = true;

    /**
     * Returns at once; all fields below are assigned later on the new thread, so early calls may
     * see default values.
     */
    public CameraMuxer(final int mode, final int width, final int height, final Handler handler, final boolean mic) {
        new Thread() {
            @Override
            public void run() {
                mHandler = handler;
                PREVIEW_MODE = mode;
                PREVIEW_WIDTH = width;
                PREVIEW_HEIGHT = height;
                audio_mic = mic;

                // The Video_ path is kept only for modes other than 0 to 4.
                String path = Util.getRecordFilePath("Video_").getPath();
                if (PREVIEW_MODE == 0 || PREVIEW_MODE == 1 || PREVIEW_MODE == 4) {
                    // recording is not supported in these preview modes
                    handler.sendEmptyMessage(MainActivity.NOT_SUPPORT_RECORD_TYPE);
                } else {
                    if (PREVIEW_MODE == 2) {
                        MIME_TYPE = Constants.MIME_H264;
                        path = Util.getRecordFilePath("H264_").getPath();
                    } else if (PREVIEW_MODE == 3) {
                        MIME_TYPE = Constants.MIME_H265;
                        path = Util.getRecordFilePath("H265_").getPath();
                    }
                    try {
                        mMediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.obtainMessage(MainActivity.NOT_SUPPORT_RECORD_TYPE, 1, 0).sendToTarget(); // 1: the file could not be made
                        // Returning here skips audio setup and never starts the muxer thread.
                        return;
                    }

                    if (Constants.CAN_RECORD_AUDIO) {
                        mAudioGather = AudioGather.getInstance();
                        mAudioEncoder = AudioEncoder.newInstance();
                        // The result decides whether initMediaMuxer must also wait for an audio
                        // track before starting the muxer.
                        AUDIO_RECORD_ENABLE = mAudioGather.prepareAudioRecord(audio_mic);
                        Log.e(TAG, "AUDIO_RECORD_ENABLE = " + AUDIO_RECORD_ENABLE);
                        if (AUDIO_RECORD_ENABLE) {
                            mAudioEncoder.initAudioEncoder(mAudioGather.getaSampleRate(), mAudioGather.getPcmForamt(), mAudioGather.getaChannelCount());
                            mAudioGather.startRecord();
                            mAudioEncoder.start();
                        }

                        // Both callbacks are set even when audio preparation failed.
                        mAudioGather.setCallback(new AudioGather.Callback() {
                            @Override
                            public void audioData(byte[] array) {
                                Log.e(TAG, "mAudioGather get audio DATA");
                                if (mAudioEncoder != null) {
                                    mAudioEncoder.putAudioData(array);
                                }
                            }
                        });

                        // The encoder reports its output format through outMediaFormat, which adds
                        // the audio track; only after that are encoded frames queued, tagged with
                        // the real audio index.
                        mAudioEncoder.setCallback(new AudioEncoder.Callback() {
                            @Override
                            public void outputAudioFrame(int trackIndex, ByteBuffer outBuf, MediaCodec.BufferInfo bufferInfo) {
                                try {
                                    Log.d(TAG, "outputAudioFrame = " + outBuf.capacity());
                                    if (track_audio_index != -1) {
                                        mMediaMuxerBufferQueue.put(new MuxerData(track_audio_index, outBuf, bufferInfo));
                                    }
                                } catch (InterruptedException e) {
                                    Log.d(TAG, "outputAudioFrame error + " + e);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void outMediaFormat(int trackIndex, MediaFormat mediaFormat) {
                                setMediaTrack(trackIndex, mediaFormat);
                            }
                        });

                    }
                    initMuxerThread();
                }
            }
        }.start();
    }

    /**
     * Maps a TRACK_AUDIO or TRACK_VIDEO tag to an addTrack call; does nothing while the muxer is
     * null, as after stop or a failed creation.
     */
    private void setMediaTrack(int trackIndex, MediaFormat mediaFormat) {
        if (trackIndex == (TRACK_AUDIO)) {
            if (null != mMediaMuxer) {
                track_audio_index = mMediaMuxer.addTrack(mediaFormat);
                Log.e(TAG, "setMediaTrack AUDIO_SUCCESS = " + track_audio_index);
            }
        } else if (trackIndex == (TRACK_VIDEO)) {
            if (null != mMediaMuxer) {
                track_video_index = mMediaMuxer.addTrack(mediaFormat);
                Log.e(TAG, "setMediaTrack VIDEO_SUCCESS = " + track_video_index);
            }
        }
    }

    /**
     * Runs on the muxer thread, inside the CameraMuxer lock, for each entry drained before the
     * muxer starts. Frames are Annex-B with a four-byte start code, so byte 4 is the NAL header;
     * entries that cannot supply codec config are discarded, and the next video entry tries again.
     */
    public void initMediaMuxer(MuxerData data) {
        Log.e(TAG, "initMediaMuxer!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (data.trackIndex == TRACK_VIDEO && track_video_index == -1) {
            try {
                ByteBuffer mByteBuffer = data.mByteBuffer;
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                if (PREVIEW_MODE == 2) {//h264
                    // Config data already held in Constants is used first; otherwise it must be
                    // parsed out of this frame.
                    if (null != Constants.sps_pps) {
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(Constants.sps_pps.get("sps")));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(Constants.sps_pps.get("pps")));
                    } else {
                        // H.264 NAL type is the low five bits: header byte 0x67 gives 0x67 & 0x1F
                        // = 7 (SPS), 0x68 gives 8 (PPS).
                        int h264_type = mByteBuffer.get(4) & 0x1F;
                        if (h264_type != (0x07) && h264_type != (0x08)) {
                            return;
                        } else {
                            Log.e(TAG, "initMediaMuxer!!!!!!!!H264!!!!!!!!!!!!!!!!!!!!");
                            Map<String, byte[]> sps_pps = Util.get_h264_sps_pps(mByteBuffer);
                            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps_pps.get("sps")));
                            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(sps_pps.get("pps")));
                        }
                    }
                } else if (PREVIEW_MODE == 3) {//h265
                    if (Constants.csd0 != null) {
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(Constants.csd0));
                    } else {
                        // H.265 NAL type is bits 1 to 6: 0x40 gives (0x40 & 0x7e) >> 1 = 32 (VPS),
                        // 0x42 gives 33, 0x44 gives 34.
                        int h265_type = (mByteBuffer.get(4) & 0x7e) >> 1;
                        if (h265_type != (32) && h265_type != (33) && h265_type != (34)) {
                            return;
                        } else {
                            Log.e(TAG, "initMediaMuxer!!!!!!!!H265!!!!!!!!!!!!!!!!!!!!");
                            byte[] vps_sps_pps = Util.get_h265_vps_sps_pps(mByteBuffer);
                            if (vps_sps_pps == null) {
                                return;
                            } else {
                                mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(vps_sps_pps));
                            }
                        }
                    }
                }
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                setMediaTrack(TRACK_VIDEO, mediaFormat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The muxer starts only when the video track exists and, if audio is enabled, the audio
        // track too; with audio enabled but its index still -1, the check repeats on each later
        // drained entry.
        if (track_video_index != -1 && (!AUDIO_RECORD_ENABLE || (AUDIO_RECORD_ENABLE && track_audio_index != -1))) {
            Log.e(TAG, "CameraMuxer mMediaMuxer.start()!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            mMediaMuxer.start();
            mHandler.sendEmptyMessage(MainActivity.RECORDING_STARTED);
            MEDIAMUX_STARTED = true;
        }
    }

    /**
     * The running flag is set before the null check, so a repeated call only re-arms the flag and
     * keeps the existing thread.
     */
    private void initMuxerThread() {
        Log.e(TAG, "decode()");
        mMediaMuxerThreadRuning = true;

        if (mMediaMuxerThread != null) {
            return;
        }

        mMediaMuxerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // take blocks until an entry arrives; stop interrupts it, and the loop then
                // rechecks the flag.
                while (mMediaMuxerThreadRuning) {
                    try {
                        MuxerData mMediaMuxerData;
                        try {
                            mMediaMuxerData = mMediaMuxerBufferQueue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }
                        Log.e(TAG, "CameraMuxer trackIndex =  " + mMediaMuxerData.trackIndex + ",mByteBuffer.capacity() = " + mMediaMuxerData.mByteBuffer.capacity() + ",presentationTimeUs = " + mMediaMuxerData.mBufferInfo.presentationTimeUs);

                        // Shares the lock with stop, so a sample is never written while the muxer
                        // is being stopped or released.
                        synchronized (CameraMuxer.this) {
                            if (null != mMediaMuxer && MEDIAMUX_STARTED) {
                                mMediaMuxer.writeSampleData(mMediaMuxerData.trackIndex, mMediaMuxerData.mByteBuffer, mMediaMuxerData.mBufferInfo);
                                mMediaMuxerData.mByteBuffer = null;
                            } else {
                                Log.e(TAG, "initMediaMuxer!!!!!!!!!!!!!!!!!!!!");
                                initMediaMuxer(mMediaMuxerData);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mMediaMuxerThread.start();
    }

    /**
     * Audio is stopped first so no further audio frames are queued; the muxer is then stopped
     * under the lock, and finally the queue is cleared and the thread is told to end and woken.
     */
    public void stop() {
        if (mAudioGather != null) {
            mAudioGather.stopRecord();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
        }
        if (mAudioGather != null) {
            mAudioGather.release();
        }

        synchronized (this) {
            if (mMediaMuxer != null) {
                try {
                    mMediaMuxer.stop();
                    mMediaMuxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                } finally {
                    // Nulling the muxer makes the writer thread and setMediaTrack skip any
                    // leftover entries.
                    mMediaMuxer = null;
                }
                mHandler.sendEmptyMessage(MainActivity.RECORDING_STOPED);
            }
        }
        mMediaMuxerBufferQueue.clear();
        mMediaMuxerThreadRuning = false;
        if (mMediaMuxerThread != null) {
            mMediaMuxerThread.interrupt();
        }
    }

    public void queueVideoFrame(ByteBuffer mFrameBuffer) {
        // The whole buffer is used as one sample: rewind resets the position, and the size below
        // is its capacity.
        mFrameBuffer.rewind();

        long presentationTimeUs = 0;
        // The first frame gets time 0; one queued at a clock reading of 5,016,000 µs after a first
        // at 5,000,000 µs gets 16,000 µs.
        if (mTime == 0) {
            presentationTimeUs = 0;
            mTime = System.nanoTime() / 1000;
        } else {
            presentationTimeUs = System.nanoTime() / 1000 - mTime;
        }

        MediaCodec.BufferInfo buffBuffer = new MediaCodec.BufferInfo();

        buffBuffer.offset = 0;
        buffBuffer.size = mFrameBuffer.capacity();
        int nalType = PREVIEW_MODE == 3 ? (mFrameBuffer.get(4) & 0x7e) >> 1 : mFrameBuffer.get(4) & 0x1F;
        // Sync frames are H.265 types 32 (VPS), 19 and 20 (IDR), or H.264 types 7 (SPS) and 5
        // (IDR).
        boolean keyFrame = PREVIEW_MODE == 3 ? nalType == 32 || nalType == 19 || nalType == 20 : nalType == 7 || nalType == 5;
        buffBuffer.flags = keyFrame ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
        buffBuffer.presentationTimeUs = presentationTimeUs;

        // Until the video track exists, entries carry the TRACK_VIDEO tag so initMediaMuxer
        // recognises them as video.
        int index = track_video_index == -1 ? TRACK_VIDEO : track_video_index;
        Log.e(TAG, "index = " + index);
        MuxerData muxerData = new MuxerData(index, mFrameBuffer, buffBuffer);
        mMediaMuxerBufferQueue.offer(muxerData); // a full queue drops the frame, as the camera's frame loop goes on
    }
}
