/*
 * Used in the order prepareAudioRecord, startRecord, stopRecord, release, all on the one instance
 * from getInstance; startRecord does nothing until a prepare has succeeded. The volatile
 * mRecording flag is the only stop signal the read thread sees, and stopRecord waits for that
 * thread before stopping the AudioRecord. The format is fixed at 44100 Hz, mono, 16-bit PCM, and
 * the getters expose it so a consumer can interpret the byte buffers it receives.
 */
package com.elsania.usbcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elsania.usbcamera.utils.Util;

/**
 * Reads the microphone's PCM with AudioRecord on its own thread and hands each buffer
 * to the callback; the sound level of each buffer goes into Util.decibel.
 */
public class AudioGather {
    private static final String TAG = "AudioGather";
    private static AudioGather mAudioGather;

    private AudioRecord mAudioRecord;
    private int aSampleRate = 44100;
    private int pcmForamt = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * One channel, matching the CHANNEL_IN_MONO used when the recorder is built.
     */
    private int aChannelCount = 1;
    private int mBufferSize;
    private Thread mRecordThread;
    /**
     * Written by the caller's thread and polled by the read thread on every loop, hence volatile.
     */
    private volatile boolean mRecording = false;
    private volatile Callback mCallback;

    public interface Callback {
        void audioData(byte[] array);
    }

    public static AudioGather getInstance() {
        if (mAudioGather == null) {
            mAudioGather = new AudioGather();
        }
        return mAudioGather;
    }

    /**
     * Returns false with no recorder built when mic is false; otherwise the buffer is the platform
     * minimum for this format, and any failure leaves mAudioRecord null.
     */
    public boolean prepareAudioRecord(boolean mic) {
        if (!mic) {
            return false;
        }
        try {
            mBufferSize = AudioRecord.getMinBufferSize(aSampleRate, AudioFormat.CHANNEL_IN_MONO, pcmForamt);
            if (mBufferSize <= 0) {
                Log.e(TAG, "getMinBufferSize error = " + mBufferSize);
                return false;
            }
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, aSampleRate,
                    AudioFormat.CHANNEL_IN_MONO, pcmForamt, mBufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                mAudioRecord.release();
                mAudioRecord = null;
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mAudioRecord = null;
            return false;
        }
        return true;
    }

    public int getaSampleRate() {
        return aSampleRate;
    }

    public int getPcmForamt() {
        return pcmForamt;
    }

    public int getaChannelCount() {
        return aChannelCount;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void startRecord() {
        // Skips when no prepare has succeeded or a read thread already runs, so a second call
        // starts no second thread.
        if (mAudioRecord == null || mRecording) {
            return;
        }
        mAudioRecord.startRecording();
        mRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One reusable read buffer; each chunk is copied out below, so consumers keep
                // their own array while the next read overwrites this one.
                byte[] buffer = new byte[mBufferSize];
                while (mRecording) {
                    int len = mAudioRecord.read(buffer, 0, buffer.length);
                    // A zero or negative count (an error code) is skipped and the loop reads
                    // again.
                    if (len <= 0) {
                        continue;
                    }
                    byte[] data = new byte[len];
                    System.arraycopy(buffer, 0, data, 0, len);
                    Util.decibel = getDecibel(data);
                    // Read once into a local, so a setCallback(null) or release on another thread
                    // between the check and the call cannot cause a call on null.
                    Callback callback = mCallback;
                    if (callback != null) {
                        callback.audioData(data);
                    }
                }
            }
        }, "AudioGather");
        mRecordThread.start();
    }

    public void stopRecord() {
        // Clearing the flag lets the loop exit after its current read; joining before stop means
        // no read runs on the stopped recorder, and decibel is zeroed so no stale level stays.
        mRecording = false;
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecordThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
        }
        Util.decibel = 0;
    }

    /**
     * After this, startRecord does nothing until prepareAudioRecord succeeds again.
     */
    public void release() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        mCallback = null;
    }

    // dB of the 16-bit PCM's RMS
    private static int getDecibel(byte[] data) {
        long sum = 0;
        int samples = data.length / 2;
        for (int i = 0; i < samples; i++) {
            // Little-endian sample: low byte masked to 0..255, high byte shifted with its sign,
            // then cast to 16 bits; bytes 0x18, 0xFC give -1000.
            short s = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
            sum += s * s;
        }
        // An odd trailing byte is ignored; an empty buffer or pure silence returns 0 rather than
        // log10 of 0.
        if (samples == 0 || sum == 0) {
            return 0;
        }
        double mean = sum / (double) samples;
        // 10·log10 of the mean square, which is 20·log10 of the RMS: samples all ±1000 give mean
        // 1,000,000 and 60; full scale 32767 gives about 90.
        return (int) (10 * Math.log10(mean));
    }
}
