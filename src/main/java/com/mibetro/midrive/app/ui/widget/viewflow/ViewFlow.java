/*
 * Pages horizontally through an adapter by holding a small window of child views side by side, one
 * width apart, and scrolling over them. resetFocus rebuilds that window around a position and is
 * the only place the selection changes. A fling, release, or auto flow step calls snapToScreen,
 * which animates the Scroller; when the animation ends, computeScroll posts switchTo, which turns
 * the loaded index into an adapter position and rebuilds. Auto flow shares the main-thread handler
 * with the touch code, which removes the pending step on touch and re-arms it on release.
 */
package com.mibetro.midrive.app.ui.widget.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A horizontal pager over an Adapter that keeps only the selected item's view and sideBuffer
 * views on each side of it. A swipe or a fling snaps to the neighbouring item, and auto flow moves
 * on to the next item every timeSpan milliseconds.
 */
public class ViewFlow extends ViewGroup {

    /**
     * Horizontal speed, in pixels per second, above which a release moves to the neighbour in the
     * fling's direction instead of the nearest view.
     */
    private static final int SNAP_VELOCITY = 1000;
    private static final int INVALID_SCREEN = -1;

    private Adapter adapter;
    private CircleFlowIndicator indicator;
    /**
     * With the default of 2, at most five views are loaded: the selected one and two on each side.
     */
    private int sideBuffer = 2;
    private long timeSpan = 3000;
    private boolean autoFlow;

