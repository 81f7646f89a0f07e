/*
 * Stand-in for com.amap.api.location.AMapLocationClient of the AMap location SDK, which is not
 * served. The device's position is the one the system property "standin.amap.location" gives, as
 * "latitude,longitude" in map coordinates (GCJ-02); default 31.230416,121.473701. The value "off"
 * (or any value that is not a position) stands for a device that cannot locate: each fix then
 * fails with error 13. startLocation reports the first fix on the main thread after it returns,
 * and further fixes every 2 seconds unless the option asks for a single one. In high accuracy mode
 * the fix carries the address that the stand-in's place book (StandinPlaces) gives for the
 * position; with device sensors only it carries none.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandinPlaces;

public class AMapLocationClient {
    public static final String PROP_LOCATION = "standin.amap.location";
    public static final String DEFAULT_LOCATION = "31.230416,121.473701";

    /** Distance (metres) within which the nearest place names the point of interest of a fix. */
    private static final double POI_RADIUS = 200;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocationClientOption current = option;
            if (current.onceLocation) {
                started = false;
            } else {
                handler.postDelayed(this, current.interval);
            }
            AMapLocationListener l = listener;
            if (l != null) {
                l.onLocationChanged(locate(current));
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        started = true;
        handler.post(report);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private static AMapLocation locate(AMapLocationClientOption option) {
        AMapLocation location = new AMapLocation("gps");
        location.setTime(System.currentTimeMillis());
        double[] position = parse(System.getProperty(PROP_LOCATION, DEFAULT_LOCATION));
        if (position == null) {
            location.errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION;
            location.errorInfo = "location failed: no GPS fix and no network location";
            return location;
        }
        location.setLatitude(position[0]);
        location.setLongitude(position[1]);
        location.setAccuracy(10);
        location.locationType = AMapLocation.LOCATION_TYPE_GPS;
        if (option.locationMode == AMapLocationClientOption.AMapLocationMode.Hight_Accuracy) {
            StandinPlaces.Place place = StandinPlaces.nearest(position[0], position[1]);
            if (place != null) {
                double distance = StandinPlaces.distance(position[0], position[1], place.latitude, place.longitude);
                if (distance <= StandinPlaces.REGION_RADIUS) {
                    location.province = place.province;
                    location.city = place.city;
                    location.cityCode = place.cityCode;
                    location.district = place.district;
                    if (distance <= POI_RADIUS) {
                        location.street = place.street;
                        location.streetNum = place.number;
                        location.poiName = place.name;
                    }
                    StringBuilder address = new StringBuilder(place.province);
                    if (!place.city.equals(place.province)) {
                        address.append(place.city);
                    }
                    address.append(place.district).append(location.street).append(location.streetNum);
                    location.address = address.toString();
                }
            }
        }
        return location;
    }

    private static double[] parse(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
