/*
 * Static helpers for a USB camera app. They pull codec configuration from the first bytes of an
 * encoded H.264 or H.265 stream, build timestamped output files under paths from
 * UVCCameraApplication, and turn frames and captures into images. They also copy and delete files
 * and folders. The image and capture helpers start their own Thread and report back only through
 * the given Handler using MainActivity message codes, so callers get a SET_BITMAP_IMAGE,
 * CAPTURE_SUCCESS or CAPTURE_FAILED message later rather than a return value.
 */
package com.elsania.usbcamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.elsania.usbcamera.MainActivity;
import com.elsania.usbcamera.UVCCameraApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Util {


    private static final String DIR_NAME = "TVCamera";
    /**
     * Seventeen digits down to the millisecond, so two files made in the same millisecond get the
     * same name; Locale.US keeps the digits ASCII.
     */
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
    public static int FPS = 0;
    public static int DelayMs = 0;
    public static int decibel = 0;
    static String TAG = "WZX";

    //Get SPS, PPS
    private final static int NAL_VPS = 32;//VPS value

    /**
     * HEVC NAL unit types, read from bits 1 to 6 of the first header byte after a start code.
     */
    private final static int NAL_SPS = 33;// SPS value

    private final static int NAL_PPS = 34;// PPS value

    /**
     * Returns the SPS and PPS units, each with its 4-byte start code, keyed "sps" and "pps". It
     * rewinds and copies 127 bytes, so the buffer needs that many. It records every 00 00 00 01
     * start code in order, takes the bytes from the first code to the second as SPS and from the
     * second to the third as PPS. Example: codes at 0, 14 and 22 give a 14-byte SPS at offset 0
     * and an 8-byte PPS at offset 14.
     */
    public static Map<String, byte[]> get_h264_sps_pps(ByteBuffer bb) {

        bb.rewind();
        Map<String, byte[]> sps_pps = new HashMap<String, byte[]>();
        byte[] save = new byte[128];
        // Maps the order in which a start code was found (0, 1, 2...) to its offset in save.
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        int save_x = 0;
        bb.get(save, 0, 127);
        // Stops three short of the end so save[i + 3] stays in range; three-byte start codes are
        // not counted here.
        for (int i = 0; i < save.length - 3; i++) {
            //Check the next 4 bytes, whether 0x00000001

            if (save[i] == 0x00 && save[i + 1] == 0x00
                    && save[i + 2] == 0x00 && save[i + 3] == 0x01) {
                map.put(save_x, i);
                save_x++;
            }
        }
        Log.e("WZX", "get_h264_sps_pps save_x =  " + save_x);
        //Otaining sps
        int length_sps = map.get(1) - map.get(0);
        int offset_sps = map.get(0);
        byte[] sps = new byte[length_sps];
        System.arraycopy(save, offset_sps, sps, 0, length_sps);
        Log.d(TAG, "get_h264_sps_pps SPS=" + bytesToHex(sps) + ",length_sps = " + length_sps + ",offset_sps = " + offset_sps);

        //Otaining pps
        int length_pps = map.get(2) - map.get(1);
        int offset_pps = map.get(1);
        byte[] pps = new byte[length_pps];
        System.arraycopy(save, offset_pps, pps, 0, length_pps);
        Log.d(TAG, "get_h264_sps_pps PPS=" + bytesToHex(pps) + ",length_pps = " + length_pps + ",offset_pps = " + offset_pps);
        sps_pps.put("sps", sps);
        sps_pps.put("pps", pps);
        return sps_pps;
    }

    /**
     * Returns VPS, SPS and PPS as one array, from the VPS start code up to the next start code
     * after the PPS. It returns null if any of the three, or that following code, is not in the
     * first 200 bytes. The rewind and 200-byte read need that many bytes in the buffer, else get
     * throws BufferUnderflowException.
     */
    public static byte[] get_h265_vps_sps_pps(ByteBuffer bb) {
        bb.rewind();
        byte[] buf = new byte[200];
        bb.get(buf, 0, 200);
        //Check whether the vps, sps, pps state is found
        int index_vps = -1;
        int index_sps = -1;
        int index_pps = -1;
        do {
            if (index_vps == -1) {
                for (int i = 0; i < buf.length - 4; i++) {
                    if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x01 == buf[i + 2]) {
                        byte nal_spec = buf[i + 3];
                        // Bits 1 to 6 of the header byte give the type: 0x40 shifts to 0x20, which
                        // is 32 (VPS), 0x42 gives 33 and 0x44 gives 34; the 0x3f mask drops the
                        // sign extension of the byte shift.
                        int nal_type = nal_spec >> 1 & 0x3f;
                        if (nal_type == NAL_VPS) {
                            // A zero just before 00 00 01 is taken as part of a four-byte start
                            // code, so the unit begins one byte earlier.
                            if (buf[i - 1] == 0x00) {
                                index_vps = i - 1;
                            } else {
                                index_vps = i;
                            }
                            Log.e("WZX", "get_h265_vps_sps_pps vps index = " + index_vps);

                            break;
                        }
                    }
                }
            }

            if (index_sps == -1) {
                // Searching from the VPS position means an SPS is only accepted after the VPS.
                for (int i = index_vps; i < buf.length - 4; i++) {
                    if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x01 == buf[i + 2]) {
                        byte nal_spec = buf[i + 3];
                        int nal_type = nal_spec >> 1 & 0x3f;
                        if (nal_type == NAL_SPS) {
                            if (buf[i - 1] == 0x00) {
                                index_sps = i - 1;
                            } else {
                                index_sps = i;
                            }
                            Log.e("WZX", "get_h265_vps_sps_pps sps index = " + index_sps);

                            break;
                        }
                    }
                }
            }

            if (index_pps == -1) {
                // Searching from the SPS position keeps the order VPS, SPS, PPS.
                for (int i = index_sps; i < buf.length - 4; i++) {
                    if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x01 == buf[i + 2]) {
                        byte nal_spec = buf[i + 3];
                        int nal_type = nal_spec >> 1 & 0x3f;
                        if (nal_type == NAL_PPS) {
                            if (buf[i - 1] == 0x00) {
                                index_pps = i - 1;
                            } else {
                                index_pps = i;
                            }
                            Log.e("WZX", "get_h265_vps_sps_pps pps index = " + index_pps);

                            break;
                        }
                    }
                }
            }
        } while (false); // one pass: the buffer does not change, so a second finds no more

        if (index_vps != -1 && index_sps != -1 && index_pps != -1) {
            //Save picture parameter set
            int offset = index_vps;
            int end = -1;
            // Starting two bytes past the PPS start skips its own start code, so the first code
            // found marks where the PPS ends.
            for (int i = index_pps + 2; i < buf.length - 4; i++) {
                if (buf[i] == 0x00 && buf[i + 1] == 0x00 && 0x01 == buf[i + 2]) {
                    if (buf[i - 1] == 0x00) {
                        end = i - 1;
                    } else {
                        end = i;
                    }
                    Log.e("WZX", "get_h265_vps_sps_pps end index = " + end);
                    break;
                }
            }
            // A missing or earlier end gives no usable range, so null is returned as when nothing
            // follows the PPS.
            if (end == -1 || end < offset) {
                return null;
            }
            // Example: VPS at 4 and the next start code at 90 give 86 bytes holding VPS, SPS and
            // PPS with their start codes.
            byte[] real_buf = new byte[end - offset];
            System.arraycopy(buf, offset, real_buf, 0, real_buf.length);
            Log.d(TAG, "get_h265_vps_sps_pps =" + bytesToHex(real_buf) + ",length_buf = " + real_buf.length);
            return real_buf;
        } else {
            return null;
        }
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking maps a negative byte into 0..255 before the nibble lookups: -1 becomes 255
            // and prints FF, and 0x1F gives indexes 1 and 15, so "1F".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Creates the record directory if needed and returns a not-yet-created file named type_name
     * plus the 17-digit timestamp plus ".mp4", or null when the directory is not writable.
     */
    public static final File getRecordFilePath(String type_name) {
        String recordPath = UVCCameraApplication.getInstance().getRecordVideoPath();
        File path = new File(recordPath);
        Log.d(TAG, "path=" + path.toString());
        path.mkdirs();
        return path.canWrite() ? new File(path, type_name + getDateTimeString() + ".mp4") : null;
    }

    /**
     * Like getRecordFilePath but under the photo path, named by the timestamp alone with a ".jpg"
     * suffix.
     */
    public static final File getCaptureFilePath() {
        String recordPath = UVCCameraApplication.getInstance().getPhotoPath();
        File path = new File(recordPath);
        Log.d(TAG, "path=" + path.toString());
        path.mkdirs();
        return path.canWrite() ? new File(path, getDateTimeString() + ".jpg") : null;
    }

    /**
     * Returns the root of primary external storage, with no writability check.
     */
    public static final File getFilePath() {
        File path = Environment.getExternalStorageDirectory();
        return path;
    }


    private static final String getDateTimeString() {
        final GregorianCalendar now = new GregorianCalendar();
        return mDateTimeFormat.format(now.getTime());
    }

    /**
     * Converts one NV21 frame to a Bitmap on a new thread by compressing it to JPEG at quality 100
     * and decoding that JPEG. It then sends the Bitmap as msg.obj with what SET_BITMAP_IMAGE. If
     * decoding yields null, no message is sent.
     */
    public static void yuv420spToBitmap(final byte[] data, final int width, final int height, final Handler handler) {
        new Thread() {
            public void run() {
                Log.e("WZX", "bitmap yuv420spToBitmap = " + data.length);
                YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The rectangle spans the whole frame; NV21 takes width * height * 3 / 2 bytes, so
                // 640x480 means 460800.
                yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
                Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("WZX", "bitmap yuv420spToBitmap bitmap = " + bitmap);
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.what = MainActivity.SET_BITMAP_IMAGE;
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                }

            }
        }.start();
    }


    /**
     * Writes the bitmap as a quality-100 JPEG to a new timestamped file on a background thread,
     * then sends CAPTURE_SUCCESS. A null bitmap sends CAPTURE_FAILED at once on the caller's
     * thread. A missing path or a write error sends CAPTURE_FAILED from the worker. After success
     * the bitmap is recycled, so the caller must not draw or reuse it; on failure it is left as
     * is.
     */
    public static void saveCapture(final Bitmap bitmap, final Handler mHandler) {
        Log.e("WZX", "start copy");

        if (bitmap != null) {
            new Thread() {
                public void run() {
                    File f = Util.getCaptureFilePath();
                    if (f == null) {
                        mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);
                        return;
                    }
                    // getCaptureFilePath already made the directory; this covers it being removed
                    // before the thread ran.
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);

                        return;
                    }

                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    mHandler.sendEmptyMessage(MainActivity.CAPTURE_SUCCESS);
                    Log.e("WZX", "save ok");
                }
            }.start();
        } else {
            mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);

        }

    }


    /**
     * Writes the bytes between the buffer's position and limit unchanged into a new .jpg file on a
     * background thread, so the buffer must already hold encoded image data. The write advances
     * the buffer's position. Messages follow the same rules as the Bitmap overload.
     */
    public static void saveCapture(final ByteBuffer buf, final Handler mHandler) {
        Log.e("WZX", "start copy");

        if (buf != null) {
            new Thread() {
                public void run() {
                    File f = Util.getCaptureFilePath();
                    if (f == null) {
                        mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);
                        return;
                    }
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        FileChannel fileChannel = out.getChannel();
                        fileChannel.write(buf);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);

                        return;
                    }


                    mHandler.sendEmptyMessage(MainActivity.CAPTURE_SUCCESS);
                    Log.e("WZX", "save ok");
                }
            }.start();
        } else {
            mHandler.sendEmptyMessage(MainActivity.CAPTURE_FAILED);

        }

    }

    /**
     * Returns free space in whole MiB, truncated, for the file system holding path, or -1 when
     * path is null or primary external storage is not mounted, whatever path is given. Example:
     * 4096-byte blocks with 262144 available give 1073741824 bytes, and dividing by 1024 twice
     * gives 1024.
     */
    public static long getAvailableSize(String path) {
        String sdcard = Environment.getExternalStorageState();
        if (path == null) {
            return -1;
        }
        // Built before the mount check, so an invalid path throws IllegalArgumentException here
        // even when storage is unmounted.
        StatFs statFs = new StatFs(path);
        if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
            long blockSize = statFs.getBlockSize();
            long blockavailable = statFs.getAvailableBlocks();
            // The product is a long, so large volumes do not overflow before the divisions.
            long blockavailable_total = blockSize * blockavailable / 1024 / 1024;
            return blockavailable_total;
        }
        return -1;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; returns null if it cannot be opened or
     * read, with the exception only printed.
     */
    public static byte[] getBytesByFile(File file) {

        try (FileInputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] b = new byte[1024];
            int n;
            while ((n = inputStream.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            byte[] data = bos.toByteArray();
            bos.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calls the hidden static SurfaceControl.screenshot(int, int) through reflection; returns null
     * when the class or method is missing, access is refused or the call throws, with the error
     * only logged.
     */
    public static Bitmap screenShotByReflect(int width, int height) {
        Bitmap mScreenBitmap = null;
        try {
            Class<?> surfaceControlClass = Class.forName("android.view.SurfaceControl");
            Method method = surfaceControlClass.getMethod("screenshot", int.class, int.class);
            mScreenBitmap = (Bitmap) method.invoke(null, width, height);
        } catch (Exception e) {
            Log.d(TAG, "SurfaceControl: screenShot: " + e);

        }
        return mScreenBitmap;
    }

    /**
     * Rounds to the nearest int with halves away from zero: the expression equals t + 0.5 (or t -
     * 0.5), and the cast truncates toward zero. Example: 2.6 becomes 3.1 then 3, 2.4 becomes 2.9
     * then 2, -2.5 becomes -3.0 then -3.
     */
    public static int floatToInt(float t) {
        int index = 0;
        float rounded = 0;
        if (t > 0) {
            rounded = ((t * 10) + 5) / 10;
        } else if (t < 0) {
            rounded = ((t * 10) - 5) / 10;
        } else {
            rounded = 0;
        }
        index = (int) rounded;
        return index;
    }

    /**
     * Delete directory and files
     */
    public static void deleteDirectory(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;

        for (File file : dir.listFiles()) {
            // Files whose names contain "apk" are kept, so a directory still holding one stays:
            // File.delete on a non-empty directory returns false, and that result is ignored.
            if (file.isFile() && !file.getName().contains("apk"))
                file.delete(); // delete file
            else if (file.isDirectory())
                deleteDirectory(file); // recursive
        }
        // Runs after the children are handled, so the directory is empty by then unless something
        // was kept.
        dir.delete();// delete the directory
    }


    /**
     *
     * @param sourcePath  path
     * @param targetPath  target path
     */
    public static void copyDirectory(String sourcePath, String targetPath) throws IOException {
        File original = new File(sourcePath);
        // An unreadable source returns without copying and without any error.
        if (!original.canRead()) return;


        // Existing files in the target are overwritten, since copyFile opens each with
        // FileOutputStream.
        new File(targetPath).mkdirs();


        File[] files = new File(sourcePath).listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                // Child paths are rebuilt from names plus File.separator, so each entry keeps its
                // relative path under the target.
                copyFile(new File(sourcePath + File.separator + files[i].getName()), new File(targetPath + File.separator + files[i].getName()));
            } else if (files[i].isDirectory()) {
                copyDirectory(sourcePath + File.separator + files[i].getName(), targetPath + File.separator + files[i].getName());
            }
        }
    }

    /**
     * Replaces dest's contents with the whole source through one transferFrom call from position 0
     * for fcin.size() bytes. Errors are printed and rethrown, and both streams close either way.
     */
    public static void copyFile(File source, File dest) throws IOException {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(dest)) {
            FileChannel fcin = fis.getChannel();
            FileChannel fcout = fos.getChannel();

            fcout.transferFrom(fcin, 0, fcin.size());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }
}
