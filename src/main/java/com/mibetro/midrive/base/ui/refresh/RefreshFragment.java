/*
 * Hosts a subclass's content view inside a pull-to-refresh frame with a custom header. createView
 * inflates the frame, wraps content that is not already a list or scroll view in a
 * NestedScrollView, installs it as the frame's content and then runs setupPtr. A pull calls the
 * onRefreshStarted hook and closes the header again after 100 ms. While a full-screen error is
 * showing, that error layer moves down together with the header. The frame setters need ptrFrame,
 * so they work only after createView has run.
 */
package com.mibetro.midrive.base.ui.refresh;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.BaseFragment;
import com.mibetro.midrive.base.ui.view.CustomPtrClassicFrameLayout;
import com.mibetro.midrive.base.ui.view.PtrCustomHeader;
import com.mibetro.midrive.base.util.ReflectionUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public abstract class RefreshFragment extends BaseFragment {

    private CustomPtrClassicFrameLayout ptrFrame;
    private PtrCustomHeader header;
    /**
     * Set in onRefreshBegin and cleared only by setRefreshing(false), so it covers the time
     * between a pull starting and the delayed stop.
     */
    private boolean refreshing;
    private int backgroundColor = Color.TRANSPARENT;
    private boolean refreshEnabled = true;
    private View contentView;

    @Override
    public final void createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The layout is inflated straight into parent, so this fragment's view is the
        // pull-to-refresh layout itself.
        View fragment = inflater.inflate(R.layout.fregment_pull_down_refresh, parent);
        ptrFrame = (CustomPtrClassicFrameLayout) fragment.findViewById(R.id.rotate_header_frame);
        ptrFrame.setBackgroundColor(backgroundColor);
        View contentView = createContentView(inflater, ptrFrame, savedInstanceState);
        // A null content view is replaced with a TextView message instead of failing.
        if (contentView == null) {
            TextView textView = new TextView(getContext());
            contentView = textView;
            textView.setText("content view cannt be null");
        }
        if (!(contentView instanceof RecyclerView)
                && !(contentView instanceof AbsListView)
                && !(contentView instanceof ScrollView)
                && !(contentView instanceof NestedScrollView)) {
            // fillViewport makes the wrapped view fill the visible height even when its content is
            // shorter.
            NestedScrollView nestedScrollView = new NestedScrollView(getContext());
            nestedScrollView.setFillViewport(true);
            nestedScrollView.addView(contentView, new FrameLayout.LayoutParams(-1, -1));
            contentView = nestedScrollView;
        }
        this.contentView = contentView;
        // Old children are cleared so the frame holds only the new content view next to the header
        // added later in setupPtr.
        ptrFrame.removeAllViews();
        ViewGroup.LayoutParams params = this.contentView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(-1, -1);
        }
        // -1 is MATCH_PARENT, so the content fills the frame whatever the subclass set.
        params.width = -1;
        params.height = -1;
        this.contentView.setLayoutParams(params);
        ptrFrame.addView(this.contentView);

        // point PtrFrameLayout's mContent field at the new content view
        ReflectionUtils.setField("in.srain.cube.views.ptr.PtrFrameLayout", ptrFrame, "mContent", this.contentView);

        setupPtr(fragment);
    }

    private void setupPtr(View fragment) {
        header = new PtrCustomHeader(this.getActivity());
        // Ties the header's last-update-time record to this fragment instance.
        header.setLastUpdateTimeRelateObject(this);
        this.ptrFrame.setHeaderView(header);
        this.ptrFrame.addPtrUIHandler(header);
        this.ptrFrame.addPtrUIHandler(new PtrUIHandler() {

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {
            }

            @Override
            public void onUIReset(PtrFrameLayout frame) {
                // Once the header has closed, the error container returns to its normal place.
                if (isFullScreenErrorShowing()) {
                    getFullScreenErrorContainer().setTranslationY(0);
                }
            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
                if (isFullScreenErrorShowing()) {
                    int y = ptrIndicator.getCurrentPosY();
                    // Negative header offsets are clamped to 0, so the error layer only moves down
                    // and never above its normal place.
                    y  = y < 0 ? 0 : y;
                    getFullScreenErrorContainer().setTranslationY(y);
                }
            }
        });
        this.ptrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh also needs the content scrolled to its top, which the default check
                // decides, so a pull mid-list just scrolls the list.
                return refreshEnabled && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (!refreshing) {
                    refreshing = true;
                    onRefreshStarted();
                    // The header closes after 100 ms whatever onRefreshStarted does, so subclasses
                    // do not need to end the refresh themselves.
                    stopRefreshDelayed();
                } else {
                    // A pull that arrives while already refreshing is closed at once instead of
                    // starting a second refresh.
                    ptrFrame.refreshComplete();
                }
            }
        });
        this.ptrFrame.setResistance(1.5f);
        // The pull must reach 1.1 times the header height, and with pull-to-refresh off the
        // refresh starts on release, not during the drag.
        this.ptrFrame.setRatioOfHeaderHeightToRefresh(1.1f);
        this.ptrFrame.setDurationToClose(200);
        this.ptrFrame.setDurationToCloseHeader(1000);
        this.ptrFrame.setPullToRefresh(false);
        this.ptrFrame.setKeepHeaderWhenRefresh(true);

    }

    public void setFrameBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (ptrFrame != null) {
            this.ptrFrame.setBackgroundColor(this.backgroundColor);
        }
    }

    public void setDisableWhenHorizontalMove(boolean disableWhenHorizontalMove) {
        this.ptrFrame.disableWhenHorizontalMove(disableWhenHorizontalMove);
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        this.ptrFrame.setPullEnabled(enabled);
    }

    public void setFrameEnabled(boolean enabled) {
        this.ptrFrame.setEnabled(enabled);
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing != refreshing) {
            if (refreshing) {
                // This does not set the flag directly: autoRefresh is expected to reach
                // onRefreshBegin, which sets it.
                this.ptrFrame.autoRefresh();
            } else {
                this.refreshing = false;
                this.ptrFrame.refreshComplete();
            }
        }
    }

    /**
     * Hook run on the main pull path before stopRefreshDelayed; the default does nothing.
     */
    protected void onRefreshStarted() {
    }

    public void stopRefreshDelayed() {
        mSafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
            }
        }, 100);
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

}
