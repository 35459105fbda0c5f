/*
 * Lists USB cameras by display name with a radio button marking the one currently in use. The name
 * list given to the superclass and mUsbDeviceList are read at the same position, so they must
 * match in order and length. A row is checked when its device equals mCurrentDevice, and
 * updateData swaps both references without requesting a redraw itself.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elsania.usbcamera.R;

import java.util.ArrayList;
import java.util.List;

public class CameraChooseListAdapter extends ArrayAdapter<String> {
    /**
     * Read by position alongside the names, so it needs an entry for every row the list shows.
     */
    private List<UsbDevice> mUsbDeviceList = new ArrayList<>();
    private UsbDevice mCurrentDevice = null;

    public CameraChooseListAdapter(Context context, int resource, List<String> objects,
                                   List<UsbDevice> usbDeviceList, UsbDevice cur) {
        super(context, resource, objects);
        mUsbDeviceList = usbDeviceList;
        mCurrentDevice = cur;
    }

    /**
     * Only replaces the references; rows already drawn keep their radio state until the caller
     * triggers a redraw such as notifyDataSetChanged.
     */
    public void updateData(List<UsbDevice> usbDeviceList, UsbDevice cur) {
        mUsbDeviceList = usbDeviceList;
        mCurrentDevice = cur;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String strItemName = getItem(position);
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            // Inflation and view lookups happen only for new views; recycled views reuse the
            // holder stored in their tag.
            view = LayoutInflater.from(getContext()).inflate(R.layout.storage_choose_item,
                    parent, false);
            myViewHolder.radioButton = (RadioButton) view
                    .findViewById(R.id.radioBtn);
            myViewHolder.tv_item_name = (TextView) view.findViewById(R.id.tv_item_name);
            view.setTag(myViewHolder);

        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag();

        }

        // With no current device every radio is cleared; otherwise UsbDevice.equals decides which
        // single row matches.
        if (mCurrentDevice != null && mUsbDeviceList.get(position).equals(mCurrentDevice)) {
            myViewHolder.radioButton.setChecked(true);
        } else {
            myViewHolder.radioButton.setChecked(false);
        }
        myViewHolder.tv_item_name.setText(strItemName);


        return view;
    }

    private class MyViewHolder {
        RadioButton radioButton;
        TextView tv_item_name;
    }
}
