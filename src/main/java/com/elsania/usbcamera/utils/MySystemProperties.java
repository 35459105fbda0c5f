/*
 * Looks up SystemProperties.get(String, String) by reflection on every call; any failure,
 * including the class being unavailable, is logged and returns def.
 */
package com.elsania.usbcamera.utils;

import android.util.Log;

import java.lang.reflect.Method;

// android.os.SystemProperties is hidden: read it through reflection
public class MySystemProperties {
    private static final String TAG = "MySystemProperties";

    public static String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The receiver is null because get is static.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            Log.e(TAG, "get " + key + " failed: " + e.getMessage());
            return def;
        }
    }
}
