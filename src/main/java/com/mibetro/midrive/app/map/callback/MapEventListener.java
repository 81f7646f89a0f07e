package com.mibetro.midrive.app.map.callback;

import android.view.MotionEvent;

import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.app.map.model.PoiEntity;

/**
 * Map events for a screen that picks a place: the camera has moved, the address of the new center
 * has been resolved, and raw touches on the map.
 */
public interface MapEventListener {
    void onMapMoveStart();

    /**
     * poiEntity carries only the coordinates of the new center; addressInfo is its address.
     */
    void onMapMoveFinish(PoiEntity poiEntity, AddressInfo addressInfo);

    void onMapTouch(MotionEvent motionEvent);
}
