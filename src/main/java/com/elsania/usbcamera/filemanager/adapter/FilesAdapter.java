/*
 * Backs the file grid with views built in code: each cell is a 96 px icon over a one-line name,
 * the icon picked from Tools.getMimeType. It learns its grid from the parent passed to getView and
 * uses that grid to report the selected position.
 */
package com.elsania.usbcamera.filemanager.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsania.usbcamera.R;
import com.elsania.usbcamera.filemanager.utils.Tools;

import java.io.File;
import java.util.List;

public class FilesAdapter extends BaseAdapter {
    private final Context mContext;
    private List<File> mFiles;
    private AdapterView<?> mGridView;
    /**
     * Last known selection; stays 0 until the grid has reported one.
     */
    private int mCurrentPosition = 0;

    public FilesAdapter(Context context, List<File> files) {
        mContext = context;
        mFiles = files;
    }

    /**
     * Swaps the list without notifying: getCount and getItem read the new list at once, but the
     * grid redraws only after notifyDataSetChanged.
     */
    public void setChanged(List<File> files) {
        mFiles = files;
    }

    // the grid's selected item; the last one selected while the grid shows none (touch mode)
    public int getCurrentPosition() {
        // E.g. selection 5 is stored; when the grid later reports -1, 5 is still returned. Before
        // any getView, mGridView is null and 0 comes back.
        if (mGridView != null && mGridView.getSelectedItemPosition() >= 0) {
            mCurrentPosition = mGridView.getSelectedItemPosition();
        }
        return mCurrentPosition;
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public File getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Records the grid on every bind so getCurrentPosition can query it.
        if (parent instanceof AdapterView) {
            mGridView = (AdapterView<?>) parent;
        }
        MyViewHolder myViewHolder;
        View view;
        // Builds a cell only when no recycled one is given; the holder kept in the tag spares the
        // lookups on reuse.
        if (convertView == null) {
            LinearLayout item = new LinearLayout(mContext);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            // The padding and the 96x96 icon are raw pixels, not dp.
            item.setPadding(8, 8, 8, 8);
            item.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            myViewHolder = new MyViewHolder();
            myViewHolder.iv_icon = new ImageView(mContext);
            item.addView(myViewHolder.iv_icon, new LinearLayout.LayoutParams(96, 96));
            myViewHolder.tv_name = new TextView(mContext);
            myViewHolder.tv_name.setSingleLine(true);
            // A middle ellipsis keeps both the start of a long name and its extension.
            myViewHolder.tv_name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            myViewHolder.tv_name.setGravity(Gravity.CENTER);
            item.addView(myViewHolder.tv_name, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view = item;
            view.setTag(myViewHolder);
        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag();
        }

        File file = mFiles.get(position);
        myViewHolder.tv_name.setText(file.getName());
        // Only .mp4 maps to a video type, so folders and every other file get the photo icon.
        if (Tools.getMimeType(file).startsWith("video/")) {
            myViewHolder.iv_icon.setImageResource(R.drawable.item_record_icon);
        } else {
            myViewHolder.iv_icon.setImageResource(R.drawable.item_photo_icon);
        }
        return view;
    }

    private class MyViewHolder {
        ImageView iv_icon;
        TextView tv_name;
    }
}
