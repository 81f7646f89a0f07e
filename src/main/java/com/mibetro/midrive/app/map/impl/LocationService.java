/*
 * Wraps an AMap location client as a shared MapLocator. start stores the callback and once flag,
 * then builds a fresh client: high-accuracy mode when a network is available, device-sensor mode
 * otherwise. Each fix arrives in onLocationChanged, is copied into a LocationInfo and goes to the
 * callback. In single-shot mode the first delivery tears the client down through stop. Client,
 * options, callback and flag are shared by every caller of the singleton, so a later start
 * replaces an earlier caller's callback.
 */
package com.mibetro.midrive.app.map.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import com.mibetro.midrive.app.map.MapLocator;
import com.mibetro.midrive.app.map.callback.LocationCallback;
import com.mibetro.midrive.app.map.model.LocationInfo;

public class LocationService implements AMapLocationListener, MapLocator {
    private static LocationService instance;
    private Context context;
    private AMapLocationClient client = null;
    private AMapLocationClientOption locationOption;

    /**
     * This is cleared by stop and destroyClient, and onLocationChanged drops fixes while it is
     * null.
     */
    private LocationCallback callback;
    //是否单次定位
    private boolean once;

    private LocationService(Context context){
        this.context = context.getApplicationContext();
    }

    public static LocationService getInstance(Context context){
        if(instance == null){
            instance = new LocationService(context);
        }
        return instance;
    }

    @Override
    public void start(LocationCallback callback, boolean once) {
        // once must be set before startLocation, which reads it to configure the option.
        this.once = once;
        this.callback = callback;
        startLocation();
    }

    @Override
    public void stop() {
        // Has no effect when no client exists, so calling stop twice or before start does nothing.
        if(client != null){
            stopLocation();
            destroyClient();
            callback = null;
        }
    }

    /**
     * Returns false when there is no connectivity service or no active network; otherwise it
     * returns whether the active network is available.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    private void startLocation(){
        // A running client is stopped and destroyed before the new one is made, so only one client
        // reports to this listener.
        if(client != null){
            client.stopLocation();
            client.onDestroy();
        }
        client = new AMapLocationClient(context);
        locationOption = new AMapLocationClientOption();
        if(isNetworkAvailable()) {
            //高精度定位模式：会同时使用网络定位和GPS定位，优先返回最高精度的定位结果，以及对应的地址描述信息。
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        }
        else{
            //仅用设备定位模式：不支持室内环境的定位，仅使用设备定位模式来获取定位信息和地址描述信息，无法获取到地址信息，同时GPS定位结果将被优先返回。
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        }
        //设置定位监听
        client.setLocationListener(this);
        // Without once, the option keeps its default setting and the client sends repeated updates
        // until stop.
        if(once) {
            locationOption.setOnceLocation(true);
        }
        //给定位客户端对象设置定位参数
        client.setLocationOption(locationOption);
        //启动定位
        client.startLocation();
    }

    private void stopLocation(){
        client.stopLocation();
    }

    /**
     * This also nulls the callback, so a fix arriving after teardown is dropped by the null check
     * in onLocationChanged.
     */
    private void destroyClient(){
        client.onDestroy();
        client = null;
        locationOption = null;
        callback = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null && callback != null) {
            //可在其中解析amapLocation获取相应内容。
            LocationInfo locationInfo = new LocationInfo();
            locationInfo.setAddress(aMapLocation.getAddress());
            locationInfo.setCity(aMapLocation.getCity());
            locationInfo.setCityCode(aMapLocation.getCityCode());
            locationInfo.setCountry(aMapLocation.getCountry());
            locationInfo.setDistrict(aMapLocation.getDistrict());
            // Failed fixes are passed on too, with errorCode and errorInfo copied, so the callback
            // has to check them.
            locationInfo.setErrorCode(aMapLocation.getErrorCode());
            locationInfo.setErrorInfo(aMapLocation.getErrorInfo());
            locationInfo.setLocationType(aMapLocation.getLocationType());
            locationInfo.setLocationDetail(aMapLocation.getLocationDetail());
            locationInfo.setLatitude(aMapLocation.getLatitude());
            locationInfo.setLongitude(aMapLocation.getLongitude());
            locationInfo.setPoiName(aMapLocation.getPoiName());
            locationInfo.setProvince(aMapLocation.getProvince());
            locationInfo.setSatellites(aMapLocation.getSatellites());
            locationInfo.setStreet(aMapLocation.getStreet());
            locationInfo.setStreetNum(aMapLocation.getStreetNum());

            callback.onLocation(locationInfo);
        }

        // This runs even when the location or callback was null, so a single-shot request ends
        // after the client's first delivery, whatever it contains.
        if(once) stop();
    }
}
