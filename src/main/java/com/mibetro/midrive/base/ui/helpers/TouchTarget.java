/*
 * Interface for hit-testing a touch at given coordinates. dispatchTouch reports whether it was
 * handled, while hasTargetAt only tests.
 */
package com.mibetro.midrive.base.ui.helpers;

public interface TouchTarget {
    boolean dispatchTouch(float x, float y);
    boolean hasTargetAt(float x, float y);
}
