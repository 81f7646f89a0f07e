/*
 * A root-view touch hook that tracks one open swipe row and closes it when the user touches
 * elsewhere. attachSwipeLayout registers a state listener on each row once, and that listener
 * records the latest row to open in openLayout. While that row is open, onInterceptTouch takes
 * touches away from children, except taps on the row's revealed bottom view. onDispatchTouch
 * closes the open row on down, up and cancel.
 */
package com.mibetro.midrive.base.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.mibetro.midrive.base.ui.widget.CustomRootView;

public class SwipeTouchHandler implements CustomRootView.RootTouchListener {
    private static final String TAG = "o";
    private SwipeLayout openLayout;
    float downX;
    float downY;
    float moveX;
    float moveY;
    private boolean isTap;
    private float deltaY;
    private float deltaX;
    private static final float TOUCH_SLOP = 5;

    public void attachSwipeLayout(SwipeLayout swipeLayout) {
        swipeLayout.requestLayout();

        // The listener is stored as a tag keyed by the layout's own id, so attaching the same
        // layout again adds no second listener.
        if (swipeLayout.getTag(swipeLayout.getId()) == null) {
            SwipeLayout.SwipeListener swipeListener = new SwipeStateListener();
            swipeLayout.addSwipeListener(swipeListener);
            swipeLayout.setTag(swipeLayout.getId(), swipeListener);
        }
    }

    class SwipeStateListener implements SwipeLayout.SwipeListener {

        @Override
        public void onClose(SwipeLayout layout) {
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // Only opening is tracked. The reference stays after the row closes, which is why
            // every use below also checks the row's status.
            openLayout = layout;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onUpdate(SwipeLayout layout, float leftOffset, float topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, int action, int distance) {
        }
    }

    /**
     * Forgets the row without closing it.
     */
    public void clearOpenLayout() {
        if (openLayout != null) {
            openLayout = null;
        }
    }

    public void closeOpenLayout() {
        if (openLayout != null && openLayout.getOpenStatus() != SwipeLayout.SwipeStatus.Close) {
            openLayout.close(false, true);
        }
    }

    @Override
    public boolean onInterceptTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A down while a row is open is intercepted unless the finger lands inside that
                // row's bottom view.
                if (openLayout != null && openLayout.getOpenStatus() == SwipeLayout.SwipeStatus.Open) {
                    return !isInsideBottomView(openLayout, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                moveY = event.getY();
                deltaX = Math.abs(downX - moveX);
                deltaY = Math.abs(downY - moveY);
                // a move within the slop still counts as a tap
                isTap = (deltaX <= TOUCH_SLOP) && (deltaY <= TOUCH_SLOP);

                // Intercepts when outside the bottom view or once the move leaves the slop.
                // Example: down at (100,100) and a move to (103,104) give deltas of 3 and 4, both
                // within 5, so it is still a tap. A move to (108,100) gives 8, so it is
                // intercepted even inside the bottom view.
                if (openLayout != null && openLayout.getOpenStatus() == SwipeLayout.SwipeStatus.Open) {
                    return !isInsideBottomView(openLayout, event) || !isTap;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onDispatchTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (openLayout != null && openLayout.getOpenStatus() != SwipeLayout.SwipeStatus.Close) {
                    openLayout.close(true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (openLayout != null && openLayout.getOpenStatus() != SwipeLayout.SwipeStatus.Close) {
                    openLayout.close(true);
                }
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * A hit test in screen coordinates: the view's on-screen origin and size are compared with the
     * event's raw position, and the edges count as inside. A row with no current bottom view
     * counts as outside, so all its touches are intercepted.
     */
    private boolean isInsideBottomView(SwipeLayout swipeLayout, MotionEvent ev) {
        View whichHolder = swipeLayout.getCurrentBottomView();
        if (whichHolder == null) {
            return false;
        }

        int[] location = new int[2];
        whichHolder.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];

        if (ev.getRawX() < left) {
            return false;
        }if (ev.getRawX() > left + whichHolder.getWidth()) {
            return false;
        }

        if (ev.getRawY() < top) {
            return false;
        }

        if (ev.getRawY() > top + whichHolder.getHeight()) {
            return false;
        }
        return true;
    }
}
