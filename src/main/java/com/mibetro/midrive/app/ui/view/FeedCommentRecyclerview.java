/*
 * Triggers paging for a comment list: when scrolling comes to rest at the bottom, it shows the
 * adapter's loading row and then calls the registered load listener. Loading happens only while
 * setCanLoad(true) is in effect and the adapter, which must be a CommentAdapter, reports it is not
 * busy.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.mibetro.midrive.app.ui.adapter.CommentAdapter;

public class FeedCommentRecyclerview extends RecyclerView {

    private OnLoadListener loadListener;
    private boolean canLoad;

    public FeedCommentRecyclerview(Context context) {
        super(context);
    }

    public FeedCommentRecyclerview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedCommentRecyclerview(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollStateChanged(int state) {
        // Checked only when scrolling settles to idle, not on every frame while the list is still
        // moving.
        if (state == SCROLL_STATE_IDLE) {
            if (canLoadMore()) {
                ((CommentAdapter) getAdapter()).showLoading();
                notifyLoadListener();
            }
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    private void notifyLoadListener() {
        loadListener.onLoad();
    }

    private boolean canLoadMore() {
        return canLoad
                && !((CommentAdapter)getAdapter()).isBusy()
                && isAtBottom();
    }

    public boolean isAtBottom() {
        // Direction 1 asks about scrolling down; false means the last content is fully shown,
        // which also holds for a list too short to scroll at all.
        return !canScrollVertically(1);
    }

    public void setCanLoad(boolean canLoad) {
        this.canLoad = canLoad;
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
