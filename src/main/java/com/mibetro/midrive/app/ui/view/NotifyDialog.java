package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.ui.view.BaseDialog;

/**
 * Shows a cloud notification: its title and text, and one labelled button that runs the given
 * action and closes the dialog. The setters only store values; bindWindow applies them.
 */
public class NotifyDialog extends BaseDialog implements View.OnClickListener {

    private String title;
    private String content;
    private View.OnClickListener confirmListener;
    private String confirmText;

    public NotifyDialog(Context context) {
        super(context);
    }

    @Override
    public void bindWindow(Window window) {
        TextView titleView = (TextView) window.findViewById(R.id.notify_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        ((TextView) window.findViewById(R.id.notify_content)).setText(content);
        TextView confirmView = (TextView) window.findViewById(R.id.notify_confirm);
        // Without a label the button keeps the layout's confirm text.
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        confirmView.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_notify;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setContentText(String content) {
        this.content = content;
    }

    public void setConfirmButton(View.OnClickListener listener, String text) {
        this.confirmListener = listener;
        this.confirmText = text;
    }

    @Override
    public void onClick(View v) {
        if (confirmListener != null) {
            confirmListener.onClick(v);
        }
        dismiss();
    }
}
