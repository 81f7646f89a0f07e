package com.mibetro.midrive.app;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's clock stands still while its main looper idles, so a Scroller would never finish and
 * a view that reposts itself until it does (the pull-to-refresh header) would spin forever. Here a
 * scroll jumps to its end at once.
 */
@Implements(Scroller.class)
public class InstantScrollerShadow {
    @RealObject
    private Scroller scroller;

    @Implementation
    protected boolean computeScrollOffset() {
        if (scroller.isFinished()) {
            return false;
        }
        scroller.abortAnimation();
        return true;
    }
}
