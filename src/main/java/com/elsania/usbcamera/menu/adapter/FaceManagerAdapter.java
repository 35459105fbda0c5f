/*
 * Lists stored faces with an index, a name and a checkbox, parsing each item string as index and
 * name separated by "%". Checked state lives in checkedItem keyed by the index text rather than in
 * the views, so it survives recycling: getView restores each box from it, and setItemChecked
 * toggles a shown row and updates the list. getCheckedItems hands out that same list.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elsania.usbcamera.R;

import java.util.ArrayList;
import java.util.List;

public class FaceManagerAdapter extends ArrayAdapter<String> {
    /**
     * Holds index texts of checked rows; an entry is added or removed only by setItemChecked.
     */
    List<String> checkedItem = new ArrayList<String>();
    public FaceManagerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each item needs at least one "%", e.g. "3%guest" gives index "3" and name "guest";
        // without one result[1] throws.
        String [] result = getItem(position).split("%");
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(
                    R.layout.face_manager_item, parent, false);
            myViewHolder.index = (TextView) view
                    .findViewById(R.id.index);
            myViewHolder.name = (TextView) view
                    .findViewById(R.id.name);
            myViewHolder.checkBox = (CheckBox)view
                    .findViewById(R.id.checkbox);
            view.setTag(myViewHolder);
        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag();
        }

        myViewHolder.index.setText(result[0]);
        myViewHolder.name.setText(result[1]);
        // The checkbox follows checkedItem, so a recycled view never carries another row's check.
        myViewHolder.checkBox.setChecked(checkedItem.contains(result[0]));
        return view;
    }

    /**
     * position is passed to getChildAt, which counts the attached child views, so it addresses a
     * row by its place among those on screen; a missing child is ignored. The box is flipped first
     * and its new state decides whether the index text is added or removed.
     */
    public void setItemChecked(ListView listView, int position){
        View view = listView.getChildAt(position);
        if(view == null) {
            return;
        }
        MyViewHolder viewHolder = (MyViewHolder)view.getTag();
        boolean check = viewHolder.checkBox.isChecked();
        viewHolder.checkBox.setChecked(!check);
        if (viewHolder.checkBox.isChecked()) {
            checkedItem.add(viewHolder.index.getText().toString());
        } else {
            // remove(Object) drops only the first matching entry.
            checkedItem.remove(viewHolder.index.getText().toString());
        }
    }

    /**
     * Returns the live list, so changes made by the caller alter the adapter's checked state.
     */
    public List<String> getCheckedItems() {
        return checkedItem;
    }

    private class MyViewHolder {
        TextView index;
        TextView name;
        CheckBox checkBox;
    }
}
