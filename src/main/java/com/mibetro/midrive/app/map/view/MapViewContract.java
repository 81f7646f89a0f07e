package com.mibetro.midrive.app.map.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mibetro.midrive.app.map.callback.MapEventListener;
import com.mibetro.midrive.app.map.callback.MarkerClickListener;
import com.mibetro.midrive.app.map.callback.RouteListener;

/**
 * A map implementation behind MapView and RouteMapView. The lifecycle calls must be forwarded
 * from the hosting activity.
 */
public interface MapViewContract {
    View getView();

    /**
     * Called with the view that hosts getView().
     */
    void attachView(View view);

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onSaveInstanceState(Bundle outState);

    void onDestroy();

    /**
     * Centers the map on a location; the listener then gets the map's move and touch events.
     */
    void showLocation(double latitude, double longitude, MapEventListener mapEventListener);

    void bindZoomButtons(ImageView zoomIn, ImageView zoomOut);

    /**
     * Marks the car at a GPS position, drawn with the view when one is given.
     */
    void showCarLocation(double latitude, double longitude, View view);

    /**
     * Plans a walking route from the current location to a GPS position.
     */
    void planRoute(double latitude, double longitude, RouteListener routeListener);

    void setMarkerClickListener(MarkerClickListener listener);

    /**
     * Lets the next location or marker center the camera again.
     */
    void resetCamera();
}
