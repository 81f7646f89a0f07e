/*
 * A location source whose fixes go to a callback, either one fix or repeated fixes until stop.
 */
package com.mibetro.midrive.app.map;

import com.mibetro.midrive.app.map.callback.LocationCallback;

public interface MapLocator {
    void start(LocationCallback callback, boolean once);

    void stop();
}
