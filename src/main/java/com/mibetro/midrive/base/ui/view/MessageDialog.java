/*
 * Shows a message dialog with an optional title and either one button or a left/right pair of
 * buttons, each with its own text, optional color and click listener. Setters fill the fields, and
 * bindWindow reads them when the window is bound, hiding every part whose text is empty. A click
 * on any shown button runs that button's listener, if one is set, and then dismisses the dialog.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

public class MessageDialog extends BaseDialog implements View.OnClickListener {

    private String title;

    private String message;

    /**
     * Null keeps the layout's gravity. It is set only through the two-argument setMessage.
     */
    private Integer gravity;

    private String singleText;
    /**
     * Color resource ids, where 0 means unset and keeps the layout's color.
     */
    private int singleTextColor;
    private View.OnClickListener singleListener;

    private String leftText;
    private int leftTextColor;
    private View.OnClickListener leftListener;

    private String rightText;
    private int rightTextColor;
    private View.OnClickListener rightListener;

    public MessageDialog(Context context) {
        super(context);
    }

    @Override
    public void bindWindow(Window window) {

        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            window.findViewById(R.id.title).setVisibility(View.GONE);
        }

        TextView messageView = (TextView) window.findViewById(R.id.message);
        if (gravity != null) {
            messageView.setGravity(gravity);
        }
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
        Button singleBtn = (Button) window.findViewById(R.id.btn_single);
        Button leftBtn = (Button) window.findViewById(R.id.btn_left);
        Button rightBtn = (Button) window.findViewById(R.id.btn_right);
        // A non-empty single text takes precedence: the single button is shown and the whole
        // left/right container is hidden, whatever left or right texts are set.
        if (!TextUtils.isEmpty(singleText)) {
            singleBtn.setText(singleText);
            // The color is an @ColorRes id resolved through the resources here, and it is applied
            // only when the id is positive.
            if (singleTextColor > 0) {
                singleBtn.setTextColor(getContext().getResources().getColor(singleTextColor));
            }
            singleBtn.setOnClickListener(this);
            window.findViewById(R.id.btn_container).setVisibility(View.GONE);
        } else {
            // In pair mode each side is shown only if its text is non-empty, so a dialog with no
            // button texts at all has no buttons.
            singleBtn.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(leftText)) {
                leftBtn.setText(leftText);
                if (leftTextColor > 0) {
                    leftBtn.setTextColor(getContext().getResources().getColor(leftTextColor));
                }
                // Only the buttons that are shown get this dialog as their click listener.
                leftBtn.setOnClickListener(this);
            } else {
                leftBtn.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(rightText)) {
                rightBtn.setText(rightText);
                if (rightTextColor > 0) {
                    rightBtn.setTextColor(getContext().getResources().getColor(rightTextColor));
                }
                rightBtn.setOnClickListener(this);
            } else {
                rightBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_layout;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before dismiss, so the dialog is still showing while it runs. The
        // dialog is dismissed even when no listener is set.
        if (v.getId() == R.id.btn_left) {
            if (leftListener != null) {
                leftListener.onClick(v);
            }
        } else if (v.getId() == R.id.btn_right) {
            if (rightListener != null) {
                rightListener.onClick(v);
            }
        } else if (v.getId() == R.id.btn_single) {
            if (singleListener != null) {
                singleListener.onClick(v);
            }
        }
        dismiss();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The gravity is a Gravity constant passed to TextView.setGravity. The one-argument form
     * leaves any earlier gravity in place.
     */
    public void setMessage(String message, int gravity) {
        this.message = message;
        this.gravity = gravity;
    }

    public void setLeftButton(String leftText, View.OnClickListener l) {
        this.leftText = leftText;
        this.leftListener = l;
    }

    public void setLeftButton(String leftText, @ColorRes int leftTextColor, View.OnClickListener l) {
        this.leftText = leftText;
        this.leftTextColor = leftTextColor;
        this.leftListener = l;
    }

    public void setRightButton(String rightText, View.OnClickListener l) {
        this.rightText = rightText;
        this.rightListener = l;
    }

    public void setRightButton(String rightText, @ColorRes int rightTextColor, View.OnClickListener l) {
        this.rightText = rightText;
        this.rightTextColor = rightTextColor;
        this.rightListener = l;
    }

    public void setSingleButton(String singleText, View.OnClickListener l) {
        this.singleText = singleText;
        this.singleListener = l;
    }

    public void setSingleButton(String singleText, @ColorRes int singleTextColor, View.OnClickListener l) {
        this.singleText = singleText;
        this.singleTextColor = singleTextColor;
        this.singleListener = l;
    }
}
