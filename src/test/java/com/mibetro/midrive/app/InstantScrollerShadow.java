package com.mibetro.midrive.app;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's clock stands still while its main looper idles, so a Scroller would never finish and
 * a view that reposts itself until it does (the pull-to-refresh header) would spin forever. Here a
 * scroll takes one step straight to its end, and the next call reports it finished, so a view that
 * moves by each step (the header's scroll-back) reaches the end before it stops.
 */
@Implements(Scroller.class)
public class InstantScrollerShadow {
    @RealObject
    private Scroller scroller;
    private boolean stepped;

    @Implementation
    protected boolean computeScrollOffset() {
        if (scroller.isFinished()) {
            return false;
        }
        if (stepped && scroller.getCurrX() == scroller.getFinalX() && scroller.getCurrY() == scroller.getFinalY()) {
            stepped = false;
            scroller.forceFinished(true);
            return false;
        }
        scroller.abortAnimation();
        scroller.forceFinished(false);
        stepped = true;
        return true;
    }
}
