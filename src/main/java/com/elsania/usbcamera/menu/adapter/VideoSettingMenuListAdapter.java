/*
 * Drives a settings list in which rows 0, 1 and 2 show a seek bar for brightness, contrast and
 * backlight compensation, read from the held VideoParams, and row 3 shows a reset label instead.
 * The params come in through the constructor, updateData or notifyPositionChange, and getView
 * reads them each time a row is bound. Seek bar moves go to the single registered
 * OnSeekBarListener, together with the row position stored in the bar's tag.
 */
package com.elsania.usbcamera.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsania.usbcamera.R;
import com.elsania.usbcamera.menu.utils.VideoParams;

import java.util.List;

public class VideoSettingMenuListAdapter extends ArrayAdapter<String> {
    /**
     * Null until setOnSeekBarListener is called; until then, progress changes only update the
     * value text.
     */
    private OnSeekBarListener onSeekBarListener;
    private VideoParams localVideoParams ;


    public VideoSettingMenuListAdapter(Context context, int resource, List<String> objects , VideoParams videoParams) {
        super(context, resource, objects);
        localVideoParams = videoParams;
    }

    /**
     * Only replaces the params; visible rows keep their old values until the list rebinds them,
     * for example after notifyDataSetChanged.
     */
    public void updateData(VideoParams videoParams){

        localVideoParams = videoParams;

    }

    /**
     * Stores the new params first, then pushes the matching value into the row view at child index
     * pos without a full rebind; even on the early return the params stay stored, so the next
     * getView shows them.
     */
    public void notifyPositionChange(ListView listView , int pos , VideoParams videoParams){
        View view = listView.getChildAt(pos);

        localVideoParams = videoParams;
        if(view == null){
            return;
        }
        // When the new value differs from the bar's current one, setting progress here also fires
        // the bar's change listener, which reports it with fromUser false and rewrites the value
        // text.
        final MyViewHolder viewHolder = (MyViewHolder) view.getTag();
        if(pos == 0){
            viewHolder.skb_item.setProgress(localVideoParams.brightness);
            viewHolder.tv_item_value.setText(""+localVideoParams.brightness);
        }else if(pos == 1){
            viewHolder.skb_item.setProgress(localVideoParams.contrast);
            viewHolder.tv_item_value.setText(""+localVideoParams.contrast);
        }
        else if(pos == 2){
            viewHolder.skb_item.setProgress(localVideoParams.backlightCompensation);
            viewHolder.tv_item_value.setText(""+localVideoParams.backlightCompensation);
        }
    }


    //重写此方法返回行视图
    public View getView(final int position, View convertView, ViewGroup parent) {
        String strItemName = getItem(position);
        MyViewHolder myViewHolder = new MyViewHolder();
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.video_setting_menu_item, parent, false);
            myViewHolder.ll_video_pq_content = view.findViewById(R.id.ll_video_pq_content);
            myViewHolder.tv_item_name =  view.findViewById(R.id.tv_seekbar_name);
            myViewHolder.skb_item =  view.findViewById(R.id.seekbar_progress);
            myViewHolder.tv_item_value =  view.findViewById(R.id.tv_seekbar_value);
            myViewHolder.ll_video_pq_reset = view.findViewById(R.id.ll_video_pq_reset);
            myViewHolder.tv_video_pq_reset = view.findViewById(R.id.tv_video_pq_reset);


            // The listener captures this holder, so the text it updates belongs to this row's
            // view, which stays paired with the holder through the view tag.
            final MyViewHolder finalMyViewHolder = myViewHolder;
            myViewHolder.skb_item.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if(onSeekBarListener != null){
                        // The tag is rewritten on every bind below, so the listener reports the
                        // row the bar currently shows rather than the row it was inflated for.
                        onSeekBarListener.onSeekbarProgressChanged((Integer) seekBar.getTag(), progress , fromUser);
                    }

                    finalMyViewHolder.tv_item_value.setText(""+progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

            });


            view.setTag(myViewHolder); //缓存查找的View
        } else {
            view = convertView;
            myViewHolder = (MyViewHolder) view.getTag(); //重用convertView
        }
        myViewHolder.skb_item.setTag(position);
        // Each branch sets the visibility of both containers because a recycled view may come from
        // a different kind of row; without this, a reset row reused for a seek bar row would keep
        // its content hidden.
        if(position == 3){

            myViewHolder.ll_video_pq_content.setVisibility(View.INVISIBLE);
            myViewHolder.ll_video_pq_reset.setVisibility(View.VISIBLE);
            myViewHolder.tv_video_pq_reset.setText(getItem(position));
        }else if(position == 0){

            myViewHolder.ll_video_pq_content.setVisibility(View.VISIBLE);
            myViewHolder.ll_video_pq_reset.setVisibility(View.INVISIBLE);
            myViewHolder.tv_item_name.setText(getItem(position));
            myViewHolder.skb_item.setVisibility(View.VISIBLE);
            myViewHolder.tv_item_value.setVisibility(View.VISIBLE);
            myViewHolder.skb_item.setProgress(localVideoParams.brightness);
            myViewHolder.tv_item_value.setText(""+localVideoParams.brightness);
        }else if(position == 1){

            myViewHolder.ll_video_pq_content.setVisibility(View.VISIBLE);
            myViewHolder.ll_video_pq_reset.setVisibility(View.INVISIBLE);
            myViewHolder.tv_item_name.setText(getItem(position));
            myViewHolder.skb_item.setVisibility(View.VISIBLE);
            myViewHolder.tv_item_value.setVisibility(View.VISIBLE);
            myViewHolder.skb_item.setProgress(localVideoParams.contrast);
            myViewHolder.tv_item_value.setText(""+localVideoParams.contrast);
        }
        else if(position == 2){

            myViewHolder.ll_video_pq_content.setVisibility(View.VISIBLE);
            myViewHolder.ll_video_pq_reset.setVisibility(View.INVISIBLE);
            myViewHolder.tv_item_name.setText(getItem(position));
            myViewHolder.skb_item.setVisibility(View.VISIBLE);
            myViewHolder.tv_item_value.setVisibility(View.VISIBLE);
            myViewHolder.skb_item.setProgress(localVideoParams.backlightCompensation);
            myViewHolder.tv_item_value.setText(""+localVideoParams.backlightCompensation);
        }

        // Positions above 3 match no branch, so such a row keeps whatever content its recycled
        // view last held.
        return view;
    }


    /**
     * Receives the row position from the bar's tag, the new progress, and whether the user dragged
     * the bar rather than code calling setProgress.
     */
    public interface OnSeekBarListener {
        void onSeekbarProgressChanged(int pos, int progress, boolean fromUser);
    }


    public void setOnSeekBarListener(OnSeekBarListener listener) {
        onSeekBarListener = listener;
    }


    //内部类，用于保存每个Item View人内容，惯用手法，可以优化ListView
    private class MyViewHolder{
        LinearLayout ll_video_pq_content;
        TextView tv_item_name;
        SeekBar skb_item;
        TextView tv_item_value;
        LinearLayout ll_video_pq_reset;
        TextView tv_video_pq_reset;
    }


}
