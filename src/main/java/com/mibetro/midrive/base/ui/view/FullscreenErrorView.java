package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.midrive.base.util.CommonUtils;

/**
 * Full-screen error or empty state: an icon, a message, an optional detail line and an optional
 * button, stacked and centred. The children are built here, so the layout only declares this view.
 * Every show method makes the view visible; callers hide it with setVisibility(GONE).
 */
public class FullscreenErrorView extends LinearLayout {

    private ImageView iconView;
    private TextView messageView;
    private TextView detailView;
    private Button retryButton;

    public FullscreenErrorView(Context context) {
        super(context);
        init(context);
    }

    public FullscreenErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int gap = dp(12);

        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.GRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LayoutParams messageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = gap;
        addView(messageView, messageParams);

        detailView = new TextView(context);
        detailView.setGravity(Gravity.CENTER);
        detailView.setTextColor(Color.GRAY);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LayoutParams detailParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(6);
        addView(detailView, detailParams);

        retryButton = new Button(context);
        LayoutParams retryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = gap * 2;
        addView(retryButton, retryParams);

        setPadding(gap * 2, 0, gap * 2, 0);
        detailView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
    }

    /**
     * Icon and message only. A non-null listener makes a tap anywhere on the view retry; with a
     * null one the view lets touches through (for example to a pull-to-refresh frame below).
     */
    public void showError(Drawable icon, String message, OnClickListener retryListener) {
        show(icon, message, null, false, null, retryListener);
    }

    /**
     * The detail line shows when detail is non-empty. The button shows when retryText is non-empty
     * and calls retryListener; without a button a non-null listener makes the whole view clickable.
     */
    public void showError(Drawable icon, String message, String detail, String retryText, OnClickListener retryListener) {
        show(icon, message, detail, false, retryText, retryListener);
    }

    /**
     * Same as {@link #showError(Drawable, String, OnClickListener)}.
     */
    public void showNetError(Drawable icon, String message, OnClickListener clickListener) {
        show(icon, message, null, false, null, clickListener);
    }

    /**
     * Empty state. buttonText labels the button and urlText is shown as an underlined link below the
     * message; both call clickListener and each is hidden when its text is empty.
     */
    public void showEmptyError(Drawable icon, String message, String buttonText, String urlText, OnClickListener clickListener) {
        show(icon, message, urlText, true, buttonText, clickListener);
    }

    private void show(Drawable icon, String message, String detail, boolean detailIsLink, String buttonText, OnClickListener listener) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon != null ? VISIBLE : GONE);
        messageView.setText(message);

        boolean hasDetail = !TextUtils.isEmpty(detail);
        detailView.setText(detail);
        detailView.setVisibility(hasDetail ? VISIBLE : GONE);
        int flags = detailView.getPaintFlags();
        detailView.setPaintFlags(detailIsLink ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
        boolean linkClickable = hasDetail && detailIsLink && listener != null;
        detailView.setOnClickListener(linkClickable ? listener : null);
        detailView.setClickable(linkClickable);

        boolean hasButton = !TextUtils.isEmpty(buttonText);
        retryButton.setText(buttonText);
        retryButton.setVisibility(hasButton ? VISIBLE : GONE);
        retryButton.setOnClickListener(listener);

        // The whole view retries only when no button or link offers the action.
        boolean viewClickable = listener != null && !hasButton && !linkClickable;
        setOnClickListener(viewClickable ? listener : null);
        setClickable(viewClickable);
        setVisibility(VISIBLE);
    }

    private int dp(float dp) {
        return (int) CommonUtils.dp2px(getResources(), dp);
    }
}
