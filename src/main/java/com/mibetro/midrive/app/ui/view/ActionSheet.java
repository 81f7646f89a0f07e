/*
 * Collects a title, item labels, a highlight index, colour resources and a listener through
 * setters, then builds the sheet's views from them in bindWindow. The setters therefore only take
 * effect when called before bindWindow runs. Items are inflated one per label into a container.
 * Each item, and the cancel button, dismiss the sheet before anything else happens.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.ui.view.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet with a title, a list of actions and a cancel button. One action can be drawn in a
 * highlight colour (e.g. a red "delete"); the listener gets the index of the tapped action after
 * the sheet closes.
 */
public class ActionSheet extends BaseDialog {

    private String title;
    /**
     * Empty by default, so a sheet without setItems shows only the title and cancel.
     */
    private List<String> items = new ArrayList<>();
    private int highlightIndex = -1;
    private boolean hideCancel;
    private int highlightColor;
    private int normalColor;
    private ActionSheetListener listener;

    public ActionSheet(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param highlightIndex index of the item drawn in highlightColor, -1 for none
     * @param hideCancel     true leaves out the cancel button
     */
    public void setItems(List<String> items, int highlightIndex, boolean hideCancel,
                         @ColorRes int highlightColor, @ColorRes int normalColor) {
        // Kept as given and must not be null, since bindWindow reads its size.
        this.items = items;
        this.highlightIndex = highlightIndex;
        this.hideCancel = hideCancel;
        this.highlightColor = highlightColor;
        this.normalColor = normalColor;
    }

    public void setListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.action_sheet;
    }

    @Override
    public void bindWindow(Window window) {
        window.setGravity(Gravity.BOTTOM);
        TextView titleView = (TextView) window.findViewById(R.id.action_sheet_title);
        // An empty or null title hides the title view.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        LinearLayout itemContainer = (LinearLayout) window.findViewById(R.id.action_sheet_items);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            TextView itemView = (TextView) inflater.inflate(R.layout.action_sheet_item, itemContainer, false);
            itemView.setText(items.get(i));
            // A colour of 0 means no resource was given, so the item keeps the layout's text
            // colour. For example, highlightIndex 2 with a red resource colours only the third
            // item.
            int color = i == highlightIndex ? highlightColor : normalColor;
            if (color != 0) {
                // The fields hold colour resource ids, resolved here against the dialog's context.
                itemView.setTextColor(ContextCompat.getColor(getContext(), color));
            }
            // Copied into a final local for the anonymous listener, because i keeps changing.
            final int index = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the callback, so the listener can open another dialog
                    // without this sheet still showing.
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(index);
                    }
                }
            });
            itemContainer.addView(itemView);
        }

        View cancelView = window.findViewById(R.id.action_sheet_cancel);
        // When cancel is hidden, tapping an item is the only way this class closes the sheet.
        if (hideCancel) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public interface ActionSheetListener {
        void onItemClick(int position);
    }
}
