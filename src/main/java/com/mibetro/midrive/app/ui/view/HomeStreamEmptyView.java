/*
 * Shows the home stream placeholder for an empty list, with an add button whose taps run a
 * caller-supplied ThrowingAction. Every constructor inflates the same layout and registers the add
 * click on a TouchClickDispatcher, and dispatchTouch and hasTargetAt forward to that dispatcher.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.ui.helpers.TouchClickDispatcher;
import com.mibetro.midrive.base.ui.helpers.TouchTarget;

public class HomeStreamEmptyView extends RelativeLayout implements TouchTarget {

    /**
     * Null until setAddListener is called; taps before then do nothing.
     */
    private ThrowingAction addListener;

    private TouchClickDispatcher viewHelper;

    public HomeStreamEmptyView(Context context) {
        super(context);
        initView(context);
    }

    public HomeStreamEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HomeStreamEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HomeStreamEmptyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Created before inflation so the add button can be registered on it right after the
        // layout is added.
        viewHelper = new TouchClickDispatcher(context, this);
        LayoutInflater.from(context).inflate(R.layout.home_stream_empty_layout, this);
        viewHelper.setClickListener(R.id.add, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addListener != null) {
                    // Exceptions from the action are printed and swallowed so a failing callback
                    // does not propagate out of the click.
                    try {
                        addListener.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void setAddListener(int tipRes, ThrowingAction listener) {
        // Replaces any earlier listener; passing null turns the add button into a no-op.
        this.addListener = listener;
    }

    @Override
    public boolean dispatchTouch(float x, float y) {
        return viewHelper.dispatchTouch(x, y);
    }

    @Override
    public boolean hasTargetAt(float x, float y) {
        return viewHelper.hasTargetAt(x, y);
    }
}
