/*
 * Presents a menu of AI settings where each row shows a name and a value label picked from a
 * string-array resource by that row's entry in the shared switch array. mSwtichs[0] selects the
 * function, mSwtichs[1] the speed, and mSwtichs[2] a mode whose label set depends on mSwtichs[0]:
 * face for 3, body for 4, hand for 5, otherwise the row reads off. Each row's left and right
 * buttons report their row position and side to the registered OnItemClickListener. The caller
 * updates its array and hands it back through notifyChange to redraw the rows.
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

public class AIMenuListAdapter extends ArrayAdapter<String> {
    /**
     * Per-row label indices: each entry indexes that row's string array and must stay within its
     * bounds, and entry 0 also decides row 2's label set and enabled state.
     */
    private int[] mSwtichs;
    private OnItemClickListener onItemClickListener;
    private String[] ai_fuction;
    private String[] ai_speed;
    private String[] ai_face_type;
    private String[] ai_body_type;
    private String[] ai_hand_type;

    public AIMenuListAdapter(Context context, int resource, List<String> objects,
                             int[] switchs) {
        super(context, resource, objects);
        mSwtichs = switchs;
        // Labels are loaded once here, so every bind reads these cached arrays.
        ai_fuction = context.getResources().getStringArray(R.array.ai_fuction);
        ai_speed = context.getResources().getStringArray(R.array.ai_speed);
        ai_face_type = context.getResources().getStringArray(R.array.face_ai_mode);
        ai_body_type = context.getResources().getStringArray(R.array.body_ai_mode);
        ai_hand_type = context.getResources().getStringArray(R.array.hand_ai_mode);
    }

    /**
     * Replaces the whole index array and asks the list to redraw, so getView and isEnabled both
     * read the new values.
     */
    public void notifyChange(int[] switchs) {
        mSwtichs = switchs;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Row 2 is clickable only for function index 3 or 4; with switchs {5,0,1} it stays
        // disabled while getView still shows hand label 1.
        if (position == 2) {
            return mSwtichs[0] == 3 || mSwtichs[0] == 4;
        }
        return super.isEnabled(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String str_item_name = getItem(position);
        // A fresh holder is built each call but is discarded when a recycled view brings its own.
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        // Button listeners are attached only at inflation and read the row from the button's tag,
        // so the tags must be refreshed on every bind.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.mirror_flip_menu_item,
                    parent, false);
            myViewHolder.tv_itme_name = (TextView) view
                    .findViewById(R.id.tv_item_name);
            myViewHolder.tv_item_value = (TextView) view
                    .findViewById(R.id.tv_item_value);
            myViewHolder.left_button = view.findViewById(R.id.left);
            myViewHolder.right_buttom = view.findViewById(R.id.right);
            myViewHolder.left_button.setOnClickListener(new View.OnClickListener() {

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
        // A recycled view may have shown another row, so the tags are rewritten here before any
        // click can read them.
        myViewHolder.left_button.setTag(position);
        myViewHolder.right_buttom.setTag(position);

        myViewHolder.tv_itme_name.setText(str_item_name);
        if (position == 0) {
            view.setEnabled(true);
            view.setFocusable(true);
            myViewHolder.tv_item_value.setText(ai_fuction[mSwtichs[position]]);
        } else if (position == 1) {
            view.setEnabled(true);
            view.setFocusable(true);
            myViewHolder.tv_item_value.setText(ai_speed[mSwtichs[position]]);
        } else if (position == 2) {
            // For example switchs {3,0,2} shows ai_face_type[2], {4,0,2} shows ai_body_type[2],
            // and {5,0,2} shows ai_hand_type[2] on a disabled row.
            if (mSwtichs[0] == 3) {
                view.setEnabled(true);
                view.setFocusable(true);
                myViewHolder.tv_item_value.setText(ai_face_type[mSwtichs[position]]);
            } else if (mSwtichs[0] == 4) {
                view.setEnabled(true);
                view.setFocusable(true);
                myViewHolder.tv_item_value.setText(ai_body_type[mSwtichs[position]]);
            } else if (mSwtichs[0] == 5) {
                view.setEnabled(false);
                view.setFocusable(false);
                myViewHolder.tv_item_value.setText(ai_hand_type[mSwtichs[position]]);
            } else {
                // Any function index other than 3, 4 or 5 ignores mSwtichs[2] and shows the off
                // text.
                myViewHolder.tv_item_value.setText(R.string.str_off);
                view.setEnabled(false);
                view.setFocusable(false);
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
