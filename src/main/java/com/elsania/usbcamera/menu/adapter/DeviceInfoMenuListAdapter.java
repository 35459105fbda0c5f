/*
 * Shows a device information list, pairing each label from the item list with a value read from
 * the DeviceInfo passed at construction. Positions 0 to 4 map to app version, firmware version,
 * vendor id, product id and model name; a position of 5 or more sets no value text. Values are
 * fetched from DeviceInfo on every bind, so a row reflects that object's state when it is drawn.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsania.usbcamera.R;
import com.elsania.usbcamera.menu.utils.DeviceInfo;

import java.util.List;

public class DeviceInfoMenuListAdapter extends ArrayAdapter<String> {
    private String versionName = "";
    private String firmwareVersion = "";
    private int vendorId = 0;
    private int productId = 0;
    /**
     * Supplies every value text; it must be non-null before the list draws its first row.
     */
    private DeviceInfo mDeviceInfo;

    public DeviceInfoMenuListAdapter(Context context, int resource, List<String> objects, DeviceInfo deviceInfo) {
        super(context, resource, objects);
        mDeviceInfo = deviceInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String str_item_name = getItem(position);
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.device_info_menu_item, parent, false);
            myViewHolder.tv_item_name = (TextView) view
                    .findViewById(R.id.tv_ver_name);
            myViewHolder.tv_item_value = (TextView) view
                    .findViewById(R.id.tv_ver_value);
            view.setTag(myViewHolder);

        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag();
        }

        myViewHolder.tv_item_name.setText(str_item_name);
        if(position == 0) {
            // A fixed suffix is appended to the app version name.
            myViewHolder.tv_item_value.setText(mDeviceInfo.getAppVersionName()+ ".202105241338");
        } else if(position == 1){
            myViewHolder.tv_item_value.setText(mDeviceInfo.getDeviceFirmwareVersion());
        } else if(position == 2){
            // IDs are shown as lowercase hex with no zero padding, so vendor id 1234 becomes
            // "0x4d2".
            myViewHolder.tv_item_value.setText("0x" + Integer.toHexString(mDeviceInfo.getDeviceVendorId()));
        } else if(position == 3){
            myViewHolder.tv_item_value.setText("0x" + Integer.toHexString(mDeviceInfo.getDeviceProductId()));
        } else if(position == 4){
            myViewHolder.tv_item_value.setText(mDeviceInfo.getDeviceModelName());
        }

        return view;
    }


    private class MyViewHolder {
        TextView tv_item_name, tv_item_value;
    }
}