    /**
     * Kept in adapter order, one child per entry, so an index here is also the child index and the
     * scroll slot, index times width.
     */
    private final LinkedList<View> loadedViews = new LinkedList<>();
    private final LinkedList<View> recycledViews = new LinkedList<>();
    /**
     * The selected adapter position, and where its view sits among loadedViews.
     */
    private int currentAdapterIndex;
    private int currentBufferIndex;
    /**
     * Loaded index of a snap in progress; computeScroll turns it into a switch once the Scroller
     * has finished.
     */
    private int nextScreen = INVALID_SCREEN;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int maximumVelocity;
    private float lastMotionX;
    /**
     * Shared by onInterceptTouchEvent and onTouchEvent, so a drag begun while intercepting carries
     * on in onTouchEvent.
     */
    private boolean dragging;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable flowTask = new Runnable() {
        @Override
        public void run() {
            // At the last adapter item no step is taken, but the task keeps rescheduling itself
            // while autoFlow is set.
            if (adapter != null && currentAdapterIndex < adapter.getCount() - 1) {
                snapToScreen(currentBufferIndex + 1);
            }
            if (autoFlow) {
                handler.postDelayed(this, timeSpan);
            }
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A data change rebuilds the window around the same position, clamped into the new
            // count.
            resetFocus(currentAdapterIndex);
        }

        @Override
        public void onInvalidated() {
            resetFocus(currentAdapterIndex);
        }
    };

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataSetObserver);
        }
        // A new adapter always starts at position 0; a null one leaves no children.
        resetFocus(0);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        // The indicator must not be null, as it is called at once to get a reference back to this
        // flow.
        indicator.setViewFlow(this);
    }

    /**
     * How many views are kept on each side of the selected one.
     */
    public void setSideBuffer(int sideBuffer) {
        this.sideBuffer = sideBuffer;
    }

    /**
     * The auto flow interval, in milliseconds.
     */
    public void setTimeSpan(long timeSpan) {
        this.timeSpan = timeSpan;
    }

    public int getSelectedItemPosition() {
        return currentAdapterIndex;
    }

    /**
     * Jumps to the position without animating and rebuilds the views around it from the adapter.
     */
    public void setSelection(int position) {
        // A running snap is cut short and its pending switch cleared, so it cannot move the
        // selection after the jump.
        scroller.forceFinished(true);
        nextScreen = INVALID_SCREEN;
        resetFocus(position);
    }

    public void startAutoFlow() {
        autoFlow = true;
        // Removing first keeps a single pending step however often this is called.
        handler.removeCallbacks(flowTask);
        handler.postDelayed(flowTask, timeSpan);
    }

    public void stopAutoFlow() {
        autoFlow = false;
        handler.removeCallbacks(flowTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removes the task, so it is posted again here if auto flow is still on.
        if (autoFlow) {
            handler.removeCallbacks(flowTask);
            handler.postDelayed(flowTask, timeSpan);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(flowTask);
    }

    /**
     * The adapter's views for position and sideBuffer positions on each side, within the adapter,
     * replace the current ones; views taken off are handed back to the adapter for reuse.
     */
    private void resetFocus(int position) {
        // Old views go to the recycle list before the new window is built, so the adapter can
        // reuse them as convertView.
        recycledViews.addAll(loadedViews);
        loadedViews.clear();
        removeAllViews();

        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 0) {
            currentAdapterIndex = 0;
            currentBufferIndex = 0;
        } else {
            // With 10 items, setSelection(12) selects 9.
            currentAdapterIndex = Math.max(0, Math.min(position, count - 1));
            // Example: position 1 with sideBuffer 2 loads items 0 to 3 and currentBufferIndex
            // becomes 1; position 5 of 10 loads 3 to 7 with currentBufferIndex 2.
            int first = Math.max(0, currentAdapterIndex - sideBuffer);
            // In long, since a looping adapter's count can be Integer.MAX_VALUE.
            int last = (int) Math.min((long) count - 1, (long) currentAdapterIndex + sideBuffer);
            for (int i = first; i <= last; i++) {
                View convertView = recycledViews.isEmpty() ? null : recycledViews.removeFirst();
                View child = adapter.getView(i, convertView, this);
                loadedViews.add(child);
                addView(child);
            }
            currentBufferIndex = currentAdapterIndex - first;
        }
        // Before the first layout the width is 0; onLayout repeats this scroll once it is known.
        scrollTo(currentBufferIndex * getWidth(), 0);
        if (indicator != null) {
            indicator.onSwitched();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Children always get the exact width; without an exact height they wrap their content and
        // the tallest one sets this view's height.
        int childHeightSpec = heightMode == MeasureSpec.EXACTLY
                ? MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                : getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? heightSize : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i times width to (i+1) times width in scroll coordinates.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // A layout during a snap leaves the animated scroll alone.
        if (scroller.isFinished()) {
            scrollTo(currentBufferIndex * getWidth(), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                // A touch that lands while a snap is animating is taken as a drag at once.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // A horizontal move past the touch slop makes the swipe this view's own.
                if (!dragging && Math.abs(ev.getX() - lastMotionX) > touchSlop) {
                    dragging = true;
                    lastMotionX = ev.getX();
                    handler.removeCallbacks(flowTask);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The snap stops where it is, but nextScreen is left set, so the next
                // computeScroll call still switches to it.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                handler.removeCallbacks(flowTask);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - lastMotionX) > touchSlop) {
                    dragging = true;
                    lastMotionX = x;
                }
                if (dragging) {
                    // A finger moving left gives a positive delta, scrolling toward the next view.
                    int deltaX = (int) (lastMotionX - x);
                    lastMotionX = x;
                    int maxScroll = (getChildCount() - 1) * getWidth();
                    // With 5 children 1080 wide, the scroll stays within 0 and 4320.
                    int target = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
                    scrollTo(target, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A positive velocity is a finger moving right, which goes back to the
                    // previous view.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    if (velocityX > SNAP_VELOCITY && currentBufferIndex > 0) {
                        snapToScreen(currentBufferIndex - 1);
                    } else if (velocityX < -SNAP_VELOCITY && currentBufferIndex < getChildCount() - 1) {
                        snapToScreen(currentBufferIndex + 1);
                    } else {
                        snapToDestination();
                    }
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                if (autoFlow) {
                    handler.removeCallbacks(flowTask);
                    handler.postDelayed(flowTask, timeSpan);
                }
                break;
        }
        return true;
    }

    private void snapToDestination() {
        int width = getWidth();
        // Example: width 1000 and scrollX 1600 give (1600 + 500) / 1000 = 2, the view covering the
        // middle.
        snapToScreen(width == 0 ? currentBufferIndex : (getScrollX() + width / 2) / width);
    }

    /**
     * Scrolls to the loaded view at whichScreen; when the scroll ends, that view's position
     * becomes the selected one. Without a width yet, it switches at once.
     */
    private void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int width = getWidth();
        if (width == 0) {
            switchTo(whichScreen);
            return;
        }
        nextScreen = whichScreen;
        int delta = whichScreen * width - getScrollX();
        // Duration is two ms per pixel: a 1080 px move animates for 2160 ms.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }

    private void switchTo(int screen) {
        // Example: item 7 at loaded index 2 and screen 3 give position 8; landing back on the same
        // screen keeps the views as they are.
        int position = currentAdapterIndex + (screen - currentBufferIndex);
        if (position != currentAdapterIndex) {
            resetFocus(position);
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its offset and asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (nextScreen != INVALID_SCREEN) {
            final int screen = nextScreen;
            nextScreen = INVALID_SCREEN;
            // Posted, so the views are not swapped in the middle of drawing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switchTo(screen);
                }
            });
        }
    }
}
