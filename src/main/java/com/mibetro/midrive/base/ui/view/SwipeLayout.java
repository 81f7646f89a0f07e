package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-to-reveal row. The first child is the bottom view (the actions), laid out against the right
 * edge and best given a wrap_content width; the second child is the surface, which the user drags
 * to the left by up to the bottom view's width. A release past half way, or a fling to the left,
 * opens the row; anything else closes it.
 */
public class SwipeLayout extends FrameLayout {

    public enum SwipeStatus {
        Open, Close, Middle
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int minFlingVelocity;
    private boolean swipeEnabled = true;
    /**
     * Surface offset from its resting place, kept so a relayout does not snap the row shut.
     */
    private int surfaceOffset;
    private SwipeStatus lastStatus = SwipeStatus.Close;
    private boolean notifyMoves = true;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /**
     * When disabled the row ignores drags; an open row is closed at once.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled && getOpenStatus() != SwipeStatus.Close) {
            close(false);
        }
    }

    /**
     * The revealed actions view, or null while the layout lacks two children.
     */
    public View getCurrentBottomView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    private View getSurfaceView() {
        return getChildCount() >= 2 ? getChildAt(1) : null;
    }

    public SwipeStatus getOpenStatus() {
        View bottom = getCurrentBottomView();
        if (bottom == null || surfaceOffset == 0) {
            return SwipeStatus.Close;
        }
        return surfaceOffset <= -bottom.getWidth() ? SwipeStatus.Open : SwipeStatus.Middle;
    }

    public void close(boolean smooth) {
        close(smooth, true);
    }

    /**
     * Smooth animates the surface back; otherwise it jumps. With notify false the listeners are not
     * told about this close.
     */
    public void close(boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        notifyMoves = notify;
        if (smooth) {
            if (dragHelper.smoothSlideViewTo(surface, getPaddingLeft(), surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
                return;
            }
        } else {
            dragHelper.abort();
            surface.offsetLeftAndRight(getPaddingLeft() - surface.getLeft());
            onSurfaceMoved(surface.getLeft());
        }
        notifyMoves = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getCurrentBottomView();
        if (bottomView == null) {
            return;
        }
        int edge = getWidth() - getPaddingRight();
        bottomView.layout(edge - bottomView.getMeasuredWidth(), bottomView.getTop(), edge, bottomView.getBottom());
        // Keep the offset in range if the bottom view changed size.
        surfaceOffset = Math.max(-bottomView.getMeasuredWidth(), surfaceOffset);
        getSurfaceView().offsetLeftAndRight(surfaceOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void onSurfaceMoved(int surfaceLeft) {
        surfaceOffset = surfaceLeft - getPaddingLeft();
        SwipeStatus status = getOpenStatus();
        if (notifyMoves) {
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onUpdate(this, surfaceOffset, 0);
                if (status != lastStatus) {
                    if (lastStatus == SwipeStatus.Close) {
                        l.onStartOpen(this);
                    } else if (lastStatus == SwipeStatus.Open) {
                        l.onStartClose(this);
                    }
                    if (status == SwipeStatus.Open) {
                        l.onOpen(this);
                    } else if (status == SwipeStatus.Close) {
                        l.onClose(this);
                    }
                }
            }
        }
        lastStatus = status;
        invalidate();
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return swipeEnabled && child == getSurfaceView();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            notifyMoves = true;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            View bottom = getCurrentBottomView();
            return bottom == null ? 0 : bottom.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int rest = getPaddingLeft();
            return Math.min(rest, Math.max(rest - getViewHorizontalDragRange(child), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Once the finger really moves the row, keep a scrolling parent from stealing the drag.
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            onSurfaceMoved(left);
        }

        /**
         * Listeners get onHandRelease with ACTION_UP and how far, in pixels, the surface was
         * dragged to the left.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int range = getViewHorizontalDragRange(releasedChild);
            int distance = getPaddingLeft() - releasedChild.getLeft();
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onHandRelease(SwipeLayout.this, MotionEvent.ACTION_UP, distance);
            }
            boolean open = xvel < -minFlingVelocity || (xvel <= minFlingVelocity && distance > range / 2);
            int target = open ? getPaddingLeft() - range : getPaddingLeft();
            if (dragHelper.settleCapturedViewAt(target, releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                notifyMoves = true;
            }
        }
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        /**
         * leftOffset is the surface's horizontal offset (zero or negative); topOffset is always 0.
         */
        void onUpdate(SwipeLayout layout, float leftOffset, float topOffset);

        void onHandRelease(SwipeLayout layout, int action, int distance);
    }
}
