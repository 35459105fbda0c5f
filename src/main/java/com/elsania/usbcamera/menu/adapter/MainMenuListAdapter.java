/*
 * Backs a menu list whose first row is a centered title that cannot be clicked, followed by rows
 * showing an icon, a label and an arrow. The list supplies only the label strings, and getView
 * chooses each row's look by its position rather than its text. Row views are inflated once, then
 * recycled through a holder kept in the view's tag. isEnabled and areAllItemsEnabled work together
 * to keep the title row out of selection and clicks.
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

public class MainMenuListAdapter extends ArrayAdapter<String> {
    /**
     * Same context passed to super; kept here only to load drawables from its resources.
     */
    Context mContext;

    public MainMenuListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        mContext = context;
    }

    /**
     * Returning false makes the ListView ask isEnabled for each row, which is what lets row 0 stay
     * unclickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 0 is the title row, so it can never be selected or clicked; every other row defers
        // to ArrayAdapter.
        if(position == 0) return false;
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String str_item_name = getItem(position);
        // This fresh holder is only filled when a view is inflated; for a recycled view it is
        // replaced by the holder already stored in the tag.
        MyItemViewHolder myItemViewHolder = new MyItemViewHolder();
        View view;
        if (convertView == null) {
            // Passing the parent but false lets the row take the parent's layout params while the
            // ListView itself attaches it.
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.main_menu_item, parent, false);
            myItemViewHolder.tv_name = (TextView) view
                    .findViewById(R.id.tv_item_name);

            myItemViewHolder.iv_icon = (ImageView) view
                    .findViewById(R.id.iv_item_icon);
            myItemViewHolder.iv_goto = (ImageView)view
                    .findViewById(R.id.iv_item_goto);

            // The tag carries the looked-up children so later reuse of this view skips
            // findViewById.
            view.setTag(myItemViewHolder);

        } else {
            view = convertView;
            myItemViewHolder = (MyItemViewHolder) view.getTag();

        }

        myItemViewHolder.tv_name.setText(str_item_name);
        myItemViewHolder.iv_goto.setImageDrawable(mContext
                .getResources().getDrawable(R.drawable.item_goto_icon));
        // A recycled view keeps the state of whatever row it last showed, so each branch resets
        // visibility, size and gravity. For example, a view that last showed row 0 with hidden
        // icons must be made visible again when reused for row 2. Positions above 5 only get text
        // and arrow set.
        if(position == 0) {
            myItemViewHolder.iv_icon.setVisibility(View.INVISIBLE);
            myItemViewHolder.iv_goto.setVisibility(View.INVISIBLE);
            // TextView.setTextSize(float) reads the value as scaled pixels, so 23 here and 20
            // below follow the user's font scale.
            myItemViewHolder.tv_name.setTextSize(23);
            myItemViewHolder.tv_name.setGravity(Gravity.CENTER);
        } else if(position == 1){
            myItemViewHolder.iv_icon.setImageDrawable(mContext
                    .getResources().getDrawable(R.drawable.item_photo_icon));
            myItemViewHolder.iv_icon.setVisibility(View.VISIBLE);
            myItemViewHolder.iv_goto.setVisibility(View.VISIBLE);
            myItemViewHolder.tv_name.setTextSize(20);
            myItemViewHolder.tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if(position == 2){
            myItemViewHolder.iv_icon.setImageDrawable(mContext
                    .getResources().getDrawable(R.drawable.item_record_icon));
            myItemViewHolder.iv_icon.setVisibility(View.VISIBLE);
            myItemViewHolder.iv_goto.setVisibility(View.VISIBLE);
            myItemViewHolder.tv_name.setTextSize(20);
            myItemViewHolder.tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if(position == 3){
            myItemViewHolder.iv_icon.setImageDrawable(mContext
                    .getResources().getDrawable(R.drawable.item_pic_video_icon));
            myItemViewHolder.iv_icon.setVisibility(View.VISIBLE);
            myItemViewHolder.iv_goto.setVisibility(View.VISIBLE);
            myItemViewHolder.tv_name.setTextSize(20);
            myItemViewHolder.tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if(position == 4){
            myItemViewHolder.iv_icon.setImageDrawable(mContext
                    .getResources().getDrawable(R.drawable.item_setting_icon));
            myItemViewHolder.iv_icon.setVisibility(View.VISIBLE);
            myItemViewHolder.iv_goto.setVisibility(View.VISIBLE);
            myItemViewHolder.tv_name.setTextSize(20);
            myItemViewHolder.tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else if(position == 5){
            myItemViewHolder.iv_icon.setImageDrawable(mContext
                    .getResources().getDrawable(R.drawable.item_phone_icon));
            myItemViewHolder.iv_icon.setVisibility(View.VISIBLE);
            myItemViewHolder.iv_goto.setVisibility(View.VISIBLE);
            myItemViewHolder.tv_name.setTextSize(20);
            myItemViewHolder.tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        return view;
    }

    /**
     * Caches the three child views of one inflated row.
     */
    private class MyItemViewHolder {
        TextView tv_name;
        ImageView iv_goto;
        ImageView iv_icon;
    }

}
