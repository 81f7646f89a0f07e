/*
 * Shows the device's location on a map, follows the address under the map center as the user
 * drags, and returns the chosen point when send is tapped. onCreate binds the views, forwards the
 * saved state to the map view, then starts a location request. Its callback centers the map, and
 * each finished map move writes latitude, longitude and poiAddress and refreshes the two text
 * views. The send button depends on two flags that the map listener shares: it is enabled only
 * while the map is neither touched nor moving. Each activity lifecycle callback is forwarded to
 * the matching map view call.
 */
package com.mibetro.midrive.app.ui.activity.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.map.LocationHelper;
import com.mibetro.midrive.app.map.MapLocator;
import com.mibetro.midrive.app.map.callback.LocationCallback;
import com.mibetro.midrive.app.map.callback.MapEventListener;
import com.mibetro.midrive.app.map.model.AddressInfo;
import com.mibetro.midrive.app.map.model.LocationInfo;
import com.mibetro.midrive.app.map.model.PoiEntity;
import com.mibetro.midrive.app.map.view.MapView;
import com.mibetro.midrive.app.ui.BaseActivity;

/**
 * Lets the user pick a place on the map and returns it to the caller as result extras. The sent
 * coordinates are those of the map center whose address was resolved last, so dragging the map
 * updates them along with the shown address and poiAddress.
 */
