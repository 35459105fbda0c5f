/*
 * Static helpers for the browser: fillList filters and orders a folder listing, getMimeType picks
 * a type from the extension, openFile hands a file to another app with that type, and showMessage
 * toasts a string resource.
 */
package com.elsania.usbcamera.filemanager.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Tools {
    private static final String TAG = "Tools";

    /**
     * Same result as fillList with flag 0.
     */
    public static List<File> fillListInternalRoot(File[] files, Context context) {
        return fillList(files, context, 0);
    }

    // the entries to show, hidden ones left out, folders first, then by name
    // flag: the one caller passes 0; it changes nothing here
    public static List<File> fillList(File[] files, Context context, int flag) {
        // E.g. [b.jpg, .cache, A, a.png] with A a folder gives [A, a.png, b.jpg]: .cache is
        // hidden, the folder sorts first, and names compare ignoring case.
        List<File> list = new ArrayList<File>();
        for (File file : files) {
            if (!file.isHidden()) {
                list.add(file);
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        return list;
    }

    public static void openFile(File file, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity Context start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= 24) {
            data = FileProvider.getUriForFile(context, "com.elsania.usbcamera.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, getMimeType(file));
        Log.d(TAG, "openFile: " + data + " " + intent.getType());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no viewer for " + file.getName());
        }
    }

    public static String getMimeType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "*/*";
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
