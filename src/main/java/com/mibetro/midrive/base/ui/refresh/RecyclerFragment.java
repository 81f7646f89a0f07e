/*
 * Builds a RecyclerView as the content of a pull-to-refresh fragment, and adds load-more paging
 * through a LoadMoreAdapter. The setters store their values and apply them to the view at once if
 * it exists; otherwise createRecyclerView applies them when it builds the list. When a scroll
 * comes to rest at the last item, the scroll listener calls showLoading on the adapter and
 * schedules loadFinished. A pull refresh also ends any load-more state. The notify methods post
 * adapter state changes to mSafeHandler after a short delay.
 */
package com.mibetro.midrive.base.ui.refresh;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.mibetro.midrive.base.ui.loadmore.LoadMoreAdapter;

public abstract class RecyclerFragment extends RefreshFragment {

    private LoadMoreAdapter adapter;
    private RecyclerView recyclerView;
    private boolean fixedSize = true;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;

    private int backgroundColor = Color.TRANSPARENT;
    private int visibility = View.VISIBLE;

    private boolean motionSplittingDisabled = false;
    private boolean loadMoreEnabled = false;

    /**
     * Read from ViewConfiguration in onCreate, so it is set before the view is built.
     */
    private int touchSlop;
    private int startY;
    private int currentY;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewConfiguration conf = ViewConfiguration.get(this.getContext());
        touchSlop = conf.getScaledTouchSlop();
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createRecyclerView();
    }

    private View createRecyclerView() {
        recyclerView = new RecyclerView(this.getContext());
        recyclerView.setBackgroundColor(backgroundColor);
        recyclerView.setVisibility(visibility);
        // Removing the item animator means the footer inserts and removals from LoadMoreAdapter
        // appear without animation.
        recyclerView.setItemAnimator(null);
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setHasFixedSize(fixedSize);

        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        if (adapter != null) {
            // attachTo runs before setAdapter so the footer views exist before the RecyclerView
            // asks for any holder.
            adapter.attachTo(recyclerView);
            recyclerView.setAdapter(adapter);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);
                // Loading starts only when the scroll has stopped, so a fling past the end
                // triggers at most one load.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore()) {
                    adapter.showLoading();
                    // This schedules loadFinished one second later whatever the data source does,
                    // so the footer closes even if no result ever arrives.
                    notifyLoadFinishedDelayed();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        if (motionSplittingDisabled) {
            recyclerView.setMotionEventSplittingEnabled(false);
        }
        // This is safe here because createContentView is called from RefreshFragment.createView
        // after ptrFrame has been found.
        setDisableWhenHorizontalMove(true);
        return recyclerView;
    }

    private boolean isDragBeyondSlop() {

        return currentY - startY >= touchSlop;
    }


    public void setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(this.backgroundColor);
        }
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
        if (recyclerView != null) {
            recyclerView.setVisibility(visibility);
        }
    }

    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        this.itemDecoration = itemDecoration;
        if (recyclerView != null) {
            // This adds the decoration to the live view without removing one added earlier.
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;

        if (recyclerView != null) {
            recyclerView.setHasFixedSize(fixedSize);
        }
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    public void setGridLayoutManager(GridLayoutManager layoutManager, FooterSpanSizeLookup footerSpanSizeLookup) {
        this.layoutManager = layoutManager;
        // Span indices are cached, so the lookup must return stable spans for each position until
        // the adapter notifies a change.
        footerSpanSizeLookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(footerSpanSizeLookup);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    public void setAdapter(LoadMoreAdapter adapter) {
        this.adapter = adapter;
        if (recyclerView != null) {
            // Called again for each new adapter so that each one inflates its own footer for this
            // RecyclerView.
            this.adapter.attachTo(recyclerView);
            recyclerView.setAdapter(adapter);
        }
    }

    public void disableMotionEventSplitting() {
        motionSplittingDisabled = true;
        if (recyclerView != null) {
            recyclerView.setMotionEventSplittingEnabled(false);
        }
    }

    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    private boolean canLoadMore() {

        // Requires load-more to be switched on, no pull refresh running, the adapter neither
        // loading nor within its one-second pause, and the last adapter position visible. The
        // adapter must be set before the list scrolls.
        return this.loadMoreEnabled && !this.isRefreshing() && !adapter.isBusy() && isLastItemVisible();
    }

    private boolean isLastItemVisible() {
        // Compares against the manager's item count, which includes the footer row while loading
        // or showing an error.
        return (layoutManager instanceof LinearLayoutManager)
                ? (((LinearLayoutManager) layoutManager).findLastVisibleItemPosition()) == (((LinearLayoutManager) layoutManager).getItemCount() - 1)
                : (((GridLayoutManager) layoutManager).findLastVisibleItemPosition()) == ((GridLayoutManager) layoutManager).getItemCount() - 1;
    }

    @Override
    protected void onRefreshStarted() {
        // A pull refresh calls loadFinished, which moves the adapter to LOAD_FINSH and stamps its
        // load time, so load-more stays blocked for one second afterwards.
        adapter.loadFinished();
    }

    public void notifyLoadFinished() {
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.loadFinished();
            }
        }, 100);
    }

    public void notifyLoadResult(boolean result) {
        // A true result ends loading. A false one shows the default net_error text, because
        // showError receives null. Both run after 100 ms.
        if(result) {
            mSafeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.loadFinished();
                }
            }, 100);
        } else {
            mSafeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.showError(null);
                }
            }, 100);
        }
    }

    public void notifyLoadError (final String errorText) {
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.showError(errorText);
            }
        }, 100);

    }

    public void notifyLoadFinishedDelayed() {
        // This one-second delay is the same fallback that the scroll listener uses after starting
        // a load.
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.loadFinished();
            }
        }, 1000);
    }

}
