package com.mibetro.midrive.app.map.callback;

public interface RouteListener {
    /**
     * The current location, used as the start of the route, has been found.
     */
    void onStartLocation(double latitude, double longitude, String address);

    /**
     * @param distance metres
     * @param duration seconds
     */
    void onRouteResult(float distance, long duration);

    void onRouteFailed();
}
