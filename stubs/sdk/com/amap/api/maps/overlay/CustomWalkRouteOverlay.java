/*
 * Stand-in for the walk route overlay that the app took from AMap's demo code (it is in no AMap
 * jar): puts a walking path on an AMap as a start marker, an end marker
 * and a line along the path's steps, and zooms the map to show it all. Markers and line are kept by
 * the map stand-in, which draws nothing.
 */
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.mibetro.midrive.app.map.R;

import java.util.ArrayList;
import java.util.List;

public class CustomWalkRouteOverlay {
    private static final int WALK_COLOR = 0xFF6DB74D;
    private static final float LINE_WIDTH = 18;
    /** Pixels kept free around the route by zoomToSpan. */
    private static final int SPAN_PADDING = 100;

    private final Context context;
    private final AMap map;
    private final LatLng startPoint;
    private final LatLng endPoint;
    private final List<LatLng> points = new ArrayList<>();

    private Marker startMarker;
    private Marker endMarker;
    private Polyline line;

    public CustomWalkRouteOverlay(Context context, AMap map, WalkPath path, LatLonPoint start, LatLonPoint end) {
        this.context = context;
        this.map = map;
        this.startPoint = new LatLng(start.getLatitude(), start.getLongitude());
        this.endPoint = new LatLng(end.getLatitude(), end.getLongitude());
        points.add(startPoint);
        if (path != null && path.getSteps() != null) {
            for (WalkStep step : path.getSteps()) {
                if (step.getPolyline() == null) {
                    continue;
                }
                for (LatLonPoint point : step.getPolyline()) {
                    points.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
            }
        }
        points.add(endPoint);
    }

    public void addToMap() {
        startMarker = map.addMarker(new MarkerOptions().position(startPoint).title("start")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.start)));
        endMarker = map.addMarker(new MarkerOptions().position(endPoint).title("end")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.end)));
        line = map.addPolyline(new PolylineOptions().addAll(points).color(WALK_COLOR).width(LINE_WIDTH));
    }

    public void removeFromMap() {
        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
        if (line != null) {
            line.remove();
            line = null;
        }
    }

    public void zoomToSpan() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), SPAN_PADDING));
    }
}
