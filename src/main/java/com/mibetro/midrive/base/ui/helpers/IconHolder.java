/*
 * Keeps a drawable resource id and applies it to an ImageView, showing the icon when the id is
 * positive. Otherwise the view is disabled and made invisible, so it still takes up layout space.
 * After bindTo, setIconRes updates the bound view at once; before that it only stores the id.
 */
package com.mibetro.midrive.base.ui.helpers;

import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;

public class IconHolder {
    private int iconRes;

    private ImageView imageView;

    public IconHolder(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public void bindTo(ImageView imageView) {
        this.imageView = imageView;
        // An id of 0 or less means no icon. For example, 0 leaves the previous image set but
        // hidden.
        if(iconRes > 0) {
            this.imageView.setEnabled(true);
            this.imageView.setVisibility(View.VISIBLE);
            this.imageView.setImageResource(iconRes);
        } else {
            this.imageView.setEnabled(false);
            this.imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        if(imageView != null) {
            if(this.iconRes > 0) {
                this.imageView.setEnabled(true);
                this.imageView.setVisibility(View.VISIBLE);
                this.imageView.setImageResource(this.iconRes);
            } else {
                this.imageView.setEnabled(false);
                this.imageView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
