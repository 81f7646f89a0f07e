/*
 * Wraps an AMap MapView behind MapViewContract. The host forwards lifecycle calls to it, and
 * onCreate must run first because it fetches the AMap instance and registers this object for load,
 * camera and touch events. Requests to show a location or a car marker made before onMapLoaded are
 * parked and replayed once the map has loaded. The firstLocate flag, re-armed by resetCamera, lets
 * only the first marker or move after a reset animate the camera. Route planning waits for a
 * location fix to use as the start point, then runs an asynchronous walk search whose first path
 * is drawn as an overlay and reported to the RouteListener.
 */
package com.mibetro.midrive.app.map.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.overlay.CustomWalkRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.mibetro.midrive.app.map.R;
import com.mibetro.midrive.app.map.callback.LocationCallback;
import com.mibetro.midrive.app.map.callback.MapEventListener;
import com.mibetro.midrive.app.map.callback.MarkerClickListener;
import com.mibetro.midrive.app.map.callback.RegeoCallback;
import com.mibetro.midrive.app.map.callback.RouteListener;
import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.app.map.model.LocationInfo;
import com.mibetro.midrive.app.map.model.PoiEntity;
import com.mibetro.midrive.app.map.view.MapViewContract;

/**
 * Acts as its own camera, load, touch and route-search listener, so callbacks from the map and
 * from RouteSearch land directly on the methods below and share its fields.
 */
