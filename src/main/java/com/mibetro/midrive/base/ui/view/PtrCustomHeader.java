/*
 * Drives a spinner and two text lines from the pull-to-refresh frame's UI callbacks. Reset and
 * prepare hide the spinner, begin shows it, and complete hides it again and saves the current time
 * in shared preferences. Prepare reads that time back to show how long ago the last refresh was.
 * The time is keyed by the class name passed to setLastUpdateTimeRelateObject, and with no key
 * nothing is saved or shown. Position changes flip the status text only while a finger drags in
 * the prepare state and the frame is not in pull-to-refresh mode.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.midrive.base.util.CommonUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header: a spinner while refreshing, a status line and the time of the last
 * refresh. It is a smaller version of the library's PtrClassicDefaultHeader and uses the library's
 * strings. Add it with both setHeaderView and addPtrUIHandler.
 */
public class PtrCustomHeader extends LinearLayout implements PtrUIHandler {
    /**
     * One preferences file holds the saved times for every key.
     */
    private static final String PREFS_NAME = "ptr_custom_header_last_update";
    private static final int TEXT_COLOR = 0xFF999999;

    private final ProgressBar progressBar;
    private final TextView statusView;
    private final TextView lastUpdateView;
    private String lastUpdateKey;

    public PtrCustomHeader(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 14 dp in pixels, used both as the vertical padding and as the gap between the spinner
        // and the texts.
        int pad = (int) CommonUtils.dp2px(getResources(), 14);
        setPadding(0, pad, 0, pad);

        // Passing progressBarStyleSmall as the default style attribute gives the small spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.rightMargin = pad;
        addView(progressBar, progressParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        lastUpdateView = new TextView(context);
        lastUpdateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        lastUpdateView.setVisibility(GONE);
        texts.addView(statusView);
        texts.addView(lastUpdateView);
        addView(texts);

        // Must run after the spinner and both text views exist, since it colours all of them;
        // false gives grey text and an unfiltered spinner.
        setLightMode(false);
        statusView.setText(in.srain.cube.views.ptr.R.string.cube_ptr_pull_down);
    }

    /**
     * The last refresh time is stored under the object's class name, so every instance of, say, one
     * fragment class shares it across launches.
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        // Null clears the key, so completed refreshes stop being saved and prepare hides the time
        // line.
        lastUpdateKey = object == null ? null : object.getClass().getName();
    }

    /**
     * Light mode draws the text and spinner in white, for headers over a dark background.
     */
    public void setLightMode(boolean light) {
        int color = light ? Color.WHITE : TEXT_COLOR;
        statusView.setTextColor(color);
        lastUpdateView.setTextColor(color);
        Drawable spinner = progressBar.getIndeterminateDrawable();
        if (spinner != null) {
            // The indeterminate drawable may share state with other spinners, so it is mutated
            // before the colour filter is changed.
            spinner = spinner.mutate();
            if (light) {
                spinner.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                spinner.clearColorFilter();
            }
            progressBar.setIndeterminateDrawable(spinner);
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        statusView.setText(in.srain.cube.views.ptr.R.string.cube_ptr_pull_down);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        // In pull-to-refresh mode the refresh starts as soon as the offset is crossed, so the
        // prompt already says to pull to refresh. Otherwise it starts as "pull down" and
        // onUIPositionChange switches it to "release".
        statusView.setText(frame.isPullToRefresh() ? in.srain.cube.views.ptr.R.string.cube_ptr_pull_down_to_refresh
                : in.srain.cube.views.ptr.R.string.cube_ptr_pull_down);
        showLastUpdate();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(VISIBLE);
        statusView.setText(in.srain.cube.views.ptr.R.string.cube_ptr_refreshing);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        statusView.setText(in.srain.cube.views.ptr.R.string.cube_ptr_refresh_complete);
        // Without a key the time is not stored, so the next prepare keeps the time line hidden.
        if (lastUpdateKey != null) {
            // apply writes in the background, so the UI thread does not wait on disk.
            getPrefs().edit().putLong(lastUpdateKey, System.currentTimeMillis()).apply();
        }
    }

    /**
     * While the finger pulls, the status switches between "pull down" and "release to refresh" as
     * the header crosses the refresh offset.
     */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        if (!isUnderTouch || status != PtrFrameLayout.PTR_STATUS_PREPARE || frame.isPullToRefresh()) {
            return;
        }
        int offset = frame.getOffsetToRefresh();
        int current = indicator.getCurrentPosY();
        int last = indicator.getLastPosY();
        // Comparing the last and current positions changes the text only at the crossing, not on
        // every move. With offset 120, last 110 and current 130 it shows "release to refresh".
        // Last 125 and current 118 goes back to "pull down". A current position exactly at 120
        // changes nothing.
        if (current < offset && last >= offset) {
            statusView.setText(in.srain.cube.views.ptr.R.string.cube_ptr_pull_down);
        } else if (current > offset && last <= offset) {
            statusView.setText(in.srain.cube.views.ptr.R.string.cube_ptr_release_to_refresh);
        }
    }

    private void showLastUpdate() {
        // A missing key and a never-saved time both give 0, and any time of 0 or less hides the
        // line.
        long time = lastUpdateKey == null ? 0 : getPrefs().getLong(lastUpdateKey, 0);
        if (time <= 0) {
            lastUpdateView.setVisibility(GONE);
            return;
        }
        lastUpdateView.setText(getContext().getString(in.srain.cube.views.ptr.R.string.cube_ptr_last_update)
                + DateUtils.getRelativeTimeSpanString(time));
        lastUpdateView.setVisibility(VISIBLE);
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
