/*
 * Shows one page of a shared shortcut list in a RecyclerView, covering the slice that starts at
 * pageIndex * columnCount and is at most columnCount long. getItemCount sizes that slice, and
 * onBindViewHolder maps a row position into the full list to set the name and icon. A tap hands
 * that entry to the listener set with setItemClickListener. Each cell is sized to width /
 * columnCount when its holder is built, so setWidth has to be called before the RecyclerView
 * creates any view holder.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.ui.activity.MainActivity;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.ui.ClickThrottle;

import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder> {

    private MainActivity.OnShortcutClickListener itemClickListener;
    private final Context context;
    private final LayoutInflater inflater;
    private final List<AppConfigs.ViewData> allItems;
    private final List<AppConfigs.ViewData> items;
    private final int columnCount;
    private final int pageIndex;
    private final ImageDisplayer imageLoader;
    /**
     * Read only in the ShortcutViewHolder constructor, so a later change has no effect on cells
     * that already exist.
     */
    private int width;

    public ShortcutAdapter(Context context, final List<AppConfigs.ViewData> items, int pageIndex, int columnCount, ImageDisplayer imageLoader) {
        this.context = context;
        allItems = items;
        this.columnCount = columnCount;
        this.items = items;
        this.pageIndex = pageIndex;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent; the holder constructor then replaces the layout params with
        // its own LinearLayout params.
        return new ShortcutViewHolder(inflater.inflate(R.layout.item_shotcut_2, null));
    }

    @Override
    public void onBindViewHolder(final ShortcutViewHolder holder, int position) {
        // items of this page start at pageIndex * columnCount
        final int index = position + (pageIndex * columnCount);
        holder.nameView.setText(items.get(index).name);
        imageLoader.displayThumbnailRefresh(items.get(index).icon, holder.iconView, false);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped before the listener is checked, and the entry is
                // looked up again at click time using the index fixed when the row was bound.
                if (ClickThrottle.isRapidClick()) {
                    return;
                }
                if (itemClickListener == null) {
                    return;
                }
                itemClickListener.onShortcutClick(v, items.get(index));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A full page when the list runs past this page's end, otherwise the remainder: with 7
        // items and 3 columns, page 1 gives 7 > 6 so 3, and page 2 gives 7 > 9 false so 7 - 6 = 1.
        return items.size() > (pageIndex + 1) * columnCount ? columnCount : items.size() - pageIndex * columnCount;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setItemClickListener(MainActivity.OnShortcutClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class ShortcutViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;

        public ShortcutViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icno);
            nameView = (TextView) itemView.findViewById(R.id.text);
            // The width is read at construction, so a cell takes whatever width held then. With
            // width 1080 and 4 columns each cell is 270 wide and fills the parent's height.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(width / columnCount, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }


}
