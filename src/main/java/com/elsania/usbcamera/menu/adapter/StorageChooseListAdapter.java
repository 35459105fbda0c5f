/*
 * Shows storage names as radio-button rows and checks the row whose volume uuid matches the chosen
 * uuid, ignoring case. Row labels come from the string items, and uuids come from the parallel
 * StorageInfo list at the same position.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elsania.usbcamera.R;
import com.elsania.usbcamera.menu.utils.StorageInfo;

import java.util.ArrayList;
import java.util.List;

public class StorageChooseListAdapter extends ArrayAdapter<String> {
    /**
     * This list must have at least as many entries as the string items, in the same order, because
     * getView reads it by row position.
     */
    private List<StorageInfo> mListStorageInfo = new ArrayList<>();
    private String mChossedUUID;

    public StorageChooseListAdapter(Context context, int resource, List<String> objects, List<StorageInfo> listStorageInfo, String curUUID) {
        super(context, resource, objects);
        mListStorageInfo = listStorageInfo;
        mChossedUUID = curUUID;
    }

    /**
     * Only the info list and the chosen uuid are replaced, not the string labels. Rows show the
     * new values the next time getView runs for them.
     */
    public void updateData(List<StorageInfo> listStorageInfo , String curUUID){
        mListStorageInfo = listStorageInfo ;
        mChossedUUID = curUUID;
    }

    //重写此方法返回行视图
    public View getView(int position, View convertView, ViewGroup parent) {
        String strItemName = getItem(position);
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.storage_choose_item, parent, false);
            myViewHolder.radioButton =  view.findViewById(R.id.radioBtn);
            myViewHolder.tv_item_name =  view.findViewById(R.id.tv_item_name);
            view.setTag(myViewHolder); //缓存查找的View
        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag(); //重用convertView
        }
        Log.d("STRONG" , "position:"+position+";listStorageInfo.uuid:"+ mListStorageInfo.get(position).uuid+",mChossedUUID:"+mChossedUUID);

        // Each row sets its checked state both ways, so a recycled view does not keep the check
        // from the row it showed before. The chosen uuid must be non-null here.
        if(mChossedUUID.equalsIgnoreCase(mListStorageInfo.get(position).uuid)){
            myViewHolder.radioButton.setChecked(true);
        }else{
            myViewHolder.radioButton.setChecked(false);
        }

        myViewHolder.tv_item_name.setText(strItemName);
        return view;
    }


    //内部类，用于保存每个Item View人内容，惯用手法，可以优化ListView
    private class MyViewHolder{
        RadioButton radioButton;
        TextView tv_item_name;
    }


}
