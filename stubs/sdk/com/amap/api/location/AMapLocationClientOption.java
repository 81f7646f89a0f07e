/*
 * Stand-in for com.amap.api.location.AMapLocationClientOption of the AMap location SDK, which is
 * not served. By default the client locates repeatedly, every 2 seconds, in high accuracy mode.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        /** GPS only: no address is reported. */
        Device_Sensors,
        /** GPS and network: the address is reported too. */
        Hight_Accuracy
    }

    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocation;
    long interval = 2000;

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }
}
