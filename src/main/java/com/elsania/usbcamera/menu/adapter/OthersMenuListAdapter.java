/*
 * Shows setting rows with a name, a value label and left and right buttons, where each value is a
 * label looked up by that row's entry in mSwtichs. Row 2 uses the audio mic labels, row 3 the
 * level labels and every other row the on/off labels. Clicks reach the OnItemClickListener as
 * position and side; the caller works out new indices and pushes them back through
 * notifyPositionChange, which stores the array and rewrites one visible row's text.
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

public class OthersMenuListAdapter extends ArrayAdapter<String> {
    /**
     * Per-row label indices; its length must cover every row and each entry must lie within the
     * matching label array, so a value of 2 on an on/off row needs that array to hold at least
     * three labels.
     */
    private int[] mSwtichs;
    private OnItemClickListener onItemClickListener;
    private String[] switch_on_off;
    private String[] audio_mic;
    private String[] level;

    public OthersMenuListAdapter(Context context, int resource, List<String> objects,
                                 int[] switchs) {
        super(context, resource, objects);
        mSwtichs = switchs;
        // Labels are loaded once here and reused on every bind.
        level = context.getResources().getStringArray(R.array.level);
        switch_on_off = context.getResources().getStringArray(R.array.switch_on_off);
        audio_mic = context.getResources().getStringArray(R.array.audio_mic);

    }

    /**
     * The array is stored before the visibility check, so even when the row is not attached the
     * next getView shows the new value. pos goes to getChildAt, which counts attached child views.
     */
    public void notifyPositionChange(ListView listView, int pos, int[] switchs) {
        View view = listView.getChildAt(pos);
        mSwtichs = switchs;
        if (view == null) {
            return;
        }
        MyViewHolder viewHolder = (MyViewHolder) view.getTag();
        // Uses the same label choice as getView so the patched text matches what a full rebind
        // would show.
        if (pos == 2) {
            viewHolder.tv_item_value.setText(audio_mic[mSwtichs[pos]]);
        } else if (pos == 3) {
            viewHolder.tv_item_value.setText(level[mSwtichs[pos]]);
        } else {
            viewHolder.tv_item_value.setText(switch_on_off[mSwtichs[pos]]);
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
            // Listeners are attached once at inflation and read the row from the button's tag,
            // which the bind below refreshes.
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
        // Rewritten on every bind because a recycled view may have held another row.
        myViewHolder.left_button.setTag(position);
        myViewHolder.right_buttom.setTag(position);

        myViewHolder.tv_itme_name.setText(str_item_name);
        // For example switchs {1,0,2,1} shows switch_on_off[1], switch_on_off[0], audio_mic[2] and
        // level[1] on rows 0 to 3.
        if (position == 2) {
            myViewHolder.tv_item_value.setText(audio_mic[mSwtichs[position]]);
        } else if (position == 3) {
            myViewHolder.tv_item_value.setText(level[mSwtichs[position]]);
        } else {
            myViewHolder.tv_item_value.setText(switch_on_off[mSwtichs[position]]);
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
