/*
 * An activity that finishes as soon as it is created, showing nothing.
 */
package com.elsania.usbcamera;

import android.app.Activity;
import android.os.Bundle;

public class DeviceAttachActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
