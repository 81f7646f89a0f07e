/*
 * Stand-in for com.amap.api.services.route.WalkRouteResult of the AMap search SDK, which is not
 * served.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Gives back the start, target and paths it was built with.
 */
public class WalkRouteResult {
    private LatLonPoint startPos;
    private LatLonPoint targetPos;
    private List<WalkPath> paths;

    WalkRouteResult(LatLonPoint startPos, LatLonPoint targetPos, List<WalkPath> paths) {
        this.startPos = startPos;
        this.targetPos = targetPos;
        this.paths = paths;
    }

    public List<WalkPath> getPaths() {
        return paths;
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }
}
