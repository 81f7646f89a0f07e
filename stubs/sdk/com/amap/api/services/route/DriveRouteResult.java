/*
 * Stand-in for com.amap.api.services.route.DriveRouteResult of the AMap search SDK, which is not
 * served. The app plans only walking routes, so the stand-in never makes one.
 */
package com.amap.api.services.route;

public class DriveRouteResult {
    private DriveRouteResult() {
    }
}
