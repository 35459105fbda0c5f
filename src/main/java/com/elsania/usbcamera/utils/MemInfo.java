/*
 * Reads /proc/meminfo line by line and returns a figure in kB; it never throws, and a failed read
 * returns whatever was found so far, else 0.
 */
package com.elsania.usbcamera.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemInfo {
    private static final String TAG = "MemInfo";

    // free memory in kB: MemAvailable of /proc/meminfo, MemFree where the kernel has no MemAvailable
    public static long getFreeMem() {
        long memFree = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splitting on runs of whitespace makes fields[0] the key with its colon and
                // fields[1] the number.
                String[] fields = line.trim().split("\\s+");
                // MemAvailable ends the scan at once, while MemFree is only kept as the fallback:
                // "MemFree: 120000 kB" then "MemAvailable: 800000 kB" give 800000.
                if (fields[0].equals("MemAvailable:")) {
                    return Long.parseLong(fields[1]);
                } else if (fields[0].equals("MemFree:")) {
                    memFree = Long.parseLong(fields[1]);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "read /proc/meminfo failed: " + e.getMessage());
        }
        return memFree;
    }
}
