/*
 * A confirm/cancel dialog built in code: an optional title, the listener's own content view, then
 * OK and Cancel. Either button dismisses the dialog first and then calls the listener. setButton
 * renames OK and, when forced, leaves OK as the only button and stops Back from closing the
 * dialog.
 */
package com.elsania.usbcamera.filemanager.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsania.usbcamera.R;

public class ButtonDialog extends Dialog {
    private final onDialogButtonListener mListener;
    private final Button mConfirmButton;
    private final Button mCancelButton;

    // type: every caller passes 0; the views are built in code
    public ButtonDialog(Context context, String title, int type, onDialogButtonListener listener, int style) {
        super(context, style);
        // Must be non-null: createContent and both clicks call it.
        mListener = listener;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 30, 40, 30);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(23);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(context.getResources().getColor(R.color.menu_content_color));
            root.addView(titleView);
        }

        // Called once, inside the constructor, before the buttons exist; a null result just adds
        // no content.
        View content = mListener.createContent();
        if (content != null) {
            root.addView(content);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 30, 0, 0);

        mConfirmButton = new Button(context);
        mConfirmButton.setText(R.string.ok);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so the dialog is already closing when
                // doComfirm runs.
                dismiss();
                mListener.doComfirm();
            }
        });

        mCancelButton = new Button(context);
        mCancelButton.setText(android.R.string.cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.doCancel();
            }
        });

        buttons.addView(mConfirmButton);
        buttons.addView(mCancelButton);
        root.addView(buttons);
        setContentView(root);
        // Focus starts on OK, so a remote's ENTER confirms.
        mConfirmButton.requestFocus();
    }

    public void setButton(String text, boolean isForce) {
        mConfirmButton.setText(text);
        // Forced: the Cancel button is gone and setCancelable(false) keeps Back from closing the
        // dialog; false leaves both as they are.
        if (isForce) {
            mCancelButton.setVisibility(View.GONE);
            setCancelable(false);
        }
    }

    public interface onDialogButtonListener {
        View createContent();

        void doComfirm();

        void doCancel();
    }
}
