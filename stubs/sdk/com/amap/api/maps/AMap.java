/*
 * Stand-in for com.amap.api.maps.AMap of the AMap map SDK, which is not served. A renderer that
 * draws nothing: it keeps the camera (zoom 3 to 20; it starts over Beijing at zoom 10), the
 * markers and the lines, and calls the listeners the app sets:
 *  - onMapLoaded once, on the main thread after MapView.onCreate;
 *  - a camera move from animateCamera takes effect at once, and onCameraChange then
 *    onCameraChangeFinish follow on the main thread after animateCamera returns;
 *  - every touch goes to the touch listener; a drag pans the camera (onCameraChange while
 *    dragging, onCameraChangeFinish when the finger lifts); a tap on a marker goes to the marker
 *    click listener.
 * Screen positions follow the Web Mercator projection of 256 dp tiles.
 */
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 20;
    /** A finger that moves less than this (dp) taps rather than drags. */
    private static final float TAP_SLOP = 8;
    /** A tap this near (dp) to the middle of a marker's icon hits the marker. */
    private static final float MARKER_HIT_RADIUS = 32;
    /** The icon's middle lies this far (dp) above the marker's point. */
    private static final float MARKER_ICON_RISE = 16;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);

    private OnCameraChangeListener cameraChangeListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;

    private boolean loaded;
    private boolean destroyed;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        final CameraPosition position = clamp(update.apply(cameraPosition, width(), height(), worldSize()));
        cameraPosition = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = cameraChangeListener;
                if (!destroyed && listener != null) {
                    listener.onCameraChange(position);
                    listener.onCameraChangeFinish(position);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // ---- for MapView ----

    void restoreCamera(CameraPosition position) {
        cameraPosition = clamp(position);
    }

    void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || loaded) {
                    return;
                }
                loaded = true;
                if (mapLoadedListener != null) {
                    mapLoadedListener.onMapLoaded();
                }
            }
        });
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    boolean onTouch(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
        float density = density();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > TAP_SLOP * density) {
                    dragging = true;
                }
                if (dragging) {
                    panBy(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    if (cameraChangeListener != null) {
                        cameraChangeListener.onCameraChange(cameraPosition);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    finishDrag();
                } else {
                    Marker marker = markerAt(x, y);
                    if (marker != null && markerClickListener != null) {
                        markerClickListener.onMarkerClick(marker);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    finishDrag();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void finishDrag() {
        dragging = false;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(cameraPosition);
        }
    }

    private void panBy(float dx, float dy) {
        double size = worldSize() * Math.pow(2, cameraPosition.zoom);
        double x = worldX(cameraPosition.target.longitude) - dx / size;
        double y = worldY(cameraPosition.target.latitude) - dy / size;
        x = x - Math.floor(x);
        y = Math.max(0, Math.min(1, y));
        cameraPosition = new CameraPosition(new LatLng(latitudeOf(y), longitudeOf(x)),
                cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    private Marker markerAt(float x, float y) {
        double size = worldSize() * Math.pow(2, cameraPosition.zoom);
        double centerX = worldX(cameraPosition.target.longitude);
        double centerY = worldY(cameraPosition.target.latitude);
        float density = density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            double sx = (worldX(p.longitude) - centerX) * size + width() / 2.0;
            double sy = (worldY(p.latitude) - centerY) * size + height() / 2.0 - MARKER_ICON_RISE * density;
            if (Math.hypot(x - sx, y - sy) <= MARKER_HIT_RADIUS * density) {
                return marker;
            }
        }
        return null;
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        if (zoom == position.zoom) {
            return position;
        }
        return new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    /** Width in pixels of the whole world at zoom 0. */
    private double worldSize() {
        return 256 * density();
    }

    private int width() {
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        return mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
    }

    private int height() {
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        return mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
    }

    /** Web Mercator: longitude to a fraction of the world's width, 0 at 180°W. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator: latitude to a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
