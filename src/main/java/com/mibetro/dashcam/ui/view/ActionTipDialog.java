/*
 * Builds the content of a FlowDialog step in code, from values the setters store. createView lays
 * out a vertical column: the message, an optional check box, then a right-aligned row of buttons.
 * The texts and the button listeners are read once, when the view is built, so the setters must
 * run before createView to take effect. onRelease drops the check-box listener, so toggles made
 * after release reach nothing.
 */
package com.mibetro.dashcam.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.util.CommonUtils;

/**
 * One step of a FlowDialog: a message, an optional "do not show again" box and one or two
 * buttons. A button runs its listener, then closes the step.
 */
public class ActionTipDialog implements FlowDialog.FlowStep {

    public interface TipCheckListener {
        void onCheckChanged(boolean checked);
    }

    private Context context;
    private String message;
    private String checkText;
    private boolean checked;
    /**
     * Read each time the box is toggled rather than captured when the view is built, which is why
     * nulling it in onRelease silences the box.
     */
    private TipCheckListener checkListener;
    private String positiveText, negativeText;
    private View.OnClickListener positiveListener, negativeListener;
    private DialogInterface.OnShowListener onShowListener;

    public ActionTipDialog(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A null text leaves the box out of the layout. checked only sets the box's starting state;
     * toggling the box does not write back to this field.
     */
    public void setCheckBox(boolean checked, String text, TipCheckListener listener) {
        this.checked = checked;
        this.checkText = text;
        this.checkListener = listener;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
    }

    /**
     * One button only.
     */
    public void setSingleButton(String text, View.OnClickListener listener) {
        setPositiveButton(text, listener);
        // Clearing the negative text keeps a negative button set earlier out of the layout. Its
        // listener stays stored, but no button is made for it.
        negativeText = null;
    }

    @Override
    public View createView(final FlowDialog dialog) {
        // 16 dp converted to pixels for the screen's density, used as padding on every side of the
        // message.
        int padding = (int) CommonUtils.dp2px(context.getResources(), 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(padding, padding, padding, padding);
        layout.addView(messageView);
        if (checkText != null) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(checkText);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkListener != null) {
                        checkListener.onCheckChanged(isChecked);
                    }
                }
            });
            layout.addView(checkBox);
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Negative is added before positive, so with END gravity the positive button sits at the
        // far right. A null text leaves that button out.
        if (negativeText != null) {
            buttons.addView(button(dialog, negativeText, negativeListener));
        }
        if (positiveText != null) {
            buttons.addView(button(dialog, positiveText, positiveListener));
        }
        layout.addView(buttons);
        return layout;
    }

    /**
     * Wraps the caller's listener so that any click, with or without a listener, runs it first and
     * then dismisses the dialog. The listener therefore still sees the dialog open.
     */
    private Button button(final FlowDialog dialog, String text, final View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return button;
    }

    @Override
    public DialogInterface.OnShowListener getOnShowListener() {
        return onShowListener;
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    @Override
    public void onRelease() {
        // Only the check listener is cleared; the built buttons still hold their own listeners.
        checkListener = null;
    }
}
