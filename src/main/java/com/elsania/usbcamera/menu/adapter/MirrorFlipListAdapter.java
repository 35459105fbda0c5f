/*
 * Shows two toggle rows, mirror at position 0 and flip at position 1, each with on or off text and
 * left and right buttons. Button clicks report the row position and side to the registered
 * OnItemClickListener, and the adapter does not change any state in response. bMirror and bFlip
 * are set only in the constructor and drive getView, while notifyPositionChange writes one visible
 * row's text straight from the flags it is given without storing them.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elsania.usbcamera.R;

import java.util.List;

public class MirrorFlipListAdapter extends ArrayAdapter<String> {
    private OnItemClickListener onItemClickListener;
    /**
     * Read by getView on every bind; nothing in this class assigns them after construction.
     */
    private boolean bMirror = false;
    private boolean bFlip = false;

    public MirrorFlipListAdapter(Context context, int resource, List<String> objects,
                                 boolean mirror, boolean flip) {
        super(context, resource, objects);
        bMirror = mirror;
        bFlip = flip;
    }

    /**
     * pos goes to getChildAt, which counts attached child views, so it names a row by its place on
     * screen; with no such child the call returns without change. Only positions 0 and 1 have text
     * to rewrite.
     */
    public void notifyPositionChange(ListView listView, int pos, boolean mirror, boolean flip) {
        View view = listView.getChildAt(pos);
        if(view == null) {
            return ;
        }
        // The tag holds the holder stored during inflation in getView.
        MyViewHolder viewHolder = (MyViewHolder)view.getTag();
        if(pos == 0){
            if(!mirror){
                viewHolder.tv_item_value.setText(R.string.str_off);
            } else {
                viewHolder.tv_item_value.setText(R.string.str_on);
            }
        } else if(pos == 1) {
            if(!flip){
                viewHolder.tv_item_value.setText(R.string.str_off);
            } else {
                viewHolder.tv_item_value.setText(R.string.str_on);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String str_item_name = getItem(position);
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.mirror_flip_menu_item, parent, false);
            myViewHolder.tv_itme_name = (TextView) view
                    .findViewById(R.id.tv_item_name);
            myViewHolder.tv_item_value = (TextView) view
                    .findViewById(R.id.tv_item_value);
            myViewHolder.left_button = view.findViewById(R.id.left);
            myViewHolder.right_buttom = view.findViewById(R.id.right);
            // Listeners are attached once at inflation and read the row from the button's tag
            // rather than capturing position, so recycled views stay correct.
            myViewHolder.left_button
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            if (onItemClickListener != null) {
                                onItemClickListener.OnClick((Integer) arg0.getTag(), true);
                            }
                        }
                    });
            myViewHolder.right_buttom
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            if (onItemClickListener != null) {
                                onItemClickListener.OnClick((Integer) arg0.getTag(), false);
                            }
                        }
                    });
            view.setTag(myViewHolder);

        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag();

        }
        // Tags are rewritten on each bind because a recycled view may have shown the other row.
        myViewHolder.left_button.setTag(position);
        myViewHolder.right_buttom.setTag(position);

        myViewHolder.tv_itme_name.setText(str_item_name);
        // With mirror true and flip false, row 0 shows the on text and row 1 the off text; rows
        // past 1 get only their name.
        if(position == 0){
            if(!bMirror){
                myViewHolder.tv_item_value.setText(R.string.str_off);
            } else {
                myViewHolder.tv_item_value.setText(R.string.str_on);
            }
        } else if(position == 1) {
            if(!bFlip){
                myViewHolder.tv_item_value.setText(R.string.str_off);
            } else {
                myViewHolder.tv_item_value.setText(R.string.str_on);
            }
        }

        return view;
    }

    private class MyViewHolder {
        TextView tv_itme_name, tv_item_value;
        View left_button, right_buttom;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Receives the row position and true for the left button, false for the right.
     */
    public interface OnItemClickListener {
        void OnClick(int position, boolean isLeft);
    }
}
