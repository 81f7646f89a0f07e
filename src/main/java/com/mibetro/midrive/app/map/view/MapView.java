package com.mibetro.midrive.app.map.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mibetro.midrive.app.map.LocationHelper;
import com.mibetro.midrive.app.map.callback.MapEventListener;

/**
 * A map for layouts. It holds the map made by LocationHelper and hands the activity's lifecycle
 * calls on to it, so the activity must call onCreate, onResume, onPause, onSaveInstanceState and
 * onDestroy.
 */
public class MapView extends FrameLayout {
    protected MapViewContract mapViewContract;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapViewContract = LocationHelper.createMapView(context);
        addView(mapViewContract.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapViewContract.attachView(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        mapViewContract.onCreate(savedInstanceState);
    }

    public void onResume() {
        mapViewContract.onResume();
    }

    public void onPause() {
        mapViewContract.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapViewContract.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        mapViewContract.onDestroy();
    }

    public void setZoomButtons(ImageView zoomIn, ImageView zoomOut) {
        mapViewContract.bindZoomButtons(zoomIn, zoomOut);
    }

    /**
     * Centers the map on a location given in map coordinates.
     */
    public void moveTo(double latitude, double longitude, MapEventListener mapEventListener) {
        mapViewContract.showLocation(latitude, longitude, mapEventListener);
    }
}
