/*
 * A dialog that builds its whole view once, in onCreate: a vertical layout with the preview image
 * on top, taking the height left over, and a row of equal-width share targets, each with its icon
 * above its label. setPreview, setItemListener and setCornerRadius only store values, and onCreate
 * reads them. So preview and items must be set before the dialog is first created, and later
 * setPreview calls do not rebuild what is shown. A tap dismisses the dialog first and then reports
 * the target's index to the listener, if one is set.
 */
package com.mibetro.smartmirror.ui.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a picture to share above a row of share targets; a tap on a target reports its index and
 * closes the dialog. The content is built in code.
 */
public class ShareDialog extends Dialog {
    private Bitmap preview;
    /**
     * The empty array is the default, so a dialog shown without setPreview gets an empty row. A
     * null array passed to setPreview would fail at items.length in onCreate.
     */
    private ShareItem[] items = new ShareItem[0];
    private ShareItemListener itemListener;
    /**
     * A single drawable serves as the content background. The constructor makes it white, and
     * setCornerRadius changes this same object.
     */
    private GradientDrawable background = new GradientDrawable();

    public ShareDialog(Context context) {
        super(context);
        background.setColor(Color.WHITE);
    }

    /**
     * Both values are read only in onCreate, so calling this after the dialog has been created
     * does not change what it shows.
     */
    public void setPreview(Bitmap preview, ShareItem[] items) {
        this.preview = preview;
        this.items = items;
    }

    public void setItemListener(ShareItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Rounds the corners of the dialog's background, in pixels.
     */
    public void setCornerRadius(float radius) {
        background.setCornerRadius(radius);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Window features must be requested before setContentView, which is why this comes first
        // and the content is set last.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundDrawable(background);
        ImageView previewView = new ImageView(getContext());
        previewView.setAdjustViewBounds(true);
        previewView.setImageBitmap(preview);
        // A height of 0 with weight 1 lets the preview fill whatever height the share row does not
        // use.
        content.addView(previewView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout row = new LinearLayout(getContext());
        for (int i = 0; i < items.length; i++) {
            // The loop index is copied into a final local so that each click listener reports its
            // own position. For example, the third target reports 2.
            final int which = i;
            TextView itemView = new TextView(getContext());
            itemView.setGravity(Gravity.CENTER);
            itemView.setText(items[i].getLabel());
            // The icon is drawn above the label. A null icon from the ShareItem simply leaves that
            // slot empty.
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, items[i].getIcon(), null, null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs. Without a listener, a tap
                    // still closes the dialog.
                    dismiss();
                    if (itemListener != null) {
                        itemListener.onItemSelected(which);
                    }
                }
            });
            // Width 0 with weight 1 gives every target an equal share of the row. For example,
            // with four items each gets a quarter of the width.
            row.addView(itemView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(row);
        setContentView(content);
    }

    public interface ShareItemListener {
        void onItemSelected(int which);
    }

    public static class ShareItem {
        private Drawable icon;
        private String label;

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
