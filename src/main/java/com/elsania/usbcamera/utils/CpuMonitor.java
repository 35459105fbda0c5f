/*
 * Each sampleCpuUtilization call sums every counter of the aggregate cpu line as total, and idle
 * plus iowait as idle, then compares them with the previous call's sums. The first call only
 * stores a baseline and returns false; later calls update cpuCurrent and return true once a figure
 * exists. getCpuCurrent gives the last figure, or 0 before any.
 */
package com.elsania.usbcamera.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

// CPU usage of the whole system, from the "cpu" line of /proc/stat between two samples
public class CpuMonitor {
    private static final String TAG = "CpuMonitor";
    private boolean initialized = false;
    private boolean hasFigure = false;
    private long lastTotal = 0;
    private long lastIdle = 0;
    private int cpuCurrent = 0;

    public boolean sampleCpuUtilization() {
        long total = 0;
        long idle = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // cpu  user nice system idle iowait irq softirq steal ...
            String[] fields = reader.readLine().trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                long value = Long.parseLong(fields[i]);
                total += value;
                // Fields 4 and 5 are idle and iowait; both count as not busy.
                if (i == 4 || i == 5) {
                    idle += value;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failed read changes no state and returns whether an earlier figure exists.
            Log.e(TAG, "read /proc/stat failed: " + e.getMessage());
            return hasFigure;
        }

        if (initialized) {
            long diffTotal = total - lastTotal;
            long diffIdle = idle - lastIdle;
            // With no ticks since the last call, as with two calls inside one clock tick, the
            // previous figure stays.
            if (diffTotal > 0) {
                // Busy share of the interval: total up 1000 ticks and idle up 250 give
                // 100*750/1000 = 75.
                cpuCurrent = (int) (100 * (diffTotal - diffIdle) / diffTotal);
                hasFigure = true;
            }
        }
        initialized = true;
        lastTotal = total;
        lastIdle = idle;
        return hasFigure;
    }

    public int getCpuCurrent() {
        return cpuCurrent;
    }
}
