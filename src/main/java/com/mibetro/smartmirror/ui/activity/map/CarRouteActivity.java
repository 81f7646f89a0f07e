/*
 * Shows a driving route from the user's start point to a car position passed in the intent. It
 * displays the car's address, the route distance and time, and a button that hands the trip to an
 * installed external navigation app. onCreate reads the coordinates and address strings from the
 * intent, and initViews fills in the address. When a coordinate is non-zero, initViews also asks
 * RouteMapView for a route through loadRoute. The route callbacks store the start point and enable
 * the action button. That button opens showShareDialog, whose choice runs one of the navigate
 * methods to build a deep link from the stored start and destination.
 */
package com.mibetro.smartmirror.ui.activity.map;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.map.LocationHelper;
import com.mibetro.midrive.app.map.callback.RegeoCallback;
import com.mibetro.midrive.app.map.callback.RouteListener;
import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.app.map.view.RouteMapView;
import com.mibetro.midrive.base.ui.view.GridSelectDialog;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.ui.BaseActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CarRouteActivity extends BaseActivity {
    private TextView addressNameView;
    private TextView addressDetailView;
    private TextView routeDistanceView;
    private TextView routeTimeView;
    private ImageView locationButton;
    private ImageView zoomUpButton;
    private ImageView zoomDownButton;
    private View actionButton;
    private TextView actionButtonText;
    private RouteMapView routeMapView;

    /**
     * Destination coordinates from the intent, defaulting to 0 when the extra is absent. When both
     * are 0, initViews attaches no listeners and requests no route.
     */
    private double latitude;
    private double longitude;
    /**
     * Shown on screen and used as destination names in the navigation links. Either may be null,
     * and both may be filled in later by the reverse-geocode callback.
     */
    private String carAddress;
    private String carAddressDetail;

    /**
     * Start point reported by planRoute's onStartLocation. These stay 0 until that callback runs,
     * and navigateWithAmap sends them as the route source.
     */
    private double startLatitude;
    private double startLongitude;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_route);

        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        carAddress = getIntent().getStringExtra("carAddress");
        // A missing extra leaves the string null, and updateAddressViews then hides the matching
        // line.
        carAddressDetail = getIntent().getStringExtra("CarAddressDetail");
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {

        setTitle(getString(R.string.sm_route_title));
        addressNameView = (TextView) findViewById(R.id.address_name);
        addressDetailView = (TextView) findViewById(R.id.address_detail);
        routeDistanceView = (TextView) findViewById(R.id.route_distance);
        routeTimeView = (TextView) findViewById(R.id.route_time);
        locationButton = (ImageView) findViewById(R.id.location);
        zoomUpButton = (ImageView) findViewById(R.id.zoom_up);
        zoomDownButton = (ImageView) findViewById(R.id.zoom_down);
        actionButton = findViewById(R.id.action_buttom);
        actionButtonText = (TextView) findViewById(R.id.action_buttom_text);

        // Supplied text is shown as it is. The address is resolved from the coordinates only when
        // both strings are empty, and the views refresh when the callback delivers it.
        if (!TextUtils.isEmpty(carAddress) || !TextUtils.isEmpty(carAddressDetail)) {
            updateAddressViews();

        } else {
            LocationHelper.createReverseGeocoder(this).reverseGeocodeGps(latitude, longitude, new RegeoCallback() {
                @Override
                public void onAddressResolved(AddressInfo address) {
                    carAddress = MediaHelper.getLocationTitle(CarRouteActivity.this, address);
                    carAddressDetail = MediaHelper.getLocationSubtitle(CarRouteActivity.this, address);
                    updateAddressViews();
                }
            });
        }

        routeMapView = (RouteMapView) findViewById(R.id.route_map);
        // The map view receives the saved state here. The lifecycle overrides below forward
        // onResume, onPause, onSaveInstanceState and onDestroy to it as well.
        routeMapView.onCreate(savedInstanceState);
        routeMapView.setZoomButtons(zoomUpButton, zoomDownButton);

        // The button stays disabled until onRouteResult succeeds, so the share dialog can only
        // open after a route, and its start point, exist.
        actionButton.setEnabled(false);
        // Listeners and the first route request are attached only when at least one coordinate is
        // non-zero. Otherwise both buttons stay inert.
        if (latitude != 0 || longitude != 0) {
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadRoute();
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareDialog();

                }
            });
            loadRoute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        routeMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        routeMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        routeMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        routeMapView.onDestroy();
    }

    /**
     * Hides each line whose text is null or empty rather than leaving a blank row. It runs once at
     * creation or again after reverse geocoding.
     */
    private void updateAddressViews() {
        if (TextUtils.isEmpty(carAddress)) {
            addressNameView.setVisibility(View.GONE);
        } else {
            addressNameView.setVisibility(View.VISIBLE);
            addressNameView.setText(carAddress);
        }

        if (TextUtils.isEmpty(carAddressDetail)) {
            addressDetailView.setVisibility(View.GONE);
        } else {
            addressDetailView.setVisibility(View.VISIBLE);
            addressDetailView.setText(carAddressDetail);
        }
    }

    /**
     * Plans from the map view's own start point to the car. It runs on creation and again each
     * time the location button is tapped, so a failed replan disables the action button again.
     */
    private void loadRoute() {
        routeMapView.planRoute(latitude, longitude, new RouteListener() {
            @Override
            public void onStartLocation(double startLat, double startLon, String endName) {
                startLatitude = startLat;
                startLongitude = startLon;
            }

            @Override
            public void onRouteResult(float distance, long duration) {
                routeDistanceView.setText(getString(R.string.sm_route_distance, formatDistance(distance)));
                routeTimeView.setVisibility(View.VISIBLE);
                // The duration is narrowed to int before formatting. formatDuration reads it as
                // seconds.
                routeTimeView.setText(getString(R.string.sm_route_time, formatDuration((int) duration)));
                actionButton.setEnabled(true);
            }

            @Override
            public void onRouteFailed() {
                routeDistanceView.setText(R.string.sm_route_error);
                routeTimeView.setVisibility(View.GONE);
                actionButton.setEnabled(false);
            }
        });
    }

    /**
     * Adds installed map apps to the grid in a fixed order and records each app's grid position,
     * so a click can be mapped back to its app. With no app installed, a toast is shown instead of
     * the dialog.
     */
    private void showShareDialog() {
        List<GridSelectDialog.GridItem> items = new ArrayList<>();
        int index = 0;
        // -1 marks an app that is not installed
        final int no = -1;

        // Example: if only the second app is installed, it takes index 0. baiduPostion then
        // becomes 0, while amapPostion stays -1, which matches no grid position.
        int amapPostion = no;
        int baiduPostion = no;

        ApplicationInfo appinfo = getAppInfo("com.autonavi.minimap");
        if (appinfo != null) {
            GridSelectDialog.GridItem item = new GridSelectDialog.GridItem();
            item.setIcon(appinfo.loadIcon(getPackageManager()));
            item.setTitle(appinfo.loadLabel(getPackageManager()).toString());
            items.add(item);
            amapPostion = index;
            index++;
        }

        appinfo = getAppInfo("com.baidu.BaiduMap");
        if (appinfo != null) {
            GridSelectDialog.GridItem item = new GridSelectDialog.GridItem();
            item.setIcon(appinfo.loadIcon(getPackageManager()));
            item.setTitle(appinfo.loadLabel(getPackageManager()).toString());
            items.add(item);
            baiduPostion = index;
        }


        if (items.size() <= 0) {
            showToast(getString(R.string.sm_route_no_sharer));
        } else {
            GridSelectDialog dialog = new GridSelectDialog(this);
            dialog.setTitle(getString(R.string.sm_route_share_title));
            dialog.setGridItems(items.toArray(new GridSelectDialog.GridItem[items.size()]));
            final int finalAmapPostion = amapPostion;
            final int finalBaiduPostion = baiduPostion;
            dialog.setItemListener(new GridSelectDialog.OnGridItemClickListener() {
                @Override
                public void onGridItemClick(int position) {
                    // Positions are compared in order. Since -1 never equals a real position, a
                    // missing app cannot be launched.
                    if (position == finalAmapPostion) {
                        navigateWithAmap();
                    } else if (position == finalBaiduPostion) {
                        navigateWithBaidu();
                    }
                }
            });
            dialog.show();
        }
    }

    private void navigateWithAmap() {
        // Only the destination passes through convertToMapLocation. The start point goes into the
        // link exactly as planRoute reported it.
        Location t = LocationHelper.convertToMapLocation(this, latitude, longitude);
        // Any exception while building or launching the intent is dropped. This includes no
        // activity to handle the intent. The screen then stays as it is, with no message.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory("android.intent.category.DEFAULT");
            StringBuilder builder = new StringBuilder();
            // The destination name falls back from carAddress to carAddressDetail, and then to
            // empty text. The single-argument URLEncoder.encode uses the platform default charset.
            builder.append("androidamap://route?sourceApplication=midrive")
                    .append("&slat=" + startLatitude)
                    .append("&slon=" + startLongitude)
                    .append("&sname=" + URLEncoder.encode("我的位置"))
                    .append("&dlat=" + t.getLatitude())
                    .append("&dlon=" + t.getLongitude())
                    .append("&dname=" + URLEncoder.encode(TextUtils.isEmpty(carAddress) ? orEmpty(carAddressDetail) : carAddress))
                    .append("&dev=0&t=4");
            intent.setData(Uri.parse(builder.toString()));
            // Setting the package restricts resolution to that one app instead of offering a
            // chooser.
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the raw intent coordinates, labelled wgs84, along with both address strings, with null
     * turned into empty text. Intent.getIntent parses the intent: URI, including its scheme and
     * package. As in navigateWithAmap, any exception is dropped silently.
     */
    private void navigateWithBaidu() {
        try {
            Intent intent = Intent.getIntent("intent://map/marker?location="
                    + latitude + "," + longitude
                    + "&title=" + Uri.encode(orEmpty(carAddress))
                    + "&content=" + Uri.encode(orEmpty(carAddressDetail))
                    + "&coord_type=wgs84"
                    + "&src=MiDrive|MiDrive#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps null out of the encoded link parameters, turning it into empty text.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * This treats an app as installed when PackageManager knows the package.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when PackageManager does not know the package.
     * Callers use null to mean "do not offer this app".
     */
    private ApplicationInfo getAppInfo(String packageName) {
        // The package is looked up first, so the catch below only runs if it disappears between
        // the two lookups.
        if (isAppInstalled(packageName)) {
            try {
                PackageManager manager = getPackageManager();
                ApplicationInfo info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return info;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Over 10000 the value is truncated to whole kilometres: 25400 gives "25公里". From just over
     * 1000 up to 10000 it keeps one decimal: 1234 gives "1.2公里", and exactly 10000 gives "10.0公里".
     * Over 100 it is rounded down to a multiple of 50 metres, and below that to a multiple of 10.
     * A value that truncates to 0 is shown as 10.
     */
    public static String formatDistance(float distance) {
        if (distance > 1e4) {
            return ((int) (distance / 1000)) + "公里";
        }
        if (distance > 1e3) {
            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
            return decimalFormat.format(distance / 1000) + "公里";
        }
        if (distance > 100) {
            // Example: 437 gives 437 / 50 = 8.74, truncated to 8, so the result is 400米.
            int d = (int) (distance / 50) * 50;
            return d + "米";
        }
        // Example: 57 gives 50米. A value of exactly 100 reaches here and gives 100米, and 4
        // truncates to 0 and becomes 10米.
        int d1 = (int) (distance / 10) * 10;
        if (d1 == 0) {
            d1 = 10;
        }
        return d1 + "米";
    }

    /**
     * Takes seconds. Above 3600 it shows hours and the leftover minutes and drops the seconds, so
     * 3725 gives 1 hour 2 minutes. From 60 it shows whole minutes, so 150 gives 2 minutes, and
     * below 60 it shows seconds.
     */
    public String formatDuration(int duration) {
        if (duration > 3600) {
            int hour = duration / 3600;
            int minute = (duration % 3600) / 60;
            return hour + getString(R.string.hour) + minute + getString(R.string.minute);
        } else if (duration >= 60) {
            int minute = duration / 60;
            return   minute + getString(R.string.minute);
        } else {
            return duration + getString(R.string.second);
        }
    }
}
