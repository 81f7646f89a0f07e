/*
 * Adds a single footer row to a RecyclerView adapter that shows a spinning loading icon or an
 * error message while more data loads. Subclasses supply the real rows through the four abstract
 * data methods, and the final Adapter overrides place the footer after those rows. showLoading
 * adds the footer and snapshots the data count. loadFinished removes the footer or turns it into
 * new rows. showError keeps the footer but shows text in it. attachTo must run before any of
 * these, because they change the footer views it inflates.
 */
package com.mibetro.midrive.base.ui.loadmore;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

import java.util.List;

/**
 * The RecyclerView callbacks are final, so subclasses only ever see data positions below the
 * footer and never the footer type itself.
 */
public abstract class LoadMoreAdapter extends RecyclerView.Adapter {

    private RecyclerView recyclerView;

    /**
     * The footer row exists only while the state is LOADDING or LOAD_ERROR, and every count, type
     * and bind decision below checks for exactly those two states.
     */
    private LoadMoreAdapter.LoadState loadState = LoadMoreAdapter.LoadState.LOAD_BEGIN;
    /**
     * Holds the number of data rows when loading began, which is both the footer's position and
     * the start of any rows that arrive later.
     */
    private int dataCount;
    /**
     * Set by loadFinished and showError, and read by isBusy to enforce a one-second pause between
     * loads.
     */
    private long lastLoadTime;

    private View footerView;
    private ImageView loadingIcon;
    private TextView loadingText;

    /**
     * Inflates the one footer view that all FooterViewHolders reuse, so this must be called before
     * showLoading or showError touch loadingIcon and loadingText.
     */
    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        footerView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.prt_custom_page_load_foot, recyclerView, false);
        loadingIcon = footerView.findViewById(R.id.poll_loading);
        loadingText = footerView.findViewById(R.id.poll_text);
    }

    // Adapter members
    @Override
    public final int getItemCount() {
        // Uses the snapshot dataCount rather than a fresh count, so rows the subclass adds during
        // loading stay hidden until loadFinished announces them.
        if ( loadState == LoadMoreAdapter.LoadState.LOADDING || loadState == LoadMoreAdapter.LoadState.LOAD_ERROR){
            return dataCount + 1;
        }
        return getDataItemCount();
    }

    @Override
    public final int getItemViewType(int position) {
        if (loadState == LoadMoreAdapter.LoadState.LOADDING || loadState == LoadMoreAdapter.LoadState.LOAD_ERROR) {
            if (position >= dataCount) {
                // Integer.MAX_VALUE marks the footer, so subclass view types must never use that
                // value; FooterSpanSizeLookup relies on it too.
                return Integer.MAX_VALUE;
            } else {
                return getDataItemViewType(position);
            }
        }
        return getDataItemViewType(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ( loadState == LoadMoreAdapter.LoadState.LOADDING || loadState == LoadMoreAdapter.LoadState.LOAD_ERROR) {
            if ( viewType == Integer.MAX_VALUE) {
                // The same footerView instance is reused, so it is first removed from any earlier
                // parent, because a view can belong to only one parent.
                if(footerView.getParent() != null) {
                    ((ViewGroup) footerView.getParent()).removeView(footerView);
                }
                return new LoadMoreAdapter.FooterViewHolder(footerView);
            } else {
                return createDataViewHolder(parent, viewType);
            }
        }
        return createDataViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Payloads are dropped, so partial updates always do a full bind.
        this.onBindViewHolder(holder, position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (loadState == LoadMoreAdapter.LoadState.LOADDING || loadState == LoadMoreAdapter.LoadState.LOAD_ERROR) {
            // The footer position is skipped because its icon and text are set directly by
            // showLoading and showError.
            if (position < dataCount) {
                bindDataViewHolder(holder, position);
            }
        } else {
            bindDataViewHolder(holder, position);
        }
    }

    public abstract int getDataItemCount();

    public abstract int getDataItemViewType(int position);

    public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType);

    public abstract void bindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    public boolean isBusy() {
        // Example: if loadFinished ran 400 ms ago, 400 < 1000, so this returns true and no new
        // load starts.
        return loadState == LoadMoreAdapter.LoadState.LOADDING || System.currentTimeMillis() - lastLoadTime < 1000; // 1 second
    }

    public void showLoading() {
        // When coming from LOAD_ERROR the footer row is already there, so only its contents and
        // the snapshot are refreshed and nothing is inserted.
        if (loadState == LoadMoreAdapter.LoadState.LOAD_ERROR) {
            loadState = LoadMoreAdapter.LoadState.LOADDING;
            this.dataCount = this.getDataItemCount();
            // loading,start rotater
            RotateAnimation refresh = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            refresh.setDuration(1000);
            // A repeat count of -1 is Animation.INFINITE, so the icon keeps spinning until
            // showError clears it.
            refresh.setRepeatCount(-1);
            loadingIcon.clearAnimation();
            loadingIcon.setAnimation(refresh);
            loadingIcon.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.custom_loading);
        } else if (loadState != LoadMoreAdapter.LoadState.LOADDING) {
            loadState = LoadMoreAdapter.LoadState.LOADDING;
            this.dataCount = this.getDataItemCount();
            // loading,start rotater
            RotateAnimation refresh = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            refresh.setDuration(1000);
            refresh.setRepeatCount(-1);
            loadingIcon.clearAnimation();
            loadingIcon.setAnimation(refresh);
            loadingIcon.setVisibility(View.VISIBLE);
            loadingText.setText(R.string.custom_loading);
            // The footer is inserted at index dataCount, just after the last data row, and the
            // list scrolls to show it.
            notifyItemInserted(dataCount);
            recyclerView.smoothScrollToPosition(dataCount);
        }
    }

    public void loadFinished() {
        lastLoadTime = System.currentTimeMillis();
        loadState = LoadMoreAdapter.LoadState.LOAD_FINSH;
        // Example: dataCount 20 and 25 rows now gives newData 5. Row 20 (the footer) is reported
        // as changed into the first new row, then 4 rows are inserted at 21. With newData 0, row
        // 20 is simply removed.
        int newData = this.getDataItemCount() - dataCount;
        if (newData <= 0) {
            notifyItemRemoved(dataCount);
        } else {
            notifyItemChanged(dataCount);
            if (newData > 0 && newData > 1) {
                notifyItemRangeInserted(dataCount + 1, newData - 1);
            }
        }
    }

    /**
     * Unlike loadFinished, no adapter notification is sent, because the footer row stays in place
     * and only its views change.
     */
    public void showError(String errorText) {
        lastLoadTime = System.currentTimeMillis();
        loadState = LoadMoreAdapter.LoadState.LOAD_ERROR;
        // stop the loading animation
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);

        // set text
        if(!TextUtils.isEmpty(errorText)){
            loadingText.setText(errorText);
        }else{
            loadingText.setText(R.string.net_error);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public enum LoadState {
        LOAD_BEGIN, LOADDING, LOAD_FINSH, LOAD_ERROR
    }

}
