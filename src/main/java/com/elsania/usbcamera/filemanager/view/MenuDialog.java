/*
 * Shows the given option strings as a list in a dialog with an optional title; a click dismisses
 * the dialog and passes the clicked index into options to the listener.
 */
package com.elsania.usbcamera.filemanager.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elsania.usbcamera.R;

public class MenuDialog extends Dialog {

    /**
     * listener is final because the click handler below captures it.
     */
    public MenuDialog(Context context, String title, String[] options, final onDialogItemClickListener listener, int style) {
        super(context, style);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 30, 40, 30);

        // A null or empty title means no title row.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(23);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(context.getResources().getColor(R.color.menu_content_color));
            root.addView(titleView);
        }

        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, options));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                listener.onDialogItemClick(position);
            }
        });
        root.addView(listView);
        setContentView(root);
        // The list takes focus so DPAD keys move through the options at once.
        listView.requestFocus();
    }

    public interface onDialogItemClickListener {
        void onDialogItemClick(int position);
    }
}
