/*
 * Makes the load-more footer span the whole row in a grid, while every other position gets the
 * span chosen by the subclass.
 */
package com.mibetro.midrive.base.ui.refresh;

import android.support.v7.widget.GridLayoutManager;

import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;

public abstract class FooterSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private LoadMoreAdapter adapter;
    private GridLayoutManager mGridLayoutManager;

    public FooterSpanSizeLookup(GridLayoutManager gridLayoutManager, LoadMoreAdapter adapter) {
        this.mGridLayoutManager = gridLayoutManager;
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        int viewType = this.adapter.getItemViewType(position);
        // The adapter's footer type has the full span count, so it sits alone on its own row.
        if (viewType == Integer.MAX_VALUE) {
            return this.mGridLayoutManager.getSpanCount();
        }
        return getDataSpanSize(position);
    }

    public abstract int getDataSpanSize(int position);

}
