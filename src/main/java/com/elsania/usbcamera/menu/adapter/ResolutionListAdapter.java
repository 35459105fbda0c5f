/*
 * Renders each resolution string as one list row with three text cells by splitting the string on
 * the letter x, recycling row views through a holder kept in the view tag.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsania.usbcamera.R;

import java.util.List;

public class ResolutionListAdapter extends ArrayAdapter<String> {
    public ResolutionListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    //重写此方法返回行视图
    public View getView(int position, View convertView, ViewGroup parent) {
        String strItemName = getItem(position);
        // Splits at every lowercase x, so each item needs at least one; "AxBxC" fills all three
        // cells, while "AxB" leaves the third cell blank.
        String[] option = strItemName.split("x");
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.resolution_item, parent, false);
            myViewHolder.type =  view.findViewById(R.id.type);
            myViewHolder.size =  view.findViewById(R.id.size);
            myViewHolder.fps =  view.findViewById(R.id.fps);
            view.setTag(myViewHolder); //缓存查找的View
        } else {
            view = convertView;
            // A recycled row brings back the holder stored when it was inflated, so the holder
            // built above is dropped here.
            myViewHolder = (MyViewHolder) view.getTag(); //重用convertView
        }
        myViewHolder.type.setText(option[0]);
        myViewHolder.size.setText(option[1]);
        myViewHolder.fps.setText(option.length > 2 ? option[2] : "");
        return view;
    }
    //内部类，用于保存每个Item View人内容，惯用手法，可以优化ListView
    private class MyViewHolder{
        TextView type;
        TextView size;
        TextView fps;
    }
}
