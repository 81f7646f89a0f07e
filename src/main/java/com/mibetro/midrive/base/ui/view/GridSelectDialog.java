/*
 * Presents an array of icon-and-title items in a grid and reports which position was tapped.
 * Callers set the title, items and listener beforehand. bindWindow finds the grid, title and
 * cancel views, attaches an adapter that reads the items array on demand, and wires the taps. A
 * click on any cell or on the cancel button dismisses the dialog, and the title row is shown only
 * for a non-empty title.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.util.CommonUtils;

public class GridSelectDialog extends BaseDialog {
    private GridView gridView;
    private LayoutInflater inflater;
    /**
     * Read live by GridAdapter, and null yields an empty grid; the positions reported to the
     * listener index into this array.
     */
    private GridItem[] gridItems;
    private TextView titleView;
    private String title;
    private View cancelButton;
    private OnGridItemClickListener itemListener;

    public GridSelectDialog(Context context) {
        super(context);
    }

    @Override
    public void bindWindow(Window window) {
        inflater = LayoutInflater.from(getContext());
        gridView = (GridView) window.findViewById(R.id.grid);
        titleView = (TextView) window.findViewById(R.id.title);
        cancelButton = window.findViewById(R.id.btn_single);

        // A transparent selector, so pressing a cell draws no default highlight.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        gridView.setAdapter(new GridAdapter());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional; the dialog closes after a cell tap whether or not one
                // is set.
                if (itemListener != null) {
                    itemListener.onGridItemClick(position);
                }
                GridSelectDialog.this.dismiss();
            }
        });

        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridSelectDialog.this.dismiss();
            }
        });
    }

    /**
     * Converts dp to pixels and applies the same padding on all four sides. gridView is assigned
     * only in bindWindow, so this needs bindWindow to have run first.
     */
    public void setGridPadding(float padding) {
        int p = (int) CommonUtils.dp2px(getContext().getResources(), padding);
        gridView.setPadding(p, p, p, p);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_grid_select;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGridItems(GridItem[] gridItems) {
        this.gridItems = gridItems;
    }

    class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Null items give zero cells instead of an exception.
            return gridItems == null ? 0 : gridItems.length;
        }

        @Override
        public Object getItem(int position) {
            return gridItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the cell view the grid offers and inflates only when there is none. Icon and
            // title are set on every call, so a reused cell shows the current item.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_grid_select, parent, false);
            }

            ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(gridItems[position].getIcon());
            ((TextView) convertView.findViewById(R.id.title)).setText(gridItems[position].getTitle());
            return convertView;
        }
    }

    /**
     * Plain holder of the drawable and text that one grid cell displays.
     */
    public static class GridItem {
        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        private Drawable icon;
        private String title;
    }

    public void setItemListener(OnGridItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public interface OnGridItemClickListener {
        void onGridItemClick(int position);
    }
}
