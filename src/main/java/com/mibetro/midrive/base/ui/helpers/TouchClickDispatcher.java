/*
 * Turns a touch at given coordinates into a click on the deepest enabled, visible, clickable view
 * under it that has a listener registered by id here. findTouchedView walks the hierarchy from the
 * root, topmost child first, converting coordinates into each child's space and widening bounds by
 * the system touch slop. dispatchTouch posts the click to the found view's queue, calling it
 * directly if posting fails. performClick plays the click sound, calls the listener, then sends an
 * accessibility click event.
 */
package com.mibetro.midrive.base.ui.helpers;

import android.content.Context;
import android.support.annotation.IdRes;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashMap;
import java.util.Map;

public class TouchClickDispatcher implements TouchTarget {
    private View rootView;
    /**
     * Listeners are keyed by view id, so views sharing an id in the hierarchy share one listener.
     */
    private Map<Integer, View.OnClickListener> listeners = new HashMap<>();
    /**
     * Slop in pixels added on every side of a child's bounds when hit-testing.
     */
    private int touchSlop;

    public TouchClickDispatcher(Context context, View rootView) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.rootView = rootView;
    }

    /**
     * A null listener removes the entry. Otherwise the view found now is made clickable, because
     * findTouchedView only returns clickable views; a view added later under the id is not
     * changed.
     */
    public void setClickListener(@IdRes int id, View.OnClickListener listener) {
        if (listener == null) {
            listeners.remove(id);
        } else {
            View target = rootView.findViewById(id);
            if (target != null && !target.isClickable()) {
                target.setClickable(true);
            }
            listeners.put(id, listener);
        }
    }

    @Override
    public boolean dispatchTouch(float x, float y) {
        View target = findTouchedView(rootView, x, y);
        if (target != null) {
            final View touchedView = target;
            boolean posted = touchedView.post(new Runnable() {
                @Override
                public void run() {
                    performClick(touchedView);
                }
            });
            // If post returns false, the click runs immediately on the calling thread so it is not
            // lost.
            if (!posted) {
                performClick(touchedView);
            }
            // Returns true as soon as a target is found, even though the click may still be
            // queued.
            return true;
        }

        return false;
    }

    private void performClick(View touchedView) {
        View.OnClickListener listener = listeners.get(touchedView.getId());
        if (listener != null) {
            touchedView.playSoundEffect(SoundEffectConstants.CLICK);
            listener.onClick(touchedView);
        }
        // The accessibility event is sent even if the listener was removed before the posted click
        // ran.
        touchedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
    }

    @Override
    public boolean hasTargetAt(float x, float y) {
        return findTouchedView(rootView, x, y) != null;
    }

    public boolean hasListener(View view) {
        return listeners.containsKey(view.getId());
    }

    /**
     * x and y are in the child's own coordinates; the root itself is not bounds-checked. A
     * disabled or non-visible view returns null, which also hides all its descendants.
     */
    public View findTouchedView(View child, float x, float y) {
        if (!child.isEnabled() || child.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)child;
            // Children are scanned from last to first, so the one drawn on top wins where bounds
            // overlap, and a matching descendant beats its parent.
            for (int i = group.getChildCount() - 1; i >= 0; --i) {
                View childChild = group.getChildAt(i);
                float scrolledX = x + group.getScrollX();
                float scrolledY = y + group.getScrollY();
                // For example, with the group scrolled 100 in y, a touch at y 50 is tested at 150,
                // and a child with top 120 receives y 30.
                if (isPointInView(childChild, scrolledX, scrolledY)) {
                    View view = findTouchedView(childChild,
                            scrolledX - childChild.getLeft() - childChild.getTranslationX(),
                            scrolledY - childChild.getTop() - childChild.getTranslationY());
                    if (view != null) return view;
                }
            }
            // A group is returned itself only when no child matched and it is clickable with its
            // own listener.
            if (child.isClickable() && hasListener(child)) {
                return child;
            } else {
                return null;
            }
        } else {
            if (child.isClickable() && hasListener(child)) {
                return child;
            } else {
                return null;
            }
        }
    }

    /**
     * Coordinates are in the parent's scrolled content space. Translation shifts the box and slop
     * widens it; for example, left 10, right 60 and slop 8 accept x from 2 up to but not including
     * 68.
     */
    public boolean isPointInView(View view, float localX, float localY) {
        int left = view.getLeft();
        int right = view.getRight();
        int top = view.getTop();
        int bottom = view.getBottom();
        float translationX = view.getTranslationX();
        float translationY = view.getTranslationY();
        return localX >= (left + translationX - touchSlop)
                && localX < (right + translationX + touchSlop)
                && localY >= (top + translationY - touchSlop)
                && localY < (bottom + translationY + touchSlop);
    }

}
