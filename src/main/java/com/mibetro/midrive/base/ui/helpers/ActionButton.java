/*
 * Holds the icon, label, enabled flag and click listener for one action button, and pushes them
 * onto a supplied view with bind. After bind the target view is remembered, so later setEnabled
 * calls reach that view at once. The other setters only change stored values, which take effect on
 * the next bind.
 */
package com.mibetro.midrive.base.ui.helpers;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ActionButton {
    private int iconRes;
    private int textRes;
    private View.OnClickListener clickListener;
    private boolean enabled = true;

    /**
     * The view most recently passed to bind. It is null until then, so setEnabled only stores the
     * flag.
     */
    private View view;

    public ActionButton(@DrawableRes int iconRes, @StringRes int textRes, boolean enabled, @NonNull View.OnClickListener clickListener) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.clickListener = clickListener;
        this.enabled = enabled;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public void setTextRes(@StringRes int textRes) {
        this.textRes = textRes;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(@NonNull View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Only the last bound target is kept, so binding a second view means setEnabled no longer
     * reaches the first. Icon and text are set through the supplied child views, while the enabled
     * state and listener go on the target itself.
     */
    public void bind(View target, ImageView iconView, TextView textView) {
        view = target;
        iconView.setImageResource(getIconRes());
        textView.setText(getTextRes());
        target.setEnabled(isEnabled());
        target.setOnClickListener(getClickListener());
    }
}