public class AMapView implements AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, AMap.OnMapTouchListener, RouteSearch.OnRouteSearchListener
        , MapViewContract {

    private Context context;
    private MapView mapView;
    private AMap map;
    //地图加载完成时设置成true
    private boolean mapLoaded;
    //设置要显示的图标
    private int iconRes;
    //地图加载完成前待显示的Marker
    private MarkerOptions pendingOptions;

    //地图加载完成前是否有待显示的位置
    private boolean hasPendingLocation;
    /**
     * Target saved by showLocation while the map is not loaded; onMapLoaded reads it only when
     * pendingOptions is null.
     */
    private LatLng pendingLatLng;

    /**
     * Created lazily on the first planRoute call, with this object registered to receive results.
     */
    private RouteSearch routeSearch;
    /**
     * Null until the first location fix after planRoute; while null, tryPlanRoute does nothing,
     * and once set, later fixes are ignored.
     */
    private LatLonPoint startPoint;
    private LatLonPoint endPoint;
    private CustomWalkRouteOverlay walkOverlay;
    private MapEventListener eventListener;
    private RouteListener routeListener;
    /**
     * Compile-time constants so they can serve as switch labels in searchWalkRoute; tryPlanRoute
     * only ever passes modeWalk.
     */
    private final int modeBus = 1;
    private final int modeDrive = 2;
    private final int modeWalk = 3;

    private ImageView zoomInButton;
    private ImageView zoomOutButton;

    /**
     * Last camera target seen by onCameraChange; zoomIn and zoomOut animate around it, so zooming
     * keeps the current centre.
     */
    private double latitude;
    private double longitude;
    private LocationService locationService;
    /**
     * Rendered into the car marker icon; it stays set across calls, because a null view passed to
     * showCarLocation does not clear it.
     */
    private View carView;
    private boolean firstLocate = true;

    /**
     * The single marker on the map: showMarker updates it in place, while moveTo and
     * showCarLocation remove it.
     */
    Marker marker;
    private Geocoder geocoder;

    public AMapView(Context context) {
        this.context = context;
        mapView = new MapView(context);
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
        // The AMap is fetched only once, and its built-in zoom controls are hidden;
        // bindZoomButtons wires external buttons instead.
        if (map == null) {
            map = mapView.getMap();
            map.getUiSettings().setLogoPosition(1);
            map.getUiSettings().setZoomControlsEnabled(false);
        }
        // Must come after map is assigned, since bindMapListeners dereferences it.
        bindMapListeners();
        locationService = LocationService.getInstance(context);
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Stops the shared location service that showCarLocation and planRoute start.
        mapView.onDestroy();
        if (locationService != null) {
            locationService.stop();
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        latitude = cameraPosition.target.latitude;
        longitude = cameraPosition.target.longitude;
        updateZoomButtons();
    }

    @Override
    public void onCameraChangeFinish(final CameraPosition cameraPosition) {
        // Only runs when showLocation has supplied a listener. It reverse-geocodes the final
        // camera centre and hands that centre, as a PoiEntity, together with the resolved address
        // to onMapMoveFinish. The Geocoder is obtained on the first such call.
        if (eventListener != null) {
            eventListener.onMapMoveStart();
            if (geocoder == null) {
                geocoder = Geocoder.getInstance(context);
            }
            geocoder.reverseGeocode(cameraPosition.target.latitude, cameraPosition.target.longitude, new RegeoCallback() {
                @Override
                public void onAddressResolved(AddressInfo addressInfo) {
                    PoiEntity poiEntity = new PoiEntity();
                    poiEntity.setLatitude(cameraPosition.target.latitude);
                    poiEntity.setLongitude(cameraPosition.target.longitude);
                    eventListener.onMapMoveFinish(poiEntity, addressInfo);
                }
            });
        }
        updateZoomButtons();
    }

    @Override
    public void showLocation(double latitude, double longitude, MapEventListener mapEventListener) {
        // Uses the plain location icon and re-arms the one-time camera focus, then either moves
        // now or parks the target for onMapLoaded.
        iconRes = R.mipmap.location;

        resetCamera();

        if (mapLoaded) {
            moveTo(latitude, longitude);
        } else {
            hasPendingLocation = true;
            pendingLatLng = new LatLng(latitude, longitude);
        }

        eventListener = mapEventListener;
    }

    @Override
    public void bindZoomButtons(ImageView zoomIn, ImageView zoomOut) {
        zoomInButton = zoomIn;
        zoomOutButton = zoomOut;

        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });

            zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });

        updateZoomButtons();
    }

    private void zoomIn() {
        if (!mapLoaded || map == null) {
            return;
        }
        float maxZoomLevel = map.getMaxZoomLevel();
        // For example, at zoom 19.5 with a maximum of 20, the new level 20.5 is clamped to 20.
        float newZoomLevel = map.getCameraPosition().zoom + 1; // 先增加一个zoom级别
        if (newZoomLevel > maxZoomLevel) {
            newZoomLevel = maxZoomLevel;
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), newZoomLevel));
    }

    private void zoomOut() {
        if (!mapLoaded || map == null) {
            return;
        }
        float minZoomLevel = map.getMinZoomLevel();
        float newZoomLevel = map.getCameraPosition().zoom - 1; // 减少一个zoom级别
        if (newZoomLevel < minZoomLevel) {
            newZoomLevel = minZoomLevel;
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), newZoomLevel));
    }

    private void updateZoomButtons() {
        // Does nothing until the map has loaded and both buttons are bound; because both camera
        // callbacks call it, the buttons' state catches up on the next camera change.
        if (!mapLoaded || map == null || zoomInButton == null || zoomOutButton == null || map.getCameraPosition() == null) {
            return;
        }
        float maxZoomLevel = map.getMaxZoomLevel();// 获取最大zoom值
        float minZoomLevel = map.getMinZoomLevel();// 获取最小zoom值
        float zoomLevel = map.getCameraPosition().zoom;// 获取当前zoom值
        // For example, with a minimum of 3, a zoom of 3 disables zoom-out, while 3.5 enables it.
        if (zoomLevel <= minZoomLevel) {// 设置缩小按钮,zoom最小时不可点击
            zoomOutButton.setEnabled(false);
        } else {
            zoomOutButton.setEnabled(true);
        }
        // 设置放大地图按钮，zoom最大时不可点击
        if (zoomLevel >= maxZoomLevel) {
            zoomInButton.setEnabled(false);
        } else {
            zoomInButton.setEnabled(true);
        }
    }

    /**
     * Every marker is titled carlocation, which is the title setMarkerClickListener passes on. The
     * icon comes from carView when one is set, otherwise from iconRes, and the marker is either
     * shown now or parked for onMapLoaded.
     */
    private void placeMarker(double latitude, double longitude) {

        MarkerOptions markerOptions;


        if (carView != null) {
            // Detaches carView from its current parent before it is rendered; a view with no
            // parent throws here, and the exception is ignored.
            try {
                ((ViewGroup) carView.getParent()).removeView(carView);
            } catch (Exception e) {

            }
            //从view获取bitmap描述器。
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(carView);
            // Falls back to the iconRes image when the view cannot be turned into a descriptor.
            if (bitmapDescriptor != null) {
                markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).draggable(false).title("carlocation")
                        .icon(bitmapDescriptor).period(50);
            } else {
                markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).draggable(false).title("carlocation")
                        .icon(BitmapDescriptorFactory.fromResource(iconRes)).period(50);
            }
        } else {
            markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(iconRes)).title("carlocation").period(50);
        }
        // place marker!
        if (mapLoaded) {
            showMarker(markerOptions);
        } else {
            hasPendingLocation = true;
            pendingOptions = markerOptions;
        }
    }

    @Override
    public void showCarLocation(double latitude, double longitude, View view) {
        // Switches to the car icon, re-arms the one-time focus and removes the previous marker and
        // walk route before showing the new position.
        iconRes = R.mipmap.location_car;

        resetCamera();

        // 清除已有的标注和路线
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        if (walkOverlay != null) {
            walkOverlay.removeFromMap();
            walkOverlay = null;
        }

        if (view != null) {
            carView = view;

        }


        // Both coordinates at or below zero count as no position. The camera then moves to the
        // device's location fix instead, and no marker is placed.
        if (latitude <= 0 && longitude <= 0) {
            // 没有有效坐标时使用当前定位
            locationService.start(new LocationCallback() {
                @Override
                public void onLocation(LocationInfo locationInfo) {
                    moveTo(locationInfo.getLatitude(), locationInfo.getLongitude());
                }
            }, true);
        } else {
            // The given coordinates pass through LocationUtils.toAMapLocation before use, as the
            // destination in planRoute does.
            AMapLocation location = LocationUtils.toAMapLocation(context, latitude, longitude);
            placeMarker(location.getLatitude(), location.getLongitude());
        }


    }

    /**
     * Each call resets the start to null and removes any drawn route, so the search waits for a
     * fresh location fix.
     */
    @Override
    public void planRoute(double latitude, double longitude, RouteListener routeListener) {
        if (routeSearch == null) {
            routeSearch = new RouteSearch(context);
            routeSearch.setRouteSearchListener(this);
        }
        AMapLocation location = LocationUtils.toAMapLocation(context, latitude, longitude);
        endPoint = new LatLonPoint(location.getLatitude(), location.getLongitude());
        startPoint = null;
        if (walkOverlay != null) {
            walkOverlay.removeFromMap();
            walkOverlay = null;
        }

        this.routeListener = routeListener;

        locationService.start(new LocationCallback() {
            @Override
            public void onLocation(LocationInfo locationInfo) {
                // Only the first fix after planRoute is used: it reports the start to the
                // listener, sets startPoint and triggers the search.
                if (startPoint == null) {
                    AMapView.this.routeListener.onStartLocation(locationInfo.getLatitude(), locationInfo.getLongitude(), locationInfo.getAddress());
                    // 已经有位置
                    startPoint = new LatLonPoint(locationInfo.getLatitude(), locationInfo.getLongitude());
                    tryPlanRoute();
                }
            }
        }, true);
    }

    @Override
    public void setMarkerClickListener(final MarkerClickListener listener) {
        // Requires onCreate to have run, because map is dereferenced here. The marker's title is
        // forwarded and the listener's return value is passed back; without a listener the result
        // is false.
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (listener != null) {
                    return listener.onMarkerClick(marker.getTitle());
                }
                return false;
            }
        });
    }

    @Override
    public void resetCamera() {
        firstLocate = true;
    }

    /**
     * Searches only once both ends are known, and always in walk mode.
     */
    public void tryPlanRoute() {
        if (startPoint != null && endPoint != null) {
            searchWalkRoute(modeWalk, 0);
        }
    }

    private void searchWalkRoute(int mode, int strategy) {
        // Only the walk branch issues a query; its result arrives asynchronously in
        // onWalkRouteSearched.
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        switch (mode) {
            case modeBus:

                break;
            case modeDrive:

                break;
            case modeWalk:
                RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, strategy);
                routeSearch.calculateWalkRouteAsyn(query);
                break;
        }
    }

    private void bindMapListeners() {
        map.setOnMapLoadedListener(this);
        map.setOnCameraChangeListener(this);
        map.setOnMapTouchListener(this);
    }

    @Override
    public void onMapLoaded() {
        mapLoaded = true;
        if (hasPendingLocation) {
            if (pendingOptions != null) {
                showMarker(pendingOptions);
            } else {
                moveTo(pendingLatLng.latitude, pendingLatLng.longitude);
            }
        }
    }

    private void showMarker(MarkerOptions markerOptions) {

        // Updating the existing marker's options, rather than adding a new one, keeps a single
        // marker on the map.
        if (marker != null) {
            marker.setMarkerOptions(markerOptions);
        } else {
            marker = map.addMarker(markerOptions);
        }

        // 聚焦到当前区域，仅允许成功定位聚焦一次
        if (firstLocate) {
            firstLocate = false;
            // Centres on the marker at zoom 18 with zero tilt and bearing.
            map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(new CameraPosition(
                            new LatLng(marker.getPosition().latitude,
                                    marker.getPosition().longitude), 18, 0, 0)));
        }
    }

    /**
     * Removes the marker and moves only the camera, and only while the one-time focus is still
     * armed; otherwise nothing visible changes.
     */
    private void moveTo(double latitude, double longitude) {
        if (marker != null) {
            marker.remove();
            marker = null;
        }

        // 聚焦到当前区域，仅允许成功定位聚焦一次
        if (firstLocate) {
            firstLocate = false;
            map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(new CameraPosition(
                            new LatLng(latitude,
                                    longitude), 18, 0, 0)));
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {

    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        // Success requires code 1000 and at least one path, and only the first path is drawn.
        // Every other outcome reports onRouteFailed.
        if (errorCode == 1000
                && result != null
                && result.getPaths() != null
                && result.getPaths().size() > 0) {
            // Uses up the one-time focus, so a later showMarker will not pull the camera away from
            // the route.
            if (firstLocate) {
                firstLocate = false;
            }
            // Clears everything drawn on the map before the route overlay is added.
            map.clear();
            WalkPath walkPath = result.getPaths().get(0);

            walkOverlay = new CustomWalkRouteOverlay(
                    context, map, walkPath,
                    result.getStartPos(),
                    result.getTargetPos());

            walkOverlay.removeFromMap();
            walkOverlay.addToMap();
            walkOverlay.zoomToSpan();

            if (routeListener != null) {
                // Reports the distance and duration of the drawn path.
                routeListener.onRouteResult(walkPath.getDistance(), walkPath.getDuration());
            }
            return;
        }

        if (routeListener != null) {
            routeListener.onRouteFailed();
        }
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Touches are forwarded only after showLocation has supplied a listener.
        if (eventListener != null) {
            eventListener.onMapTouch(motionEvent);
        }
    }

    @Override
    public void attachView(View view) {

    }
}
