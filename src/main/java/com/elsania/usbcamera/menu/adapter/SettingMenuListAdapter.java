/*
 * Shows setting names from a list, treating row 0 as a heading: it cannot be selected or clicked,
 * is drawn larger and centred, and hides its arrow. Every other row is a left-aligned entry with
 * the arrow icon from setting_menu_item.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsania.usbcamera.R;

import java.util.List;

public class SettingMenuListAdapter extends ArrayAdapter<String> {

    public SettingMenuListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // false makes the ListView ask isEnabled for each row, which is how row 0 is kept
        // unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 0) return false;
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String str_item_name = getItem(position);
        // A holder is created on each call; on reuse it is replaced by the one stored in the
        // view's tag.
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.setting_menu_item, parent, false);
            myViewHolder.tv_item_name = (TextView) view
                    .findViewById(R.id.tv_item_name);
            myViewHolder.iv_item_goto = (ImageView) view
                    .findViewById(R.id.iv_item_goto);
            view.setTag(myViewHolder);
        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag();
        }

        myViewHolder.tv_item_name.setText(str_item_name);
        // Both branches set every property because a recycled view may come from the other kind of
        // row; 23 and 20 are sp, setTextSize's default unit.
        if (position == 0) {
            myViewHolder.iv_item_goto.setVisibility(View.INVISIBLE);
            myViewHolder.tv_item_name.setTextSize(23);
            myViewHolder.tv_item_name.setGravity(Gravity.CENTER);
        } else {
            myViewHolder.iv_item_goto.setVisibility(View.VISIBLE);
            myViewHolder.tv_item_name.setTextSize(20);
            myViewHolder.tv_item_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        return view;
    }

    private class MyViewHolder {
        TextView tv_item_name;
        ImageView iv_item_goto;
    }
}