public class PublishLocationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate through LocationHelper, started by locate and stopped in onDestroy.
     */
    private MapLocator mapLocator;

    private MapView mapView;
    private ImageView locateButton;
    private ImageView zoomUpButton;
    private ImageView zoomDownButton;

    private TextView nameView;
    private TextView addressView;

    private TextView sendButton;

    /**
     * Coordinates of the last resolved map center, or of the located point set in locate before
     * the first move finishes; onClick sends them as strings.
     */
    private double latitude;
    private double longitude;

    /**
     * Built by getPoiAddress from city or province, district, street and number. It is null until
     * a lookup succeeds with a non-empty address, and it keeps its previous value when a later
     * lookup fails or comes back empty.
     */
    private String poiAddress;

    /**
     * mapMoving and touchingMap together gate the send button: it is enabled only when both are
     * false, so the point can't be sent in the middle of a gesture or a map animation.
     */
    private boolean mapMoving;
    private boolean touchingMap;

    /**
     * Passed to mapView.moveTo in locate; it also receives the touch and move events produced by
     * dragging.
     */
    private MapEventListener mapListener = new MapEventListener() {
        @Override
        public void onMapMoveFinish(PoiEntity poiEntity, AddressInfo addressInfo) {
            mapMoving = false;
            if (!touchingMap) {
                sendButton.setEnabled(true);
            }
            latitude = poiEntity.getLatitude();
            longitude = poiEntity.getLongitude();
            // getPoiAddress is called for its side effect as well: it sets poiAddress, which
            // onClick sends with the new coordinates.
            showAddress(getPoiTitle(PublishLocationActivity.this, addressInfo), getPoiAddress(PublishLocationActivity.this, addressInfo));
        }

        @Override
        public void onMapMoveStart() {
            mapMoving = true;
        }

        @Override
        public void onMapTouch(MotionEvent motionEvent) {
            // A tap without a drag goes DOWN, which disables send, then UP with mapMoving false,
            // which enables it again at once. A drag leaves send disabled until onMapMoveFinish.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchingMap = true;
                    sendButton.setEnabled(false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchingMap = false;
                    if (!mapMoving) {
                        sendButton.setEnabled(true);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_location);
        setTitle(R.string.publish_location);
        mapMoving = false;
        touchingMap = false;
        mapLocator = LocationHelper.createLocator(this);

        // initViews must run before locate, because the location callback uses mapView and the
        // listener uses sendButton.
        initViews(savedInstanceState);

        locate();
    }

    private void initViews(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.map);

        nameView = findViewById(R.id.name);
        addressView = findViewById(R.id.address);
        locateButton = findViewById(R.id.location);
        zoomUpButton = findViewById(R.id.zoom_up);
        zoomDownButton = findViewById(R.id.zoom_down);
        sendButton = findViewById(R.id.send_location);

        mapView.setZoomButtons(zoomUpButton, zoomDownButton);
        locateButton.setEnabled(true);
        locateButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // The map view needs the saved state forwarded here, just as it gets the other lifecycle
        // calls below.
        mapView.onCreate(savedInstanceState);
    }

    /**
     * An empty title shows the unknown-place text. An empty address hides the second line instead
     * of leaving a blank row.
     */
    private void showAddress(String title, String address) {
        if (TextUtils.isEmpty(title)) {
            nameView.setText(R.string.publish_location_unknow);
        } else {
            nameView.setText(title);
        }
        if (TextUtils.isEmpty(address)) {
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(address);
        }
    }

    private void locate() {
        // The loading indicator stays up until onLocation runs.
        showLoading();
        mapLocator.start(new LocationCallback() {
            @Override
            public void onLocation(LocationInfo locationInfo) {
                hideLoadingDialog();
                // An exact (0, 0) reading is treated as no fix and replaced by fixed coordinates.
                if (locationInfo.getLatitude() == 0 && locationInfo.getLongitude() == 0) {
                    // fallback position when no fix is available
                    latitude = 31.2295802518;
                    longitude = 121.4742287994;
                } else {
                    latitude = locationInfo.getLatitude();
                    longitude = locationInfo.getLongitude();
                }
                // Centering the map leads to onMapMoveFinish, which resolves the address and
                // overwrites latitude and longitude with the map center.
                mapView.moveTo(latitude, longitude, mapListener);
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        // Coordinates are sent as decimal strings, so 31.5 becomes "31.5". The "poi" extra is null
        // if no address lookup has succeeded yet.
        if (v.getId() == R.id.send_location) {
            Intent data = new Intent();
            data.putExtra("latitude", String.valueOf(latitude));
            data.putExtra("longitude", String.valueOf(longitude));
            data.putExtra("poi", poiAddress);
            setResult(RESULT_OK, data);
            finish();
        } else if (v.getId() == R.id.location) {
            // The location button runs a fresh location request, which shows the loading indicator
            // again and re-centers the map.
            locate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (mapLocator != null) {
            mapLocator.stop();
        }
    }

    /**
     * Returns the network-error text when the lookup failed, the unknown-place text when it
     * succeeded with an empty name, and the name otherwise.
     */
    public String getPoiTitle(Context context, AddressInfo addressInfo) {
        if (addressInfo.isSuccess()) {
            if (TextUtils.isEmpty(addressInfo.getName())) {
                return context.getString(R.string.publish_location_unknow);
            } else {
                return addressInfo.getName();
            }
        } else {
            return context.getString(R.string.publish_location_net_error);
        }
    }

    /**
     * Returns the line shown under the title and, as a side effect, rebuilds poiAddress from the
     * address parts. A failed lookup or an empty address returns a fixed text and leaves
     * poiAddress as it was.
     */
    public String getPoiAddress(Context context, AddressInfo addressInfo) {
        if (addressInfo.isSuccess()) {
            if (TextUtils.isEmpty(addressInfo.getAddress())) {
                return context.getString(R.string.publish_location_unknow);
            } else {
                // Both branches build poiAddress in the same way. They differ only in the shown
                // text, which gets the nearby suffix when isNearby is true.
                if (addressInfo.isNearby()) {
                    StringBuilder addressBuilder = new StringBuilder();
                    // Parts are joined with no separator, and the province stands in for an empty
                    // city. For example, city "X", district "Y", an empty street and number "7"
                    // give "XY7".
                    if (!TextUtils.isEmpty(addressInfo.getCity())) {
                        addressBuilder.append(addressInfo.getCity());
                    } else {
                        addressBuilder.append(addressInfo.getProvince());
                    }
                    if (!TextUtils.isEmpty(addressInfo.getDistrict())) {
                        addressBuilder.append(addressInfo.getDistrict());
                    }
                    if (!TextUtils.isEmpty(addressInfo.getStreet())) {
                        addressBuilder.append(addressInfo.getStreet());
                    }
                    if (!TextUtils.isEmpty(addressInfo.getStreetNumber())) {
                        addressBuilder.append(addressInfo.getStreetNumber());
                    }
                    poiAddress = addressBuilder.toString();
                    return addressInfo.getAddress() + context.getString(R.string.publish_loocation_nearby);
                } else {
                    StringBuilder addressBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(addressInfo.getCity())) {
                        addressBuilder.append(addressInfo.getCity());
                    } else {
                        addressBuilder.append(addressInfo.getProvince());
                    }
                    if (!TextUtils.isEmpty(addressInfo.getDistrict())) {
                        addressBuilder.append(addressInfo.getDistrict());
                    }
                    if (!TextUtils.isEmpty(addressInfo.getStreet())) {
                        addressBuilder.append(addressInfo.getStreet());
                    }
                    if (!TextUtils.isEmpty(addressInfo.getStreetNumber())) {
                        addressBuilder.append(addressInfo.getStreetNumber());
                    }
                    poiAddress = addressBuilder.toString();
                    return addressInfo.getAddress();
                }
            }
        } else {
            return context.getString(R.string.publish_location_net_error);
        }
    }
}
