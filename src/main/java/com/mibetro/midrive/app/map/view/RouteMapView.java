package com.mibetro.midrive.app.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mibetro.midrive.app.map.callback.MarkerClickListener;
import com.mibetro.midrive.app.map.callback.RouteListener;

/**
 * A map that shows where the car is and the way to it.
 */
public class RouteMapView extends MapView {

    public RouteMapView(Context context) {
        super(context);
    }

    public RouteMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called after onCreate.
     */
    public void setOnMarkClickListener(MarkerClickListener listener) {
        mapViewContract.setMarkerClickListener(listener);
    }

    /**
     * Marks the car at a GPS position; with a null view the plain car icon is used.
     */
    public void showCarLocation(double latitude, double longitude, View view) {
        mapViewContract.showCarLocation(latitude, longitude, view);
    }

    /**
     * Plans a walking route from the current location to the car's GPS position.
     */
    public void planRoute(double latitude, double longitude, RouteListener routeListener) {
        mapViewContract.planRoute(latitude, longitude, routeListener);
    }
}
