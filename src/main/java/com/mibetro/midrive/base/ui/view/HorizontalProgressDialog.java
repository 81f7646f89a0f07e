/*
 * Shows a percentage progress bar with an optional message, a percentage label and a close
 * control. Each setter stores its value in a field, and if bindWindow has already found the views
 * it also pushes the value to them. bindWindow in turn applies whatever was stored earlier, so the
 * setters work both before and after binding. Close clicks and the back key go to the cancel
 * listener when one is set; otherwise the dialog cancels itself normally.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

public class HorizontalProgressDialog extends BaseDialog {
    private String progressMessage;
    private TextView messageView;
    private View messageContainer;
    private TextView percentView;
    private int progress;
    private String percentText;
    /**
     * Boxed so that null means no colour was chosen and the layout's own colour is kept;
     * progressDrawableRes follows the same rule.
     */
    private Integer textColorRes;
    private Integer progressDrawableRes;
    private ProgressBar progressBar;
    private View closeButton;
    private OnProgressCancelListener cancelListener;

    public HorizontalProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void bindWindow(Window window) {
        messageContainer = window.findViewById(R.id.message_container);
        messageView = (TextView) window.findViewById(R.id.progress_message);
        percentView = (TextView) window.findViewById(R.id.progress_percent);
        progressBar = (ProgressBar) window.findViewById(R.id.progress_bar);
        closeButton = window.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is registered it is called instead of cancel(), so this handler
                // does not close the dialog itself.
                if (cancelListener != null) {
                    cancelListener.onCancel();
                } else {
                    cancel();
                }
            }
        });

        // With neither text set, the whole row is hidden; otherwise each missing text hides only
        // its own view.
        if (progressMessage == null && percentText == null) {
            messageContainer.setVisibility(View.GONE);
        } else {
            if (progressMessage != null) {
                messageView.setText(progressMessage);
            } else {
                messageView.setVisibility(View.GONE);
            }
            if (textColorRes != null) {
                percentView.setTextColor(percentView.getResources().getColor(textColorRes));
            }
            if (percentText != null) {
                percentView.setText(percentText);
            } else {
                percentView.setVisibility(View.GONE);
            }
        }

        if (progressDrawableRes != null) {
            progressBar.setProgressDrawable(progressBar.getResources()
                    .getDrawable(progressDrawableRes));
        }
        // The maximum is fixed at 100, so progress is a percentage; for example, setProgress(45)
        // fills 45 percent of the bar.
        progressBar.setMax(100);
        progressBar.setProgress(progress);

        setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when a listener exists; without one, the default key handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelListener != null) {
            cancelListener.onCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_horizontal_progress;
    }

    public void setMessage(String message) {
        progressMessage = message;
        // The null check tells whether bindWindow has run. A non-null message also re-shows the
        // container that bindWindow may have hidden, while a null message clears the text but
        // leaves visibility unchanged.
        if (messageView != null) {
            messageView.setText(message);
            if (message != null) {
                messageView.setVisibility(View.VISIBLE);
                messageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Nothing is stored here, so a call before bindWindow does nothing and is not applied later.
     */
    public void hideCloseButton() {
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the label and the bar together, with the same visibility rules as setMessage.
     */
    public void setPercentMessageAndProgress(String message, int progress) {
        percentText = message;
        this.progress = progress;
        if (percentView != null) {
            percentView.setText(message);
            if (message != null) {
                percentView.setVisibility(View.VISIBLE);
                messageContainer.setVisibility(View.VISIBLE);
            }
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Both resources are kept for bindWindow and are also applied at once to views that are
     * already bound.
     */
    public void setStyle(@ColorRes int color, @DrawableRes int progressDrawable) {
        textColorRes = color;
        progressDrawableRes = progressDrawable;
        if (percentView != null) {
            percentView.setTextColor(percentView.getResources().getColor(color));
        }
        if (progressBar != null) {
            progressBar.setProgressDrawable(progressBar.getResources().getDrawable(progressDrawable));
        }
    }

    public void setCancelListener(OnProgressCancelListener listener) {
        cancelListener = listener;
    }

    public interface OnProgressCancelListener {
        void onCancel();
    }
}
