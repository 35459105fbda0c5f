/*
 * Listens for USB device attach and detach broadcasts. When the device's first interface has
 * interface class 8, it posts a delayed REFRESH_STORAGE_LIST message to the handler given at
 * construction, so the storage list is rebuilt later.
 */
package com.elsania.usbcamera.menu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.elsania.usbcamera.MainActivity;

public class USBReceiver extends BroadcastReceiver {
    private static final String TAG = "USBReceiver";
    private Context mContext;
    private Handler mHandler;

    public static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";

    public static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    public USBReceiver(Context context ,Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive" + intent.getAction());
        String action = intent.getAction();
        try {
            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Only interface 0 is checked; any exception from a missing device extra or from
            // reading the interface is caught below, and the broadcast is ignored.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            int InterfaceClass=usbInterface.getInterfaceClass();
            Log.i(TAG, "USB insert:"+
                    "Id:" + usbInterface.getId() + "\n" +
                    "InterfaceClass:" + usbInterface.getInterfaceClass());

            if(action.equals(ACTION_USB_DEVICE_ATTACHED)){
                Log.d(TAG, "ACTION_USB_ACCESSORY_ATTACHED");
                if(InterfaceClass==8) {
                    // Waits 5000 ms after an attach and 2000 ms after a detach before asking for a
                    // refresh; actions other than these two post nothing.
                    mHandler.sendEmptyMessageDelayed(MainActivity.REFRESH_STORAGE_LIST, 5000);
                }
            } else if(action.equals(ACTION_USB_DEVICE_DETACHED)){
                Log.d(TAG, "ACTION_USB_ACCESSORY_DATTACHED");
                if(InterfaceClass==8) {
                    mHandler.sendEmptyMessageDelayed(MainActivity.REFRESH_STORAGE_LIST, 2000);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
