package com.mibetro.midrive.app.map.callback;

import com.mibetro.midrive.app.map.model.LocationInfo;

/**
 * Receives the fixes of a MapLocator. A failed fix is reported too, with its error code set.
 */
public interface LocationCallback {
    void onLocation(LocationInfo locationInfo);
}
