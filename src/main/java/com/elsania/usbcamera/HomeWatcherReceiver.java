/*
 * Finishes the activity passed in when the system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS with
 * reason "homekey"; other reasons are only logged.
 */
package com.elsania.usbcamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String TAG = "HomeWatcherReceiver";
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private final Activity mActivity;

    public HomeWatcherReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            Log.d(TAG, "close system dialogs, reason: " + reason);
            // The constant goes first, so a broadcast with no reason extra (null) simply does not
            // match.
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                mActivity.finish();
            }
        }
    }
}
