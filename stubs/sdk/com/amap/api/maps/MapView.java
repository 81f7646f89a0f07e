/*
 * Stand-in for com.amap.api.maps.MapView of the AMap map SDK, which is not served. The view shows
 * a plain background; its AMap keeps the map's state and reports to the app's listeners (see AMap).
 * onSaveInstanceState keeps the camera, and onCreate brings it back.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.amap.api.maps.MapView.camera";
    private static final int BACKGROUND = 0xFFEAE6DE;

    private AMap map;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        AMap amap = getMap();
        if (savedInstanceState != null) {
            double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
            if (camera != null && camera.length == 5) {
                amap.restoreCamera(new CameraPosition(new LatLng(camera[0], camera[1]),
                        (float) camera[2], (float) camera[3], (float) camera[4]));
            }
        }
        amap.load();
    }

    /** Nothing is drawn, so there is no drawing to resume. */
    public void onResume() {
    }

    /** Nothing is drawn, so there is no drawing to pause. */
    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null && outState != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(STATE_CAMERA, new double[]{camera.target.latitude, camera.target.longitude,
                    camera.zoom, camera.tilt, camera.bearing});
        }
    }

    /** After this the map reports nothing more. */
    public void onDestroy() {
        if (map != null) {
            map.destroy();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return getMap().onTouch(event);
    }
}
