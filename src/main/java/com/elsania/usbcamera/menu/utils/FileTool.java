/*
 * Tests whether a directory accepts new files. It first needs canWrite to pass, then it creates
 * and deletes a hidden probe file inside the directory.
 */
package com.elsania.usbcamera.menu.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileTool {
    private static final String TAG = "FileTool";

    public static boolean canCreateFileSuccess(String path) {
        boolean bRet = false;
        File filePath = null;
        File fileJustTest = null;
        filePath = new File(path);

        bRet = filePath.canWrite();
        if (!bRet) {
            return bRet;
        } else {
            fileJustTest = new File(filePath, ".ctvuvctest");

            // If a probe file is left over, deleting it counts as the test. It returns that delete
            // result without creating a new file.
            if (fileJustTest.exists()) {
                bRet = fileJustTest.delete();
                Log.d(TAG, "file delete:" + bRet);
                if (!bRet) {
                    return bRet;
                } else {
                    return true;
                }
            } else {
                if (!fileJustTest.exists()) {
                    try {
                        // An IOException is treated the same as a failed create and returns false.
                        bRet = fileJustTest.createNewFile();
                    } catch (IOException e) {
                        bRet = false;
                        e.printStackTrace();
                    }
                    if (bRet) {
                        Log.d(TAG, "file create:" + bRet);
                        // The probe is removed again, but the method returns true once creation
                        // worked, whatever delete returns.
                        bRet = fileJustTest.delete();
                        return true;
                    } else {
                        Log.d(TAG, "file create:" + bRet);
                        return bRet;
                    }
                }
            }
        }
        return false;
    }
}
